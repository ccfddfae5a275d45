package com.ixlerel.dev5820.app645061;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.preference.PreferenceManager;
import android.util.TypedValue;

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

    /** The style that the theme attribute names, or 0. */
    static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour of the theme attribute, or 0 when the theme has none. */
    static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr);
    }

    /** The style's primary and accent colours; 0 where it has none. */
    static int[] getThemeColors(Context context, int themeId) {
        // A new theme, so applying the style leaves the context's own theme untouched.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        // Index 0 holds the primary colour and index 1 the accent; getPrimaryColor and
        // getSecondaryColor rely on this order.
        return new int[]{color(theme, R.attr.colorPrimary), color(theme, R.attr.colorAccent)};
    }

    static int getPrimaryColor(int[] themeColors) {
        return themeColors[0];
    }

    /** The accent colour, or the given primary colour when the style has none. */
    static int getSecondaryColor(int[] themeColors, int primary) {
        // An accent that really is 0 (fully transparent) looks the same as no accent, so it is
        // replaced too.
        return themeColors[1] != 0 ? themeColors[1] : primary;
    }

    /**
     * value.data is a colour only for colour attributes; attributes of other kinds return their
     * raw data.
     */
    private static int color(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(attr, value, true) ? value.data : 0;
    }
}
