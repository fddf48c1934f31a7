/*
 * Drives the Audio239623 screen with the same kinds of user actions and base-class helpers as
 * Audio239614Test, and checks the points where this screen's results differ. Its first rows are
 * Chime and Bell. Shuffle reaches the player's playlist, the ringtone service also receives an
 * audio folder, and sharing a stream adds the stream address. The seek check shows the time label
 * changing before the pump and the player position changing only after it. In the sound test, both
 * accesses are granted before the second choice, so that choice starts the service with no further
 * prompt.
 */
package com.mivorio.dev677982.app721848;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * The jobs of the Audio239623 screen where its path differs from Audio239614's (Audio239614Test
 * holds the deeper rules): run from the screen as the host starts it (ScreenHost).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class Audio239623Test extends ScreenTestBase<Audio239623> {
    /**
     * Every test in this class works on Audio239623.
     */
    public Audio239623Test() {
        super(Audio239623.class);
    }

    @Test
    public void theExpandedListPlaysARowAndTheControlsActOnThePlayer() {
        // There are five rows again, but with other titles: row 0 is Chime, row 1 is Bell and row
        // 4 is Episode 2.
        assertEquals(5, adapter().getItemCount());
        assertEquals("Chime", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 2", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());

        row(1).performClick();
        host.pump();
        assertTrue(player.isPlaying());
        assertEquals("Bell", player.getCurrentItem().title);
        assertEquals(player.getTrackTitle(), text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Seeking while paused: the label reads "0:15" (15000 / 1000 seconds) right after the
        // listener call, but the player is at 15000 only after host.pump().
        click(R.id.pause);
        assertTrue(player.isPaused());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        assertEquals("0:15", text(R.id.time_current));
        host.pump();
        assertEquals(15000, player.getPosition());
        click(R.id.play);
        assertTrue(player.isPlaying());
        // Next and prev walk Bell, Stub Radio, Bell, which shows Stub Radio directly after Bell in
        // the player's order.
        click(R.id.next);
        assertEquals("Stub Radio", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Bell", player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatAreStoredAndReachTheServiceList() {
        // A track is started first so the player has a playlist whose shuffleMode can be checked
        // after the click.
        row(0).performClick();
        host.pump();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

        // Three repeat clicks from the initial mode pass through ONE_TRACK, ALL_TRACKS and OFF,
        // each stored and set on the player; only the last toast is checked.
        String[] cycle = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (String mode : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(mode, prefs("REPEAT_MODE"));
            assertEquals(mode, player.getRepeatMode().name());
        }
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // Choosing single repeat from the menu, with shuffle already back off, leaves both items
        // checked once the menu is prepared.
        screen.onOptionsItemSelected(options().findItem(R.id.repeat_mode_single));
        screen.onPrepareOptionsMenu(options());
        assertTrue(options().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoRemembersAnUnreadableStreamPageThroughItsErrorCallback() {
        select(0, "Track info");
        // The asset row's dialog shows the item's own title and description.
        assertEquals("Chime", dialogText(R.id.title_text));
        assertEquals("A bundled chime", dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        HashMap<String, String> headers = new HashMap<>();
        // Only a title is registered this time, so the file row shows it after a blank line under
        // the row title.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, headers),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Silence");
        select(indexOf("Episode 1"), "Track info");
        assertEquals("Episode 1\n\nSilence", dialogText(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        select(indexOf("Stub Radio"), "Track info");
        // Only the start of the stream text is compared here; the full text is checked in
        // Audio239614Test.
        assertEquals("Stub Radio\n\n" + StubServer.SONG_TITLE, dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 (5 unique)"));
        assertNull(screen.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();

        // With the server stopped the page cannot be read, so lastBadHtml becomes STREAM, the
        // title stands alone and the shoutcast view is hidden.
        StubServer.stop();
        select(indexOf("Stub Radio"), "Track info");
        assertEquals(STREAM, screen.lastBadHtml);
        assertEquals("Stub Radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void soundsShareCachedCopyAndTheRowsPlaybackItems() {
        // With write settings denied, the notification choice shows the prompt, and accepting it
        // opens the system write-settings screen.
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        select(0, "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        // Both accesses are then granted directly, with no activity result or permission callback
        // delivered, and the next choice starts the service at once.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Menu group 3 (alarm) is set as type 4.
        select(1, "Set as alarm sound");
        // The alarm choice on row 1 starts SetRingtoneService with Bell and TYPE_ALARM.
        Intent set = host.lastStarted(SetRingtoneService.class);
        assertEquals("Bell", ((AudioItem) set.getParcelableExtra("com.mivorio.dev677982.app721848.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_TYPE", -1));
        // This screen also sends its own name as the AUDIO_FOLDER extra.
        assertEquals("Audio239623", set.getStringExtra("com.mivorio.dev677982.app721848.SetRingtoneService.AUDIO_FOLDER"));

        select(indexOf("Stub Radio"), "Share");
        // Sharing a stream row appends the stream address after its title.
        assertEquals("Listening to Stub Radio " + STREAM, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        AudioCacheService cache = host.service(AudioCacheService.class);
        int episode = indexOf("Episode 1");
        // The cached copy goes through the same download, delete, download-and-play and cancel
        // steps as in Audio239614Test.
        select(episode, "Download");
        assertTrue(cache.getItem(EPISODE).complete);
        assertFalse(player.isPlaying());
        select(episode, "Delete downloaded copy");
        assertFalse(cache.getItem(EPISODE).complete);
        select(episode, "Download and play");
        assertTrue(player.isPlaying());
        assertEquals("Episode 1", player.getCurrentItem().title);
        cache.setStatus(EPISODE, CacheItem.CacheState.DOWNLOADING);
        select(episode, "Cancel download");
        assertEquals("com.mivorio.dev677982.app721848.FileDownloader.action.CANCEL", host.started.get(host.started.size() - 1).getAction());

        // The row's playback items here skip Resume; Play from the start still resets the position
        // from 20000 to 0.
        select(0, "Play");
        assertEquals("Chime", player.getCurrentItem().title);
        player.seekTo(20000);
        select(0, "Pause");
        assertTrue(player.isPaused());
        select(0, "Play from the start");
        assertEquals(0, player.getPosition());
        select(0, "Stop");
        assertTrue(player.isStopped());
    }

    @Test
    public void optionsMenuSharesStopsAndRefreshesTheExpandablePlaylist() {
        // A row is started first so that share has a current title to send.
        row(0).performClick();
        host.pump();
        screen.onOptionsItemSelected(options().findItem(R.id.share));
        assertEquals("Listening to " + player.getTrackTitle(), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(options().findItem(R.id.stop));
        host.pump();
        assertTrue(player.isStopped());

        // Episode 2's item is compared by identity before and after refresh, with the row count
        // still five.
        Object before = adapter().getItem(indexOf("Episode 2"));
        MenuItem refresh = options().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, adapter().getItem(indexOf("Episode 2")));
        assertEquals(5, adapter().getItemCount());

        // After stop there is no current track, so going to it only shows a toast.
        screen.onOptionsItemSelected(options().findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheInfoDialogTheStatusTextAndTheModes() {
        // Only shuffle is set before the rotation, and the prepared menu still marks shuffle on
        // afterwards.
        click(R.id.indicator_shuffle);
        row(0).performClick();
        host.pump();
        String status = text(R.id.track_title);
        select(0, "Track info");

        controller.recreate();
        screen = controller.get();
        host.pump();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Chime", dialogText(R.id.title_text));
        assertEquals(status, text(R.id.track_title));
        screen.onPrepareOptionsMenu(options());
        assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());

        // The read of row 1's info across a rotation ends with Bell in the dialog.
        rotateWhileAssetInfoIsRead(1);
        assertEquals("Bell", dialogText(R.id.title_text));
    }
}
