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
        Radio106706.clearTrackInfoItem(activity);
        Radio106706.clearTrackInfoTask(activity);
        Radio106706 radio106706 = activity;
        AudioItem audioitem = item;
        radio106706.trackInfoTitle = audioitem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        Radio106706 radio1067062 = activity;
        AudioItem audioitem1 = item;
        radio1067062.trackInfoDescription = audioitem1.description;
        Radio106706.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem item;
}
