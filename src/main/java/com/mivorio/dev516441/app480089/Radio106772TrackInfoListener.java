/*
 * TrackInfoListener callback that removes dialog 3, fills Radio106772's track info fields from a
 * TrackInfo result and the AudioItem it was built with, then opens dialog 2. Title and description
 * always come from the item, and shoutcast is always set to empty.
 */
package com.mivorio.dev516441.app480089;

final class Radio106772TrackInfoListener implements TrackInfoListener {
	Radio106772TrackInfoListener(Radio106772 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	final Radio106772 radio;
	final AudioItem audioItem;

	@Override
	public final void onTrackInfo(TrackInfo ti)
	{
        radio.removeDialog(3);
		Radio106772.clearTrackInfoItem(radio);
        radio.trackInfoTitle = audioItem.title;
        // A null result gives empty artist, album and year, never null; a non-null result's fields
        // are copied as they are, including any nulls inside it.
        if(ti != null)
        {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio106772.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        // Here the task is cleared only after every field is written, just before showDialog(2).
        Radio106772.clearTrackInfoTask(radio);
        radio.showDialog(2);
	}
}
