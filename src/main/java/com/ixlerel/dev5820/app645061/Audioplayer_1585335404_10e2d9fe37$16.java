/*
 * Passes stream metadata for one AudioItem to the activity's showTrackInfo and, for two specific
 * error codes, keeps the returned HTML in the activity's lastBadHtml.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335404_10e2d9fe37$16 implements StreamInfoTask.LoadCallback {
    final AudioItem item;
    final com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37 activity;

    Audioplayer_1585335404_10e2d9fe37$16(com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Any other code leaves lastBadHtml unchanged, so it keeps the HTML from the last matching
        // error.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }

    }
}
