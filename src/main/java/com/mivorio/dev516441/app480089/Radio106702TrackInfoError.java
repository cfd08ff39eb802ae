package com.mivorio.dev516441.app480089;

import android.widget.Toast;

/**
 * Runnable used when track info cannot be loaded: it removes dialog 3 from the owner, then shows a
 * long toast with the unable-to-get-track-info string.
 */
final class Radio106702TrackInfoError
        implements Runnable {
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio106702TrackInfoError(Radio106702 paramRadio106702) {
        this.owner = paramRadio106702;
    }

    final Radio106702 owner;
}
