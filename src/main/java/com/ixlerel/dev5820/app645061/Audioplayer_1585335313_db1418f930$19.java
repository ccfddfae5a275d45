/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be obtained;
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

final class Audioplayer_1585335313_db1418f930$19 implements Runnable {
	final Audioplayer_1585335313_db1418f930 this$0;

	Audioplayer_1585335313_db1418f930$19(Audioplayer_1585335313_db1418f930 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
