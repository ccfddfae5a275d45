/*
 * Fills the outer activity's track-info fields for one item from a TrackInfo and then shows dialog
 * 2. The item's title and description are always used. Artist, album and year come from the
 * TrackInfo, or are blanked when it is null, and the Shoutcast field is always cleared.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585334313_f53f771ce7$17
implements TrackInfoCallback
{
  final Audioplayer_1585334313_f53f771ce7 outer;
  final AudioItem item;

  Audioplayer_1585334313_f53f771ce7$17(Audioplayer_1585334313_f53f771ce7 outer, AudioItem item)
  {
    super();
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and the old track info cleared before the new values are set, so no
    // field from an earlier track is left behind.
    outer.removeDialog(3);
    Audioplayer_1585334313_f53f771ce7.clearTrackInfo(outer);
    outer.trackInfoTitle = item.title;
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audioplayer_1585334313_f53f771ce7.refreshTrackInfoFields(outer);
    // The flag and the list refresh come after the fields are filled, and the dialog is shown
    // last.
    outer.showingTrackInfo = true;
    Audioplayer_1585334313_f53f771ce7.refreshList(outer);
    outer.showDialog(2);
  }
}
