/*
 * TrackInfoListener callback that removes dialog 3, writes a TrackInfo result and the captured
 * AudioItem into Radio106783's track fields, and opens dialog 2. Title and description always come
 * from the item and shoutcast is always emptied.
 */
package com.mivorio.dev516441.app480089;

final class Radio106783TrackInfoListener implements TrackInfoListener {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio106783_this.removeDialog(3);

        // Clear the current track info
        Radio106783.clearTrackInfoItem(Radio106783_this);
        Radio106783_this.trackTitle = item.title;
        // For a null result, artist, album and year become empty strings; otherwise the result's
        // three fields are copied unchanged, nulls included.
        if (trackInfo != null) {
            Radio106783_this.trackArtist = trackInfo.artist;
            Radio106783_this.trackAlbum = trackInfo.album;
            Radio106783_this.trackYear = trackInfo.year;
        } else {
            Radio106783_this.trackArtist = "";
            Radio106783_this.trackAlbum = "";
            Radio106783_this.trackYear = "";
        }
        Radio106783_this.trackShoutcast = "";
        Radio106783_this.trackDescription = item.description;

        // Update the track info views
        Radio106783.resetTrackInfoScroll(Radio106783_this);

        // Unlike the fallback runnable, this path clears the task only after showingTrackInfo and
        // every field are set, so showDialog(2) is the only step after it.
        Radio106783_this.showingTrackInfo = true;
        // Prepare the track info dialog
        Radio106783.clearTrackInfoTask(Radio106783_this);
        Radio106783_this.showDialog(2);
    }

    final Radio106783 Radio106783_this;
    final AudioItem item;

    Radio106783TrackInfoListener(final Radio106783 Radio106783_this, final AudioItem item) {
        super();
        this.Radio106783_this = Radio106783_this;
        this.item = item;
    }
}
