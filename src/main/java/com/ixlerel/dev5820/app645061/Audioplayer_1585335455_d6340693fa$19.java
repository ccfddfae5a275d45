/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

final class Audioplayer_1585335455_d6340693fa$19 implements Runnable {
    final Audioplayer_1585335455_d6340693fa player;

    Audioplayer_1585335455_d6340693fa$19(Audioplayer_1585335455_d6340693fa audioplayer_1585335455_d6340693fa) {
        this.player = audioplayer_1585335455_d6340693fa;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
