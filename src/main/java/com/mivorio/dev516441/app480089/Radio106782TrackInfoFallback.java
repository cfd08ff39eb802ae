/*
 * Runnable that sets Radio106782's track fields to the AudioItem's title and description, with
 * artist, album, year and shoutcast as empty strings. It removes dialog 3 and clears the item and
 * task first, then resets the scroll, sets trackInfoShowing and calls showDialog(2).
 */
package com.mivorio.dev516441.app480089;

final class Radio106782TrackInfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio106782.clearTrackInfoItem(outer);
        Radio106782.clearTrackInfoTask(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Radio106782.resetTrackInfoScroll(outer);
        outer.trackInfoShowing = true;
        outer.showDialog(2);
    }

    Radio106782TrackInfoFallback(Radio106782 radio106782, AudioItem audioitem)
    {
        outer = radio106782;
        item = audioitem;
    }

    final Radio106782 outer;
    final AudioItem item;
}
