/*
 * TrackInfoListener callback that removes dialog 3, fills Radio106776's mTrackInfo fields from a
 * TrackInfo result and the captured AudioItem, then opens dialog 2. Title and description always
 * come from the item.
 */
package com.mivorio.dev516441.app480089;

final class Radio106776TrackInfoListener implements TrackInfoListener {

	final Radio106776 radio;
	final AudioItem audioItem;

	Radio106776TrackInfoListener(Radio106776 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio106776.clearTrackInfoItem(radio);
		
		radio.mTrackInfoTitle = audioItem.title;
		// A null result leaves artist, album and year as empty strings; otherwise its values are
		// copied unchanged.
		if (trackInfo != null) {
			radio.mTrackInfoArtist = trackInfo.artist;
			radio.mTrackInfoAlbum = trackInfo.album;
			radio.mTrackInfoYear = trackInfo.year;
		} else {
			radio.mTrackInfoArtist = "";
			radio.mTrackInfoAlbum = "";
			radio.mTrackInfoYear = "";
		}
		radio.mTrackInfoShoutcast = "";
		radio.mTrackInfoDescription = audioItem.description;
		
		Radio106776.resetTrackInfoScroll(radio);
		radio.mShowingTrackInfo = true;
		// The task is cleared only after the fields are set, right before the dialog is shown.
		Radio106776.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}

}
