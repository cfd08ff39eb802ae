/*
 * Forwards stream info outcomes for Radio106770. Results go to Radio106770.showStreamInfo with the
 * stored item; an error string goes to radio.lastBadHtml only when the code is -3 or -1.
 */
package com.mivorio.dev516441.app480089;

final class Radio106770StreamInfoListener implements StreamInfoTask2.ResultListener 
{
	final Radio106770 radio;
	final AudioItem item;
	
	Radio106770StreamInfoListener(Radio106770 radio, AudioItem item) 
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public void onResult(MediaResult mr)
	{
		Radio106770.showStreamInfo(radio, item, mr);
	}
	
	@Override
	public void onError(String s, int errorCode)
	{
		if(errorCode == -3 || errorCode == -1)
			radio.lastBadHtml = s;
	}
	
}
