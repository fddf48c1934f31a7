/*
 * Forwards a fetched result to Audio239794.showTrackInfo for the stored host and item. On error
 * codes -3 or -1 it records the failing URL in host.lastBadHtml and ignores any other code.
 */
package com.mivorio.dev677982.app721848;

final class TrackFetchListener implements Fetcher.FetchListener {

	final Audio239794 host;
	final AudioItem item;
	
	TrackFetchListener(Audio239794 _host, AudioItem _item) {
		host = _host;
		item = _item;
	}
		
	@Override
	public final void onFetched(TrackInfo2 _result) {
		Audio239794.showTrackInfo(host, item, _result);		
	}

	@Override
	public final void onFetchError(String url, int error) {
		switch (error) {
		case -3:
		case -1:
			host.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
