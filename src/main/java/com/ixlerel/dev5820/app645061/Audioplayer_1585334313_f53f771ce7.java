package com.ixlerel.dev5820.app645061;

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
 * Audio player screen: a track list with playback controls.
 */
public class Audioplayer_1585334313_f53f771ce7 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //
    // Member variables
    //

    int appNameType = -1;

    /**
     * Background colour of the music controls bar, set only when onToolbarSwatchReady receives a
     * colour other than -1.
     */
    private int swatchColor;
    private boolean cacheBound; // AudioCacheService bound

    /**
     * The list shown in the RecyclerView and handed to the service. onServiceConnected replaces it
     * with the service's own copy when the ids match, and the playlist manager receiver replaces
     * it after a load or expand broadcast. Because of that, code must re-read this field rather
     * than keep an old reference.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The value -1 means no sound request is waiting. These fields hold the context-menu group (1
     * ringtone, 2 notification, 3 alarm) and the track index across the permission dialog, the
     * system write-settings screen and the permission callback. Every exit path of those flows
     * resets both to -1.
     */
    private int pendingSoundType = -1;
    private int pendingPosition = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheSession;

    /**
     * Looked up lazily by setTimeCurrent, setTimeTotal and setTrackTitle. onStop drops the cached
     * trackTitleView so the next call finds the view again.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * Only one of the two buttons is visible at a time; updatePlayPauseButtons switches them.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Re-fetched on every updateTrackControls call and set to null in onStop. The null value also
     * stops progressUpdater from rescheduling itself.
     */
    private SeekBar seekBar;

    /**
     * Each receiver is registered in onStart and set to null after it is unregistered in onStop. A
     * null value therefore means "not registered", and onStart checks it to avoid registering
     * twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of one still on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Start value until applyIconColors runs from onCreate and again from onToolbarSwatchReady.
     * iconColor tints the buttons and labels. indicatorColor tints the shuffle and repeat
     * indicators when their mode is off.
     */
    private int iconColor = -536870913;
    private int indicatorColor = -536870913;

    /**
     * bindingInProgress becomes true when bindService is called and is cleared only in onStop
     * after unbinding. Together with serviceBound it keeps onStart from binding a second time
     * while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuVisible = true;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Text shown in the track-info dialog (dialog 2). showTrackInfo fills these fields,
     * onSaveInstanceState saves them and onCreate restores them, so the dialog shows the same
     * content after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog. It is captured at save time and re-applied when
     * the dialog is prepared.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * True while the info dialog should show its content. The dialog's OK and cancel handlers set
     * it to false, so a closed dialog is not refilled after a restore.
     */
    boolean showingTrackInfo;

    /**
     * Last text put in the title label. Other code compares it with the no_track string to tell
     * whether a real title is showing. It is also saved and restored so the label survives
     * recreation.
     */
    private String statusText;
    /**
     * Toggled on each blink tick; it decides whether the next tick shows or hides the current-time
     * label.
     */
    private boolean timeLabelVisible = false;

    /**
     * Created together with the activity on the main thread, so runnables posted to it run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Stays null until the options menu exists, or when the refresh action was removed from the
     * menu. startProgressWhenReady remembers a spinner request made before then, and
     * onCreateOptionsMenu honours it.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * True when the track resource arrays need expanding by the playlist manager. In that case the
     * list arrives later through PlaylistManagerReceiver instead of being built in onCreate.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, track 0 starts playing once both the service and the list are ready. It is
     * cleared after the first attempt so playback starts at most once.
     */
    private boolean autoStartPending;
    private boolean retainedForConfig;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. It is
     * used once and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * The item whose info is being fetched. It is saved as a parcelable so a recreated activity
     * can restart the fetch when the progress dialog is prepared again.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A uri for which stream info is not fetched. isNotLastBadHtml compares against it, and it is
     * saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    private AudioService audioService;

    /**
     * Connection to AudioService. It wires the service to this screen and reconciles the two
     * playlists when the binding completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, and get() can return null, which
            // is why later code checks audioService before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updateTrackControls();

            // A service already paused on this playlist gets the blinking time label back,
            // matching the Paused broadcast handling.
            if (audioService != null && isPlaylistActive()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles the two lists. An empty service adopts ours. A service holding a list
            // with the same id wins, so our copy takes over its current index and player state. A
            // list with a different id is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // The service playlist replaces ours and is pushed into the adapter, so the
                    // row highlighting follows the track the service is on.
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit auto-play track takes precedence over the generic auto-start of
                // track 0. Both are cleared so neither fires again on a later reconnect.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Called again after binding because getShuffleMode and getRepeatMode can fall back to
            // the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; the audioService reference stays set, so the null
            // checks elsewhere do not detect a lost service.
            serviceBound = false;
        }
    };

    //
    // Cache service
    //

    private AudioCacheService audioCacheService;
    /**
     * Connection to the audio cache service. On connect it gives the service its global and
     * per-screen cache file names before anything else uses it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setGlobalCacheFile("audio_cache.dat");
            audioCacheService.setLocalCacheFile("Audioplayer_1585334313_f53f771ce7_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The session belongs to the lost connection, so it is discarded together with it.
            cacheSession = null;
        }
    };

    // Blinks the current time label while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each timer tick flips the current-time label between visible and invisible, which makes
        // it blink while playback is paused. resetBlink stops the timer and leaves the label
        // visible.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                timeLabelVisible = !timeLabelVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current-time label from the service, then reposts itself every
     * 1000 ms while the service reports it is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            // A position of -1 means the service has none. The label then shows 0:00, and the bar
            // receives -1, which ProgressBar clamps to its minimum.
            int p = audioService.getCurrentPosition();
            if (p != -1) {
                seekBar.setProgress(p);
                setTimeCurrent(TimeFormatter.format(p));
            } else {
                seekBar.setProgress(p);
                setTimeCurrent("0:00");
            }
            // No repost happens once playback stops or pauses, so the loop ends on its own.
            // updateTrackControls restarts it when playback resumes.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds a share text for an item. With a title it appends the non-empty album, artist and
     * year in brackets, joined by ", ". For example, title "Song", no album, artist "Band" and
     * year "1999" give "Song (Band, 1999)". Without a title the uri is used instead. The result is
     * formatted into the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one of the three fields is present, so a
                // bare title stays unadorned.
                if (hasAlbum || hasArtist || hasYear) {
                    s = title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            s += artist;
                            if (hasYear) {
                                s += ", " + year;
                            }
                        } else if (hasYear) {
                            s += year;
                        }
                    }
                    title = s + ")";
                }
                // For items with a web url, the uri is appended after a space. For example "Song
                // (Band, 1999) " followed by the item's uri.
                s = item.hasWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title, the uri alone stands in. If the uri is also empty, s keeps its
                // initial empty value.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    //
    // Overloads and Overrides
    //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every broadcast receiver in this class is registered through this local manager, so only
        // broadcasts sent inside the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585334313_f53f771ce7_activity_title);

        // The stub is replaced by the music_controls layout. If inflating yields nothing, the stub
        // is hidden so the controls bar takes no space.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The button fields may already hold views; listeners are attached only to views that
        // exist in the inflated layout.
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
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout manager is kept in a field because saveListPosition and restoreListPosition
        // use it to read and set the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance, from its -1 start value. The share fallbacks use it to
        // pick the app name.
        if (appNameType == -1) {
            appNameType = AppInfo.getAppNameType(this);
        }

        // Set to true when an info fetch was in progress at save time. A pending fetch, like an
        // open info dialog, makes onCreate load the playlist with a maximum age of 0 instead of
        // one day.
        boolean trackHeard = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackHeard = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title label before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // Intent extras are read only on first creation; after a rotation autoPlayTrack keeps its
        // -1 start value and no track is played again.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        // Auto-start of track 0 is switched off here, so refreshList and onServiceConnected only
        // start playback for an explicit AutoPlayTrack.
        autoStartPending = false;

        // If the playlist manager is already loading, its result arrives through the receiver, so
        // nothing is built here. Otherwise the list is either requested from the manager or built
        // directly from the resource arrays.
        if (!Audioplayer_1585334313_f53f771ce7_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585334313_f53f771ce7_track_types, R.array.Audioplayer_1585334313_f53f771ce7_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // On a plain start the saved list is accepted if it is at most 86,400,000 ms (24
                // hours) old. When an info dialog or fetch is being restored, the request passes 0
                // instead.
                final boolean justStarted = !showingTrackInfo && !trackHeard;
                startPlaylistLoad(justStarted ? 86400000L : 0L);
            } else {
                // Build the playlist from the bundled track resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id is used in expandPlaylist, so hasSameId matches the service's list
                // whichever way the list was built.
                builder.id = "Audioplayer_1585334313_f53f771ce7/playlist_5";
                Playlist.PlaylistBuilder tracksBuilder = builder.loadTracks(this,
                        R.array.Audioplayer_1585334313_f53f771ce7_track_files,
                        R.array.Audioplayer_1585334313_f53f771ce7_track_titles,
                        R.array.Audioplayer_1585334313_f53f771ce7_track_descriptions,
                        R.array.Audioplayer_1585334313_f53f771ce7_track_types);
                // The saved shuffle and repeat modes are copied into the builder, so the new list
                // starts in the modes the user last chose.
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                this.playlist = tracksBuilder.build();

                // The adapter is created or updated now because this path does not wait for the
                // playlist manager.
                refreshList();
            }
        } else {
            // On first creation, whether the list is expandable is recomputed. After a restore the
            // saved flag is kept instead.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585334313_f53f771ce7_track_types, R.array.Audioplayer_1585334313_f53f771ce7_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // The spinner is started, or deferred until the menu exists, while the manager is
            // still expanding.
            if (Audioplayer_1585334313_f53f771ce7_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors are applied again once the toolbar swatch is ready.
        applyIconColors(-1);
    }

    /**
     * Request codes are the context-menu group numbers, passed by setSoundWithPermission. They map
     * to setSound types: 1→1 ringtone, 2→2 notification, 3→4 alarm. The pending track index is
     * reused because the callback carries no track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared after every result, whether granted or denied, so a later request cannot reuse
        // stale values.
        pendingSoundType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585334313_f53f771ce7_activity_title);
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

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar; 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(2);
                if (share != null) {
                    share.setShowAsAction(2);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is started now that the item can be found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked entries in the shuffle and repeat submenus
     * always reflect the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        {
            final MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                final SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    final Playlist.ShuffleMode mode = getShuffleMode();
                    final int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    final MenuItem subItem = subMenu.findItem(itemId);
                    if (subItem != null) {
                        subItem.setChecked(true);
                    }
                }
            }
        }

        {
            final MenuItem item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                final SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    final Playlist.RepeatMode mode = getRepeatMode();
                    int itemId;
                    // Any mode not listed, and OFF itself, marks the "off" entry.
                    switch (mode) {
                        case OFF:
                        default:
                            itemId = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            itemId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            itemId = R.id.repeat_mode_all;
                            break;
                    }
                    final MenuItem subItem = subMenu.findItem(itemId);
                    if (subItem != null) {
                        subItem.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Shows the "no current track" message and does nothing else.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Repeat changes need a playlist; without one, result becomes false and the item goes
            // to the superclass.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else result = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else result = false;
                break;
            }

            // These two cases set result to false after changing the mode, so the item also
            // reaches super.onOptionsItemSelected.
            case R.id.shuffle_mode_off: {
                {
                    final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, null);
                }
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                {
                    final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, null);
                }
                result = false;
                break;
            }

            // Chooses share text in this order: the service's now-playing text (unless it is the
            // no_track placeholder) plus the current item's uri when it is a web url, then a
            // description of our playlist's current item, then the app name as a last resort.
            case R.id.share: {
                String quote = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        quote = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.hasWebUrl()) {
                        if (quote.length() > 0) {
                            quote += " ";
                        }
                        quote += streamItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem item2 = playlist.getCurrentItem();
                    quote = describeNowPlaying(item2);
                }

                if (quote.length() == 0) {
                    quote = getString(R.string.listening_to, AppInfo.getAppName(this, appNameType));
                }

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, quote);
                startActivity(share);
                break;
            }
            // The scroll position is saved before expanding replaces the list, so refreshList can
            // restore it when the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Stop goes through an intent to the service rather than a direct call, the same way
            // the stop button does.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                result = false;
        }
        if (result) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * groupId selects the action and itemId carries the track index, as set up in
     * onCreateItemContextMenu. An itemId of -1 is passed straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            case 1: { // Ringtone
                if (ringtoneAllowed) {
                    // On Android 6.0 and later, changing system sounds needs the write-settings
                    // grant first. requestWriteSettings opens the system screen, and
                    // onActivityResult with code 50 resumes with setSoundWithPermission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                        requestWriteSettings(1, itemId);
                    } else {
                        setSoundWithPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: { // Notification sound
                if (notificationAllowed) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                        requestWriteSettings(2, itemId);
                    }
                    else {
                        setSoundWithPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: { // Alarm sound
                if (alarmAllowed) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !canWriteSettings()) {
                        requestWriteSettings(3, itemId);
                    }
                    else {
                        setSoundWithPermission(3, itemId);
                    }
                }
                break;
            }
            // Builds a plain-text share from describeNowPlaying. A missing playlist or item shows
            // an error toast instead.
            case 4: { // Share
                if (shareAllowed) {
                    Intent share = null;
                    if (this.playlist != null) {
                        final AudioItem item2 = this.playlist.getItem(itemId);
                        if (item2 != null) {
                            String quote = describeNowPlaying(item2);
                            if (quote.length() == 0) {
                                quote = getString(R.string.listening_to, AppInfo.getAppName(this, appNameType));
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, quote);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }
            // Stores the item and opens the progress dialog (id 3). Preparing that dialog is what
            // actually starts the info fetch.
            case 6: { // Info
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        pendingInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }

            // Only for items that are downloadable and not live streams. A PendingIntent that
            // plays this track is built and handed to the cache service, which fires it once the
            // download finishes. A direct call is used when the cache service is bound; otherwise
            // a DOWNLOAD intent with AUTOPLAY set starts it.
            case 11: { // Download and play
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching one created
                        // for an earlier track, since PendingIntent identity includes the request
                        // code.
                        final int randomRequestCode = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item2.title;
                        final Intent newIntent = new Intent("com.ixlerel.dev5820.app645061.audio.action.PLAY",
                                null, this, AudioService.class)
                                .putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", itemId)
                                .putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            newIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_ID", playlist.id);
                        }
                        newIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1585334313_f53f771ce7_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            newIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TITLE", title);
                        }
                        // A pending load intent for the saved playlist file travels with the play
                        // intent, so the service can reload the list by itself.
                        final Intent loadIntent = Audioplayer_1585334313_f53f771ce7_PlaylistManager
                                .createLoadIntent(this, "Audioplayer_1585334313_f53f771ce7_playlist.json");
                        newIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent onDoneIntent = PendingIntent.getService(this, randomRequestCode, newIntent, 0);
                        if (onDoneIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item2.uri, false, true, onDoneIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent
                                        .putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", item2.uri)
                                        .putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", true)
                                        .putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY_INTENT", onDoneIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues the download without auto-play, directly or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: { // Add to Cache
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        Intent cacheIntent;
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item2.uri);
                        } else {
                            cacheIntent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent
                                    .putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", item2.uri)
                                    .putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling is possible only through the bound cache service; without it the entry
            // does nothing.
            case 13: { // Cancel current download
                if (this.playlist != null && audioCacheService != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        final String fromUri = item2.uri;
                        audioCacheService.cancelDownload(fromUri);
                    }
                }
                break;
            }
            // Both play groups go through playTrack.
            case 14:
            case 15: { // Play
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pauses only when the selected row is the service's current track on this same
            // playlist; for any other row the entry has no effect.
            case 16: { // Pause
                boolean isActive = false;
                if (audioService != null && this.playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isActive = this.playlist.hasSameId(servicePlaylist) && this.playlist.isCurrent(itemId);
                }
                if (isActive) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            case 17: { // Stop
                boolean isActive = false;
                if (audioService != null && this.playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    isActive = this.playlist.hasSameId(servicePlaylist) && this.playlist.isCurrent(itemId);
                }
                if (isActive) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }
            // Clears the item's cached size. If the item is the one playing on this playlist,
            // playback is also rewound to 0 and the rewind happens even when the cache service is
            // not bound. The adapter is refreshed only when something changed.
            case 18: { // Remove from Cache
                if (audioService != null && this.playlist != null) {
                    boolean needNotifyDataChange = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isActive = this.playlist.hasSameId(servicePlaylist) && this.playlist.isCurrent(itemId);
                    if (isActive) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(this.playlist.getItemKey(itemId), 0);
                        }
                        needNotifyDataChange = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(this.playlist.getItemKey(itemId), 0);
                        needNotifyDataChange = true;
                    }
                    if (needNotifyDataChange) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes through the bound cache service when available, otherwise through a DELETE
            // intent.
            case 19: { // Delete stored file
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(item2.uri);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        // Pushes our playlist to the service and asks it to play our current index. That index may
        // be -1 when none is selected; it is 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                final int playlistItemIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", playlistItemIndex);
                intent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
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
            // While the service plays this playlist, the move is delegated to it. Otherwise only
            // the local current index moves and the rows are redrawn, so no playback starts.
            final boolean isActive = isPlaylistActive();
            if (isActive) {
                startService(new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            final boolean isActive = isPlaylistActive();
            if (isActive) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            final Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The banner ad is loaded again when the delayed-ad callback fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the request code used by requestWriteSettings. The grant is re-checked
        // because the settings screen returns no result value.
        if (requestCode == 50) {
            final boolean canWrite = canWriteSettings();
            if (canWrite) {
                // The sound flow continues only if a request is still parked; a denial clears it.
                if (pendingSoundType != -1 && pendingPosition != -1) {
                    setSoundWithPermission(pendingSoundType, pendingPosition);
                }
            } else {
                pendingSoundType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            case 2: { // Track Info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both dismiss paths clear the flag, so a closed dialog is not
                                // refilled after recreation.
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
            }
            // Indeterminate progress dialog shown while track info is fetched. onPrepareDialog
            // starts the actual task.
            case 3: { // Get Info
                final ProgressDialog dialog2 = new ProgressDialog(this);
                dialog = dialog2;
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task, forgets the item and removes the
                        // dialog, so the next showDialog(3) builds it afresh. With no task, cancel
                        // does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The do/while(false) block lets break skip all filling when the dialog is not
                // meant to show content or its view is missing.
                do {
                    if (!showingTrackInfo || trackInfoView == null) {
                        break;
                    }
                    final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title is replaced by the track_has_no_title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each field group (heading, divider line, text) is shown only when its value
                    // is non-empty and hidden completely otherwise. The same pattern repeats for
                    // album, year, stream info and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position of the dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                } while(false);
                break;
            }
            // Starts the fetch for pendingInfoItem. Whichever path runs, showTrackInfo removes
            // this progress dialog and opens the info dialog.
            case 3: {
                // Get track info.
                final AudioItem item = pendingInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are queried for stream metadata unless their uri equals
                        // lastBadHtml; in that case the dialog is filled from empty metadata
                        // straight away.
                        if (isNotLastBadHtml(item.uri)) {
                            pendingInfoItem = item;
                            final StreamInfoTask.ResultHandler resultHandler
                                    = new StreamInfoTask.ResultHandler() {
                                @Override
                                public void onTaskComplete(StreamMetadata result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(resultHandler);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else { // We have no metadata.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        // For non-stream items the fetched result is ignored; showTrackInfo is
                        // called with null metadata, so the dialog shows the item's own title and
                        // description.
                        final HtmlFetchTask.ResultHandler resultHandler
                                = new HtmlFetchTask.ResultHandler() {
                            @Override
                            public void onTaskComplete(String result) {
                                showTrackInfo(item, null);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(resultHandler);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                // A non-empty audio folder is prefixed to the asset name. For
                                // example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                final String audioFileFolder = this.playlist != null ? this.playlist.audioFolder : null;
                                if ((audioFileFolder != null) && !"".equals(audioFileFolder)) {
                                    fileName = audioFileFolder + "/" + fileName;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                final Handler localHandler = handler;
                                if (localHandler != null) {
                                    localHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlFetchTask htmlFetchTask = new HtmlFetchTask(resultHandler);
                            trackInfoTask = htmlFetchTask;
                            htmlFetchTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item to fetch, for example after a restore without one, so the progress
                    // dialog is removed on the next loop pass.
                    final Handler localHandler = handler;
                    if (localHandler != null) {
                        localHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is written each time the screen leaves the foreground, ready for
        // restoreListPosition.
        saveListPosition();
        retainedForConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause sets it back
        // to false.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded. The manager's status decides between expanding
        // again and loading the saved copy with a maximum age of 86,400,000 ms (24 hours).
        final boolean doExpanding = playlistIsExpandable;

        if (doExpanding) {
            AdHelper.refresh();
            final PlaylistStatus status = Audioplayer_1585334313_f53f771ce7_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves everything needed to reopen the info dialog or restart its fetch, plus the status
        // text and the menu spinner flags.
        final AudioItem item = pendingInfoItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows content; otherwise
        // the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to the audio service.
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingInProgress keeps a second onStart from calling bindService again before the first
        // connection completes.
        if (!serviceBound) {
            if (!bindingInProgress) {
                bindingInProgress = true;
                Intent intent = new Intent("com.ixlerel.dev5820.app645061.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The three receivers are created and registered only when absent. onStop unregisters them
        // and resets them to null, so each start registers them exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixlerel.dev5820.app645061.Audioplayer_1585334313_f53f771ce7.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585334313_f53f771ce7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585334313_f53f771ce7.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585334313_f53f771ce7.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585334313_f53f771ce7.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Brings the controls up to date immediately, before the service connection (if any)
        // delivers fresher state.
        updateTrackControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving it.
        if (playlistIsExpandable && !Audioplayer_1585334313_f53f771ce7_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        // The cache sync task is cancelled so it does not touch the list after the screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service.
        if (serviceBound) {
            // bindingInProgress is cleared with serviceBound so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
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

        // The cached views are dropped so they are looked up again after the next start. Clearing
        // seekBar also ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;

        // The label is left visible and the spinner collapsed, so neither stays animating while
        // stopped.
        resetBlink();
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
        // -1 means no swatch colour is available, so the controls keep their current background;
        // the title colour is applied either way.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyIconColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indices are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries tagged with group ids that onContextItemSelected understands, each carrying the
     * row index as its item id. The info entry appears only when the row maps to an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(itemIndex)) {
            return;
        }
        final AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6 /* groupId */, itemIndex /* itemId */, 0 /* order */, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a device with telephony; setSound checks this again.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1 /* groupId */, itemIndex /* itemId */, 0 /* order */, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2 /* groupId */, itemIndex /* itemId */, 0 /* order */, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3 /* groupId */, itemIndex /* itemId */, 0 /* order */, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4 /* groupId */, itemIndex /* itemId */, 0 /* order */, R.string.audio_context_menu_share);
        }
    }

    /**
     * Called by the fetch tasks and the failure paths. It clears the fetch state at once, then on
     * the UI thread removes the progress dialog, fills the info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Stream metadata adds the current song under the station title, separated by
                    // two line breaks, and a multi-line block of status, listener counts and
                    // bitrate. Without metadata only the item's title is shown and the stream
                    // block stays empty.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        final String nl = System.getProperty("line.separator");

                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                trackItem.title + nl + nl + metadata.getSongTitle() :
                                trackItem.title;

                        String tagStr = "";
                        // Any non-zero streamStatus counts as online.
                        String onlineStr = (metadata.streamStatus != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        tagStr += onlineStr;
                        tagStr += nl;
                        String listenerStr = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners);
                        tagStr += listenerStr;
                        tagStr += nl;
                        String listenerPeakStr = getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners);
                        tagStr += listenerPeakStr;
                        tagStr += nl;
                        String listenerMaxStr = getString(R.string.metadata_max_listeners,
                                metadata.maxListeners);
                        tagStr += listenerMaxStr;
                        tagStr += nl;
                        String bitrateStr = getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        tagStr += bitrateStr;
                        trackInfoShoutcast = tagStr;
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so those sections of the
                    // dialog are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;

                    // The scroll is reset so a newly filled dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadHtml(trackItem.uri);
                }
            });
        }
    }

    private boolean isNotLastBadHtml(String url) {
        // A null uri counts as "bad", so no stream fetch is attempted for it.
        return url != null && !url.equals(lastBadHtml);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase()
                + "_" + "event";
    }

    /**
     * SEQUENTIAL, and any other unlisted mode, restores the plain shuffle icon tinted with
     * indicatorColor. SHUFFLE only retints the existing icon with iconColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's mode, then OFF are used
     * only when readSavedRepeatMode returns null, which happens only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * With no stored value the default is OFF. A stored string that names no enum constant makes
     * valueOf throw IllegalArgumentException. setRepeatMode writes mode.name(), so values written
     * by this class always parse back.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same scheme as readSavedRepeatMode, stored under PLAYLIST_MODE and defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Applies the mode to both the local and the service playlist, reshuffling on SHUFFLE, then
     * updates the indicator, persists the mode and optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (playlist != null && mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
        }

        Playlist stationPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (stationPlaylist != null) {
            stationPlaylist.shuffleMode = mode;
        }
        // The service list is shuffled separately only when it does not already have the same
        // order as ours. This way a list that matches ours, or is ours and was just shuffled
        // above, is not shuffled a second time.
        if (stationPlaylist != null && mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null || !stationPlaylist.hasSameOrder(playlist))) {
            stationPlaylist.shuffle();
        }

        // Update the UI.
        updateShuffleIndicator(mode);

        // Save the new shuffle mode.
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so readSavedShuffleMode sees the new mode straight after
        // this call.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());

                // Apply the change.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS both use the plain repeat icon
     * and differ only in tint: indicatorColor for OFF, iconColor for ALL_TRACKS.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is set on the service through its own setter rather than on its
     * playlist object. It is then copied to our list, shown and persisted.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the UI.
        updateRepeatIndicator(mode);

        // Save the new repeat mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());

                // Apply the change.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is shown only when playback is running on this playlist. In every other case,
        // including another playlist playing, the play button is shown.
        final boolean isActive = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Mirrors service state in the controls. Every broadcast is ignored while the service is not
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean isActive = isPlaylistActive();
            if (!isActive) {
                return;
            }
            if ("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // On stop the bar and time return to zero and the blinking ends. A real title
                    // is blanked, but the no_track placeholder is left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // While preparing, the title already shows the new track and the pause button
                    // appears before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Playing refreshes the whole control state, which also restarts
                    // progressUpdater.
                    case Playing:
                        updateTrackControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the current-track highlight follows
                // playback.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while the seek bar is cached, which is not the case
                // after onStop.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. Otherwise, if the service is
                // stopped and a real title is already shown, the label is blanked instead of
                // showing the new text.
                String newText = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    // Show nothing when the player is stopped.
                    final boolean isStopped = audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped;
                    final boolean isStatusText = statusText != null &&
                            !statusText.equals(getString(R.string.no_track));
                    newText = (isStopped && isStatusText) ? "" : newText;
                }
                setTrackTitle(newText);
            } else if ("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev5820.app645061.broadcast.ERROR".equals(action)) {
                // An error message replaces the title in the controls bar.
                final String message = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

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
     * Applies playlist manager results: a loaded or expanded list replaces ours, keeps the user's
     * stored modes and is pushed to the service. A failed load triggers an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app645061.Audioplayer_1585334313_f53f771ce7.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service should take the new list when it has no playlist or holds one with
                // our id. This is computed before the field is replaced.
                boolean isActive = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the list over through static state, so this reads whatever it
                // last stored.
                Playlist val = Audioplayer_1585334313_f53f771ce7_PlaylistManager.getCurrentPlaylist();
                if (val != null) {
                    playlist = val;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service on the same track when the list
                    // changes under it, and refreshList shows the new rows.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is saved back through the manager right away.
                    savePlaylistState();

                    // The list is set on the service a second time, now as our refreshed object,
                    // with the resume position reset to 0.
                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateTrackControls();
                    if (audioService != null && isPlaylistActive()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585334313_f53f771ce7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585334313_f53f771ce7.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without saving here (the expand request asked the
                // manager to save after expanding) and with the refresh spinner stopped at the
                // end.
                boolean isActive = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist val = Audioplayer_1585334313_f53f771ce7_PlaylistManager.getCurrentPlaylist();
                if (val != null) {
                    playlist = val;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585334313_f53f771ce7.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585334313_f53f771ce7.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status string that names no PlaylistStatus constant. Only a
                // failed expansion changes the UI, by stopping the spinner.
                final String statusStr = intent.getStringExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the file on disk and
     * with the service's playback. It returns true when any entry changed, so onPostExecute
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1585334313_f53f771ce7 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateView = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // Both checks are read once up front and applied to every item in the loop.
                boolean storageReady = CacheConditions.isStorageReady();
                boolean canDownload = CacheConditions.canDownload();
                if (activity.audioService != null) {
                    // Playback state is applied only when the service is on this playlist;
                    // otherwise an empty item stands in, so no row matches the service's item.
                    boolean usePlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    AudioItem stationItem = usePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            // Matches this row against the item the service is playing.
                            boolean equalToStation = item.isSameAs(stationItem);
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // A pinned entry whose file is gone, or whose storage is not
                                // ready, is unpinned.
                                if (cacheItem.pinned) {
                                    boolean fileAvailable = storageReady &&
                                            activity.isCachedOnDisk(cacheItem.filePath);
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setItemPinned(key, false);
                                        updateView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = storageReady &&
                                            activity.isCachedOnDisk(cacheItem.filePath);
                                    if (fileAvailable) {
                                        activity.audioCacheService.setItemPinned(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updateView = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again when downloading is currently
                                // allowed.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!usePlaylist || !equalToStation)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is marked STOPPED.
                                    activity.audioCacheService
                                            .setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    updateView = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. In any other service state the row is left
                            // as it is.
                            if (usePlaylist && equalToStation) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(key, newState);
                                updateView = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the disk checks run: pinned files that
                    // still exist are skipped, missing ones are unpinned, and downloaded entries
                    // are pinned or reset as above.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    boolean fileAvailable = storageReady &&
                                            activity.isCachedOnDisk(cacheItem.filePath);
                                    if (fileAvailable) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileAvailable = storageReady &&
                                            activity.isCachedOnDisk(cacheItem.filePath);
                                    if (fileAvailable) {
                                        activity.audioCacheService.setItemPinned(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateView = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.audioCacheService;
            }
            return updateView;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when something changed and the task was not cancelled, for
            // example by onStop.
            final Boolean updateView = (Boolean) result;
            if (!isCancelled() && updateView && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    private boolean isPlaylistActive() {
        // "Active" means the bound service holds a playlist with the same id as ours. Most control
        // updates and all service broadcasts depend on this check.
        boolean isActive = audioService != null && this.playlist != null &&
                this.playlist.hasSameId(audioService.getPlaylist());
        return isActive;
    }

    private boolean isCachedOnDisk(String path) {
        // The stored path is resolved through the cache service before checking the file. Without
        // a bound cache service, or with an empty path, the answer is false.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    // Brings the service playlist in line with the given one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while trying to keep the service on the track it is
        // playing. A service list with a different id is left untouched, and the method returns
        // without setting anything.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                // The index is remapped only when the service list is not equivalent to ours.
                if (!servicePlaylist.isEquivalent((Object) playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it points at the item actually playing.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. For example, a track at index 4 that moves to 2 after
                    // expansion ends up as current index 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.same(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem streamItem = audioService.getCurrentItem();
                        if (streamItem != null) {
                            trackIndex = newPlaylist.indexOf(streamItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(streamItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state so rows show the right
                // status.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Resolves the icon colour (the given colour, or for -1 the toolbar theme's text colour) and
     * the indicator colour, then tints every control. With -1 and no toolbar theme, iconColor
     * keeps its previous value.
     */
    private void applyIconColors(int baseColor) {
        if (baseColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.iconColor = baseColor;
        }
        // indicatorColor starts as iconColor and is replaced by the theme's derived indicator
        // colour when a toolbar theme exists.
        this.indicatorColor = this.iconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.indicatorColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemedContext(this, toolbarTheme), iconColor);
        }

        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleLabel = (TextView) findViewById(R.id.track_title);
        if (trackTitleLabel != null) {
            trackTitleLabel.setTextColor(iconColor);
        }
        final TextView timeCurrentLabel = (TextView) findViewById(R.id.time_current);
        if (timeCurrentLabel != null) {
            timeCurrentLabel.setTextColor(iconColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalLabel = (TextView) findViewById(R.id.time_total);
        if (timeTotalLabel != null) {
            timeTotalLabel.setTextColor(iconColor);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. The value is passed as
     * MAX_AGE_MILLISECS, so callers give the oldest saved list they accept; the result comes back
     * through PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long expirationTime) {
        // Load the saved playlist if it is not older than the given age.
        Intent intent = new Intent(
                "com.ixlerel.dev5820.app645061.Audioplayer_1585334313_f53f771ce7.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1585334313_f53f771ce7_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585334313_f53f771ce7_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expirationTime);
        startService(intent);
    }

    /**
     * Stores an empty list with the shared id and the current modes in the manager, then asks the
     * manager to fill it from the four resource arrays and save the result. The expanded list
     * arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.ixlerel.dev5820.app645061.Audioplayer_1585334313_f53f771ce7.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1585334313_f53f771ce7_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1585334313_f53f771ce7/playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The list is set before the intent starts, so the manager finds it when it handles
        // EXPAND.
        Audioplayer_1585334313_f53f771ce7_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1585334313_f53f771ce7_track_files);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1585334313_f53f771ce7_track_titles);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585334313_f53f771ce7_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1585334313_f53f771ce7_track_types);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585334313_f53f771ce7_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shown now and stopped by the PLAYLIST_EXPANDED or ERROR_EXPANDING broadcasts, or by
        // onStop.
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * scroll position and handles pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1585334313_f53f771ce7));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position is restored every time the list is refreshed, using the index stored
        // by saveListPosition.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.hasSameId(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different list. For example, a service paused on our own list
                // keeps its paused track.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request and without auto-start, the method returns early,
                // leaving autoStartPending unchanged.
                if (!autoStartPending) {
                    return;
                }
                boolean sameList = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    private void restoreListPosition() {
        // Activity-private preferences, separate from the shared getPrefs file that holds the
        // modes.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state and current index are stored next to the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * If the refresh item does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the spinner once the menu is built.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The flag is cleared even when no item exists, so a later menu rebuild does not restart
        // the spinner.
        startProgressWhenReady = false;
    }

    private void showToast(String message) {
        // Empty messages are ignored, so callers can pass null to change a mode without a toast.
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 the grant did not exist, so writing settings is always allowed there.
        boolean result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
        return result;
    }

    /**
     * Parks the request and asks the user to open the system write-settings screen. The result
     * comes back to onActivityResult with code 50; cancelling or declining clears the parked
     * request.
     */
    private void requestWriteSettings(final int soundType, final int index) {
        pendingSoundType = soundType;
        pendingPosition = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.ixlerel.dev5820.app645061");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Also records the text in statusText, which is saved with the instance state and compared
     * against no_track elsewhere.
     */
    private void setTrackTitle(String newText) {
        statusText = newText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    /**
     * Needs storage-write permission before setting a sound. When it is already granted, the group
     * number is mapped to a setSound type (3 becomes 4) at once. Otherwise permission is requested
     * with the group number as request code, optionally after a rationale dialog, and
     * onRequestPermissionsResult finishes the job.
     */
    private void setSoundWithPermission(final int soundType,
                                        final int trackIndex) {
        pendingSoundType = soundType;
        pendingPosition = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1585334313_f53f771ce7.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingPosition = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(Audioplayer_1585334313_f53f771ce7.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    soundType);
            // Returning here keeps the pending fields set; the permission callback reads and then
            // clears them.
            return;
        }
        // Permission already granted, set the sound immediately.
        switch (soundType) {
            case 1:
                setSound(trackIndex, 1);
                break;
            case 2:
                setSound(trackIndex, 2);
                break;
            case 3:
                setSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // The request is complete, so the parked values are cleared.
        pendingSoundType = -1;
        pendingPosition = -1;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream, and telephony for ringtones (type 1). It then hands the item, audio folder and
     * type to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(final String message,
                                    final DialogInterface.OnClickListener okListener,
                                    final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private SharedPreferences getPrefs() {
        // The shared preferences file that stores the shuffle and repeat modes.
        return getSharedPreferences("com.ixlerel.dev5820.app645061.AudioActivity", 0);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE means no
        // telephony.
        boolean isPhone = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isPhone;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Rebuilds the whole controls bar from the service. While inactive it disables the seek bar,
     * zeroes the times and shows the no_track title. While active it sets the maximum, position
     * and totals, starts progressUpdater when playing and wires user seeking.
     */
    private void updateTrackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Without a loaded track the bar stays enabled but at 0, and the time labels keep
                // their previous text.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no real title is shown yet, so
                    // newer text from broadcasts is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTimeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setTimeCurrent(currentTimeText);
                    int length = audioService.getDuration();
                    String totalTimeText = (length != -1) ? TimeFormatter.format(length) : "0:00";
                    setTimeTotal(totalTimeText);
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only when it plays this playlist;
                        // the label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {

                    }
                });

                // The play and pause buttons are set last, from the service's current playing
                // flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTimeCurrent(String newText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(newText);
        }
    }

    private void setTimeTotal(String newText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(newText);
        }
    }

    /**
     * Stores our playlist as the manager's current list, then asks it to write the JSON file.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent(
                "com.ixlerel.dev5820.app645061.Audioplayer_1585334313_f53f771ce7.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1585334313_f53f771ce7_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585334313_f53f771ce7_playlist.json");
        Audioplayer_1585334313_f53f771ce7_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Sets our current index first, so the adapter and the service agree on the track. The service
     * then gets our playlist with resume switched off, and a play intent for the index is sent. If
     * no binding exists yet, the same intent is used to bind.
     */
    private void playTrack(int index) {
        final Playlist playlist2 = this.playlist;
        if (playlist2 != null) {
            playlist2.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter serves as the bounds check: an index it cannot resolve, or a missing
        // service, means nothing is sent to the service.
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            serviceIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // The title view is dropped so updateTrackControls re-finds the view and refills the
            // title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateTrackControls();
            }
        }
    }

    /**
     * Only acts when the time label has been cached. The timer is stopped and the label left
     * visible, so it is never stuck hidden mid-blink.
     */
    private void resetBlink() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Accepts only the setSound types 1, 2 and 4 and throws IllegalArgumentException for anything
     * else. Every setSound call in this class passes one of those three values.
     */
    private String getSoundTypeName(int soundType) {
        int id = 0;
        switch (soundType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(id);
    }

}
