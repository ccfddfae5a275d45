/*
 * Handles the result of a stream metadata lookup for one AudioItem: on success it passes the
 * metadata to the owner's showTrackInfo, and error codes -3 and -1 store the message in the
 * owner's lastBadHtml while all other codes are ignored.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335415_adb0415f9c$16 implements StreamMetadataLoader.LoadCallback {
    final Audioplayer_1585335415_adb0415f9c owner;
    final AudioItem item;

    Audioplayer_1585335415_adb0415f9c$16(Audioplayer_1585335415_adb0415f9c audioplayer, AudioItem audioItem) {
        this.owner = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata metaData) {
        this.owner.showTrackInfo(this.item, metaData);
    }

    @Override
    public final void onError(String message, int errorId) {
        if (errorId == -3 || errorId == -1) {
            this.owner.lastBadHtml = message;
        }
    }
}
