package com.mivorio.dev677982.app721848;

import com.mivorio.dev677982.app721848.CacheItem.CacheState;

/**
 * A map of downloaded copies of tracks, one CacheItem per URI, with their files in one cache folder.
 */
public interface AudioCache {

    /**
     * AudioCacheMap calls this only when an item's state actually changes; progress and path
     * changes are never reported.
     */
    interface Listener {
        void onStatusChanged(String fromUri, CacheState status);
    }

    String generateFileName(String fromUri);

    String getCacheDirPath();

    String getFileName(String fromUri);

    String getFilePath(String fromUri);

    /**
     * The implementation returns a stand-alone empty item for an unknown URI rather than adding
     * one.
     */
    CacheItem getItem(String fromUri);

    CacheState getStatus(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    void setComplete(String fromUri, boolean complete);

    void setListener(Listener listener);

    void setPath(String fromUri, String newPath);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheState status);

    void setStatus(String fromUri, CacheState status);
}
