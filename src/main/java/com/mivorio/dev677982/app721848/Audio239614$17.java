/*
 * Fills the owner's track-info fields for one item from a TrackInfo result, then removes dialog 3
 * and shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the result, or become empty strings when it is null.
 */
package com.mivorio.dev677982.app721848;

final class Audio239614$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio239614 owner;

    Audio239614$17(Audio239614 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio239614.resetTrackInfo(this.owner);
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
        // The shoutcast field is cleared on both paths, so a value left from an earlier track is
        // not shown.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio239614.updateTrackInfoViews(this.owner);
        // The flag is set and the dialog prepared after all fields are assigned and the views
        // updated, just before showDialog(2).
        this.owner.showingTrackInfo = true;
        Audio239614.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
