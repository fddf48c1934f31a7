/*
 * Listener for one AudioItem that passes a fetched TrackInfo2 and that item to
 * Audio239623.showTrackInfo, and keeps the error text for some fetch errors.
 */
package com.mivorio.dev677982.app721848;

final class Audio239623$16 implements Fetcher.FetchListener {
    final AudioItem item;
    final Audio239623 owner;

    Audio239623$16(Audio239623 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFetched(TrackInfo2 info) {
        Audio239623.showTrackInfo(this.owner, this.item, info);
    }

    @Override
    public final void onFetchError(String text, int code) {
        // Codes -1 and -3 fall through to set owner.lastBadHtml; every other code returns without
        // changing the owner.
        switch (code) {
            default:
                return;
            case -1:
            case -3:
        }
        this.owner.lastBadHtml = text;
    }
}
