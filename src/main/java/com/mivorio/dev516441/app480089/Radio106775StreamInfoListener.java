/*
 * Result listener for Radio106775 that hands each MediaResult, with the AudioItem it was created
 * for, to Radio106775.showStreamInfo. Errors show nothing; only codes -3 and -1 overwrite
 * lastBadHtml with the message, and every other code keeps the previous value.
 */
package com.mivorio.dev516441.app480089;

final class Radio106775StreamInfoListener
    implements StreamInfoTask2.ResultListener
{

    final Radio106775 outer;
    final AudioItem item;

    Radio106775StreamInfoListener(Radio106775 radio106775, AudioItem audioitem)
    {
        outer = radio106775;
        item = audioitem;
    }

    @Override
    public final void onResult(MediaResult mediaresult)
    {
        Radio106775.showStreamInfo(outer, item, mediaresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
        }
    }
}
