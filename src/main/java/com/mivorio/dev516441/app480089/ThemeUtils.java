/*
 * Reads theme attributes: resource ids from a context's theme, and colours from a context wrapped
 * with ContextThemeWrapper.
 */
package com.mivorio.dev516441.app480089;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {

	static int getThemeResId(Context ctx, int attr) {
		TypedValue value = new TypedValue();
		// Returns 0 when the theme does not define attr.
		return ctx.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static Context getThemedContext(Context ctx, int themeRes) {
		return new ContextThemeWrapper(ctx, themeRes);
	}

	static int getTextColor(Context themed) {
		// Falls back to opaque white when textColorPrimary is unset.
		return getColor(themed, android.R.attr.textColorPrimary, 0xffffffff);
	}

	static int getAccentColor(Context themed, int baseColor) {
		// Unlike the text colour, the fallback here is the caller's baseColor.
		return getColor(themed, android.R.attr.colorAccent, baseColor);
	}

	private static int getColor(Context themed, int attr, int defaultColor) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, defaultColor);
		a.recycle();
		return color;
	}
}
