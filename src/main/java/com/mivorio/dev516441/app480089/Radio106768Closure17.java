package com.mivorio.dev516441.app480089;

final class Radio106768Closure17 implements Runnable {
	private final Radio106768 radio;
	private final AudioItem item;
	
	Radio106768Closure17(Radio106768 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio106768.access$5200(radio);
		Radio106768.access$5400(radio);
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio106768.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
