/*
 * Runnable that removes dialog 3 from Radio106710, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106710TrackInfoError implements Runnable {

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio106710 radio ;

    Radio106710TrackInfoError(Radio106710 radio)
    {
        this.radio = radio;
    }
}
