package com.mivorio.dev677982.app721848;

final class Audio239796$17 implements TrackInfoListener {
	final Audio239614 this$0;
	final AudioItem val$a;
	
	Audio239796$17(Audio239614 audio239796, AudioItem audioitem) {
		this$0 = audio239796;
		val$a = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dismisses dialog 3 before filling in the track info fields and showing dialog 2.
		this$0.removeDialog(3);
		Audio239614.access$5100(this$0);
		this$0.trackInfoTitle = val$a.title;
		// When no track info is available, the artist, album and year are set to empty strings so
		// values from an earlier track are not shown.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio239614.access$4900(this$0);
		// Set before showDialog so that dialog 2 is built in its track info form.
		this$0.showingTrackInfo = true;
		Audio239614.access$5300(this$0);
		this$0.showDialog(2);
	}
}
