/*
 * Runnable that removes dialog 3 from Radio106708 and then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106708TrackInfoError implements Runnable {
    final Radio106708 radio;

    Radio106708TrackInfoError(Radio106708 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
