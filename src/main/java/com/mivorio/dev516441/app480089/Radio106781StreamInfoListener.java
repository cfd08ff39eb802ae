/*
 * Result listener that passes each MediaResult and the captured AudioItem to
 * Radio106781.showStreamInfo. On error it stores the text in lastBadHtml only for codes -3 and -1,
 * and other codes leave it unchanged.
 */
package com.mivorio.dev516441.app480089;

final class Radio106781StreamInfoListener implements StreamInfoTask2.ResultListener {
    final Radio106781 activity;
    final AudioItem item;

    Radio106781StreamInfoListener(Radio106781 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(MediaResult stream) {
        Radio106781.showStreamInfo(activity, item, stream);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            activity.lastBadHtml = html;
        }
    }
}
