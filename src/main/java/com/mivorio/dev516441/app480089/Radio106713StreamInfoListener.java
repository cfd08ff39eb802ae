/*
 * Receives the outcome of a StreamInfoTask2 lookup for one AudioItem. A result goes to
 * Radio106713.showStreamInfo, and error codes -3 or -1 store the failing URL in lastBadUrl.
 */
package com.mivorio.dev516441.app480089;

final class Radio106713StreamInfoListener implements StreamInfoTask2.ResultListener {
    final Radio106713 radio;
    final AudioItem item;

    Radio106713StreamInfoListener(Radio106713 radio1, AudioItem item1) {
        radio = radio1;
        item = item1;
    }

    @Override
    public final void onResult(MediaResult result) {
        Radio106713.showStreamInfo(radio, item, result);
    }

    @Override
    public final void onError(String playPath, int i) {
        // Any other error code is dropped, so lastBadUrl keeps its previous value.
        if (i == -3 || i == -1) {
            radio.lastBadUrl = playPath;
        }
    }
}
