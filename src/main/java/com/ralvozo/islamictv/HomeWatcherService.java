/*
 * Watches window changes as an accessibility service. When the Amazon launcher's home screen comes
 * to the front, it covers that screen with a full-screen splash and brings MainActivity forward.
 * The overlay goes away when one of this app's activities appears, when another non-system app
 * appears, or after 8 seconds. The takeover and pauseUntil prefs written through MainActivity's
 * bridge can suppress the whole takeover.
 */
package com.ralvozo.islamictv;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class HomeWatcherService extends AccessibilityService {

    private View overlay;
    /**
     * Time of the last MainActivity launch, used to debounce repeated home events.
     */
    private long lastLaunch = 0;
    /**
     * Built when the service is constructed on the main thread, so the delayed removal runs on the
     * thread that added the overlay.
     */
    private final Handler h = new Handler();
    private final Runnable removeOverlay = new Runnable() {
        public void run() { hideOverlay(); }
    };

    @Override
    public void onAccessibilityEvent(AccessibilityEvent ev) {
        // Only window state changes mark a new foreground screen; every other event type is
        // ignored.
        if (ev.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return;
        CharSequence pkgs = ev.getPackageName();
        CharSequence clss = ev.getClassName();
        if (pkgs == null) return;
        String pkg = pkgs.toString();
        String cls = (clss == null) ? "" : clss.toString();

        if (pkg.equals(getPackageName())) {
            // One of this app's activities is now visible, so the splash is no longer needed;
            // other windows of this package, including the overlay itself, are ignored.
            if (cls.endsWith("Activity")) hideOverlay();
            return;
        }

        // Matches two known home activity class names, or any class containing HomeActivity in the
        // launcher package.
        boolean amazonHome = cls.equals("com.amazon.tv.launcher.ui.HomeActivity_vNext")
                || cls.equals("com.amazon.tahoe.ftv.HomeActivity")
                || (pkg.equals("com.amazon.tv.launcher") && cls.contains("HomeActivity"));

        if (!amazonHome) {
            // Other launcher windows and packages starting with android keep the overlay up; any
            // other app hides it.
            if (!pkg.equals("com.amazon.tv.launcher") && !pkg.startsWith("android")) {
                hideOverlay();
            }
            return;
        }

        SharedPreferences p = MainActivity.prefs(this);
        // Takeover defaults to on until setTakeoverEnabled stores false.
        if (!p.getBoolean("takeover", true)) return;
        long now = System.currentTimeMillis();
        // openAmazonHome writes pauseUntil ten minutes ahead, and home is left alone until then.
        if (now < p.getLong("pauseUntil", 0)) return;

        // Every matching event shows the overlay and restarts its timer, but the activity launches
        // at most once per 1500 ms. Events at 0 and 1200 ms launch once; a third at 1600 ms
        // launches again.
        showOverlay();
        if (now - lastLaunch < 1500) return;
        lastLaunch = now;
        Intent i = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context; REORDER_TO_FRONT
        // brings an existing MainActivity forward instead of stacking a new one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(i);
    }

    /**
     * Re-arms the 8-second auto-hide on every call, then builds the view only if none is attached
     * yet.
     */
    private void showOverlay() {
        h.removeCallbacks(removeOverlay);
        h.postDelayed(removeOverlay, 8000);
        if (overlay != null) return;
        try {
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setGravity(Gravity.CENTER);
            ll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF050B1E, 0xFF1D2552, 0xFF7A5230}));

            TextView crescent = new TextView(this);
            crescent.setText("\u262A");
            crescent.setTextSize(90);
            crescent.setTextColor(0xFFF4D58D);
            crescent.setGravity(Gravity.CENTER);
            ll.addView(crescent);

            TextView bismillah = new TextView(this);
            bismillah.setText("\u0628\u0650\u0633\u0652\u0645\u0650 \u0627\u0644\u0644\u064e\u0651\u0647\u0650 \u0627\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u064e\u0670\u0646\u0650 \u0627\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0645\u0650");
            bismillah.setTextSize(40);
            bismillah.setTextColor(0xFFF4D58D);
            bismillah.setGravity(Gravity.CENTER);
            bismillah.setPadding(0, 30, 0, 40);
            ll.addView(bismillah);

            ll.addView(new ProgressBar(this));

            // An accessibility overlay covering the whole screen; NOT_TOUCHABLE and NOT_FOCUSABLE
            // keep input going to the windows beneath it.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.OPAQUE);
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(ll, lp);
            overlay = ll;
        } catch (Exception e) {
            Log.e("IslamicHomeWatch", "overlay failed", e);
            // On failure overlay stays null, so the next home event tries to build it again.
            overlay = null;
        }
    }

    /**
     * Always cancels the pending auto-hide, even when no overlay is attached.
     */
    private void hideOverlay() {
        h.removeCallbacks(removeOverlay);
        if (overlay == null) return;
        // Removal errors are ignored and the reference is dropped anyway, so a later showOverlay
        // builds a fresh view.
        try { ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay); } catch (Exception ignore) {}
        overlay = null;
    }

    @Override public void onInterrupt() {}
    @Override public void onDestroy() { hideOverlay(); super.onDestroy(); }
}
