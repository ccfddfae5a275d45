package com.ixlerel.dev5820.app645061;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Theme and layout settings of the app's screens.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Whether grids grow their column count to fit the desired width: the "auto_fit_grid" setting,
     * on unless turned off.
     */
    static boolean isAutoFitEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_fit_grid", true);
    }

    /**
     * The desired width of a grid's minimum columns together, in pixels.
     */
    static int getDesiredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.desired_grid_width);
    }
}
