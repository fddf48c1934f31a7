/*
 * Closes dialog 3 on the host and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev677982.app721848;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Audio239794 host;
	
	TrackInfoErrorRunnable(Audio239794 _host) {
		host = _host;
	}
	
	@Override
	public final void run() {
		host.removeDialog(3);
		Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}
}
