package com.mivorio.dev677982.app721848;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR by broadcast. The body goes to TO_PATH + ".part" first, so TO_PATH
 * only ever holds a whole file, and nothing is left behind on an error or a cancel.
 */
public class FileDownloader extends IntentService {

    /**
     * A CANCEL intent names its download only by the FROM_URI extra.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev677982.app721848.FileDownloader.action.CANCEL";
    /**
     * Receivers listen for this prefix plus DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
     */
    static final String BROADCAST = "com.mivorio.dev677982.app721848.FileDownloader.broadcast.";
    /**
     * Every extra key is this prefix plus FROM_URI, TO_PATH, ACCEPT_HEADER, AUTOPLAY,
     * UNACCEPTABLE_MIME_TYPES, OVERWRITE or ERROR_MESSAGE.
     */
    static final String EXTRA = "com.mivorio.dev677982.app721848.extra.";

    /** URIs a CANCEL asked to stop; the running download checks it after every read. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        // IntentService handles its intents one at a time, in arrival order, on a worker thread of
        // this name.
        super("FileDownloader");
    }

    /**
     * The worker thread is busy with the running download, so a CANCEL is noted here, on the main
     * thread. It is still queued behind the download, so the service stops in turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The downloads queued before this cancel have seen it.
            cancelled.remove(fromUri);
            return;
        }
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        final boolean autoPlay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        final File file = new File(toPath);
        // Without OVERWRITE an existing file counts as done: DOWNLOADED is sent with no request
        // made, and AUTOPLAY still passes through.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
            return;
        }
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any final code but 200, even 206 or 304, ends in ERROR with the status in the
            // message.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            final String type = connection.getContentType();
            // Parameters are cut off and the rest lower-cased, so "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg"; list entries must be lower case to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + type);

            // Sent only once status and type pass, so a refused response goes straight to ERROR
            // with no DOWNLOADING.
            broadcast("DOWNLOADING", fromUri, toPath, autoPlay, null);
            boolean stopped = false;
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(part);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after a read returns, so a cancel waits for the next chunk of up to
                    // 8192 bytes, and that chunk is not written.
                    if (cancelled.contains(fromUri)) {
                        stopped = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel is not an error: the partial file goes and CANCELLED is sent. The URI stays
            // in cancelled until the queued CANCEL intent removes it.
            if (stopped) {
                part.delete();
                broadcast("CANCELLED", fromUri, toPath, autoPlay, null);
                return;
            }
            // A failed rename becomes an IOException, so the catch below deletes .part and sends
            // ERROR.
            if (!part.renameTo(file))
                throw new IOException("Cannot rename " + part + " to " + file);
            broadcast("DOWNLOADED", fromUri, toPath, autoPlay, null);
        } catch (IOException e) {
            part.delete();
            broadcast("ERROR", fromUri, toPath, autoPlay, e.getMessage());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void broadcast(final String what, final String fromUri, final String toPath, boolean autoPlay,
                           final String message) {
        // The action is BROADCAST plus the state name, for example BROADCAST + "DOWNLOADED".
        final Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "AUTOPLAY", autoPlay);
        // Only ERROR passes a message, and getMessage() can be null, so ERROR_MESSAGE may be
        // absent.
        if (message != null)
            intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
