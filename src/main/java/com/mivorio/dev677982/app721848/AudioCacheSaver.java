/*
 * Handles each save request on the IntentService worker thread, one request at a time, so two
 * saves never write the file at once. The bytes come from AudioCacheMap.write, the same format
 * that AudioCacheLoader reads back with read, and MODE_PRIVATE replaces any earlier file.
 */
package com.mivorio.dev677982.app721848;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's private files and reports SAVED or ERROR
 * with FILENAME by broadcast.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.mivorio.dev677982.app721848.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev677982.app721848.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            final DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
            try {
                map.write(out);
            } finally {
                // close flushes the buffered bytes to the file; a failure there is also an
                // IOException and reports ERROR.
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        final Intent reply = new Intent("com.mivorio.dev677982.app721848.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Setting the package keeps the reply within this app's receivers.
        reply.setPackage(getPackageName());
        reply.putExtra("com.mivorio.dev677982.app721848.extra.FILENAME", fileName);
        sendBroadcast(reply);
    }
}
