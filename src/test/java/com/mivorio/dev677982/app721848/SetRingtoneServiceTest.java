package com.mivorio.dev677982.app721848;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String set(String path, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(path, "Bell", "", AudioItem.StreamType.FILE))
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "tracks")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        shadowOf(app).clearBroadcastIntents();
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        return sent.get(0).getAction();
    }

    @Test
    public void setsEachTypeAndReportsAnUnreadableTrack() throws Exception {
        File track = new File(app.getFilesDir(), "bell.mp3");
        byte[] sound = {1, 2, 3, 4};
        Files.write(track.toPath(), sound);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set(track.getPath(), types[i]));
            Uri tone = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream in = app.getContentResolver().openInputStream(tone)) {
                assertArrayEquals(sound, in.readAllBytes());
            }
            try (Cursor cursor = app.getContentResolver().query(tone, new String[] {MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
                cursor.moveToFirst();
                assertEquals(folders[i], cursor.getString(0));
            }
        }

        assertEquals(SetRingtoneService.BROADCAST_ERROR, set("/nowhere/gone.mp3", RingtoneManager.TYPE_ALARM));
    }
}
