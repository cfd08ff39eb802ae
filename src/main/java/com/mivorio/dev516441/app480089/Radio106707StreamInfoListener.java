/*
 * Passes StreamInfoTask2 results for one AudioItem on to Radio106707.showStreamInfo, and on error
 * codes -3 or -1 keeps the html in radio.lastBadHtml.
 */
package com.mivorio.dev516441.app480089;

final class Radio106707StreamInfoListener implements StreamInfoTask2.ResultListener {

	final Radio106707 radio;
	final AudioItem item;
	Radio106707StreamInfoListener(Radio106707 owner, AudioItem ai) {
		radio = owner; item = ai;
	}
	
	@Override
	public final void onResult(MediaResult result) {
		Radio106707.showStreamInfo(radio, item, result);
	}

	@Override
	public final void onError(String html, int socketTimeouts) {
		if ((socketTimeouts == -3) || (socketTimeouts == -1)) {
			radio.lastBadHtml = html;
		}
	}
}
