/*
 * Receives StreamInfoTask2's outcome for one AudioItem and hands each result, including the empty
 * one sent after an error, to Radio106787.showStreamInfo.
 */
package com.mivorio.dev516441.app480089;

final class Radio106787StreamInfoListener implements StreamInfoTask2.ResultListener
{
	@Override
	public final void onResult(MediaResult parMediaResult) {
		Radio106787.showStreamInfo(radio, item, parMediaResult);
	}
	
	@Override
	public final void onError(String parStr, int parInt) {
		// Only a missing (-1) or unparseable (-3) page records the URL; I/O errors (-2) are
		// dropped.
		if (parInt == -3 ||
			parInt == -1) {
			radio.lastBadHtml = parStr;
		}
	}
	
	Radio106787StreamInfoListener(Radio106787 radio, AudioItem paramAudioItem)
	{
		this.radio = radio;
		this.item = paramAudioItem;
	}
	
	final Radio106787 radio;
	final AudioItem item;
}
