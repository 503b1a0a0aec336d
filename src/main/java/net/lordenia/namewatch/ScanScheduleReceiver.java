package net.lordenia.namewatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the next scan whenever its broadcast is received.
 */
public final class ScanScheduleReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only reschedules; nothing is read from the intent.
        ScanWorker.scheduleNext(context);
    }
}
