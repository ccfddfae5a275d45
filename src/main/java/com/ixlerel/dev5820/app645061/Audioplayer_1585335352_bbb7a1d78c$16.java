/*
 * Callback for a Shoutcast fetch on behalf of one AudioItem. It passes received metadata, together
 * with that item, to the player's track-info display and keeps the message from certain errors.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335352_bbb7a1d78c$16
  implements ShoutcastFetchTask.LoadCallback
{

  final AudioItem item;

  final Audioplayer_1585335352_bbb7a1d78c this$0;

  @Override
  public final void onStreamMetadata(StreamMetadata streamMetadata)
  {
    Audioplayer_1585335352_bbb7a1d78c.showTrackInfo(this$0, item, streamMetadata);
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 store the message in lastBadHtml. Any other code is ignored.
    if (i == -3 || i == -1)
      this$0.lastBadHtml = s;
  }

  Audioplayer_1585335352_bbb7a1d78c$16(Audioplayer_1585335352_bbb7a1d78c audioplayer_1585335352_bbb7a1d78c,
      AudioItem audioItem)
  {
    this$0 = audioplayer_1585335352_bbb7a1d78c;
    item = audioItem;
  }
}
