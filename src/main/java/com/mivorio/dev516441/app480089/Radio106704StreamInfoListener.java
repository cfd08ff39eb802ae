/*
 * Forwards a stream-info result for one audio item to Radio106704.showStreamInfo, and on some
 * failures stores the returned content on the outer activity.
 */
package com.mivorio.dev516441.app480089;

final class Radio106704StreamInfoListener implements StreamInfoTask2.ResultListener {
    final Radio106704 outer;
    final AudioItem item;

    Radio106704StreamInfoListener(Radio106704 radio106704, AudioItem audioItem) {
        this.outer = radio106704;
        this.item = audioItem;
    }

    @Override
    public final void onResult(MediaResult result) {
        Radio106704.showStreamInfo(this.outer, this.item, result);
    }

    @Override
    public final void onError(String html, int responseCode) {
        // Only response codes -3 and -1 store the content in lastHtml; any other code is ignored.
        if (responseCode == -3 || responseCode == -1) {
            this.outer.lastHtml = html;
        }
    }
}
