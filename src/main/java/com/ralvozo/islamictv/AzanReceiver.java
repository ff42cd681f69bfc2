package com.ralvozo.islamictv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AzanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Audio is native (AudioService foreground service), so the adhan
        // plays even without the WebView.
        Intent i = new Intent(ctx, AudioService.class);
        i.setAction(AudioService.ACTION_AZAN);
        i.putExtra("name", intent.getStringExtra("name"));
        AudioService.start(ctx, i);
        // Re-arm the next prayer alarm.
        AzanScheduler.scheduleNext(ctx);
    }
}
