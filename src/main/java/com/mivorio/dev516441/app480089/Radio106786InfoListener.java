/*
 * Fills the owning Radio106786's track-info fields when track info arrives, replacing dialog 3
 * with dialog 2. A null info leaves artist, album and year empty; title and description always
 * come from the AudioItem the listener was built with, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev516441.app480089;

final class Radio106786InfoListener implements TrackInfoListener {
	
	Radio106786InfoListener(Radio106786 activity, AudioItem ai) {
		owner = activity;
		item = ai;
	} // end of Radio106786InfoListener(Radio106786, AudioItem)
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Radio106786.clearTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} // end if
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio106786.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Radio106786.clearTrackInfoTask(owner);
		owner.showDialog(2);
	} // end of onInfoLoaded(TrackInfo)
	
	private final Radio106786 owner;
	private final AudioItem item;
	/* end of class Radio106786InfoListener */
}
