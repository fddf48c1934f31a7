package com.mivorio.dev677982.app721848;

final class Audio239623$16 implements Fetcher.FetchListener {
    final AudioItem item;
    final Audio239623 owner;

    Audio239623$16(Audio239623 paramAudio239623, AudioItem paramAudioItem) {
        this.owner = paramAudio239623;
        this.item = paramAudioItem;
    }

    @Override
    public final void onFetched(TrackInfo2 paramStreamInfo) {
        Audio239623.access$3100(this.owner, this.item, paramStreamInfo);
    }

    @Override
    public final void onFetchError(String paramString, int paramInt) {
        // Only error codes -1 and -3 record the returned text in lastBadHtml; every other code
        // returns with no effect on the owner.
        switch (paramInt) {
            default:
                return;
            case -1:
            case -3:
        }
        this.owner.lastBadHtml = paramString;
    }
}
