/*
 * Checks the full-screen channel player that the page opens through the bridge. Covered are:
 * up/down switching that wraps around the list, the position overlay, error and completion
 * handling, closing on an unusable list, and stopping the radio first. Every test goes through
 * launch(), which passes the bridge's intent to a real PlayerActivity and picks out its video view
 * and info text. The static AudioService.isPlaying flag is set by one test and reset after each
 * test.
 */
package com.ralvozo.islamictv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Three channels, so wrapping can be traced: from index 2, one step up gives index 0 and one
     * step down from 0 gives 2.
     */
    private static final String CHANNELS = "[{\"name\":\"A\",\"url\":\"http://tv.test/a\"},"
            + "{\"name\":\"B\",\"url\":\"http://tv.test/b\"},{\"name\":\"C\",\"url\":\"http://tv.test/c\"}]";
    private MainActivity home;
    private MainActivity.Bridge bridge;
    private PlayerActivity player;
    private ShadowVideoView video;
    private TextView info;

    @Before
    public void open() {
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = MainActivityTest.bridgeOf(home);
    }

    @After
    public void close() {
        // The flag is static and would otherwise carry over into later tests.
        AudioService.isPlaying = false;
    }

    /** Opens the player as the page does, through Android.playChannels. */
    private void launch(String channels, int index) {
        bridge.playChannels(channels, index);
        Intent i = shadowOf(home).getNextStartedActivity();
        // Takes the intent the bridge started and builds the player from it, with its channel list
        // and index.
        player = Robolectric.buildActivity(PlayerActivity.class, i).setup().get();
        // The player's root layout holds the video view first and the info text third.
        ViewGroup root = (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        video = shadowOf((VideoView) root.getChildAt(0));
        info = (TextView) root.getChildAt(2);
    }

    private void press(int key) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    public void upAndDownWrapBothWaysAndCenterShowsThePosition() {
        launch(CHANNELS, 2);
        assertEquals("http://tv.test/c", video.getVideoURIString());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("http://tv.test/a", video.getVideoURIString());
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("http://tv.test/c", video.getVideoURIString());

        // After 5 s the info text has hidden itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, info.getVisibility());
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, info.getVisibility());
        // The position counts from 1, so index 2 of 3 shows as 3 / 3 with the channel name.
        assertEquals("3 / 3   C", info.getText().toString());
    }

    @Test
    public void anErrorIsShownInTheSetLanguageAndCompletionReloadsTheChannel() {
        bridge.setPref("lang", "\"en\"");
        launch(CHANNELS, 1);
        // Returning true marks the error as handled, so the video view does not show its own
        // dialog.
        assertTrue(video.getOnErrorListener().onError(null, 1, 0));
        assertEquals("B\nChannel unavailable right now — press ▲ ▼ to switch", info.getText().toString());
        video.getOnCompletionListener().onCompletion(null);
        // Completion reloads the current channel (index 1, shown as 2 / 3) and does not move to
        // the next one.
        assertEquals("2 / 3   B", info.getText().toString());
        assertEquals("http://tv.test/b", video.getVideoURIString());
    }

    @Test
    public void anEmptyOrUnreadableListClosesThePlayer() {
        launch("[]", 0);
        // Both an empty array and text that is not JSON finish the player right away.
        assertTrue(player.isFinishing());
        launch("not json", 0);
        assertTrue(player.isFinishing());
    }

    @Test
    public void aPlayingRadioIsStoppedFirst() {
        // Pretends the radio is playing, so opening the player has to send the audio service a
        // stop request first.
        AudioService.isPlaying = true;
        launch(CHANNELS, 0);
        assertEquals(AudioService.ACTION_STOP,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }
}
