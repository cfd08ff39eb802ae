/*
 * Copies tags from a TrackInfo result into the Radio106710 track-info fields and opens dialog 2
 * once dialog 3 is gone. A null result leaves artist, album and year empty; title and description
 * always come from the AudioItem.
 */
package com.mivorio.dev516441.app480089;

final class Radio106710TrackInfoListener implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio106710.clearTrackInfoItem(this.radio);
        radio.trackInfoTitle = item.title;
        if (null != trackInfo) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio106710.resetTrackInfoScroll(this.radio);
        // The flag is set and the pending task cleared before showDialog(2), so the dialog opens
        // with its state complete.
        radio.showingTrackInfo = true;
        Radio106710.clearTrackInfoTask(this.radio);
        radio.showDialog(2);
    }

    final Radio106710 radio ;
    final AudioItem item;

    Radio106710TrackInfoListener(Radio106710 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
