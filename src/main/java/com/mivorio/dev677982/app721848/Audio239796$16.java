package com.mivorio.dev677982.app721848;

final class Audio239796$16 implements Fetcher.FetchListener {
	final Audio239614 this$0;
	final AudioItem val$a;
	
	Audio239796$16(Audio239614 audio239796, AudioItem audioitem) {
		this$0 = audio239796;
		val$a = audioitem;
	}

	@Override
	public final void onFetched(TrackInfo2 fetchresult) {
		// Hands the fetch result back to the outer activity together with the audio item it was
		// requested for.
		Audio239614.access$3100(this$0, val$a, fetchresult);
	}

	@Override
	public final void onFetchError(String s, int i) {
		// Only error codes -3 and -1 keep the returned text as lastBadHtml; all other codes are
		// ignored.
		switch (i) {
		default: break;
		case -3:
		case -1:
			this$0.lastBadHtml = s;
			break;
		}
	}
}
