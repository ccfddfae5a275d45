/*
 * Handles a tag-info result for one AudioItem by closing dialog 3, filling the activity's
 * track-info fields and opening dialog 2. Title and description always come from the item; artist,
 * album and year come from the tags, or are blanked when no tag info arrived, and the shoutcast
 * field is always cleared.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335404_10e2d9fe37$17 implements TrackInfoCallback {
    final AudioItem item;
    final com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37 activity;

    Audioplayer_1585335404_10e2d9fe37$17(com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTagInfo(TrackInfo tagInfo) {
        // Dialog 3 is removed rather than dismissed, so it is rebuilt the next time it is shown.
        this.activity.removeDialog(3);
        com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.resetTrackInfoViews(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        if (tagInfo != null) {
            this.activity.trackInfoArtist = tagInfo.artist;
            this.activity.trackInfoAlbum = tagInfo.album;
            this.activity.trackInfoYear = tagInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Views are refreshed only after every field is set, and prepareTrackInfoDialog runs after
        // that, just before showDialog(2).
        com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
