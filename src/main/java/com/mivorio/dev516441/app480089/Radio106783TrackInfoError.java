package com.mivorio.dev516441.app480089;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 from Radio106783 and then shows a long toast with the
 * unable_to_get_track_info message, with no further state change.
 */
final class Radio106783TrackInfoError implements Runnable {
    @Override
    public final void run() {
        Radio106783_this.removeDialog(3);

        Toast.makeText(Radio106783_this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio106783 Radio106783_this;

    Radio106783TrackInfoError(final Radio106783 Radio106783_this) {
        super();
        this.Radio106783_this = Radio106783_this;
    }
}
