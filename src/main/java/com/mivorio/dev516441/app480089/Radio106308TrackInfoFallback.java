/*
 * Shows track info built from the track alone. It removes dialog 3, calls clearTrackInfoItem and
 * clearTrackInfoTask, and takes the title and description from the track with the other fields
 * left empty. Then it resets the scroll, sets showingTrackInfo and, last of all, opens dialog 2.
 */
package com.mivorio.dev516441.app480089;

final class Radio106308TrackInfoFallback implements Runnable {
    final AudioItem track;
    final Radio106308 radio;

    Radio106308TrackInfoFallback(Radio106308 radioparam, AudioItem audioitem) {
        radio = radioparam;
        track = audioitem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio106308.clearTrackInfoItem(radio);
        Radio106308.clearTrackInfoTask(radio);
        radio.trackInfoTitle = track.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        Radio106308.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
