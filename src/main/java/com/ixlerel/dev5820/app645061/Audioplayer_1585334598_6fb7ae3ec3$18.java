/*
 * A Runnable fallback for one audio item that fills the player's track fields with only the item's
 * title and location and sets every other field empty. Unlike the track-info callback, it calls
 * access$5500 before setting the fields, and it still marks the info available before showing
 * dialog 2.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585334598_6fb7ae3ec3$18
		implements Runnable {

	final Audioplayer_1585334598_6fb7ae3ec3 this$0;
	final AudioItem val$a;

	Audioplayer_1585334598_6fb7ae3ec3$18(
			Audioplayer_1585334598_6fb7ae3ec3 final_audioplayer_1585334598_6fb7ae3ec3,
			AudioItem audioitem) {
		this$0 = final_audioplayer_1585334598_6fb7ae3ec3;
		val$a = audioitem;
	}

	public void run() {
		this$0.removeDialog(3);
		Audioplayer_1585334598_6fb7ae3ec3.access$5300(this$0);
		Audioplayer_1585334598_6fb7ae3ec3.access$5500(this$0);
		this$0.trackTitle = val$a.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackLocation = val$a.location;
		Audioplayer_1585334598_6fb7ae3ec3.access$5100(this$0);
		this$0.trackInfoAvailable = true;
		this$0.showDialog(2);
	}
}
