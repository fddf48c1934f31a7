/*
 * Shows dialog 2 for one item without fetched info, after removing dialog 3: title and description
 * come from the item and the other track-info fields are blanked.
 */
package com.mivorio.dev677982.app721848;

final class Audio239667$18 implements Runnable {
    final Audio239794 owner;
    final AudioItem item;

    Audio239667$18(Audio239794 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
    	 
		owner.removeDialog(3);
        Audio239794.resetTrackInfo(owner);
        // Here the dialog is prepared before the fields are set; updateTrackInfoViews afterwards
        // pushes the new values.
        Audio239794.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist= "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio239794.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        
        owner.showDialog(2);
    }
}
