/*
 * Tests that SetRingtoneService copies a track into each ringtone slot and that it reports a track
 * it cannot read. The service runs synchronously as an IntentService with the extras the screens
 * send. The single broadcast it sends tells the test whether the copy succeeded. The test then
 * checks, through the content resolver, the bytes and the folder behind each default ringtone URI.
 */
package com.mivorio.dev677982.app721848;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as the screens do and returns the one broadcast it sends. */
    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.mivorio.dev677982.app721848.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.mivorio.dev677982.app721848.SetRingtoneService.AUDIO_FOLDER", "Audio239614")
                .putExtra("com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_TYPE", type);
        // Clearing first means the count below sees only this run's broadcasts.
        shadowOf(app).clearBroadcastIntents();
        // handleIntent runs the service's work on the test thread, so its broadcast has been sent
        // when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        return sent.get(0).getAction();
    }

    @Test
    public void setsEachTypeAndReportsAnUnreadableTrack() throws Exception {
        byte[] sound;
        // The asset's own bytes are the reference that each stored tone must equal.
        try (InputStream in = app.getAssets().open("Audio239614/track1.wav")) {
            sound = in.readAllBytes();
        }
        AudioItem asset = new AudioItem("track1.wav", "Track 1", "", AudioItem.StreamType.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The types and folders are paired by position, so each type is checked against the folder
        // its tone must be stored in.
        for (int i = 0; i < types.length; i++) {
            assertEquals("com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_SET", set(asset, types[i]));
            // The default URI for the type is read back from the system setting the service wrote,
            // and is opened for its content.
            Uri tone = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream in = app.getContentResolver().openInputStream(tone)) {
                assertArrayEquals(sound, in.readAllBytes());
            }
            try (Cursor cursor = app.getContentResolver().query(tone, new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
                cursor.moveToFirst();
                assertEquals(folders[i], cursor.getString(0));
            }
        }

        // A FILE item whose path does not exist must produce the ERROR broadcast instead of
        // RINGTONE_SET.
        AudioItem missing = new AudioItem("/nowhere/gone.wav", "Gone", "", AudioItem.StreamType.FILE);
        assertEquals("com.mivorio.dev677982.app721848.SetRingtoneService.ERROR", set(missing, RingtoneManager.TYPE_ALARM));
    }
}
