/*
 * Forwards StreamInfoTask2 results for one AudioItem to Radio106710.showStreamInfo. On error codes
 * -3 or -1 the given text is stored in lastFailedUrl; other codes change nothing.
 */
package com.mivorio.dev516441.app480089;

final class Radio106710StreamInfoListener implements StreamInfoTask2.ResultListener {

    @Override
    public final void onError(String lastHtml, int errno)
    {
        if ((errno == -3) || (errno == -1)) {
            this.radio.lastFailedUrl = lastHtml;
        }
    }

    @Override
    public final void onResult(MediaResult mediaResult) {
        Radio106710.showStreamInfo(this.radio, this.item, mediaResult);
    }

    final Radio106710 radio ;
    final AudioItem item;

    Radio106710StreamInfoListener(Radio106710 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
