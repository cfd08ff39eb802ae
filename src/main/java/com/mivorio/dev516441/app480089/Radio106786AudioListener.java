package com.mivorio.dev516441.app480089;

/**
 * Passes a resolved stream result to the activity for this item.
 */
final class Radio106786AudioListener implements StreamInfoTask2.ResultListener {
	
	Radio106786AudioListener(Radio106786 activity, AudioItem ai) {
		owner = activity;
		item = ai;
	} // end of Radio106786AudioListener(Radio106786, AudioItem)

	@Override
	public final void onResult(MediaResult r) {
		Radio106786.showStreamInfo(owner, item, r);
	} // end of onItemResolved(MediaResult)
	@Override
	public final void onError(String html, int responseCode) {
		// Only response codes -3 and -1 keep the HTML on the activity; other codes are ignored.
		if (responseCode == -3 || responseCode == -1) owner.lastBadHtml = html;
	} // end of onError(String html, int responseCode)
	
	private final Radio106786 owner;
	private final AudioItem item;
	/* end of class Radio106786AudioListener */
}
