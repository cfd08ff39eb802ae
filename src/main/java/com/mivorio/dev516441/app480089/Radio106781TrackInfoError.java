package com.mivorio.dev516441.app480089;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 from Radio106781 and then shows a long toast with the
 * unable_to_get_track_info message.
 */
final class Radio106781TrackInfoError implements Runnable {
    final Radio106781 activity;

    Radio106781TrackInfoError(Radio106781 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
