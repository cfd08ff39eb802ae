/*
 * When run, removes dialog 3 and clears Radio106771's stored item and task. It then writes the
 * AudioItem's title and description into the trackInfo fields, sets artist, album, year and
 * shoutcast to empty strings, and shows dialog 2.
 */
package com.mivorio.dev516441.app480089;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Radio106771TrackInfoFallback implements Runnable {
	final Radio106771 radio;
	final AudioItem item;
	// --------------------------------------------------------------

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio106771.clearTrackInfoItem(radio);
		Radio106771.clearTrackInfoTask(radio);

		radio.trackInfoTitle = item.title;
		// Empty strings rather than null replace any values left from an earlier lookup.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio106771.resetTrackInfoScroll(radio);

    	// The flag is set before showDialog(2), the same order the lookup listener uses.
    	radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	// --------------------------------------------------------------

	Radio106771TrackInfoFallback(Radio106771 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

}
