/*
 * Robolectric tests of AudioService playback, bound the way the screen binds it. The playlist has
 * three tracks: an asset and two urls on the local server. Tests send play and pause intents
 * carrying TRACK_INDEX, then advance the main looper's clock so that playback time passes and
 * track ends fire. The checks cover the playback state, the current title, the position and the
 * playlist index.
 */
package com.ixlerel.dev5820.app645061;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String APP = "com.ixlerel.dev5820.app645061.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAsTheScreenDoes() {
        // Every track lasts one second here
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = (AudioService) ((ServiceBinder) host.bind(AudioService.class)).serviceRef.get();
        // The builder takes four parallel arrays with one entry per track; the last array gives
        // each track's kind, asset or file.
        playlist = new Playlist.PlaylistBuilder("screen", "Tracks").addTracks(
                new String[]{"welcome.wav", LocalServer.BASE + "/a.mp3", LocalServer.BASE + "/b.mp3"},
                new String[]{"Welcome", "A", "B"}, new String[]{"", "", ""},
                new String[]{"asset", "file", "file"}).build();
        // Hands the playlist straight to the bound service, without a load step.
        service.setPlaylist(playlist);
    }

    /**
     * Every command carries TRACK_INDEX; the pause command sends 0.
     */
    private void send(String action, int index) {
        host.start(new Intent(action, null, app, AudioService.class).putExtra(APP + "extra.TRACK_INDEX", index));
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    /**
     * Advancing the main looper's clock lets playback move on and runs the callbacks that fall
     * due, such as a track's end.
     */
    private void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAnAssetTrack() {
        play(0);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Welcome", service.getTrackTitle());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
    }

    @Test
    public void pauseThenPlayResumesWhereItWas() {
        play(0);
        // Pauses 400 ms into the track. The next 300 ms of looper time must leave the position
        // unchanged, and play must resume from that same position.
        playFor(400);
        send(service.getPauseAction(), 0);
        int position = service.getPosition();
        playFor(300);

        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(position, service.getPosition());
        play(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(position, service.getPosition());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        play(0);
        // At 1100 ms, track 0 (1000 ms long) has ended, and playback has moved on to index 1, "A".
        playFor(1100);
        assertEquals("A", service.getTrackTitle());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK set, "A" ends again within the next 1000 ms and restarts rather than
        // moving on.
        playFor(1000);
        assertEquals("A", service.getTrackTitle());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track (index 2) wraps around to index 0.
        play(2);
        playFor(1100);
        assertEquals("Welcome", service.getTrackTitle());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, the end of the last track leaves the service stopped.
        play(2);
        playFor(1100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void aPlaylistThatItNoLongerHoldsIsLoadedThenPlayed() throws Exception {
        // The playlist is saved to a file and then taken from the service. The play intent names
        // the playlist "screen" and carries a PendingIntent for the manager's load intent, and
        // after it the service has the loaded playlist and plays index 1.
        String file = "Audioplayer_1585261672_69c6957bfc_playlist.json";
        new Playlist.PlaylistLoader(playlist).save(app, file);
        service.setPlaylist(null);
        Intent load = Audioplayer_1585261672_69c6957bfc_PlaylistManager.createLoadIntent(app, file);

        host.start(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", 1)
                .putExtra(APP + "extra.PLAYLIST_ID", "screen")
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));

        assertTrue(service.getPlaylist().sameContentAs(playlist));
        assertEquals("A", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsEndsStoppedWithAnError() {
        // The shadow player throws for a.mp3's data source. The error broadcast names the track by
        // its title, "A", and playback ends Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LocalServer.BASE + "/a.mp3"), new IOException("unreachable"));
        List<Intent> errors = Host.record(APP + "broadcast.ERROR");

        play(1);

        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("Unable to play A", errors.get(0).getStringExtra(APP + "extra.ERROR_MESSAGE"));
    }
}
