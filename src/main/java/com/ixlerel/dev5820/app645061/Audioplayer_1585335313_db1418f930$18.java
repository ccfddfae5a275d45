/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, clearing
 * artist, album, year and shoutcast. Unlike the metadata callback, it calls resetTrackInfoView
 * before setting the fields and updating the view.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335313_db1418f930$18 implements Runnable {
	final Audioplayer_1585335313_db1418f930 this$0;
	final AudioItem val$item;

	Audioplayer_1585335313_db1418f930$18(Audioplayer_1585335313_db1418f930 activity,
			AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.stopRefreshAnimation();
		this.this$0.resetTrackInfoView();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoView();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
