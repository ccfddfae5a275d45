/*
 * Runnable that shows the track info dialog for the captured AudioItem using only its title and
 * description. Artist, album, year and shoutcast are all left empty.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335472_06b8410ec6$18 implements Runnable {
    final /* synthetic */ AudioItem val$item;
    final /* synthetic */ Audioplayer_1585335472_06b8410ec6 this$0;

    Audioplayer_1585335472_06b8410ec6$18(Audioplayer_1585335472_06b8410ec6 audioplayer_1585335472_06b8410ec6, AudioItem audioItem) {
        this.this$0 = audioplayer_1585335472_06b8410ec6;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.releaseNoSong();
        // Here access$5500 runs before the fields are filled, while the track info callback runs
        // it after access$5100.
        Audioplayer_1585335472_06b8410ec6.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audioplayer_1585335472_06b8410ec6.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
