/*
 * Shows the track-information dialog for an AudioItem without any track lookup result: it removes
 * dialog 3, takes title and description from the item, blanks the artist, album, year and
 * Shoutcast fields, marks showingTrackInfo and shows dialog 2.
 */
package com.ixlerel.dev5820.app645061;

final class Audioplayer_1585335390_2e1ba9b130$18 implements Runnable {
    // Reference to the audioplayer.
    final Audioplayer_1585335390_2e1ba9b130 audioplayer;
    final AudioItem item;

    Audioplayer_1585335390_2e1ba9b130$18(
            final Audioplayer_1585335390_2e1ba9b130 audioplayer,
            AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Audioplayer_1585335390_2e1ba9b130.access$5300(audioplayer);
        Audioplayer_1585335390_2e1ba9b130.access$5500(audioplayer);
        audioplayer.trackInfoTitle = item.title;
        // Empty strings, not null, overwrite whatever an earlier track left in these fields.
        audioplayer.trackInfoArtist = "";
        audioplayer.trackInfoAlbum = "";
        audioplayer.trackInfoYear = "";
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        Audioplayer_1585335390_2e1ba9b130.access$5100(audioplayer);
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
}
