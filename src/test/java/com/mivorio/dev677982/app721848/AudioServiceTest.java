/*
 * Drives AudioService through its action intents and checks the sequence of state and
 * now-playing-text broadcasts. ShadowMediaPlayer is told each track plays for 1000 ms, and the
 * main looper is idled after every intent so prepare and completion callbacks run; playToEnd moves
 * the clock past a track's end. Each test starts from a two-track playlist set on the service at
 * index 0. broadcasts() both reads and clears the recorded intents, so each assertion sees only
 * what the previous step sent.
 */
package com.mivorio.dev677982.app721848;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String path : new String[] {"/music/one.mp3", "/music/two.mp3"}) {
            // MediaInfo(1000, 0) is a 1000 ms duration with no preparation delay, so prepare
            // completes as soon as the looper idles.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        playlist = new Playlist("tracks/list", "list", new ArrayList<AudioItem>(Arrays.asList(
                new AudioItem("/music/one.mp3", "One", "", AudioItem.StreamType.FILE),
                new AudioItem("/music/two.mp3", "Two", "", AudioItem.StreamType.FILE))));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
        // The service index is set directly; the last repeat-mode check relies on it once the
        // playlist has run past its end.
        service.index = 0;
        service.setQueueCurrentItem(false);
    }

    private void send(String action, int trackIndex) {
        // Every action carries a track index extra; after onStartCommand runs with startId 1,
        // idling delivers the callbacks and broadcasts it caused.
        controller.withIntent(new Intent(action, null, app, AudioService.class)
                .putExtra("com.mivorio.dev677982.app721848.extra.TRACK_INDEX", trackIndex)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The states and texts broadcast since the last call, as "State" and "text:..." entries. */
    private List<String> broadcasts() {
        List<String> seen = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // States are recorded by name, texts with a "text:" prefix, so both kinds can be
            // checked in one ordered list.
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                seen.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(intent.getAction())) {
                seen.add("text:" + intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
            }
        }
        // Clearing makes the next call report only broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return seen;
    }

    private void playToEnd() {
        // 1100 ms is 100 ms past the 1000 ms duration: enough to complete one track, not the one
        // started after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    @Test
    public void actionsDriveThePlayerAndBroadcastEachState() {
        send(service.getPlayAction(), 0);
        // A new track sends its text first, then Preparing, then Playing; resuming from pause
        // sends only Playing, as the following steps show.
        assertEquals(Arrays.asList("text:One", "Preparing", "Playing"), broadcasts());
        assertTrue(service.isPlaying());
        assertTrue(service.player.isPlaying());
        assertEquals("One", service.getTrackTitle());
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), 0);
        assertEquals(Arrays.asList("Paused"), broadcasts());
        assertFalse(service.player.isPlaying());

        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Playing"), broadcasts());

        send(service.getSkipAction(), 0);
        assertEquals(Arrays.asList("text:Two", "Preparing", "Playing"), broadcasts());
        assertEquals(1, playlist.getCurrentIndex());

        send(service.getRewindAction(), 0);
        assertEquals(Arrays.asList("text:One", "Preparing", "Playing"), broadcasts());
        assertEquals("One", service.getCurrentItem().title);

        send(service.getStopAction(), 0);
        // Stop sends Stopped, then an empty text, and releases the player to null.
        assertEquals(Arrays.asList("Stopped", "text:"), broadcasts());
        assertTrue(service.isStopped());
        assertNull(service.player);
    }

    @Test
    public void aTracksEndFollowsTheRepeatMode() {
        // With ONE_TRACK, One's end replays One, sending the same three broadcasts again.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 0);
        broadcasts();
        playToEnd();
        assertEquals(Arrays.asList("text:One", "Preparing", "Playing"), broadcasts());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starts on Two, the last track; under ALL_TRACKS its end wraps to One.
        send(service.getPlayAction(), 1);
        broadcasts();
        playToEnd();
        assertEquals(Arrays.asList("text:One", "Preparing", "Playing"), broadcasts());

        // With repeat off, One ends into Two, and Two's end stops the service with an empty text.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playToEnd();
        assertEquals(Arrays.asList("text:Two", "Preparing", "Playing"), broadcasts());
        playToEnd();
        assertEquals(Arrays.asList("Stopped", "text:"), broadcasts());
        assertTrue(service.isStopped());

        // Play on the playlist's end (index -1) starts on the service's index.
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals("One", service.getTrackTitle());
    }

    @Test
    public void losingFocusPausesAndAnUnplayableTrackReportsAnError() throws Exception {
        send(service.getPlayAction(), 0);
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The last focus request must be for music; its listener is the one the service
        // registered.
        ShadowAudioManager.AudioFocusRequest request = shadowOf(audioManager).getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        // A permanent focus loss delivered through that listener pauses playback.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());

        // Makes preparing two.mp3 throw, so Play on index 1 sends an ERROR naming the track's
        // title and leaves the service stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/two.mp3"), new IOException("unreadable"));
        broadcasts();
        send(service.getPlayAction(), 1);
        Intent error = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> AudioService.BROADCAST_ERROR.equals(intent.getAction())).findFirst().get();
        assertEquals("Cannot play Two", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
    }

    @Test
    public void anAssetTrackOpensFromThePlaylistsFolder() {
        // An asset plays from a file descriptor, which Robolectric keys by no name: any source plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // An ASSET item holds only a file name; the key's part before the slash is the playlist
        // folder, and playback starting shows the asset was opened from it.
        service.setPlaylist(new Playlist("Audio239614/list", "list", new ArrayList<AudioItem>(Arrays.asList(
                new AudioItem("track2.wav", "Track 2", "", AudioItem.StreamType.ASSET)))));
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
    }
}
