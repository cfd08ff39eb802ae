/*
 * Runnable that fills Radio106775's track info with just the AudioItem's title and description and
 * sets artist, album, year and shoutcast to empty strings. It removes dialog 3 and clears the
 * stored item and task before writing. Then it resets the scroll and sets showingTrackInfo before
 * calling showDialog(2).
 */
package com.mivorio.dev516441.app480089;

final class Radio106775TrackInfoFallback
    implements Runnable
{
    final Radio106775 outer;

    Radio106775TrackInfoFallback(Radio106775 radio106775, final AudioItem item)
    {
        outer = radio106775;
        this.item = item;
    }
    private final AudioItem item;
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio106775.clearTrackInfoItem(outer);
        Radio106775.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio106775.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }


}
