/*
 * Runnable that ends a track info lookup without metadata. It closes dialog 3, clears the pending
 * item and task, and keeps only the item's title and description, blanking every other field. It
 * then resets the scroll, marks the info as showing and opens dialog 2.
 */
package com.mivorio.dev516441.app480089;

final class Radio106713TrackInfoFallback implements Runnable
{
	final Radio106713 radio;
	final AudioItem item;

	Radio106713TrackInfoFallback(Radio106713 radio1, AudioItem item1)
	{
		radio = radio1;
		item = item1;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio106713.clearTrackInfoItem(radio);
		Radio106713.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio106713.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
