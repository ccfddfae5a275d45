package com.ixlerel.dev5820.app645061;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ads, and the screen's ad
 * layout stays empty.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
