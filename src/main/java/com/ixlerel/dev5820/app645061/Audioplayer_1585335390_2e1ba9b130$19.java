/*
 * Closes dialog 3 and shows the unable_to_get_track_info string to the user in a long toast.
 */
package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

final class Audioplayer_1585335390_2e1ba9b130$19 implements Runnable {
    // Reference to the audioplayer.
    final Audioplayer_1585335390_2e1ba9b130 audioplayer;

    Audioplayer_1585335390_2e1ba9b130$19(
            final Audioplayer_1585335390_2e1ba9b130 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, as in the success paths of $17 and $18.
        audioplayer.removeDialog(3);
        Toast toast = Toast.makeText(
                audioplayer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
