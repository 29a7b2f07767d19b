package com.mivorio.dev637484.app628912;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from theme attributes. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The colour a theme attribute such as R.attr.colorPrimary holds. */
	public static int getAttrColor(Context context, int attrResId) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attrResId });
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** The resource id a theme attribute holds, or 0 if the theme does not set it. */
	public static int resolveResourceId(Context context, int attrResId) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attrResId, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context createThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's android:textColorPrimary. */
	public static int getPrimaryTextColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** The theme's android:textColorSecondary, or fallback when the theme does not set it. */
	public static int getSecondaryTextColor(Context themed, int fallback) {
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		try {
			return a.getColor(0, fallback);
		} finally {
			a.recycle();
		}
	}
}
