/*
 * Receives the result of a track-info fetch for one item. On success it passes the info to the
 * owner for display, and for error codes -3 and -1 it stores the text on the owner. Other codes
 * are ignored.
 */
package com.mivorio.dev677982.app721848;

final class Audio239796$16 implements Fetcher.FetchListener {
	final Audio239614 owner;
	final AudioItem item;
	
	Audio239796$16(Audio239614 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFetched(TrackInfo2 info) {
		Audio239614.showTrackInfo(owner, item, info);
	}

	@Override
	public final void onFetchError(String text, int code) {
		switch (code) {
		default: break;
		case -3:
		case -1:
			owner.lastBadHtml = text;
			break;
		}
	}
}
