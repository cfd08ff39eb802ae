package com.mivorio.dev516441.app480089;

import android.widget.Toast;

/**
 * Runnable for a failed track-info lookup: removes dialog 3 and shows a long failure toast on the
 * activity.
 */
final class Radio106703TrackInfoError implements Runnable {
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/* package */Radio106703TrackInfoError(final Radio106703 radio) {
		this.radio = radio;
	}

	final Radio106703 radio;
}
