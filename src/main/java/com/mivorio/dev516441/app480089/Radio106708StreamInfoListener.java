/*
 * Relays StreamInfoTask2 output for one AudioItem to Radio106708.showStreamInfo; on error, only
 * reasons -3 and -1 cause the given text to be kept in lastBadHtml.
 */
package com.mivorio.dev516441.app480089;

final class Radio106708StreamInfoListener implements StreamInfoTask2.ResultListener {
    final AudioItem item;
    final Radio106708 radio;

    Radio106708StreamInfoListener(Radio106708 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(MediaResult result) {
        Radio106708.showStreamInfo(this.radio, this.item, result);
    }

    @Override
    public final void onError(String error, int reason) {
        if (-3 == reason || -1 == reason) {
            this.radio.lastBadHtml = error;
        }
    }
}
