/*
 * Handles a finished track-info lookup for a Radio106310 screen: it removes dialog 3, fills the
 * info fields from the item and the result, resets the scroll, and shows dialog 2 once every field
 * is set.
 */
package com.mivorio.dev516441.app480089;

final class Radio106310TrackInfoListener implements TrackInfoListener {

    final AudioItem item;
    final Radio106310 owner;

    Radio106310TrackInfoListener(Radio106310 radio106310, AudioItem audioitem) {
        owner = radio106310;
        item = audioitem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Radio106310.clearTrackInfoItem(owner);
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        Radio106310.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Radio106310.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
