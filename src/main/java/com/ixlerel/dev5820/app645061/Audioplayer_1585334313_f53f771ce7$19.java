/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

final class Audioplayer_1585334313_f53f771ce7$19
implements Runnable
{
  final Audioplayer_1585334313_f53f771ce7 outer;

  Audioplayer_1585334313_f53f771ce7$19(Audioplayer_1585334313_f53f771ce7 outer)
  {
    super();
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
