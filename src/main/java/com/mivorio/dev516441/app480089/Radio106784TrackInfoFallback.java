/*
 * Runnable that sets Radio106784's track info fields to the AudioItem's title and description,
 * with artist, album, year and shoutcast as empty strings. It removes dialog 3 and clears the item
 * and task first, resets the scroll, sets showingTrackInfo, and calls showDialog(2) last.
 */
package com.mivorio.dev516441.app480089;

final class Radio106784TrackInfoFallback implements Runnable {

	final Radio106784 outer;
	final AudioItem item;
	
	Radio106784TrackInfoFallback (Radio106784 aTarget, AudioItem aItem) {
		outer = aTarget;
		item = aItem;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        Radio106784.clearTrackInfoItem(outer);
        Radio106784.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio106784.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}

}
