package com.mivorio.dev516441.app480089;

final class Radio106707Closure17 implements Runnable {

	final Radio106707 radio;
	final AudioItem item;
	Radio106707Closure17(Radio106707 owner, AudioItem ai) {
		radio = owner; item = ai;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio106707.access$5200(radio);
		Radio106707.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio106707.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
