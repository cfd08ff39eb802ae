/*
 * Copies a TrackInfo result into the Radio106707 track-info fields and opens dialog 2 after
 * removing dialog 3. Artist, album and year are empty when the result is null; title and
 * description always come from the AudioItem.
 */
package com.mivorio.dev516441.app480089;

final class Radio106707TrackInfoListener implements TrackInfoListener {

	final Radio106707 radio;
	final AudioItem item;
	
	Radio106707TrackInfoListener(Radio106707 owner, AudioItem ai) {
		radio = owner; item = ai;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio106707.clearTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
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
		Radio106707.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio106707.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
