/*
 * Removes dialog 3 from the Radio106770 screen, then shows a long toast with the
 * unable_to_get_track_info string, using the screen as the context.
 */
package com.mivorio.dev516441.app480089;

import android.widget.Toast;

final class Radio106770TrackInfoError implements Runnable 
{
	final Radio106770 radio;
	
	Radio106770TrackInfoError(Radio106770 radio) 
	{
		this.radio = radio;
	}
	
	@Override
	public void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
