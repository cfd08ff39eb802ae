/*
 * Runnable that sets Radio106781's track info to only the AudioItem's title and description, with
 * artist, album, year and shoutcast as empty strings. It removes dialog 3 and clears the stored
 * item and task before writing, then resets the scroll, sets showingTrackInfo and calls
 * showDialog(2) last.
 */
package com.mivorio.dev516441.app480089;

final class Radio106781TrackInfoFallback implements Runnable {
    final Radio106781 activity;
    final AudioItem item;

    Radio106781TrackInfoFallback(Radio106781 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Radio106781.clearTrackInfoItem(activity);
        Radio106781.clearTrackInfoTask(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio106781.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
