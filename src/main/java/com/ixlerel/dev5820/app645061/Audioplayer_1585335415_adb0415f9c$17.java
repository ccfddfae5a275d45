/*
 * Fills the owner's track-info fields for one AudioItem, then shows dialog 2 after removing dialog
 * 3 and the spinner. Title and description come from the item, while artist, album and year come
 * from the TrackInfo, or are blank when it is null; the shoutcast field is always blank.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335415_adb0415f9c$17 implements TrackInfoCallback {
    final Audioplayer_1585335415_adb0415f9c owner;
    final AudioItem item;

    Audioplayer_1585335415_adb0415f9c$17(Audioplayer_1585335415_adb0415f9c audioplayer, AudioItem audioItem) {
        this.owner = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.hideRefreshSpinner();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Every field is assigned before updateTrackInfoViews so the views show this item's
        // values.
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.refreshTrackInfoState();
        this.owner.showDialog(2);
    }
}
