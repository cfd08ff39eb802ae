package com.mivorio.dev516441.app480089;

/**
 * Runnable that shows dialog 2 with just the item's title and description once dialog 3 is removed
 * and the pending track-info item and task are cleared.
 */
final class Radio106312TrackInfoFallback implements Runnable {
    final Radio106312 owner;
    final AudioItem item;

    Radio106312TrackInfoFallback(final Radio106312 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        Radio106312.clearTrackInfoItem(owner);
        Radio106312.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings so no leftover values from a
        // previous lookup appear; showingTrackInfo is set before showDialog(2).
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio106312.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
