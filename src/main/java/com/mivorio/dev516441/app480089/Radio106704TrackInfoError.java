package com.mivorio.dev516441.app480089;

import android.widget.Toast;

/**
 * Runnable for a track-info lookup that failed: it removes dialog 3 from the activity, then shows
 * a long toast with the failure message.
 */
final class Radio106704TrackInfoError implements Runnable {
    final Radio106704 outer;

    Radio106704TrackInfoError(Radio106704 radio106704) {
        this.outer = radio106704;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
