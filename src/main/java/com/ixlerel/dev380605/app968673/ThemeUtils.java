package com.ixlerel.dev380605.app968673;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Layout choices a theme makes: useAdaptiveColumns lets grids fit their column count to the
 * screen.
 */
public final class ThemeUtils {
    public static boolean useAdaptiveColumns(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.useAdaptiveColumns});
        try {
            // False when the theme does not define useAdaptiveColumns.
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    public static int getScreenWidth(Context context) {
        // Width in pixels of the current display metrics, which change with orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
