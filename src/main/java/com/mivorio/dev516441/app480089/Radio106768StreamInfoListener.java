/*
 * Passes stream info outcomes on for Radio106768. A result goes to Radio106768.showStreamInfo with
 * the stored AudioItem, and an error of type -3 or -1 keeps its string in radio.lastBadUrl.
 */
package com.mivorio.dev516441.app480089;

final class Radio106768StreamInfoListener implements
		StreamInfoTask2.ResultListener {
	private final Radio106768 radio;
	private final AudioItem item;

	Radio106768StreamInfoListener(Radio106768 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(MediaResult result) {
		Radio106768.showStreamInfo(radio, this.item, result);
	}

	@Override
	public final void onError(String stream, int errorType) {
		if (errorType == -3 || errorType == -1) {
			// Other error types, such as -2, leave lastBadUrl unchanged.
			radio.lastBadUrl = stream;
		}
	}
	
}
