/*
 * Runnable that sets Radio106778's track fields to the AudioItem's title and description, with
 * artist, album, year and shoutcast as empty strings. It removes dialog 3 and clears the item and
 * task first, and calls showDialog(2) last.
 */
package com.mivorio.dev516441.app480089;

final class Radio106778TrackInfoFallback implements Runnable
{
	
	final Radio106778 radio;
	final AudioItem item;
	
	Radio106778TrackInfoFallback(Radio106778 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
		
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio106778.clearTrackInfoItem(radio);
		Radio106778.clearTrackInfoTask(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		Radio106778.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
