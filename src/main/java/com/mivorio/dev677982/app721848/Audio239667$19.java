/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev677982.app721848;

import android.widget.Toast;

final class Audio239667$19 implements Runnable {
    final Audio239794 owner;

   Audio239667$19(Audio239794 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
