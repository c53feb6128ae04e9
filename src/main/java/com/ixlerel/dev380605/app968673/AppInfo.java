package com.ixlerel.dev380605.app968673;

import android.content.Context;

/**
 * The app's name: the index is the string resource of the application label.
 */
public final class AppInfo {
    /**
     * 0 when the label is a literal string, not a string resource.
     */
    public static int getAppNameIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int index) {
        // Index 0 means there is no label resource, so the label comes from the package manager.
        if (index > 0) {
            return context.getString(index);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
