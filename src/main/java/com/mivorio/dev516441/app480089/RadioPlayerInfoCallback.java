/*
 * Fills the track-info fields of a Radio106777 from a looked-up TrackInfo and the AudioItem it was
 * requested for, then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev516441.app480089;

final class RadioPlayerInfoCallback implements TrackInfoListener
{
    final Radio106777 radio;
    final AudioItem item;

    RadioPlayerInfoCallback(Radio106777 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio106777.clearTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year blank and the item's
        // own title and description.
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio106777.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio106777.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
