package com.mivorio.dev677982.app721848;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev677982.app721848.CacheItem.CacheState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache itself: a CacheItem per URI, each item naming its file in the app's cache folder on
 * external storage. It travels in intents as a Parcelable and is kept in a file by
 * AudioCacheSaver and AudioCacheLoader; both use write/read, so the parcel and the file hold the
 * same bytes. The listener stays behind.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    /**
     * Shared instance; maps made by the parcel and the loader are separate objects.
     */
    public static final AudioCacheMap SINGLETON = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private Listener listener;

    /**
     * The setters go through here, so writing to an unknown URI adds it; the getters never add.
     */
    private CacheItem item(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * A name made from the URI's last path segment, kept to file-name characters, after the hash
     * of the whole URI, so that two tracks of one name from different places stay apart.
     */
    @Override
    public String generateFileName(final String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null)
            name = "";
        // With the segment "my track.mp3" this gives the URI hash in hex, then "_my_track.mp3".
        // With no last segment the name ends in "_".
        return Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public String getCacheDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev677982.app721848/cache").getPath();
    }

    @Override
    public String getFileName(final String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The file's place in the cache folder, or "" while the item has no file name.
     */
    @Override
    public String getFilePath(final String fromUri) {
        final String name = getFileName(fromUri);
        if (name.length() == 0)
            return "";
        return new File(getCacheDirPath(), name).getPath();
    }

    @Override
    public CacheItem getItem(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        // The empty item is not stored, so changing it never reaches the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheState getStatus(final String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public boolean hasItem(final String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(final String fromUri) {
        return getItem(fromUri).complete;
    }

    @Override
    public void setComplete(final String fromUri, boolean complete) {
        item(fromUri).complete = complete;
    }

    @Override
    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setPath(final String fromUri, final String newPath) {
        item(fromUri).path = newPath;
    }

    @Override
    public void setProgress(final String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgressStatus(final String fromUri, int progress, final CacheState status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /**
     * Adds the item if it is new; the listener hears of a state that changed.
     */
    @Override
    public void setStatus(final String fromUri, final CacheState status) {
        final CacheItem item = item(fromUri);
        // Setting the same state again adds the item if it is new, but the listener hears nothing.
        if (item.state == status)
            return;
        item.state = status;
        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    /**
     * Format: count, then per entry the URI, path, complete, state name, progress. read must take
     * them in the same order. writeUTF throws for a string over 65535 encoded bytes.
     */
    void write(final DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.complete);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Entries merge into this map: an existing URI is overwritten, and a count of 0 or less reads
     * nothing. valueOf throws IllegalArgumentException for an unknown state name.
     */
    void read(final DataInputStream in) throws IOException {
        for (int n = in.readInt(); n > 0; n--) {
            final CacheItem item = item(in.readUTF());
            item.path = in.readUTF();
            item.complete = in.readBoolean();
            item.state = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e); // a byte array does not fail
        }
        // The parcel holds one byte array in the same format as the saved file.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            // The new map starts with no listener, because the listener is never written.
            final AudioCacheMap map = new AudioCacheMap();
            try {
                map.read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
