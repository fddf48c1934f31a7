/*
 * Drives the Audio239794 screen through rows, indicator buttons, options items, row context-menu
 * entries and rotation. After each action it checks the player state, the stored modes, toasts,
 * dialogs and started intents. Rows are picked by fixed position here: 0 is Track 1, 1 is Track 2,
 * 2 is Stub Radio and 3 is Episode 1. Two local helpers, option and repeatIcon, shorten selecting
 * a menu item followed by a pump, and reading which resource the repeat icon was made from. The
 * last test shows that on this screen an info read across a rotation ends in an error toast
 * instead of a dialog.
 */
package com.mivorio.dev677982.app721848;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio239794 screen, through its own code, as the host (ScreenHost) starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class Audio239794Test extends ScreenTestBase<Audio239794> {
    /**
     * The extra key for the ringtone type, used by every sound check in this class.
     */
    private static final String TYPE = "com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_TYPE";

    public Audio239794Test() {
        super(Audio239794.class);
    }

    /**
     * Sends the item straight to onOptionsItemSelected and pumps, so any check after option sees
     * the item's effect.
     */
    private void option(int id) {
        screen.onOptionsItemSelected(options().findItem(id));
        host.pump();
    }

    /**
     * Gives the resource id the repeat indicator's drawable was created from; the tests use it to
     * tell the repeat-one icon from the plain one.
     */
    private int repeatIcon() {
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listPlayingARowTheControlsAndSeeking() {
        // The list has five rows, and rows 1 and 3 are fixed by title.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Track 2", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 1", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());

        row(1).performClick();
        host.pump();
        assertTrue(player.isPlaying());
        assertEquals("Track 2", player.getCurrentItem().title);
        assertEquals(player.getTrackTitle(), text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A user seek to 15000 ms shows as position 15000 and as "0:15" once pumped.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 15000, true);
        host.pump();
        assertEquals(15000, player.getPosition());
        assertEquals("0:15", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        click(R.id.next);
        assertEquals("Stub Radio", player.getCurrentItem().title);
        // From Stub Radio, two prev steps pass Track 2 and reach Track 1, so the order runs Track
        // 1, Track 2, Stub Radio.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Track 1", player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeat() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        // The first repeat click gives ONE_TRACK with the repeat-one icon, and the second gives
        // ALL_TRACKS with the plain icon.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());

        // The options menu sets both modes back, to OFF and SEQUENTIAL, and the prepared menu
        // checks exactly those items.
        option(R.id.repeat_mode_off);
        option(R.id.shuffle_mode_off);
        assertEquals("OFF", prefs("REPEAT_MODE"));
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        screen.onPrepareOptionsMenu(options());
        assertTrue(options().findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(options().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoForAnAssetAFileAndALiveStream() {
        // Row 1 is an asset with its own description. Row 3, the episode, has no metadata
        // registered, so only its title shows.
        select(1, "Track info");
        assertEquals("Track 2", dialogText(R.id.title_text));
        assertEquals("Another bundled track", dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        select(3, "Track info");
        assertEquals("Episode 1", dialogText(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();
        select(2, "Track info");
        assertEquals("Stub Radio\n\n" + StubServer.SONG_TITLE, dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 3 (5 unique)"));
        ShadowDialog.getLatestDialog().dismiss();

        StubServer.stop();
        // Here the stored bad page is compared with the literal stream URL rather than the STREAM
        // constant.
        select(2, "Track info");
        assertEquals("http://127.0.0.1:8707/stream", screen.lastBadHtml);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void soundsThroughTheirPrompts() {
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        int uid = android.os.Process.myUid();
        // Write settings are denied first, so the ringtone choice has to pass through the prompt
        // and the system screen.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, screen.getPackageName(), AppOpsManager.MODE_ERRORED);

        select(0, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The mode is set to allowed before the result arrives, and the storage request's code is
        // read so the grant can be reported back with it.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, uid, screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
        int code = shadowOf(screen).getLastRequestedPermission().requestCode;
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        // Only after the grant and a pump does SetRingtoneService start, with Track 1 and
        // TYPE_RINGTONE.
        Intent set = host.lastStarted(SetRingtoneService.class);
        assertEquals("Track 1", ((AudioItem) set.getParcelableExtra("com.mivorio.dev677982.app721848.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(TYPE, -1));

        // With both accesses granted, notification and alarm start the service at once with their
        // own types.
        select(1, "Set as notification sound");
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, host.lastStarted(SetRingtoneService.class).getIntExtra(TYPE, -1));
        select(1, "Set as alarm sound");
        assertEquals(RingtoneManager.TYPE_ALARM, host.lastStarted(SetRingtoneService.class).getIntExtra(TYPE, -1));
    }

    @Test
    public void shareTheCachedCopyAndTheRowsPlaybackItems() {
        select(0, "Share");
        // Share sends "Listening to" followed by the row's title.
        assertEquals("Listening to Track 1", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        AudioCacheService cache = host.service(AudioCacheService.class);
        // Download on row 3 completes the cached copy without playing it, and delete clears it
        // again.
        select(3, "Download");
        assertTrue(cache.getItem(EPISODE).complete);
        assertFalse(player.isPlaying());
        select(3, "Delete downloaded copy");
        assertFalse(cache.getItem(EPISODE).complete);
        // Cancel download is used once the entry is DOWNLOADING, and the last started intent then
        // carries the cancel action.
        cache.setStatus(EPISODE, CacheItem.CacheState.DOWNLOADING);
        select(3, "Cancel download");
        assertEquals("com.mivorio.dev677982.app721848.FileDownloader.action.CANCEL",
                host.started.get(host.started.size() - 1).getAction());
        // The cache is bound again on start, and its state task stops a track that is not playing.
        cache.setStatus(EPISODE, CacheItem.CacheState.PLAYING);
        controller.stop().start();
        host.pump();
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(EPISODE).state);
        // Download and play then plays Episode 1.
        select(3, "Download and play");
        assertTrue(player.isPlaying());
        assertEquals("Episode 1", player.getCurrentItem().title);

        // After a seek to 20000 ms, Play from the start resets the position to 0, and Stop stops
        // the player.
        select(0, "Play");
        assertEquals("Track 1", player.getCurrentItem().title);
        player.seekTo(20000);
        select(0, "Pause");
        assertTrue(player.isPaused());
        select(0, "Play from the start");
        assertEquals(0, player.getPosition());
        select(0, "Stop");
        assertTrue(player.isStopped());
    }

    @Test
    public void optionsMenuWithTheRefreshOfTheExpandablePlaylist() {
        row(0).performClick();
        host.pump();
        option(R.id.share);
        assertEquals("Listening to " + player.getTrackTitle(),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.stop);
        assertTrue(player.isStopped());

        // The adapter is cast to PlaylistAdapter to read row 3's item, which refresh replaces with
        // a new object while keeping five rows.
        Object before = ((PlaylistAdapter) list().getAdapter()).getItem(3);
        MenuItem refresh = options().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, ((PlaylistAdapter) list().getAdapter()).getItem(3));
        assertEquals(5, list().getAdapter().getItemCount());

        // After stop there is no current track, so going to it only shows a toast.
        option(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsItsState() {
        // Only repeat is set, to ONE_TRACK, and the repeat-one icon is shown again after the
        // recreate.
        click(R.id.indicator_repeat);
        row(0).performClick();
        host.pump();
        String status = text(R.id.track_title);
        select(0, "Track info");

        controller.recreate();
        screen = controller.get();
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(status, text(R.id.track_title));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        // The recreated screen's list has an adapter again.
        assertNotNull(list().getAdapter());

        // On this screen the read of row 1 across a rotation ends in a toast rather than a dialog.
        // The toast holds the title, a blank line made of two CRLF pairs, and the
        // could-not-get-track-info string.
        rotateWhileAssetInfoIsRead(1);
        assertEquals("Track 2\r\n\r\n" + screen.getString(R.string.error_could_not_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
