package com.mivorio.dev677982.app721848;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map kept in FILENAME of the app's private files and reports LOADED with it as
 * AUDIO_CACHE, or ERROR, with FILENAME by broadcast. A file never saved loads as an empty map, so
 * a screen's first cache gets a name and is saved back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FILENAME");
        final AudioCacheMap map = new AudioCacheMap();
        String result = "LOADED";
        try {
            // A file that was never written throws FileNotFoundException and ends as LOADED with
            // the empty map.
            final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            try {
                map.read(in);
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // nothing saved under this name yet
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        // The result word ends the action, so receivers filter LOADED and ERROR separately.
        final Intent reply = new Intent("com.mivorio.dev677982.app721848.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The package limits the broadcast to this app's own receivers.
        reply.setPackage(getPackageName());
        reply.putExtra("com.mivorio.dev677982.app721848.extra.FILENAME", fileName);
        if (result.equals("LOADED"))
            reply.putExtra("com.mivorio.dev677982.app721848.extra.AUDIO_CACHE", map);
        sendBroadcast(reply);
    }
}
