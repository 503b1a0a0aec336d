/*
 * Tests the scheduling path: the page syncs state through ScanSchedulerPlugin, ScanWorker queues
 * and runs the scan, and take hands back the state and the pending answers. @Before installs a
 * WorkManager that runs on Robolectric's SystemClock with direct executors. Idling the main looper
 * for an hour therefore lets a queued job's delay pass and the worker run inside the test. A local
 * HTTPS WebService answers the service calls and lists taken.example as taken. The member test
 * also adds the test keystore provider and a device id so that SecureAccount can save an account.
 */
package net.lordenia.namewatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.sun.net.httpserver.HttpsServer;

import java.security.Security;
import java.time.Duration;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import keystore.AndroidKeyStore;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import webservice.WebService;

@RunWith(RobolectricTestRunner.class)
public class ScanSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpsServer service;
    private Page page;

    @Before
    public void start() throws Exception {
        // WorkManager on the test's clock, running its work and its in-memory database on the
        // thread that the looper runs.
        Configuration work = new Configuration.Builder().setClock(SystemClock::elapsedRealtime)
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // setDelegate makes WorkManager.getInstance(app), as called inside ScanWorker, return this
        // instance.
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, work,
                new WorkManagerTaskExecutor(work.getTaskExecutor()),
                WorkDatabase.create(app, work.getTaskExecutor(), work.getClock(), true)));
        service = WebService.start("stubs/service.p12", List.of("taken.example"));
        page = new Page();
    }

    @After
    public void stop() {
        service.stop(0);
    }

    /** Daily scans "soon" in an hour and "later" in two, with their names. */
    private static String options(boolean enabled) {
        // Cutting now to whole minutes makes the times print as "HH:mm". At 14:37:20, for example,
        // "later" is 16:37 and "soon" is 15:37. "soon" comes second in the array yet is the
        // soonest.
        LocalTime now = LocalTime.now().truncatedTo(ChronoUnit.MINUTES);
        return String.format("{\"apiOrigin\":\"https://service.example\",\"enabled\":%b,\"schedules\":["
                + "{\"id\":\"later\",\"time\":\"%s\",\"names\":[\"later.example\"]},{\"id\":\"soon\",\"time\":\"%s\","
                + "\"names\":[\"free.example\",\"taken.example\"]}]}", enabled, now.plusHours(2), now.plusHours(1));
    }

    private WorkInfo queued() throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(ScanSchedulerPlugin.WORK).get();
        // The last entry is taken as the job most recently queued under the unique name.
        return work.get(work.size() - 1);
    }

    private JSONObject take() throws Exception {
        return page.call("ScanScheduler", "take", "{}").getJSONObject("data");
    }

    @Test
    public void syncStoresTheStateAndQueuesTheSoonestScanOrCancels() throws Exception {
        assertTrue(page.call("ScanScheduler", "sync", options(true)).getBoolean("success"));
        assertEquals(new JSONObject(options(true)).toString(), take().getString("state"));
        WorkInfo work = queued();
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        long delay = work.getInitialDelayMillis();
        // Because the times are cut to whole minutes, the real wait is 59 to 60 minutes. The lower
        // bound of 58 minutes leaves slack for a slow run.
        assertTrue(delay + "", delay > 58 * 60_000 && delay <= 60 * 60_000);

        page.call("ScanScheduler", "sync", options(false));
        // Syncing a disabled state cancels the queued job rather than queueing a new one.
        assertEquals(WorkInfo.State.CANCELLED, queued().getState());
    }

    @Test
    public void takeHandsThePendingResultsOnce() throws Exception {
        // Writes a pending map directly, skipping the worker. This shows that take returns the map
        // once and then leaves "{}".
        ScanSchedulerPlugin.prefs(app).edit().putString(ScanSchedulerPlugin.KEY_PENDING, "{\"soon\":{}}").apply();
        assertEquals("{\"soon\":{}}", take().getString("pending"));
        assertEquals("{}", take().getString("pending"));
    }

    @Test
    public void askNotificationsAsksAndResolvesAfterTheAnswer() throws Exception {
        // send is used because askNotifications answers only after the permission result. The null
        // answer below confirms that nothing was sent before it.
        page.send("ScanScheduler", "askNotifications", "{}");
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        assertNull(page.answer());
        // Even a denied permission resolves the call with success.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(page.answer().getBoolean("success"));
    }

    @Test
    public void withoutAnAccountTheWorkerScansNothingAndQueuesTheNextScan() throws Exception {
        page.call("ScanScheduler", "sync", options(true));
        WorkInfo first = queued();
        // Advancing the clock an hour lets the "soon" job run. With no saved account the
        // membership check fails, so nothing is scanned, and a new job with a new id is queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        assertNotEquals(first.getId(), queued().getId());
        assertEquals(WorkInfo.State.ENQUEUED, queued().getState());
        assertEquals("{}", take().getString("pending"));
    }

    @Test
    public void aMembersScanKeepsTheAnswerForItsScheduleAndNotifies() throws Exception {
        // Behind the membership check: the test's own app-access answers as for a member.
        service.removeContext("/api/public/app-access");
        service.createContext("/api/public/app-access", exchange -> WebService.answer(exchange, 200,
                "{\"access\":true,\"reason\":\"membership\"}"));
        // A keystore provider is needed so that SecureAccount save can create its key.
        Security.addProvider(new AndroidKeyStore());
        // A device id is needed by the membership check. SecureAccountTest shows that without one,
        // verify throws instead.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // An expires_at this far ahead keeps the session from counting as about to lapse, so no
        // refresh call is made.
        page.call("SecureAccount", "save", "{\"account\":{\"session\":{\"access_token\":\"a\","
                + "\"refresh_token\":\"r\",\"expires_at\":4000000000}}}");

        page.call("ScanScheduler", "sync", options(true));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        // Only the "soon" schedule's names are scanned, and its answer is filed under its id.
        assertEquals("{\"soon\":{\"available\":[\"free.example\"],\"taken\":[\"taken.example\"]}}",
                take().getString("pending"));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        assertEquals(WorkInfo.State.ENQUEUED, queued().getState());
    }

    @Test
    public void bootQueuesTheNextScan() throws Exception {
        ScanSchedulerPlugin.prefs(app).edit().putString(ScanSchedulerPlugin.KEY_STATE, options(true)).apply();
        // The broadcast alone, with no sync, has to queue a scan from the state already stored.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WorkInfo.State.ENQUEUED, queued().getState());
    }
}
