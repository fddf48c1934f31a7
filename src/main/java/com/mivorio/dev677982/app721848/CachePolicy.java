package com.mivorio.dev677982.app721848;

import android.os.Environment;

/**
 * What the cache may do. Cached files are kept and queued downloads are started; the cache folder
 * is on external storage, so downloading (and deleting) needs it mounted.
 */
public class CachePolicy {

    public static boolean isCachingEnabled() {
        return true;
    }

    public static boolean isQueuingEnabled() {
        return true;
    }

    /**
     * True only while external storage is mounted for writing; a read-only mount counts as unable.
     */
    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
