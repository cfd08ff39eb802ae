package com.mivorio.dev516441.app480089;

final class Radio106778Closure17 implements Runnable
{
	
	final Radio106778 radio;
	final AudioItem item;
	
	Radio106778Closure17(Radio106778 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
		
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio106778.access$5200(radio);
		Radio106778.access$5400(radio);
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoTrack = "";
		radio.infoAlbum = "";
		radio.infoExtra = "";
		radio.infoDescription = item.description;
		
		Radio106778.access$5000(radio);
		radio.trackInfoRequested = true;
		radio.showDialog(2);
	}
}
