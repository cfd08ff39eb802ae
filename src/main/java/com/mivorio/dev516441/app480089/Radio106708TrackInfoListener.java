/*
 * Shows fetched tags for one AudioItem in dialog 2 of Radio106708. Dialog 3 is removed and the
 * pending item cleared first; the fields are then filled, with artist, album and year empty when
 * the TrackInfo is null.
 */
package com.mivorio.dev516441.app480089;

final class Radio106708TrackInfoListener implements TrackInfoListener {
    final AudioItem item;
    final Radio106708 radio;

    Radio106708TrackInfoListener(Radio106708 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        Radio106708.clearTrackInfoItem(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (null != info) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio106708.resetTrackInfoScroll(this.radio);
        // The showing flag is set and the pending task cleared before showDialog(2), so the opened
        // dialog finds the state already complete.
        this.radio.showingTrackInfo = true;
        Radio106708.clearTrackInfoTask(this.radio);
        this.radio.showDialog(2);
    }
}
