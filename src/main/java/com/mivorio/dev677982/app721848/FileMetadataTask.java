/*
 * Reads the tags of a local file or a URL in TrackInfoTask's read() step. The URI picks the data
 * source, AssetInfoTask.toTrackInfo turns the retriever into TrackInfo2, and the retriever is
 * released even when reading throws.
 */
package com.mivorio.dev677982.app721848;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title and bitrate of a file, local or at a URL, into TrackInfo2.
 */
public class FileMetadataTask extends TrackInfoTask<String> {

    public FileMetadataTask(FetchCompleted<TrackInfo2> completed) {
        super(completed);
    }

    @Override
    protected TrackInfo2 read(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
            }
            return AssetInfoTask.toTrackInfo(retriever);
        } finally {
            retriever.release();
        }
    }
}
