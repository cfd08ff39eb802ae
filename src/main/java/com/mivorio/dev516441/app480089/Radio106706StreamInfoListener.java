/*
 * Forwards StreamInfoTask2 results for one AudioItem to Radio106706.showStreamInfo. Errors are
 * filtered by code: only -3 and -1 save the given text into activity.lastBadHtml.
 */
package com.mivorio.dev516441.app480089;

import com.mivorio.dev516441.app480089.StreamInfoTask2.ResultListener;

final class Radio106706StreamInfoListener implements ResultListener {
    final Radio106706 activity;

    Radio106706StreamInfoListener(Radio106706 radio106706, AudioItem audioitem) {
        activity = radio106706;
        item = audioitem;
    }

    @Override
    public final void onResult(MediaResult streaminfo) {
        Radio106706.showStreamInfo(activity, item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    final AudioItem item;
}
