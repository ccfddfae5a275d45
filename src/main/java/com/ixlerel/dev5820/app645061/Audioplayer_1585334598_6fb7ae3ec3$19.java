/*
 * A Runnable that removes dialog 3 and shows a long toast saying that the track info could not be
 * obtained.
 */
package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

final class Audioplayer_1585334598_6fb7ae3ec3$19
		implements Runnable {

	final Audioplayer_1585334598_6fb7ae3ec3 this$0;

	Audioplayer_1585334598_6fb7ae3ec3$19(
			Audioplayer_1585334598_6fb7ae3ec3 final_audioplayer_1585334598_6fb7ae3ec3) {
		this$0 = final_audioplayer_1585334598_6fb7ae3ec3;
	}

	public void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
