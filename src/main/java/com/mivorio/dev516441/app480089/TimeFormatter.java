/*
 * Formats a duration for display.
 */
package com.mivorio.dev516441.app480089;

import java.util.Locale;

public class TimeFormatter {

	/*
	 * @return "m:ss", or "h:mm:ss" from one hour on
	 */
	static String format(int millis) {
		// Division truncates: 3,725,999 ms gives 3725 s, so "1:02:05"; 59,999 ms gives "0:59".
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
