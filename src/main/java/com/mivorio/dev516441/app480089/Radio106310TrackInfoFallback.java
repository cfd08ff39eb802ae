/*
 * Runnable that opens dialog 2 without any lookup result: it removes dialog 3, runs the owner's
 * clear helpers, takes title and description from the item, blanks the other fields and resets the
 * scroll first.
 */
package com.mivorio.dev516441.app480089;

final class Radio106310TrackInfoFallback implements Runnable {

    final AudioItem item;
    final Radio106310 owner;

    Radio106310TrackInfoFallback(Radio106310 radio106310, AudioItem audioitem) {
        owner = radio106310;
        item = audioitem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Radio106310.clearTrackInfoItem(owner);
        Radio106310.clearTrackInfoTask(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Radio106310.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
