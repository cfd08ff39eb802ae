package com.mivorio.dev516441.app480089;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Radio106771Closure17 implements Runnable {
	final Radio106771 radio;
	final AudioItem item;
	// --------------------------------------------------------------

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio106771.access$5200(radio);
		Radio106771.access$5400(radio);

		radio.itemTitle = item.title;
		radio.trackTitle = "";
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackComment = "";
		radio.itemDescription = item.description;
		Radio106771.access$5000(radio);

    	radio.trackInfoRequested = true;
		radio.showDialog(2);
	}
	// --------------------------------------------------------------

	Radio106771Closure17(Radio106771 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

}
