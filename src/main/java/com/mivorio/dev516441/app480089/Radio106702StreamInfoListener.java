/*
 * Routes a stream-info result for one audio item to Radio106702.showStreamInfo, and keeps the
 * error content on the owner for certain failure codes.
 */
package com.mivorio.dev516441.app480089;

final class Radio106702StreamInfoListener
        implements StreamInfoTask2.ResultListener {
    @Override
    public final void onResult(MediaResult result) {
        Radio106702.showStreamInfo(this.owner, this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 overwrite lastBadHtml; all other codes are ignored and leave
        // the previous content in place.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.owner.lastBadHtml = html;
        }
    }

    Radio106702StreamInfoListener(Radio106702 paramRadio106702, AudioItem paramAudioItem) {
        this.owner = paramRadio106702;
        this.item = paramAudioItem;
    }

    final Radio106702 owner;
    final AudioItem item;
}
