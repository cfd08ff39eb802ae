/*
 * Sends a stream-info result for one audio item on to Radio106701.showStreamInfo; some errors
 * leave their string on the activity.
 */
package com.mivorio.dev516441.app480089;

final class Radio106701StreamInfoListener
  implements StreamInfoTask2.ResultListener
{

  Radio106701StreamInfoListener(Radio106701 activity, AudioItem audioItem)
  {
    radio = activity;
    item = audioItem;
  }

  @Override
  public final void onResult(MediaResult result)
  {
    Radio106701.showStreamInfo(radio, item, result);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only -3 and -1 set lastInfoUrl; other codes change nothing.
    if ((i == -3) || (i == -1))
      radio.lastInfoUrl = s;
  }

  final Radio106701 radio;
  final AudioItem item;
}
