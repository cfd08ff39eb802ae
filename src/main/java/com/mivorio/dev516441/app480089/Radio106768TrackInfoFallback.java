/*
 * When run, shows Radio106768's dialog 2 with only the AudioItem's title and description, after
 * removing dialog 3 and clearing the stored item and task.
 */
package com.mivorio.dev516441.app480089;

final class Radio106768TrackInfoFallback implements Runnable {
	private final Radio106768 radio;
	private final AudioItem item;
	
	Radio106768TrackInfoFallback(Radio106768 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio106768.clearTrackInfoItem(radio);
		Radio106768.clearTrackInfoTask(radio);
		
		radio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are set to empty strings, not null, so no data from an
		// earlier lookup remains.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio106768.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
