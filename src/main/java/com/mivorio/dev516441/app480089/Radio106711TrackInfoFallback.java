/*
 * Runnable that opens dialog 2 of Radio106711 with the item's title and description only, after
 * removing dialog 3 and clearing the pending item and task.
 */
package com.mivorio.dev516441.app480089;

final class Radio106711TrackInfoFallback implements Runnable {
    private final Radio106711 radio ;
    private final AudioItem item ;

    Radio106711TrackInfoFallback (Radio106711 radio, AudioItem item) {
        this.radio = radio ;
        this.item = item ;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio106711.clearTrackInfoItem(radio);
        Radio106711.clearTrackInfoTask(radio);

        radio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier item are not
        // shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio106711.resetTrackInfoScroll(radio);

        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
