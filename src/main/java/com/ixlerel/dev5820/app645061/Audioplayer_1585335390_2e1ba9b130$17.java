/*
 * Shows the track-information dialog for one AudioItem once its track info arrives. It removes
 * dialog 3, fills the audioplayer's trackInfo fields from the item and from trackInfo, sets
 * showingTrackInfo and then shows dialog 2.
 */
package com.ixlerel.dev5820.app645061;

// Inner class definition
final class Audioplayer_1585335390_2e1ba9b130$17 implements
        TrackInfoCallback {
    // Reference to the audioplayer.
    final Audioplayer_1585335390_2e1ba9b130 audioplayer;
    final AudioItem item;

    Audioplayer_1585335390_2e1ba9b130$17(
            final Audioplayer_1585335390_2e1ba9b130 audioplayer,
            final AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audioplayer.removeDialog(3);
        Audioplayer_1585335390_2e1ba9b130.access$5300(audioplayer);
        audioplayer.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year set to empty
        // strings instead of values from an earlier track.
        if (trackInfo != null) {
            audioplayer.trackInfoArtist = trackInfo.artist;
            audioplayer.trackInfoAlbum = trackInfo.album;
            audioplayer.trackInfoYear = trackInfo.year;
        } else {
            audioplayer.trackInfoArtist = "";
            audioplayer.trackInfoAlbum = "";
            audioplayer.trackInfoYear = "";
        }
        // The Shoutcast field is cleared whatever trackInfo holds.
        audioplayer.trackInfoShoutcast = "";
        audioplayer.trackInfoDescription = item.description;
        Audioplayer_1585335390_2e1ba9b130.access$5100(audioplayer);
        // showingTrackInfo becomes true before access$5500 runs; the runnable in $18 calls
        // access$5500 before filling any field.
        audioplayer.showingTrackInfo = true;
        Audioplayer_1585335390_2e1ba9b130.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }
}
