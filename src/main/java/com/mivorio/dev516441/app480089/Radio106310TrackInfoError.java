/*
 * Runnable that removes dialog 3 on a Radio106310 screen and shows a long toast saying track info
 * could not be fetched.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106310TrackInfoError implements Runnable {

    final Radio106310 owner;

    Radio106310TrackInfoError(Radio106310 radio106310) {
        this.owner = radio106310;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
