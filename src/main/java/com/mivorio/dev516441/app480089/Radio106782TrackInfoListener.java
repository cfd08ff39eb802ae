/*
 * TrackInfoListener callback that removes dialog 3, copies a TrackInfo result and the captured
 * AudioItem into Radio106782's track fields, and opens dialog 2. Title and description always come
 * from the item, and shoutcast is always emptied.
 */
package com.mivorio.dev516441.app480089;

final class Radio106782TrackInfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio106782.clearTrackInfoItem(outer);
        outer.trackTitle = item.title;
        // A null result gives empty artist, album and year; a non-null result's values are copied
        // without checks.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Radio106782.resetTrackInfoScroll(outer);
        outer.trackInfoShowing = true;
        // The task is cleared only after every field is written, immediately before showDialog(2).
        Radio106782.clearTrackInfoTask(outer);
        outer.showDialog(2);
    }

    Radio106782TrackInfoListener(Radio106782 radio106782, AudioItem audioitem)
    {
        outer = radio106782;
        item = audioitem;
    }

    final Radio106782 outer;
    final AudioItem item;
}
