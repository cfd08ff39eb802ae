/*
 * Removes dialog 3 from the radio screen and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106308TrackInfoError implements Runnable {
    final Radio106308 radio;

    Radio106308TrackInfoError(Radio106308 radioparam) {
        radio = radioparam;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
