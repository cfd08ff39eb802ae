package com.mivorio.dev516441.app480089;

/**
 * Runnable that shows dialog 2 with only the item's title and description, after removing dialog 3
 * and clearing the pending track-info item and task on the activity.
 */
final class Radio106704TrackInfoFallback implements Runnable {
    final Radio106704 outer;
    final AudioItem item;

    Radio106704TrackInfoFallback(Radio106704 radio106704, AudioItem audioItem) {
        this.outer = radio106704;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio106704.clearTrackInfoItem(this.outer);
        Radio106704.clearTrackInfoTask(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are emptied so values from a previous lookup never
        // appear; showingTrackInfo is set to true before showDialog(2).
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio106704.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
