package com.mivorio.dev516441.app480089;

/**
 * Runnable that opens dialog 2 using just the item's title and description, after removing dialog
 * 3 and clearing the pending track-info item and task.
 */
final class Radio106703TrackInfoFallback implements Runnable {
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio106703.clearTrackInfoItem(radio);
		Radio106703.clearTrackInfoTask(radio);

		radio.trackInfoTitle = item.title;
		// Blank artist, album, year and shoutcast keep stale values out; showingTrackInfo is set
		// before showDialog(2).
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio106703.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	Radio106703TrackInfoFallback(final Radio106703 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio106703 radio;
	final AudioItem item;
}
