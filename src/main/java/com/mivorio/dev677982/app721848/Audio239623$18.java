/*
 * Runnable that removes dialog 3 and opens dialog 2 with only the item's title and description;
 * artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev677982.app721848;

final class Audio239623$18 implements Runnable {
    final AudioItem item;
    final Audio239623 owner;

    Audio239623$18(Audio239623 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio239623.resetTrackInfo(this.owner);
        // In this path prepareTrackInfoDialog is called before the fields are assigned, not after
        // as in the TrackInfo listener.
        Audio239623.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio239623.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
