/*
 * Closes dialog 3 and shows a toast with the unable_to_get_track_info text.
 */
package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

final class Audioplayer_1585335404_10e2d9fe37$19 implements Runnable {
    final com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37 activity;

    Audioplayer_1585335404_10e2d9fe37$19(com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
