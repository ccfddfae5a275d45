/*
 * Shows dialog 2 with only the item's title and description after closing dialog 3, clearing the
 * artist, album, year and shoutcast fields.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335404_10e2d9fe37$18 implements Runnable {
    final AudioItem item;
    final com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37 activity;

    Audioplayer_1585335404_10e2d9fe37$18(com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.resetTrackInfoViews(this.activity);
        // Unlike the tag-info callback, the dialog is prepared here before the fields are filled
        // in; the views are refreshed afterwards.
        com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.updateTrackInfoViews(this.activity);
        // Set before showDialog(2), as in the tag-info callback.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
