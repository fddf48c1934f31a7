/*
 * Receives a Fetcher result for one item: fetched info goes to owner.showTrackInfo, and for error
 * codes -1 and -3 the error text is kept in owner.lastBadHtml; other codes are ignored.
 */
package com.mivorio.dev677982.app721848;

final class Audio239667$16 implements Fetcher.FetchListener {
    final Audio239794 owner;
    final AudioItem item;

    Audio239667$16(Audio239794 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFetched(TrackInfo2 info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onFetchError(String text, int code) {
        switch(code) {
        default:
            break;

        case -3: 
		case -1: 
            owner.lastBadHtml = text;
            break;
        }
    }
}
