/*
 * Fills the owner's track-info fields from a TrackInfo result for one item, then removes dialog 3
 * and opens dialog 2. Title and description always come from the item. Artist, album and year come
 * from the result, or become empty strings when it is null.
 */
package com.mivorio.dev677982.app721848;

final class Audio239623$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio239623 owner;

    Audio239623$17(Audio239623 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio239623.resetTrackInfo(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths, so it never shows a value left from an
        // earlier track.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio239623.updateTrackInfoViews(this.owner);
        // The flag and dialog preparation follow the field assignments and view update, so
        // showDialog(2) runs last.
        this.owner.showingTrackInfo = true;
        Audio239623.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
