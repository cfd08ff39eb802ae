/*
 * Forwards a stream-info lookup's outcome for a Radio106310 screen: a result goes to
 * Radio106310.showStreamInfo with the stored item, and error codes -3 or -1 store the error text
 * in lastBadHtml.
 */
package com.mivorio.dev516441.app480089;

final class Radio106310StreamInfoListener implements StreamInfoTask2.ResultListener {

    final AudioItem item;
    final Radio106310 owner;

    Radio106310StreamInfoListener(Radio106310 radio106310, AudioItem audioitem) {
        owner = radio106310;
        item = audioitem;
    }

    @Override
    public void onError(String s, int i) {
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }

    @Override
    public void onResult(MediaResult mediaresult) {
        Radio106310.showStreamInfo(owner, item, mediaresult);
    }
}
