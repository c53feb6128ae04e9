/*
 * Stand-in for the support library's MenuItemCompat under the obfuscated name the app calls:
 * b starts the refresh spinner by expanding the item's action view, a stops it by collapsing it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
