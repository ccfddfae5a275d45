/*
 * Checkbox preference whose bound title TextView is switched to multi-line, so long titles wrap
 * instead of being held to one line; the constructors only pass through to CheckBoxPreference.
 */
package com.ixlerel.dev5820.app645061;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looks up the standard title view; the null check skips layouts that lack that id.
        final TextView tv = (TextView) holder.findViewById(android.R.id.title);
        if (tv != null) tv.setSingleLine(false);
    }

}
