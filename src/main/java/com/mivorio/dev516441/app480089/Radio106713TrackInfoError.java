/*
 * Runnable that closes dialog 3 on the given Radio106713 and then shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106713TrackInfoError implements Runnable
{
	final Radio106713 radio;

	Radio106713TrackInfoError(Radio106713 radio1)
	{
		radio = radio1;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
