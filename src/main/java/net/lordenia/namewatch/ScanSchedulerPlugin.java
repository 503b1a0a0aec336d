/*
 * Lets the web layer hand its scan settings to native code and collect results produced while it
 * was away, using one private SharedPreferences file. sync stores the origin, enabled flag and
 * schedules as one JSON string and reschedules through ScanWorker; take returns and removes the
 * pending results along with the stored state.
 */
package net.lordenia.namewatch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/** Native scan scheduling plus the handoff of pending results to the WebView. */
@CapacitorPlugin(
        name = "ScanScheduler",
        permissions = @Permission(
                alias = "notifications",
                strings = { "android.permission.POST_NOTIFICATIONS" }))
public class ScanSchedulerPlugin extends Plugin {
    static final String PREFS = "namewatcher-scheduler";
    static final String KEY_STATE = "state";
    static final String KEY_PENDING = "pending";
    static final String WORK = "namewatcher-scheduled-scans";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // Replaces the whole stored state each time; missing fields fall back to an empty origin and
    // disabled, and previous values are not merged.
    @PluginMethod
    public void sync(PluginCall call) {
        JSObject state = new JSObject();
        state.put("apiOrigin", call.getString("apiOrigin", ""));
        state.put("enabled", call.getBoolean("enabled", false));
        state.put("schedules", call.getArray("schedules"));
        prefs(getContext()).edit().putString(KEY_STATE, state.toString()).apply();
        // apply updates the in-memory preferences at once, so ScanWorker already sees the new
        // state within this process.
        ScanWorker.scheduleNext(getContext());
        call.resolve();
    }

    @PluginMethod
    public void take(PluginCall call) {
        SharedPreferences prefs = prefs(getContext());
        String pending = prefs.getString(KEY_PENDING, null);
        // Removing right after reading hands each pending result to the page once; with nothing
        // pending the page gets "{}".
        prefs.edit().remove(KEY_PENDING).apply();

        JSObject result = new JSObject();
        result.put("pending", pending == null ? "{}" : pending);
        result.put("state", prefs.getString(KEY_STATE, "{}"));
        call.resolve(result);
    }

    @PluginMethod
    public void askNotifications(PluginCall call) {
        // Before API 33, notification posting is not a runtime permission, so nothing is
        // requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || getPermissionState("notifications") == PermissionState.GRANTED) {
            call.resolve();
            return;
        }
        requestPermissionForAlias("notifications", call, "notificationsDone");
    }

    // Resolves whether or not the user granted the permission; the call carries no grant result.
    @PermissionCallback
    private void notificationsDone(PluginCall call) { call.resolve(); }
}
