/*
 * When run, fills the Radio106765 track info fields from the AudioItem alone and shows dialog 2
 * after removing dialog 3. Title and description come from the item; artist, album, year and
 * shoutcast become empty strings.
 */
package com.mivorio.dev516441.app480089;

final class Radio106765TrackInfoFallback implements Runnable {
	private final Radio106765                                       radio;
	private final AudioItem                                         item;

	Radio106765TrackInfoFallback(final Radio106765 owner, final AudioItem audioItem) {
		radio = owner;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio106765.clearTrackInfoItem(radio);
		// The item and the task are both cleared before any field is written.
		Radio106765.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio106765.resetTrackInfoScroll(radio);
		// The flag is already true by the time dialog 2 is requested.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
