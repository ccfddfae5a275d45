/*
 * Fills the activity's track-info fields from the item alone, with artist, album, year and
 * shoutcast set to empty strings, then removes dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev5820.app645061;

final class ShowTrackInfoRunnable implements Runnable {
  final Audioplayer_1585335480_aeb6eca2f2 activity;
  final AudioItem item;

  ShowTrackInfoRunnable(Audioplayer_1585335480_aeb6eca2f2 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    // Called before the new fields are set, while TrackInfoCallbackListener calls it after
    // prepareTrackInfo.
    activity.updateTrackInfoDialog();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.prepareTrackInfo();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
