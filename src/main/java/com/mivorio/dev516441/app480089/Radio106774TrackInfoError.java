package com.mivorio.dev516441.app480089;

import android.widget.Toast;

/**
 * Runnable that removes dialog 3 from Radio106774 and shows a long toast with the
 * unable_to_get_track_info message.
 */
final class Radio106774TrackInfoError implements Runnable {
		final Radio106774 radio;
		Radio106774TrackInfoError(Radio106774 radio) {
			this.radio = radio;
		}
		@Override
		public final void run() {
	        radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		}
