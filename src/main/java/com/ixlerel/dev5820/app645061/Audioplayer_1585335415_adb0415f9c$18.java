/*
 * Shows dialog 2 for an AudioItem using only its title and description, blanking artist, album,
 * year and shoutcast, after dismissing dialog 3 and the spinner.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335415_adb0415f9c$18 implements Runnable {
    final Audioplayer_1585335415_adb0415f9c owner;
    final AudioItem item;

    Audioplayer_1585335415_adb0415f9c$18(Audioplayer_1585335415_adb0415f9c audioplayer, AudioItem audioItem) {
        this.owner = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideRefreshSpinner();
        // Here the state refresh runs before the fields are assigned and before showingTrackInfo
        // becomes true.
        this.owner.refreshTrackInfoState();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
