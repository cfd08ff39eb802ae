/*
 * Runnable that drops dialog 3 and the pending item and task of Radio106707, then opens dialog 2
 * showing just the item's title and description with the other fields empty.
 */
package com.mivorio.dev516441.app480089;

final class Radio106707TrackInfoFallback implements Runnable {

	final Radio106707 radio;
	final AudioItem item;
	Radio106707TrackInfoFallback(Radio106707 owner, AudioItem ai) {
		radio = owner; item = ai;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio106707.clearTrackInfoItem(radio);
		Radio106707.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio106707.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
