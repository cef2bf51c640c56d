/*
 * Starts CalendarSyncService for every broadcast it receives, ignoring the intent's contents, so
 * each delivery triggers one calendar sync run.
 */
package com.torratec.pogo.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, CalendarSyncService.class);
        context.startService(service);
    }
}
