/*
 * Passes a stream-info result, together with its track, to Radio106308.showStreamInfo. For error
 * types -3 and -1 it keeps the returned HTML in lastBadHtml, and it ignores other errors.
 */
package com.mivorio.dev516441.app480089;

final class Radio106308StreamInfoListener implements StreamInfoTask2.ResultListener {
	final AudioItem track;
	final Radio106308 radio;

	Radio106308StreamInfoListener(Radio106308 radioparam, AudioItem audioitem) {
		radio = radioparam;
		track = audioitem;
	}

	@Override
	public final void onResult(MediaResult streaminfo) {
		Radio106308.showStreamInfo(radio, track, streaminfo);
	}

	@Override
	public final void onError(String html, int errorType) {
		if (errorType == -3 || errorType == -1) {
			radio.lastBadHtml = html;
		}
	}
}
