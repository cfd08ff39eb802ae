package com.mivorio.dev516441.app480089;

/**
 * Fills the owner's trackInfo fields from a track lookup result for one item, plus that item's
 * title and description, then removes dialog 3 and shows dialog 2.
 */
final class Radio106702TrackInfoListener
        implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Radio106702.clearTrackInfoItem(this.owner);
        this.owner.trackInfoTitle = item.title;
        // If trackInfo is null, artist, album and year are set to empty strings, never left null,
        // so dialog 2 still opens with at least the item's title and description.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        Radio106702.resetTrackInfoScroll(this.owner);
        this.owner.showingTrackInfo = true;
        // The task reference is cleared only after all fields are written, just before dialog 2 is
        // shown.
        Radio106702.clearTrackInfoTask(this.owner);
        this.owner.showDialog(2);
    }

    Radio106702TrackInfoListener(Radio106702 paramRadio106702, AudioItem paramAudioItem) {
        this.owner = paramRadio106702;
        this.item = paramAudioItem;
    }

    final Radio106702 owner;
    final AudioItem item;
}
