package com.mivorio.dev677982.app721848;

final class Audio239796$18 implements Runnable {
	final Audio239614 this$0;
	final AudioItem val$a;
	
	Audio239796$18(Audio239614 audio239796, AudioItem audioitem) {
		this$0 = audio239796;
		val$a = audioitem;
	}

	@Override
	public final void run() {
		// Used when no track info is fetched: only the item's own title and description are shown,
		// and the other fields are cleared.
		this$0.removeDialog(3);
		Audio239614.access$5100(this$0);
		Audio239614.access$5300(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio239614.access$4900(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
