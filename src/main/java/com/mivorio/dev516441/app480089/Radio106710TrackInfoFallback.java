/*
 * Runnable that opens dialog 2 of Radio106710 with only the item's title and description, after
 * removing dialog 3 and clearing the pending item and task.
 */
package com.mivorio.dev516441.app480089;

final class Radio106710TrackInfoFallback implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio106710.clearTrackInfoItem(this.radio);
        Radio106710.clearTrackInfoTask(this.radio);
        radio.trackInfoTitle = this.item.title;
        // The remaining fields are set to empty strings, so nothing from an earlier item stays in
        // the dialog.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio106710.resetTrackInfoScroll(this.radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio106710 radio ;
    final AudioItem item;

    Radio106710TrackInfoFallback(Radio106710 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
