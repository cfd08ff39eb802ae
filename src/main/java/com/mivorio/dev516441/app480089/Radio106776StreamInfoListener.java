/*
 * Result listener that sends each MediaResult and its AudioItem to Radio106776.showStreamInfo. On
 * error it only records the message in mLastBad7Html, and only for the two codes checked. For
 * example, code -2 leaves mLastBad7Html as it was, while -1 overwrites it.
 */
package com.mivorio.dev516441.app480089;

final class Radio106776StreamInfoListener implements StreamInfoTask2.ResultListener {

	final Radio106776 radio;
	final AudioItem audioItem;

	Radio106776StreamInfoListener(Radio106776 radio, AudioItem audioItem) {
		super();
		this.radio = radio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(MediaResult mediaResult) {
		Radio106776.showStreamInfo(radio, audioItem, mediaResult);
	}

	@Override
	public final void onError(String errorMessage, int resultCode) {
		// keep the message only for result codes -3 and -1
		if (resultCode == -3 
				|| resultCode == -1) {
			radio.mLastBad7Html = errorMessage;
		}
	}

}
