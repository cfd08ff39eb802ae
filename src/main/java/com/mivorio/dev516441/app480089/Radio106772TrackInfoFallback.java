/*
 * Runnable that fills Radio106772's track info with only the given AudioItem's title and
 * description and sets artist, album, year and shoutcast to empty strings. It removes dialog 3 and
 * clears the stored item and task, then writes the fields, resets the scroll and sets
 * showingTrackInfo, with showDialog(2) last.
 */
package com.mivorio.dev516441.app480089;

final class Radio106772TrackInfoFallback implements Runnable {
	Radio106772TrackInfoFallback(Radio106772 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	final Radio106772 radio;
	final AudioItem audioItem;

	@Override
	public final void run() {
        radio.removeDialog(3);
		Radio106772.clearTrackInfoItem(radio);
		Radio106772.clearTrackInfoTask(radio);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio106772.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}

}
