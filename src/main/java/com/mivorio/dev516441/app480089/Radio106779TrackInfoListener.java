/*
 * TrackInfoListener callback that removes dialog 3, copies a TrackInfo result and the captured
 * AudioItem into Radio106779's track fields, and opens dialog 2. Title and description always come
 * from the item and shoutcastText is always emptied.
 */
package com.mivorio.dev516441.app480089;

final class Radio106779TrackInfoListener implements TrackInfoListener {
    final Radio106779 owner;
    final AudioItem item;
    Radio106779TrackInfoListener(Radio106779 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Radio106779.clearTrackInfoItem(owner);
        owner.trackTitle = item.title;
        // With a null result, artistName, albumName and yearText become empty strings rather than
        // null.
        if (trackInfo != null) {
            owner.artistName = trackInfo.artist;
            owner.albumName = trackInfo.album;
            owner.yearText = trackInfo.year;
        } else {
            owner.artistName = "";
            owner.albumName = "";
            owner.yearText = "";
        }
        owner.shoutcastText = "";
        owner.descriptionText = item.description;
        Radio106779.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // The task is cleared only after all fields are written, just before showDialog(2).
        Radio106779.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
