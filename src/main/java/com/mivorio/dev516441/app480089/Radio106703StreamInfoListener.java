/*
 * Passes a stream-info result for one audio item to Radio106703.showStreamInfo; on error it may
 * keep the returned content on the activity.
 */
package com.mivorio.dev516441.app480089;

final class Radio106703StreamInfoListener implements StreamInfoTask2.ResultListener {
	@Override
	public final void onResult(MediaResult info) {
		Radio106703.showStreamInfo(radio, item, info);
	}

	@Override
	public final void onError(String buffer, int error) {
		// Both branches store the same content, so codes -3 and -1 behave alike; other codes leave
		// lastBadHtml unchanged.
		if (error == -3) {
			radio.lastBadHtml = buffer;
		} else if (error == -1) {
			radio.lastBadHtml = buffer;
		}
	}

	Radio106703StreamInfoListener(final Radio106703 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	final Radio106703 radio;
	final AudioItem item;
}
