package com.ralvozo.islamictv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

/** The start: opens the home screen as the launcher does and prints what it did. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = (WebView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        String opens;
        try { home.getAssets().open("www/index.html").close(); opens = "opens"; }
        catch (Exception e) { opens = "missing (" + e + ")"; }
        System.out.println("asset www/index.html: " + opens);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager)
                home.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        System.out.println(alarm == null ? "azan alarm: none armed"
                : "azan alarm: " + shadowOf(alarm.operation).getSavedIntent().getStringExtra("name")
                        + " at " + new Date(alarm.getTriggerAtMs()));
    }
}
