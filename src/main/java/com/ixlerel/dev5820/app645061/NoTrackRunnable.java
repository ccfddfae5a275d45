package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

/**
 * Touches a dialog and shows a toast, so it has to run on the main thread.
 */
final class NoTrackRunnable implements Runnable {
    final Audioplayer_1585261672_69c6957bfc player;

    NoTrackRunnable(Audioplayer_1585261672_69c6957bfc audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and reports with a long toast (duration 1) that track info could not be
        // loaded.
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
    }
}
