/*
 * Fills the activity's track info from a TrackInfo result together with the item's title and
 * description, then swaps dialog 3 for dialog 2.
 */
package com.ixlerel.dev5820.app645061;

final class TrackInfoCallbackListener implements TrackInfoCallback {
  final Audioplayer_1585335480_aeb6eca2f2 activity;
  final AudioItem item;

  TrackInfoCallbackListener(Audioplayer_1585335480_aeb6eca2f2 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackInfoTitle = item.title;
    // With a null result, artist, album and year become empty strings rather than null.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.prepareTrackInfo();
    activity.showingTrackInfo = true;
    // Runs after the fields are set and prepared, so the dialog shows the new values.
    activity.updateTrackInfoDialog();
    activity.showDialog(2);
  }
}
