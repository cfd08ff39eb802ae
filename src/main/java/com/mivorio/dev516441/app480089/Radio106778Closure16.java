package com.mivorio.dev516441.app480089;

final class Radio106778Closure16 implements TrackInfoListener
{
	
	final Radio106778 radio;
	final AudioItem item;
		
	Radio106778Closure16(Radio106778 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
		
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio106778.access$5200(radio);
		radio.infoTitle = item.title;
		
		if(trackInfo != null)
		{
			radio.infoArtist = trackInfo.artist;
			radio.infoTrack = trackInfo.track;
			radio.infoAlbum = trackInfo.album;
		}
		else
		{
			radio.infoArtist = "";
			radio.infoTrack = "";
			radio.infoAlbum = "";
		}
		
		radio.infoExtra = "";
		radio.infoDescription = item.description;
		
		Radio106778.access$5000(radio);
		radio.trackInfoRequested = true;
		Radio106778.access$5400(radio);
		radio.showDialog(2);
	}
}
