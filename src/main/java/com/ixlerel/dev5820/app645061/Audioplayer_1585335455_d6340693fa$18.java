/*
 * Shows the track-info dialog for one item using only its title and description, after removing
 * dialog 3 and the loading state, and clears the artist, album, year and shoutcast fields.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335455_d6340693fa$18 implements Runnable {
    final Audioplayer_1585335455_d6340693fa player;
    final AudioItem item;

    Audioplayer_1585335455_d6340693fa$18(Audioplayer_1585335455_d6340693fa audioplayer_1585335455_d6340693fa, AudioItem audioItem) {
        this.player = audioplayer_1585335455_d6340693fa;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Audioplayer_1585335455_d6340693fa.hideLoadingState(this.player);
        // Here the dialog is prepared before the fields are filled; only refreshTrackInfoView and
        // showDialog come after them.
        Audioplayer_1585335455_d6340693fa.prepareTrackInfoDialog(this.player);
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        Audioplayer_1585335455_d6340693fa.refreshTrackInfoView(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
