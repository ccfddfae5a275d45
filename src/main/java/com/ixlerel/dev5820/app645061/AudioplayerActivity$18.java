package com.ixlerel.dev5820.app645061;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.player = audioplayer;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available: shows dialog 2 with only the title and
        // description.
        this.player.removeDialog(3);
        this.player.hideProgressDialog();
        // Here the dialog is prepared before the fields are filled, unlike the TrackInfoCallback
        // path.
        this.player.prepareTrackInfoDialog();
        this.player.trackInfoTitle = this.item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.item.description;
        this.player.refreshTrackInfoViews();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
