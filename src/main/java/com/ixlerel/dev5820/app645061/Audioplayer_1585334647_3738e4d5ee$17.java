/*
 * Receives fetched track info for one AudioItem and copies it into the owner's trackInfo fields,
 * closing dialog 3 first and showing dialog 2 last.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585334647_3738e4d5ee$17 implements DialogCallback {
    final Audioplayer_1585334647_3738e4d5ee owner;
    final AudioItem item;

    Audioplayer_1585334647_3738e4d5ee$17(Audioplayer_1585334647_3738e4d5ee parent, AudioItem item)
    {
      owner = parent;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
      owner.removeDialog(3);
      Audioplayer_1585334647_3738e4d5ee.access$5300(owner);

      owner.trackInfoLocation = item.location;

      // A null result blanks artist, title and album instead of leaving values from an earlier
      // item; comment is always blanked and description always comes from the item.
      if (info != null) {
        owner.trackInfoArtist = info.artist;
        owner.trackInfoTitle = info.title;

        owner.trackInfoAlbum = info.album;    } else {
        owner.trackInfoArtist = "";
        owner.trackInfoTitle = "";
        owner.trackInfoAlbum = "";
      }

      owner.trackInfoComment = "";
      owner.trackInfoDescription = item.description;

      Audioplayer_1585334647_3738e4d5ee.access$5100(owner);
      owner.trackInfoReady = true;
      // Unlike the Runnable fallback, access$5500 runs here only after the fields are filled.
      Audioplayer_1585334647_3738e4d5ee.access$5500(owner);

      owner.showDialog(2);
    }
  }
