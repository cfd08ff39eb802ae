/*
 * Runnable that sets Radio106776's mTrackInfo fields from only the AudioItem's title and
 * description, using empty strings for artist, album, year and shoutcast. It removes dialog 3 and
 * clears the item and task first, then resets the scroll, sets mShowingTrackInfo and calls
 * showDialog(2) last.
 */
package com.mivorio.dev516441.app480089;

final class Radio106776TrackInfoFallback implements Runnable {

	final Radio106776 radio;
	final AudioItem audioItem;
	
	Radio106776TrackInfoFallback(Radio106776 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio106776.clearTrackInfoItem(radio);
		
		Radio106776.clearTrackInfoTask(radio);
		radio.mTrackInfoTitle = audioItem.title;
		
		radio.mTrackInfoArtist = "";
		radio.mTrackInfoAlbum = "";
		radio.mTrackInfoYear = "";
		
		radio.mTrackInfoShoutcast = "";
		radio.mTrackInfoDescription = audioItem.description;
		
		Radio106776.resetTrackInfoScroll(radio);
		radio.mShowingTrackInfo = true;
		radio.showDialog(2);
	}

}
