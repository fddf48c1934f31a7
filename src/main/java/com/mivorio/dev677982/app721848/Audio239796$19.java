package com.mivorio.dev677982.app721848;

import android.widget.Toast;

final class Audio239796$19 implements Runnable {
	final Audio239614 owner;
	
	Audio239796$19(Audio239614 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3 and shows the error message in a long toast.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
