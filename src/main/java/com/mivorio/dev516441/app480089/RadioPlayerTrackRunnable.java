/*
 * Opens the track-info dialog for an AudioItem with no looked-up details: it closes dialog 3,
 * clears the previous item and task, fills title and description from the item, blanks artist,
 * album, year and shoutcast, calls resetTrackInfoScroll and opens dialog 2.
 */
package com.mivorio.dev516441.app480089;

final class RadioPlayerTrackRunnable implements Runnable
{
    final Radio106777 radio;
    final AudioItem item;

    RadioPlayerTrackRunnable(Radio106777 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio106777.clearTrackInfoItem(radio);
        Radio106777.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio106777.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
