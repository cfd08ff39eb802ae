/*
 * Runnable for Radio106706 that removes dialog 3 and then shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106706TrackInfoError implements Runnable {
    final Radio106706 activity;

    Radio106706TrackInfoError(Radio106706 radio106706) {
        activity = radio106706;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
