/*
 * TrackInfoListener callback that removes dialog 3, writes a TrackInfo result and the captured
 * AudioItem into Radio106778's track fields, and opens dialog 2. Title and description always come
 * from the item.
 */
package com.mivorio.dev516441.app480089;

final class Radio106778TrackInfoListener implements TrackInfoListener
{
	
	final Radio106778 radio;
	final AudioItem item;
		
	Radio106778TrackInfoListener(Radio106778 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
		
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio106778.clearTrackInfoItem(radio);
		radio.trackTitle = item.title;
		
		// A null result gives empty artist, album and year; a non-null one is copied field by
		// field.
		if(trackInfo != null)
		{
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		Radio106778.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		// The task is cleared only once every field is written, before showDialog(2).
		Radio106778.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
