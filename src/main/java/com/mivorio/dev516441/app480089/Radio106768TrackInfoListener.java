/*
 * Turns a track info lookup result into Radio106768's track fields and shows dialog 2. The task is
 * cleared only after every field is set, just before the dialog is shown.
 */
package com.mivorio.dev516441.app480089;

final class Radio106768TrackInfoListener implements TrackInfoListener {
	private final Radio106768 radio;
	private final AudioItem item;
	
	Radio106768TrackInfoListener(Radio106768 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio106768.clearTrackInfoItem(radio);
		
		radio.trackInfoTitle = item.title;
		// With a null trackInfo the three lookup fields become empty strings. Otherwise its
		// artist, album and year are copied unchanged.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio106768.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio106768.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}

}
