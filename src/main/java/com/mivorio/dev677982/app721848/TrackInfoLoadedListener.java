/*
 * Handles a finished lookup by closing dialog 3 and opening dialog 2 with the item's title and
 * description. Artist, album and year come from the result, or stay empty when it is null, and
 * shoutcast is always cleared. Unlike the fallback, the dialog is prepared after the views are
 * updated.
 */
package com.mivorio.dev677982.app721848;

final class TrackInfoLoadedListener implements TrackInfoListener {

	final Audio239794 host;
	final AudioItem item;
	
	TrackInfoLoadedListener(Audio239794 _host, AudioItem _item) {
		host = _host;
		item = _item;
	}
		
	@Override
	public final void onTrackInfo(TrackInfo _trackInfo) {
		host.removeDialog(3);
		Audio239794.resetTrackInfo(host);
		host.trackInfoTitle = item.title;
		
		if (_trackInfo != null) {
			host.trackInfoArtist = _trackInfo.artist;
			host.trackInfoAlbum = _trackInfo.album;
			host.trackInfoYear = _trackInfo.year;
		} else {
			host.trackInfoArtist = "";
			host.trackInfoAlbum = "";
			host.trackInfoYear = "";
		}
		
		host.trackInfoShoutcast = "";
		host.trackInfoDescription = item.description;
		Audio239794.updateTrackInfoViews(host);
		host.showingTrackInfo = true;
		Audio239794.prepareTrackInfoDialog(host);
		host.showDialog(2);
	}
}
