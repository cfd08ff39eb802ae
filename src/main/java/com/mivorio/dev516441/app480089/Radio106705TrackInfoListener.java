/*
 * Receives fetched tags for one AudioItem and shows them in dialog 2 of the owning Radio106705
 * after removing dialog 3. Title and description always come from the item; artist, album and year
 * come from the TrackInfo, or are empty strings when it is null.
 */
package com.mivorio.dev516441.app480089;

final class Radio106705TrackInfoListener implements TrackInfoListener
	{
	final Radio106705 owner;
	final AudioItem item;
	
	Radio106705TrackInfoListener(Radio106705 radio, AudioItem audioItem)
		{
		owner = radio;
		item = audioItem;
		}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
		{
		owner.removeDialog(3);
		Radio106705.clearTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
			{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
			}
		else
			{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio106705.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Radio106705.clearTrackInfoTask(owner);
		owner.showDialog(2);
		}
	}
