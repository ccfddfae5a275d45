/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

final class Audioplayer_1585334658_ec16b5e146$19 implements Runnable
{
    final Audioplayer_1585334658_ec16b5e146 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1585334658_ec16b5e146$19(final Audioplayer_1585334658_ec16b5e146 this$0)
    {
        this.this$0 = this$0;
    }
}
