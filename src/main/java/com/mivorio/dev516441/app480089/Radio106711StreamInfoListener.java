/*
 * Sends StreamInfoTask2 results for one AudioItem to Radio106711.showStreamInfo; an error with
 * response code -3 or -1 keeps the given text in lastBadHtml, and any other code is dropped.
 */
package com.mivorio.dev516441.app480089;

final class Radio106711StreamInfoListener implements StreamInfoTask2.ResultListener {
    private final Radio106711 radio ;
    private final AudioItem item ;

    Radio106711StreamInfoListener (Radio106711 radio, AudioItem item) {
        this.radio = radio ;
        this.item = item ;
    }

    @Override
    public final void onResult (MediaResult trackInfo) {
        Radio106711.showStreamInfo (radio, item, trackInfo) ;
    }

    @Override
    public final void onError (String toBeSaved, int responseCode) {
        if (responseCode == -3
                || responseCode == -1) {
            radio.lastBadHtml = toBeSaved ;
        }
    }
}
