/*
 * Fills the outer instance's track info fields from an AudioItem and an optional TrackInfo, then
 * removes dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585334658_ec16b5e146$17 implements TrackInfoCallback
{
    final  Audioplayer_1585334658_ec16b5e146 this$0;
    final AudioItem audioItem;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        Audioplayer_1585334658_ec16b5e146.access$5300(this$0);
        this$0.trackInfoTitle = audioItem.title;
        // A null trackInfo leaves artist, album and year empty, while title and description always
        // come from the AudioItem; the shoutcast field is cleared either way.
        this$0.trackInfoArtist = ((trackInfo != null) ? trackInfo.artist : "");
        this$0.trackInfoAlbum = ((trackInfo != null) ? trackInfo.album : "");
        this$0.trackInfoYear = ((trackInfo != null) ? trackInfo.year : "");
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = audioItem.description;
        Audioplayer_1585334658_ec16b5e146.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audioplayer_1585334658_ec16b5e146.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audioplayer_1585334658_ec16b5e146$17(final Audioplayer_1585334658_ec16b5e146 this$0, final AudioItem audioItem)
    {
        this.this$0 = this$0;
        this.audioItem = audioItem;
    }
}
