/*
 * Checks that MainActivity starts under Robolectric and that its ScanScheduler plugin answers
 * through the bridge: with nothing stored, take succeeds and gives "{}" for both pending and
 * state.
 */
package net.lordenia.namewatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void mainActivityStartsAndItsPluginsAnswerThePage() throws Exception {
        Page page = new Page();
        JSONObject answer = page.call("ScanScheduler", "take", "{}");
        assertTrue(answer.getBoolean("success"));
        assertEquals("{}", answer.getJSONObject("data").getString("pending"));
        assertEquals("{}", answer.getJSONObject("data").getString("state"));
    }
}
