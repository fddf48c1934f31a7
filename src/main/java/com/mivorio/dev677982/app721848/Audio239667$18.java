package com.mivorio.dev677982.app721848;

/**
 * Shows the track info dialog with only the item's own title and description, leaving the other
 * fields blank.
 */
final class Audio239667$18 implements Runnable {
    final Audio239667 owner;
    final AudioItem item;

    Audio239667$18(Audio239667 audio239667, AudioItem audioitem) {
        owner = audio239667;
        item = audioitem;
    }

    @Override
    public final void run() {
    	 
		owner.removeDialog(3);
        Audio239667.resetTrackInfoState(owner);
        Audio239667.refreshTrackInfoLayout(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist= "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Text is applied after every field is set, so the dialog shows no stale values.
        Audio239667.applyTrackInfoText(owner);
        owner.showingTrackInfo = true;
        
        owner.showDialog(2);
    }
}
