/*
 * Passes a stream-info result for one audio item to Radio106312.showStreamInfo; on failure it can
 * record the failing string on the owner.
 */
package com.mivorio.dev516441.app480089;

final class Radio106312StreamInfoListener implements StreamInfoTask2.ResultListener {
    final Radio106312 owner;
    final AudioItem item;

    Radio106312StreamInfoListener(Radio106312 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(MediaResult mediaResult) {
        Radio106312.showStreamInfo(owner, item, mediaResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Codes -3 and -1 save the string to lastBadUrl; every other error code is dropped without
        // changing it.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadUrl = url;
        }
    }
}
