/*
 * When run, removes dialog 3 and clears Radio106770's track info item and task. It then fills the
 * trackTitle-style fields from the AudioItem, leaving artist, album, year and shoutcast empty, and
 * shows dialog 2.
 */
package com.mivorio.dev516441.app480089;

final class Radio106770TrackInfoFallback implements Runnable 
{
	final Radio106770 radio;
	final AudioItem item;
	
	Radio106770TrackInfoFallback(Radio106770 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void run()
	{
		radio.removeDialog(3);
		Radio106770.clearTrackInfoItem(radio);
		Radio106770.clearTrackInfoTask(radio);
		
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio106770.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
