/*
 * Routes stream info outcomes for Radio106772. A result goes to Radio106772.showStreamInfo with
 * the stored AudioItem, and an error message is saved in radio.lastBadHtml for codes -3 and -1.
 */
package com.mivorio.dev516441.app480089;

final class Radio106772StreamInfoListener implements StreamInfoTask2.ResultListener {
	Radio106772StreamInfoListener(Radio106772 radio, AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
	}

	final Radio106772 radio;
	final AudioItem audioItem;

	@Override
	public final void onResult(MediaResult mediaResult) {
		Radio106772.showStreamInfo(radio, audioItem, mediaResult);
	}

	@Override
	public final void onError(String message, int code) {
        // A later matching error replaces the saved message. Other codes, such as -2, leave it
        // unchanged.
        if(code == -3 || code == -1)
            radio.lastBadHtml = message;
	}

}
