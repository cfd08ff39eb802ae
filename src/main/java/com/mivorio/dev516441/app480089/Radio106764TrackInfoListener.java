/*
 * Copies a finished TrackInfo lookup into a Radio106764's track info fields and shows them. Title
 * and description come from the AudioItem, while artist, album and year come from the TrackInfo,
 * or are empty when it is null. The stream text is always empty. It then closes dialog 3, clears
 * the pending item and task, resets the scroll and opens dialog 2.
 */
package com.mivorio.dev516441.app480089;

	final class Radio106764TrackInfoListener implements TrackInfoListener {
		final Radio106764 radio;
		final AudioItem item;

		Radio106764TrackInfoListener(final Radio106764 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo track) {
			radio.removeDialog(3);
			Radio106764.clearTrackInfoItem(radio);
			radio.trackInfoTitle = item.title;
			if(track != null)
			{
				radio.trackInfoArtist = track.artist;
				radio.trackInfoAlbum = track.album;
				radio.trackInfoYear = track.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			Radio106764.resetTrackInfoScroll(radio);
			radio.showingTrackInfo = true;
			Radio106764.clearTrackInfoTask(radio);
			radio.showDialog(2);
		}
	}
