/*
 * Runnable that sets Radio106779's track fields to the AudioItem's title and description and sets
 * artistName, albumName, yearText and shoutcastText to empty strings. It removes dialog 3 and
 * clears the item and task first, then resets the scroll and calls showDialog(2) last.
 */
package com.mivorio.dev516441.app480089;

final class Radio106779TrackInfoFallback implements Runnable {
    final Radio106779 owner;
    final AudioItem item;
    Radio106779TrackInfoFallback(Radio106779 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio106779.clearTrackInfoItem(owner);
        Radio106779.clearTrackInfoTask(owner);
        owner.trackTitle = item.title;
        owner.artistName = "";
        owner.albumName = "";
        owner.yearText = "";
        owner.shoutcastText = "";
        owner.descriptionText = item.description;
        Radio106779.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
