/*
 * Fills the owner's track-info fields for one item from a TrackInfo result, removes dialog 3 and
 * shows dialog 2.
 */
package com.mivorio.dev677982.app721848;

final class Audio239796$17 implements TrackInfoListener {
	final Audio239614 owner;
	final AudioItem item;
	
	Audio239796$17(Audio239614 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio239614.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog with artist, album and year blanked. Title and
		// description always come from the item.
		if (trackInfo != null) {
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
		Audio239614.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		Audio239614.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
