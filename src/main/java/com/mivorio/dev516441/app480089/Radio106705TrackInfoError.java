/*
 * Runnable that removes dialog 3 from the owning Radio106705, then shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106705TrackInfoError implements Runnable
	{
	final Radio106705 owner;
	
	Radio106705TrackInfoError(Radio106705 radio)
		{
		owner = radio;
		}
	
	@Override
	public final void run()
		{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
