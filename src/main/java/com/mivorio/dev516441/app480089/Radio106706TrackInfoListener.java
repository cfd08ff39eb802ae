/*
 * Fills the Radio106706 track-info fields from a TrackInfo result and opens dialog 2 once dialog 3
 * is removed. The item supplies title and description; a null TrackInfo leaves artist, album and
 * year as empty strings, and shoutcast is always empty.
 */
package com.mivorio.dev516441.app480089;

final class Radio106706TrackInfoListener implements TrackInfoListener {
    final Radio106706 activity;

    Radio106706TrackInfoListener(Radio106706 radio106706, AudioItem audioitem) {
        activity = radio106706;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Radio106706.clearTrackInfoItem(activity);
        activity.trackInfoTitle = item.title;
        if(trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio106706.resetTrackInfoScroll(activity);
        // showingTrackInfo is set and the pending task cleared before showDialog(2), so the dialog
        // opens with the state already complete.
        activity.showingTrackInfo = true;
        Radio106706.clearTrackInfoTask(activity);
        activity.showDialog(2);
    }

    final AudioItem item;
}
