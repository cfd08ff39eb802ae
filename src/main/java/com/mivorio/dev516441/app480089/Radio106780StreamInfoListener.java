package com.mivorio.dev516441.app480089;

/**
 * Receives media results for an AudioItem shown by Radio106780.
 */
final class Radio106780StreamInfoListener implements StreamInfoTask2.ResultListener {
    final Radio106780 radio;
    final AudioItem item;

    Radio106780StreamInfoListener(Radio106780 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    /**
     * Called when a result has been retrieved.
     *
     * @param result the result
     */
    @Override
    public final void onResult(MediaResult result) {
        // Everything is handed to showStreamInfo. The listener keeps no state beyond its two final
        // fields.
        Radio106780.showStreamInfo(radio, item, result);
    }

    /**
     * Called when retrieving the result failed.
     *
     * @param response the response
     * @param errorId  Id of the error
     */
    @Override
    public final void onError(String response, int errorId) {
        // remember the response for error codes -3 and -1
        if (errorId == -3 || errorId == -1) {
            // Any other code leaves lastBadHtml holding whatever an earlier failure stored.
            radio.lastBadHtml = response;
        }
    }
}
