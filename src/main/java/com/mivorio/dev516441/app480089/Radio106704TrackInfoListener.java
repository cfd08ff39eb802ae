package com.mivorio.dev516441.app480089;

/**
 * Loads a track lookup result for one item into the activity's trackInfo fields, together with the
 * item's title and description, then removes dialog 3 and shows dialog 2.
 */
final class Radio106704TrackInfoListener implements TrackInfoListener {
    final Radio106704 outer;
    final AudioItem item;

    Radio106704TrackInfoListener(Radio106704 radio106704, AudioItem audioItem) {
        this.outer = radio106704;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Radio106704.clearTrackInfoItem(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // With a null trackInfo, artist, album and year become empty strings rather than nulls, so
        // dialog 2 still opens with the item's title and description.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Radio106704.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        // The task is cleared only after every field has been written, right before showDialog(2).
        Radio106704.clearTrackInfoTask(this.outer);
        this.outer.showDialog(2);
    }
}
