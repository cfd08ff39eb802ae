/*
 * Fills the Radio106713 track info fields once a TrackInfo arrives. Title and description come
 * from the AudioItem, and artist, album and year come from the TrackInfo, or are empty when it is
 * null. It then closes dialog 3, clears the pending item and task, resets the scroll and opens
 * dialog 2.
 */
package com.mivorio.dev516441.app480089;

final class Radio106713TrackInfoListener implements TrackInfoListener
{
	final Radio106713 radio;
	final AudioItem item;

	Radio106713TrackInfoListener(Radio106713 radio1, AudioItem item1)
	{
		radio = radio1;
		item = item1;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio106713.clearTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The stream-metadata section is always blank here, because only the stream-info path
		// fills it.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio106713.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio106713.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
