/*
 * Shows track info for one item with only its title and description: it removes dialog 3, clears
 * artist, album, year and shoutcast, and opens dialog 2.
 */
package com.mivorio.dev677982.app721848;

final class Audio239796$18 implements Runnable {
	final Audio239614 owner;
	final AudioItem item;
	
	Audio239796$18(Audio239614 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio239614.resetTrackInfo(owner);
		Audio239614.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio239614.updateTrackInfoViews(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
