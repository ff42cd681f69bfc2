/*
 * Checks the accessibility service that takes the home screen back from the stock launcher. Tests
 * build window-state events by hand and feed them straight to the watcher. They observe its
 * reaction in two ways: the accessibility overlays it has added to its window manager, and the
 * activity it starts. The bridge's takeover switch and its launcher-opening call, which pauses the
 * takeover, both have to suppress that reaction.
 */
package com.ralvozo.islamictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class HomeWatcherServiceTest {
    private Application app;
    private MainActivity.Bridge bridge;
    private HomeWatcherService watcher;

    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        bridge = MainActivityTest.bridgeOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        watcher = Robolectric.setupService(HomeWatcherService.class);
    }

    /**
     * Fakes the system event sent when a window of this package and class comes to the front.
     */
    private void windowOf(String pkg, String cls) {
        AccessibilityEvent ev = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        ev.setPackageName(pkg);
        ev.setClassName(cls);
        watcher.onAccessibilityEvent(ev);
    }

    /**
     * Reads the views added through the watcher's own window manager and counts only those of
     * accessibility-overlay type, so other windows are not counted.
     */
    private long overlays() {
        ShadowWindowManagerImpl wm = Shadow.extract(watcher.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews().stream().filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY).count();
    }

    @Test
    public void amazonHomeBringsTheAppBackUntilItsOwnActivityShows() {
        windowOf("com.amazon.tv.launcher", "com.amazon.tv.launcher.ui.HomeActivity_vNext");
        // While the launcher is showing, the watcher puts up exactly one overlay and brings the
        // app's main activity forward instead of creating a new one.
        assertEquals(1L, overlays());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        windowOf(app.getPackageName(), MainActivity.class.getName());
        // Once the app's own activity is in front, the overlay is removed.
        assertEquals(0L, overlays());
    }

    @Test
    public void notWhileTheTakeoverIsOffOrPaused() {
        bridge.setTakeoverEnabled(false);
        windowOf("com.amazon.tv.launcher", "com.amazon.tv.launcher.ui.HomeActivity_vNext");
        assertEquals(0L, overlays());
        assertNull(shadowOf(app).getNextStartedActivity());

        bridge.setTakeoverEnabled(true);
        bridge.openAmazonHome();
        // Popping the launcher intent the bridge started also keeps it from being counted by the
        // null check below.
        assertEquals("com.amazon.tv.launcher", shadowOf(app).getNextStartedActivity().getPackage());
        windowOf("com.amazon.tv.launcher", "com.amazon.tv.launcher.ui.HomeActivity_vNext");
        // The launcher call sets a pause (see MainActivityTest), so the same launcher window now
        // draws no reaction.
        assertEquals(0L, overlays());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
