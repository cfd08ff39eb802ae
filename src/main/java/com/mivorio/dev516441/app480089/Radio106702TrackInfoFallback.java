package com.mivorio.dev516441.app480089;

/**
 * Runnable that shows dialog 2 with only the item's title and description: it first removes dialog
 * 3 and clears the owner's pending track-info item and task.
 */
final class Radio106702TrackInfoFallback
        implements Runnable {
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Radio106702.clearTrackInfoItem(this.owner);
        Radio106702.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are emptied so nothing from an earlier lookup leaks
        // into the dialog; showingTrackInfo is set to true before showDialog(2) is called.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        Radio106702.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

    Radio106702TrackInfoFallback(Radio106702 paramRadio106702, AudioItem paramAudioItem) {
        this.owner = paramRadio106702;
        this.item = paramAudioItem;
    }

    final Radio106702 owner;
    final AudioItem item;
}
