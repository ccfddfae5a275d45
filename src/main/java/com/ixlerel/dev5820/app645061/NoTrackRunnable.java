package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

/**
 * Ends a track info request that got nothing. No info dialog opens, only the toast.
 */
final class NoTrackRunnable implements Runnable {
    final Audioplayer_1585261672_69c6957bfc player;

    NoTrackRunnable(Audioplayer_1585261672_69c6957bfc audioplayer) {
        this.player = audioplayer;
    }

    @Override
    public final void run() {
        // Removes the getting-info dialog and reports with a long toast that track info could not
        // be loaded.
        this.player.removeDialog(Audioplayer_1585261672_69c6957bfc.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
