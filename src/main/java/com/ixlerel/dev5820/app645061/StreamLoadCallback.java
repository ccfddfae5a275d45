package com.ixlerel.dev5820.app645061;

/**
 * Shows stream metadata for the item once it loads.
 */
final class StreamLoadCallback implements StreamInfoTask.LoadCallback {
    final Audioplayer_1585261672_69c6957bfc player;
    final AudioItem item;

    StreamLoadCallback(Audioplayer_1585261672_69c6957bfc audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onLoad(StreamMetadata streamMetadata) {
        // The metadata is shown with the item this callback was made for.
        this.player.showTrackInfo(this.item, streamMetadata);
    }

    @Override
    public final void onError(String response, int responseCode) {
        // A page without the figures and an error answer keep the response text as lastBadHtml;
        // every other code is dropped.
        switch (responseCode) {
            case StreamInfoTask.NO_STATUS_PAGE:
            case StreamInfoTask.NOT_A_STATUS_PAGE:
                this.player.lastBadHtml = response;
                return;
            // Other codes leave lastBadHtml as it was.
            default:
                return;
        }
    }
}
