/*
 * Plays a list of channels full screen, one at a time, and lets the remote move through them. The
 * channel array and start position come from the launching intent. `play()` loads whichever
 * channel `index` points to. The media listeners, key handler and completion replay all go back
 * through `play()` or `showInfo()`. A single `info` overlay is shared by every message and is
 * hidden later by one reusable runnable, so any new message replaces the one on screen.
 */
package com.ralvozo.islamictv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen channel player.
 * Remote controls: Up/Down to switch, Center shows info, Play/Pause.
 *  - The channel OSD and error text follow the language setting (MainActivity.english).
 *  - A channel that fails to play shows one plain message and keeps listening —
 *    the user just switches to the next channel using the remote.
 */
public class PlayerActivity extends Activity {

    private VideoView video;
    private ProgressBar spinner;
    private TextView info;
    /**
     * Channel list and current position, read by `play()`, `name()` and the key handler; `index`
     * is kept within 0..length-1 by the wrap-around arithmetic in `onKeyDown`.
     */
    private JSONArray channels;
    private int index;
    private final Handler handler = new Handler();
    /**
     * One shared instance, so `showInfo` can cancel a pending hide before scheduling a new one.
     */
    private final Runnable hideInfo = new Runnable() {
        @Override public void run() { info.setVisibility(View.GONE); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The video has its own sound: stop background radio first.
        if (AudioService.isPlaying) {
            Intent stop = new Intent(this, AudioService.class);
            stop.setAction(AudioService.ACTION_STOP);
            AudioService.start(this, stop);
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        video = new VideoView(this);
        FrameLayout.LayoutParams vp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        root.addView(video, vp);
        spinner = new ProgressBar(this);
        root.addView(spinner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        info = new TextView(this);
        info.setTextColor(Color.WHITE);
        info.setTextSize(26);
        info.setPadding(48, 24, 48, 24);
        info.setBackgroundColor(0xCC0E1A33);
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.TOP);
        ip.setMargins(40, 40, 40, 40);
        root.addView(info, ip);
        setContentView(root);

        // With no `index` extra, playback starts at the first channel.
        channels = MainActivity.parseArray(getIntent().getStringExtra("channels"));
        index = getIntent().getIntExtra("index", 0);

        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                spinner.setVisibility(View.GONE);
                video.start();
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                spinner.setVisibility(View.GONE);
                String msg = name() + (MainActivity.english(PlayerActivity.this)
                        ? "\nChannel unavailable right now — press ▲ ▼ to switch"
                        : "\nالقناة غير متاحة الآن — اضغط ▲ ▼ للتنقل");
                showInfo(msg, 8000);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener, which would otherwise reload the failing channel at once.
                return true;               // error handled here
            }
        });
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            // A stream that ends is reloaded from the same `index`, so the player never advances
            // on its own.
            @Override public void onCompletion(MediaPlayer mp) { play(); } // replay the current channel
        });
        play();
    }

    private String name() {
        // `optJSONObject` yields null for an out-of-range index, so the name falls back to an
        // empty string.
        JSONObject ch = channels.optJSONObject(index);
        return ch == null ? "" : ch.optString("name");
    }

    private void play() {
        JSONObject ch = channels.optJSONObject(index);
        // An empty list, or an index past its end, closes the player instead of loading nothing.
        if (ch == null) { finish(); return; }
        spinner.setVisibility(View.VISIBLE);
        // Releases the previous stream before a new URI is set, so switching channels never leaves
        // two players running.
        video.stopPlayback();
        video.setVideoURI(Uri.parse(ch.optString("url")));
        // Show the channel position and name while it loads.
        showInfo((index + 1) + " / " + channels.length() + "   " + ch.optString("name"), 4000);
    }

    private void showInfo(String text, long millis) {
        info.setText(text);
        info.setVisibility(View.VISIBLE);
        // Cancels any earlier scheduled hide. Without this, a message shown 3 seconds after a
        // 4-second one would vanish after only 1 second.
        handler.removeCallbacks(hideInfo);
        handler.postDelayed(hideInfo, millis);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int n = channels.length();
        // With no channels, modulo by zero would throw, so every key goes to the default handling.
        if (n == 0) return super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // Wraps forward. With 5 channels and index 4, (4+1)%5 gives 0.
                index = (index + 1) % n; play(); return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // Adding n keeps the operand non-negative. With 5 channels and index 0, (0-1+5)%5
                // gives 4, the last channel.
                index = (index - 1 + n) % n; play(); return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                showInfo((index + 1) + " / " + n + "   " + name(), 4000); return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (video.isPlaying()) video.pause(); else video.start();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen stops the stream and closes the activity, so returning means
        // launching it again from the intent.
        video.stopPlayback();
        finish();
    }
}
