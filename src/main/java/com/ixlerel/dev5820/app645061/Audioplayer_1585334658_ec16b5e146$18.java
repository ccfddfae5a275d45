/*
 * Shows track info with only the AudioItem's title and description, blanking artist, album, year
 * and shoutcast before showing dialog 2.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585334658_ec16b5e146$18 implements Runnable
{
    final  Audioplayer_1585334658_ec16b5e146 this$0;
    final AudioItem audioItem;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1585334658_ec16b5e146.access$5300(this$0);
        // Unlike the TrackInfo callback, access$5500 runs here before the fields are set rather
        // than after access$5100.
        Audioplayer_1585334658_ec16b5e146.access$5500(this$0);
        this$0.trackInfoTitle = audioItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        Audioplayer_1585334658_ec16b5e146.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audioplayer_1585334658_ec16b5e146$18(final Audioplayer_1585334658_ec16b5e146 this$0, final AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }
}
