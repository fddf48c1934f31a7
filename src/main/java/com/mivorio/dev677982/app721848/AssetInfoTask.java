/*
 * Opens a media metadata retriever on the byte range of an asset and turns its title, artist and
 * bitrate into a TrackInfo2, as the read step of TrackInfoTask. read owns the asset descriptor it
 * is given: it closes it together with the retriever, whether the metadata was read or an
 * exception was thrown.
 */
package com.mivorio.dev677982.app721848;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title and bitrate of an asset into TrackInfo2.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(FetchCompleted<TrackInfo2> completed) {
        super(completed);
    }

    @Override
    protected TrackInfo2 read(AssetFileDescriptor asset) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor can mark a region inside a larger file, so the start offset and
            // length keep the retriever within this one track.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return toTrackInfo(retriever);
        } finally {
            retriever.release();
            asset.close();
        }
    }

    /** "Artist - Title" (either part alone when the other is missing) and the bitrate; null when neither is known. */
    static TrackInfo2 toTrackInfo(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && artist == null && bitrate == null) return null;
        TrackInfo2 info = new TrackInfo2();
        info.online = 1;
        if (artist != null && title != null) info.streamTitle = artist + " - " + title;
        else if (title != null) info.streamTitle = title;
        else if (artist != null) info.streamTitle = artist;
        if (bitrate != null) {
            try {
                // The metadata bitrate is in bits per second, and integer division gives kilobits,
                // truncating: "128000" gives 128 and "127999" gives 127.
                info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            } catch (NumberFormatException e) {
                // Left at 0.
            }
        }
        return info;
    }
}
