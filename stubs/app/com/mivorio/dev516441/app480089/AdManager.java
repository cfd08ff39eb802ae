// Stand-in for the ad service, shows no ads.
package com.mivorio.dev516441.app480089;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {

	static void loadAd(Activity activity, LinearLayout container) {
	}

	static void reset() {
	}
}
