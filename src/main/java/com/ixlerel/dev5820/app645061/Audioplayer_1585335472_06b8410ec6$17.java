/*
 * Callback that shows the track info dialog for the captured AudioItem. It removes dialog 3, calls
 * releaseNoSong, fills the player's trackInfo fields from the item and the result, and then sets
 * showingTrackInfo and shows dialog 2.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335472_06b8410ec6$17 implements TrackInfoCallback {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1585335472_06b8410ec6 this$0;

    Audioplayer_1585335472_06b8410ec6$17(Audioplayer_1585335472_06b8410ec6 audioplayer_1585335472_06b8410ec6, AudioItem audioItem) {
        this.this$0 = audioplayer_1585335472_06b8410ec6;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.releaseNoSong();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths, whether or not a result arrived.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // access$5100 runs after all fields are filled, and access$5500 runs after
        // showingTrackInfo is set.
        Audioplayer_1585335472_06b8410ec6.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audioplayer_1585335472_06b8410ec6.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
