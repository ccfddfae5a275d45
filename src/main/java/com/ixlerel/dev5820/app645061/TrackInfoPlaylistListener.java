/*
 * Passes a fetched playlist result for the item to the activity's showTrackInfo and records the
 * html of some failed fetches.
 */
package com.ixlerel.dev5820.app645061;

final class TrackInfoPlaylistListener implements PlaylistFetcher.OnPlaylistListener {
  final Audioplayer_1585335480_aeb6eca2f2 activity;
  final AudioItem item;

  TrackInfoPlaylistListener(Audioplayer_1585335480_aeb6eca2f2 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(PlaylistResult playlistResult) {
    activity.showTrackInfo(item, playlistResult);
  }

  @Override
  public final void onStatus(String html, int resultCode) {
    // Only result codes -3 and -1 store the html; other codes leave lastBadHtml as it was.
    if (resultCode == -3 || resultCode == -1) {
      activity.lastBadHtml = html;
    }
  }
}
