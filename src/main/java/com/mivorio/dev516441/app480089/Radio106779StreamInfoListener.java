/*
 * Result listener that forwards each MediaResult and its AudioItem to Radio106779.showStreamInfo.
 * On error, the text is kept in lastBadHtml only for status -3 or -1, and any other status leaves
 * the previous value.
 */
package com.mivorio.dev516441.app480089;

final class Radio106779StreamInfoListener implements StreamInfoTask2.ResultListener {
    final Radio106779 owner;
    final AudioItem item;
    Radio106779StreamInfoListener(Radio106779 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResult(MediaResult result) {
        Radio106779.showStreamInfo(owner, item, result);
    }
    @Override
    public final void onError(String html, int status) {
        if (status == -3 || status == -1) {
            owner.lastBadHtml = html;
        }
    }
}
