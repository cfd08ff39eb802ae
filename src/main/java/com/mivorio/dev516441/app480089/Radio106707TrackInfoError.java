/*
 * Runnable that takes dialog 3 off the Radio106707 screen and shows a long toast that the track
 * info is unavailable.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106707TrackInfoError implements Runnable {

    final Radio106707 radio;

    Radio106707TrackInfoError(Radio106707 owner) {
        radio = owner;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast is = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        is.show();
    }
}
