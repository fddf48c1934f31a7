package com.mivorio.dev677982.app721848;

import android.widget.Toast;

final class Audio239623$19 implements Runnable {
    final Audio239623 owner;

    Audio239623$19(Audio239623 paramAudio239623) {
        this.owner = paramAudio239623;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before the toast, so it does not stay on screen after the failure.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
