/*
 * Fallback that shows dialog 2 for one AudioItem without fetched tags: artist, title, album and
 * comment are blanked, and only location and description come from the item.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585334647_3738e4d5ee$18 implements Runnable {
    final Audioplayer_1585334647_3738e4d5ee owner;
    final AudioItem item;

    Audioplayer_1585334647_3738e4d5ee$18(Audioplayer_1585334647_3738e4d5ee parent, AudioItem item)
    {
      owner = parent;
      this.item = item;
    }

    @Override
    public final void run()
    {
      owner.removeDialog(3);
      Audioplayer_1585334647_3738e4d5ee.access$5300(owner);
      // Unlike the DialogCallback variant, access$5500 runs here before the fields are set.
      Audioplayer_1585334647_3738e4d5ee.access$5500(owner);
      owner.trackInfoLocation = item.location;
      owner.trackInfoArtist = "";
      owner.trackInfoTitle = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoComment = "";
      owner.trackInfoDescription = item.description;
      Audioplayer_1585334647_3738e4d5ee.access$5100(owner);
      owner.trackInfoReady = true;

      owner.showDialog(2);
    }
  }
