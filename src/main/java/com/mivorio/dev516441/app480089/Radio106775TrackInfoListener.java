/*
 * TrackInfoListener callback that removes dialog 3, writes a TrackInfo result and the captured
 * AudioItem into Radio106775's track info fields, and opens dialog 2. Title and description always
 * come from the item and shoutcast is always emptied.
 */
package com.mivorio.dev516441.app480089;

final class Radio106775TrackInfoListener
    implements TrackInfoListener
{

    final Radio106775 outer;
    final AudioItem item;

    Radio106775TrackInfoListener(Radio106775 radio106775, AudioItem audioitem)
    {
        outer = radio106775;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio106775.clearTrackInfoItem(outer);
        outer.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings; a non-null one has its three
        // fields copied without checks.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio106775.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        // Clearing the task comes only after every field is assigned, just before showDialog(2).
        Radio106775.clearTrackInfoTask(outer);
        outer.showDialog(2);
    }
}
