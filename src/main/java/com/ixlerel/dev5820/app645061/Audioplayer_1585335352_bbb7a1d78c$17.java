/*
 * Fills the player's track-info fields when a track lookup finishes, then closes dialog 3 and
 * opens dialog 2.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335352_bbb7a1d78c$17
  implements TrackInfoCallback
{

  final AudioItem item;

  final Audioplayer_1585335352_bbb7a1d78c this$0;

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    this$0.removeDialog(3);
    Audioplayer_1585335352_bbb7a1d78c.resetTrackInfo(this$0);
    // The title and description always come from the item. Artist, album and year come from the
    // lookup, or are blank when it returned null.
    this$0.trackInfoTitle = item.title;
    if (trackinfo != null)
    {
      this$0.trackInfoArtist = trackinfo.artist;
      this$0.trackInfoAlbum = trackinfo.album;
      this$0.trackInfoYear = trackinfo.year;
    } else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    // The views are refreshed only after every field is set, so they show the new values.
    Audioplayer_1585335352_bbb7a1d78c.updateTrackInfoViews(this$0);
    this$0.showingTrackInfo = true;
    Audioplayer_1585335352_bbb7a1d78c.prepareTrackInfoDialog(this$0);
    this$0.showDialog(2);
  }

  Audioplayer_1585335352_bbb7a1d78c$17(Audioplayer_1585335352_bbb7a1d78c audioplayer_1585335352_bbb7a1d78c,
      AudioItem audioItem)
  {
    this$0 = audioplayer_1585335352_bbb7a1d78c;
    item = audioItem;
  }
}
