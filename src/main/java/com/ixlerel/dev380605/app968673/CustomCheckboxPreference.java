/*
 * Checkbox preference that lets its title wrap over several lines. After the standard binding it
 * looks up the platform title view and turns off single-line mode, leaving all other behavior to
 * CheckBoxPreference.
 */
package com.ixlerel.dev380605.app968673;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Custom checkbox preference that supports multi-line title text
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * Forwards the style resource to the four-argument superclass constructor. The lint
     * suppression covers its newer API level.
     */
    @SuppressLint("InlinedApi")
    public CustomCheckboxPreference(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The lookup returns null for a layout without android.R.id.title, and the title is then
        // left as bound.
        final TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(false);
        }
    }
}
