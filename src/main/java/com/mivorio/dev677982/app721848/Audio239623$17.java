package com.mivorio.dev677982.app721848;

final class Audio239623$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio239623 owner;

    Audio239623$17(Audio239623 paramAudio239623, AudioItem paramAudioItem) {
        this.owner = paramAudio239623;
        this.item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramMetadata) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
        this.owner.removeDialog(3);
        Audio239623.access$5100(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        if (paramMetadata != null) {
            this.owner.trackInfoArtist = paramMetadata.artist;
            this.owner.trackInfoAlbum = paramMetadata.album;
            this.owner.trackInfoYear = paramMetadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio239623.access$4900(this.owner);
        this.owner.showingTrackInfo = true;
        Audio239623.access$5300(this.owner);
        this.owner.showDialog(2);
    }
}
