/*
 * Runnable that fills Radio106783's track fields with only the AudioItem's title and description
 * and blanks artist, album, year and shoutcast with empty strings. It removes dialog 3 first, and
 * both the item and the task are cleared before any field is written. The final steps reset the
 * scroll and set showingTrackInfo, and showDialog(2) runs last.
 */
package com.mivorio.dev516441.app480089;

final class Radio106783TrackInfoFallback implements Runnable {
    @Override
    public final void run() {
        Radio106783_this.removeDialog(3);

        // Clear the current track info and prepare the track info dialog
        Radio106783.clearTrackInfoItem(Radio106783_this);
        Radio106783.clearTrackInfoTask(Radio106783_this);
        // Title and description are copied from the item as they are; if either is null, the field
        // becomes null.
        Radio106783_this.trackTitle = item.title;
        Radio106783_this.trackArtist = "";
        Radio106783_this.trackAlbum = "";
        Radio106783_this.trackYear = "";
        Radio106783_this.trackShoutcast = "";
        Radio106783_this.trackDescription = item.description;

        // Update the track info views
        Radio106783.resetTrackInfoScroll(Radio106783_this);

        Radio106783_this.showingTrackInfo = true;
        Radio106783_this.showDialog(2);
    }

    final Radio106783 Radio106783_this;
    final AudioItem item;

    Radio106783TrackInfoFallback(final Radio106783 activity, final AudioItem item) {
        super();
        this.Radio106783_this = activity;
        this.item = item;
    }
    
}
