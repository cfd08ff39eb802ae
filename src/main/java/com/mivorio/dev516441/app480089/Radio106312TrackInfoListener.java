package com.mivorio.dev516441.app480089;

/**
 * Applies a track lookup result for one item to the owner's trackInfo fields, using the item's
 * title and description, then removes dialog 3 and shows dialog 2.
 */
final class Radio106312TrackInfoListener implements TrackInfoListener {
    final Radio106312 owner;
    final AudioItem item;

    Radio106312TrackInfoListener(final Radio106312 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        owner.removeDialog(3);
        Radio106312.clearTrackInfoItem(owner);

        owner.trackInfoTitle = item.title;
        // When trackInfo is null the artist, album and year become empty strings, not nulls, and
        // the dialog is still shown.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio106312.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // The task is cleared only after all fields are filled, immediately before dialog 2 opens.
        Radio106312.clearTrackInfoTask(owner);
        owner.showDialog(2);
    }
}
