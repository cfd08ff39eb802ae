/*
 * Reads the app's label resource id, and turns such an id, or the package manager's label when
 * none is given, into text.
 */
package com.mivorio.dev516441.app480089;

import android.content.Context;

public class AppInfo {

	static int getAppNameResId(Context ctx) {
		return ctx.getApplicationInfo().labelRes;
	}

	static String getAppName(Context ctx, int token) {
		// Any token of zero or less falls back to loadLabel.
		return token > 0 ? ctx.getString(token)
				: ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
	}
}
