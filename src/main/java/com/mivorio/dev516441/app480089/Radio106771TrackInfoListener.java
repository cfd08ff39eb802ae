/*
 * Applies a finished track info lookup to Radio106771 for one AudioItem. Dialog 3 is removed and
 * the stored item cleared first; the trackInfo fields are then filled and the task cleared; dialog
 * 2 is shown last.
 */
package com.mivorio.dev516441.app480089;

final class Radio106771TrackInfoListener implements TrackInfoListener {
	final Radio106771 radio;
	final AudioItem item;
	// --------------------------------------------------------------

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio106771.clearTrackInfoItem(radio);

		radio.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year. A non-null one is copied unchanged, so
		// any null field in it stays null.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast is always emptied here, whatever the lookup returned.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio106771.resetTrackInfoScroll(radio);

		radio.showingTrackInfo = true;
		// The task is cleared only after all fields and the flag are set, right before the dialog
		// is shown.
		Radio106771.clearTrackInfoTask(radio);

		radio.showDialog(2);
	}
	// --------------------------------------------------------------

	Radio106771TrackInfoListener(Radio106771 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

}
