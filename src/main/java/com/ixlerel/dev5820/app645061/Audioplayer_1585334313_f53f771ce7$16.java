/*
 * Passes loaded stream metadata for one audio item to the outer class's showTrackInfo, and keeps
 * the returned HTML on the outer object for two error codes.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585334313_f53f771ce7$16
implements StreamMetadataLoader.LoadCallback
{
  final Audioplayer_1585334313_f53f771ce7 outer;
  final AudioItem item;

  Audioplayer_1585334313_f53f771ce7$16(Audioplayer_1585334313_f53f771ce7 outer, AudioItem item)
  {
    super();
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(StreamMetadata sm)
  {
    Audioplayer_1585334313_f53f771ce7.showTrackInfo(outer, item, sm);
  }

  @Override
  public final void onLoadError(String html, int code)
  {
    // Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
    switch (code) {
      case -3:
      case -1:
        outer.lastBadHtml = html;
        break;
    }
  }
}
