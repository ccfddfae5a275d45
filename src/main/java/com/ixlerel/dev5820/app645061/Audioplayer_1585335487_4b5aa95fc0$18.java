/*
 * Shows track info for an item without fetched details: closes dialog 3, fills the owner's fields
 * from the item's title and description only, blanks the rest and opens dialog 2.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335487_4b5aa95fc0$18 implements Runnable {
	
	final Audioplayer_1585335487_4b5aa95fc0 owner;
	final AudioItem item;
	
	Audioplayer_1585335487_4b5aa95fc0$18(Audioplayer_1585335487_4b5aa95fc0 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
	
		owner.resetTrackInfo();
		// Fields are cleared here before they are set, whereas the callback variant clears them
		// after refreshTrackInfo.
		owner.clearTrackInfoFields();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";	
								
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.refreshTrackInfo();
	
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
