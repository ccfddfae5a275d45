package com.ixlerel.dev5820.app645061;

/**
 * Fills the info dialog from the tags read for the item. A null result means none could be read.
 */
final class TrackLoadCallback implements TrackInfoCallback {
    final Audioplayer_1585261672_69c6957bfc player;
    final AudioItem item;

    TrackLoadCallback(Audioplayer_1585261672_69c6957bfc audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The getting-info dialog is removed and the progress dialog hidden before the info dialog
        // opens.
        this.player.removeDialog(Audioplayer_1585261672_69c6957bfc.DIALOG_GETTING_TRACK_INFO);
        this.player.hideProgressDialog();
        // The title always comes from the item, never from the tags.
        this.player.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of leaving the values from an
        // earlier track.
        if (trackInfo != null) {
            this.player.trackInfoArtist = trackInfo.artist;
            this.player.trackInfoAlbum = trackInfo.album;
            this.player.trackInfoYear = trackInfo.year;
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        // Shoutcast text is always cleared because this path is for track info, not stream
        // metadata.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.refreshTrackInfoViews();
        // The views are refreshed and the flag set before the info dialog is shown, so it opens
        // with current values.
        this.player.showingTrackInfo = true;
        // Here the dialog is prepared after the fields are filled, unlike the AssetErrorRunnable
        // path.
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(Audioplayer_1585261672_69c6957bfc.DIALOG_TRACK_INFO);
    }
}
