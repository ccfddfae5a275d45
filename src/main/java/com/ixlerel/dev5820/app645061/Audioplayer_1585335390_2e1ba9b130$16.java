/*
 * Listens to a ShoutcastFetchTask on behalf of one AudioItem: a fetched result is passed with that
 * item to the audioplayer's access$3300, while a fetch error only records the returned HTML for
 * two result codes.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335390_2e1ba9b130$16 implements
        ShoutcastFetchTask.OnPlaylistListener {
    // Reference to the audioplayer.
    final Audioplayer_1585335390_2e1ba9b130 audioplayer;
    final AudioItem item;

    Audioplayer_1585335390_2e1ba9b130$16(
            final Audioplayer_1585335390_2e1ba9b130 audioplayer,
            AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onPlaylistFetched(PlaylistResult result) {
        Audioplayer_1585335390_2e1ba9b130.access$3300(audioplayer, item, result);
    }

    @Override
    public final void onFetchError(String html,
                                   int resultCode) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; other codes leave it as it was.
        if (resultCode == -3 ||
                resultCode == -1) {
            audioplayer.lastBadHtml = html;
        }
    }
}
