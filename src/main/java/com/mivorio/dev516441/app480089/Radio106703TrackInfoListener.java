package com.mivorio.dev516441.app480089;

/**
 * Writes a track lookup result for one item into the activity's trackInfo fields, with the item's
 * title and description, then swaps dialog 3 for dialog 2.
 */
final class Radio106703TrackInfoListener implements TrackInfoListener {
	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		Radio106703.clearTrackInfoItem(radio);

		radio.trackInfoTitle = item.title;
		// A null info gives empty artist, album and year instead of nulls, and dialog 2 still
		// opens.
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio106703.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		// The task is cleared only after all fields are filled, just before showDialog(2).
		Radio106703.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}

	Radio106703TrackInfoListener(final Radio106703 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio106703 radio;
	final AudioItem item;
}
