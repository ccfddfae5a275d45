/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

final class Audioplayer_1585335472_06b8410ec6$19 implements Runnable {
    final /* synthetic */ Audioplayer_1585335472_06b8410ec6 this$0;

    Audioplayer_1585335472_06b8410ec6$19(Audioplayer_1585335472_06b8410ec6 audioplayer_1585335472_06b8410ec6) {
        this.this$0 = audioplayer_1585335472_06b8410ec6;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
