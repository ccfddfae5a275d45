/*
 * Runs an audio player screen: a scrolling track list over play, pause, previous, next, shuffle
 * and repeat controls, with playback delegated to a bound AudioService. The playlist is either
 * built at once from resource arrays or, when it is expandable, loaded or expanded by the playlist
 * manager service, which hands the result back through its shared static playlist and a local
 * broadcast. Broadcast receivers registered in onStart and removed in onStop keep the seek bar,
 * title, buttons and list rows in step with the service. Shuffle and repeat modes are stored in
 * private SharedPreferences and applied to both the local and the service playlist. The context
 * menu can set a track as a ringtone, notification or alarm sound after a permission chain, share
 * it, manage its cache entry, or show track details fetched by a background task into a dialog.
 */
package com.ixlerel.dev5820.app645061;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the list adapter, so list taps and long presses arrive in onItemClick,
 * onCreateItemContextMenu and onContextItemSelected. Most state lives in fields shared between the
 * lifecycle callbacks, the broadcast receivers and the service connection, all of which run on the
 * main thread.
 */
public class Audioplayer_1585334598_6fb7ae3ec3 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /******************************************************
     * INNER CLASSES
     ******************************************************/

    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Owner whose playlist, services and list the task reads and changes. Both callbacks
         * dereference it without a null check, so it has to be assigned before execute is called.
         */
        Audioplayer_1585334598_6fb7ae3ec3 activity;

        @Override
        protected void onCancelled() {
        }

        /** onPostExecute(Boolean needsUpdate) */
        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a boxed boolean, never null, so unboxing it in the
            // test below cannot fail.
            Boolean needsUpdate = (Boolean) result;
            // A cancelled task leaves the list alone; onStop cancels the task before it drops its
            // receivers and views.
            if (isCancelled()) {
                return;
            }
            if (needsUpdate) {
                // Rows are redrawn only when at least one cache record changed and the list
                // already has an adapter.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        /** doInBackground() */
        @Override
        protected Object doInBackground(Object[] arg0) {
            // Walks the current playlist and brings each item's cache record into line with the
            // cache policy, the presence of the cached file and, when the audio service is bound,
            // what that service is playing. The return value is true when any record changed,
            // which tells onPostExecute to redraw the rows. Nothing happens when there is no
            // playlist or no cache service.
            boolean needsUpdate = false;
            Playlist playlist = activity.currentPlaylist;
            if (null == playlist || null == activity.audioCacheService) {
                if (null != activity.currentPlaylist) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return needsUpdate;
            }
            // Both policies are read once, so every item in this pass is judged by the same answer
            // even if the policy changes during the loop.
            final boolean allowCache = CachePolicy.isCacheAllowed();
            final boolean allowDownload = CachePolicy.isDownloadAllowed();
            // With a bound service the pass also clears stale playing states and marks the live
            // track; the branch without a service only reconciles pinning, because it cannot tell
            // which track is playing.
            if (null != activity.audioService) {
                // isCurrent is false when the service plays a different playlist. Every later use
                // of itemIsCurrent is combined with isCurrent, so in that case no item of this
                // list is treated as the playing one.
                boolean isCurrent = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                AudioItem audioItem = !isCurrent ? AudioItem.empty() : activity.audioService.getCurrentItem();
                int count = activity.currentPlaylist.size();

                // The loop checks for cancellation on each item, so a cancelled run may return
                // after changing only some records.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.currentPlaylist.getItem(i);
                    if (null == item) {
                        continue;
                    }
                    String itemUrl = item.url;
                    boolean itemIsCurrent = item.isSameAs(audioItem);
                    if (activity.audioCacheService.containsItem(itemUrl)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                        // is it pinned?
                        if (cacheItem.pinned) {
                            // unpin any that we should not retain in the cache
                            boolean shouldRetain = allowCache && activity.isCachedFilePresent(cacheItem.fileName);
                            // isCachedFilePresent also returns false for a missing or empty file
                            // name, so a pinned record without a file name is unpinned as well.
                            if (!shouldRetain) {
                                activity.audioCacheService.setItemPinned(itemUrl, false);
                                needsUpdate = true;
                            }
                        } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                            // pin any that are downloaded but unpinned
                            boolean shouldArchive = allowCache && activity.isCachedFilePresent(cacheItem.fileName);
                            // A finished download is pinned when caching is allowed and its file
                            // exists; otherwise its status drops back to NONE. needsUpdate is set
                            // on either path because both change what the row shows.
                            if (shouldArchive) {
                                activity.audioCacheService.setItemPinned(itemUrl, true);
                            } else {
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                            }
                            needsUpdate = true;
                        }
                        // download any unfinished downloads
                        CacheItem.CacheState state = cacheItem.status;
                        // Only QUEUED records are requeued, and only when downloads are allowed,
                        // the item is cacheable and it is not a live stream.
                        if (allowDownload && (state == CacheItem.CacheState.QUEUED)) {
                            boolean isLive = item.type.isLiveStream();
                            if (item.isCacheable() && !isLive) {
                                activity.audioCacheService.enqueueDownload(item.url);
                            }
                        }
                        // reset any that were left in a playing state
                        else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                && (!(isCurrent && itemIsCurrent))) {
                            activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                            needsUpdate = true;
                        }
                    }
                    // put the current track in playing mode
                    if (isCurrent && itemIsCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                            }
                            needsUpdate = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                            needsUpdate = true;
                        }
                    }
                }
            } else {
                // no audio service bound
                int count = activity.currentPlaylist.size();
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.currentPlaylist.getItem(i);
                    if (null == item) {
                        continue;
                    }
                    String itemUrl = item.url;
                    if (activity.audioCacheService.containsItem(itemUrl)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                        // is it pinned?
                        if (cacheItem.pinned) {
                            // unpin any that we should not retain in the cache
                            boolean shouldRetain = allowCache && activity.isCachedFilePresent(cacheItem.fileName);
                            if (!shouldRetain) {
                                activity.audioCacheService.setItemPinned(itemUrl, false);
                                needsUpdate = true;
                            }
                        } else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                            // pin any that are downloaded but unpinned
                            boolean shouldArchive = allowCache && activity.isCachedFilePresent(cacheItem.fileName);
                            if (shouldArchive) {
                                activity.audioCacheService.setItemPinned(itemUrl, true);
                            } else {
                                activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                            }
                            needsUpdate = true;
                        }
                    }
                }
            }
            return needsUpdate;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED take the playlist from the
     * manager's shared static slot, NOT_LOADED starts an expansion, SAVED is ignored, and an ERROR
     * for a failed expansion stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app645061.Audioplayer_1585334598_6fb7ae3ec3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // loadIntoService is true only when the service is bound and either has no
                // playlist or holds one that isSameAs the current playlist. Example: the service
                // is playing a different playlist, so the result is false and the newly loaded
                // list is not pushed into it here.
                boolean loadIntoService = !(null == audioService
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)));
                // Modes are read before currentPlaylist is replaced, so the saved preferences, or
                // the previous playlist's modes, carry over onto the new playlist object.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager.getSharedPlaylist();
                if (null != playlist) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // The service's current track index is copied into the new playlist before the
                    // rows are rebuilt, so the adapter draws the right row as current.
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A freshly loaded playlist is written back at once; the EXPANDED branch below
                    // does not save, since expandPlaylist asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (loadIntoService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playRequestCount = 0;
                    }
                    updateNowPlayingUi();
                    // A paused playback of this playlist resumes the blinking time display,
                    // matching what onServiceConnected does.
                    if (null != audioService) {
                        if (isCurrentPlaylistActive()
                                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585334598_6fb7ae3ec3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Must expand
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585334598_6fb7ae3ec3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as in the LOADED branch, evaluated against the playlist that is about
                // to be replaced.
                boolean loadIntoService = !(null == audioService
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager.getSharedPlaylist();
                if (null != playlist) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (loadIntoService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playRequestCount = 0;
                    }
                }
                // The spinner is stopped even when the shared playlist is null, so a failed
                // hand-off does not leave it running.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585334598_6fb7ae3ec3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing here
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585334598_6fb7ae3ec3.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusAction = intent.getStringExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS");
                if (null != statusAction) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; a missing extra is skipped by the null check above.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusAction);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reflects AudioService broadcasts in the player controls. Each broadcast is dropped unless
     * this activity's playlist is the one the service holds, so a different playlist playing in
     * the service never moves this screen's seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }
            if ("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and a zeroed position, so the
                        // controls react before playback actually starts.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // On stop the title is blanked, except when it already shows the no-track
                        // message, which is left in place.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused is the only state that starts blinking; Preparing, Stopped and
                        // Playing all call resetBlink.
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's play indicator follows
                // the service. recyclerView is used without a null check; onCreate assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    // The position shares its unit with the seek bar maximum, which
                    // updateNowPlayingUi takes from getDuration, and the same value is formatted
                    // for the time text.
                    int seekPos = intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track message. Otherwise, when the service
                // is stopped and some other title is on screen, the title is blanked instead of
                // shown; in every other case the text is used as it arrives.
                if (null == text || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (null != audioService) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null)
                                    && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED".equals(action)) {
                // Don't care
            } else if ("com.ixlerel.dev5820.app645061.broadcast.ERROR".equals(action)) {
                // Only a non-null message replaces the title; the title stays until a later
                // now-playing or state broadcast overwrites it.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's two outcomes, both of which are received
     * and left without action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ignore
            } else if ("com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR".equals(action)) {
                // Ignore
            }
        }
    }

    /******************************************************
     * PRIVATE MEMBERS
     ******************************************************/

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not looked up yet; onCreate fills it from AppInfo, and it is used to name the app
     * in share texts.
     */
    int appKey = -1;
    // Setting Ringtone perms
    private static final int PERMISSION_REQUEST_RINGTONE = 0x01;
    /**
     * The three ringtone codes serve twice: as request codes for the storage permission prompt and
     * as the sound-type selector in setSoundWithStoragePermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 0x02;
    private static final int PERMISSION_REQUEST_ALARM = 0x03;
    /**
     * Request code for the system write-settings screen; its answer arrives in onActivityResult,
     * not in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 0x32;
    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog: the progress dialog is
     * shown first and starts the fetch, then the info dialog shows the result.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Pending ringtone request code and track index
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from the podcast preferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    // Resources
    private Toast toast = null;
    /**
     * Both start with the same value; applyThemeColors replaces activeColor when a color is passed
     * in or the toolbar theme attribute resolves, and derives inactiveColor from it.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private LocalBroadcastManager localBroadcastManager;
    // Service binding
    private boolean serviceBound = false;
    /**
     * serviceBinding stops a second bindService while one is already pending; serviceBound turns
     * true in onServiceConnected, and onStop resets both after unbinding.
     */
    private boolean serviceBinding = false;
    // Playlist.
    private boolean playlistExpandable;
    private boolean startFromFirstTrack;
    private boolean retainingInstance;
    /**
     * Held only while the refresh action is in the menu; it stays null otherwise, so the animation
     * helpers skip it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set for expandable playlists; onCreateOptionsMenu removes the refresh entry when this is
     * false.
     */
    private boolean needRefreshAction;
    private Playlist currentPlaylist;
    private CacheSession cacheSession;
    /**
     * onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    // Menu options
    private boolean showRingtoneOption = true;
    /**
     * Each flag gates a context-menu entry and the matching branch in onContextItemSelected; the
     * ringtone entry also needs telephony.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Decides whether the share action is pinned to the toolbar or removed from the options menu.
     */
    private boolean showShareMenuItem = true;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    private static final String ANALYTICS_TAG = "Audio";
    // Start playing a track immediately
    private int autoPlayTrack = -1;
    // Player interface
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved
     * across restarts and compared with the no-track message to decide whether a title may be
     * overwritten.
     */
    private String statusText;

    @Override
    public void onStart() {
        // Binds the audio service once, registers the three local receivers, then refreshes the
        // controls. The null checks keep a repeated onStart from registering a receiver twice;
        // onStop unregisters each and sets it back to null.
        super.onStart();
        // Get player type
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.ixlerel.dev5820.app645061.audio.action.START", null, this,
                    AudioService.class);
            // The bind intent always carries player type 0, not the playerType field read just
            // above.
            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later
            // in playbackConnection.onServiceConnected, which sets serviceBound.
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Register receiver for AudioService messages.
        if (null == audioServiceReceiver) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        // Register receiver for SetRingtoneService messages.
        if (null == setRingtoneReceiver) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        // Register receiver for Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager messages.
        if (null == playlistManagerReceiver) {
            IntentFilter audioPlaylistFilter = new IntentFilter(
                    "com.ixlerel.dev5820.app645061.Audioplayer_1585334598_6fb7ae3ec3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            audioPlaylistFilter.addAction(
                    "com.ixlerel.dev5820.app645061.Audioplayer_1585334598_6fb7ae3ec3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioPlaylistFilter.addAction(
                    "com.ixlerel.dev5820.app645061.Audioplayer_1585334598_6fb7ae3ec3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioPlaylistFilter.addAction(
                    "com.ixlerel.dev5820.app645061.Audioplayer_1585334598_6fb7ae3ec3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioPlaylistFilter.addAction(
                    "com.ixlerel.dev5820.app645061.Audioplayer_1585334598_6fb7ae3ec3.PlaylistManager.broadcast.ERROR");
            audioPlaylistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, audioPlaylistFilter);
            }
        }
        // Update GUI
        updateNowPlayingUi();
    }

    @Override
    protected void onRestart() {
        // For an expandable playlist the manager's last status picks what to do: EXPANDED rebuilds
        // the list from resources, SAVED reloads the saved file if it is at most 86400000 ms (24
        // hours) old, and any other status does nothing here.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus s = Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager.readStatus(this);
            if (s == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (s == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The scroll position and current track are saved each time the activity leaves the
        // foreground, so restoreListPosition can scroll back after a reload.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change retention is under way; the next onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        // Teardown runs in this order: save the playlist unless the manager is already saving or
        // expanding, cancel the cache sync, unbind the service, unregister the receivers, drop the
        // cached views and stop the blink and spinner.
        super.onStop();
        if (playlistExpandable) {
            if (!Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only happens after a successful connection; both flags are reset so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these forces setTrackTitle and updateNowPlayingUi to look the views up again
        // after a restart.
        trackTitleView = null;
        seekBar = null;
        // resetBlink only restores visibility when currentTimeView is still set, which it is
        // because onStop leaves that view alone.
        resetBlink();
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Stops an in-flight track info fetch and forgets its item before the activity goes away;
        // the service reference was already unbound in onStop.
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound-type code sent with the storage permission prompt. A grant
        // maps it to the matching RingtoneManager type for pendingTrackIndex; a denial, which can
        // arrive as an empty result array, does nothing. The pending values are cleared after
        // every result, including codes passed to super.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Example: a denied alarm request leaves both fields at -1, so a later write-settings
        // result cannot act on it.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if writing is now allowed the saved
        // request moves on to the storage permission step, otherwise it is dropped. Other request
        // codes pass straight to super.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (-1 != pendingRingtoneType && -1 != pendingTrackIndex) {
                    setSoundWithStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Handles the theme color swatch for the activity
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // Player interface
        if (-1 != swatchColor) {
            // -1 means no swatch color; otherwise the color is kept and painted behind the player
            // controls.
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        // Playlist interface
        applyThemeColors(toolbarColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** OPTIONS MENU **/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is shown on the toolbar when enabled and removed otherwise. The refresh
        // entry exists only for expandable playlists; if an expansion began before the menu was
        // built, startProgressWhenReady is set and the spinner is started now.
        MenuInflater inf = getMenuInflater();
        inf.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inf, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle Mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (null != item) {
            SubMenu sub = item.getSubMenu();
            if (null != sub) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(itemId);
                if (null != subItem) {
                    subItem.setChecked(true);
                }
            }
        }
        // Repeat Mode
        item = menu.findItem(R.id.repeat_mode);
        if (null != item) {
            SubMenu sub = item.getSubMenu();
            if (null != sub) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at off, so any repeat mode besides ONE_TRACK and ALL_TRACKS checks the
                // off item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = sub.findItem(itemId);
                if (null != subItem) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle cases leave consumed false, so the item is also passed to super; the repeat
        // cases are consumed only when a playlist exists.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first so that refreshPlaylistView scrolls back to
                // it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share: {
                // Share text is built from the service's now-playing text plus the track's web
                // address when the service has a track; otherwise from the local playlist's
                // current item; otherwise from the app name. Example: now playing "Song A" with a
                // web address u gives the listening_to text for "Song A", then a space, then u.
                String title = "";
                // Share title of current song
                if (null != audioService && audioService.hasTrack()) {
                    // First part = currently playing
                    String current = audioService.getNowPlayingText();
                    if (null != current && current.length() > 0 && !current
                            .equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, current);
                    }
                    // Second part is the track address
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (null != nowPlaying && nowPlaying.hasWebUrl()) {
                        if (title.length() > 0) {
                            title = title + " ";
                        }
                        title = title + nowPlaying.url;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // buildListeningText formats title, album, artist, year and web address for
                    // the item the local playlist marks as current.
                    title = buildListeningText(currentPlaylist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, appKey));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (null != audioService) {
                    // The stop is sent as a start command carrying the service's own stop action,
                    // not as a direct method call.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (null != currentPlaylist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (null != currentPlaylist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (null != currentPlaylist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // The goto-current entry always shows the no-current-track toast and does nothing
                // else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /** CONTEXT MENU **/

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu entries carry the track position as item id and the action as group id (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share), and onContextItemSelected decodes the same
        // pair. Nothing is added for a position the playlist rejects.
        if (null != currentPlaylist && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; notification and alarm entries only need
            // their flags.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // CONTEXT MENU ITEM SELECTED
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set when the menu was built; -1, and any unknown
        // group, is handed to super. Every handled group returns true.
        int index = item.getItemId();
        if ( -1 == index ) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch ( item.getGroupId() ) {
            case 1: // Ringtone
                if (showRingtoneOption) {
                    // Ringtone, notification and alarm share one chain: with permission to write
                    // system settings, go straight to the storage permission step; otherwise ask
                    // for write-settings first, and onActivityResult continues the chain.
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        setSoundWithSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;
            case 2: // Notification
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    } else {
                        setSoundWithSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                }
                break;
            case 3: // Alarm Clock
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setSoundWithStoragePermission(PERMISSION_REQUEST_ALARM, index);
                    } else {
                        setSoundWithSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                    }
                }
                break;
            case 4: // Share
                if (showShareOption) {
                    if (null != currentPlaylist) {
                        // The share text is built by buildListeningText; missing playlist or item
                        // shows an error toast and starts nothing.
                        AudioItem currItem = currentPlaylist.getItem(index);
                        if (null != currItem) {
                            String title = buildListeningText(currItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(this, appKey));
                            }
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            intent = shareIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // Track info
                if (null != currentPlaylist) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (null != audioItem) {
                        // trackInfoItem is set before showDialog because onPrepareDialog for the
                        // progress dialog reads it to choose and start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            case 11: // Cache and play
                if (null != currentPlaylist) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (null != audioItem) {
                        // Cache-and-play only applies to cacheable items that are not live
                        // streams; other items fall through silently.
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Every PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents that differ only in extras would otherwise be
                            // treated as the same one and reuse old extras.
                            final int requestCode = IdGenerator.nextId();
                            boolean autoPlay = true;
                            Playlist playlist = currentPlaylist;
                            String originalTitle = audioItem.title;
                            int listIndex = index;
                            int playerType = 0;

                            // This play intent is not sent now: it is wrapped in a PendingIntent
                            // that the cache service fires after the download, carrying the index,
                            // player type 0, playlist id, manager prefix, title and a nested
                            // PendingIntent for reloading the saved playlist.
                            Intent newIntent = new Intent(
                                    "com.ixlerel.dev5820.app645061.audio.action.PLAY", null,
                                    Audioplayer_1585334598_6fb7ae3ec3.this, AudioService.class);
                            // Put playlist index
                            newIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", listIndex);
                            // Put player type
                            newIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", playerType);
                            if (null != playlist) {
                                newIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_ID", playlist.id);
                            }
                            String loaderPrefix = Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager.getActionPrefix();
                            newIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_MANAGER_PREFIX",
                                    loaderPrefix);
                            if (null != originalTitle && !originalTitle.isEmpty()) {
                                newIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TITLE", originalTitle);
                            }
                            // Add the playlist loader intent
                            final Intent loadIntent = Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager
                                    .createLoadIntent(this, "Audioplayer_1585334598_6fb7ae3ec3_playlist.json");
                            newIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            // Create the pending intent we'll get back via the service
                            PendingIntent pintent = PendingIntent
                                    .getService(this, requestCode, newIntent, 0);
                            if (null != pintent) {
                                if (null != audioCacheService) {
                                    audioCacheService
                                            .downloadItem(audioItem.url, false, autoPlay, pintent);
                                } else {
                                    // Without a bound cache service the same request travels as a
                                    // DOWNLOAD start command with the URL, autoplay flag and the
                                    // play PendingIntent.
                                    intent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY",
                                            autoPlay);
                                    intent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY_INTENT", pintent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12: // Download
                // Download uses the bound cache service directly; without it a DOWNLOAD intent is
                // built and started below with autoplay off.
                if (null != currentPlaylist) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (null != audioItem) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (null != audioCacheService) {
                                audioCacheService.enqueueDownload(audioItem.url);
                            } else {
                                intent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", false);
                            }
                        }
                    }
                }
                if (null != intent) {
                    startService(intent);
                }
                break;
            case 13: // Cancel download
                if (null != currentPlaylist && null != audioCacheService) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (null != audioItem) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15: // Play
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Playlist item - pause
                if (null != audioService && null != currentPlaylist) {
                    // Pause, stop and reset act on the service only when this playlist is active
                    // and the chosen row is its current track; auto-advance is turned off and the
                    // request count zeroed first.
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                        audioService.playRequestCount = 0;
                        audioService.setAutoAdvance(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, Audioplayer_1585334598_6fb7ae3ec3.this, audioService.getClass());
                    }
                }
                if (null != intent) {
                    startService(intent);
                }
                break;
            case 17: // Playlist item - stop
                if (null != audioService && null != currentPlaylist) {
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                        audioService.playRequestCount = 0;
                        audioService.setAutoAdvance(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, Audioplayer_1585334598_6fb7ae3ec3.this, audioService.getClass());
                    }
                }
                if (null != intent) {
                    startService(intent);
                }
                break;
            case 18: // Playlist item - reset
                boolean needUpdate = false;
                if (null != audioService && null != currentPlaylist) {
                    // For the playing track, reset seeks to 0 and zeroes the cached size; for any
                    // other row only the cached size is zeroed, and only when the cache service is
                    // bound. Rows are redrawn whenever something changed.
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                        audioService.playRequestCount = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if (null != audioCacheService) {
                            audioCacheService.setItemSize(currentPlaylist.getItemKey(index), 0);
                        }
                        needUpdate = true;
                    } else {
                        if (null != audioCacheService) {
                            audioCacheService.setItemSize(currentPlaylist.getItemKey(index), 0);
                            needUpdate = true;
                        }
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // Cache item - delete
                // Delete calls the bound cache service directly, or otherwise starts it with a
                // DELETE intent carrying the track URL.
                if (null != currentPlaylist) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (null != audioItem) {
                        if (null != audioCacheService) {
                            audioCacheService.deleteItem(audioItem.url);
                        } else {
                            intent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", audioItem.url);
                        }
                    }
                }
                if (null != intent) {
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /** LIST CLICK **/

    // LIST ITEM CLICK
    @Override
    public void onItemClick(int position) {
        // A negative position, such as the list's no-position value -1, is ignored.
        if ( position < 0 ) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_TAG;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585334598_6fb7ae3ec3_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container once the delayed ad load fires.
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu starts it then, and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Compared with a live stream URL by isDifferentFromLastBad; a match skips the network fetch
     * and shows the dialog with empty metadata. It is volatile so a write made on another thread
     * is seen here, and it is kept across restarts.
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog clears showingTrackInfo when closed by OK or cancel, so a restart does
        // not show it again. The progress dialog's cancel stops the fetch and removes the dialog,
        // so the next request builds a new one.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field because the dialog is created once and
                // refilled by onPrepareDialog on each showing.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Builds "title (album, artist, year)" using only the parts present, appends a space and the
     * web address when the item has one, falls back to the URL alone when there is no title, and
     * wraps the result in the listening_to string. Example: title "T", artist "A", year "1999" and
     * no album give "T (A, 1999)". A null item wraps an empty string.
     */
    private String buildListeningText(AudioItem item) {
        String str = "";
        if (null != item) {
            String stream = item.title;
            if (null != stream && stream.length() > 0) {
                String streamAlbum = item.album;
                String streamArtist = item.artist;
                String streamYear = item.year;
                boolean hasAlbum = (null != streamAlbum && streamAlbum.length() > 0);
                boolean hasArtist = (null != streamArtist && streamArtist.length() > 0);
                boolean hasYear = (null != streamYear && streamYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    String details = stream + " (";
                    if (hasAlbum) {
                        details = details + streamAlbum;
                        if (hasArtist) {
                            details = details + ", " + streamArtist;
                        }
                        if (hasYear) {
                            details = details + ", " + streamYear;
                        }
                    } else {
                        if (hasArtist) {
                            details = details + streamArtist;
                            if (hasYear) {
                                details = details + ", " + streamYear;
                            }
                        } else {
                            if (hasYear) {
                                details = details + streamYear;
                            }
                        }
                    }
                    stream = details + ")";
                }

                str = stream;
                if (item.hasWebUrl()) {
                    if (str.length() > 0) {
                        str += " ";
                    }
                    str += item.url;
                }
            } else {
                String path = item.url;
                if (null != path && path.length() > 0) {
                    str = item.url;
                }
            }
        }
        return getString(R.string.listening_to, str);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the age limit with it.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * triggers expandPlaylist.
     */
    protected void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585334598_6fb7ae3ec3.PlaylistManager.action.LOAD", null, this,
                Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", "Audioplayer_1585334598_6fb7ae3ec3_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    protected void savePlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585334598_6fb7ae3ec3.PlaylistManager.action.SAVE", null, this,
                Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", "Audioplayer_1585334598_6fb7ae3ec3_playlist.json");
        // The playlist goes into the manager's shared slot before the service is started, so the
        // service finds it when the SAVE action runs.
        Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager.setSharedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Places an empty playlist carrying the path, modes and originating class into the shared
     * slot, then has the manager fill it from the track resource arrays and save it afterwards.
     * The result returns as PLAYLIST_EXPANDED or an ERROR broadcast, and both stop the spinner
     * started here.
     */
    protected void expandPlaylist() {
        final Intent intent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585334598_6fb7ae3ec3.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audioplayer_1585334598_6fb7ae3ec3/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.originatingClass = getClass().getName();
        Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1585334598_6fb7ae3ec3_track_files);
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1585334598_6fb7ae3ec3_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585334598_6fb7ae3ec3_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1585334598_6fb7ae3ec3_track_types);
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", "Audioplayer_1585334598_6fb7ae3ec3_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or swaps the playlist into the existing one, then scrolls
     * back to the saved position. With a bound service it may also start playback: a pending
     * autoPlayTrack wins over startFromFirstTrack, and either plays only when the service is
     * stopped, or paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            AudioListAdapter adapter = new AudioListAdapter(Audioplayer_1585334598_6fb7ae3ec3.this,
                    this, this, currentPlaylist,
                    R.layout.audio_list_row_audioplayer_1585334598_6fb7ae3ec3);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        if (null != currentPlaylist) {
            if (null != audioService) {
                if (autoPlayTrack >= 0) {
                    boolean notPlaying = !currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && notPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    // autoPlayTrack is used up even when nothing is played, so a service busy with
                    // this playlist is not interrupted later by the same request.
                    autoPlayTrack = -1;
                } else if (startFromFirstTrack) {
                    boolean notPlaying = !currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && notPlaying)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                startFromFirstTrack = false;
            }
        }
    }

    /**
     * Marks the track current in the local playlist, then, if both the adapter item and the
     * service exist, makes this playlist the service's, sends a play command with the index and
     * binds if not yet bound. Without the service only the local index changes.
     */
    private void playTrack(int index) {
        if (null != currentPlaylist) {
            currentPlaylist.setCurrentIndex(index);
        }
        // recyclerView must already be set up; onCreate assigns it before any path can reach here.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (null != adapter ? (AudioItem) adapter.getItem(index) : null);
        if (null != item && null != audioService) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playRequestCount = 0;
            audioService.setAutoAdvance(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                    Audioplayer_1585334598_6fb7ae3ec3.this, audioService.getClass());
            // Put playlist index
            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", index);
            startService(playIntent);
            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // When not yet bound, binding with the play intent lets onServiceConnected refresh
                // the controls; when bound, they are refreshed at once.
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * True while the track info dialog is meant to be on screen; saved with the instance state and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched; while non-null it is saved, so a restart knows a fetch
     * was in progress.
     */
    AudioItem trackInfoItem;

    /**
     * Text shown by the info dialog, filled by fillTrackInfo and saved with the instance state so
     * the dialog can be redrawn after a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description, read in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Fetch currently running for trackInfoItem; null when none is running.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int currentOrientation = -1;

    /**
     * With -1 the active color comes from the toolbar theme's primary text color, if that theme
     * attribute resolves; otherwise the given color is used. The inactive color is derived from
     * the active one through the same theme. Controls get the active color, while the shuffle and
     * repeat indicators start inactive until updateModeIndicators recolors them.
     */
    private void applyThemeColors(int color) {
        if (-1 == color) {
            int id = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (0 != id) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, id));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // With no toolbar theme the inactive color simply equals the active one.
        inactiveColor = activeColor;
        int id = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
        if (0 != id) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, id), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (null != playButton) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (null != pauseButton) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (null != titleView) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeView) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView playPrevious = (ImageView) findViewById(R.id.prev);
        if (null != playPrevious) {
            playPrevious.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView playNext = (ImageView) findViewById(R.id.next);
        if (null != playNext) {
            playNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView playlistMode = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != playlistMode) {
            playlistMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatMode = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatMode) {
            repeatMode.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (null != totalTimeView) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the saved state and later
        // comparisons still see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up on first use and kept; onStop does not clear this one.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this activity's playlist; the play button gets
        // the opposite visibility, so exactly one of them is visible whenever both exist.
        boolean showPause = playing && isCurrentPlaylistActive();
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            // Also sets the time text to 0:00, whether or not the seek bar exists.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the seek bar up again. When the service plays this playlist it enables the bar,
     * sets its range from the duration, shows the position, starts the one-second updater if
     * playing and attaches the drag listener; otherwise it disables the bar, zeroes both times,
     * shows the no-track message and redraws the rows.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null != audioService && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text only replaces the title when no title view is
                    // cached, no text is stored or the no-track message is showing; any other
                    // stored title stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    // -1 from the service means the position is unknown, which is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // The updater is posted on the seek bar and reposts itself while the
                        // service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags reach the service; progress set from code has fromUser
                        // false, so broadcasts and the updater cause no seek. The time text
                        // follows the drag even when this playlist is not the active one.
                        if (fromUser && null != audioService) {
                            if (isCurrentPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            // recyclerView is used without a null check; onCreate assigns it.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Swatch color received from onToolbarSwatchReady and painted behind the player controls.
     */
    private int swatchColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order: broadcast manager, toolbar title, player controls from the view stub, list
        // and layout manager, saved state, intent extras, then the playlist load, ad, rotation and
        // theme colors.
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Setup ActionBar
        setToolbarTitle(R.string.Audioplayer_1585334598_6fb7ae3ec3_activity_title);

        // Player interface
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            // Set layout / inflated id
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root view.
            stub.setInflatedId(-1);
            // Inflate the stub
            View view = stub.inflate();
            if (null == view) {
                // If inflation gives no view the stub is hidden, and every later control lookup
                // simply finds nothing.
                stub.setVisibility(View.GONE);
            }
        }
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton playPrevious = (ImageButton) findViewById(R.id.prev);
        if (null != playPrevious) {
            playPrevious.setOnClickListener(this);
        }
        ImageButton playNext = (ImageButton) findViewById(R.id.next);
        if (null != playNext) {
            playNext.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            repeatIndicator.setOnClickListener(this);
        }

        // Track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appKey == -1) {
            appKey = AppInfo.getAppKey(this);
        }

        // Whether track info was being shown or fetched before a restart
        boolean restoringTrackInfo;
        // A saved trackInfoItem means a fetch was under way, so restoringTrackInfo turns true even
        // when the dialog itself was not showing.
        if (null != savedInstanceState) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != trackInfoItem) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A saved title is put back on screen at once, before the service reconnects.
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Start Playing
        final Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a restart after rotation does not
        // replay the autoplay request.
        if (null != intent && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startFromFirstTrack = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // plain one is built straight from the resource arrays and shown. When the manager is
        // busy, the playlist will arrive by broadcast, so only expandability is worked out on a
        // fresh start and the spinner shows during an expansion.
        if (!Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1585334598_6fb7ae3ec3_track_types, R.array.Audioplayer_1585334598_6fb7ae3ec3_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 86400000 ms (24 hours) normally and 0 when track info was
                // showing or being fetched.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audioplayer_1585334598_6fb7ae3ec3/playlist_6";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                        R.array.Audioplayer_1585334598_6fb7ae3ec3_track_files,
                        R.array.Audioplayer_1585334598_6fb7ae3ec3_track_titles,
                        R.array.Audioplayer_1585334598_6fb7ae3ec3_track_descriptions,
                        R.array.Audioplayer_1585334598_6fb7ae3ec3_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.originatingClass = getClass().getName();
                currentPlaylist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Check expand state
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1585334598_6fb7ae3ec3_track_types, R.array.Audioplayer_1585334598_6fb7ae3ec3_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1585334598_6fb7ae3ec3_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Banner ad
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember the orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            // getRotation gives the screen rotation as a Surface rotation constant.
            currentOrientation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, the title falls back to the no-title string, and the artist, album,
        // year, stream and description sections are each shown only when their text is non-empty,
        // with heading, divider and text hidden together otherwise. For the progress dialog, it
        // picks the fetch task for the item.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && null != trackInfoView) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != title) {
                        title.setText(
                                (null != trackInfoTitle && trackInfoTitle.length() > 0)
                                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View accent = trackInfoView.findViewById(R.id.artist_line);
                    TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (accent != null) {
                            accent.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (accent != null) {
                            accent.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    accent = trackInfoView.findViewById(R.id.album_line);
                    content = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (accent != null) {
                            accent.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (accent != null) {
                            accent.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    accent = trackInfoView.findViewById(R.id.year_line);
                    content = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (accent != null) {
                            accent.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (accent != null) {
                            accent.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    accent = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (accent != null) {
                            accent.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (accent != null) {
                            accent.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    accent = trackInfoView.findViewById(R.id.description_line);
                    content = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (accent != null) {
                            accent.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);
                            final ScrollView scroller = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (null != scroller) {
                                // Posting the scroll waits until the description text is laid out,
                                // so the restored offset can be reached.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (accent != null) {
                            accent.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO: {
                // A live stream is fetched with StreamInfoTask unless its URL equals lastBadHtml,
                // in which case empty metadata is shown at once. An asset is read by AssetInfoTask
                // through a file descriptor; anything else goes to HtmlFetchTask. Every path ends
                // in showTrackInfo.
                final AudioItem item = trackInfoItem;
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.url)) {
                            // Live stream: fetch its metadata
                            trackInfoItem = item;
                            final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void onTrackInfo(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Assets may live in the playlist's folder
                                String fileName = item.url;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (null != folder && !"".equals(folder)) {
                                    // Example: folder "music" and URL "a.mp3" open the asset
                                    // "music/a.mp3"; with no folder the URL is used as the asset
                                    // name.
                                    fileName = folder + "/" + fileName;
                                }
                                final AssetFileDescriptor fileDescriptor =
                                        getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            final HtmlFetchTask htmlFetchTask = new HtmlFetchTask(callback);
                            trackInfoTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // No item to fetch: the progress dialog is removed on a later turn of the
                    // handler instead of inside this prepare call.
                    if (null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    // SAVE INSTANCE STATE

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The description's scroll offset is read from the live view only while the dialog is
        // showing; otherwise the last stored offset is not written.
        super.onSaveInstanceState(outState);

        if (null != trackInfoItem) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && null != trackInfoView) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (null != view) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track Info stuff
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Back to other settings
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Returns false for a null URL or one equal to lastBadHtml, and true for every other URL,
     * including any URL while lastBadHtml is null.
     */
    private boolean isDifferentFromLastBad(String htmlUrl) {
        boolean isDifferent = false;
        if (null != htmlUrl && !(htmlUrl.equals(lastBadHtml))) {
            isDifferent = true;
        }
        return isDifferent;
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * the file at the cache service's path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return null != audioCacheService && null != fileName && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * When the service's playlist isSameAs the given one but is not identical to currentPlaylist,
     * the service's current track is located in the given playlist, first by item and then by URL,
     * and made current there. The player state is copied whenever the service has a playlist, and
     * the given playlist then becomes the service's. A service holding a different playlist is
     * left untouched.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Cached comparison results are cleared first so the isIdenticalTo and isSameAs
                // checks below look at the lists as they are now.
                Playlist.clearCompareCache();
                if (!servicePlaylist.isIdenticalTo((Object) currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The index is looked up again when the service's list has no current index or
                    // its current entry is not the item actually playing. Example: the service
                    // plays item X at index 4 but its list marks index 2, so X is found in the new
                    // playlist by indexOf, or by URL.
                    if (-1 == trackIndex || !AudioItem.areEqual(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem curr = audioService.getCurrentItem();
                        if (null != curr) {
                            trackIndex = playlist.indexOf(curr);
                            if (-1 == trackIndex) {
                                trackIndex = playlist.indexOfUrl(curr.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playRequestCount = 0;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return null == tm || TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType();
    }

    /**
     * The task and item are cleared at once; the dialog work is posted through the handler, so it
     * runs on the main thread after the current call, replacing the progress dialog with the
     * filled-in info dialog at scroll offset 0.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata is used only when it is non-null and not the same object StreamMetadata.empty()
        // returns. The stream title is added below the item title after a blank line, and the
        // stream section lists online status, current and unique listeners, peak, maximum and
        // bitrate on separate lines.
        if ((null != metadata) && (metadata != StreamMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            // Title
            trackInfoTitle = (metadata.getTitle().length() > 0)
                    ? item.title + separator + separator + metadata.getTitle() : item.title;
            // Shoutcast metadata
            String desc = getString((metadata.online != 0)
                    ? R.string.metadata_status_online : R.string.metadata_status_offline);
            desc += separator;
            desc += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            desc += separator;
            desc += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            desc += separator;
            desc += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            desc += separator;
            desc += getString(R.string.metadata_bitrate, metadata.bitrate);
            trackInfoShoutcast = desc;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showToast(String message) {
        // Empty or null messages are ignored. One Toast is reused, so a quick second message
        // replaces the text of the first instead of waiting behind it.
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, which tells them apart by the which argument; a
        // dismissal by back or outside touch goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system screen for
     * granting this app permission to write settings, and its answer returns to onActivityResult
     * under PERMISSION_REQUEST_WRITE_SETTINGS. Cancel, back or any other button clears the pending
     * values.
     */
    private void setSoundWithSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.ixlerel.dev5820.app645061"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Standard runtime-permission flow for external storage, using the sound-type code as request
     * code. When a rationale is due, a confirmation dialog comes first; otherwise the prompt is
     * shown at once and onRequestPermissionsResult continues. If the permission is already held,
     * the code is mapped to its RingtoneManager type, applied, and the pending values are cleared.
     */
    private void setSoundWithStoragePermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still holds this call's sound-type
                                        // code when OK is pressed, so it doubles as the request
                                        // code.
                                        ActivityCompat.requestPermissions(Audioplayer_1585334598_6fb7ae3ec3.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }
        // Permission has already been granted
        switch (ringtoneType) {
            case PERMISSION_REQUEST_RINGTONE:
                setSoundForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setSoundForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setSoundForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in turn: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when the type is ringtone, showing a toast for each failure. If all pass,
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setSoundForTrack(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (null != currentPlaylist) {
                AudioItem item = currentPlaylist.isValidIndex(trackIndex)
                        ? currentPlaylist.getItem(trackIndex) : null;
                if (null == item) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else {
                    final boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        String error = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    } else {
                        boolean isTablet = !hasTelephony();
                        if (isTablet && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Launch the service
                            Intent srvIntent = new Intent(
                                    Audioplayer_1585334598_6fb7ae3ec3.this,
                                    SetRingtoneService.class);
                            srvIntent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_ITEM", item);
                            srvIntent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            srvIntent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(srvIntent);
                        }
                    }
                }
            } else {
                Toast.makeText(Audioplayer_1585334598_6fb7ae3ec3.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String error = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType));
            Toast.makeText(Audioplayer_1585334598_6fb7ae3ec3.this, error, Toast.LENGTH_LONG).show();
        }
    }

    private static String getAnalyticsEventName() {
        return ANALYTICS_TAG.toLowerCase() + "_event"; // e.g. audio_event
    }

    /**
     * SHUFFLE only recolors the current icon to the active color; SEQUENTIAL and any other mode
     * reset the shuffle icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateModeIndicators() {
        // Both indicators follow the stored modes, not necessarily the modes of the playlist
        // objects.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Applies the shuffle mode to both playlists and remembers it
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to the local playlist, shuffling it when turning shuffle on, then to
        // the service's playlist, stores the mode name in preferences and optionally shows a
        // toast. Turning shuffle off does not restore an earlier order here.
        if (null != currentPlaylist) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = (null != audioService ? audioService.getPlaylist() : null);
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (null != currentPlaylist) {
                    // The service's list is shuffled only when hasSameOrder says its order differs
                    // from the local list, so a list whose order already matches is not reordered
                    // again.
                    shuffle = !servicePlaylist.hasSameOrder(currentPlaylist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new value.
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * getSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the preferences decide
     * whenever they are available; the playlist and service fallbacks apply only when it returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.shuffleMode;
            } else {
                result = (audioService != null
                        ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
            }
        }
        return result;
    }

    /**
     * Same order as getShuffleMode: stored preference first, where nothing stored means OFF, then
     * the local playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else {
                result =
                        (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
            }
        }
        return result;
    }

    /**
     * Keys inside the shared AudioActivity preference file; values are enum constant names.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_AUDIO_ACTIVITY = "com.ixlerel.dev5820.app645061.AudioActivity";

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREF_AUDIO_ACTIVITY, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // constant name.
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString(KEY_PLAYLIST_MODE,
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            result =
                    Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE,
                            Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon in the active color, ALL_TRACKS the plain repeat icon
        // in the active color, and OFF or any other mode the plain icon in the inactive color.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils
                            .getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator
                            .setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text's visibility; the flag starts false, so the first tick
            // hides the text and the second shows it. Nothing happens while the view is unset.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * resetBlink does not reset this flag, so the next blink resumes from whatever phase the last
     * one stopped at.
     */
    private boolean blinkVisible = false; // Only used by the timer

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service reports playing; it stops for
            // good once playback pauses or stops, or once onStop clears the seek bar.
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // An unknown position of -1 is passed to the seek bar, which clamps
                        // progress to its range, and the time text reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audioplayer_1585334598_6fb7ae3ec3.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void startBlink() {
        if (null != blinkTimer) {
            blinkTimer.start();
        }
    }

    private void resetBlink() {
        // Stops the timer and makes the time text visible again, but only when the time view
        // exists.
        if (null != blinkTimer && null != currentTimeView) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator,
     * commits the mode name to preferences and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != currentPlaylist) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    private void restoreListPosition() {
        // getPreferences is private to this activity; with no stored index the list scrolls to row
        // 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int index = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (null != layoutManager) {
            // The first fully visible row is stored, with -1 (no row fully visible) stored as 0;
            // the current playlist's player state and current index are saved alongside.
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = -1 != firstItem ? firstItem : 0;
            // Save list position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);
                    if (null != currentPlaylist) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistActive() {
        // True only when the service is bound, a local playlist exists and the service's playlist
        // isSameAs it.
        boolean result = null != audioService && null != currentPlaylist;
        if (result) {
            result = currentPlaylist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    private void startRefreshAnimation() {
        // With the refresh item in the menu its action view is expanded now; otherwise
        // startProgressWhenReady is set and onCreateOptionsMenu starts the spinner later.
        boolean delayStart = true;
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delayStart = false;
        }
        startProgressWhenReady = delayStart;
    }

    private void stopRefreshAnimation() {
        // Also clears the deferred-start flag, so a spinner that never started will not start when
        // the menu appears.
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        final int sdk = Build.VERSION.SDK_INT;
        // Before API level 23 (M) writing system settings needs no extra grant, so the check is
        // skipped.
        return sdk < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private String getSoundTypeName(int soundType) {
        int strResId;
        // Only the alarm, notification and ringtone types are named; any other value throws
        // IllegalArgumentException, and setSoundForTrack only passes those three.
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                strResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                strResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(strResId);
    }

    private static boolean isExternalStorageMounted() {
        // Storage counts as usable only in the MEDIA_MOUNTED state; a read-only mount does not
        // count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Connect to the audio service
    private AudioService audioService;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service instance is taken from its
            // serviceRef, so the bound service has to return that binder type.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first; if this playlist is active and the service is paused,
            // the time display starts blinking.
            updateNowPlayingUi();
            // Potential blink start
            if (null != audioService) {
                if (isCurrentPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            if (null != currentPlaylist) {
                if (null != audioService) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service holding a playlist that isSameAs the local one has its playlist
                    // object adopted, so index changes here act on the list the service plays; a
                    // service with no playlist or an empty one receives the local list instead; a
                    // service playing a different non-empty list is left as it is.
                    if (null != servicePlaylist && servicePlaylist.size() != 0) {
                        if (currentPlaylist.isSameAs(servicePlaylist)) {
                            currentPlaylist = servicePlaylist;
                            audioService.playRequestCount = 0;
                            audioService.setAutoAdvance(false);
                            // Update adapter data
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // Sync it
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playRequestCount = 0;
                        audioService.setAutoAdvance(false);
                    }
                    // Play a track immediately?
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        startFromFirstTrack = false;
                    } else if (startFromFirstTrack) {
                        // Start from the beginning
                        playTrack(0);
                        startFromFirstTrack = false;
                    }
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // Connect to the cache service
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * On connect the cache service is given the database name and this activity's own cache name;
     * on disconnect the bound flag and cache session are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // Set the database name
            audioCacheService.setDatabaseName("audio_cache.dat");
            // Uniquely identifies this activity's cache
            audioCacheService.setCacheName("Audioplayer_1585334598_6fb7ae3ec3_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (null != audioService) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playRequestCount = 0;
                    // Play now
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            Audioplayer_1585334598_6fb7ae3ec3.this, audioService.getClass());
                    // The playlist's current index is sent as it is, including -1 when it has
                    // none; index 0 is used only when there is no playlist at all.
                    final int trackIndex = (null != currentPlaylist) ? currentPlaylist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", trackIndex);
                    int playerType = 0;
                    // Put player type
                    playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", playerType);
                    // Start
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (null != audioService) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Audioplayer_1585334598_6fb7ae3ec3.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (null != audioService) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audioplayer_1585334598_6fb7ae3ec3.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When another playlist is playing, previous and next move only the highlighted
                // row of this list and leave playback alone.
                if (isCurrentPlaylistActive()) {
                    final Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, Audioplayer_1585334598_6fb7ae3ec3.this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Move within the local playlist when it is not the active one
                    if (null != currentPlaylist) {
                        currentPlaylist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audioplayer_1585334598_6fb7ae3ec3.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistActive()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, Audioplayer_1585334598_6fb7ae3ec3.this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Move within the local playlist when it is not the active one
                    if (null != currentPlaylist) {
                        currentPlaylist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audioplayer_1585334598_6fb7ae3ec3.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle: {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each
                // new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }
}
