package com.ixlerel.dev5820.app645061;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// xhdpi: the desired grid width of 400dp is 800 px
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ColumnGridLayoutManagerTest {

    private RecyclerView wideList(int minSpanCount) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, minSpanCount));
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(1080, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private int spanCountOnAWideList(int minSpanCount) {
        return ((GridLayoutManager) wideList(minSpanCount).getLayoutManager()).getSpanCount();
    }

    @Test
    public void autoFitPicksTheColumnCountNearestTheDesiredWidth() {
        // 800 px over 2 columns asks for 400 px columns: 1080 / 3 = 360 is the nearest
        assertEquals(3, spanCountOnAWideList(2));
    }

    @Test
    public void keepsTheGivenCountWhenAutoFitIsOff() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("auto_fit_grid", false).commit();
        assertEquals(2, spanCountOnAWideList(2));
    }

    @Test
    public void aListAttachedAgainKeepsItsColumnCount() {
        RecyclerView list = wideList(2);
        ViewGroup root = (ViewGroup) list.getParent();
        root.removeView(list);
        root.addView(list, new FrameLayout.LayoutParams(1080, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
