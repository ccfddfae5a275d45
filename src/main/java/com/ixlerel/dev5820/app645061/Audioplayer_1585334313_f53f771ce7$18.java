/*
 * Shows dialog 2 for one item using only its title and description. Dialog 3 is removed first and
 * the old track info is cleared, the list is refreshed, and the artist, album, year and Shoutcast
 * fields are set empty.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585334313_f53f771ce7$18
implements Runnable
{
  final Audioplayer_1585334313_f53f771ce7 outer;
  final AudioItem item;

  Audioplayer_1585334313_f53f771ce7$18(Audioplayer_1585334313_f53f771ce7 outer, AudioItem item)
  {
    super();
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audioplayer_1585334313_f53f771ce7.clearTrackInfo(outer);
    // Unlike the TrackInfo callback, the list is refreshed before the fields are filled and before
    // showingTrackInfo is set.
    Audioplayer_1585334313_f53f771ce7.refreshList(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audioplayer_1585334313_f53f771ce7.refreshTrackInfoFields(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
