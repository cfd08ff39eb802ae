/*
 * TrackInfoListener callback that removes dialog 3, writes a TrackInfo result and the captured
 * AudioItem into Radio106781's track info fields, and opens dialog 2. Title and description always
 * come from the item and shoutcast is always emptied.
 */
package com.mivorio.dev516441.app480089;

final class Radio106781TrackInfoListener implements TrackInfoListener {
    final Radio106781 activity;
    final AudioItem item;

    Radio106781TrackInfoListener(Radio106781 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        activity.removeDialog(3);
        Radio106781.clearTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings; a non-null one is copied as
        // it is.
        if (track != null) {
            activity.trackInfoArtist = track.artist;
            activity.trackInfoAlbum = track.album;
            activity.trackInfoYear = track.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio106781.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // Clearing the task comes only after all fields are assigned, right before showDialog(2).
        Radio106781.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }
}
