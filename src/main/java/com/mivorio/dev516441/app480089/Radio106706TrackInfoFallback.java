/*
 * Runnable that shows dialog 2 for one item with title and description only, after removing dialog
 * 3 and blanking the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev516441.app480089;

final class Radio106706TrackInfoFallback implements Runnable {
    final Radio106706 activity;

    Radio106706TrackInfoFallback(Radio106706 radio106706, AudioItem audioitem) {
        activity = radio106706;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Pending item and task are both cleared before any field is written; the listener class
        // clears the task only at the end.
        Radio106706.clearTrackInfoItem(activity);
        Radio106706.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio106706.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
}
