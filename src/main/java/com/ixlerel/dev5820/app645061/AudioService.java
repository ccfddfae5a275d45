/*
 * Keeps one MediaPlayer at a time, releasing the previous one before each track is prepared, and
 * publishes every state change both into the held Playlist's playbackState and as a STATE_CHANGED
 * broadcast. A PLAY request for a playlist the service does not hold parks the track index, fires
 * the caller's load intent and waits. The playlist manager reports loaded or expanded playlists
 * through the static running reference, and they are posted to the main thread. There
 * playlistArrived accepts only the awaited playlist and, if autoStart is still set, plays the
 * parked track. Track completion asks the playlist to advance and either plays the new current
 * track or stops.
 */
package com.ixlerel.dev5820.app645061;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's player: plays the tracks of a playlist through {@link MediaPlayer} (asset tracks from
 * the app's assets, remote files and streams by url), follows the playlist's shuffle and repeat
 * modes when a track ends, and tells the screen of each change by local broadcast. The screen
 * binds to it and starts it with the actions below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Sent as the STATE extra using name(), so receivers compare against these exact spellings.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String APP = "com.ixlerel.dev5820.app645061.";
    private static final String ACTION = APP + "audio.action.";
    private static final String EXTRA = APP + "extra.";

    /** The service while it runs, for the playlist manager's reports. */
    private static AudioService running;

    /**
     * Bound to the main looper so that playlists reported from the manager's worker thread are
     * handled on the thread that drives the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Where the next track that starts begins, in ms. */
    public int startPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /** Whether a track waits to play once its playlist has loaded. */
    private boolean autoStart;
    /** The id of the playlist that was asked to load before its track can play, or null. */
    private String pendingPlaylistId;
    /**
     * Only meaningful while pendingPlaylistId is not null.
     */
    private int pendingTrackIndex;

    /**
     * The playlist manager loaded a playlist (on its worker thread).
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * The playlist manager expanded a playlist (on its worker thread).
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Reads running once into a local, so a service destroyed after the check is still the one
     * posted to; with no service or a null playlist the report is dropped.
     */
    private static void handOver(final Playlist playlist) {
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(() -> service.playlistArrived(playlist));
        }
    }

    /**
     * Takes the playlist that it waits for, and plays the waiting track when it holds it.
     */
    private void playlistArrived(Playlist newPlaylist) {
        // Any other playlist is ignored. Because the pending id is cleared on the first match, a
        // later report for the same id, such as an expansion after the load, no longer replaces
        // the held playlist.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)
                && newPlaylist.isValidIndex(pendingTrackIndex)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            if (autoStart) {
                autoStart = false;
                // Without autoStart the playlist is taken but nothing starts playing.
                playTrack(pendingTrackIndex);
            }
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The new playlist gets the service's current state at once, rather than waiting for the next
     * state change.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playbackState = state;
        }
    }

    /**
     * Whether a track that waits for its playlist to load plays when it arrives.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return hasTrack() && currentItem.source.isStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return hasTrack() ? currentItem.title : getString(R.string.no_track);
    }

    /** In ms, or -1 without a prepared track. */
    public int getPosition() {
        // Playing and Paused are only set after onPrepared, so a prepared player is present
        // whenever this reads it.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** In ms, or -1 without a prepared track. */
    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /**
     * While preparing or stopped the seek is ignored and nothing is broadcast; use startPosition
     * to begin a track that is not prepared yet at a set point.
     */
    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            send(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // Pausing only works while playing; a PAUSE during preparation is ignored, and the
            // track starts once prepared.
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stopPlayback();
        } else if (getNextAction().equals(action)) {
            // When advance returns false the current track keeps playing; the same holds for
            // previous below.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (getPrevAction().equals(action)) {
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the playlist, resuming it when it is the paused track. A PLAYLIST_ID
     * that the service does not hold is loaded first through the PLAYLIST_LOAD_INTENT.
     */
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Without TRACK_INDEX the held playlist's current index is used, or 0 when no playlist is
        // held.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        // Loading is started only when both the id and the load intent are given and the id
        // differs from the held playlist's; an id alone falls through to the held playlist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoStart = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                error(getString(R.string.error_no_playlist));
            }
            return;
        }
        if (playlist == null) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        // A negative index becomes 0, so -1 plays the first track; the parked index above is not
        // clamped, and isValidIndex decides whether it plays.
        index = Math.max(index, 0);
        // Resuming needs all three: paused, the same index, and an item with the same source and
        // url, so the player continues from its position without being prepared again.
        if (isPaused() && index == playlist.getCurrentIndex() && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    /**
     * The old player is released first, so a failure below leaves no player behind; the index is
     * set before the item is read.
     */
    private void playTrack(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        if (currentItem == null) {
            stopPlayback();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.url;
                // Asset urls are paths relative to the playlist's folder: folder "music" and url
                // "a.mp3" open "music/a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                // Closing the asset descriptor once setDataSource returns does not affect
                // playback.
                try (AssetFileDescriptor asset = getAssets().openFd(path)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                player.setDataSource(currentItem.url);
            }
        } catch (IOException | RuntimeException e) {
            error(getString(R.string.unable_to_play_track, currentItem.title));
            return;
        }
        // Receivers see Preparing, then the new title, then TRACK_CHANGED, all before preparation
        // starts; onPrepared follows later from the player.
        setState(PlaybackState.Preparing);
        Intent nowPlaying = broadcast("NOW_PLAYING_TEXT_CHANGED");
        nowPlaying.putExtra(EXTRA + "NOW_PLAYING_TEXT", currentItem.title);
        send(nowPlaying);
        send(broadcast("TRACK_CHANGED"));
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is used once and reset, so only the next track that is prepared starts
        // there.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist does not advance after the track ends, playback stops and the player
        // is released.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the playlist.
        error(getString(R.string.unable_to_play_track, currentItem != null ? currentItem.title : ""));
        return true;
    }

    /**
     * Stopping first means receivers get STATE_CHANGED with Stopped before the ERROR broadcast.
     */
    private void error(String message) {
        stopPlayback();
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        send(intent);
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Broadcasts even when the state is unchanged, for example on a repeated stop.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        send(intent);
    }

    private Intent broadcast(String name) {
        // Action names are APP plus "broadcast." plus the event, such as the package prefix
        // followed by broadcast.STATE_CHANGED.
        Intent intent = new Intent(APP + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and cleared in onDestroy, so playlist reports only reach a service that exists.
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder built from this service.
        return new ServiceBinder<>(this);
    }
}
