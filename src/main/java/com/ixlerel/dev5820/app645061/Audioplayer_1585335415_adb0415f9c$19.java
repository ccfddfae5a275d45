/*
 * Dismisses dialog 3 and shows a toast saying the track info could not be retrieved.
 */
package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

final class Audioplayer_1585335415_adb0415f9c$19 implements Runnable {
    final Audioplayer_1585335415_adb0415f9c owner;

    Audioplayer_1585335415_adb0415f9c$19(Audioplayer_1585335415_adb0415f9c audioplayer) {
        this.owner = audioplayer;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
