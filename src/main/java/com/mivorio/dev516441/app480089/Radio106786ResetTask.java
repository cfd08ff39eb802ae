/*
 * Shows dialog 2 with only the AudioItem's title and description, blanking artist, album, year and
 * Shoutcast, after closing dialog 3. Unlike the info listener, it clears the stored item and task
 * before filling the fields.
 */
package com.mivorio.dev516441.app480089;

final class Radio106786ResetTask implements Runnable {
	
	Radio106786ResetTask(Radio106786 activity, AudioItem ai) {
		owner = activity;
		item = ai;
	} // end of Radio106786ResetTask(Radio106786, AudioItem)

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio106786.clearTrackInfoItem(owner);
		Radio106786.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio106786.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	} // end of run()

	private final Radio106786 owner;
	private final AudioItem item;
	/* end of class Radio106786ResetTask */
}
