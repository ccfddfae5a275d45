/*
 * Runs an audio playlist screen: it gets a playlist either by building it straight from resource
 * arrays or, when those arrays need expanding, from the playlist manager service through load,
 * expand and save intents, and shows it in a RecyclerView with a control bar. User actions become
 * intents or direct calls to the bound AudioService, and the service's state comes back as local
 * broadcasts that AudioServiceReceiver turns into seek bar, title, button and blink updates. The
 * activity's playlist field and the service's playlist are kept in step through matches checks in
 * onServiceConnected, syncPlaylist and the playlist manager receiver. Shuffle and repeat modes
 * persist in app preferences, and scroll row, current index and player state persist in activity
 * preferences. onStart binds the service and registers the receivers, and onStop saves, unbinds
 * and unregisters, so both run once per visible period.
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
 * Serves as the click listener for the control bar buttons and as the adapter's item click and
 * context menu listener, so onClick, onItemClick and onItemContextMenu all receive their events
 * here.
 */
public class Audioplayer_1585335390_2e1ba9b130 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Context menu group ids: each entry is added with the action as its group and the track
     * position as its item id, so onContextItemSelected reads the action from getGroupId and the
     * track from getItemId. onItemContextMenu adds only the track info, ringtone, notification,
     * alarm and share groups; the rest are handled in onContextItemSelected.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_SEEK_TO_START = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;

    /**
     * Sound-type codes, also passed as the requestCode of the storage permission request so that
     * onRequestPermissionsResult can tell which sound to set; they share the values 1 to 3 with
     * the menu groups but are compared in separate switches.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_SET_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone, notification or alarm change.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled or started in
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Maximum playlist age handed to the playlist manager's load action: 86400000 ms is 24 hours.
     * onCreate passes 0 instead while a track info dialog is being restored.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Name given to every playlist built here, the file the playlist manager loads and saves, and
     * the per-activity cache file set on the cache service once it connects.
     */
    private static final String PLAYLIST_NAME = "Audioplayer_1585335390_2e1ba9b130/playlist_12";
    private static final String PLAYLIST_FILENAME = "Audioplayer_1585335390_2e1ba9b130_playlist.json";
    private static final String CACHE_FILENAME = "Audioplayer_1585335390_2e1ba9b130_cache.dat";
    /**
     * Keys for the shuffle and repeat mode names stored in the APP_PREFERENCES file.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys for the state that onSaveInstanceState writes and onCreate reads back.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Intent extra naming a track index to play as soon as both the service and the playlist are
     * available; read only on a fresh start.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Keys in the activity's own getPreferences store, written by saveScrollPosition and read by
     * restoreScrollPosition.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Name of the shared preferences file that getPrefs opens for the shuffle and repeat modes.
     */
    private static final String APP_PREFERENCES = "com.ixlerel.dev5820.app645061.AudioActivity";

    private static boolean startupFlag = true;

    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" target.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Muted swatch color last applied to the control bar background by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
     * recreation and compared with the no_track string to decide whether a new title may overwrite
     * it.
     */
    private String statusText;
    /**
     * Bound playback service; null until onServiceConnected runs and cleared in onDestroy, so
     * every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true by cacheServiceConnection on connect and false on disconnect.
     */
    private boolean cacheBound;
    /**
     * Cache service from cacheServiceConnection; when it is null, the download and delete menu
     * actions start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconcile task; onStop cancels it so it stops walking the playlist while the
     * activity is hidden.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, reset to 0 for each new dialog and
     * restored after recreation by a posted scrollTo.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, saved as a
     * Parcelable so a recreated activity counts the dialog as still in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Info fetch now running; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata came back null or invalid; isNewHtml compares
     * against it, so asking for that stream's info again shows the dialog without another fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track types need the playlist manager to expand them; this decides
     * between loading, expanding and saving through the manager or building the playlist directly.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once the service and playlist are both present; onCreate resets it
     * and each use clears it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item; null before the menu exists or when the refresh entry is removed, in
     * which case showRefreshProgress only records startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred request to show refresh progress, honoured by onCreateOptionsMenu once the refresh
     * item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown; the OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; the service may hold the same list or another, and matches
     * decides which controls act on the service.
     */
    private Playlist playlist;
    private CacheSession serviceHandle;
    /**
     * Views cached on first lookup; onStop and playTrack null some of them so the next refresh
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate looks it up once and the share fallbacks use it for the
     * app name.
     */
    int appNameResId = -1;
    /**
     * Sound type and track waiting for the write-settings or storage permission; -1 in both means
     * nothing is pending, and every grant, refusal or cancel path resets them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Player type preference, reread on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Placeholder tints used until applyThemeColors works out the accent and secondary colors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding guards onStart against binding again while a bind is pending; serviceBound is
     * true between onServiceConnected and an unbind or disconnect.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Fixed to true here; each gates its context menu entry and the handling of that entry.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blink timer applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction on the UI thread, so posted runnables run there; task callbacks
     * use it to switch dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from AUTO_PLAY_TRACK; -1 means none, and it is cleared after its first use.
     */
    private int autoPlayTrack = -1;

    /**
     * Service connection for AudioService; on connect it refreshes the control bar, reconciles the
     * activity's playlist with the service's and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder yields the service from a reference that can be null, which is why the
            // checks below test audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes before the playlist reconcile, so the controls first reflect whatever the
            // service is already doing.
            refreshPlaybackUi();

            // Restarts the paused blink that onStop stopped, but only when the service is paused
            // on this screen's playlist.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // With a non-empty service playlist that matches ours, the service's instance is
            // adopted so its current index and state show in the list; a non-matching one is left
            // alone and the service keeps playing it. An empty or missing service playlist is
            // replaced by ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it receives this playlist, with its
                    // start position and resume flag reset as on every hand-over in this class.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                }

                // An explicit AUTO_PLAY_TRACK index wins over autoPlayFirst; both are cleared so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Redraws the shuffle and repeat icons after the playlist may have been swapped for
            // the service's.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, which on connect records the service and names the shared
     * and per-activity cache files it should use.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache session handle is dropped with the connection.
            serviceHandle = null;
        }
    };

    // Toggles the current time label to make it blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility: starting from blinkVisible false, the first tick hides
            // the label and sets the flag true, and the next shows it again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position once a second; it reposts itself only while the service
     * reports playing, so the chain ends on its own after a pause or stop, and also once onStop
     * nulls seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 means unknown: the label falls back to 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Class names for up navigation come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reachability is answered by the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Type and title reported to analytics; the title is the same string resource used for the
     * toolbar.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585335390_2e1ba9b130_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Set-up runs in order: inflate the control bar, wire buttons, build the list, restore saved
     * state, then choose how to obtain the playlist, load the ad, note the display rotation and
     * apply theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1585335390_2e1ba9b130_activity_title);

        // The control bar is inflated from a ViewStub; if inflation yields nothing, the stub is
        // hidden so no empty space is left.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not yet cached, and each reports to onClick, which
        // dispatches on the view id.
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

        // Previous and next are not cached; their clicks are routed by id like the rest.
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

        // Fixed size tells RecyclerView that item changes do not change its own size, so it can
        // skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 is the unresolved marker.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // restoringDialog is true if either the info dialog was showing or an info fetch was
        // pending; it makes the later load use a max age of 0.
        boolean restoringDialog;
        if (savedInstanceState != null) {
            restoringDialog = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringDialog;
            // Keeps the failed stream uri across recreation, so a rotation does not trigger
            // another doomed fetch.
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            // A pending fetch item alone counts as a dialog being restored, even when
            // showingTrackInfo was false.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Reapplies the saved title, which also sets statusText again.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh progress and menu state come back so the refresh spinner survives rotation.
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringDialog = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always cleared here; only refreshPlaylistView and onServiceConnected read it.
        autoPlayFirst = false;

        // With the playlist manager idle: an expandable list is requested through a load, whose
        // result arrives as a broadcast; a plain list is built at once from four parallel resource
        // arrays using the saved shuffle and repeat modes.
        if (!Audioplayer_1585335390_2e1ba9b130_PlaylistManager.isRunning(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1585335390_2e1ba9b130_track_types, R.array.Audioplayer_1585335390_2e1ba9b130_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistService(!showingTrackInfo && !restoringDialog ? PLAYLIST_MAX_AGE_MILLIS : 0L);
            } else {
                // Direct build path: files, titles, descriptions and types come from resources,
                // and refreshPlaylistView then attaches the adapter.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_NAME;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1585335390_2e1ba9b130_track_files,
                        R.array.Audioplayer_1585335390_2e1ba9b130_track_titles,
                        R.array.Audioplayer_1585335390_2e1ba9b130_track_descriptions,
                        R.array.Audioplayer_1585335390_2e1ba9b130_track_types
                );
                // The id is the class name, the same id expandPlaylist gives its template, so
                // playlists from either path share an id.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already busy: fresh starts recompute the flags, while recreated
            // activities keep the restored ones.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1585335390_2e1ba9b130_track_types, R.array.Audioplayer_1585335390_2e1ba9b130_track_files
                );
            }
            // A running expansion shows the spinner now, or defers it until the menu exists.
            if (Audioplayer_1585335390_2e1ba9b130_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once per creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: the info dialog inflates its own view, which onPrepareDialog
     * fills each time it is shown; the progress dialog's cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // A fresh view is inflated per dialog creation; trackInfoView always points at the
                // latest one.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both dismiss paths clear showingTrackInfo so it is not saved as
                                // open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            }

            // Indeterminate progress dialog shown while the info for pendingTrackInfoItem is
            // fetched; the fetch itself starts in onPrepareDialog.
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the task and the pending item, then removes the dialog
                        // so the next showDialog builds and prepares a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section from the trackInfo fields; for the progress dialog,
     * starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // The artist, album, year, trackInfoShoutcast and description sections each
                    // have a heading, a divider line and a text; all three are hidden when the
                    // value is null or empty, so no empty heading is left.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Only the description restores the saved scroll offset, and only when
                            // it has text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog is laid out;
                                // scrolling earlier would hit a view with no height yet.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for the pending item; every branch ends in showTrackInfo or in a
            // posted runnable that removes this progress dialog.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // Live streams are fetched only if their uri differs from lastBadHtml; a repeat of
                // the last failure goes straight to the dialog with invalid metadata, which shows
                // just the title and description.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        // A null or invalid result marks this uri in lastBadHtml before the dialog
                        // is shown.
                        StreamInfoTask.StreamInfoListener listener = new StreamInfoTask.StreamInfoListener() {
                            @Override
                            public void onStreamInfo(StreamMetadata metadata) {
                                if (metadata == null || metadata == StreamMetadata.invalid()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, metadata);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Also reached when the uri is null, since isNewHtml returns false for null.
                    showTrackInfo(item, StreamMetadata.invalid());
                    return;
                }

                // Non-live items share one listener that always shows the dialog with whatever
                // metadata came back.
                pendingTrackInfoItem = item;

                TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener() {
                    @Override
                    public void onTrackInfo(StreamMetadata metadata) {
                        showTrackInfo(item, metadata);
                    }
                };

                // Assets are read through a file descriptor from the app's assets, not by uri.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.audioFolder : null;
                        // The playlist's audio folder is prefixed when set: folder "audio" and uri
                        // "a.mp3" open "audio/a.mp3", and a null or empty folder opens "a.mp3".
                        String fileName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item has its uri passed to HtmlFetchTask.
                HtmlFetchTask htmlFetchTask = new HtmlFetchTask(listener);
                trackInfoTask = htmlFetchTask;
                htmlFetchTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item (for example, the dialog was cancelled before this ran): the dialog
            // is removed and an error toast is shown.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audioplayer_1585335390_2e1ba9b130.this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Inflates the options menu; share is pinned as an action when showShareAction is set, and
     * refresh is kept only for expandable playlists, where any deferred spinner request is applied
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its own icon; otherwise the entry is removed.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is stored here so showRefreshProgress and hideRefreshProgress can reach
        // the action later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands off to the base class helper with the inflater, the menu and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item that matches the current modes each time the menu opens, so it tracks
     * changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                int id;
                // Any mode other than SEQUENTIAL checks "shuffle on".
                switch (mode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    default:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem modeItem = shuffleMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the menu actions and returns true for the ones it consumed; the rest go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shuffle choices leave handled false, so the base class also receives them after the
            // mode is set; menu changes pass no toast message.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat choices are applied and consumed only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // A manual refresh saves the scroll row first, so the rebuilt list can return to it,
            // then asks the manager to expand again.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text is built from the service's now-playing text plus the item uri for
            // URL items, or else from describeItem of the playlist's current item, and falls back
            // to the app name when empty.
            case R.id.share: {
                String shareText = "";
                // The now-playing text is skipped when it equals the no_track string, so "nothing
                // playing" is not shared as a title.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // The last resort names the app, formatted through the same listening_to string.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // Stop goes to the service as an intent carrying its stop action, started against the
            // service's own class.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches control bar clicks by view id; transport buttons act on the service only when it
     * is on this playlist, otherwise they move this playlist's cursor.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play gives the service this playlist and starts at its current index, or 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause, like stop below, needs only a bound service, whatever playlist it holds.
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous: the service steps back when it is on this playlist; otherwise only the
                // local cursor moves and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    // The list is redrawn so the highlighted row follows the local cursor.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode counts as on and
                // switches off.
                Playlist.ShuffleMode mode = getPlaylistMode();
                switch (mode) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Row taps start that track; negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu for valid positions only; every entry carries the position as its item
     * id.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int pos) {
        // Invalid positions or a missing playlist leave the menu empty.
        if (playlist != null && playlist.isValidIndex(pos)) {
            AudioItem item = playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone radio.
            if (allowRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(CONTEXT_MENU_SHARE, pos, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the item id as the track position and the group id as the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 is no track entry, so it goes to the base class.
        int pos = menuItem.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(menuItem);
        }

        // For the three sound types, API 23 and later first needs the write-settings permission,
        // requested through a confirm dialog and the settings screen; with it, the storage
        // permission step follows.
        switch (menuItem.getGroupId()) {
            case CONTEXT_MENU_RINGTONE:
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setSoundIfPermitted(PERMISSION_SET_RINGTONE, pos);
                    } else {
                        requestWriteSettings(PERMISSION_SET_RINGTONE, pos);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundIfPermitted(PERMISSION_SET_NOTIFICATION_SOUND, pos);
                    } else {
                        requestWriteSettings(PERMISSION_SET_NOTIFICATION_SOUND, pos);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundIfPermitted(PERMISSION_SET_ALARM_SOUND, pos);
                    } else {
                        requestWriteSettings(PERMISSION_SET_ALARM_SOUND, pos);
                    }
                }
                break;

            // Share builds a plain text send intent from describeItem; a missing item or playlist
            // gives a toast instead.
            case CONTEXT_MENU_SHARE:
                if (allowShare) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(pos);
                        if (playlistItem != null) {
                            String shareText = describeItem(playlistItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Download-and-play: a PLAY intent for AudioService is wrapped in a PendingIntent that
            // the cache service fires when the file is ready. It carries the track index, playlist
            // id, manager prefix, title and a second PendingIntent that reloads the saved
            // playlist.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // because PendingIntents that differ only in extras would otherwise be
                        // matched and reused.
                        int actionRequest = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent actionIntent = new Intent(
                                "com.ixlerel.dev5820.app645061.audio.action.PLAY", null,
                                this, AudioService.class
                        );
                        actionIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", pos);
                        actionIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            actionIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        actionIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1585335390_2e1ba9b130_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            actionIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TITLE", title);
                        }
                        // The load intent lets the service reload the saved playlist file even
                        // when this activity is no longer around.
                        Intent loadIntent = Audioplayer_1585335390_2e1ba9b130_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        actionIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        // Flag 0 creates a new PendingIntent or returns a matching one unchanged.
                        PendingIntent pendingIntent
                                = PendingIntent.getService(this, actionRequest, actionIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // started as a service intent with autoplay set to true.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAndPlay(item.uri, false, true, pendingIntent);
                            } else {
                                // Unbound fallback: DOWNLOAD action with the source uri, the
                                // autoplay flag and the PendingIntent to fire when done.
                                Intent intent = new Intent(
                                        "com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class
                                );
                                intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", item.uri);
                                intent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Plain download takes the same route without an autoplay intent; live streams and
            // non-downloadable items are skipped.
            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", item.uri);
                            intent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;

            // Cancel works only through a bound cache service.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Both play entries share playTrack, which also switches the service to this playlist.
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_NOW:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the track the service is playing from this playlist.
            case CONTEXT_MENU_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(pos)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(pos)) {
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;

            // Seek to start: the playing track is also rewound in the service; in both cases the
            // saved position in the cache is set to 0 and the list redrawn so rows show the reset.
            case CONTEXT_MENU_SEEK_TO_START:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current track of this playlist is rewound live.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(pos)) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(pos), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Any other track only has its stored position reset, which needs the
                        // cache service.
                        audioCacheService.setPlaybackPosition(playlist.getUri(pos), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete uses the bound cache service when available, otherwise a DELETE intent with
            // the uri.
            case CONTEXT_MENU_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.ixlerel.dev5820.app645061.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteDownload(item.uri);
                        }
                    }
                }
                break;

            // Only records the item; showDialog then runs onPrepareDialog, which starts the fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text "title (album, artist, year)", leaving out empty parts, then adds the uri
     * for URL items and wraps the result in listening_to.
     */
    private String describeItem(AudioItem item) {
        String itemName = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String shareText = title;

                String album = item.album;
                boolean albumValid = (album != null && album.length() > 0);
                String artist = item.artist;
                boolean artistValid = (artist != null && artist.length() > 0);
                String year = item.year;
                boolean yearValid = (year != null && year.length() > 0);
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; with none of the three, no brackets are added.
                if (albumValid || artistValid || yearValid) {
                    shareText += " (";
                    if (albumValid) {
                        shareText += album;
                        if (artistValid) {
                            shareText += ", " + artist;
                        }
                        if (yearValid) {
                            shareText += ", " + year;
                        }
                    } else if (artistValid) {
                        shareText += artist;
                        if (yearValid) {
                            shareText += ", " + year;
                        }
                    } else if (yearValid) {
                        shareText += year;
                    }
                    shareText += ")";
                }

                // URL items end with a space and the uri, so the link can be followed.
                if (item.isUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }

                itemName = shareText;
            } else {
                // Without a title, the bare uri is used; a null item leaves an empty name inside
                // listening_to.
                String data = item.uri;
                if (data != null && data.length() > 0) {
                    itemName = item.uri;
                }
            }
        }
        // Always passes through listening_to, even with an empty name.
        return (getString(R.string.listening_to, itemName));
    }

    /**
     * Binds AudioService unless already bound or binding, registers the three local receivers if
     * they are not registered yet, then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread on each start in case the preference changed.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses a START action intent; serviceBinding blocks a second bind until onStop
        // resets it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.ixlerel.dev5820.app645061.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when their field is null; onStop unregisters them and nulls
        // the fields, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app645061.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the current state at once, before the connection or any broadcast arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Flags that this is a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the scroll row, current index and player state each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Saving here means the state survives even if onStop is never reached.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expandable playlists are re-synced when the user returns: an EXPANDED status repeats the
     * expansion and a SAVED status reloads with the 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audioplayer_1585335390_2e1ba9b130_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info fetch and drops references, so late callbacks find no pending item.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist the manager has not yet saved, cancels the cache sync, unbinds,
     * unregisters the receivers and drops cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists go through the manager's save; built-in ones are rebuilt from
        // resources.
        if (playlistExpandable && !Audioplayer_1585335390_2e1ba9b130_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so onStart can bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Fields are nulled after unregistering, which is what makes onStart register again.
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

        // These views are looked up again by refreshPlaybackUi and setTrackTitle; a null seekBar
        // also stops the progress polling.
        trackTitleView = null;
        seekBar = null;

        // Blinking resumes in onServiceConnected when the service is still paused.
        blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Collapses the spinner; a running expansion shows it again via onCreate or the expand
        // path.
        hideRefreshProgress();
    }

    /**
     * Saves dialog, refresh and title state; the scroll offset is read live from the dialog only
     * while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a fetch is pending; onCreate reads the missing key as null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // Otherwise the last known trackInfoScrollY is not saved and comes back as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Asks the playlist manager to load the saved file no older than maxAgeMillis;
     * PlaylistManagerReceiver handles PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED by expanding.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.action.LOAD", null,
                this, Audioplayer_1585335390_2e1ba9b130_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Hands the current playlist to the manager through its static pending slot, then starts the
     * SAVE action for PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1585335390_2e1ba9b130_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The pending playlist must be set before startService, so the manager finds it when the
        // action is handled.
        Audioplayer_1585335390_2e1ba9b130_PlaylistManager.setPendingPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays, using an empty
     * template that carries the name, modes and id, and to save it when done; the spinner stays
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1585335390_2e1ba9b130_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_NAME;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The template is passed statically, as in savePlaylist, before the service is started.
        Audioplayer_1585335390_2e1ba9b130_PlaylistManager.setPendingPlaylist(builder.build());
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1585335390_2e1ba9b130_track_files);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1585335390_2e1ba9b130_track_titles);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1585335390_2e1ba9b130_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1585335390_2e1ba9b130_track_types);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expanding is why the EXPANDED branch of the receiver does not save again.
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the spinner at once, or defers it until the menu exists.
        showRefreshProgress();
    }

    /**
     * Receives palette colors for the toolbar; -1 means that swatch is unavailable.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedColor, int darkMutedColor) {
        // The muted color tints the control bar background only when present.
        if (mutedColor != -1) {
            toolbarColor = mutedColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The dark muted color becomes the accent; if it is -1, applyThemeColors falls back to the
        // theme.
        applyThemeColors(darkMutedColor);
    }

    /**
     * Works out the accent and secondary tints and applies them to the controls: transport
     * buttons, title and times take the accent, and the shuffle and repeat indicators take the
     * secondary color.
     */
    private void applyThemeColors(int swatchColor) {
        // -1 pulls the text color from the toolbar theme; if no theme attribute resolves,
        // accentColor keeps its previous value.
        if (swatchColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeRes));
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }
        // The secondary color starts equal to the accent and is replaced by the theme's secondary
        // text color when the toolbar theme resolves.
        secondaryColor = accentColor;

        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, toolbarThemeRes), accentColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start with the secondary tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent for the active modes.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Returning from the write-settings screen: the result code is ignored and the permission is
     * read again; if it is granted, the pending sound goes on to the storage permission step,
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            // Both pending values must be set for the request to resume.
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    setSoundIfPermitted(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode,
                data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ends a fetch: the task and pending item are cleared now, and the dialog switch is posted to
     * the UI thread, which removes the progress dialog, fills the fields and shows the info dialog
     * from the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Clearing these first means a save during the post does not bring the progress dialog
        // back.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields: valid metadata adds the stream's current title under the item title
     * and a five-line block of status, listeners, peak, max and bitrate; otherwise there is just
     * the title and an empty block.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata) {
        String text;
        // Null and the invalid sentinel are handled alike, as having no metadata.
        if (metadata != null && metadata != StreamMetadata.invalid()) {
            String lineBreak = System.getProperty("line.separator");
            if (metadata.getTitle().length() > 0) {
                trackInfoTitle = item.title + lineBreak + lineBreak + metadata.getTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any nonzero status reads as online, and 0 as offline.
            String statusText = getString(
                    (metadata.status != 0) ? R.string.metadata_status_online : R.string
                            .metadata_status_offline);
            String listenerText = getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners);
            String peakText = getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners);
            String maxText = getString(R.string.metadata_max_listeners,
                    metadata.maxListeners);
            String bitrateText = getString(R.string.metadata_bitrate,
                    metadata.bitrate);
            text = statusText + lineBreak + listenerText + lineBreak + peakText +
                    lineBreak + maxText + lineBreak + bitrateText;
        } else {
            trackInfoTitle = item.title;
            text = "";
        }

        // Artist, album and year are always set empty here, so onPrepareDialog hides those
        // sections; the description comes from the item.
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only for a non-null uri other than the last failed one.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * A cached file counts only with a bound cache service and a non-empty name that resolves to
     * an existing file.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Points syncPlaylist's cursor at the track the service is playing, copies the service state
     * into it and hands it to the service; a service playlist unrelated to both lists is left
     * untouched.
     */
    private void syncPlaylist(Playlist syncPlaylist) {
        if (audioService != null && syncPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // The index search runs only when the service's playlist is not equal to the
                // current playlist field.
                if (!servicePlaylist.equalsPlaylist((Object) playlist)) {
                    // A service playlist that matches neither list means the service is playing
                    // something else, so nothing is changed.
                    if (!servicePlaylist.matches(syncPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted when its item is the one playing;
                    // otherwise the playing item is found in syncPlaylist by item, then by uri,
                    // and -1 if nothing is playing.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if (playlistIndex == -1 || !AudioItem.same(servicePlaylist.getItem(playlistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playlistIndex = syncPlaylist.indexOf(playingItem);
                            if (playlistIndex == -1) {
                                playlistIndex = syncPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // An index that is not found or is out of range leaves the cursor where it
                    // was.
                    if (syncPlaylist.isValidIndex(playlistIndex)) {
                        syncPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The player state is copied even when the index search was skipped.
                syncPlaylist.playerState = audioService.getState();
            }
            // Reached both after a sync and when the service had no playlist at all.
            audioService.setPlaylist(syncPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Redraws the control bar from the service: live position, duration, title and seek handling
     * when the service is on this playlist, and a disabled, zeroed "no track" state otherwise.
     */
    private void refreshPlaybackUi() {
        // Looked up every time, because onStop nulls the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Before a track loads, only the progress is reset; the max and labels keep their
                // values.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was dropped (after onStop or
                    // playTrack), nothing was shown yet, or it reads no_track, so an error message
                    // already shown survives.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    String currentTime;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int duration = audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);

                    // Starts the once-a-second poll only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh; it reacts only to user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Drags seek the service only when it is on this playlist, but the label
                        // follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not on this playlist: controls are reset and the list is redrawn so no row still
                // shows a playing state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and label, looking the bar up if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Exactly one of play and pause is visible: pause only while the service is playing this
     * playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean playOn;

        // Playing another playlist still shows play here, since these buttons act on this list.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            playOn = true;
        } else {
            playOn = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playOn) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playOn) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True when the service holds a playlist matching this one, whether or not it is currently
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Looks the label up once and then reuses it.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves this playlist to index and, when the adapter has an item there and the service is
     * bound, hands the playlist to the service and sends PLAY for that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so with no adapter nothing is played.
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (audioListAdapter != null) {
            item = (AudioItem) audioListAdapter.getItem(index);
        } else {
            item = null;
        }

        // Without a bound service only the cursor moves; the track does not start.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);

            Intent actionIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass()
            );
            actionIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", index);
            startService(actionIntent);

            // Dropping the cached title view makes the next refreshPlaybackUi look it up and show
            // the new track's title.
            trackTitleView = null;

            // If the bind was lost, binding again lets onServiceConnected redraw; otherwise the
            // redraw happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(actionIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Records the pending sound, then asks to confirm before opening the system write-settings
     * page; onActivityResult continues from there.
     */
    private void requestWriteSettings(int type, int pos) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = pos;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the write-settings page for this package.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev5820.app645061"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    }

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        // Back or outside-touch dismissal drops the request just like cancel.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };

        // The same listener handles both buttons and switches on which.
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Records the pending sound, then sets it if the storage permission is held; otherwise it asks
     * for that permission, first with an explanation when the platform asks for one.
     */
    private void setSoundIfPermitted(int type, int track) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = track;
        // Storage permission is needed before SetRingtoneService is started.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog defers the request until OK, using the stored type as the
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1585335390_2e1ba9b130.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            } else {

                // The sound type doubles as the request code, which onRequestPermissionsResult
                // switches on.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

            }
        } else {
            // Each type maps to its RingtoneManager constant; unknown types do nothing.
            switch (type) {
                case PERMISSION_SET_RINGTONE:
                    setSystemSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_SET_NOTIFICATION_SOUND:
                    setSystemSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_SET_ALARM_SOUND:
                    setSystemSound(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Done in this path, so pending is cleared.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Finishes a storage permission request: a grant sets the sound for pendingPermissionTrack.
     * Pending state is cleared on every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean hasPermission;
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                // Counts as granted only if the first result is present and granted; an empty
                // array, as after an interrupted request, counts as denied.
                hasPermission = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (hasPermission) {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_SET_NOTIFICATION_SOUND:
                hasPermission = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (hasPermission) {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_SET_ALARM_SOUND:
                hasPermission = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (hasPermission) {
                    setSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared even after a denial, so a later request starts clean.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live item and a phone
     * radio for ringtones, then starts SetRingtoneService with the item, audio folder and type;
     * each failed check shows its own toast.
     */
    private void setSystemSound(int pos, int soundType) {

        // Storage must be mounted, since the checks before starting the service depend on it.
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(pos)) {
                    item = playlist.getItem(pos);
                } else {
                    item = null;
                }
                if (item != null) {
                    boolean live = item.type.isLiveStream();
                    if (!live) {
                        // A device without a phone radio cannot take a ringtone but can still take
                        // notification and alarm sounds.
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
                                    .LENGTH_LONG).show();
                            return;
                        }
                        // The audio folder travels with the item, so the service can resolve asset
                        // paths.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_FOLDER", playlist
                                .audioFolder);
                        ringtoneIntent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                            .LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the name of a RingtoneManager type for toasts; only the ringtone, notification and
     * alarm types are accepted.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                // Any other type throws; the callers here pass only those three.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * @return true if we have WRITE_SETTINGS permissions, false otherwise
     */
    private boolean canWriteSettings() {
        boolean result;
        // Settings.System.canWrite exists from API 23; below that, the code treats settings as
        // writable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Only a full read-write mount passes; a read-only mount fails.
     */
    static private boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Phone type NONE means no radio; a missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view to show progress, or records the request until
     * onCreateOptionsMenu has the item.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even when there is no item, so a menu created later shows no
     * stale spinner.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * statusText is updated even if the view is missing, so later checks see the intended title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Attaches or updates the adapter, restores the scroll row, then handles a pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The activity serves as the adapter's context and both listeners.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audioplayer_1585335390_2e1ba9b130));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // Returns to the row saved by saveScrollPosition.
        restoreScrollPosition();

        // Autoplay waits for both a playlist and a bound service; otherwise the request stays for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistsEqual = playlist.matches(audioService.getPlaylist());
                // Starts only if the service is stopped or paused on another list; for example, a
                // service playing another playlist is not interrupted, yet the request is still
                // consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without autoPlayFirst there is nothing more to do.
                if (!autoPlayFirst) {
                    return;
                }
                boolean playlistsEqual = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The saved mode wins; getSavedRepeatMode returns OFF rather than null when nothing is stored,
     * so the playlist, service and OFF fallbacks run only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
     * Same rule as getRepeatMode: the stored name, defaulting to SEQUENTIAL, comes first.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * App-wide file for the modes, separate from the activity's getPreferences store used for the
     * scroll row.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name and converts it with valueOf.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            String defaultRepeatMode
                    = Playlist.RepeatMode.OFF.name();
            // With no stored value, the default name gives OFF.
            String repeatModeName = pref.getString(REPEAT_MODE, defaultRepeatMode);
            return Playlist.RepeatMode.valueOf(repeatModeName);
        } else {
            return null;
        }
    }

    private Playlist.ShuffleMode getSavedPlaylistMode() {
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            String defaultShuffleMode
                    = Playlist.ShuffleMode.SEQUENTIAL.name();
            String shuffleModeName = pref.getString(PLAYLIST_MODE, defaultShuffleMode);
            return Playlist.ShuffleMode.valueOf(shuffleModeName);
        } else {
            return null;
        }
    }

    /**
     * Sets the mode on this playlist and the service's, reshuffling when switching to SHUFFLE,
     * then persists it and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist may be another object or this same one.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // If the service's list already has the same order as ours, as when it is the
                    // same object just shuffled, it is not shuffled a second time.
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so the next getPlaylistMode reads the new value.
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                String itemName = mode.name();
                editor.putString(PLAYLIST_MODE, itemName);
                editor.commit();
            }
        }
        // Menu changes pass null and show no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, redraws the icon, persists the name
     * and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                String itemName = mode.name();
                editor.putString(REPEAT_MODE, itemName);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Redraws both icons from the effective modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SEQUENTIAL and unknown modes show the plain icon in the secondary color; SHUFFLE keeps the
     * current drawable and switches to the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Only the tint changes here.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain icon in the secondary color; ONE_TRACK swaps in the
     * repeat-one icon and ALL_TRACKS the plain one, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // The icon itself tells single-track repeat from repeating everything.
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 means no fully visible row, so it is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, defaulting to 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            int listIndex = pref.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Starts the timer that flashes the time label while paused.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs the label to be known, so the label is left visible after stopping.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty messages are ignored; the shared Toast is created once and its text replaced.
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
     * Shows an OK/Cancel dialog; both buttons go to buttonListener, which tells them apart by
     * which, and a cancel by back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Background reconcile of the cache service's records against the playlist: download flags are
     * checked against real files, queued downloads are resumed, stale playing marks are turned
     * into STOPPED, and the current track's live state is written. The result reports whether
     * anything changed, and onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and services through
         * it.
         */
        Audioplayer_1585335390_2e1ba9b130 activity;

        /**
         * With no bound service, only the download flags and file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean modified = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean queueEnabled = CachePolicy.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean playlistsEqual = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playItem;
                    if (playlistsEqual) {
                        playItem = activity.audioService.getCurrentItem();
                    } else {
                        // The empty placeholder makes sameAs false for every row when the service
                        // plays another list.
                        playItem = AudioItem.empty();
                    }

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;
                            // True for the row the service is playing.
                            boolean itemsEqual = playlistItem.sameAs(playItem);
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                // A downloaded flag stays set only if caching is enabled and the
                                // file exists; otherwise it is cleared.
                                if (item.downloaded) {
                                    boolean valid = cacheEnabled && activity.cachedFileExists(item.fileName);
                                    if (!valid) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        modified = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = cacheEnabled && activity.cachedFileExists(item.fileName);
                                    if (valid) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // With the queue enabled, QUEUED downloadable non-live items are
                                // submitted for download again.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistsEqual || !itemsEqual)) {
                                    // Example: row A marked PLAYING while the service plays row B,
                                    // or another list, is set to STOPPED.
                                    activity.audioCacheService.setState(
                                            fromUri, CacheItem.CacheState.STOPPED
                                    );
                                    modified = true;
                                }
                            }
                            // The playing row takes STREAMING or PLAYING from the service, or
                            // PAUSED; a stopped service changes nothing.
                            if (playlistsEqual && itemsEqual) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the download flags and files are
                    // reconciled.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.uri;
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                if (item.downloaded) {
                                    boolean valid = cacheEnabled && activity.cachedFileExists(item.fileName);
                                    if (!valid) {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        modified = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean valid = cacheEnabled && activity.cachedFileExists(item.fileName);
                                    if (valid) {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setState(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return (modified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only if the run changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into control bar updates; broadcasts are ignored unless the
     * service is on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events from another playlist would change controls that act on this list.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);

                // The state extra holds an enum name, converted with valueOf.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, clears the blink and zeroes the position while the
                    // title shows the service's now-playing text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped shows play and blanks the title unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing runs a full refresh, which also starts the position poll.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused shows play and blinks the time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Redrawn after every state change so each row shows its state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED".equals(action)) {
                // Position pushes come with the seek position extra, defaulting to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving while stopped, after a
                // title other than no_track, blanks the title instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev5820.app645061.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; its message replaces the title.
                String message = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's own and is synced to the service, a missing file leads to expansion, and an
     * expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the swap: true when the service has no playlist or holds one
                // matching the old list; a null service gives false, so the later setPlaylist is
                // guarded.
                boolean playlistsEqual = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                // The manager's playlist is taken with the saved modes laid over it.
                Playlist newPlaylist = Audioplayer_1585335390_2e1ba9b130_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Syncing first moves the new list's cursor to the playing track.
                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // A loaded playlist is saved again through the manager.
                    savePlaylist();

                    // Hands the new list to the service only if it was on the old one.
                    if (playlistsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is built by expansion.
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same swap as the load branch, without saving (expansion saves by itself) and
                // ending with the spinner hidden.
                boolean playlistsEqual = (audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newPlaylist = Audioplayer_1585335390_2e1ba9b130_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (playlistsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Hidden even when no playlist came back.
                hideRefreshProgress();
            } else if (!"com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.ixlerel.dev5820.app645061.Audioplayer_1585335390_2e1ba9b130.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The local status shadows the field; its value is a PlaylistStatus name, and only
                // ERROR_EXPANDING changes the UI.
                String statusText = intent.getStringExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts, and unregistered
     * in onStop.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
