/*
 * Runnable that closes the getting-info and progress dialogs, then opens the track-info dialog
 * filled only from the item's title and description. Artist, album, year and shoutcast are set to
 * empty strings so no values from an earlier track stay on screen.
 */
package com.ixlerel.dev5820.app645061;

final class AssetErrorRunnable implements Runnable {
    final Audioplayer_1585261672_69c6957bfc player;
    final AudioItem item;

    AssetErrorRunnable(Audioplayer_1585261672_69c6957bfc audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available: shows the info dialog with only the title and
        // description.
        this.player.removeDialog(Audioplayer_1585261672_69c6957bfc.DIALOG_GETTING_TRACK_INFO);
        this.player.hideProgressDialog();
        this.player.prepareTrackInfoDialog();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        // Views are refreshed and showingTrackInfo is set before showDialog, so the dialog opens
        // with these values.
        this.player.refreshTrackInfoViews();
        this.player.showingTrackInfo = true;
        this.player.showDialog(Audioplayer_1585261672_69c6957bfc.DIALOG_TRACK_INFO);
    }
}
