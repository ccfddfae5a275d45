/*
 * A track-info callback for one audio item that removes dialog 3 and calls access$5300. It fills
 * the player's track fields, taking the title and location from the item and the artist, album and
 * genre from the info. It then calls access$5100, marks the track info available, calls
 * access$5500, and shows dialog 2.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585334598_6fb7ae3ec3$17
		implements
		TrackInfoCallback {

	final Audioplayer_1585334598_6fb7ae3ec3 this$0;
	final AudioItem val$a;

	Audioplayer_1585334598_6fb7ae3ec3$17(
			Audioplayer_1585334598_6fb7ae3ec3 final_audioplayer_1585334598_6fb7ae3ec3,
			AudioItem audioitem) {
		this$0 = final_audioplayer_1585334598_6fb7ae3ec3;
		val$a = audioitem;
	}

	public void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Audioplayer_1585334598_6fb7ae3ec3.access$5300(this$0);
		this$0.trackTitle = val$a.title;
		// With null info, the artist, album and genre are set to empty strings, so the dialog does
		// not show values kept from an earlier track.
		if (trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackGenre = trackinfo.genre;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackLocation = val$a.location;
		Audioplayer_1585334598_6fb7ae3ec3.access$5100(this$0);
		this$0.trackInfoAvailable = true;
		Audioplayer_1585334598_6fb7ae3ec3.access$5500(this$0);
		this$0.showDialog(2);
	}
}
