/*
 * Fills the owner's track-info fields when info arrives for one item, then shows dialog 2 after
 * removing dialog 3. Title and description come from the item; artist, album and year come from
 * the info, or are blank when it is null; shoutcast is cleared.
 */
package com.mivorio.dev677982.app721848;

final class Audio239667$17 implements TrackInfoListener {
    final Audio239794 owner;
    final AudioItem item;

    Audio239667$17(Audio239794 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
		
		owner.removeDialog(3);
        Audio239794.resetTrackInfo(owner);
        
        owner.trackInfoTitle = item.title;
        if(trackInfo != null) {
	        owner.trackInfoArtist = trackInfo.artist;
	        owner.trackInfoAlbum = trackInfo.album;
	        owner.trackInfoYear = trackInfo.year;
        } else {
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views take the new values before the dialog is prepared and shown.
        Audio239794.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio239794.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
