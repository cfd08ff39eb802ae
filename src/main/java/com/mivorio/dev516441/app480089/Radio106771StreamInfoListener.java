/*
 * Forwards stream info outcomes for Radio106771. A result is handed to Radio106771.showStreamInfo
 * with the stored AudioItem; an error's URL is kept in radio.lastBadHtml for codes -3 and -1.
 */
package com.mivorio.dev516441.app480089;

final class Radio106771StreamInfoListener implements StreamInfoTask2.ResultListener {
	final Radio106771 radio;
	final AudioItem item;
	// --------------------------------------------------------------

	@Override
	public final void onResult(final MediaResult result) {
		Radio106771.showStreamInfo(radio, item, result);
	}

	@Override
	public final void onError(final String mediaUrl, final int resultCode) {
		// Only these result codes make the URL worth remembering
		if (resultCode == -3 || resultCode == -1) {
			// Each matching error overwrites lastBadHtml, so only the most recent URL is kept. A
			// code such as 0 changes nothing.
			radio.lastBadHtml = mediaUrl;
		}
	}
	// --------------------------------------------------------------

	Radio106771StreamInfoListener(Radio106771 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

}
