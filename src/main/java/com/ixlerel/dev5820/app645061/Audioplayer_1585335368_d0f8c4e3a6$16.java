/*
 * Callback for one stream metadata lookup about a given item: a result is passed with the item to
 * the outer player's showTrackInfo, and on error the returned html is kept only for status codes
 * -3 and -1.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335368_d0f8c4e3a6$16 implements StreamMetadataLoader.LoadCallback {
    final Audioplayer_1585335368_d0f8c4e3a6 outer;
    final AudioItem item;

    Audioplayer_1585335368_d0f8c4e3a6$16(Audioplayer_1585335368_d0f8c4e3a6 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(StreamMetadata result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Any other status code is ignored, and lastBadHtml keeps its previous value.
        if (statusCode == -3 || statusCode == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
