/*
 * Hosts the app's bundled HTML interface in a full-screen WebView and exposes a Bridge object to
 * it as window.Android. Back, menu and media keys, resume and new intents are forwarded to
 * optional JavaScript hooks through js, which runs them on the main thread. Bridge methods let the
 * page launch apps, keep prefs under a js_ prefix, control AudioService, push the prayer schedule
 * to AzanScheduler, open PlayerActivity and fetch URLs natively. The static helpers prefs,
 * english, fetch and parseArray are shared with the services and receivers.
 */
package com.ralvozo.islamictv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    private WebView web;
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Keeps the screen from dimming while the page is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        WebSettings st = web.getSettings();
        st.setJavaScriptEnabled(true);
        st.setDomStorageEnabled(true);
        st.setMediaPlaybackRequiresUserGesture(false);
        st.setAllowFileAccess(true);
        st.setAllowUniversalAccessFromFileURLs(true);
        st.setUseWideViewPort(true);
        st.setLoadWithOverviewMode(true);
        st.setTextZoom(100);

        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
        // an external browser.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Page console output goes to logcat under the IslamicHomeJS tag, with level,
                // source and line; returning true marks the message as handled.
                Log.i("IslamicHomeJS",
                        cm.messageLevel() + " " + cm.message()
                        + " @" + cm.sourceId() + ":" + cm.lineNumber());
                return true;
            }
        });
        // Bridge methods marked @JavascriptInterface become callable from page script as
        // Android.name(...); they run on a WebView background thread, not on the UI thread.
        web.addJavascriptInterface(new Bridge(), "Android");

        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        setContentView(web);
        web.loadUrl("file:///android_asset/www/index.html");
        web.requestFocus();

        // Ensure the next prayer alarm is armed whenever the app opens.
        AzanScheduler.scheduleNext(this);
    }

    /**
     * Each return to the foreground hides the system bars again and lets the page refresh its
     * state if it defines onAppResume.
     */
    @Override protected void onResume() { super.onResume(); hideSystemUi(); js("window.onAppResume && window.onAppResume()"); }
    /**
     * When HomeWatcherService reorders an existing instance to the front, the intent arrives here
     * instead of onCreate, so the page is told to refresh the same way.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); js("window.onAppResume && window.onAppResume()"); }
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
    /**
     * Back never finishes the activity; if the page defines no onBack hook, the key does nothing.
     */
    @Override public void onBackPressed() { js("window.onBack && window.onBack()"); }
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        int kc = e.getKeyCode();
        // Both the down and up events of BACK are consumed, but the handler runs only once, on up.
        if (kc == KeyEvent.KEYCODE_BACK) { if (e.getAction() == KeyEvent.ACTION_UP) onBackPressed(); return true; }
        // For MENU and the media keys only the up event is handled and consumed; their down events
        // fall through to super.
        if (kc == KeyEvent.KEYCODE_MENU && e.getAction() == KeyEvent.ACTION_UP) {
            js("window.onMenu && window.onMenu()");
            return true;
        }
        if ((kc == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || kc == KeyEvent.KEYCODE_MEDIA_PLAY
                || kc == KeyEvent.KEYCODE_MEDIA_PAUSE) && e.getAction() == KeyEvent.ACTION_UP) {
            js("window.onPlayPause && window.onPlayPause()");
            return true;
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Posts to the main thread because evaluateJavascript must run on the WebView's thread, and
     * callers such as httpGet's worker run elsewhere.
     */
    void js(final String code) { ui.post(new Runnable() { public void run() { if (web != null) web.evaluateJavascript(code, null); } }); }

    static boolean english(Context c) {
        // setPref stores the raw JSON text from the page, so English is the stored value "en"
        // including its quotes; a missing or any other value counts as not English.
        return "\"en\"".equals(prefs(c).getString("js_lang", ""));
    }

    /**
     * Every component shares this one private prefs file; page prefs carry the js_ prefix, and the
     * native keys azanList, takeover and pauseUntil sit beside them.
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("islamictv", Context.MODE_PRIVATE);
    }

    // Follows up to 6 redirects manually and caps the body at about 8 MB.
    static String fetch(String u) throws Exception {
        for (int redirects = 0; redirects < 6; redirects++) {
            HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            // Automatic following is off, so the loop also handles redirects between http and
            // https, which HttpURLConnection does not follow on its own.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 9; AFT) IslamicHome/1.0");
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location");
                c.disconnect();
                if (TextUtils.isEmpty(loc)) throw new Exception("Bad redirect");
                // A relative Location is resolved against the current URL's scheme and host before
                // the next pass.
                u = new URL(new URL(u), loc).toString();
                continue;
            }
            // 4xx and 5xx responses fail with the status code, for example "HTTP 404"; other codes
            // go on to read the body.
            if (code >= 400) { c.disconnect(); throw new Exception("HTTP " + code); }
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n, read = 0;
            try {
                // read counts bytes across chunks; once it passes 8 MiB the loop stops and the
                // bytes gathered so far are returned.
                while ((n = in.read(buf)) > 0) { bo.write(buf, 0, n); read += n; if (read > 8 * 1024 * 1024) break; }
            } finally {
                in.close();
                c.disconnect();
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new String(bo.toByteArray(), "UTF-8");
        }
        throw new Exception("Too many redirects");
    }

    /**
     * Never throws: null or unparsable text gives an empty array, which callers treat as no
     * entries.
     */
    static JSONArray parseArray(String s) {
        try {
            return new JSONArray(s == null ? "[]" : s);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    class Bridge {
        @JavascriptInterface
        public boolean launchApp(String pkg) {
            PackageManager pm = getPackageManager();
            // Prefer the TV/Leanback launcher entry, then the regular one.
            Intent i = pm.getLeanbackLaunchIntentForPackage(pkg);
            // Returns false only when the package has neither a Leanback nor a regular launch
            // intent.
            if (i == null) i = pm.getLaunchIntentForPackage(pkg);
            if (i == null) return false;
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            return true;
        }
        @JavascriptInterface
        public boolean isInstalled(String pkg) {
            // Any lookup failure, such as NameNotFoundException for a missing package, reads as
            // not installed.
            try { getPackageManager().getPackageInfo(pkg, 0); return true; } catch (Exception e) { return false; }
        }
        @JavascriptInterface
        public void openAppStore(String pkg) {
            try {
                // Open the Amazon Appstore page for the package.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + pkg));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                // With no handler for the amzn scheme, startActivity throws and the user sees this
                // toast instead.
                toast("Appstore not available");
            }
        }
        @JavascriptInterface
        public void openFireSettings() {
            try {
                Intent i = new Intent(Settings.ACTION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) { launchApp("com.amazon.tv.settings.v2"); }
        }
        @JavascriptInterface
        public void openAmazonHome() {
            // Pause the takeover for 10 min so launching Fire apps doesn't bounce us back.
            prefs(MainActivity.this).edit().putLong("pauseUntil", System.currentTimeMillis() + 10 * 60 * 1000L).apply();
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            // Limiting the home intent to the launcher package targets its home screen without a
            // chooser. HomeWatcherService still sees it, but the pause stored above stops the
            // takeover.
            i.setPackage("com.amazon.tv.launcher");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try { startActivity(i); } catch (Exception e) { launchApp("com.amazon.tv.launcher"); }
        }
        @JavascriptInterface
        public boolean isTakeoverOn() {
            // Reports whether the accessibility service is enabled in system settings, by finding
            // this package name followed by a slash in the enabled-services string; the takeover
            // pref is separate.
            String s = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            return s != null && s.contains(getPackageName() + "/");
        }
        @JavascriptInterface
        public void setTakeoverEnabled(boolean on) {
            prefs(MainActivity.this).edit().putBoolean("takeover", on).apply();
        }
        @JavascriptInterface
        public String getPref(String key) {
            // Returns the value exactly as the page stored it, or null when the key was never set.
            return prefs(MainActivity.this).getString("js_" + key, null);
        }
        @JavascriptInterface
        public void setPref(String key, String val) {
            prefs(MainActivity.this).edit().putString("js_" + key, val).apply();
        }
        @JavascriptInterface
        public void playRadio(String url, String name) {
            Intent i = new Intent(MainActivity.this, AudioService.class);
            i.setAction(AudioService.ACTION_RADIO);
            i.putExtra("url", url);
            i.putExtra("name", name);
            // AudioService replaces any current stream with this one, including an adhan, and
            // drops any pending radio resume.
            AudioService.start(MainActivity.this, i);
        }
        @JavascriptInterface
        public void stopAudio() {
            Intent i = new Intent(MainActivity.this, AudioService.class);
            i.setAction(AudioService.ACTION_STOP);
            // Stop is also sent as a start command, so the service enters the foreground briefly
            // before it stops itself.
            AudioService.start(MainActivity.this, i);
        }
        @JavascriptInterface
        public String audioState() {
            // Null strings become empty strings, so the page always gets string fields; the
            // booleans are reported as they are.
            try {
                JSONObject o = new JSONObject();
                o.put("playing", AudioService.isPlaying);
                o.put("name", AudioService.currentName == null ? "" : AudioService.currentName);
                o.put("kind", AudioService.currentKind == null ? "" : AudioService.currentKind);
                o.put("buffering", AudioService.isBuffering);
                o.put("url", AudioService.currentUrl == null ? "" : AudioService.currentUrl);
                return o.toString();
            } catch (Exception e) { return "{}"; }
        }
        @JavascriptInterface
        public void setAzanSchedule(String listJson) {
            // Order matters: scheduleNext reads the list back from prefs, not from the argument.
            AzanScheduler.save(MainActivity.this, listJson);
            AzanScheduler.scheduleNext(MainActivity.this);
        }

        @JavascriptInterface
        public void testAzan() {
            // Fire the adhan immediately as a test.
            Intent i = new Intent(MainActivity.this, AudioService.class);
            i.setAction(AudioService.ACTION_AZAN);
            // The name Test passes through arabicName unchanged.
            i.putExtra("name", "Test");
            AudioService.start(MainActivity.this, i);
        }
        @JavascriptInterface
        public void playChannels(String json, int idx) {
            // PlayerActivity receives the whole channel list as JSON plus the starting index.
            Intent i = new Intent(MainActivity.this, PlayerActivity.class);
            i.putExtra("channels", json);
            i.putExtra("index", idx);
            startActivity(i);
        }
        @JavascriptInterface
        public void toast(final String msg) {
            // Posted to the main handler because bridge methods run off the UI thread.
            ui.post(new Runnable() { public void run() { Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show(); } });
        }
        @JavascriptInterface
        public void httpGet(final String url, final String cbId) {
            // The fetch runs on a new thread, keeping network I/O off both the UI and bridge
            // threads; the result comes back asynchronously through window.__httpCb with the
            // caller's id.
            new Thread(new Runnable() { public void run() {
                String body = null, err = null;
                try { body = fetch(url); } catch (Exception e) { err = e.toString(); }
                // One of body and error is a quoted JS string and the other is the literal null,
                // as in __httpCb("7","<html>…",null) on success.
                final String b = (body != null) ? JSONObject.quote(body) : "null";
                final String e = (err != null) ? JSONObject.quote(err) : "null";
                js("window.__httpCb(" + JSONObject.quote(cbId) + "," + b + "," + e + ")");
            }}).start();
        }
    }
}
