/*
 * Stand-in for the ad service: shows no ad. The ad layout is hidden so it takes no room.
 */
package com.ixlerel.dev380605.app968673;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
