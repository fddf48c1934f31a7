/*
 * Drives SoundboardService through its start-command actions in Robolectric and checks its play
 * state, position and foreground notification after each. Every action goes in an intent whose
 * action is the shared prefix plus a suffix and whose data is the same sound path. The main looper
 * is idled after each so posted work runs before the assertions.
 */
package com.mivorio.dev677982.app721848;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    private static final String ACTION = "com.mivorio.dev677982.app721848.soundboard.action.";
    private ServiceController<SoundboardService> controller;

    /**
     * Every call goes to the one controller created in the test, so all commands reach the same
     * service instance; idling the looper lets work the command posts finish before the caller
     * asserts.
     */
    private SoundboardService send(String action) {
        controller.withIntent(new Intent(ACTION + action, Uri.parse("/sounds/bell.mp3"),
                RuntimeEnvironment.getApplication(), SoundboardService.class)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Advances the main looper clock by millis, which moves ShadowMediaPlayer's simulated playback
     * that far: 500 gives the position of 500 checked below.
     */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void eachActionDoesWhatItSays() {
        // Registers the path with ShadowMediaPlayer as a 2000 ms sound with no preparation delay,
        // before the service is built and can open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sounds/bell.mp3"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        controller = Robolectric.buildService(SoundboardService.class).create();
        send("URL");
        SoundboardService service = send("PLAY");
        assertTrue(service.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("bell.mp3 (playing)", notification.extras.getString(Notification.EXTRA_TEXT));

        // Playing the sound that plays starts it again from 0.
        play(500);
        assertEquals(500, service.getPosition());
        send("PLAY");
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPosition());

        send("PAUSE");
        assertTrue(service.isPaused());
        send("PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        send("PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send("PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send("PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());

        send("PLAY");
        play(300);
        send("REWIND");
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        send("SKIP");
        assertTrue(service.isStopped());
        send("PLAY");
        send("STOP");
        assertTrue(service.isStopped());

        // A sound plays once: at its end the service stops.
        send("PLAY");
        // 2100 ms runs past the 2000 ms length registered above, so playback reaches its end.
        play(2100);
        assertTrue(service.isStopped());
    }
}
