/*
 * Puts fetched tags for one AudioItem into the Radio106711 track-info fields and opens dialog 2
 * after removing dialog 3. When the TrackInfo is null, artist, album and year become empty
 * strings.
 */
package com.mivorio.dev516441.app480089;

final class Radio106711TrackInfoListener implements TrackInfoListener {
    private final Radio106711 radio ;
    private final AudioItem item ;

    Radio106711TrackInfoListener (Radio106711 radio, AudioItem item) {
        this.radio = radio ;
        this.item = item ;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        radio.removeDialog(3);
        Radio106711.clearTrackInfoItem(radio);

        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {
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
        Radio106711.resetTrackInfoScroll(radio);

        // The showing flag is set and the pending task cleared before showDialog(2), so the dialog
        // opens with the state already complete.
        radio.showingTrackInfo = true;
        Radio106711.clearTrackInfoTask(radio);

        radio.showDialog(2);
    }
}
