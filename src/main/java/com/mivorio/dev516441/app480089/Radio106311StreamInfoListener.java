/*
 * Hands a finished stream-info lookup for one audio item to Radio106311.showStreamInfo, and on
 * failure may keep the error content on the activity.
 */
package com.mivorio.dev516441.app480089;

final class Radio106311StreamInfoListener
  implements StreamInfoTask2.ResultListener
{
  final Radio106311 radio;
  final AudioItem item;

  Radio106311StreamInfoListener(Radio106311 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(MediaResult result)
  {
    Radio106311.showStreamInfo(this.radio, this.item, result);
  }

  @Override
  public final void onError(String content, int code)
  {
    // Only codes -3 and -1 store the content in lastBadHtml; any other code leaves the earlier
    // value untouched.
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = content;
  }
}
