/*
 * Receives the outcome of a StreamInfoTask2 lookup for one AudioItem on a Radio106764. A result
 * goes to Radio106764.showStreamInfo, and only error codes -3 or -1 record the URL in lastBadUrl.
 */
package com.mivorio.dev516441.app480089;

	final class Radio106764StreamInfoListener implements StreamInfoTask2.ResultListener {
		final Radio106764 radio;
		final AudioItem item;

		Radio106764StreamInfoListener(final Radio106764 radio, final AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onResult(final MediaResult result) {
			Radio106764.showStreamInfo(radio, item, result);
		}

		@Override
		public final void onError(final String url, final int reason) {
			if(reason == -3 || reason == -1)
				radio.lastBadUrl = url;
		}
	}
