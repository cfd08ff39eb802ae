/*
 * Callback for one tag look-up; info is null when reading failed.
 */
package com.mivorio.dev516441.app480089;

public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
