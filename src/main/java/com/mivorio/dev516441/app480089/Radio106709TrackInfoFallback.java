/*
 * Runnable that opens dialog 2 of Radio106709 showing only the item's title and description: it
 * removes dialog 3, clears the pending item and task, and blanks the other info fields.
 */
package com.mivorio.dev516441.app480089;

final class Radio106709TrackInfoFallback implements Runnable {
	final Radio106709 radio;
	final AudioItem item;
	Radio106709TrackInfoFallback(Radio106709 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio106709.clearTrackInfoItem(radio);
		
		Radio106709.clearTrackInfoTask(radio);
		
		radio.infoTitle = item.title;
		radio.infoArtist = ""; radio.infoAlbum = ""; radio.infoYear = "";
		radio.infoShoutcast = ""; radio.infoDescription = item.description;
		Radio106709.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
