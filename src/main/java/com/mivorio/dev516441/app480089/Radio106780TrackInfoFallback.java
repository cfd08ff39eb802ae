/*
 * Runnable that removes dialog 3, clears Radio106780's stored track info item and task, and writes
 * the AudioItem's title and description into the track info fields. Artist, album, year and
 * shoutcast are set to empty strings. Then it resets the scroll and sets showingTrackInfo before
 * calling showDialog(2) last.
 */
package com.mivorio.dev516441.app480089;

/**
 * Shows only the AudioItem's title and description as track info.
 */
final class Radio106780TrackInfoFallback implements Runnable {
    final Radio106780 radio;
    final AudioItem item;

    Radio106780TrackInfoFallback(Radio106780 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio106780.clearTrackInfoItem(radio);
        Radio106780.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio106780.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
