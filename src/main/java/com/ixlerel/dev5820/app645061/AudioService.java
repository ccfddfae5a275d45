package com.ixlerel.dev5820.app645061;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The app's player.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The service while it runs, for the playlist manager's reports. */
    private static AudioService running;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Playlist playlist;
    /** The id of the playlist that was asked to load before its track can play, or null. */
    private String pendingPlaylistId;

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

    private static void handOver(final Playlist playlist) {
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(() -> service.playlistArrived(playlist));
        }
    }

    /**
     * Takes the playlist that it waits for.
     */
    private void playlistArrived(Playlist newPlaylist) {
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
