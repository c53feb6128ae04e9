package com.ixlerel.dev380605.app968673;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the action bar, and calls the screen's
 * hooks once the window is set up (onToolbarSwatchReady) and once it is shown (onDelayedAdLoad).
 */
public abstract class AndromoActivity extends Activity {

    /** Whether a screen's parent screens exist in this app, so "up" can reach them. */
    public static class ParentHelper {
        /**
         * True as soon as one listed parent class can be loaded. A screen that is not an
         * AndromoActivity, or whose parents all fail to load, has no reachable parent.
         */
        public boolean isReachable(Activity activity, String theme) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException ignore) {
                    }
                }
            }
            return false;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // getActionBar is null when the theme has no action bar; then neither the up arrow nor
        // hiding applies.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow appears only when a parent screen exists to go back to.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // no swatch is taken from artwork here, and the toolbar keeps its theme color
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting to the decor view runs onDelayedAdLoad after onResume returns, not inside it.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    protected void onToolbarSwatchReady(int swatchColor, int overrideToolbarColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Subclasses that add items override this; the base only gives the menu to the platform's
     * handler.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * The framework keeps this object across a configuration change. Screens supply it through
     * onRetainCustomNonConfigurationInstance, and null keeps nothing.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
