/*
 * Result listener that hands each MediaResult and the AudioItem it was built for to
 * Radio106782.showStreamInfo. On error it writes the first argument to lastBadUrl only for codes
 * -3 and -1. For example, code -2 keeps the old lastBadUrl, while -3 replaces it.
 */
package com.mivorio.dev516441.app480089;

final class Radio106782StreamInfoListener
    implements StreamInfoTask2.ResultListener
{

    @Override
    public final void onResult(MediaResult mediaresult)
    {
        Radio106782.showStreamInfo(outer, item, mediaresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // remember the URL that failed with one of these error codes
        if (i == -3 || i == -1)
        {
            outer.lastBadUrl = s;
        }
    }

    Radio106782StreamInfoListener(Radio106782 radio106782, AudioItem audioitem)
    {
        outer = radio106782;
        item = audioitem;
    }

    final Radio106782 outer;
    final AudioItem item;
}
