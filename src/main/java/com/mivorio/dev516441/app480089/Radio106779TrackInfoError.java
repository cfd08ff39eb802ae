package com.mivorio.dev516441.app480089;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 from Radio106779 and shows a long toast with the
 * unable_to_get_track_info string resource.
 */
final class Radio106779TrackInfoError implements Runnable {
    final Radio106779 owner;
    Radio106779TrackInfoError(Radio106779 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
