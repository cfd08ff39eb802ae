/*
 * Fills Radio106784's track-info fields for one AudioItem when a tag look-up returns, then swaps
 * dialog 3 for dialog 2; the item supplies title and description, the look-up supplies artist,
 * album and year.
 */
package com.mivorio.dev516441.app480089;

final class Radio106784TrackInfoListener implements TrackInfoListener {

	final Radio106784 outer;
	final AudioItem item;
	
	Radio106784TrackInfoListener (Radio106784 aTarget, AudioItem aItem) {
		outer = aTarget;
		item = aItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Radio106784.clearTrackInfoItem(outer);
        outer.trackInfoTitle = item.title;
        // A null result, which StreamInfoTask gives when tags can't be read, blanks the three tag
        // fields instead of failing.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio106784.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Radio106784.clearTrackInfoTask(outer);
        outer.showDialog(2);
	}

}
