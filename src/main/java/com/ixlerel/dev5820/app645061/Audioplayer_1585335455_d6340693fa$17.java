/*
 * Applies a track-info lookup result for one item: it removes dialog 3 and the loading state,
 * fills the player's track-info fields, refreshes the view and then prepares and shows dialog 2.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335455_d6340693fa$17 implements TrackInfoCallback {
    final Audioplayer_1585335455_d6340693fa player;
    final AudioItem item;

    Audioplayer_1585335455_d6340693fa$17(Audioplayer_1585335455_d6340693fa audioplayer_1585335455_d6340693fa,
            AudioItem audioItem) {
        this.player = audioplayer_1585335455_d6340693fa;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        Audioplayer_1585335455_d6340693fa.hideLoadingState(this.player);
        // The title and description always come from the item; artist, album and year come from
        // the lookup and become empty strings when it returned null.
        this.player.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        // Always cleared, so a shoutcast value from an earlier display does not carry over.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        Audioplayer_1585335455_d6340693fa.refreshTrackInfoView(this.player);
        // The fields are filled and the view refreshed before the dialog is prepared and shown.
        this.player.showingTrackInfo = true;
        Audioplayer_1585335455_d6340693fa.prepareTrackInfoDialog(this.player);
        this.player.showDialog(2);
    }
}
