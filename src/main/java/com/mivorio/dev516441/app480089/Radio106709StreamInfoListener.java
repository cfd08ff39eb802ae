/*
 * Hands StreamInfoTask2 results for one AudioItem to Radio106709.showStreamInfo and records the
 * message in lastBadHtml for error types -3 and -1 only.
 */
package com.mivorio.dev516441.app480089;

final class Radio106709StreamInfoListener implements StreamInfoTask2.ResultListener {
	final Radio106709 radio;
	final AudioItem item;
	Radio106709StreamInfoListener(Radio106709 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}
	
	@Override
	public final void onResult(MediaResult obj) {
		Radio106709.showStreamInfo(radio, item, obj);
	}
	
	@Override
	public final void onError(String msg, int type) {
		if (type == -3 || type == -1)
			radio.lastBadHtml = msg;
	}
}
