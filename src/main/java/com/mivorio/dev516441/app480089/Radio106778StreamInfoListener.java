/*
 * Result listener that passes each MediaResult and the captured AudioItem to
 * Radio106778.showStreamInfo. On error, only codes -3 and -1 store the first argument in
 * lastBadHtml; other codes change nothing.
 */
package com.mivorio.dev516441.app480089;

final class Radio106778StreamInfoListener implements StreamInfoTask2.ResultListener
{
	
	final Radio106778 radio;
	final AudioItem item;
	
	Radio106778StreamInfoListener(Radio106778 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(MediaResult result)
	{
		Radio106778.showStreamInfo(radio, item, result);
	}
	
	@Override
	public final void onError(String url, int errorCode)
	{
		if(errorCode == -3 || errorCode == -1)
		{
			radio.lastBadHtml = url;
		}
	}
}
