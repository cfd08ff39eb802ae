/*
 * Runnable that removes dialog 3 from the given Radio106764 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

	final class Radio106764TrackInfoError implements Runnable {
		final Radio106764 radio;

		Radio106764TrackInfoError(final Radio106764 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
