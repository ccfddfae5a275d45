/*
 * Callback for a stream metadata fetch for one audio item: on success it passes the item and the
 * metadata to the player's showTrackInfo, and on error codes -3 or -1 it stores the returned text
 * in the player's lastBadHtml.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335455_d6340693fa$16 implements StreamMetadataFetcher.LoadCallback {
    final Audioplayer_1585335455_d6340693fa player;
    final AudioItem item;

    Audioplayer_1585335455_d6340693fa$16(Audioplayer_1585335455_d6340693fa audioplayer_1585335455_d6340693fa,
            AudioItem audioItem) {
        this.player = audioplayer_1585335455_d6340693fa;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata streamMetadata) {
        this.player.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Other error codes are ignored and leave the player unchanged.
        if (i == -3 || i == -1) {
            this.player.lastBadHtml = str;
        }
    }

}
