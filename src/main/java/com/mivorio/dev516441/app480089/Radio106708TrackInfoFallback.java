/*
 * Runnable that opens dialog 2 of Radio106708 with the item's title and description only, after
 * removing dialog 3 and clearing the pending item and task.
 */
package com.mivorio.dev516441.app480089;

final class Radio106708TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Radio106708 radio;

    Radio106708TrackInfoFallback(Radio106708 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio106708.clearTrackInfoItem(this.radio);
        Radio106708.clearTrackInfoTask(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so text from an earlier item does not
        // appear in the dialog.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio106708.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
