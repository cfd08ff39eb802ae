/*
 * Removes dialog 3, fills Radio106780's track info fields from the callback result and the
 * captured AudioItem, and then opens dialog 2. Title and description always come from the item,
 * and shoutcast is always set to an empty string.
 */
package com.mivorio.dev516441.app480089;

/**
 * Shows the received track info in Radio106780's track info dialog.
 */
final class Radio106780TrackInfoListener implements TrackInfoListener {
    final Radio106780 radio;
    final AudioItem item;

    Radio106780TrackInfoListener(Radio106780 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // trackInfo may be null
        radio.removeDialog(3);

        Radio106780.clearTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // For a null result, artist, album and year are set to empty strings; a non-null result's
        // fields are copied unchanged, even if they are null.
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
        Radio106780.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;

        // The task is cleared only after every field is set, just before showDialog(2).
        Radio106780.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
