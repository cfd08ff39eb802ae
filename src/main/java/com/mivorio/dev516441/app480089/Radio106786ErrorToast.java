package com.mivorio.dev516441.app480089;

import android.widget.Toast;

/**
 * Closes dialog 3, then shows a long toast saying track info could not be fetched.
 */
final class Radio106786ErrorToast implements Runnable {
	
	Radio106786ErrorToast(Radio106786 activity) {
		owner = activity;
	} // end of Radio106786ErrorToast(Radio106786)

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // end of run()

	private final Radio106786 owner;
	/* end of class Radio106786ErrorToast */
}
