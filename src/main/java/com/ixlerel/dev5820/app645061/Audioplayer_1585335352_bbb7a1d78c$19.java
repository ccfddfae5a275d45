/*
 * Closes dialog 3 and shows the unable-to-get-track-info message as a toast.
 */
package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

final class Audioplayer_1585335352_bbb7a1d78c$19
  implements Runnable
{

  final Audioplayer_1585335352_bbb7a1d78c this$0;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Android's Toast treats duration 1 as its long display length.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  Audioplayer_1585335352_bbb7a1d78c$19(Audioplayer_1585335352_bbb7a1d78c audioplayer_1585335352_bbb7a1d78c)
  {
    this$0 = audioplayer_1585335352_bbb7a1d78c;
  }
}
