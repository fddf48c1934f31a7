/*
 * Replaces dialog 3 with dialog 2, filled only from the item: its title and description, with
 * artist, album, year and shoutcast cleared. The dialog is prepared before the fields are set, and
 * updateTrackInfoViews then copies them into the views.
 */
package com.mivorio.dev677982.app721848;

final class TrackInfoFallback implements Runnable {

	final Audio239794 host;
	final AudioItem item;
	
	TrackInfoFallback(Audio239794 _host, AudioItem _item) {
		host = _host;
		item = _item;
	}
		
	@Override
	public final void run() {
		host.removeDialog(3);
		Audio239794.resetTrackInfo(host);
		Audio239794.prepareTrackInfoDialog(host);
		host.trackInfoTitle = item.title;
		host.trackInfoArtist = "";
		host.trackInfoAlbum = "";
		host.trackInfoYear = "";
		host.trackInfoShoutcast = "";
		host.trackInfoDescription = item.description;
		Audio239794.updateTrackInfoViews(host);
		host.showingTrackInfo = true;
		host.showDialog(2);
	}
}
