package com.ixlerel.dev5820.app645061;

import android.content.Context;

/**
 * The app's name.
 */
final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's name: its label. */
    static int getName(Context context) {
        int labelId = context.getApplicationInfo().labelRes;
        // labelRes is 0 when the label is a literal string rather than a resource. Then app_name
        // stands in.
        return labelId != 0 ? labelId : R.string.app_name;
    }

    /** The name in the given string resource, or the app's name for -1. */
    static String getName(Context context, int nameId) {
        return context.getString(nameId != -1 ? nameId : getName(context));
    }
}
