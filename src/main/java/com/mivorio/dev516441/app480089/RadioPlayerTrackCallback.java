/*
 * Receives the outcome of a StreamInfoTask2 request for one AudioItem; a result is handed to
 * Radio106777.showStreamInfo.
 */
package com.mivorio.dev516441.app480089;

final class RadioPlayerTrackCallback implements StreamInfoTask2.ResultListener
{
    final Radio106777 radio;
    final AudioItem item;

    RadioPlayerTrackCallback(Radio106777 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(MediaResult result)
    {
        Radio106777.showStreamInfo(radio, item, result);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 record the URL as lastBadUrl; any other code is ignored.
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadUrl = url;
    }
}
