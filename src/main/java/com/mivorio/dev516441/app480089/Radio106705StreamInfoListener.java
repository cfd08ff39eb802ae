/*
 * Forwards a StreamInfoTask2 result for one AudioItem to Radio106705.showStreamInfo; an error with
 * code -3 or -1 stores its html in the owner's lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev516441.app480089;

final class Radio106705StreamInfoListener implements StreamInfoTask2.ResultListener
	{
	final Radio106705 owner;
	final AudioItem item;
	
	Radio106705StreamInfoListener(Radio106705 radio, AudioItem audioItem)
		{
		owner = radio;
		item = audioItem;
		}
	
	@Override
	public final void onResult(MediaResult mediaResult)
		{
		Radio106705.showStreamInfo(owner, item, mediaResult);
		}
	
	@Override
	public final void onError(String html, int code)
		{
		if ((code == -3) || (code == -1))
			owner.lastBadHtml = html;
		}
	}
