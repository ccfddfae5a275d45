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
 * Serves as the click listener for its own transport buttons and as the item-click and
 * context-menu listener of the list adapter; refreshList passes this activity in both roles when
 * it creates the adapter.
 */
public class Audioplayer_1585335313_db1418f930 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * Holds the last text that setTrackTitle wrote. It is saved and restored with the instance
     * state and compared with the no_track string to decide whether the title still needs a real
     * track name.
     */
    private String statusText;
    /**
     * True from onServiceConnected until onStop unbinds or the system reports a disconnect;
     * playTrack binds again when it is false.
     */
    private boolean serviceConnected;
    private boolean cacheBound;
    /**
     * Marks a bindService call that has already been made, so onStart does not issue a second bind
     * while the first is still pending; onStop clears it together with serviceConnected.
     */
    private boolean serviceBinding;
    /**
     * Stream address that isNewHtml compares against: a live item whose address equals this value
     * skips the network stream lookup. It is volatile, so a write from another thread becomes
     * visible to the main thread without locking, and it survives recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * When true and no specific autoPlayTrack is set, track 0 is played once both the service and
     * the playlist are available; onServiceConnected or refreshList clears it after acting.
     */
    private boolean autoPlayPending;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager must load
     * or expand; it gates saving in onStop and reloading in onRestart, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu starts the animation once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu; onCreate sets
     * it when the playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallbacks use it to
     * pick the app title.
     */
    int themeIndex;
    private int swatchColor;
    /**
     * Tint for the main controls and text. inactiveColor tints the shuffle and repeat indicators
     * while they are off. Both start from the same value and are replaced by applyThemeColors.
     */
    private int activeColor;
    private int inactiveColor;
    private PlayerType playerType;
    /**
     * Holds the pending sound code (1 ringtone, 2 notification, 3 alarm) while a permission prompt
     * or the system settings screen is open; -1 means nothing is pending.
     */
    private int permissionRequestCode;
    /**
     * Despite its name, this holds the list position of the track waiting to become a sound, set
     * together with permissionRequestCode; -1 means none. Every decline, cancel and result path
     * resets both fields to -1.
     */
    private int pendingRingtoneType;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareInMenu;
    private Toast toast;
    private AudioService audioService;
    private CacheSession serviceBinder;
    private AudioCacheService cacheService;
    private Playlist playlist;
    /**
     * Each receiver is registered with the local broadcast manager in onStart only while its field
     * is null, and onStop unregisters it and nulls the field, so a non-null field means the
     * receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation; onStop cancels it, and its onPostExecute redraws the list
     * only when not cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Refresh menu item whose action view is expanded to show progress; it is null when the menu
     * has not been built yet or the refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    private int initialRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means no specific track. It is cleared after the first autoplay attempt.
     */
    private int autoPlayTrack;
    /**
     * Timer whose tick toggles the current-time label between visible and invisible;
     * startTimeBlink starts it, and the Paused state and onStop stop it.
     */
    private BlinkTimer blinkTask;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity;
     * showTrackInfoDialog and the track-info error and clear paths post their UI work through it.
     */
    private final Handler handler;

    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, saved on recreation and reapplied after the dialog
     * lays out; showTrackInfoDialog resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track-info dialog. onPrepareDialog shows a section only when its string
     * is non-empty, and all of them are carried across recreation through the saved state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is open; it is saved as a
     * Parcelable so a recreated activity can restart the lookup in onPrepareDialog.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info lookup (stream, asset or page fetch). Cancelling dialog 3, destroying the
     * activity or finishing through showTrackInfoDialog clears it.
     */
    TrackInfoTask infoTask;

    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;

    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Self-rescheduling poll that copies the service position into the seek bar and the
     * current-time label once a second.
     */
    private Runnable progressUpdater;

    /**
     * Sets the defaults before onCreate runs: -1 sentinels for the theme, the permission and the
     * autoplay fields, every long-press feature enabled, and the anonymous service connections and
     * runnables bound to this instance.
     */
    public Audioplayer_1585335313_db1418f930() {
        this.themeIndex = -1;
        this.permissionRequestCode = -1;
        this.pendingRingtoneType = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceConnected = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareInMenu = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.initialRotation = -1;
        this.autoPlayTrack = -1;

        // Connection to AudioService. On connect it adopts or hands over the playlist, runs any
        // pending autoplay and refreshes the shuffle and repeat icons.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to ServiceBinder and the service is read from its
                // serviceReference; the steps below still check audioService for null before using
                // it.
                Audioplayer_1585335313_db1418f930.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                Audioplayer_1585335313_db1418f930.this.serviceConnected = true;
                Audioplayer_1585335313_db1418f930.this.updateNowPlayingUi();

                // If the service already sits paused on this playlist, the blink timer is stopped,
                // the same as the Paused broadcast does.
                if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.stop();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty service receives this activity's playlist without starting
                    // playback. Each setPlaylist call in this class is followed by resetting the
                    // service's currentIndex field to 0.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // service does not have a playlist yet
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        // the service already holds this playlist, so use its instance
                        playlist = servicePlaylist;
                        audioService.currentIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the service's instance as well, so list,
                        // activity and service all share one Playlist object and a change of the
                        // current index shows up in the list.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A requested track index wins over the generic autoplay. Both markers are
                    // cleared so the autoplay runs only once, here or in refreshList, whichever
                    // first finds both the playlist and the service.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // The icons follow the stored preference returned by getShuffleMode and
                // getRepeatMode, not whatever mode the service itself reports.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its old reference until onDestroy
                // nulls it.
                Audioplayer_1585335313_db1418f930.this.serviceConnected = false;
            }
        };

        // Connection to AudioCacheService. On connect it switches the service to the shared
        // "audio_cache.dat" file and then asks it to load this screen's own cache file through
        // loadIfNotMarked.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Audioplayer_1585335313_db1418f930.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Audioplayer_1585335313_db1418f930.this.cacheBound = true;
                Audioplayer_1585335313_db1418f930.this.cacheService.switchToFile("audio_cache.dat");
                Audioplayer_1585335313_db1418f930.this.cacheService.loadIfNotMarked("Audioplayer_1585335313_db1418f930_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Disconnect clears the bound flag and the cached session; cacheService itself
                // keeps its reference.
                Audioplayer_1585335313_db1418f930.this.cacheBound = false;
                Audioplayer_1585335313_db1418f930.this.serviceBinder = null;
            }
        };

        // Each tick sets the label's visibility from blinkVisible and then flips the flag, so two
        // ticks make one visible-invisible cycle.
        blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audioplayer_1585335313_db1418f930.this.currentTimeView != null) {
                    Audioplayer_1585335313_db1418f930.this.currentTimeView.setVisibility(Audioplayer_1585335313_db1418f930.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    Audioplayer_1585335313_db1418f930.this.blinkVisible = !Audioplayer_1585335313_db1418f930.this.blinkVisible;
                }
            }
        });

        // Reads the service position in milliseconds; -1 means no position is known, and then the
        // label shows 0:00 instead of a formatted time.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if ((Audioplayer_1585335313_db1418f930.this.audioService != null) && (Audioplayer_1585335313_db1418f930.this.seekBar != null)) {
                    int position = Audioplayer_1585335313_db1418f930.this.audioService.getPosition();

                    if (position != -1) {
                        Audioplayer_1585335313_db1418f930.this.seekBar.setProgress(position);
                        Audioplayer_1585335313_db1418f930.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audioplayer_1585335313_db1418f930.this.seekBar.setProgress(position);
                        Audioplayer_1585335313_db1418f930.this.setCurrentTime("0:00");
                    }

                    // The poll posts itself again one second later only while the service is
                    // playing, so the loop ends on its own after a pause or stop;
                    // updateNowPlayingUi starts it again.
                    if (Audioplayer_1585335313_db1418f930.this.audioService.isPlaying()) {
                        Audioplayer_1585335313_db1418f930.this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. The title is followed by whichever of artist, album and
     * year are non-empty, comma-separated in parentheses, and then the uri if the item has one.
     * Example: title "Song", artist "A", year "1999", no album, uri "u" gives "Song (A, 1999) u".
     * With no title, only the uri is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // With none of the three extras present, the title stands alone with no empty
                // parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";

                    if (hasArtist) {
                        result += artist;

                        if (hasAlbum) {
                            result += ", " + album;

                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                } else {
                    result = title;
                }

                // A space separates the uri from the text before it only when some text exists.
                if (item.hasUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        // The assembled text becomes the format argument of the listening_to string, so a null
        // item still yields that template with an empty argument.
        return getString(R.string.listening_to, result);
    }

    /**
     * The first argument is the menu sound code (1 ringtone, 2 notification, 3 alarm) and the
     * second is the track position; both are stored so a later permission result or settings
     * return can finish the request.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = trackIndex;
        // Storage write permission is checked before any sound is set. The request code passed to
        // requestPermissions is the sound code itself, which onRequestPermissionsResult switches
        // on to choose the RingtoneManager type.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains first;
            // OK requests the permission with the stored code, while Cancel or dismissing forgets
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audioplayer_1585335313_db1418f930.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Permission is already held, so the sound is set at once. Menu codes map to
            // RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM;
            // TYPE_ALARM is 4, which is why the code is translated here rather than passed
            // through.
            switch (ringtoneType) {
                case 1:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clears the pending state right away, since no permission callback will follow on
            // this path.
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through PlaylistManagerReceiver. The age limit is
     * passed through unchanged, in milliseconds.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585335313_db1418f930.PlaylistManager.action.LOAD", null, this, Audioplayer_1585335313_db1418f930_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", "Audioplayer_1585335313_db1418f930_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Finishes a track-info lookup. It clears the task and the pending item, then on the handler's
     * thread swaps progress dialog 3 for info dialog 2 filled from the item and any stream
     * metadata.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismiss drops the managed progress dialog, so
                    // onCreateDialog builds a fresh one next time.
                    removeDialog(3);

                    // Stream stats are shown only for metadata that is neither null nor the very
                    // StreamMetadata.empty() value; the check compares identity.
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String ls = System.getProperty("line.separator");
                        // With a stream description, the title becomes the item title, a blank
                        // line, and the description, using the platform line separator. Example:
                        // "Radio" and "Jazz" give "Radio", an empty line, "Jazz".
                        trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + ls + ls + metadata.getDescription() : item.title;

                        String statusText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenersText = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, metadata.bitrate);
                        // Five lines in order: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners, bitrate.
                        trackInfoShoutcast = statusText + ls + listenersText + ls + peakListenersText + ls + maxListenersText + ls + bitrateText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // sections; the description always comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only SHUFFLE switches to the active tint, and it keeps whatever drawable is already set;
     * SEQUENTIAL and any other mode restore the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, then to the service's, updates the icon,
     * persists the mode and shows an optional toast. Turning shuffle on reorders the playlist;
     * turning it off only changes the mode field here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service playlist holding the same tracks as the activity's is left as it is,
                // and one with other tracks is shuffled on its own. When there is no activity
                // playlist, the service playlist is treated as different and is shuffled.
                boolean hasSameContent = playlist != null ? servicePlaylist.hasSameTracks(playlist) : false;

                if (!hasSameContent) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored as the enum name, which loadShuffleMode parses back with valueOf; commit
                // writes synchronously, so the value is on disk before the toast appears.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable in the active tint, ALL_TRACKS the plain repeat
     * drawable in the active tint, and OFF or any other value the plain drawable in the inactive
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist, each only when present,
     * then updates the icon, stores the mode under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back-press or an outside touch, which neither button sees.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while the service plays this activity's playlist, and exactly
     * one of play and pause is visible. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null address that differs from lastBadHtml; a null address counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending sound and track, then asks for confirmation before opening the system
     * screen that grants this package permission to modify settings. The screen is started with
     * request code 50, which onActivityResult checks; Cancel or dismissing clears the pending
     * state.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        permissionRequestCode = soundType;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" scheme followed by the package name makes the
                                // settings screen open on this app's own entry.
                                intent.setData(Uri.parse("package:" + "com.ixlerel.dev5820.app645061"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Reuses one Toast instance, so a new message replaces the text of the last one instead of
     * queueing another toast; null or empty messages are ignored.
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
     * Hands a freshly loaded playlist to the service while keeping playback position. If the
     * service is on some other playlist that is not this same list, it is left alone. Otherwise
     * the service's current track is located in the new list and made its current index, the
     * playback state is copied, and the new list replaces the service's.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // A service playlist that matches the activity's skips the index mapping; only one
                // that differs but isSameAs the loaded list is remapped.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }

                    // The service's index is kept only if the item at that index is still the
                    // service's current item; otherwise the current item is searched in the loaded
                    // list, first as an item and then by its uri.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = loaded.indexOf(currentItem);

                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one outside the loaded list leaves the loaded list's own
                    // current index unchanged.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }

                // Copying the state lets the list draw the playing or paused marker before the
                // service sends its next state broadcast.
                loaded.playbackState = audioService.getPlaybackState();
            }

            // Reached too when the service holds no playlist at all; then the loaded list is
            // handed over without any remapping.
            audioService.setPlaylist(loaded);
            audioService.currentIndex = 0;
        }
    }

    /**
     * Caches the view lookup; onStop does not clear this cached view.
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Derives the active and inactive tints and applies them to the player controls. An argument
     * of -1 means the active tint comes from the contrast color of the toolbar theme, if that
     * theme resolves; any other value is used as the active tint directly.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            primaryColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (primaryColor != 0) {
                primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeAttrData(this, primaryColor));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }

        // primaryColor is reused as a scratch variable: here it first carries the active tint into
        // inactiveColor and then holds the toolbar theme's resource id.
        primaryColor = activeColor;
        inactiveColor = primaryColor;
        primaryColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        // If no toolbar theme resolves (id 0), the inactive tint stays equal to the active one and
        // the indicators cannot be told apart by color.
        if (primaryColor != 0) {
            inactiveColor = ThemeUtils.blendColor(ThemeUtils.getThemeAttrData(this, primaryColor), activeColor);
        }

        // Play, pause, previous, next, the title and both time labels take the active tint, while
        // the shuffle and repeat indicators take the inactive one until their update methods
        // recolor them.
        ImageView buttonImage = (ImageView)findViewById(R.id.play);

        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)findViewById(R.id.pause);

        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        buttonImage = (ImageView)findViewById(R.id.prev);

        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)findViewById(R.id.next);

        if (buttonImage != null) {
            buttonImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)findViewById(R.id.indicator_shuffle);

        if (buttonImage != null) {
            buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = (ImageView)findViewById(R.id.indicator_repeat);

        if (buttonImage != null) {
            buttonImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Validates and dispatches a request to make one track a system sound. It needs mounted
     * external storage, a playlist and a valid track; live streams are refused, and so is a
     * ringtone on a device without telephony. Success starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setSystemSound(int trackIndex, int soundType) {
        Context context = this;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    // Every failure message takes getSoundTypeName, which accepts only
                    // RingtoneManager types, so soundType here must be such a type and not a menu
                    // code.
                    if (item.type.isLive()) {
                        Toast.makeText(context, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(context, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(context, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(context, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(context, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Marks the track current in the activity's playlist, then, if the adapter has an item at that
     * position and the service is available, hands the playlist to the service and sends it the
     * play action with the track index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Reads recyclerView without a null check, so this must not run before onCreate assigns
        // the view.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.currentIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Drops the cached title view so the next setTrackTitle looks it up again.
            titleView = null;

            // If the service is not bound yet, the same play intent is used to bind it;
            // onServiceConnected then refreshes the UI. Otherwise the UI is refreshed at once.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so the value is kept for the saved
     * state even when the view cannot be found.
     */
    private void setTrackTitle(String s) {
        statusText = s;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Takes RingtoneManager types: TYPE_RINGTONE is 1, TYPE_NOTIFICATION is 2, TYPE_ALARM is 4.
     * Any other value throws, so passing the menu code 3 for an alarm would throw here.
     */
    private String getSoundTypeName(int soundType) {
        String name;

        switch (soundType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * playlist carrying the key, the current modes and this class name is placed in the manager's
     * static slot first, then the EXPAND intent supplies the four array ids, the JSON file name
     * and a save-after-expanding flag, and the refresh animation starts. Completion arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585335313_db1418f930.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1585335313_db1418f930_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audioplayer_1585335313_db1418f930/playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        Playlist newList = builder.build();
        Audioplayer_1585335313_db1418f930_PlaylistManager.setLoadedPlaylist(newList);

        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1585335313_db1418f930_track_files);
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1585335313_db1418f930_track_titles);
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585335313_db1418f930_track_descriptions);
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1585335313_db1418f930_track_types);

        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", "Audioplayer_1585335313_db1418f930_playlist.json");
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use with this activity
     * as its click and menu listener, restores the saved scroll position, and then runs any
     * pending autoplay if the service is available.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1585335313_db1418f930));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playThis = playlist.isSameAs(servicePlaylist);

                // Autoplay only starts when the service is active, or paused on a different
                // playlist; a service paused on this very playlist is left paused. Either way the
                // autoplay markers are consumed.
                if (audioService.isActive() || (audioService.isPaused() && !playThis)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playThis = playlist.isSameAs(servicePlaylist);

                if (audioService.isActive() || (audioService.isPaused() && !playThis)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before clearing autoPlayPending, which
                // is already false in that case.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * The file name is the package plus a fixed "AudioActivity" suffix, not this class name, so
     * any screen using the same name shares the shuffle and repeat preferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.ixlerel.dev5820.app645061." + "AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Since loadRepeatMode falls back to OFF when no key is stored,
     * the playlist, service and OFF fallbacks below only apply when getAudioPreferences yields
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getDefaultRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored preference, then the playlist's mode, then the
     * service default, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getDefaultShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not an exact RepeatMode name,
     * for example after an enum constant is renamed.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Uses the activity-private preferences of getPreferences, which are separate from the shared
     * audio preferences; with no saved value it scrolls to position 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, returned when no row is fully visible, is stored as
     * 0. It also records the playlist's playback state name and current track index, and commits
     * synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int current = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (current == -1) {
                current = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", current);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when this activity's playlist isSameAs the service's; it does not check whether audio
     * is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; before that, writing system settings is covered
     * by the install-time permission, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean allowed;

        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        } else {
            allowed = true;
        }

        return allowed;
    }

    /**
     * Treats a missing TelephonyManager as having a phone, so only a reported PHONE_TYPE_NONE
     * blocks the ringtone option.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // without the refresh action yet, remember to start once the menu is built
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the deferred-start flag, so a
     * later menu build will not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the player strip from the service. When the service holds this playlist, the seek
     * bar range, position, times and title come from the current track and the poll starts if
     * playing; otherwise everything resets to 0:00 with the no_track title. The seek bar is looked
     * up again on each call because onStop drops it.
     */
    private void updateNowPlayingUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the label only when nothing meaningful is shown
                    // yet, so a newer now-playing text from a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // Positions and durations are in milliseconds and -1 means unknown; a duration
                    // of -1 is also passed to setMax above.
                    int position = audioService.getPosition();
                    String s;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }

                    setCurrentTime(s);
                    position = audioService.getDuration();

                    if (position != -1) {
                        s = TimeFormatter.format(position);
                    } else {
                        s = "0:00";
                    }

                    setTotalTime(s);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is attached on each call. Only drags by the user seek, and only
                // while this playlist is current; otherwise the label follows the thumb while the
                // service keeps its own position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not this playlist, or no service: the seek bar is disabled and the list is
                // redrawn so no row keeps a now-playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist reaches the manager through its static slot, since the SAVE intent carries only
     * the file name; the slot has to be set before the service runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585335313_db1418f930.PlaylistManager.action.SAVE", null, this, Audioplayer_1585335313_db1418f930_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", "Audioplayer_1585335313_db1418f930_playlist.json");
        Audioplayer_1585335313_db1418f930_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Forces the label visible at start so the blink cycle always begins from a shown time; it
     * does nothing before the label has been looked up.
     */
    private void startTimeBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as a click on a row without an adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's long-press menu. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track position, which
     * onContextItemSelected reads back. Invalid positions produce an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the feature flag and telephony, matching the check in
            // setSystemSound.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1585335313_db1418f930_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen. If permission was granted and a
     * request is still pending, the request resumes, and it may still stop for the storage
     * permission; otherwise the pending state is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setSoundWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play and pause go to the service as start-service
     * intents; previous and next go to the service only while it plays this playlist, and
     * otherwise just move this playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this playlist to the service first, so pressing play takes
                // over from whatever the service was playing.
                audioService.setPlaylist(playlist);
                audioService.currentIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts from this playlist's current index, or from 0 when there is no playlist.
                intent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored preference, not on the
            // playlist field.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Dispatches long-press actions by group id, with the item id as the track position. An item
     * id of -1 and any unlisted group fall through to the superclass; every other recognized group
     * returns true even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {
            boolean found = true;
            // Groups 1 to 3 set a system sound. Without permission to modify settings, the
            // settings screen is offered first and the request resumes in onActivityResult.
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Group 6 stores the item and opens progress dialog 3; onPrepareDialog starts the
                // matching info lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 4 shares the item text as plain text. buildNowPlayingText always returns
                // the formatted template, so the app-title fallback only covers an empty result
                // from that format.
                case 4:
                    if (shareEnabled) {
                        String text = "";
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                text = buildNowPlayingText(audioItem);

                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppTitle(this, themeIndex));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                // Groups 14 and 15 both start playback of the chosen track.
                case 14:
                case 15:
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is on this playlist and the position is
                // selectable, so they cannot interrupt playback of some other list.
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isSelectable(position)) {
                        this.audioService.currentIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isSelectable(position)) {
                        this.audioService.currentIndex = 0;
                        this.audioService.setAutoStart(false);
                        Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Group 18 rewinds the track to 0 if it belongs to the playing playlist, and sets
                // its cached size to 0 through the cache service when that is bound; the list is
                // redrawn when either happened.
                case 18:
                    boolean updateList = false;
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isSelectable(position)) {
                            this.audioService.currentIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUri(position), 0);
                            }
                            updateList = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(position), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy directly through a bound cache service, or by a
                // DELETE intent when none is bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Group 12 queues a download only for downloadable, non-live items, directly or
                // through a DOWNLOAD intent with autoplay off.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one this action does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Group 11 downloads the track and plays it when done. A PendingIntent for the
                // AudioService play action, carrying the position, playlist id, manager prefix and
                // title, is given to the cache service, or sent through a DOWNLOAD intent with
                // autoplay on.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                            // Extras do not make two PendingIntents different, so the request
                            // codes from RequestCodeGenerator.next are what keep separate pending
                            // plays apart.
                            int notificationId = RequestCodeGenerator.next();

                            Playlist playlistContext = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.ixlerel.dev5820.app645061.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);

                            if (playlistContext != null) {
                                playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_ID", playlistContext.playlistId);
                            }

                            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1585335313_db1418f930_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TITLE", title);
                            }

                            // A pending load intent for this screen's playlist file is nested in
                            // the play intent, so whoever runs it can also reload the playlist.
                            Intent loadIntent = Audioplayer_1585335313_db1418f930_PlaylistManager.createLoadIntent(this, "Audioplayer_1585335313_db1418f930_playlist.json");
                            PendingIntent loadPlaylist = PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_LOAD_INTENT", loadPlaylist);
                            PendingIntent playTrack = PendingIntent.getService(this, notificationId, playIntent, 0);

                            if (playTrack != null) {
                                if (cacheService != null) {
                                    cacheService.downloadItem(audioItem.uri, false, true, playTrack);
                                } else {
                                    Intent intent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY_INTENT", playTrack);
                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                default:
                    found = false;
                    break;
            }

            if (found) {
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the player controls, wires the buttons and the list, restores saved dialog and
     * refresh state, then either starts the playlist manager or builds the playlist directly from
     * resources. Volume keys, the ad banner, the starting rotation and the theme tints are set
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1585335313_db1418f930_activity_title);
        // setInflatedId(View.NO_ID) keeps whatever id the music_controls layout gives its own root
        // instead of overwriting it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn;

        btn = (ImageButton)findViewById(R.id.prev);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.next);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton)findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The list is assumed to be present in audio_main; recyclerView is used without null
        // checks from here on.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppInfo.getThemeIndex(this);
        }
        boolean restoringTrackInfo;
        // Saved state restores the info dialog fields, the status title and the refresh flags. A
        // pending info item counts as restoring track info even when the dialog itself was not
        // showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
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

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // The autoplay index is read only on a fresh start, so a rotation does not replay the
        // requested track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; the pending
        // broadcast will deliver the playlist.
        if (!Audioplayer_1585335313_db1418f930_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585335313_db1418f930_track_types, R.array.Audioplayer_1585335313_db1418f930_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, which is 24 hours (86,400 s × 1000). It drops to
                // 0 when a track-info dialog is shown or being restored.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audioplayer_1585335313_db1418f930/playlist_9";
                builder = builder.setTracks(this,
                        R.array.Audioplayer_1585335313_db1418f930_track_files,
                        R.array.Audioplayer_1585335313_db1418f930_track_titles,
                        R.array.Audioplayer_1585335313_db1418f930_track_descriptions,
                        R.array.Audioplayer_1585335313_db1418f930_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start, because
            // saved state already restored them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585335313_db1418f930_track_types, R.array.Audioplayer_1585335313_db1418f930_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audioplayer_1585335313_db1418f930_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tints from the toolbar theme;
        // onToolbarSwatchReady can apply them again later with a body color.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Id 3 is an indeterminate progress dialog shown while track
     * info loads, and id 2 is the track-info view. Both are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 3: {
                ProgressDialog p = new ProgressDialog(this);
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and forgets the item, so
                // no info dialog pops up afterwards. With no task running, the dialog just closes.
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audioplayer_1585335313_db1418f930.this.infoTask != null) {
                            Audioplayer_1585335313_db1418f930.this.infoTask.cancel(true);
                            Audioplayer_1585335313_db1418f930.this.infoTask = null;
                            Audioplayer_1585335313_db1418f930.this.pendingInfoItem = null;
                            Audioplayer_1585335313_db1418f930.this.removeDialog(3);
                        }
                    }
                });
                dialog = p;
                break;
            }
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its sections; OK and cancel both mark the dialog as no
            // longer shown.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                Audioplayer_1585335313_db1418f930.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audioplayer_1585335313_db1418f930.this.showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins share to the toolbar or removes it, and keeps the refresh
     * item only when the playlist can be refreshed, starting its spinner if a refresh began before
     * the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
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

        // The saved refresh item lets start and stop of the refresh animation reach the action
        // view; it is null whenever the item was removed.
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
        AdHelper.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an active info lookup and drops the service reference so nothing late from the task
     * or the service touches this destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu handling. Refresh saves the scroll position and re-expands the playlist, the
     * repeat items need a playlist, and share and stop act on the service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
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
            case R.id.share:
                String sendText = "";
                // Sharing prefers the service's current track: its title inside the listening_to
                // template, then its uri after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        sendText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasUri()) {
                        if (sendText.length() > 0) {
                            sendText = sendText + " ";
                        }
                        sendText = sendText + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    sendText = buildNowPlayingText(audioItem);
                }
                if (sendText.length() == 0) {
                    sendText = getString(R.string.listening_to, AppInfo.getAppTitle(this, themeIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and playback marker are saved on each pause, so restoreListPosition can
     * return to them.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * Fills a managed dialog just before it shows. For dialog 2 each section appears only with
     * text; for dialog 3 it starts the right lookup for the pending item, or clears the info state
     * if there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView itext = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (itext != null) {
                    // An empty or missing title falls back to the track_has_no_title string, so
                    // the title section is always shown.
                    itext.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, stream stats and description each follow the same pattern:
                // heading, divider line and text are shown together when the value is non-empty,
                // and all three are hidden otherwise.
                View iheading = trackInfoView.findViewById(R.id.artist_heading);
                View iline = trackInfoView.findViewById(R.id.artist_line);
                itext = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (iheading != null) {
                        iheading.setVisibility(View.VISIBLE);
                    }
                    if (iline != null) {
                        iline.setVisibility(View.VISIBLE);
                    }
                    if (itext != null) {
                        itext.setText(trackInfoArtist);
                        itext.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iheading != null) {
                        iheading.setVisibility(View.GONE);
                    }
                    if (iline != null) {
                        iline.setVisibility(View.GONE);
                    }
                    if (itext != null) {
                        itext.setVisibility(View.GONE);
                    }
                }

                iheading = trackInfoView.findViewById(R.id.album_heading);
                iline = trackInfoView.findViewById(R.id.album_line);
                itext = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (iheading != null) {
                        iheading.setVisibility(View.VISIBLE);
                    }
                    if (iline != null) {
                        iline.setVisibility(View.VISIBLE);
                    }
                    if (itext != null) {
                        itext.setText(trackInfoAlbum);
                        itext.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iheading != null) {
                        iheading.setVisibility(View.GONE);
                    }
                    if (iline != null) {
                        iline.setVisibility(View.GONE);
                    }
                    if (itext != null) {
                        itext.setVisibility(View.GONE);
                    }
                }

                iheading = trackInfoView.findViewById(R.id.year_heading);
                iline = trackInfoView.findViewById(R.id.year_line);
                itext = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (iheading != null) {
                        iheading.setVisibility(View.VISIBLE);
                    }
                    if (iline != null) {
                        iline.setVisibility(View.VISIBLE);
                    }
                    if (itext != null) {
                        itext.setText(trackInfoYear);
                        itext.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iheading != null) {
                        iheading.setVisibility(View.GONE);
                    }
                    if (iline != null) {
                        iline.setVisibility(View.GONE);
                    }
                    if (itext != null) {
                        itext.setVisibility(View.GONE);
                    }
                }

                iheading = trackInfoView.findViewById(R.id.shoutcast_heading);
                iline = trackInfoView.findViewById(R.id.shoutcast_line);
                itext = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (iheading != null) {
                        iheading.setVisibility(View.VISIBLE);
                    }
                    if (iline != null) {
                        iline.setVisibility(View.VISIBLE);
                    }
                    if (itext != null) {
                        itext.setText(trackInfoShoutcast);
                        itext.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (iheading != null) {
                        iheading.setVisibility(View.GONE);
                    }
                    if (iline != null) {
                        iline.setVisibility(View.GONE);
                    }
                    if (itext != null) {
                        itext.setVisibility(View.GONE);
                    }
                }
                iheading = trackInfoView.findViewById(R.id.description_heading);
                iline = trackInfoView.findViewById(R.id.description_line);
                itext = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (iheading != null) {
                        iheading.setVisibility(View.VISIBLE);
                    }
                    if (iline != null) {
                        iline.setVisibility(View.VISIBLE);
                    }
                    if (itext != null) {
                        itext.setText(trackInfoDescription);
                        itext.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a posted runnable so it runs after the
                        // dialog has laid out its text; an earlier scrollTo would find nothing to
                        // scroll.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (iheading != null) {
                        iheading.setVisibility(View.GONE);
                    }
                    if (iline != null) {
                        iline.setVisibility(View.GONE);
                    }
                    if (itext != null) {
                        itext.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live items whose address isNewHtml accepts start a stream lookup; a live item with
            // the last bad address goes straight to a dialog with empty metadata.
            final AudioItem pendingItem = pendingInfoItem;
            if (pendingItem != null) {
                boolean isEmpty;
                if (pendingItem.type.isLive()) {
                    isEmpty = isNewHtml(pendingItem.uri);
                    if (isEmpty) {
                        pendingInfoItem = pendingItem;
                        StreamInfoCallback callback = new StreamInfoCallback(this, pendingItem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    // Passing StreamMetadata.empty() makes showTrackInfoDialog skip the stream
                    // stats block.
                    showTrackInfoDialog(pendingItem,
                            StreamMetadata.empty());
                    return;
                }
                pendingInfoItem = pendingItem;
                TrackInfoLoadCallback callback = new TrackInfoLoadCallback(this, pendingItem);
                // Assets are read from the APK; the uri is prefixed with the playlist folder when
                // there is one. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String uri = pendingItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(uri);
                        assetTask.execute(new AssetFileDescriptor[] { afd });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;

                        if (handler != null) {
                            handler.post(new InfoErrorRunnable(this, pendingItem));
                        }
                    }
                } else {
                    // Anything else is fetched by uri on a background task, with the same callback
                    // as the asset path.
                    HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                    infoTask = fetchTask;
                    fetchTask.execute(new String[] { pendingItem.uri });
                }
                return;
            }

            // Dialog 3 with no pending item, for example after the state was cleared, posts a
            // runnable that clears the info display.
            if (handler != null) {
                handler.post(new ClearInfoRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat preferences each time
     * the menu is about to show; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);

        if (shuffleMode != null) {
            SubMenu sub = shuffleMode.getSubMenu();

            if (sub != null) {
                Playlist.ShuffleMode thisMode = getShuffleMode();
                int itemId = thisMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);

        if (repeatMode != null) {
            SubMenu sub = repeatMode.getSubMenu();

            if (sub != null) {
                Playlist.RepeatMode thisMode = getRepeatMode();
                int itemId;

                switch (thisMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = sub.findItem(itemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound codes from setSoundWithPermission, and
     * pendingRingtoneType still holds the track position. A grant sets the sound with the matching
     * RingtoneManager type; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is dropped after any result, granted or not, including codes passed
        // to the superclass.
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Coming back to a stopped screen: an expanded playlist is expanded again, and a saved one is
     * reloaded if younger than 24 hours (86400000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audioplayer_1585335313_db1418f930_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    /**
     * Flags that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state. The keys must match those read in onCreate exactly,
     * including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog view, so the description reopens where
        // the user left it.
        if (showingTrackInfo && trackInfoView != null) {
            View s = trackInfoView.findViewById(R.id.scrollview);
            if (s != null) {
                trackInfoScrollY = s.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent unless already bound or binding, registers the
     * service, ringtone and playlist receivers if not yet registered, then refreshes the player
     * strip from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected finishes the setup
        // asynchronously.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.ixlerel.dev5820.app645061.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver listens for state, now-playing text, position, track-change and
        // error broadcasts; all of them are local to this app.
        if (audioServiceReceiver == null) {
            IntentFilter i = new IntentFilter("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED");
            i.addAction("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED");
            i.addAction("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED");
            i.addAction("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED");
            i.addAction("com.ixlerel.dev5820.app645061.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, i);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter i = new IntentFilter("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET");
            i.addAction("com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, i);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter i = new IntentFilter("com.ixlerel.dev5820.app645061.Audioplayer_1585335313_db1418f930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            i.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335313_db1418f930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335313_db1418f930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335313_db1418f930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            i.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335313_db1418f930.PlaylistManager.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, i);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds, unregisters every receiver and stops the blink and refresh
     * animations.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while the manager is busy keeps two writes to the same JSON file from
        // overlapping.
        if (playlistExpandable && !Audioplayer_1585335313_db1418f930_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when connected; a bind still pending keeps serviceBinding set.
        if (serviceConnected) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        titleView = null;
        seekBar = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        stopRefreshAnimation();
    }

    /**
     * A title color other than -1 colors the controls background; the body color is passed on to
     * applyThemeColors, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            swatchColor = titleColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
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

    /**
     * Mirrors service broadcasts in the UI, but only while the service holds this activity's
     * playlist. Each handled state change ends by redrawing the list so the row markers follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                // only react while the service holds this activity's playlist
                return;
            }

            if ("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                // valueOf requires the extra to be a PlaybackState name; a missing or unknown name
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // time to 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        startTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        startTimeBlink();
                        break;
                    // Paused swaps to the play button and stops the blink timer.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }

                        break;
                    // Stopped resets the seek bar and time, restarts the blink and blanks the
                    // title, unless the title is already no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTimeBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    s = "";
                }

                setTrackTitle(s);
            } else if (!"com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev5820.app645061.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; the message replaces the title, and
                // TRACK_CHANGED is received without any action.
                String error = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.ERROR_MESSAGE");

                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles this playlist's cache records with the files on disk and with the service's
     * playback in the background, and redraws the list when anything changed. The activity field
     * must be set before execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audioplayer_1585335313_db1418f930 activity;

        private CacheSyncTask() {
        }

        /**
         * Walks every track and stops early when cancelled. Only tracks the cache service knows
         * are reconciled; the current track additionally gets its playback state written back.
         */
        @Override
        protected final Object doInBackground(Object[] x) {
            boolean changed = false;
            Playlist local = activity.playlist;

            if (local != null && activity.cacheService != null) {
                boolean isAutoCacheAllowed = CachePolicy.isAutoCacheAllowed();
                boolean isDownloadAllowed = CachePolicy.isDownloadAllowed();
                // With a service, the playback-state fixes below also run; without one, only the
                // pinned and downloaded records are checked.
                if (activity.audioService != null) {
                    boolean localCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // host is the service's current item only when the service plays this
                    // playlist; otherwise AudioItem.empty() stands in so no row counts as current.
                    AudioItem host = localCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isCurrentTrack(host);
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean pinnedAndReadable = true;
                                // A pinned record stays pinned only if auto-caching is allowed and
                                // its cached file exists; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    if (isAutoCacheAllowed) {
                                        boolean exists;
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                            if (file.exists()) {
                                                exists = true;
                                            } else {
                                                exists = false;
                                            }
                                        } else {
                                            exists = false;
                                        }
                                        pinnedAndReadable = exists;
                                    } else {
                                        pinnedAndReadable = false;
                                    }
                                    if (!pinnedAndReadable) {
                                        activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.cacheState == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadedAndReadable;
                                    if (isAutoCacheAllowed && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                        if (file.exists()) {
                                            downloadedAndReadable = true;
                                        } else {
                                            downloadedAndReadable = false;
                                        }
                                    } else {
                                        downloadedAndReadable = false;
                                    }
                                    if (downloadedAndReadable) {
                                        activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here is the one fetched at the top of the loop,
                                // before any change this pass made.
                                CacheItem.CacheState cacheState = cacheItem.cacheState;
                                if (isDownloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!localCurrent || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record is set to STREAMING or PLAYING while
                            // audio plays, or to PAUSED; a stopped service leaves it as is.
                            if (localCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only file checks run, in the same way as above; a pinned
                    // record whose file still exists is left untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean pinnedAndReadable = true;
                                if (!cacheItem.pinned) {
                                    if (cacheItem.cacheState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloadedAndReadable;
                                        if (!isAutoCacheAllowed) {
                                            downloadedAndReadable = false;
                                        } else if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                            downloadedAndReadable = file.exists();
                                        } else {
                                            downloadedAndReadable = false;
                                        }
                                        if (downloadedAndReadable) {
                                            activity.cacheService.setItemPinned(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                } else {
                                    if (isAutoCacheAllowed) {
                                        boolean exists;
                                        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.cacheService.getCachedPath(cacheItem.fileName));
                                            exists = file.exists();
                                        } else {
                                            exists = false;
                                        }
                                        pinnedAndReadable = exists;
                                    } else {
                                        pinnedAndReadable = false;
                                    }
                                    if (pinnedAndReadable) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The Boolean result triggers one list redraw when anything changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object changed) {
            Boolean changedResult = (Boolean)changed;
            if (!isCancelled()) {
                if (changedResult && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist is installed with the
     * stored modes and passed to the service; a missing saved playlist triggers an expansion; an
     * expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335313_db1418f930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or holds the one this activity is replacing.
                boolean currentPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in a static slot; null means nothing to install
                // and the broadcast is ignored.
                Playlist listData = Audioplayer_1585335313_db1418f930_PlaylistManager.getLoadedPlaylist();

                if (listData != null) {
                    playlist = listData;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track in the new list. Only
                    // afterwards is the list redrawn, and the playlist is saved again so the file
                    // holds the applied modes.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // If the service was on the old list or had none, it now takes the new
                    // instance, so both keep sharing one playlist.
                    if (currentPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }

                    updateNowPlayingUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                    }
                }
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335313_db1418f930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335313_db1418f930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist listData = Audioplayer_1585335313_db1418f930_PlaylistManager.getLoadedPlaylist();

                if (listData != null) {
                    playlist = listData;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (currentPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.currentIndex = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.ixlerel.dev5820.app645061.Audioplayer_1585335313_db1418f930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev5820.app645061.Audioplayer_1585335313_db1418f930.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING acts, by stopping
                // the spinner, since a failed expansion would otherwise leave it running.
                String s = intent.getStringExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS");

                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
