/*
 * Result listener that forwards each MediaResult, with the AudioItem captured at construction, to
 * Radio106783.showStreamInfo. Errors never reach the screen here. The text is saved in lastBadHtml
 * only for the statuses checked, so for example status -2 leaves the earlier lastBadHtml in place.
 */
package com.mivorio.dev516441.app480089;

final class Radio106783StreamInfoListener implements StreamInfoTask2.ResultListener {
    @Override
    public final void onResult(MediaResult result) {
        Radio106783.showStreamInfo(Radio106783_this, item, result);
    }

    final Radio106783 Radio106783_this;
    final AudioItem item;
    
    Radio106783StreamInfoListener(final Radio106783 activity, final AudioItem item) {
        super();
        this.Radio106783_this = activity;
        this.item = item;
    }

    @Override
    public final void onError(String html, int status) {
        // Keep the text only for these failure statuses
        if (status == -3 || status == -1) {
            Radio106783_this.lastBadHtml = html;
        }
    }
    
}
