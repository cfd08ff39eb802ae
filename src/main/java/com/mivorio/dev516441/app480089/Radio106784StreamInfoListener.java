/*
 * Result listener that passes each MediaResult and the captured AudioItem to
 * Radio106784.showStreamInfo. On error, only codes -3 and -1 store the data in lastBadHtml.
 */
package com.mivorio.dev516441.app480089;

final class Radio106784StreamInfoListener implements StreamInfoTask2.ResultListener {

	final Radio106784 outer;
	final AudioItem item;
	
	Radio106784StreamInfoListener (Radio106784 aTarget, AudioItem aItem) {
		outer = aTarget;
		item = aItem;
	}

	@Override
	public final void onResult(MediaResult result) {
		Radio106784.showStreamInfo(outer, item, result);
	}

	@Override
	public final void onError(String errData, int errCode) {
		if ((errCode == -3) || (errCode == -1)) {
			outer.lastBadHtml = errData;
		}
	}

}
