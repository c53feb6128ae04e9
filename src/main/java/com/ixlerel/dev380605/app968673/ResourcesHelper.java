package com.ixlerel.dev380605.app968673;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and styles from the current theme.
 */
public final class ResourcesHelper {
    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows an attribute that points at another attribute down to the final
        // resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Resources read through the wrapper use themeRes layered over the theme of context.
     */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryColor(Context context) {
        return getColor(context, R.attr.colorPrimary);
    }

    /** The theme's secondary text color, or fallback when it has none. */
    public static int getSecondaryColor(Context context, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycled even when reading throws; the array must not be used afterwards.
            a.recycle();
        }
    }

    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // 0 when the theme does not set attr, which as a color is fully transparent.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
