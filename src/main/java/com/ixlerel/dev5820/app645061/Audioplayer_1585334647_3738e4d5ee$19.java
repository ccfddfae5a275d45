/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

final class Audioplayer_1585334647_3738e4d5ee$19 implements Runnable {
    final Audioplayer_1585334647_3738e4d5ee owner;

    Audioplayer_1585334647_3738e4d5ee$19(Audioplayer_1585334647_3738e4d5ee parent)
    {
      owner = parent;
    }

    @Override
    public final void run()
    {
      owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
  }
