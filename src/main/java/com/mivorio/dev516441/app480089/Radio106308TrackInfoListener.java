/*
 * Handles a finished track-info lookup for a Radio106308 screen: it removes dialog 3, runs the
 * owner's clear helpers, copies the item's title and description and the result's fields, then
 * shows dialog 2.
 */
package com.mivorio.dev516441.app480089;

final class Radio106308TrackInfoListener implements TrackInfoListener {
    final AudioItem track;
    final Radio106308 radio;

    Radio106308TrackInfoListener(Radio106308 radioparam, AudioItem audioitem) {
        radio = radioparam;
        track = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        Radio106308.clearTrackInfoItem(radio);
        radio.trackInfoTitle = track.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        Radio106308.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio106308.clearTrackInfoTask(radio);
        radio.showDialog(2);
    }
}
