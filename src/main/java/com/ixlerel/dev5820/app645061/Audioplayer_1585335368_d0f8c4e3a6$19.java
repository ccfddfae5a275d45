/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

final class Audioplayer_1585335368_d0f8c4e3a6$19 implements Runnable {
    final Audioplayer_1585335368_d0f8c4e3a6 outer;

    Audioplayer_1585335368_d0f8c4e3a6$19(Audioplayer_1585335368_d0f8c4e3a6 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
