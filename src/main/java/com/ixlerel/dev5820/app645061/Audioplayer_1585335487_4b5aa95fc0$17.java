/*
 * Receives fetched track info for an item: closes dialog 3, refills the owner's track-info fields
 * from the item plus artist, album and year, and opens dialog 2.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335487_4b5aa95fc0$17 implements TrackInfoCallback {
	
	final Audioplayer_1585335487_4b5aa95fc0 owner;
	final AudioItem item;
	
	Audioplayer_1585335487_4b5aa95fc0$17(Audioplayer_1585335487_4b5aa95fc0 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
	
		owner.resetTrackInfo();

		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// A null result still opens the dialog, with artist, album and year blank.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
				
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfo();
	
		owner.showingTrackInfo = true;
		owner.clearTrackInfoFields();
		owner.showDialog(2);
	}

}
