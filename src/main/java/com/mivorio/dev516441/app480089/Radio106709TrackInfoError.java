/*
 * Runnable that removes dialog 3 from Radio106709 and shows a long toast that track info could not
 * be fetched.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106709TrackInfoError implements Runnable {
	final Radio106709 radio;
	
	Radio106709TrackInfoError(Radio106709 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
