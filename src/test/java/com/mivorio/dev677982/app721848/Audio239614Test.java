/*
 * Drives the Audio239614 screen through Robolectric as a user would, by clicking rows, buttons,
 * toolbar and options items and row context-menu entries. After each action it checks the player,
 * the stored PLAYLIST_MODE and REPEAT_MODE values, toasts, dialogs and started intents. The tests
 * use the screen, host, player and controller fields and the helpers inherited from
 * ScreenTestBase. They call host.pump() after an action whose effect is checked later, and read
 * the player or labels only after that call. The ManagedDialogs shadow from ScreenHost is
 * installed for every test, and dialogs are read back through ShadowDialog.
 */
package com.mivorio.dev677982.app721848;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** The jobs of the Audio239614 screen, run from the screen as the host starts it (ScreenHost). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenHost.ManagedDialogs.class)
public class Audio239614Test extends ScreenTestBase<Audio239614> {
    /**
     * The class handed to ScreenTestBase is the screen type every test here works on.
     */
    public Audio239614Test() {
        super(Audio239614.class);
    }

    @Test
    public void listShowsTitlesAndTheControlsActOnThePlayer() {
        // The list holds five rows, and rows 0 and 4 pin its two ends by title. Later tests find
        // the episode and stream rows with indexOf rather than by fixed position.
        assertEquals(5, adapter().getItemCount());
        assertEquals("Track 1", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 2", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());

        // A row click starts that row's track. The player and the status labels are checked only
        // after host.pump().
        row(1).performClick();
        host.pump();
        assertTrue(player.isPlaying());
        assertEquals("Track 2", player.getCurrentItem().title);
        assertEquals(player.getTrackTitle(), text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // While playing, the seek bar's maximum is ScreenHost.DURATION, the play view is gone and
        // the pause view is visible.
        assertEquals(ScreenHost.DURATION, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // The listener is called directly with fromUser true, as a drag would call it. After the
        // pump the player sits at 30000 ms, and the label shows 30000 / 1000 = 30 seconds as
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.pump();
        assertEquals(30000, player.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        // Pause and play swap views, so after pause the play view is visible again.
        click(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        // Next from Track 2 lands on Stub Radio and prev comes back to Track 2, so in the player's
        // order Stub Radio follows Track 2.
        click(R.id.next);
        assertEquals("Stub Radio", player.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Track 2", player.getCurrentItem().title);
        // Stop is sent straight to onOptionsItemSelected as a menu item. After the pump the player
        // is stopped and the play view shows again.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.pump();
        assertTrue(player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatCycleAndStoreTheirModes() {
        View repeat = screen.findViewById(R.id.indicator_repeat);
        // Each shuffle click flips the mode, toasts the new state and stores its name under
        // PLAYLIST_MODE: first SHUFFLE, then SEQUENTIAL again.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

        // Starting from the screen's initial mode, each repeat click moves one step through
        // ONE_TRACK, ALL_TRACKS and OFF. Every step is checked in the toast, in REPEAT_MODE and on
        // the player.
        String[][] cycle = {{"ONE_TRACK", "Repeating the current song"}, {"ALL_TRACKS", "Repeating all songs"},
                {"OFF", "Repeat is off"}};
        for (String[] step : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertEquals(step[0], prefs("REPEAT_MODE"));
            assertEquals(step[0], player.getRepeatMode().name());
            // Only ONE_TRACK shows the repeat-one icon, while ALL_TRACKS and OFF both show the
            // plain repeat icon.
            int icon = step[0].equals("ONE_TRACK") ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp;
            assertEquals(icon, shadowOf(((android.widget.ImageView) repeat).getDrawable()).getCreatedFromResId());
        }

        // The toolbar's menu items set the same two modes as the indicators. onPrepareOptionsMenu
        // then marks the stored modes as checked.
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoForAnAssetAFileAndALiveStream() throws Exception {
        // An asset row's info dialog shows the title and description carried by the item itself.
        select(0, "Track info");
        assertEquals("Track 1", dialogText(R.id.title_text));
        assertEquals("A bundled track", dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        HashMap<String, String> headers = new HashMap<>();
        // Metadata is registered for EPISODE with empty headers. The tag title is appended after a
        // blank line, and the bitrate 64000 is shown as 64000 / 1000 = "64 kbit/s".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, headers),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Silence");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, headers),
                MediaMetadataRetriever.METADATA_KEY_BITRATE, "64000");
        select(indexOf("Episode 1"), "Track info");
        assertEquals("Episode 1\n\nSilence", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 64 kbit/s"));
        ShadowDialog.getLatestDialog().dismiss();

        // A live stream adds StubServer.SONG_TITLE after a blank line and fills the shoutcast text
        // from the stub server's page. lastBadHtml stays null while that page can be read.
        select(indexOf("Stub Radio"), "Track info");
        assertEquals("Stub Radio\n\n" + StubServer.SONG_TITLE, dialogText(R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMaximum listeners: 100"
                + "\nBitrate: 128 kbit/s", dialogText(R.id.shoutcast_text));
        assertNull(screen.lastBadHtml);
        ShadowDialog.getLatestDialog().dismiss();

        // An unreadable page is remembered and not asked for again.
        StubServer.stop();
        // With the server down, lastBadHtml is set to STREAM, the title is shown alone and the
        // shoutcast view is hidden.
        select(indexOf("Stub Radio"), "Track info");
        assertEquals(STREAM, screen.lastBadHtml);
        assertEquals("Stub Radio", dialogText(R.id.title_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void soundsGoThroughThePromptsToSetRingtoneService() {
        // Storage is reported mounted and write-settings access is denied through AppOps, so the
        // first sound choice has to pass through every prompt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);

        // No write-settings access: a prompt, then the system screen, then the storage permission.
        select(1, "Set as ringtone");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the prompt opens the system write-settings screen for a result.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The mode is switched to allowed before the result is delivered, and the screen then goes
        // on to request external-storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted on the application and reported back with the request code the
        // screen used. Only after this and a pump is SetRingtoneService started, with Track 2 and
        // TYPE_RINGTONE.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        Intent set = host.lastStarted(SetRingtoneService.class);
        assertEquals("Track 2", ((AudioItem) set.getParcelableExtra("com.mivorio.dev677982.app721848.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_TYPE", -1));

        // With both granted the sound is set at once; a live stream cannot be one.
        select(0, "Set as notification sound");
        // With both accesses now granted no prompt appears, and notification and alarm each start
        // the service at once with their own type.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, host.lastStarted(SetRingtoneService.class)
                .getIntExtra("com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_TYPE", -1));
        select(0, "Set as alarm sound");
        assertEquals(RingtoneManager.TYPE_ALARM, host.lastStarted(SetRingtoneService.class)
                .getIntExtra("com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_TYPE", -1));
        // The count of started services is taken first, so the stream case proves nothing new was
        // started; a stream only produces a toast.
        int started = host.started.size();
        select(indexOf("Stub Radio"), "Set as alarm sound");
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        assertEquals(started, host.started.size());
    }

    @Test
    public void shareAndTheCachedCopyAndTheRowsPlaybackItems() {
        // Share starts an ACTION_SEND whose text is "Listening to" followed by the row's title.
        select(0, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));

        AudioCacheService cache = host.service(AudioCacheService.class);
        int episode = indexOf("Episode 1");
        // An asset row offers no Download item; the episode row does.
        assertNull(menuItem(trackMenu(0), "Download"));
        // Download completes the cached copy without starting playback, whereas Download and play
        // does both.
        select(episode, "Download");
        assertTrue(cache.getItem(EPISODE).complete);
        assertFalse(player.isPlaying());
        select(episode, "Delete downloaded copy");
        assertFalse(cache.getItem(EPISODE).complete);
        select(episode, "Download and play");
        assertTrue(player.isPlaying());
        assertEquals("Episode 1", player.getCurrentItem().title);
        // Cancel download is used once the entry is DOWNLOADING, and the last started intent then
        // carries the downloader's cancel action.
        cache.setStatus(EPISODE, CacheItem.CacheState.DOWNLOADING);
        select(episode, "Cancel download");
        assertEquals("com.mivorio.dev677982.app721848.FileDownloader.action.CANCEL", host.started.get(host.started.size() - 1).getAction());

        // The row's playback items act on its track. After a seek to 20000 ms, Play from the start
        // sets the position back to 0.
        select(0, "Play");
        assertTrue(player.isPlaying());
        assertEquals("Track 1", player.getCurrentItem().title);
        player.seekTo(20000);
        select(0, "Pause");
        assertTrue(player.isPaused());
        select(0, "Play from the start");
        assertEquals(0, player.getPosition());
        select(0, "Resume");
        assertTrue(player.isPlaying());
        select(0, "Stop");
        assertTrue(player.isStopped());
    }

    @Test
    public void optionsMenuSharesStopsRefreshesAndFindsTheTrack() {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        row(0).performClick();
        host.pump();
        // Share and stop act on the track the row click started.
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to " + player.getTrackTitle(), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.pump();
        assertTrue(player.isStopped());

        // The old item is kept so that an identity check can show refresh replaced the list's
        // objects while the count stayed five.
        Object before = adapter().getItem(indexOf("Episode 1"));
        MenuItem refresh = menu.findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh action view is expanded after the selection and collapsed only after
        // host.pump().
        assertTrue(refresh.isActionViewExpanded());
        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, adapter().getItem(indexOf("Episode 1")));
        assertEquals(5, adapter().getItemCount());

        // After stop there is no current track, so going to it only shows a toast.
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationKeepsTheInfoDialogTheStatusTextAndTheModes() {
        // Shuffle on, repeat at ONE_TRACK, a playing track and an open info dialog are all set up
        // before the screen is recreated.
        click(R.id.indicator_shuffle);
        click(R.id.indicator_repeat);
        row(0).performClick();
        host.pump();
        String status = text(R.id.track_title);
        select(0, "Track info");

        // recreate yields a new activity instance, so screen is taken again from the controller
        // before any further check.
        controller.recreate();
        screen = controller.get();
        host.pump();
        // The info dialog is showing on the new screen with the same title. The status text, the
        // repeat-one icon and both menu checks also survive.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track 1", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(status, text(R.id.track_title));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // After rotateWhileAssetInfoIsRead(1), the dialog shows row 1's title, Track 2.
        rotateWhileAssetInfoIsRead(1);
        assertEquals("Track 2", dialogText(R.id.title_text));
    }
}
