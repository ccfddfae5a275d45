/*
 * Fills the outer player's track-info fields from a lookup result and the item's own title and
 * description, then closes dialog 3 and shows dialog 2. A null result leaves artist, album and
 * year blank.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335368_d0f8c4e3a6$17 implements TrackInfoCallback {
    final Audioplayer_1585335368_d0f8c4e3a6 outer;
    final AudioItem item;

    Audioplayer_1585335368_d0f8c4e3a6$17(Audioplayer_1585335368_d0f8c4e3a6 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        this.outer.setTrackInfoVisibility();
        this.outer.trackInfoTitle = this.item.title;
        if (info != null) {
            this.outer.trackInfoArtist = info.artist;
            this.outer.trackInfoAlbum = info.album;
            this.outer.trackInfoYear = info.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The fields are filled before updateControls and showDialog, so the controls and dialog
        // read the new values, not the previous track's.
        this.outer.updateControls();
        this.outer.showingTrackInfo = true;
        this.outer.setPlayerScrollMode();
        this.outer.showDialog(2);
    }
}
