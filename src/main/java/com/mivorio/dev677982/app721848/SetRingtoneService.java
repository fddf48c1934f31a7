/*
 * Runs once for each intent on the IntentService worker thread. It reads the track, asset folder
 * and ringtone type, opens the track as an asset, URL or file, and builds a media-store row
 * flagged for the chosen type. From Android 10 on, the row is inserted first and the bytes are
 * written through the returned uri; before that, the file is written first and the row points at
 * its path. Any IOException on either path ends in the error broadcast.
 */
package com.mivorio.dev677982.app721848;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the public
 * folder for that type, registers the copy with the media store and sets it as the default.
 * Broadcasts RINGTONE_SET, or ERROR when the track cannot be copied or registered.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The keys carry the class name as a prefix; the broadcasts themselves carry no extras.
     */
    static final String
            EXTRA_AUDIO_ITEM = "com.mivorio.dev677982.app721848.SetRingtoneService.AUDIO_ITEM",
            EXTRA_AUDIO_FOLDER = "com.mivorio.dev677982.app721848.SetRingtoneService.AUDIO_FOLDER",
            EXTRA_RINGTONE_TYPE = "com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_TYPE",
            BROADCAST_RINGTONE_SET = "com.mivorio.dev677982.app721848.SetRingtoneService.RINGTONE_SET",
            BROADCAST_ERROR = "com.mivorio.dev677982.app721848.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone, and any type other than notification or alarm also goes
        // to the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String folderName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy takes the last path segment of the track's uri as its file name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // For the three known types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        try {
            // The source is opened before the version branch because both paths copy from it.
            InputStream in = open(item, folder);
            try {
                // Since Android 10 the public folders are written through the media store.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Only the name and folder go into the row here; the bytes are written after
                    // the insert returns a uri.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                } else {
                    // Creates the public folder if needed, writes the file, and points the row at
                    // it through DATA.
                    File file = new File(Environment.getExternalStoragePublicDirectory(folderName), name);
                    file.getParentFile().mkdirs();
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                }
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Without a uri there is no row to make the default, so this goes to the error
                // broadcast.
                if (uri == null) {
                    throw new IOException("The media store did not take " + name);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    copy(in, getContentResolver().openOutputStream(uri));
                }
                // On both paths the bytes are already written when the default is set.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } finally {
                // The source is closed in every case; copy closes each output stream.
                in.close();
            }
            sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException e) {
            sendBroadcast(new Intent(BROADCAST_ERROR));
        }
    }

    /** An asset from the playlist's folder, a remote track or a file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset paths are relative to the playlist's asset folder; a null or empty folder means
        // the asset root.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Remote tracks are read from their URL and any other track from the local path in its
        // uri.
        return item.isRemote() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }

    /**
     * Reads until read returns -1 and closes the output even when a read or write fails; the input
     * is left for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
