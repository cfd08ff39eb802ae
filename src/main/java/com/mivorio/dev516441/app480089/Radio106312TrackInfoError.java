/*
 * Runnable run when track info cannot be fetched: it removes dialog 3 from the owner and shows a
 * long toast with the failure message.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106312TrackInfoError implements Runnable {
    final Radio106312 owner;

    Radio106312TrackInfoError(final Radio106312 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
