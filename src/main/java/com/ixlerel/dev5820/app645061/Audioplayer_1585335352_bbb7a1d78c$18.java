/*
 * Shows the track-info dialog for an item using only its own title and description. Artist, album,
 * year and Shoutcast text are left blank.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335352_bbb7a1d78c$18
  implements Runnable
{

  final AudioItem item;

  final Audioplayer_1585335352_bbb7a1d78c this$0;

  @Override
  public final void run()
  {
    // The fields are cleared with resetTrackInfo before the item's values are written. The views
    // are updated only after that, and then dialog 2 is shown.
    this$0.removeDialog(3);
    Audioplayer_1585335352_bbb7a1d78c.resetTrackInfo(this$0);
    Audioplayer_1585335352_bbb7a1d78c.prepareTrackInfoDialog(this$0);
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    Audioplayer_1585335352_bbb7a1d78c.updateTrackInfoViews(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  Audioplayer_1585335352_bbb7a1d78c$18(Audioplayer_1585335352_bbb7a1d78c audioplayer_1585335352_bbb7a1d78c,
      AudioItem audioItem)
  {
    this$0 = audioplayer_1585335352_bbb7a1d78c;
    item = audioItem;
  }
}
