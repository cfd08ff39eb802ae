/*
 * Writes a TrackInfo result into the info fields of Radio106709 and opens dialog 2 after removing
 * dialog 3. Artist, album and year are left empty when the result is null; title and description
 * come from the item.
 */
package com.mivorio.dev516441.app480089;

final class Radio106709TrackInfoListener implements TrackInfoListener {
	final Radio106709 radio;
	final AudioItem item;
	Radio106709TrackInfoListener(Radio106709 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo obj) {
		radio.removeDialog(3);
		Radio106709.clearTrackInfoItem(radio);

		radio.infoTitle = item.title;
		
		if (obj != null) {
			radio.infoArtist = obj.artist;
			radio.infoAlbum = obj.album;
			radio.infoYear = obj.year;
		} else {
			radio.infoArtist = ""; radio.infoAlbum = ""; radio.infoYear = "";
		}
		
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		Radio106709.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio106709.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
