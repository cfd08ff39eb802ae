/*
 * Handles a completed track info lookup for Radio106770. It removes dialog 3, clears the item,
 * writes the track fields from the AudioItem and the lookup, clears the task and shows dialog 2.
 */
package com.mivorio.dev516441.app480089;

final class Radio106770TrackInfoListener implements TrackInfoListener 
{
	final Radio106770 radio;
	final AudioItem item;
	
	Radio106770TrackInfoListener(Radio106770 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(TrackInfo ti)
	{
		radio.removeDialog(3);
		Radio106770.clearTrackInfoItem(radio);
		// Set flds for displaying the dialog
		radio.trackTitle = item.title;	
		// A null ti yields empty strings for artist, album and year. A non-null ti is copied as it
		// is, nulls included.
		if(ti != null)
		{
			radio.trackArtist = ti.artist;
			radio.trackAlbum = ti.album;
			radio.trackYear = ti.year;
			
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		// Shoutcast is blanked even when a lookup result exists.
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		Radio106770.resetTrackInfoScroll(radio);
		
		radio.showingTrackInfo = true; 
		Radio106770.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
