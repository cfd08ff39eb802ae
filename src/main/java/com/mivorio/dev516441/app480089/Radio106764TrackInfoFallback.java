/*
 * Runnable used when a Radio106764 track info lookup fails. It closes dialog 3, clears the pending
 * item and task, and keeps only the item's title and description, with artist, album, year and
 * stream text empty. It then resets the scroll, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev516441.app480089;

	final class Radio106764TrackInfoFallback implements Runnable {
		final Radio106764 radio;
		final AudioItem item;

		Radio106764TrackInfoFallback(final Radio106764 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			Radio106764.clearTrackInfoItem(radio);
			Radio106764.clearTrackInfoTask(radio);
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			Radio106764.resetTrackInfoScroll(radio);
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}
