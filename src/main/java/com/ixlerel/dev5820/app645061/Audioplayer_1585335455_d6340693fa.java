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
 * Acts as click listener for the control buttons, as row-tap listener and as context-menu builder
 * for the AudioListAdapter, so one instance receives every user action on the screen.
 */
public class Audioplayer_1585335455_d6340693fa extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * -1 means the theme has not been looked up yet; onCreate fills it from AppInfo, and the share
     * text uses it to get the app name.
     */
    int themeId = -1;

    /**
     * Ids for the managed showDialog / onCreateDialog / onPrepareDialog cycle: the info dialog
     * shows the collected fields, and the other shows a spinner while a fetch task runs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Feeds PREFS_NAME, EVENT_TYPE (which becomes "audio_event") and the activity type reported
     * for analytics.
     */
    private static final String SCOPE_NAME = "Audio";

    /**
     * The three KEY_LIST_INDEX, KEY_PLAYER_STATE and KEY_CURRENT_TRACK keys live in the activity's
     * own getPreferences store; saveListPosition writes all three, but only the list index is read
     * back, by restoreListPosition.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    private static final String KEY_PLAYER_STATE = "playerState";

    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * File name passed to the playlist manager for load, save and expand requests, so all three
     * act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audioplayer_1585335455_d6340693fa_playlist.json";

    /**
     * Given to every playlist this activity builds, both the resource-built one in onCreate and
     * the template handed over in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audioplayer_1585335455_d6340693fa/playlist_3";

    /**
     * When the cache service connects it first switches to the shared file and then calls
     * loadIfNotMarked with this per-activity file.
     */
    private static final String CACHE_FILENAME = "Audioplayer_1585335455_d6340693fa_cache.dat";

    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";

    /**
     * 86,400,000 ms, that is one day, handed to the playlist manager as the load's maximum age;
     * onCreate passes 0 instead when a track info dialog was open or pending.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Codes 1 to 3 serve both as pendingRequestType and as the runtime permission request code, so
     * onRequestPermissionsResult can tell the sound type from the code alone; 50 marks the return
     * from the write-settings screen in onActivityResult. The four values must stay distinct.
     */
    private static final int REQUEST_SET_RINGTONE_STORAGE = 1;
    private static final int REQUEST_SET_NOTIFICATION_STORAGE = 2;
    private static final int REQUEST_SET_ALARM_STORAGE = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static final String EVENT_TYPE = SCOPE_NAME.toLowerCase() + "_event";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; KEY_GETTING_TRACK_INFO
     * holds the parcelable pendingTrackItem, not a flag.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * SharedPreferences file that stores the shuffle and repeat modes as enum names under the two
     * keys below.
     */
    public static final String PREFS_NAME = "com.ixlerel.dev5820.app645061." + SCOPE_NAME + "Activity";

    protected static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    protected static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Refresh action whose action view is expanded while the playlist manager works; stays null
     * until onCreateOptionsMenu runs, and also when the refresh item is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Playlist shown in the list. It is replaced by loaded or expanded playlists, and by the
     * service's own instance when onServiceConnected finds both describe the same list.
     */
    private Playlist playlist;
    /**
     * Mirrors the text last put in the track title view; kept across recreation and compared
     * against the no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    boolean showingTrackInfo;
    /**
     * View references below are looked up lazily; onStop clears trackTitleView and seekBar so they
     * are found again after the activity returns.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * audioCacheService is set only by cacheServiceConnection; the context-menu download, cancel
     * and delete paths fall back to intents when it is null.
     */
    private CacheSession cacheBinder;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Set in audioServiceConnection.onServiceConnected and cleared in onDestroy; almost every
     * playback path checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop so no reconciliation outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Type and row of a sound request waiting on a permission dialog or the system settings
     * screen; -1 in both means nothing is pending, and every outcome resets them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarSwatchColor;

    /**
     * Created on first use and then reused, so each message replaces the text of one Toast object
     * instead of making a new one.
     */
    private Toast toast = null;

    /**
     * Start values for the tint colors until applyThemeColors resolves them from the theme or the
     * toolbar swatch.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; bindRequested is set as soon as bindService
     * is called so onStart does not bind twice while a connection is pending. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches: the first four decide which context-menu entries onTrackMenuCreate adds
     * and whether onContextItemSelected acts on them, and shareActionEnabled decides whether the
     * toolbar share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Inflated in onCreateDialog, filled in onPrepareDialog and read in onSaveInstanceState to
     * capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Flips on each blink tick, so two ticks make one hidden/shown cycle.
     */
    private boolean timeVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * fetch-task callbacks run on the UI thread where dialogs and toasts may be touched.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Rotation at creation time, read from the default display in onCreate.
     */
    private int displayRotation = -1;

    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";

    /**
     * Row to start when the launch intent asks for it; -1 means none. It is read only on first
     * creation and consumed once, by refreshPlaylistView or onServiceConnected, whichever first
     * finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Content of the track info dialog; kept in fields rather than views so onSaveInstanceState
     * can store it and a recreated activity can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * True when the refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * then shows it, and hideRefreshAction clears it.
     */
    private boolean progressRunning;
    /**
     * Keeps the refresh item in the options menu; set whenever the playlist comes from the
     * expandable resource arrays.
     */
    private boolean needRefreshAction;
    /**
     * Whether the resource arrays describe a playlist the manager must expand; onRestart and
     * onStop do their playlist work only when this is true.
     */
    private boolean playlistExpandable;

    private boolean pendingRefresh;
    /**
     * Set while the framework retains state for a configuration change and reset in onPause.
     */
    private boolean configRetained;

    /**
     * Used by saveListPosition and restoreListPosition to remember the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    /** Makes the current time text blink while playback is paused. */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        // Each call toggles the time view between visible and invisible; stopTimeBlink forces it
        // visible afterward because blinking can stop on the hidden phase.
        @Override
        public final void run() {
            // The time view is looked up lazily, so a tick can arrive before it exists.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Must exist in the layout: onCreate, playTrackAt, onClick and refreshPlaybackUi call it
     * without a null check.
     */
    protected RecyclerView recyclerView;

    /** Fetches track info in the background for the item chosen from the context menu. */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose details are being fetched. It is non-null while the progress dialog is up and is
     * saved as a parcelable, so a recreated activity restarts the fetch when the dialog is
     * prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * Stream uri compared by isNewBadHtml; when a live stream's uri equals it, onPrepareDialog
     * skips the stream info fetch and shows empty metadata. Restored from saved state.
     */
    volatile String lastBadHtml;

    /* Prepares AudioItem title strings like "Song 1 (artist, album, year)" */
    private String buildTrackLabel(AudioItem track) {
        // Stays empty when the item is null or has neither a title nor a uri; the empty text still
        // passes through the listening_to format at the end.
        String result = "";
        if (track != null) {

            String metadataTitle = track.title;

            // With a title, the non-empty artist, album and year follow in parentheses, joined by
            // ", ". Example: title "Song", no artist, album "Live", year "2001" gives "Song (Live,
            // 2001)"; with only a year it gives "Song (2001)"; with none of the three no
            // parentheses are added.
            if (metadataTitle != null && metadataTitle.length() > 0) {
                String metadataArtist = track.artist;
                String metadataAlbum = track.album;
                String metadataYear = track.year;

                boolean hasArtist = metadataArtist != null && metadataArtist.length() > 0;
                boolean hasAlbum = metadataAlbum != null && metadataAlbum.length() > 0;
                boolean hasYear = metadataYear != null && metadataYear.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    metadataTitle += " (";
                    if (hasArtist) {
                        metadataTitle += metadataArtist;
                        if (hasAlbum) {
                            metadataTitle += ", " + metadataAlbum;
                        }
                        if (hasYear) {
                            metadataTitle += ", " + metadataYear;
                        }
                    } else {
                        if (hasAlbum) {
                            metadataTitle += metadataAlbum;
                            if (hasYear) {
                                metadataTitle += ", " + metadataYear;
                            }
                        } else if (hasYear) {
                            metadataTitle += metadataYear;
                        }
                    }
                    metadataTitle += ")";
                }

                // Web links also append their uri after a space so the shared text carries the
                // address.
                if (track.isWebLink()) {
                    if (metadataTitle.length() > 0) {
                        metadataTitle += " ";
                    }
                    metadataTitle += track.uri;
                }

                result = metadataTitle;
            } else {
                // Without a title only the uri is used, with no metadata parentheses.
                String trackTitle = track.uri;

                if (trackTitle != null && trackTitle.length() > 0) {
                    result = track.uri;
                }
            }
        }
        // Every result goes through the listening_to resource, so callers get the formatted
        // sentence and never the bare label.
        return getString(R.string.listening_to, result);
    }

    /*
       Storage permission is checked before the sound is set; a rationale dialog is shown
       when the system asks for one.
   */
    private void setSoundWithPermission(final int type, final int itemIndex) {
        // Stored before anything else because the rationale dialog, the system prompt and
        // onRequestPermissionsResult all answer later and read these fields instead of the
        // arguments.
        pendingRequestType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored type as the request code so the result
                                        // is routed to the matching sound type case.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1585335455_d6340693fa.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the rationale drops the pending
                                        // request so a later result cannot act on it.
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No rationale needed, so the system prompt is shown directly; its answer arrives
                // in onRequestPermissionsResult under the code equal to type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We already have write external storage permission
            switch(type) {
                // Maps the request code to the RingtoneManager type; any other code sets nothing
                // but still clears the pending state below.
                case REQUEST_SET_RINGTONE_STORAGE:
                    setSoundType(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_STORAGE:
                    setSoundType(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_STORAGE:
                    setSoundType(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request was handled right away, so nothing is left waiting.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist with the given maximum age;
     * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * leads PlaylistManagerReceiver to call expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent(
                "com.ixlerel.dev5820.app645061.Audioplayer_1585335455_d6340693fa.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1585335455_d6340693fa_PlaylistManager.class);

        loadIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Display name used in the error toasts of setSoundType; any type other than the three
     * RingtoneManager constants throws IllegalArgumentException, and the only callers pass those
     * three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * May be called from a fetch task's callback, so fields touched by dialogs are set inside a
     * runnable on the main handler. The task and pending item are cleared first so a cancel of the
     * progress dialog no longer finds a running task.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audioplayer_1585335455_d6340693fa.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastDescription = "";
                    // Compared by reference against the value StreamMetadata.empty() returns, so
                    // only that instance selects the plain-title branch.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A known song title is appended after a blank line: title "Radio One"
                        // with song "Band - Tune" gives "Radio One", an empty line, then "Band -
                        // Tune".
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? trackItem.title + newLine + newLine + metadata.getSongTitle()
                                : trackItem.title;
                        // Builds the stream block line by line: online or offline depending on a
                        // non-zero status, then current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcastDescription = getString(metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = shoutcastDescription;
                    // Streams carry no artist, album or year here, so these are cleared to keep a
                    // previous file's values out of the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses a cached dialog, so onPrepareDialog is what copies the
                    // fields above into its views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Shuffle on only tints the current drawable with the accent color; sequential and any other
     * mode reset the drawable and use the icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;

            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, persists it, refreshes
     * the indicator and optionally shows the message; getShuffleMode reads the stored value first,
     * so the write here is what later reads see.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist nowPlaying = null;
        if (audioService != null) {
            nowPlaying = audioService.getPlaylist();
        }
        if (nowPlaying != null) {
            nowPlaying.shuffleMode = mode;
            // The service's playlist is reshuffled only when it holds different items from the
            // local one, or when there is no local playlist; otherwise it is left as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !nowPlaying.hasSameItems(playlist) : true)) {
                nowPlaying.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the next getShuffleMode call sees the new value.
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One-track repeat uses its own drawable; both repeat-on modes are tinted with the accent
     * color and off with the icon color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;

            switch(mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case OFF:
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first and then on the local playlist, then persists its name so
     * getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing by back or outside touch calls only the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when the argument is true and the service is playing this activity's
     * playlist; in every other case play is shown, so exactly one of the two buttons is visible
     * once both are found.
     */
    private void updatePlayPauseButtons(boolean turnLiveMode) {
        boolean foregroundPlayback = turnLiveMode && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(foregroundPlayback ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(foregroundPlayback ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null uri; otherwise true unless the uri equals lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Opens the system screen for this package's write-settings permission. onActivityResult then
     * continues with the stored type and row if the permission was granted, or clears them if not.
     */
    private void requestWriteSettingsPermission(final int type, final int itemIndex) {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixlerel.dev5820.app645061"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its current track
     * where possible. Callers assign the same object to playlist first, so expandedPlaylist and
     * playlist are one instance here.
     */
    private void setPlaylistFromTarget(Playlist expandedPlaylist) {
        if (audioService != null && expandedPlaylist != null) {
            Playlist nowPlaying = audioService.getPlaylist();
            if (nowPlaying != null) {
                Playlist.prepare();
                if (!nowPlaying.matches(playlist)) {
                    // The service holds an unrelated playlist, so it keeps it and nothing is
                    // handed over.
                    if (!nowPlaying.isSameAs(expandedPlaylist)) {
                        return;
                    }
                    // See if the last played track from the currently playing playlist can be used
                    int playIndex = nowPlaying.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index is the one
                    // the service reports as current; otherwise the current item is searched in
                    // the new list, first as an item and then by uri.
                    if (playIndex == -1 ||
                            !AudioItem.areSame(nowPlaying.getItem(playIndex), audioService.getCurrentItem())) {
                        // Fetch the currently playing item from the service
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playIndex = expandedPlaylist.indexOf(currentItem);
                            if (playIndex == -1) {
                                playIndex = expandedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (expandedPlaylist.isValidIndex(playIndex)) {
                        expandedPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // Copies the playback state so the new list shows the same playing or paused
                // status as the service.
                expandedPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new list is handed
            // over without any position or state copied.
            audioService.setPlaylist(expandedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null labels are ignored, so callers may pass an optional message directly.
     */
    private void showToast(String label) {
        if (label != null && label.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(label);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch color: the accent then comes from the toolbar theme, if one is set. The
     * icon color starts as the accent and is replaced by the toolbar theme's icon color when that
     * theme exists; controls and time texts get the accent, the two mode indicators the icon
     * color.
     */
    private void applyThemeColors(int toolbarAccent) {
        if (toolbarAccent == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarAccent = ThemeUtils.getAccentColor(ThemeUtils.createTheme(this, toolbarThemeId));
                accentColor = toolbarAccent;
            }
        } else {
            accentColor = toolbarAccent;
        }
        iconColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconColor = ThemeUtils.getIconColor(ThemeUtils.createTheme(this, toolbarThemeId), accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView playerText = (TextView) findViewById(R.id.track_title);
        if (playerText != null) {
            playerText.setTextColor(accentColor);
        }
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleIcon != null) {
            indicatorShuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatIcon != null) {
            indicatorRepeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTimeTotal = (TextView) findViewById(R.id.time_total);
        if (trackTimeTotal != null) {
            trackTimeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid row, a non-live item, and a phone for
     * ringtones; the first failure shows its toast. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the type.
     */
    private void setSoundType(int itemIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() &&
                        type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the row as current, then starts it through the service with the index in the intent.
     * The item is taken from the adapter, so the adapter must hold the same list as playlist for
     * the index to match.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem trackItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                // The playlist and start position are set directly on the service object before
                // the play intent is delivered.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Cleared so setTrackTitle looks the view up again.
                trackTitleView = null;
                // A service reference can remain after onStop unbinds, so the bind is repeated
                // here; onServiceConnected then refreshes the UI, while an existing binding
                // refreshes it now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /* Builds the name of the event type for analytics */
    private static String buildEventName() {
        return EVENT_TYPE;
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Only acts when the time view exists, and then restores VISIBLE since blinking may stop on
     * the hidden phase.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and current time back to zero; the total time is left as it is.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Uses the getters, so the indicators show the stored modes, not necessarily the playlist's
     * fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False when the cache service is not connected or the file name is null or empty; otherwise
     * checks the path the service gives for that name on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Rows report negative positions when no valid row is resolved, and those taps are ignored.
     */
    @Override
    public final void onTrackSelected(int itemIndex) {
        if (itemIndex < 0) return;

        playTrackAt(itemIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids mark the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the row position, which onContextItemSelected reads back. A null item still
     * gets a menu, but without the info entry; the ringtone entry also needs a phone.
     */
    @Override
    public final void onTrackMenuCreate(ContextMenu menu, int currentPosition) {
        if (playlist == null || ! playlist.isValidIndex(currentPosition)) {
            return;
        }
        AudioItem item = playlist.getItem(currentPosition);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, currentPosition, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, currentPosition, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, currentPosition, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, currentPosition, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, currentPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585335455_d6340693fa_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return SCOPE_NAME;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent screens, taken from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" parameter.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen is handled here: when the permission is now granted and a
     * request is pending, the storage permission step runs next; when it is not granted, the
     * pending request is dropped. Other codes fall through to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and starts its current index, or 0 when there
     * is no playlist. Pause and stop are forwarded only when a service is known.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn, with nothing
                // played.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.movePrevious();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Shuffle toggles between sequential and shuffle, showing a toast.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Each tap cycles repeat in the order OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // with a toast for the new mode.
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * The item id is the row position set by onTrackMenuCreate; -1 marks items that did not come
     * from that menu, which go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int currentPosition = item.getItemId();
        if (currentPosition == -1) return super.onContextItemSelected(item);

        int group = item.getGroupId();

        switch (group) {
            // Only stores the item and shows the progress dialog; onPrepareDialog reads
            // pendingTrackItem and starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(currentPosition);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // The ringtone, notification and alarm entries first need permission to change system
            // settings, then storage permission; each missing step is asked for and the request
            // continues when it is granted.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_RINGTONE_STORAGE, currentPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE_STORAGE, currentPosition);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION_STORAGE, currentPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_STORAGE, currentPosition);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_ALARM_STORAGE, currentPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_STORAGE, currentPosition);
                    }
                }
                break;
            // Shares the track label, falling back to a sentence with the app name if the label is
            // empty.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(currentPosition);
                        if (trackItem != null) {
                            String titleMessage = buildTrackLabel(trackItem);
                            if (titleMessage.length() == 0) {
                                titleMessage = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, themeId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, titleMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Group 11 downloads a file and plays it when done. The play intent is wrapped in a
            // PendingIntent and given to the cache service, which can start it later, together
            // with a pending load intent that lets the playlist be rebuilt if needed.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(currentPosition);
                    if (trackItem != null && trackItem.isDownloadable() &&
                            !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise share one
                        // entry.
                        int startRequestCode = IdGenerator.next();
                        Playlist startPlaylist = playlist;
                        String startTrackTitle = trackItem.title;
                        Intent startIntent = new Intent("com.ixlerel.dev5820.app645061.audio.action.PLAY",
                                null, this, AudioService.class);
                        startIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX",
                                currentPosition);
                        startIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                        if (startPlaylist != null) {
                            startIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_ID",
                                    startPlaylist.id);
                        }
                        startIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1585335455_d6340693fa_PlaylistManager.getPrefix());
                        if (startTrackTitle != null && !startTrackTitle.isEmpty()) {
                            startIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TITLE",
                                    startTrackTitle);
                        }
                        Intent loadIntent = Audioplayer_1585335455_d6340693fa_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        startIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, startRequestCode, startIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(trackItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                // Use the service explicitly to start playing as soon as it is downloaded
                                Intent downloadIntent = new Intent(
                                        "com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI",
                                        trackItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 only queues the download, without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(currentPosition);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI",
                                    trackItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(currentPosition);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Groups 16 and 17 pause or stop only when the row is the current track of the
            // playlist the service is playing.
            case 16:
                boolean pausedCurrentTrack = false;
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    pausedCurrentTrack = currentPlaylist && playlist.isCurrentIndex(currentPosition);
                    if (pausedCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                boolean stoppedCurrentTrack = false;
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    stoppedCurrentTrack = currentPlaylist && playlist.isCurrentIndex(currentPosition);
                    if (stoppedCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            // When the row is the current track of the playing playlist, playback rewinds to zero
            // and the cached size is reset; for any other row the size is reset only if the cache
            // service is bound. The list is redrawn when either happened.
            case 18:
                boolean playAfterSetSize = false;
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    playAfterSetSize = currentPlaylist && playlist.isCurrentIndex(currentPosition);
                    if (playAfterSetSize) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemKey(currentPosition), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemKey(currentPosition), 0);
                        playAfterSetSize = true;
                    }
                    if (playAfterSetSize) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly through the bound service or by a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(currentPosition);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.ixlerel.dev5820.app645061.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI",
                                    trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(currentPosition);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls, restores saved dialog and progress state, then either builds the
     * playlist from resources or asks the playlist manager for it, and finally applies theme
     * colors. Binding the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585335455_d6340693fa_activity_title);

        // Inflates the controls into the stub; the view ids looked up below only exist after this.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control routes its taps to onClick; missing controls are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audioplayer_1585335455_d6340693fa.this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audioplayer_1585335455_d6340693fa.this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audioplayer_1585335455_d6340693fa.this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audioplayer_1585335455_d6340693fa.this);
        }
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(Audioplayer_1585335455_d6340693fa.this);
        }
        ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(Audioplayer_1585335455_d6340693fa.this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip layout passes when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean gettingTrackInfo = false;
        // gettingTrackInfo is true when either the info dialog was open or a fetch was pending,
        // and it turns the playlist load below into a 0 maximum age load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            gettingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Check for AutoPlayTrack settings
        Intent intent = getIntent();
        // Read only on first creation, so recreation after rotation does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }

        pendingRefresh = false;

        // When the manager is not already busy, an expandable playlist is requested from it and a
        // plain one is built here from the four resource arrays with the stored modes. When it is
        // busy, its coming broadcast will provide the playlist, and the refresh progress is shown
        // if it is expanding.
        if (! Audioplayer_1585335455_d6340693fa_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1585335455_d6340693fa_track_types,
                        R.array.Audioplayer_1585335455_d6340693fa_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = PLAYLIST_ID;
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audioplayer_1585335455_d6340693fa_track_files,
                        R.array.Audioplayer_1585335455_d6340693fa_track_titles,
                        R.array.Audioplayer_1585335455_d6340693fa_track_descriptions,
                        R.array.Audioplayer_1585335455_d6340693fa_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1585335455_d6340693fa_track_types,
                        R.array.Audioplayer_1585335455_d6340693fa_track_files);
                // On a restored start the value saved in the bundle is kept instead.
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1585335455_d6340693fa_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current screen rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display currentDisplay = wm.getDefaultDisplay();
        if (currentDisplay != null) {
            displayRotation = currentDisplay.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme; onToolbarSwatchReady
        // calls it again with a concrete color later.
        int toolbarAccent = -1;
        applyThemeColors(toolbarAccent);
    }

    /**
     * The info dialog clears showingTrackInfo on OK and on cancel so it is not restored after
     * recreation. Cancelling the progress dialog stops the running task and removes the dialog, so
     * the next request builds and prepares it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                result = trackInfoDialog;
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * The refresh item stays only when needRefreshAction is set; if progress was requested before
     * the menu existed, it is shown now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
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

        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch so its callback does not post dialogs for a finished activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set processed stop here; the rest go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            // Saves the scroll position first so the list can return to it after the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            // Prefers the service's now-playing text when it is prepared, leaving out the no_track
            // placeholder and adding the uri for web links; otherwise uses the local current item;
            // if both give nothing, a sentence with the app name is shared.
            case R.id.share: {
                String titleMessage = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            ! nowPlaying.equals(getString(R.string.no_track))) {
                        titleMessage = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (titleMessage.length() > 0) {
                            titleMessage += " ";
                        }
                        titleMessage += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    titleMessage = buildTrackLabel(playlist.getCurrentItem());
                }
                if (titleMessage.length() == 0) {
                    titleMessage = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, titleMessage);
                startActivity(intent);
                processed = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position and player state each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configRetained = false;
    }

    /**
     * Runs every time showDialog is called, because managed dialogs are cached after creation;
     * this is where both dialogs get their current content.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO: {
                // Title falls back to track_has_no_title. Each other section shows its heading,
                // line and text only when its field is non-empty and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitle != null) {
                        String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        trackTitle.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackArtist != null) {
                            trackArtist.setText(trackInfoArtist);
                            trackArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (trackArtist != null) {
                            trackArtist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackAlbum != null) {
                            trackAlbum.setText(trackInfoAlbum);
                            trackAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (trackAlbum != null) {
                            trackAlbum.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackYear != null) {
                            trackYear.setText(trackInfoYear);
                            trackYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (trackYear != null) {
                            trackYear.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackShoutcast != null) {
                            trackShoutcast.setText(trackInfoShoutcast);
                            trackShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackShoutcast != null) {
                            trackShoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackDescription != null) {
                            trackDescription.setText(trackInfoDescription);
                            trackDescription.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it happens after the new text is laid out;
                            // trackInfoScrollY is 0 for a new dialog and the saved offset after
                            // recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
                        if (trackDescription != null) {
                            trackDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Live streams use StreamInfoTask unless the uri equals lastBadHtml, in which case
            // empty metadata is shown at once. Other items use AssetInfoTask for bundled assets
            // and HtmlFetchTask otherwise; every callback posts its UI work to the main handler.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;

                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void complete(AudioItem trackItem, AudioMetadata metadata,
                                                     StreamMetadata streamInfo) {
                                    showTrackInfo(trackItem, streamInfo);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            trackInfoTask = streamInfoTask;

                            streamInfoTask.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;

                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void complete(final AudioItem trackItem, final AudioMetadata metadata) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audioplayer_1585335455_d6340693fa.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            String album = "";
                                            String artist = "";
                                            String year = "";
                                            if (metadata != null) {
                                                album = metadata.album;
                                                artist = metadata.artist;
                                                year = metadata.year;
                                            }
                                            trackInfoTitle = trackItem.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = null;
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened relative to the playlist folder when it is set: folder
                        // "audio" and uri "a.mp3" open "audio/a.mp3".
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = trackItem.uri;

                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    filename = playlistFolder + "/" + filename;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(filename);
                                assetTask.execute(assetFd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            String error = "No metadata available for '" + trackItem.title +
                                                    "'.";
                                            Toast.makeText(Audioplayer_1585335455_d6340693fa.this, error,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlFetchTask webTask = new HtmlFetchTask(callback);
                            trackInfoTask = webTask;
                            webTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    // No pending item, for example after a recreation without one saved, gives an
                    // error toast.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                String error = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(Audioplayer_1585335455_d6340693fa.this, error,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the modes from getShuffleMode and
     * getRepeatMode before each display of the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu shuffleSubMenu = shuffleParent.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int childId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleChild = shuffleSubMenu.findItem(childId);
                if (shuffleChild != null) {
                    shuffleChild.setChecked(true);
                }
            }
        }
        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu repeatSubMenu = repeatParent.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int childId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        childId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        childId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatChild = repeatSubMenu.findItem(childId);
                if (repeatChild != null) {
                    repeatChild.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type stored by setSoundWithPermission, and the row comes from
     * pendingItemIndex. The pending pair is cleared afterward in every case, including denial and
     * codes handled by super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists act here: ads are refreshed, an EXPANDED manager status triggers
     * another expansion, and a SAVED one a reload with the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audioplayer_1585335455_d6340693fa_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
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

    /**
     * Marks that state is being retained for a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise the
     * bundle gets no offset and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, progressRunning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService once per start and registers three local receivers. Each receiver is
     * created only while its field is null, and onStop unregisters and clears it, so the two
     * methods must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.ixlerel.dev5820.app645061.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then fills
            // audioService and refreshes the UI.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5820.app645061.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev5820.app645061.Audioplayer_1585335455_d6340693fa.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ixlerel.dev5820.app645061.Audioplayer_1585335455_d6340693fa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.ixlerel.dev5820.app645061.Audioplayer_1585335455_d6340693fa.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.ixlerel.dev5820.app645061.Audioplayer_1585335455_d6340693fa.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.ixlerel.dev5820.app645061.Audioplayer_1585335455_d6340693fa.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service is connected, so it usually shows the stopped state until
        // onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds, unregisters the receivers and drops cached views, then stops blinking and hides the
     * refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audioplayer_1585335455_d6340693fa_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopTimeBlink();
        hideRefreshAction();
    }

    /**
     * Collapses the action view if the menu exists and clears progressRunning so a later
     * onCreateOptionsMenu does not show it again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * -1 means no swatch was found, and the bottom bar keeps its color; bodyColor then drives the
     * accent, with -1 again meaning the toolbar theme's accent.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;

            LinearLayout bottomBar = (LinearLayout)
                    findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The first call creates the adapter with this activity as its listeners; later calls only
     * hand it the new playlist. The pending autoplay row then starts if the service is stopped, or
     * paused on a different playlist, since && binds tighter than ||. Example: autoPlayTrack 2
     * with the service paused on this same list does not play, and the 2 is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1585335455_d6340693fa));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Puts a template playlist carrying the id and current modes into the manager, then asks it to
     * build the tracks from the four resource arrays and save the result. The PLAYLIST_EXPANDED
     * broadcast brings the finished list back to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {

        Intent expandIntent = new Intent(
                "com.ixlerel.dev5820.app645061.Audioplayer_1585335455_d6340693fa.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1585335455_d6340693fa_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = PLAYLIST_ID;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audioplayer_1585335455_d6340693fa_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1585335455_d6340693fa_track_files);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1585335455_d6340693fa_track_titles);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1585335455_d6340693fa_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1585335455_d6340693fa_track_types);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        /* Shows progress indicator while the playlist manager is expanding
           the automatic playlist */
        showRefreshAction();
    }

    /**
     * The manager saves whatever playlist is current in it, so it is set just before the service
     * is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.ixlerel.dev5820.app645061.Audioplayer_1585335455_d6340693fa.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1585335455_d6340693fa_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audioplayer_1585335455_d6340693fa_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Scrolls to the stored first row, or row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * -1 means no row is fully visible, and 0 is stored instead.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        prefsEditor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode returns the stored mode or OFF, so the fallbacks below are used only
     * when getPrefs returns null. A stored name that is not a RepeatMode constant makes valueOf
     * throw.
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
     * Same order as getRepeatMode: the stored value, or SEQUENTIAL when none is stored, wins over
     * the playlist and the service.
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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * True only when the service exists and is playing this activity's playlist; most UI updates
     * and broadcasts are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * On connect, the UI is refreshed, blinking starts if this playlist is paused, and the
     * playlist is reconciled: if the service holds the same list, its instance is adopted so both
     * share one object; if it holds nothing, the local list is handed over. A pending autoplay row
     * then starts.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist nowPlaying = audioService.getPlaylist();
                if (nowPlaying != null && nowPlaying.size() != 0) {
                    if (playlist.isSameAs(nowPlaying)) {
                        playlist = nowPlaying;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(nowPlaying);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Switches the cache service to the shared file first, then calls loadIfNotMarked with this
     * screen's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToFile(SHARED_CACHE_FILENAME);
            audioCacheService.loadIfNotMarked(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Updates the seek bar and time once a second, rescheduling itself through the seek bar only
     * while the service is playing; pausing or stopping ends the loop, and refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * All broadcasts are ignored unless the service is playing this activity's playlist. A missing
     * or unknown state extra makes valueOf throw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();

            if (!Audioplayer_1585335455_d6340693fa.this.isPlayingCurrentPlaylist()) return;

            if ("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED".equals(broadcastAction)) {
                String stateExtra = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is blanked unless it already shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their play markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED".equals(broadcastAction)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra(
                            "com.ixlerel.dev5820.app645061.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction)) {
                String taskDescription = intent.getStringExtra(
                        "com.ixlerel.dev5820.app645061.extra.NOW_PLAYING_TEXT");
                if (taskDescription != null && taskDescription.length() != 0) {
                    if (audioService != null && audioService.getState()
                            == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        taskDescription = "";
                    }
                } else {
                    taskDescription = getString(R.string.no_track);
                }
                setTrackTitle(taskDescription);
            } else if (!"com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED".equals(broadcastAction)
                    && "com.ixlerel.dev5820.app645061.broadcast.ERROR".equals(broadcastAction)) {
                // Errors replace the track title, which becomes the only place the message
                // appears.
                String error = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Loaded and expanded playlists replace the local one, get the stored modes, go to the service
     * through setPlaylistFromTarget and refresh the list. Only a loaded list is saved here, since
     * expansion was asked to save itself; a NOT_LOADED answer starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335455_d6340693fa.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(broadcastAction)) {
                // Computed before the swap, so it compares the service's playlist with the old
                // local one; a service with no playlist also counts as playing it.
                boolean currentlyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode nextRepeatMode = getRepeatMode();
                Playlist.ShuffleMode nextShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1585335455_d6340693fa_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = nextRepeatMode;
                    playlist.shuffleMode = nextShuffleMode;

                    setPlaylistFromTarget(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335455_d6340693fa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(broadcastAction)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335455_d6340693fa.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(broadcastAction)) {
                boolean currentlyPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode nextRepeatMode = getRepeatMode();
                Playlist.ShuffleMode nextShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audioplayer_1585335455_d6340693fa_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = nextRepeatMode;
                    playlist.shuffleMode = nextShuffleMode;
                    setPlaylistFromTarget(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
            } else if (!"com.ixlerel.dev5820.app645061.Audioplayer_1585335455_d6340693fa.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(broadcastAction)
                    && "com.ixlerel.dev5820.app645061.Audioplayer_1585335455_d6340693fa.PlaylistManager.broadcast.ERROR"
                    .equals(broadcastAction)) {
                // Only ERROR_EXPANDING acts, by hiding the refresh progress; an unknown status
                // name makes valueOf throw.
                String statusExtra = intent.getStringExtra(
                        "com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            if (!"com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
                "com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR".equals(broadcastAction);
            }
        }
    }

    /**
     * Reconciles the cache entries of each playlist row with the files on disk and with what the
     * service is playing, then redraws the list on the main thread if anything changed. The
     * activity field must be set before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1585335455_d6340693fa activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updateAdapter = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                // With auto cleanup off, cacheFileExists is false in every check below, so pinned
                // entries are unpinned and downloaded ones are reset to NONE.
                final boolean autoCleanupSupported = CachePolicy.isAutoCleanupEnabled();
                final boolean autoQueueSupported = CachePolicy.isAutoQueueEnabled();

                if (activity.audioService != null) {
                    boolean currentlyPlaying =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem = currentlyPlaying ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    /* Synchronize the playlist items with the cache state */
                    int listSize = activity.playlist.size();
                    // Cancellation is checked before each row, so a cancel from onStop ends the
                    // loop early.
                    for (int index = 0; index < listSize && ! isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        final String itemKey = item.uri;
                        boolean currentItemMatches = item.isSameAs(currentItem);

                        if (activity.audioCacheService.containsItem(itemKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
                            // A pinned entry stays pinned only while its file exists; a
                            // downloaded, unpinned entry becomes pinned if its file exists and is
                            // reset to NONE if not.
                            if (cacheItem.pinned) {
                                boolean cacheFileExists = autoCleanupSupported &&
                                        activity.isCachedFilePresent(cacheItem.fileName);

                                if (!cacheFileExists) {
                                    activity.audioCacheService.setItemPinned(itemKey, false);
                                    updateAdapter = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean cacheFileExists = autoCleanupSupported &&
                                        activity.isCachedFilePresent(cacheItem.fileName);
                                if (cacheFileExists) {
                                    activity.audioCacheService.setItemPinned(itemKey, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.State.NONE);
                                }
                                updateAdapter = true;
                            }

                            CacheItem.State itemStatus = cacheItem.state;
                            // With auto queue on, queued downloadable non-live items are queued
                            // again; an entry marked playing or streaming that is not the
                            // service's current item is set to STOPPED.
                            if (autoQueueSupported && itemStatus == CacheItem.State.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((itemStatus == CacheItem.State.PLAYING ||
                                    itemStatus == CacheItem.State.STREAMING) &&
                                    (! currentlyPlaying || ! currentItemMatches)) {
                                activity.audioCacheService.setItemStatus(itemKey, CacheItem.State.STOPPED);
                                updateAdapter = true;
                            }
                        }

                        // The current item is marked STREAMING or PLAYING while playing and PAUSED
                        // while paused; in any other state it is left as it is.
                        if (currentlyPlaying && currentItemMatches) {
                            CacheItem.State itemStatus;
                            if (activity.audioService.isPlaying()) {
                                itemStatus = activity.audioService.isStreaming() ? CacheItem.State.STREAMING :
                                        CacheItem.State.PLAYING;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    itemStatus = CacheItem.State.PAUSED;
                                } else {
                                    continue;
                                }
                            }
                            activity.audioCacheService.setItemStatus(itemKey, itemStatus);
                            updateAdapter = true;
                        }
                    }
                } else {
                    /* Without a connected player only the cached files are checked */
                    int listSize = activity.playlist.size();
                    // Here only file presence is checked, and rows whose entry needs no change
                    // skip the adapter flag.
                    for (int index = 0; index < listSize && ! isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String itemKey = item.uri;
                        if (activity.audioCacheService.containsItem(itemKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
                            if (cacheItem.pinned) {
                                boolean cacheFileExists = autoCleanupSupported &&
                                        activity.isCachedFilePresent(cacheItem.fileName);
                                if (!cacheFileExists) {
                                    activity.audioCacheService.setItemPinned(itemKey, false);
                                } else {
                                    continue;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean cacheFileExists = autoCleanupSupported &&
                                            activity.isCachedFilePresent(cacheItem.fileName);
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemPinned(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.State.NONE);
                                    }
                                } else {
                                    continue;
                                }
                            }

                            updateAdapter = true;
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return updateAdapter;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when a change was recorded and the
         * task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateAdapter = (Boolean) result;
            if (!isCancelled() && updateAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Before Android M no such permission exists, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE reports
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the progress shows at once and nothing is left pending; otherwise
     * progressRunning makes onCreateOptionsMenu show it later.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressRunning = startWhenReady;
    }

    /**
     * Looks the seek bar up again on every call. When this playlist is playing, the bar is
     * enabled, sized to the duration and filled from the service, the title is set if none is
     * shown yet, and the update loop starts while playing; otherwise every control is reset to the
     * stopped state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when the view was dropped, no
                    // text is known, or the title still shows no_track.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while this playlist is still the
                        // one playing; the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into
     * onSaveInstanceState and later checks.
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

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

}
