/*
 * Relays Shoutcast fetch results to the owning player: metadata is shown for the captured item,
 * and error codes -1 and -3 keep the returned HTML in owner.lastBadHtml.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335487_4b5aa95fc0$16 implements ShoutcastFetchTask.LoadCallback {
	
	final Audioplayer_1585335487_4b5aa95fc0 owner;
	final AudioItem item;
	
	Audioplayer_1585335487_4b5aa95fc0$16(Audioplayer_1585335487_4b5aa95fc0 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata sm) {
		owner.showTrackInfo(item, sm);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Other error codes are dropped.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}

}
