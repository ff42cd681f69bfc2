package com.ralvozo.islamictv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Re-arms the next prayer alarm after a reboot.
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AzanScheduler.scheduleNext(context);
    }
}
