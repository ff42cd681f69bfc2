/*
 * Checks the home activity and the bridge its page calls. Covered are: loading the bundled page,
 * arming the nearest future azan, forwarding remote keys and resume to page callbacks, launching
 * apps, takeover state, stored preferences, and asynchronous HTTP fetches. The static helpers
 * pageOf, bridgeOf and nextAlarm are shared with the other test classes, which reach the activity
 * the same way. Page callbacks are read as the last JavaScript evaluated in the WebView, after
 * idling the main looper.
 */
package com.ralvozo.islamictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity home;
    private WebView web;
    private MainActivity.Bridge bridge;

    @Before
    public void open() {
        long now = System.currentTimeMillis();
        // Past, not an object, later, nearest: the nearest future one is armed.
        AzanScheduler.save(RuntimeEnvironment.getApplication(), "[{\"n\":\"Fajr\",\"t\":" + (now - 3600000) + "},\"x\","
                + "{\"n\":\"Asr\",\"t\":" + (now + 7200000) + "},{\"n\":\"Dhuhr\",\"t\":" + (now + 3600000) + "}]");
        // The schedule is saved before setup so that creating the activity arms from it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        home = controller.get();
        web = pageOf(home);
        bridge = bridgeOf(home);
    }

    /**
     * The activity's content view holds the WebView as its first child.
     */
    static WebView pageOf(MainActivity home) {
        return (WebView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The bridge that the page reaches as window.Android. */
    static MainActivity.Bridge bridgeOf(MainActivity home) {
        return (MainActivity.Bridge) shadowOf(pageOf(home)).getJavascriptInterface("Android");
    }

    /**
     * Returns the earliest alarm still scheduled, or null when none is.
     */
    static ShadowAlarmManager.ScheduledAlarm nextAlarm(Context c) {
        return shadowOf((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    private String reachedPage() {
        // Idling first runs any JavaScript evaluation that was posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void homeOpensThePageWithTheBridgeAndArmsTheNearestAzan() throws Exception {
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
        // Throws, and fails the test, if the page asset is not packaged.
        home.getAssets().open("www/index.html").close();
        assertNotNull(bridge);
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm(home);
        assertEquals("Dhuhr", shadowOf(alarm.operation).getSavedIntent().getStringExtra("name"));
    }

    @Test
    public void azanScheduleSkipsWhatIsWithinASecondAndAnEmptyListArmsNone() {
        long now = System.currentTimeMillis();
        // The entry 800 ms ahead is within a second, so it is skipped and the one 60000 ms ahead
        // is armed.
        bridge.setAzanSchedule("[{\"n\":\"Asr\",\"t\":" + (now + 60000) + "},{\"n\":\"Now\",\"t\":" + (now + 800) + "}]");
        assertEquals(now + 60000, nextAlarm(home).getTriggerAtMs());
        // An empty list cancels the armed alarm, so the alarm manager is left with nothing
        // scheduled.
        bridge.setAzanSchedule("[]");
        assertNull(nextAlarm(home));
    }

    @Test
    public void remoteKeysAndResumeReachThePage() {
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Each callback is guarded by its own existence check, so a page that does not define it
        // gets no error.
        assertEquals("window.onBack && window.onBack()", reachedPage());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals("window.onMenu && window.onMenu()", reachedPage());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertEquals("window.onPlayPause && window.onPlayPause()", reachedPage());
        controller.pause().resume();
        assertEquals("window.onAppResume && window.onAppResume()", reachedPage());
    }

    @Test
    public void appsLaunchLeanbackFirstElseRegularElseTheAppstore() {
        ShadowPackageManager pm = shadowOf(home.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.netflix.ninja";
        // Installing the package is enough for isInstalled to be true. Launching still needs an
        // activity with a matching filter.
        pm.installPackage(info);
        assertTrue(bridge.isInstalled("com.netflix.ninja"));
        assertFalse(bridge.isInstalled("com.not.there"));

        ComponentName tv = new ComponentName("com.netflix.ninja", "com.netflix.ninja.Tv");
        ComponentName phone = new ComponentName("com.netflix.ninja", "com.netflix.ninja.Phone");
        pm.addActivityIfNotPresent(tv);
        pm.addActivityIfNotPresent(phone);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(phone, launcher);
        // With only a regular launcher filter, that activity is started.
        assertTrue(bridge.launchApp("com.netflix.ninja"));
        assertEquals(phone, shadowOf(home).getNextStartedActivity().getComponent());
        IntentFilter leanback = new IntentFilter(Intent.ACTION_MAIN);
        leanback.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        pm.addIntentFilterForActivity(tv, leanback);
        // Once a leanback launcher activity exists it is chosen over the regular one.
        assertTrue(bridge.launchApp("com.netflix.ninja"));
        assertEquals(tv, shadowOf(home).getNextStartedActivity().getComponent());
        assertFalse(bridge.launchApp("com.not.there"));

        bridge.openAppStore("com.not.there");
        // The store is opened with a URI that carries the package name as its p parameter.
        assertEquals("amzn://apps/android?p=com.not.there", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void amazonHomePausesTheTakeoverAndSettingsOpens() {
        long now = System.currentTimeMillis();
        bridge.openAmazonHome();
        // The pause ends 600000 ms (ten minutes) from now. The 1000 ms tolerance covers the time
        // taken between reading the clock and the call.
        assertEquals(now + 600000, MainActivity.prefs(home).getLong("pauseUntil", 0), 1000);
        Intent i = shadowOf(home).getNextStartedActivity();
        // The home intent is aimed at the launcher package, so the system shows that launcher and
        // not this app.
        assertTrue(i.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("com.amazon.tv.launcher", i.getPackage());

        bridge.openFireSettings();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void takeoverFollowsTheEnabledAccessibilityServices() {
        String key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES;
        // The setting is a colon-separated list of enabled services. An unrelated service leaves
        // the takeover off.
        Settings.Secure.putString(home.getContentResolver(), key, "other.app/.Svc");
        assertFalse(bridge.isTakeoverOn());
        Settings.Secure.putString(home.getContentResolver(), key,
                "other.app/.Svc:com.ralvozo.islamictv/com.ralvozo.islamictv.HomeWatcherService");
        assertTrue(bridge.isTakeoverOn());
    }

    @Test
    public void prefsRoundTripAndEnglishOnlyForTheJsonStringEn() {
        // An unset preference reads as null, not as an empty string.
        assertNull(bridge.getPref("lang"));
        assertFalse(MainActivity.english(home));
        bridge.setPref("lang", "\"en\"");
        assertEquals("\"en\"", bridge.getPref("lang"));
        assertTrue(MainActivity.english(home));
        // A bare en, without JSON quotes, is not the string "en", so English turns off.
        bridge.setPref("lang", "en");
        assertFalse(MainActivity.english(home));
    }

    @Test
    public void httpGetFollowsRedirectsAndReportsErrorsToThePage() throws Exception {
        // Port 0 makes the system pick a free local port, read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = "{\"ok\":1}".getBytes("UTF-8");
            if (path.equals("/moved")) ex.getResponseHeaders().add("Location", "/times");
            // /moved redirects to /times, /times answers 200 with a JSON body, and every other
            // path answers 404.
            int code = path.equals("/moved") ? 302 : path.equals("/times") ? 200 : 404;
            // A length of -1 sends the response with no body.
            ex.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code == 200) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            bridge.httpGet(base + "/moved", "h1");
            // The callback gets the id, the body as a JSON string literal and null for the error.
            // The redirect was followed, since only /times has a body.
            assertEquals("window.__httpCb(\"h1\",\"{\\\"ok\\\":1}\",null)", awaitCallback("h1"));
            bridge.httpGet(base + "/gone", "h2");
            // On failure the body is null and the error is the exception's text, which carries the
            // status code.
            assertEquals("window.__httpCb(\"h2\",null,\"java.lang.Exception: HTTP 404\")", awaitCallback("h2"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, about 10 s, because the fetch answers off the main
     * thread. It matches on the id so an earlier callback is not taken. It returns null on
     * timeout, which fails the assertion.
     */
    private String awaitCallback(String id) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            String js = reachedPage();
            if (js != null && js.startsWith("window.__httpCb(\"" + id + "\"")) return js;
            Thread.sleep(20);
        }
        return null;
    }
}
