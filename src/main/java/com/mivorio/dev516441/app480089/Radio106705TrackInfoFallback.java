/*
 * Runnable that opens dialog 2 with only the item's title and description: it removes dialog 3,
 * clears the owner's pending item and task, blanks artist, album, year and shoutcast, and zeroes
 * the info scroll.
 */
package com.mivorio.dev516441.app480089;

final class Radio106705TrackInfoFallback implements Runnable
	{
	final Radio106705 owner;
	final AudioItem item;
	
	Radio106705TrackInfoFallback(Radio106705 radio, AudioItem audioItem)
		{
		owner = radio;
		item = audioItem;
		}
	
	@Override
	public final void run()
		{
		owner.removeDialog(3);
		Radio106705.clearTrackInfoItem(owner);
		Radio106705.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio106705.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		}
	}
