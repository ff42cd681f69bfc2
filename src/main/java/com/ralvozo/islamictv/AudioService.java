/*
 * Runs a foreground service that plays one network audio stream at a time: a radio station
 * requested by the web UI, or the adhan fired by the prayer alarm. Every start intent goes through
 * onStartCommand, which refreshes the foreground notification and then routes to play or to a full
 * stop. play tears down any previous MediaPlayer, publishes the new stream in static fields that
 * the UI polls, and prepares it asynchronously. Completion and errors both end in one listener,
 * which either resumes the remembered radio after an adhan or stops the service.
 */
package com.ralvozo.islamictv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

// Plays ONE stream at a time: live radio (from the app) or the Azan.
public class AudioService extends Service {

    /**
     * Intent actions handled by onStartCommand; ACTION_RADIO and ACTION_AZAN are also the kind
     * values stored in currentKind.
     */
    static final String ACTION_RADIO = "radio";
    static final String ACTION_AZAN = "azan";
    static final String ACTION_STOP = "stop";
    /**
     * Fallback adhan source, used when no usable custom URL is stored under js_azanUrl.
     */
    static final String DEFAULT_AZAN = "https://www.islamcan.com/audio/adhan/azan1.mp3";

    // Simple static state so the web UI can show playback state.
    static volatile boolean isPlaying = false;
    /**
     * Volatile because the service writes these on the main thread while audioState in
     * MainActivity reads them on the WebView's bridge thread.
     */
    static volatile boolean isBuffering = false;
    static volatile String currentName = null;
    static volatile String currentKind = null;     // "radio" | "azan" | null
    static volatile String currentUrl = null;

    /**
     * Only play and stopPlayer touch this; it is null whenever nothing is loaded.
     */
    private MediaPlayer player;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * stopPlayer does not clear this, unlike currentUrl.
     */
    private String lastUrl;
    /**
     * Radio stream to restore when the current adhan ends; null means there is nothing to resume.
     */
    private String resumeUrl, resumeName;

    // Start the service on every Android version.
    static void start(Context c, Intent i) {
        // From Android O, a start from the background must use startForegroundService, which
        // obliges the service to call startForeground soon; onStartCommand does that first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
        else c.startService(i);
    }

    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Posts or updates the single ongoing notification with id 1, creating the low-importance
     * channel on O and later; calling it again only replaces the text.
     */
    private void goForeground(String text) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel ch = new NotificationChannel("audio", "Audio", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(ch);
            b = new Notification.Builder(this, "audio");
        } else {
            b = new Notification.Builder(this);
        }
        Notification n = b.setContentTitle("Islamic Home")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build();
        startForeground(1, n);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as a stop request.
        String action = intent == null ? ACTION_STOP : intent.getAction();
        // The service enters the foreground before branching, so even the stop path meets the
        // startForegroundService contract before stopSelf.
        goForeground("…");

        if (ACTION_RADIO.equals(action)) {
            // A station chosen by the user cancels any pending resume, so the new station is not
            // replaced by an older one when an adhan ends.
            resumeUrl = null;
            play(intent.getStringExtra("url"), intent.getStringExtra("name"), ACTION_RADIO);
        } else if (ACTION_AZAN.equals(action)) {
            final String azanName = intent.getStringExtra("name");
            // Remember the running radio so it resumes after the adhan.
            if (ACTION_RADIO.equals(currentKind) && isPlaying) {
                resumeUrl = lastUrl;
                resumeName = currentName;
            }
            // The stored pref is JSON-encoded, so strip surrounding quotes.
            String custom = MainActivity.prefs(this).getString("js_azanUrl", null);
            // A value stored as a quoted JSON string loses its first and last characters here.
            if (custom != null && custom.startsWith("\"")) custom = custom.substring(1, custom.length() - 1);
            // Anything shorter than 8 characters, such as the empty string left from a stored pair
            // of quotes, falls back to DEFAULT_AZAN.
            String azanSrc = (custom == null || custom.length() < 8) ? DEFAULT_AZAN : custom;
            play(azanSrc, azanName, ACTION_AZAN);
            final boolean en = MainActivity.english(this);
            final String ar = AzanScheduler.arabicName(azanName);
            // The message follows the js_lang pref: English text with the raw name, otherwise
            // Arabic text with the name mapped by arabicName.
            ui.post(new Runnable() { public void run() {
                Toast.makeText(AudioService.this,
                    en ? "It is time for " + azanName : "حان الآن موعد أذان " + ar,
                    Toast.LENGTH_LONG).show();
            }});
        } else {
            stopPlayer();
            stopForeground(true);
            stopSelf();
        }
        // Not sticky, so the system does not recreate the service after killing it, and playback
        // stays ended until a new command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Replaces whatever is playing with url; kind decides what completion does. isPlaying becomes
     * true as soon as preparation starts, while isBuffering stays true until onPrepared.
     */
    private void play(String url, String name, final String kind) {
        // Stopping first clears the static state and releases the old player, so only one
        // MediaPlayer exists at a time.
        stopPlayer();
        lastUrl = url;
        currentUrl = url;
        currentName = name;
        currentKind = kind;
        isBuffering = true;
        isPlaying = true;
        goForeground(name == null ? "" : name);
        // After an adhan with a saved radio, resumeUrl is cleared before the radio is replayed, so
        // the resume happens once. Any other ending stops the service.
        final MediaPlayer.OnCompletionListener done = new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                if (ACTION_AZAN.equals(kind) && resumeUrl != null) {
                    String u = resumeUrl, n = resumeName; resumeUrl = null;
                    play(u, n, ACTION_RADIO);
                } else { stopPlayer(); stopForeground(true); stopSelf(); }
            }
        };
        final MediaPlayer.OnErrorListener failed = new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int w, int e) {
                stopPlayer();
                ui.post(new Runnable() { public void run() {
                    Toast.makeText(AudioService.this,
                        MainActivity.english(AudioService.this)
                            ? "Could not play the stream" : "تعذر تشغيل البث",
                        Toast.LENGTH_SHORT).show();
                }});
                // A failed stream ends as a finished one does: a failed azan still gives the radio back.
                done.onCompletion(mp);
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener, which has already run above.
                return true;
            }
        };
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            // Holds a partial wake lock while playing, so audio continues when the device sleeps.
            player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(url);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) { isBuffering = false; mp.start(); }
            });
            player.setOnCompletionListener(done);
            player.setOnErrorListener(failed);
            // Returns at once; onPrepared starts playback and clears isBuffering, and network
            // failures arrive through failed.
            player.prepareAsync();
        } catch (Exception e) { failed.onError(player, 0, 0); }
    }

    private void stopPlayer() {
        // All state the UI can see is reset before release, so audioState reports idle even if
        // release throws.
        isPlaying = false; isBuffering = false; currentName = null; currentKind = null; currentUrl = null;
        if (player != null) { try { player.reset(); player.release(); } catch (Exception ignore) {} player = null; }
    }

    @Override public void onDestroy() { stopPlayer(); super.onDestroy(); }
}
