/*
 * Runnable that shows track info for an item when no lookup result is available: it closes dialog
 * 3, takes title and description from the item, blanks the other fields and then shows dialog 2.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335368_d0f8c4e3a6$18 implements Runnable {
    final Audioplayer_1585335368_d0f8c4e3a6 outer;
    final AudioItem item;

    Audioplayer_1585335368_d0f8c4e3a6$18(Audioplayer_1585335368_d0f8c4e3a6 outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.setTrackInfoVisibility();
        this.outer.setPlayerScrollMode();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateControls();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
