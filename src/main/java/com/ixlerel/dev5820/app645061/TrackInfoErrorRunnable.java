/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
  final Audioplayer_1585335480_aeb6eca2f2 activity;

  TrackInfoErrorRunnable(Audioplayer_1585335480_aeb6eca2f2 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
