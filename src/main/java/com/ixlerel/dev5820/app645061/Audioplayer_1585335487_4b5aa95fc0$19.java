/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.ixlerel.dev5820.app645061;

import android.widget.Toast;

final class Audioplayer_1585335487_4b5aa95fc0$19 implements Runnable {
	
	final Audioplayer_1585335487_4b5aa95fc0 owner;
	
	Audioplayer_1585335487_4b5aa95fc0$19(Audioplayer_1585335487_4b5aa95fc0 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
