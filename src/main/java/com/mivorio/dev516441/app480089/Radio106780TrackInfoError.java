package com.mivorio.dev516441.app480089;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that no track info is available.
 */
final class Radio106780TrackInfoError implements Runnable {
    final Radio106780 radio;

    Radio106780TrackInfoError(Radio106780 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Must run on the UI thread. removeDialog discards dialog 3, so its next showing creates
        // it afresh.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
