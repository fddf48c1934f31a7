package com.mivorio.dev677982.app721848;

import android.widget.Toast;

final class Audio239796$19 implements Runnable {
	final Audio239614 this$0;
	
	Audio239796$19(Audio239614 audio239796) {
		this$0 = audio239796;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows the error message in a long toast, since 1 equals
		// Toast.LENGTH_LONG.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
