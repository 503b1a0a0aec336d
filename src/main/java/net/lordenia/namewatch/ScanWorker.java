/*
 * Runs the daily name scans as a chain of one-off WorkManager jobs. scheduleNext reads the state
 * that ScanSchedulerPlugin stores in its preferences, picks the schedule whose next local time
 * comes first, and queues it as the app's single unique job with that schedule's id as input.
 * doWork reads the state again and handles only the schedule named in its input. For a member, it
 * posts that schedule's names to the service, files the answer in the pending map under the
 * schedule id, and notifies. A finished run queues the next scan, and any exception asks
 * WorkManager to retry the same job.
 */
package net.lordenia.namewatch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one scheduled scan: checks membership, scans the schedule's names, keeps the answer as
 * pending for ScanSchedulerPlugin.take, notifies, and queues the next scan.
 */
public class ScanWorker extends Worker {
    /**
     * Input-data key that carries the id of the schedule a job was queued for, from scheduleNext
     * to doWork.
     */
    private static final String SCHEDULE = "schedule";
    private static final String CHANNEL = "scans";

    public ScanWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** What ScanSchedulerPlugin.sync stores: {apiOrigin, enabled, schedules: [{id, time, names}]}. */
    private static JSONObject state(Context context) throws JSONException {
        // With nothing stored the state is "{}", which has no schedules and reads as not enabled,
        // so scheduleNext cancels.
        return new JSONObject(ScanSchedulerPlugin.prefs(context).getString(ScanSchedulerPlugin.KEY_STATE, "{}"));
    }

    /** Queues the schedule whose daily local time comes soonest, or cancels when scans are off. */
    static void scheduleNext(Context context) {
        WorkManager work = WorkManager.getInstance(context);
        String soonest = null;
        // Starting at Long.MAX_VALUE lets the first schedule win. Because the test below is a
        // strict <, two schedules with the same time keep the one earlier in the array.
        long delay = Long.MAX_VALUE;
        try {
            JSONObject state = state(context);
            JSONArray schedules = state.optJSONArray("schedules");
            ZonedDateTime now = Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault());
            // The enabled flag sits in the loop condition, so a disabled state looks at no
            // schedule and falls through to the cancel.
            for (int i = 0; state.optBoolean("enabled") && schedules != null && i < schedules.length(); i++) {
                JSONObject schedule = schedules.getJSONObject(i);
                // Keeps today's date and zone and only swaps the clock time. For example, at 14:30
                // a time of "09:00" gives today 09:00, which is not after now, so it moves to
                // tomorrow 09:00, a wait of 18 h 30 min (66,600,000 ms).
                ZonedDateTime next = now.with(LocalTime.parse(schedule.getString("time")));
                // A time equal to now also moves a day ahead, so a job that runs at its exact time
                // queues tomorrow's scan rather than one with zero delay.
                if (!next.isAfter(now)) next = next.plusDays(1);
                long wait = Duration.between(now, next).toMillis();
                if (wait < delay) {
                    delay = wait;
                    soonest = schedule.getString("id");
                }
            }
        } catch (JSONException error) {
            soonest = null; // a state that can't be read queues nothing
        }
        if (soonest == null) {
            // Turning scans off, or storing no schedules, removes any job already queued under the
            // shared name.
            work.cancelUniqueWork(ScanSchedulerPlugin.WORK);
            return;
        }
        // REPLACE keeps at most one queued scan. Each sync or completed run swaps the old job for
        // the newest soonest schedule.
        work.enqueueUniqueWork(ScanSchedulerPlugin.WORK, ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(ScanWorker.class)
                        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                        .setInputData(new Data.Builder().putString(SCHEDULE, soonest).build())
                        .build());
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            JSONObject state = state(context);
            JSONArray schedules = state.optJSONArray("schedules");
            for (int i = 0; state.optBoolean("enabled") && schedules != null && i < schedules.length(); i++) {
                JSONObject schedule = schedules.getJSONObject(i);
                // Non-members get no scan; the next one is still queued.
                if (schedule.getString("id").equals(getInputData().getString(SCHEDULE))
                        && BackgroundMembership.verify(context)) {
                    scan(context, state.optString("apiOrigin"), schedule);
                    notifyResults(context);
                }
            }
        } catch (Exception error) {
            // The membership check or the scan could not be completed: WorkManager tries again.
            return Result.retry();
        }
        // Reached after every run that did not throw, even when no schedule matched the input id.
        // The chain therefore carries on from whatever state is stored at that moment.
        scheduleNext(context);
        return Result.success();
    }

    /** Keeps the service's answer for the schedule's names as pending, by schedule id. */
    private static void scan(Context context, String apiOrigin, JSONObject schedule) throws Exception {
        // Sends {"names": [...]} for this one schedule. The service's answer, for example
        // {"available":[...],"taken":[...]}, is stored exactly as received.
        JSONObject answer = BackgroundMembership.post(new URL(apiOrigin + "/api/public/app-scan"),
                new JSONObject().put("names", schedule.getJSONArray("names")), null);
        SharedPreferences prefs = ScanSchedulerPlugin.prefs(context);
        JSONObject pending = new JSONObject(prefs.getString(ScanSchedulerPlugin.KEY_PENDING, "{}"));
        // Answers from other schedules stay in the map. A second scan of the same schedule before
        // take replaces its earlier answer.
        pending.put(schedule.getString("id"), answer);
        prefs.edit().putString(ScanSchedulerPlugin.KEY_PENDING, pending.toString()).apply();
    }

    /** One notification that opens the app, where notifications are allowed. */
    private static void notifyResults(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // When notifications are off, the method returns before creating the channel or building
        // anything.
        if (!manager.areNotificationsEnabled()) return;
        String title = context.getString(R.string.app_name);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, title, NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(context, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notification id is fixed, so a later scan's notification replaces the earlier one
        // instead of adding another.
        manager.notify(1, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .build());
    }
}
