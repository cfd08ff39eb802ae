/*
 * Relays the outcome of a stream info lookup to a Radio106765 screen. A result goes to
 * Radio106765.showStreamInfo together with the AudioItem given at construction. An error with code
 * -3 or -1 stores its text in radio.lastBadHtml.
 */
package com.mivorio.dev516441.app480089;

final class Radio106765StreamInfoListener implements StreamInfoTask2.ResultListener {
  private final Radio106765                                       radio;
  private final AudioItem                                         item;
  Radio106765StreamInfoListener(final Radio106765 owner,final AudioItem audioItem)
  {
    radio=owner;
    item=audioItem;
  }

  @Override
  public final void onResult(final MediaResult mediaResult)
  {
    Radio106765.showStreamInfo(radio,item,mediaResult);
  }

  @Override
  public final void onError(final String html,final int code)
  {
    // Keep the response text only for these error codes
    if (code==-3 || code==-1) {
      // A later error with either code replaces the stored text. Any other code, such as 0 or -2,
      // leaves the earlier value in place.
      radio.lastBadHtml=html;
    }
  }
}
