package net.lordenia.namewatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Starts MainActivity and calls its plugins as the page does, through the bridge. */
final class Page {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView =
            (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    private int calls;

    /** Sends the call and returns the bridge's answer: {callbackId, success, data | error}. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        send(plugin, method, options);
        return answer();
    }

    void send(String plugin, String method, String options) throws Exception {
        BridgeActivity bridge = (BridgeActivity) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("pluginId", plugin).put("methodName", method)
                .put("options", new JSONObject(options)).put("callbackId", String.valueOf(++calls)).toString());
    }

    /** The bridge's last answer, or null before the first. */
    JSONObject answer() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script == null || script.startsWith("window.Capacitor.fromNative("));
        return script == null ? null : new JSONObject(script.substring(28, script.length() - 1));
    }
}
