/*
 * Runs a music player screen that lists one playlist's tracks and drives playback through a bound
 * AudioService. The list arrives in one of two ways: it is built straight from resource arrays, or
 * a playlist manager service loads or expands it and hands it back through a static staging slot
 * plus a local broadcast. The service sends its playback state as local broadcasts.
 * AudioServiceReceiver turns these into seek bar, title, play/pause and blink updates, but only
 * while the service is playing this screen's playlist. Shuffle and repeat modes are stored in
 * shared preferences and applied both to the screen's copy and to the service's copy.
 * Long-pressing a row offers track info, sharing, and setting the track as a ringtone,
 * notification or alarm sound, each gated by a chain of permission prompts.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener passed to AudioListAdapter. Service binding and broadcast receivers are set up in
 * onStart and torn down in onStop, so every handler must cope with audioService being null between
 * those calls.
 */
public class Audioplayer_1585335352_bbb7a1d78c extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Changing a key's value
     * means state saved under the old value is not restored, and the affected field falls back to
     * null, false or 0.
     */
    private static final String KEY__LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY__SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY__GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY__TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY__TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY__TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY__TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY__TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY__TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY__TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY__START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY__PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY__NEEDS_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY__STATUS_TEXT = "StatusText";

    /**
     * Preference file used by getPlayerPreferences for the repeat and shuffle modes. The player
     * state and selected track keys are written by saveScrollPosition into the activity's own
     * getPreferences file, not into this one.
     */
    private static final String PREF_NAME = "com.ixlerel.dev5820.app645061.AudioActivity";
    private static final String PREF_KEY__REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY__SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_KEY__SELECTED_TRACK_INDEX = "currentTrack";
    private static final String PREF_KEY__PLAYER_STATE = "playerState";

    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult maps each one back to
     * a RingtoneManager type, and they are also kept in permissionRequestCode while a prompt is
     * open.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Context menu group ids. Each context item carries one of these as its group and the track
     * position as its item id, and onContextItemSelected dispatches on the group. onCreateItemMenu
     * adds groups 1, 2, 3, 4 and 6.
     */
    private static final int RINGTONE_MENU_ID = 1;
    private static final int NOTIFICATION_MENU_ID = 2;
    private static final int ALARM_MENU_ID = 3;
    private static final int SHARE_MENU_ID = 4;
    private static final int INFO_MENU_ID = 6;
    private static final int QUEUE_MENU_ID = 11;
    private static final int PRECACHE_MENU_ID = 12;
    private static final int CANCELCACHE_MENU_ID = 13;
    private static final int PLAY_MENU_ID = 14;
    private static final int PLAY_MENU_ID_EXT = 15;
    private static final int PAUSE_MENU_ID = 16;
    private static final int STOP_MENU_ID = 17;
    private static final int CLEARCACHE_MENU_ID = 18;
    private static final int DELETECACHE_MENU_ID = 19;

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog: the finished
     * info dialog and the indeterminate wait dialog shown while info is fetched.
     */
    private static final int DLG_CONTEXT_TRACK_INFO = 2;
    private static final int DLG_CONTEXT_TRACK_INFO_WAIT = 3;

    private static boolean sAutoStartEnabled = true;
    /**
     * Shared by every instance and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarSwatchColor;
    /**
     * The last text given to setTrackTitle, even if no title view was found. Several handlers
     * compare it with the no_track string to tell the placeholder from real now-playing text, and
     * it is saved in the bundle.
     */
    private String statusText;
    /**
     * Set when the service connects and cleared in onDestroy. It is not cleared on unbind in
     * onStop, so a reference to the service can remain while serviceBound is false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * The inflated body of the info dialog. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the info dialog. fillTrackInfo sets them, onPrepareDialog renders them, and the
     * bundle round-trips them so a recreated activity can redisplay the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo clears it. While it is set it is saved as a parcelable, which onCreate treats
     * as a sign that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the wait dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose info fetch failed. hasNewHtml returns false for it, so
     * that stream is not queried again, and the value survives recreation through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager's expansion of resource arrays. It gates the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is started once both a playlist and the service are available. Both places
     * that act on it clear it afterwards.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and kept null when the screen has no refresh action.
     * startRefreshAnimation falls back to a deferred flag in that case.
     */
    private MenuItem refreshMenuItem;
    /**
     * A request to start the refresh animation, recorded while the menu item does not exist yet.
     * onCreateOptionsMenu honours it, and it is saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be on screen. onPrepareDialog fills the dialog only when
     * this is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. After binding or a load it may be replaced by the service's own
     * object, so that position and playback state are shared.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the theme has not been resolved yet. onCreate fills it from AppInfo.
     */
    int themeId = -1;
    /**
     * -1 in both fields means no permission flow is pending. They are set before any prompt and
     * reset on every outcome, so a later callback cannot act on a stale track.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;

    // Colors for the music control buttons.
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * bindInProgress stops onStart from binding a second time while an earlier bind has not
     * connected. Both flags are reset in onStop, but only when a bind had completed.
     */
    private boolean serviceBound = false;
    private boolean bindInProgress = false;

    /**
     * Feature switches for the context menu entries and the toolbar share action. Each entry is
     * added and acted on only while its flag is true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Current blink phase used by the blink runnable, flipped on each tick.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity on its thread. It is used to move dialog work from task callbacks
     * back onto that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed the first time both the playlist and the service are ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder, reconciles the service's playlist with this screen's, and
     * performs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service only through serviceReference, so audioService can
            // still be null after this call, and the checks below allow for that.
            ServiceBinder audioServiceBinder = (ServiceBinder) service;
            audioService = (AudioService) audioServiceBinder.serviceReference.get();
            serviceBound = true;

            // Updates the controls before the playlist is reconciled, so they reflect whatever the
            // service is already doing.
            refreshPlayerUi();

            // A paused service on this playlist is shown by blinking the elapsed time, the same as
            // a Paused state broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // There are three outcomes. A non-empty service list that matches ours is adopted as
            // our object. A non-empty list that does not match is left alone, so another screen's
            // playback continues. An empty or missing list is replaced with ours.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Use the service's copy so both share the same state.
                        playlist = servicePlaylist;
                        audioService.selectedTrack = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.selectedTrack = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent takes precedence over the pending
                // start of track 0. Both are cleared once tried, so a later reconnect does not
                // restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            refreshModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. Once connected it points the service at its shared data
     * file and then the per-screen file. On disconnect it drops the session.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadIfNotMarked("Audioplayer_1585335352_bbb7a1d78c_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // On each timer tick the elapsed-time view is shown when titleVisible is true and
            // hidden otherwise, then the flag flips, so ticks alternate. stopBlinking forces the
            // view visible again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once, then reposts itself one second later only while
     * the service reports playing. A pause or stop ends the loop without any explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position, and the elapsed time then
                    // shows "0:00" instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audioplayer_1585335352_bbb7a1d78c.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text as "title (album, artist, year)" using only the non-empty parts, followed
     * by the uri when the item has one, and wraps it in the listening_to string. For example,
     * title "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". An item
     * without a title falls back to its uri alone.
     */
    private String formatNowPlaying(final AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised group is added only when at least one of album, artist or year
                // is present. A bare title therefore gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";

                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                if (item.hasUri()) {
                    message = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    message = title;
                }
            } else {
                // Without a title, show the uri instead.
                String uri = item.uri;
                // A null item, or one with neither title nor uri, leaves message empty, and the
                // listening_to wrapper is still applied.
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        // The result is always passed through the string resource, so callers receive the
        // formatted phrase rather than the raw message.
        return getString(R.string.listening_to, message);
    }

    /**
     * Second step of setting a sound, after write-settings access is confirmed. It records the
     * request and track, then checks storage write permission. If permission is granted it goes
     * straight to setSoundAsType. Otherwise it prompts, and the outcome arrives in
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestId, int itemId) {
        permissionRequestCode = requestId;
        pendingItemIndex = itemId;

        // With permission missing, the method returns early in both branches. The pending fields
        // stay set so onRequestPermissionsResult can finish the job.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the explanation dialog is shown first,
            // and the real request happens only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String rationale = getString(R.string.file_save_permission_request);

                final DialogInterface.OnClickListener alertClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] neededPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // Uses the stored request code, so the result callback can still
                                // tell ringtone, notification and alarm apart.
                                ActivityCompat.requestPermissions(Audioplayer_1585335352_bbb7a1d78c.this, neededPermissions, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(rationale, alertClickListener, cancelListener);
                return;
            }
            // No rationale is needed, so the system permission dialog is requested directly with
            // the caller's code.
            String[] neededPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            ActivityCompat.requestPermissions(this, neededPermissions, requestId);
            return;
        }

        // Permission is already held, so the request code selects the RingtoneManager type.
        // Unknown codes do nothing.
        switch (requestId) {
            case REQUEST_SET_RINGTONE:
                setSoundAsType(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setSoundAsType(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setSoundAsType(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Clears the pending request, because this path finished synchronously.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, with expireDeltaMillis as the
     * maximum acceptable age. onCreate passes 86400000 ms (24 hours) for a fresh start, and 0 when
     * restoring an info dialog or fetch. The answer comes back through PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long expireDeltaMillis) {
        Intent playlistIntent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.class);
        playlistIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585335352_bbb7a1d78c_playlist.json");
        playlistIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS", expireDeltaMillis);
        startService(playlistIntent);
    }

    /**
     * The single completion path for every info fetch, whether it succeeded or failed. Clearing
     * the task and item first means onSaveInstanceState no longer records a fetch in progress.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posted so the dialog swap runs on the handler's thread whichever thread the task
            // callback used. The order matters: the wait dialog is removed, the fields are filled,
            // and showingTrackInfo is set before showDialog, because onPrepareDialog fills nothing
            // unless that flag is true.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_CONTEXT_TRACK_INFO_WAIT);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_CONTEXT_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Turns an item plus optional stream statistics into the fields the info dialog renders.
     * Artist, album and year are always blanked here, so onPrepareDialog hides those rows, and the
     * description comes straight from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String sb;
        // Both null and the shared empty metadata instance mean no statistics, which leaves the
        // statistics block empty and hidden.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String nl = System.getProperty("line.separator");
            // A station name is appended after a blank line. Title "Track" with station "Radio X"
            // becomes "Track", an empty line, then "Radio X".
            if (metadata.getStationName().length() > 0) {
                trackInfoTitle = item.title + nl + nl + metadata.getStationName();
            } else {
                trackInfoTitle = item.title;
            }

            // Builds five lines: server status (online when status is non-zero), current and
            // unique listeners, peak, maximum, and bit rate. Each line except the last ends with
            // the platform line separator.
            String serverStatus = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
            String currentCount = getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + nl;
            String peakCount = getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + nl;
            String maxCount = getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + nl;
            String bitRate = getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));

            // Build Shoutcast stats.
            sb = serverStatus + currentCount + peakCount + maxCount + bitRate;
        } else {
            trackInfoTitle = item.title;
            sb = "";
        }

        trackInfoShoutcast = sb;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Tints the shuffle button to show the mode. SEQUENTIAL uses the inactive colour and SHUFFLE
     * the active one. Any other mode resets the icon and the inactive tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tintColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case SHUFFLE:
                    tintColor = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both copies of the playlist, updates the indicator, persists the
     * mode, and optionally toasts. Passing a null or empty message, as the options menu does,
     * changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist;
        // The service may hold a different object from ours, or a different list altogether. Both
        // get the mode so the next track the service picks follows it.
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.isSameAs(playlist))) {
                // Shuffle the service's list only if it is not the same list.
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Stored by enum name and read back with valueOf in loadSavedShuffleMode, so renaming a
        // constant would make an old saved value fail to parse.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY__SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat mode by icon and tint: OFF uses the plain icon with the inactive colour,
     * ONE_TRACK the repeat-one icon with the active colour, and ALL_TRACKS the plain icon with the
     * active colour. Other values reset to inactive and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tintColor;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to our playlist, then to the indicator and
     * preferences. The toast is optional, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY__REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells OK from Cancel by the button id. Dismissing
     * with back or outside touch goes to cancelListener, so every path clears the pending request
     * or continues it.
     */
    private void showPermissionDialog(final String rationale, final DialogInterface.OnClickListener alertClickListener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(rationale)
            .setPositiveButton(android.R.string.ok, alertClickListener)
            .setNegativeButton(android.R.string.cancel, alertClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of the play and pause buttons. The views are looked up lazily because
     * onStop and layout changes may leave the cached fields null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of some other screen's playlist counts as not playing here, so this screen
        // keeps offering play.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not connected or the path is null or empty. Otherwise it
     * checks whether the file at the cache service's mapped path exists on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * True for any non-null uri except the one whose last stream query failed. A null uri gives
     * false.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }

    /**
     * First step for ringtone, notification and alarm on platforms that gate system settings. It
     * explains the need, then opens the system screen where the user grants this package
     * write-settings access. onActivityResult with code 50 resumes the flow using the stored
     * request and track.
     */
    private void requestWriteSettingsPermission(int requestId, int itemId) {
        permissionRequestCode = requestId;
        pendingItemIndex = itemId;

        final DialogInterface.OnClickListener alertClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data uri targets this app's package, so the system screen opens
                        // directly on its toggle.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev5820.app645061"));
                        startActivityForResult(intent, 50);
                        break;
                    // Negative button: the flow is abandoned and the pending fields are cleared,
                    // the same as a cancel.
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), alertClickListener, cancelListener);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until the service is connected and a new list exists. With no service
        // playlist, the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // Selection is carried over only when the service holds some other object. If it
                // already holds our current object, the new list keeps its own selection.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service busy with an unrelated list keeps it. The method returns before
                    // calling setPlaylist, so a reload here does not interrupt other playback.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only if it still points at the service's current
                    // item. Otherwise the item is searched for in the new list, first as an item
                    // and then by uri. For example, if the index is stale but the current uri sits
                    // at position 5 of the new list, 5 is selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new list's
                    // selection unchanged.
                    if (newPlaylist.isValid(index)) {
                        newPlaylist.selectTrack(index);
                    }
                }
                // Copies the service's playback state so the new object reports the same state as
                // the one it replaces.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.selectedTrack = 0;
        }
    }

    /**
     * Ignores null or empty messages. Reusing one Toast means rapid mode changes show only the
     * latest text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Chooses the active and inactive control colours. The active colour is the given colour, or,
     * when that is -1, a contrast colour derived from the toolbar theme. The inactive colour
     * blends the toolbar theme with the active colour, or equals it when the theme attribute is
     * missing. Transport buttons and texts get the active colour, and the two mode indicators get
     * the inactive one.
     */
    private void applyThemeColors(int colorDark) {
        if (colorDark == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.contrastColor(ThemeUtils.getThemeRes(this, resId));
            }
        } else {
            activeColor = colorDark;
        }
        // Starting from the active colour means that without a toolbar theme both colours match
        // and the indicators show no on/off contrast.
        inactiveColor = activeColor;

        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeRes(this, resId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start inactive here. refreshModeIndicators later retints whichever mode is
        // actually on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the position is valid, the item
     * is not a live stream, and, for ringtones, that the device has telephony. Each failed check
     * shows a long toast and stops. On success the copying and registration is handed to
     * SetRingtoneService.
     */
    private void setSoundAsType(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValid(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams have no finite file to copy, so every sound type is refused for
                    // them.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist folder for resolving asset paths, and the
                    // RingtoneManager type are all the service needs. Its completion is broadcast
                    // to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up lazily and silently skips when the controls were never inflated.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects a track, makes sure the service plays this playlist, and starts it. The playlist
     * index and the adapter position must refer to the same item, because the adapter supplies the
     * item while the playlist supplies the selection.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.selectTrack(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        // Nothing happens without a service. autoPlayTrack and autoPlayPending cover the case
        // where playback is requested before the bind completes.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.selectedTrack = 0;
            audioService.setAutoStart(false);

            // The play action is started as a service so playback outlives this activity. The
            // track index rides along as an extra.
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", position);
            startService(i);

            // Dropping the cached title view makes the next refreshPlayerUi treat the title as
            // unset and copy the new track's title from the service.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind. onServiceConnected then
            // refreshes the UI, so the refresh below is skipped.
            if (!serviceBound) {
                bindInProgress = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Looks the elapsed-time view up lazily, like the other setters.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lower-cases the type name and adds a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts. Only the three types this
     * screen offers are accepted, and anything else throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        String label;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return label;
    }

    /**
     * statusText is updated before the view lookup, so the text is remembered even when no title
     * view exists and is restored after recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * The intent carries only resource ids, so the template playlist with the current modes is
     * staged statically and read by the manager. The reply is PLAYLIST_EXPANDED, or ERROR with
     * ERROR_EXPANDING, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.class);
        // The template keeps the current shuffle and repeat modes and this class as owner, so the
        // expanded list is recognised as this screen's.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audioplayer_1585335352_bbb7a1d78c/playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();

        // Stage info for retrieval on receipt of expansion intent.
        Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.stage(builder.build());
        // Four parallel arrays describe the tracks, and the manager reads the same index from
        // each.
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1585335352_bbb7a1d78c_track_files);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1585335352_bbb7a1d78c_track_titles);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1585335352_bbb7a1d78c_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1585335352_bbb7a1d78c_track_types);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585335352_bbb7a1d78c_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Starts the spinner only after the request is sent. If the menu is not built yet, the
        // spinner is deferred.
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist and may start autoplay. The adapter is created once and later
     * only given the new playlist, so the layout manager and scroll state survive reloads. The
     * saved scroll position is reapplied every time.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1585335352_bbb7a1d78c));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reapplies the row index saved by saveScrollPosition, so a reload does not jump back to
        // the top.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // An explicit autoplay track is started only if the service is idle-loading, or paused
            // on a different list. If the service is already playing ours, nothing restarts.
            // Either way the request is cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Example: autoPlayTrack 2 while the service is paused on another screen's list
                // starts track 2. The same request while the service plays our list starts
                // nothing.
                if (audioService.isLoading() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending start of track 0 there is nothing more to do, and the flag
                // stays false.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isLoading() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }

            // The pending flag is cleared whether or not a track was started.
            autoPlayPending = false;
        }
    }

    /**
     * Private per-app preferences named by PREF_NAME, shared by every instance of this screen.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gets the repeat mode. The saved preference, which reads as OFF when never written, takes
     * precedence. The playlist, service and OFF fallbacks apply only when loadSavedRepeatMode
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: the stored mode, which reads as SEQUENTIAL when never
     * written, then the fallbacks when the lookup yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException for a string that is not a constant name. Values
     * round-trip only because setRepeatMode stores mode.name().
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY__REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY__SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Reads the row index from the activity's own preferences, defaulting to 0, and scrolls the
     * list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. When a playlist
     * exists it also stores its player state and current index in the same commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString(PREF_KEY__PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_KEY__SELECTED_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and elapsed time without touching the total time, which stays until the
     * next refresh.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The guard used throughout to tell whether the service is working on this screen's playlist
     * rather than another's. It is false whenever the service or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * From API 23, changing system sounds needs the user-granted write-settings permission.
     * Earlier versions need no grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean writeAllowed;
        if (Build.VERSION.SDK_INT >= 23) {
            writeAllowed = Settings.System.canWrite(this);
        } else {
            writeAllowed = true;
        }
        return writeAllowed;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only an explicit PHONE_TYPE_NONE
     * hides the ringtone option and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * True only when external storage is mounted read-write, which SetRingtoneService needs before
     * it can copy the file.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not created yet, it
     * sets the flag that onCreateOptionsMenu checks, which is also saved across recreation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu item is not ready yet; start once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if one exists, and always clears the deferred request so a later
     * menu build does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player controls from the service's state. If the service is on our playlist, it
     * shows position, duration and title, starts the once-a-second updater when playing, and
     * enables user seeking. Otherwise it disables and zeroes everything and shows the placeholder
     * title. The seek bar is re-found each time because onStop drops the cached reference.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the current text only when the text is unset or
                    // still the placeholder, so richer text from now-playing broadcasts is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the progress loop. progressUpdater keeps reposting itself only while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on every refresh. Only user drags are acted on, and seeking happens
                // only while the service still plays our list; the elapsed time follows the thumb
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not our playlist, or no service: controls are disabled, blinking stops, and rows are
            // redrawn so no row keeps a playing marker.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stages the current playlist statically and asks the manager to write it to the same file
     * loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585335352_bbb7a1d78c_playlist.json");
        Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.stage(playlist);
        startService(saveIntent);
    }

    /**
     * Retints both indicators from the effective modes, using the same precedence as the getters.
     */
    private void refreshModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as the adapter's no-position value, are ignored. Any other position
     * starts that track.
     */
    @Override
    public final void onItemClicked(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. Each entry uses the row position as its item id, so
     * onContextItemSelected can find the track. Nothing is added for an invalid position, and the
     * track info entry appears only when the item exists.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValid(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(INFO_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with telephony, matching the check in
            // setSoundAsType.
            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(RINGTONE_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(NOTIFICATION_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(ALARM_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(SHARE_MENU_ID, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585335352_bbb7a1d78c_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker, with the layout flavour name as the key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. On return, if
     * access is now allowed and a request is pending, the flow continues to the storage permission
     * step. Otherwise the pending request is dropped. Every result is still passed to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Prev and next go to the service when it plays our
     * list. Otherwise they only move the local selection and redraw, without starting playback.
     * The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.selectedTrack = 0;
                // Play resumes at the playlist's current index, or 0 when there is no playlist,
                // after making sure the service holds our list.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, with a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches a context-menu choice using the group id for the action and the item id for the
     * track position. An item id of -1 has no position and goes to the superclass, as do unknown
     * groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the item and opens the wait dialog. onPrepareDialog starts the
        // actual fetch when that dialog is prepared.
        if (groupId == INFO_MENU_ID) {
            if (playlist != null) {
                AudioItem theItem = playlist.getItem(index);
                if (theItem != null) {
                    trackInfoItem = theItem;
                    showDialog(DLG_CONTEXT_TRACK_INFO_WAIT);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
            case RINGTONE_MENU_ID:
                if (ringtoneMenuEnabled) {
                    // Setting a system sound is a two-step chain: write-settings access, then
                    // storage permission. Whichever step is missing is requested first, and its
                    // result resumes the chain.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case NOTIFICATION_MENU_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;
            case ALARM_MENU_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
                    }
                }
                break;
            case SHARE_MENU_ID:
                // Builds plain-text share content from the row's item and opens the system share
                // chooser. A missing playlist or item shows an error toast instead.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem theItem = playlist.getItem(index);
                        if (theItem != null) {
                            String listeningTo = formatNowPlaying(theItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Queues a download that starts playback when done. A play intent for this track and
            // playlist is wrapped in a PendingIntent, together with a pending intent that reloads
            // the playlist file, and given to the cache service to fire after the download. Live
            // or non-downloadable items are skipped.
            case QUEUE_MENU_ID:
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(index);
                    if (theItem != null && theItem.isDownloadable() && !theItem.source.isLive()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents
                        // distinct, so one does not replace the other.
                        int requestCode = IdGenerator.next();
                        Playlist playlist2 = playlist;
                        String title = theItem.title;

                        Intent playlistIntent = new Intent("com.ixlerel.dev5820.app645061.audio.action.PLAY", null, this, AudioService.class);
                        playlistIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", index);
                        playlistIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                        if (playlist2 != null) {
                            playlistIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_ID", playlist2.ownerClass);
                        }
                        playlistIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.getIntentPrefix());
                        if (title != null && !title.isEmpty()) {
                            playlistIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TITLE", title);
                        }

                        Intent loadIntent = Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.buildLoadIntent(this,
                                "Audioplayer_1585335352_bbb7a1d78c_playlist.json");
                        playlistIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent resultIntent = PendingIntent.getService(this, requestCode, playlistIntent, 0);

                        if (resultIntent != null) {
                            // The connected cache service is called directly. Otherwise a DOWNLOAD
                            // intent with the same autoplay intent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(theItem.uri, false, true, resultIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", theItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Pre-caches without playing, with the same eligibility checks as queueing.
            case PRECACHE_MENU_ID:
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(index);
                    if (theItem != null && theItem.isDownloadable() && !theItem.source.isLive()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", theItem.uri);
                            intent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.enqueueDownload(theItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the connected cache service and does nothing when it is not bound.
            case CANCELCACHE_MENU_ID:
                if (playlist != null && audioCacheService != null) {
                    AudioItem theItem = playlist.getItem(index);
                    if (theItem != null) {
                        audioCacheService.cancelDownload(theItem.uri);
                    }
                }
                break;
            case PLAY_MENU_ID:
            case PLAY_MENU_ID_EXT:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_MENU_ID:
                // Pause and stop apply only when the service plays our list and the playlist
                // reports the position as modifiable.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isModifiable(index)) {
                    audioService.selectedTrack = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case STOP_MENU_ID:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isModifiable(index)) {
                    audioService.selectedTrack = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Marks the item's cached size as 0. When the service plays our list, playback is also
            // rewound to the start. Rows are redrawn only when something was updated.
            case CLEARCACHE_MENU_ID:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isModifiable(index)) {
                        audioService.selectedTrack = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(index), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, either through the connected service or by starting it with
            // a DELETE intent.
            case DELETECACHE_MENU_ID:
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(index);
                    if (theItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", theItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(theItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen in order: controls, list, theme, restored state, launch extras, then the
     * playlist source. With no saved playlist, an expandable one is loaded through the manager,
     * and a plain one is built directly from resource arrays and shown at once. With a saved
     * playlist, only the flags and the refresh spinner are set up here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585335352_bbb7a1d78c_activity_title);

        // The transport controls live in a ViewStub. If inflation yields nothing the stub is
        // hidden, and every later control lookup tolerates the missing views.
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is required: later methods call recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean fromSaved;
        // fromSaved becomes true when the info dialog was open or an info fetch was in progress
        // before recreation. It lowers the maximum playlist age passed to loadPlaylist.
        if (savedInstanceState != null) {
            fromSaved = savedInstanceState.getBoolean(KEY__SHOWING_TRACK_INFO);
            showingTrackInfo = fromSaved;
            lastBadHtml = savedInstanceState.getString(KEY__LAST_BAD_HTML);

            // A non-null parcelable here means a fetch was running. Since trackInfoItem is
            // restored, the recreated wait dialog can fetch again.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY__GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                fromSaved = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY__TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY__TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY__TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY__TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY__TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY__TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY__TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY__STATUS_TEXT);
            // Restores the title text the user last saw, before the service reconnects and may
            // replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY__START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY__NEEDS_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY__PLAYLIST_IS_EXPANDABLE);
        } else {
            fromSaved = false;
        }

        // Launch extras are read only on a fresh start, so a recreated activity does not autoplay
        // again.
        Intent i = getIntent();
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Without a saved playlist file, the source depends on whether the resource arrays need
        // expansion.
        if (!Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.hasSavedPlaylist(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1585335352_bbb7a1d78c_track_types,
                    R.array.Audioplayer_1585335352_bbb7a1d78c_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. 0 is used when the activity is being recreated around
                // the info dialog or fetch.
                loadPlaylist(!showingTrackInfo && !fromSaved ? 86400000L : 0L);
            } else {
                // Not saved and not expandable: build the playlist directly from resources.
                Playlist.Builder builder = new Playlist.Builder(this);
                // Uses the same id and owner as expandPlaylist, so both kinds of list are
                // recognised as this screen's.
                builder.id = "Audioplayer_1585335352_bbb7a1d78c/playlist_10";
                Playlist.Builder trackBuilder = builder.withTracks(
                    this,
                    R.array.Audioplayer_1585335352_bbb7a1d78c_track_files,
                    R.array.Audioplayer_1585335352_bbb7a1d78c_track_titles,
                    R.array.Audioplayer_1585335352_bbb7a1d78c_track_descriptions,
                    R.array.Audioplayer_1585335352_bbb7a1d78c_track_types);

                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClass = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the bundle already restored these flags. On a fresh start they are
            // recomputed from the resource arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1585335352_bbb7a1d78c_track_types,
                        R.array.Audioplayer_1585335352_bbb7a1d78c_track_files);
            }
            // Starts the spinner when the manager reports the saved copy needs refreshing. The
            // spinner is deferred if the menu does not exist yet.
            if (Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.needsRefresh(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for colours derived from the theme. onToolbarSwatchReady may later call again
        // with a real colour.
        applyThemeColors(-1);
    }

    /**
     * Creates the two info dialogs. The platform caches each one until removeDialog, while
     * onPrepareDialog runs on every show, so content and fetches belong there.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dlg;

        switch (id) {
            case DLG_CONTEXT_TRACK_INFO:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and the cancel path clear the flag, so a
                                // later recreation does not reopen a dialog the user closed.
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

            case DLG_CONTEXT_TRACK_INFO_WAIT:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the task, forgets the item, and removes the dialog,
                        // so the next showDialog builds a fresh one and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_CONTEXT_TRACK_INFO_WAIT);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Inflates the options menu, pins the share action when enabled, and keeps the refresh item
     * only for expandable playlists. A spinner deferred while the menu did not exist is started as
     * soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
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

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so its callback cannot post a dialog to a destroyed activity, then
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll position first so the list returns to the same row after the
            // expanded playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The three repeat entries count as handled only when a playlist exists. Otherwise
            // they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = formatNowPlaying(playlist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                handled = true;
                break;
            // The shuffle entries change the mode but report unhandled, so the superclass also
            // sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the visible row and player state whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the track info fields, or starts the fetch behind the wait
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);

        switch (id) {
            case DLG_CONTEXT_TRACK_INFO:
                // Skipped while the info flag is off or the view is missing, which leaves a cached
                // dialog's old content in place.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Each section's heading, divider and text are shown or hidden together, so an
                // empty field leaves no orphan heading.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                    if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                    if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                    if (artistTextView != null) { artistTextView.setVisibility(View.GONE); }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                    if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                    if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                    if (albumTextView != null) { albumTextView.setVisibility(View.GONE); }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                    if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                    if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                    if (yearTextView != null) { yearTextView.setVisibility(View.GONE); }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                    if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                    if (shoutcastTextView != null) { shoutcastTextView.setVisibility(View.GONE); }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the text is laid out. Scrolling
                            // before layout would clamp to 0 and lose the restored offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                    if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                    if (descriptionTextView != null) { descriptionTextView.setVisibility(View.GONE); }
                }
                break;

            // Picks a fetch by source. Live streams query the stream server unless that uri failed
            // before. Assets are read from the app's packaged files. Everything else goes through
            // HtmlFetchTask. Every outcome ends in showTrackInfo, which replaces the wait dialog
            // with the info dialog.
            case DLG_CONTEXT_TRACK_INFO_WAIT:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask.Callback streamCallback = new StreamInfoTask.Callback() {
                                @Override
                                public void onStreamInfoReady(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onStreamInfoFailed() {
                                    // Don't ask the same stream again after a failure.
                                    lastBadHtml = item.uri;
                                    // After a failed query the dialog still opens, showing the
                                    // item's title and description without statistics.
                                    showTrackInfo(item, StreamMetadata.empty());
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamMetadata.empty());
                        return;
                    }

                    trackInfoItem = item;
                    RetrieveCallback callback = new RetrieveCallback() {
                        @Override
                        public void onRetrieveFinished() {
                            showTrackInfo(item, StreamMetadata.empty());
                        }

                        @Override
                        public void onRetrieveFailure() {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set,
                            // e.g. folder "tracks" and uri "a.mp3" give "tracks/a.mp3". An empty
                            // folder uses the uri as is.
                            String assetName = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                    trackInfoTask = fetchTask;
                    fetchTask.execute(new String[]{item.uri});
                    return;
                }

                // With no item to fetch, the wait dialog is removed on the next loop turn instead
                // of spinning forever.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DLG_CONTEXT_TRACK_INFO_WAIT);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Checks the radio items that match the effective shuffle and repeat modes each time the menu
     * opens, so they follow changes made through the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                // The default label shares the OFF branch, so an unexpected mode shows "off".
                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request for the pending track. Only the first result is
     * checked because one permission was requested. Denial does nothing further, and the pending
     * request is cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAsType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Refreshes ads and, for expandable playlists, re-syncs with the manager. An EXPANDED status
     * triggers another expansion, and a SAVED status triggers a load with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and the flags onCreate reads back. The scroll offset is taken
     * from the live dialog only while it is showing. Otherwise the key is omitted and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Present only while a fetch is in progress, which onCreate uses to decide that a fetch
        // was interrupted.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY__GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(KEY__LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY__SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY__TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY__TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY__TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY__TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY__TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY__TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY__TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY__START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY__NEEDS_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY__PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY__STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio service unless bound or binding already, registers the three local
     * receivers, and refreshes the controls. onStop undoes each step, and the null checks stop a
     * repeated onStart from registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and BIND_AUTO_CREATE creates the service if needed. The
        // results arrive in audioServiceConnection.
        if (!serviceBound && !bindInProgress) {
            bindInProgress = true;
            Intent playIntent = new Intent("com.ixlerel.dev5820.app645061.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only broadcasts sent within this process, so these
        // receivers hear the app's own services only.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Runs before the bind completes, so it usually shows the not-playing state until
        // onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist that the manager has not saved, cancels background work,
     * unbinds, and unregisters everything onStart registered. Cached views are dropped so the next
     * onStart finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // unbindService does not call onServiceDisconnected, so both binding flags are reset here
        // to allow the next onStart to bind again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindInProgress = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stopping the blink also forces the elapsed-time view visible, so it is not left hidden
        // mid-blink.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
    }

    /**
     * A colorPrimary of -1 means no swatch colour, and the controls' background stays unchanged.
     * The dark colour is passed on, where -1 again means theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorDark) {
        if (colorPrimary != -1) {
            toolbarSwatchColor = colorPrimary;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(colorDark);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies the layout that the base class installs. Every findViewById in onCreate depends on
     * it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts. It only
     * inspects the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist is taken from the
     * staging slot and becomes this screen's list. Not-loaded triggers expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Playlist staged;

            if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old one: true when the service had no list or was on
                // ours.
                boolean wasMatched = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Current modes are read before the new list is assigned and then applied to it,
                // so stored modes in the file do not override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Staged data is taken once. A second broadcast finds the slot empty and changes
                // nothing.
                staged = Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.takeStaged();
                if (staged != null) {
                    playlist = staged;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: sync first so the new list inherits the service's selection,
                    // then redraw and persist. Re-pointing the service afterwards keeps it on our
                    // object when it was already on our list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIndicators();
                    savePlaylist();

                    if (wasMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.selectedTrack = 0;
                    }

                    refreshPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, except that nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding.
                boolean wasMatched = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                staged = Audioplayer_1585335352_bbb7a1d78c_PlaylistManager.takeStaged();
                if (staged != null) {
                    playlist = staged;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    refreshModeIndicators();

                    if (wasMatched) {
                        audioService.setPlaylist(playlist);
                        audioService.selectedTrack = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335352_bbb7a1d78c.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is an enum name and valueOf throws on an unknown one. Only an
                // expansion error changes the UI, by stopping the spinner.
                String status = intent.getStringExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus reason = PlaylistStatus.valueOf(status);
                    switch (reason) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the audio service's state broadcasts into control updates. Every broadcast is ignored
     * while the service is not on this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);

                // The state extra is parsed by enum name, and a missing or unknown name makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button early and zeroes the position, so the
                    // controls react before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // On stop the now-playing text is blanked unless it is already the no_track
                    // placeholder, so the placeholder is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing triggers a full refresh to pick up the new duration and title and
                    // restart the progress loop.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused freezes the position and blinks the elapsed time until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after any state change, so the adapter can show the new state
                // on the active row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek positions from the service move the bar and elapsed time even while the
                // update loop is idle, for example when paused.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                }
            } else if ("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder. New text is also suppressed while the
                // service is stopped and a real title is showing, so the title goes blank instead.
                if (newText != null && newText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                } else {
                    newText = getString(R.string.no_track);
                }
                setTrackTitle(newText);
            } else if ("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlerel.dev5820.app645061.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title, and the next state or text broadcast
                // overwrites them.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read. doInBackground dereferences it, so it
         * has to be set before execute.
         */
        Audioplayer_1585335352_bbb7a1d78c owner;

        /**
         * Reconciles each playlist item's cache record with the disk and the player, and returns
         * whether any record changed. Pinned items whose file is gone, or for which caching is
         * disallowed, are unpinned. Downloaded unpinned items are pinned if their file exists and
         * reset to NONE if not. When the service is known, queued items may start downloading and
         * only the current item keeps a playing, streaming or paused status.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;

            if (playlist != null && owner.audioCacheService != null) {
                boolean cachingAllowed = CachePolicy.isCachingAllowed();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
                    // For another screen's list an empty item stands in as the current one, which
                    // is meant to match none of ours.
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The cancellation check in the loop lets onStop end a long pass between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem theItem = owner.playlist.getItem(i);
                        if (theItem == null) {
                            continue;
                        }

                        String uri = theItem.uri;
                        boolean sameItem = theItem.matches(currentItem);

                        // Items without a cache record are not reconciled; only their playing
                        // status below can change.
                        if (owner.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                if (!(cachingAllowed && owner.isCachedFilePresent(cacheItem.path))) {
                                    // Pinned, but the cached file is gone.
                                    owner.audioCacheService.setItemPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded file that exists becomes pinned. Otherwise the
                                // record goes back to NONE so the row stops claiming a cached
                                // copy.
                                if (cachingAllowed && owner.isCachedFilePresent(cacheItem.path)) {
                                    owner.audioCacheService.setItemPinned(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only when auto-download is on, and
                            // never for live or non-downloadable items.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (theItem.isDownloadable() && !theItem.source.isLive()) {
                                    owner.audioCacheService.enqueueDownload(theItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !sameItem)) {
                                // Only the current item may be marked as playing.
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's status mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged otherwise.
                        if (samePlaylist && sameItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the pin and downloaded checks run. Playback statuses
                    // are left as they are.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem theItem = owner.playlist.getItem(i);
                        if (theItem == null) {
                            continue;
                        }

                        String uri = theItem.uri;

                        if (owner.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // A pinned item whose file is still present and allowed needs no
                            // change and is skipped.
                            if (cacheItem.pinned) {
                                if (cachingAllowed && owner.isCachedFilePresent(cacheItem.path)) {
                                    continue;
                                }
                                owner.audioCacheService.setItemPinned(uri, false);
                            } else {
                                // Only DOWNLOADED unpinned items are reconciled here. Records in
                                // other states are skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingAllowed && owner.isCachedFilePresent(cacheItem.path)) {
                                    owner.audioCacheService.setItemPinned(uri, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Boxed as a Boolean for onPostExecute. It is false when there was no playlist or no
            // cache service.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
