/*
 * A metadata-load callback bound to one audio item: on success it passes the player and item to
 * access$3300 with the metadata, and on error it keeps the message only for codes -3 and -1.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585334598_6fb7ae3ec3$16
		implements
		MetadataLoader.LoadCallback {

	final Audioplayer_1585334598_6fb7ae3ec3 this$0;
	final AudioItem val$a;

	Audioplayer_1585334598_6fb7ae3ec3$16(
			Audioplayer_1585334598_6fb7ae3ec3 final_audioplayer_1585334598_6fb7ae3ec3,
			AudioItem audioitem) {
		this$0 = final_audioplayer_1585334598_6fb7ae3ec3;
		val$a = audioitem;
	}

	public void onLoaded(StreamMetadata streammetadata) {
		Audioplayer_1585334598_6fb7ae3ec3.access$3300(this$0, val$a,
				streammetadata);
	}

	public void onError(String s, int i) {
		if (i == -3 || i == -1)
			this$0.lastErrorMessage = s;
	}
}
