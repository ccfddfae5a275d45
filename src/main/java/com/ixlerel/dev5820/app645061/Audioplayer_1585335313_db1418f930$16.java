/*
 * Callback that passes a loaded TrackInfo for one AudioItem to the activity's showTrackInfoDialog;
 * on error codes -3 or -1 it stores the error string in lastBadHtml, and it ignores all other
 * codes.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335313_db1418f930$16 implements TrackInfoLoader.Callback {
	final Audioplayer_1585335313_db1418f930 this$0;
	final AudioItem val$item;

	Audioplayer_1585335313_db1418f930$16(Audioplayer_1585335313_db1418f930 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		this.this$0.showTrackInfoDialog(this.val$item, trackInfo);
	}

	@Override
	public final void onError(String error, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1)) {
			this.this$0.lastBadHtml = error;
		}
	}
}
