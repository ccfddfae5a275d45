/*
 * Receives track metadata for one AudioItem, fills the activity's track info fields and then shows
 * dialog 2 after removing dialog 3. Title and description always come from the item; artist, album
 * and year come from the metadata, or are empty strings when it is null. The view is updated from
 * the fields before resetTrackInfoView runs and the dialog is shown.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335313_db1418f930$17 implements TrackMetadataCallback {
	final Audioplayer_1585335313_db1418f930 this$0;
	final AudioItem val$item;

	Audioplayer_1585335313_db1418f930$17(Audioplayer_1585335313_db1418f930 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.stopRefreshAnimation();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.updateTrackInfoView();
		this.this$0.showingTrackInfo = true;
		this.this$0.resetTrackInfoView();
		this.this$0.showDialog(2);
	}
}
