package com.mivorio.dev516441.app480089;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that no track info was found.
 */
final class Radio106771TrackInfoError implements Runnable {
	final Radio106771 radio;
	// --------------------------------------------------------------

	@Override
	public final void run() {
		// This path changes no track fields. It only removes dialog 3 and shows the toast.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	// --------------------------------------------------------------

	Radio106771TrackInfoError(Radio106771 radio) {
		super();
		this.radio = radio;
	}

}
