/*
 * Checks the audio service end to end through the page bridge: radio playback and the state it
 * reports, a stream that fails, an azan that interrupts and then resumes the radio, a chosen azan
 * sound with an English toast, and re-arming the alarm after boot. The bridge only asks for the
 * service to start. Each test then calls deliver(), which passes the queued intent to a single
 * shared service and lets the shadow media player prepare. Playback lengths are set per URL on the
 * shadow player, so idling the main looper past them drives completion and errors.
 */
package com.ralvozo.islamictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String RADIO = "http://radio.test/live";
    private Application app;
    private MainActivity.Bridge bridge;
    private ServiceController<AudioService> service;

    /**
     * Registers both URLs with the shadow player: a 60000 ms radio stream and a 3000 ms azan, each
     * prepared after 10 ms, so later idles can run them past their end.
     */
    @Before
    public void open() {
        app = RuntimeEnvironment.getApplication();
        bridge = MainActivityTest.bridgeOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RADIO), new ShadowMediaPlayer.MediaInfo(60000, 10));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioService.DEFAULT_AZAN),
                new ShadowMediaPlayer.MediaInfo(3000, 10));
    }

    /**
     * Destroys the service only if a test created it.
     */
    @After
    public void close() {
        if (service != null) service.destroy();
    }

    /** Hands the service the intent the app last started it with, as Android does. */
    private void deliver() {
        // Pops the intent the bridge queued, so each call consumes exactly one start request.
        Intent i = shadowOf(app).getNextStartedService();
        // The service is built once, with the first intent. Later starts reuse it, as Android does
        // for a service that is already running.
        if (service == null) service = Robolectric.buildService(AudioService.class, i).create();
        service.withIntent(i).startCommand(0, 1);
        // 100 ms is well past the 10 ms preparation delay, so the player has prepared before state
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * The bridge returns the audio state as JSON text, read here field by field.
     */
    private JSONObject state() throws Exception {
        return new JSONObject(bridge.audioState());
    }

    @Test
    public void radioPlaysReportsItsStateAndStops() throws Exception {
        bridge.playRadio(RADIO, "Tarateel");
        deliver();
        JSONObject s = state();
        assertTrue(s.getBoolean("playing"));
        // After preparing, playback counts as playing and no longer as buffering.
        assertFalse(s.getBoolean("buffering"));
        assertEquals("Tarateel", s.getString("name"));
        assertEquals(RADIO, s.getString("url"));
        bridge.stopAudio();
        deliver();
        assertFalse(state().getBoolean("playing"));
        // Stopping clears the name to an empty string, not to a missing key.
        assertEquals("", state().getString("name"));
    }

    @Test
    public void aFailingStreamClearsTheStateAndSaysSo() throws Exception {
        String bad = "http://radio.test/broken";
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(60000, 10);
        // Raises error what=1, extra=0 at 1000 ms into playback. The 2 s idle below reaches it.
        info.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bad), info);
        bridge.playRadio(bad, "Broken");
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(state().getBoolean("playing"));
        // The failure toast is shown in the default language.
        assertEquals("تعذر تشغيل البث", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void azanAlarmPlaysTheDefaultAzanThenResumesTheRadio() throws Exception {
        bridge.playRadio(RADIO, "Tarateel");
        deliver();
        long now = System.currentTimeMillis();
        // A later Isha entry is saved so that handling the Asr alarm has a next prayer to arm.
        AzanScheduler.save(app, "[{\"n\":\"Isha\",\"t\":" + (now + 3600000) + "}]");
        Intent alarm = new Intent(app, AzanReceiver.class).putExtra("name", "Asr");
        new AzanReceiver().onReceive(app, alarm);
        deliver();
        assertEquals(AudioService.DEFAULT_AZAN, state().getString("url"));
        assertEquals("حان الآن موعد أذان العصر", ShadowToast.getTextOfLatestToast());
        // The receiver arms the next saved prayer, Isha, in addition to starting the azan.
        assertEquals("Isha", shadowOf(MainActivityTest.nextAlarm(app).operation).getSavedIntent().getStringExtra("name"));

        // 4 s exceeds the 3000 ms azan, so it completes and the interrupted radio URL plays again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("radio", state().getString("kind"));
        assertEquals(RADIO, state().getString("url"));
    }

    @Test
    public void azanPlaysTheChosenSoundAndNamesThePrayerInEnglish() throws Exception {
        String own = "http://azan.test/makkah.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(own), new ShadowMediaPlayer.MediaInfo(3000, 10));
        // Preferences are stored as JSON text, so string values carry their own quotes.
        bridge.setPref("azanUrl", "\"" + own + "\"");
        bridge.setPref("lang", "\"en\"");
        bridge.testAzan();
        deliver();
        assertEquals(own, state().getString("url"));
        assertEquals("It is time for Test", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Nothing was playing before the test azan, so after it completes nothing resumes.
        assertFalse(state().getBoolean("playing"));
    }

    @Test
    public void bootReArmsTheNextAzan() {
        long now = System.currentTimeMillis();
        // One entry, 60000 ms ahead, so the boot receiver's alarm time can be compared exactly.
        AzanScheduler.save(app, "[{\"n\":\"Maghrib\",\"t\":" + (now + 60000) + "}]");
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(now + 60000, MainActivityTest.nextAlarm(app).getTriggerAtMs());
    }
}
