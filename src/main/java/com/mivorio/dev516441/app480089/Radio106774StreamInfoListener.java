/*
 * Result listener that passes a MediaResult and the captured AudioItem to
 * Radio106774.showStreamInfo. On error it stores the message in lastBadHtml only for codes -3 and
 * -1; any other code leaves the earlier value in place.
 */
package com.mivorio.dev516441.app480089;

final class Radio106774StreamInfoListener implements StreamInfoTask2.ResultListener {
	final Radio106774 radio;
	final AudioItem item;
    Radio106774StreamInfoListener(Radio106774 radio, AudioItem item) { 
    	this.radio = radio;
    	this.item = item;
    }
	@Override
	public final void onResult(MediaResult result) {
		Radio106774.showStreamInfo(radio, item, result);
	}
	@Override
	public final void onError(String message, int exception) {
		if (exception == -3 || exception == -1) {
		    radio.lastBadHtml = message;
		}
	}
}
