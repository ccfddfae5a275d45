package com.ixlerel.dev5820.app645061;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleMayWrap() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        LinearLayout row = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);

        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A long preference title");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertEquals("A long preference title", title.getText().toString());
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
