/*
 * Builds the home activity as a launcher would and prints what it did: the page it loaded, whether
 * the page asset opens, and which azan alarm, if any, is armed. It asserts nothing and only
 * reports.
 */
package com.ralvozo.islamictv;

import static org.robolectric.Shadows.shadowOf;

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
        System.out.println("page: " + shadowOf(MainActivityTest.pageOf(home)).getLastLoadedUrl());
        String opens;
        // A missing asset is printed with its exception rather than failing the run.
        try { home.getAssets().open("www/index.html").close(); opens = "opens"; }
        catch (Exception e) { opens = "missing (" + e + ")"; }
        System.out.println("asset www/index.html: " + opens);
        ShadowAlarmManager.ScheduledAlarm alarm = MainActivityTest.nextAlarm(home);
        // The alarm manager has nothing scheduled when no saved prayer lies in the future.
        System.out.println(alarm == null ? "azan alarm: none armed"
                : "azan alarm: " + shadowOf(alarm.operation).getSavedIntent().getStringExtra("name")
                        + " at " + new Date(alarm.getTriggerAtMs()));
    }
}
