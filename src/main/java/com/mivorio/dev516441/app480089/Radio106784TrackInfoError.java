/*
 * Runnable that removes dialog 3 from Radio106784 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106784TrackInfoError implements Runnable {

	final Radio106784 outer;
	
	Radio106784TrackInfoError (Radio106784 aTarget) {
		outer = aTarget;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
