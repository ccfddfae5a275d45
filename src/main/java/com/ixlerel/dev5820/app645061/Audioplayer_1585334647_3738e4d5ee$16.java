/*
 * Callback bound to one AudioItem, so a playlist fetch started for that item reports back to its
 * owning activity together with that item.
 */
package com.ixlerel.dev5820.app645061;

/**
 * Forwards the playlist fetch result for an AudioItem to the player activity.
 */
final class Audioplayer_1585334647_3738e4d5ee$16 implements ShoutcastFetchTask.OnPlaylistListener {
    final Audioplayer_1585334647_3738e4d5ee owner;
    final AudioItem item;

    Audioplayer_1585334647_3738e4d5ee$16(Audioplayer_1585334647_3738e4d5ee parent, AudioItem item)
    {
      owner = parent;
      this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
      Audioplayer_1585334647_3738e4d5ee.access$3300(owner, item, result);
    }

    @Override
    public final void onError(String error, int errorType) {
      // Only error types -3 and -1 store the message on the owner; any other type is dropped
      // without effect.
      if ((errorType == -3) || (errorType == -1))
        owner.lastErrorMessage = error;
    }
  }
