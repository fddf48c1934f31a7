/*
 * Tests the Playlist model and its AudioItem entries under Robolectric, with no screen or service
 * running. Each test builds its own playlist through the helper from the four track resource
 * arrays. The tests then check the index that advance and previous reach under each repeat and
 * shuffle mode, the identity, content and order comparisons between two playlists, URI and item
 * lookup, and what kind each item is. They also check that an item survives a trip through a
 * Parcel.
 */
package com.mivorio.dev677982.app721848;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the screens and the player rest on: moving through a playlist, comparing, the items. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call returns a new playlist object from the parallel file, title, description and type
     * arrays, so two calls give equal content but not the same instance, which the comparison test
     * relies on.
     */
    private Playlist playlist(Playlist.ShuffleMode shuffleMode, Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.key = "Audio239614/playlist_721848_677982_239614";
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = repeatMode;
        return builder.fromResources(app, R.array.Audio239614_track_files, R.array.Audio239614_track_titles,
                R.array.Audio239614_track_descriptions, R.array.Audio239614_track_types).build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // The arrays hold four tracks, so index 3 is the last: a manual advance wraps to 0 even
        // with repeat OFF, and previous from 0 wraps back to 3.
        playlist.setCurrentIndex(3);
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
        // A track completing at the end under OFF stops the list, reported as index -1 rather than
        // a wrap.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK keeps index 0 when a track completes, but a manual advance still moves on to
        // index 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlaylistVisitsEveryTrackOnceFromTheCurrent() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        // Shuffling after selecting index 2 must leave track 2 current, so four completed advances
        // under ALL_TRACKS visit each track once and land on 2 again.
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        int[] visited = new int[playlist.size()];
        for (int i = 0; i < playlist.size(); i++) {
            visited[playlist.getCurrentIndex()]++;
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        assertArrayEquals(new int[] {1, 1, 1, 1}, visited);
        assertEquals(2, playlist.getCurrentIndex());
        // previous followed by a manual advance must return to the same track in shuffled order
        // too.
        playlist.previous();
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void comparisons() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        Playlist same = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // isSame is true only for the same object, matches compares content, and hasSameOrder
        // compares the current track order.
        assertTrue(playlist.isSame(playlist));
        assertFalse(playlist.isSame(same));
        assertTrue(playlist.matches(same));
        assertTrue(playlist.hasSameOrder(same));
        // A random shuffle of four tracks can reproduce the old order, so it is retried up to 20
        // times until the order differs.
        for (int i = 0; i < 20 && same.hasSameOrder(playlist); i++) {
            same.shuffle();
        }
        assertFalse(same.hasSameOrder(playlist));
        assertTrue(same.matches(playlist));
        Playlist.Builder other = new Playlist.Builder(app);
        other.key = "Audio239623/playlist_721848_677982_239623";
        // A playlist built with a different key and no track arrays must not match.
        assertFalse(playlist.matches(other.build()));

        // The stream URL is expected at index 2, and indexOf must find an item obtained from the
        // shuffled copy at index 1.
        assertEquals(2, playlist.indexOfUri("http://127.0.0.1:8707/stream"));
        assertEquals(1, playlist.indexOf(same.getItem(1)));
        assertTrue(Playlist.isExpandable(app, R.array.Audio239614_track_types, R.array.Audio239614_track_files));
    }

    @Test
    public void audioItemKindsAndParcel() {
        Playlist playlist = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        AudioItem asset = playlist.getItem(0);
        AudioItem stream = playlist.getItem(2);
        // Item 0 is a bundled asset and item 2 a live remote stream, and neither may be offered
        // for download.
        assertTrue(asset.isAsset() && !asset.isRemote() && !asset.isDownloadable());
        assertTrue(stream.stream.isLive() && stream.isRemote() && !stream.isDownloadable());
        assertFalse(AudioItem.empty().isSameTrack(asset));

        Parcel parcel = Parcel.obtain();
        // The item goes through a whole Intent written to a Parcel, and the position is rewound to
        // 0 so the read starts at the first byte written.
        new Intent().putExtra("item", stream).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = Intent.CREATOR.createFromParcel(parcel).getParcelableExtra("item");
        assertNotSame(stream, copy);
        assertTrue(AudioItem.areSame(stream, copy));
        assertFalse(AudioItem.areSame(stream, asset));
    }
}
