package com.mivorio.dev516441.app480089;

	final class Radio106764Closure15 implements StreamInfoTask2.ResultListener {
		final Radio106764 radio;
		final AudioItem item;

		Radio106764Closure15(final Radio106764 radio, final AudioItem item) {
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
