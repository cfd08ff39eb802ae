/*
 * Reads the "player_type" preference as a PlayerType, defaulting to STREAM; a stored name outside
 * the enum throws IllegalArgumentException.
 */
package com.mivorio.dev516441.app480089;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
	}
}
