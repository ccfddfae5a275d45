/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, a seek bar and elapsed/total time labels, and drives playback through a bound
 * AudioService. onStart binds to the service and registers three local broadcast receivers
 * (service state, ringtone setter, playlist manager); onStop saves, unbinds and unregisters them,
 * so each visible period has one set. The playlist is either built at once from resource arrays
 * or, when expandable, loaded or expanded by a playlist manager service whose broadcasts replace
 * the playlist field and merge it into the service. Row context menus set tracks as ringtone,
 * notification or alarm through a two-step permission flow, share text, fetch track info for a
 * dialog on background tasks, and manage cached downloads. Shuffle and repeat modes persist in
 * shared preferences and are read back on every query.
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

public class Audioplayer_1585335415_adb0415f9c extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids for showDialog. The track info dialog displays the collected fields; the
     * loading dialog is the progress spinner whose onPrepareDialog step starts the background
     * fetch that later opens the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_AUDIOADDO_LOADING = 3;

    private static boolean autoStart = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * App theme id, looked up on first creation.
     */
    int appTheme = -1;

    /**
     * Path of the last live stream whose metadata fetch reported an error. isNewHtml compares
     * against it so the loading dialog does not fetch that stream again, and it survives
     * recreation under the "LastBad7Html" bundle key. It is volatile, so a write from one thread
     * is visible to reads on another.
     */
    private volatile String lastBadHtml;

    /**
     * Writing permission request codes.
     */
    private static final int AUDIOADDO_PERMISSION_RINGTONE = 1;
    /**
     * Request codes 1 to 3 are passed to requestPermissions and read back in
     * onRequestPermissionsResult and setSoundWithPermission to choose the RingtoneManager type;
     * they hold the same values as the RINGTONE, NOTIFICATION and ALARM menu group ids.
     */
    private static final int AUDIOADDO_PERMISSION_NOTIFICATION = 2;
    private static final int AUDIOADDO_PERMISSION_ALARM = 3;
    /**
     * Activity result code for the system write-settings screen; onActivityResult resumes the
     * pending sound request when it comes back with this code.
     */
    private static final int AUDIOADDO_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Pending writing permission request. Used if we have to request permission
     * at runtime.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index paired with pendingPermissionRequest; -1 in both means nothing is waiting. The
     * two are set together before any dialog or permission request and cleared together on
     * decline, cancel, denial or completion, so the asynchronous callbacks know which track and
     * sound type to apply.
     */
    private int pendingTrackIndex = -1;


    /**
     * Overwritten from PodcastPreferences in each onStart; the STREAM value only holds before the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Looked up lazily by setCurrentTime and setTotalTime, so they work before and after the
     * controls are found.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * One Toast reused by showToast, so a fast series of mode changes replaces the text rather
     * than queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Tint and text color of the music controls.
     */
    private int accentColor = -536870913;

    /**
     * Tint of the shuffle and repeat indicators.
     */
    private int toolbarColor = -536870913;


    /**
     * Re-found on each updatePlayerUi call and set to null in onStop, so receivers and the
     * progress runnable skip seek updates while stopped.
     */
    private SeekBar seekBar;
    /**
     * True between onServiceConnected and onStop's unbind; onServiceDisconnected also clears it.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued and cleared only in onStop after an unbind, so onStart does
     * not issue a second bind while one is in flight.
     */
    private boolean bindPending = false;

    /**
     * Play and pause share one slot: updatePlayPauseButtons makes exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list this screen shows. It is replaced by playlist manager broadcasts and may become the
     * very instance held by the service after onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;

    /**
     * Cleared by playTrack and onStop; updatePlayerUi treats a null here as a sign the title needs
     * refreshing from the service.
     */
    private TextView titleView;

    /**
     * Audioplayer service reference.
     */
    private AudioService audioService;

    /**
     * Audioplayer service intent receiver. Receives AudioService
     * intent broadcasts.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Sound setting (ringtone, notification, alarm) intent receiver.
     * Receives ringtone setter service intent broadcasts.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Audio Cache service reference.
     */
    private AudioCacheService audioCacheService;

    /**
     * Playlist manager intent receiver. Receives PlaylistManager intent
     * broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Tracks the cache service binding; audioCacheService itself is what the other methods test
     * before using the cache.
     */
    private boolean cacheBound;

    /**
     * Obtained in onCreate; all receivers here register through it, so they only see broadcasts
     * sent within this app process.
     */
    private LocalBroadcastManager broadcastManager;


    // -------------------------------------------------------------------------
    // Instance variables
    // -------------------------------------------------------------------------

    /**
     * Which context menu and share actions are enabled.
     */
    private boolean ringtoneEnabled = true;
    /**
     * These four flags gate both which rows populateRowMenu adds and whether onContextItemSelected
     * acts on the chosen group.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the toolbar share item is forced to always show with its icon; when false
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;

    /**
     * Visibility toggle for the blinking time display.
     */
    private boolean titleBlinkOn = false;

    /**
     * Created with the activity on the main thread; fetch callbacks post through it so dialog work
     * runs on that thread.
     */
    private final Handler handler = new Handler();


    /**
     * Rotation of the default display captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track to start playing automatically, taken from the launching intent.
     */
    private int autoPlayTrack = -1;

    // Track info dialog data
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description area in the info dialog, captured in onSaveInstanceState
     * and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Root view of the info dialog, kept from onCreateDialog so onPrepareDialog and
     * onSaveInstanceState can reach its children.
     */
    private View trackInfoView;
    /**
     * The trackInfo* strings are filled by showTrackInfo, saved and restored through the bundle,
     * and read by onPrepareDialog to decide which sections to show.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null while the loading dialog is up. Saved as
     * "GettingTrackInfo", and its presence on restore counts as restoring track info.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, kept so the loading dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True when the resource arrays describe a playlist the manager must expand; it enables saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks the service-connect and refreshList paths to start track 0; onCreate sets it false and
     * both paths reset it after use.
     */
    private boolean startFromFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh button represents the refresh action in the action bar at
     * the top of the screen. It is removed from the options menu in
     * onCreateOptionsMenu() if no refresh action is needed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flag indicates that we want the refresh action to show a wait spinner as
     * soon as it has been initialized.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle and compared with the "no track" placeholder.
     */
    private String statusText;
    /**
     * Dark swatch color last applied to the controls background.
     */
    private int swatchColor;

    private CacheSession cacheRequest;
    private CacheSyncTask cacheTask;

    /**
     * Binding callbacks for the audio service. On connect it shares a playlist with the service,
     * applies any pending auto-play request and syncs the UI and mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef; later code still tests
            // audioService for null before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the player screen to show the current state.
            updatePlayerUi();

            // Playback is paused on this playlist, so the time label should stay steady rather
            // than blink.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // Stop blinking for paused state.
                if (titleBlinker != null)
                {
                    titleBlinker.stop();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // The service already holds a matching non-empty list: this activity adopts
                    // the service's instance so both sides share current index and status, and the
                    // adapter is pointed at it.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The playlistIndex reset and setAutoPlay(false) pair recurs wherever the
                        // playlist is handed to the service.
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The playlist hosted by this activity is yet to be
                    // set in the service.
                    audioService.setPlaylist(playlist);
                    audioService.playlistIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An AutoPlayTrack index from the launching intent wins over startFromFirst; both
                // are consumed here so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    startFromFirst = false;
                }
                else if (startFromFirst)
                {
                    playTrack(0);

                    startFromFirst = false;
                }
            }

            // Icons follow the persisted modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // audioService is left set here; onDestroy is what drops the reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the Audio Cache service interface object.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache service is switched to the shared "audio_cache.dat" file, then the
            // per-activity cache file is loaded unless already marked.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadIfNotMarked("Audioplayer_1585335415_adb0415f9c_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A cache session cannot outlive the connection, so it is dropped with it.
            cacheRequest = null;
        }
    };

    /**
     * Blinks the current time display.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick shows the label if titleBlinkOn is set and hides it otherwise, then
                // flips the flag, so successive ticks alternate visible and invisible.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Runs on the seek bar's message queue. It reschedules itself after 1000 ms only while
            // the service reports playing, so pausing or stopping ends the loop on its next tick.
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has no position yet; the label then reads
                // 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };


    // -------------------------------------------------------------------------
    // Helper methods
    // -------------------------------------------------------------------------

    /**
     * Format a track item title to show the extended data (Album, Artist, Year)
     * in parentheses.
     * <p/>
     * Example: For "The Fabulous Trains" by "Waylon Jennings" from the album
     * "Honky Tonk Heroes" released in 1973, the format would be:
     * <pre>
     *     The Fabulous Trains (Honky Tonk Heroes, Waylon Jennings, 1973)
     * </pre>
     *
     * @param item The audio item represented by the row.
     * @return The title to display in the row.
     */
    private String formatNowPlaying(AudioItem item)
    {
        // Stays empty for a null item, so the result is the listening_to text with an empty
        // argument.
        String message = "";

        if (item != null)
        {
            message = item.title;
            // With a title, the non-empty album, artist and year are appended in that order in
            // parentheses, comma-separated. Example: title "Song", empty album, artist "Band",
            // year "2001" gives "Song (Band, 2001)"; all three empty adds nothing.
            if (message != null && message.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear)
                {
                    message += " (";
                    if (hasAlbum)
                    {
                        message += album;
                        if (hasArtist)
                        {
                            message += ", " + artist;
                        }
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        message += artist;
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        message += year;
                    }
                    message += ")";
                }

                // Items flagged includePath get their path appended after a space, so the example
                // becomes "Song (Band, 2001) " followed by the path.
                if (item.includePath())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += item.path;
                }
            }
            else
            {
                // No title: the path alone is used, or an empty string when the path is null or
                // empty; the extras and includePath are not consulted in this branch.
                message = item.path;
                if (message != null && message.length() > 0)
                {
                    message = item.path;
                }
                else
                {
                    message = "";
                }
            }
        }

        // Every return passes through the listening_to format resource.
        return getString(R.string.listening_to, message);
    }

    /**
     * Set a sound with permission handling. First, if we do not have permission
     * to write to external storage, it requests it. When we have permission it
     * sets the sound.
     *
     * @param requestCode The permission request code of the sound type.
     * @param trackId     The index of the track in the playlist.
     */
    private void setSoundWithPermission(int requestCode, int trackId)
    {
        // The request is recorded before the check because the storage permission result arrives
        // later in onRequestPermissionsResult, which needs the sound type and track.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackId;
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // The platform asks for an explanation first, so a confirm dialog runs before the
            // system permission prompt; positive requests the permission with the pending code,
            // any other button or cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1585335415_adb0415f9c.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed: the system prompt opens directly with the sound type's
                // code, answered in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Storage permission is already held, so the sound is set at once. Codes 1, 2 and 3
            // map to ringtone, notification and alarm; any other code does nothing but still
            // clears the pending state below.
            switch (requestCode)
            {
                case AUDIOADDO_PERMISSION_RINGTONE:
                {
                    setRingtoneFromItem(
                            trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case AUDIOADDO_PERMISSION_NOTIFICATION:
                {
                    setRingtoneFromItem(
                            trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case AUDIOADDO_PERMISSION_ALARM:
                {
                    setRingtoneFromItem(
                            trackId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Use the Playlist Manager to load the playlist.
     */
    private void loadPlaylist(long maxAge)
    {
        // invoke playlist loading service
        Intent loadIntent = new Intent(
                "com.ixlerel.dev5820.app645061.Audioplayer_1585335415_adb0415f9c.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1585335415_adb0415f9c_PlaylistManager.class);
        // The manager reads the playlist from this JSON file; the result comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        loadIntent.putExtra(
                "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585335415_adb0415f9c_playlist.json");
        // Maximum age in milliseconds: onCreate and onRestart pass 86400000 (24 hours), and
        // onCreate passes 0 while restoring the info dialog.
        loadIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Called from the fetch callbacks once the stream metadata is known, or with null for non-live
     * items. It fills the dialog fields on the main thread and swaps the loading dialog for the
     * info dialog.
     */
    private void showTrackInfo(final AudioItem target, final StreamMetadata metadata)
    {
        // Clearing these right away marks the fetch as finished, so the loading dialog's cancel
        // listener and onSaveInstanceState no longer see it as outstanding.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(
                    new Runnable()
                    {
                        public void run()
                        {
                            // removeDialog discards the loading dialog so the next showDialog for
                            // it builds a fresh one and runs onPrepareDialog again.
                            removeDialog(DIALOG_AUDIOADDO_LOADING);
                            String lineBreak =
                                    System.getProperty("line.separator") + System.getProperty("line.separator");
                            String status = "";
                            // Metadata only counts when it is neither null nor the
                            // StreamMetadata.empty() instance; otherwise the dialog shows just the
                            // item title and no status section.
                            if (metadata != null && metadata != StreamMetadata.empty())
                            {
                                trackInfoTitle = target.title;
                                // With a stream name, the title gains a blank-line break and the
                                // name, for example "Radio" then an empty line then "Evening
                                // Show".
                                if (metadata.getName().length() > 0)
                                {
                                    trackInfoTitle += lineBreak + metadata.getName();
                                }
                                // Status text is five lines: online or offline, current and total
                                // listeners, peak, maximum and bitrate, each filled by a format
                                // resource.
                                status = getString(metadata.online != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        System.getProperty("line.separator");
                                status +=
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.totalListeners) +
                                                System.getProperty("line.separator");
                                status +=
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                                System.getProperty("line.separator");
                                status +=
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                                System.getProperty("line.separator");
                                status +=
                                        getString(R.string.metadata_bitrate, metadata.bitrate);

                            }
                            else
                            {
                                trackInfoTitle = target.title;
                                status = "";
                            }

                            trackInfoShoutcast = status;
                            // Artist, album and year are set to empty strings, so onPrepareDialog
                            // hides those three sections in this dialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";

                            trackInfoDescription = target.description;

                            // Reset the scroll position in the view.
                            trackInfoScrollY = 0;

                            // The flag must be set before showDialog, because onPrepareDialog only
                            // fills the view while showingTrackInfo is true.
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                            isNewHtml(target.path);
                        }
                    }
            );
        }
    }

    /**
     * Update the shuffle icon to the state indicated by the mode parameter.
     *
     * @param mode The new shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // SHUFFLE tints the button with the accent color and keeps its drawable; SEQUENTIAL or any
        // other mode reloads the plain shuffle drawable and tints it with the toolbar color.
        int tintColor;
        boolean setListIcon = true;
        ImageButton btn = (ImageButton) this.findViewById(
                R.id.indicator_shuffle);
        if (btn != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                {
                    tintColor = accentColor;
                    setListIcon = false;
                    break;
                }
                case SEQUENTIAL:
                default:
                {
                    tintColor = toolbarColor;
                    break;
                }
            }
            if (setListIcon)
            {
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
            else
            {
                btn.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's, updates the icon,
     * persists the mode and shows an optional toast; menu paths pass null, so they stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist curPlaylist;

        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the list immediately through shuffle(); SEQUENTIAL
            // only records the mode here.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        curPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (curPlaylist != null)
        {
            curPlaylist.shuffleMode = mode;
            // Shuffle the service's playlist only if it is not the one
            // already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist == null || !curPlaylist.matches(playlist)))
                {
                    curPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name under "PLAYLIST_MODE"; loadSavedShuffleMode parses it
                // back with valueOf. commit writes synchronously, so the next getShuffleMode
                // already sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Update the repeat icon to the state indicated by the mode parameter.
     *
     * @param mode The new repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // OFF and unknown modes show the repeat drawable in the toolbar color; ONE_TRACK shows the
        // repeat-one drawable in the accent color; ALL_TRACKS shows the repeat drawable in the
        // accent color.
        int tintColor;
        ImageView iv = (ImageView) this.findViewById(
                R.id.indicator_repeat);
        if (iv != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = toolbarColor;
                    break;
                }
                case ONE_TRACK:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    tintColor = accentColor;
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getThemeColor(this,
                            R.attr.colorPrimary));
                    break;
                }
                default:
                {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = toolbarColor;
                    break;
                }
            }
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same steps as setShuffleMode for the repeat mode: service, playlist, icon, "REPEAT_MODE"
     * preference and optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by whichButton; dismissing by back
     * or outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The play button shows unless the service is playing this very playlist. Example: the
        // service is playing a list from another screen, so playing is true but this playlist
        // differs, and play is shown.
        boolean show_play_button = !playing || !isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (!show_play_button)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (!show_play_button)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Is there a cached copy of the file at the given url?
     */
    private boolean hasCachedFile(String url)
    {
        // Needs the cache service bound; an unbound service, null or empty url gives false without
        // touching the file system.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getCachedPath(url)).exists();
    }

    private boolean isNewHtml(String html)
    {
        // True for any non-null path other than the last failed one. Example: lastBadHtml "a",
        // path "a" gives false; path "b" gives true; a null path gives false.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step for sound types on systems that require write-settings access: records the
     * request and, on OK, opens the system screen for this package; the result returns to
     * onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackId)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(
                            DialogInterface dialog,
                            int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.ixlerel.dev5820.app645061"));
                                startActivityForResult(intent, AUDIOADDO_PERMISSION_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created once with empty text and reused, so each call only swaps the text and shows
            // it again.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means derive the accent from the toolbar theme's primary color; if that theme
     * attribute resolves to 0, accentColor keeps its previous value. toolbarColor starts as the
     * accent and is derived from the theme when one is found.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (themeId != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
            }
        }
        else
        {
            accentColor = color;
        }

        toolbarColor = accentColor;
        int themeId = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (themeId != 0)
        {
            toolbarColor = ThemeUtils.deriveColor(ThemeUtils.getThemeStyle(this, themeId), accentColor);
        }

        // Playback buttons, the title and both time labels use the accent; the shuffle and repeat
        // indicators use toolbarColor, which updateShuffleIcon and updateRepeatIcon later override
        // per mode.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tview = (TextView) findViewById(R.id.track_title);
        if (tview != null)
        {
            tview.setTextColor(accentColor);
        }

        tview = (TextView) findViewById(R.id.time_current);
        if (tview != null)
        {
            tview.setTextColor(accentColor);
        }

        ImageView iview = (ImageView) findViewById(R.id.prev);
        if (iview != null)
        {
            iview.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN);
        }

        iview = (ImageView) findViewById(R.id.next);
        if (iview != null)
        {
            iview.setColorFilter(
                    accentColor, PorterDuff.Mode.SRC_IN);
        }

        iview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iview != null)
        {
            iview.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        iview = (ImageView) findViewById(R.id.indicator_repeat);
        if (iview != null)
        {
            iview.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        tview = (TextView) findViewById(R.id.time_total);
        if (tview != null)
        {
            tview.setTextColor(accentColor);
        }
    }

    /**
     * Start the service that sets the given track as ringtone, notification
     * or alarm sound.
     *
     * @param trackId The index of the track in the playlist.
     * @param type    The RingtoneManager sound type.
     */
    private void setRingtoneFromItem(int trackId, int type)
    {
        // Checks run in order: storage mounted, playlist present, valid index, item not live, and
        // a phone for ringtones. Each failure shows a long toast and returns; success hands the
        // work to SetRingtoneService, whose outcome is broadcast to SetRingtoneReceiver.
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                // An index the playlist rejects leaves item null, which reports the
                // could-not-get-item error below.
                if (playlist.isValidIndex(trackId))
                {
                    item = playlist.getItem(trackId);
                }
                if (item != null)
                {
                    // can't set live streams as ringtones
                    if (item.type.isLive())
                    {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // ringtones need a phone
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start intent service
                    Intent rintent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item itself, the playlist's folder and the
                    // RingtoneManager type.
                    rintent.putExtra(
                            "com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_ITEM", item);
                    rintent.putExtra(
                            "com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    rintent.putExtra(
                            "com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(rintent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the playlist cursor, hands the playlist to the service and starts it with the track
     * index. The cursor moves even when it then returns early because the adapter has no such row
     * or the service is not connected; recyclerView must already exist.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem track = null;

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            track = (AudioItem) adapter.getItem(index);
        }

        if (track == null || audioService == null)
        {
            return;
        }

        // The service always plays from this activity's list after a selection, replacing whatever
        // list it held.
        audioService.setPlaylist(playlist);
        audioService.playlistIndex = 0;
        audioService.setAutoPlay(false);

        // invoke audio service
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", index);

        // Sent with startService rather than only through the binding, so playback continues after
        // onStop unbinds.
        startService(playIntent);

        // Forces the next title update to look the view up again.
        titleView = null;

        // Not bound yet: bind with the same intent and let onServiceConnected refresh the UI;
        // otherwise refresh now.
        if (!serviceBound)
        {
            bindPending = true;
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updatePlayerUi();
        }

    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    private static String getAnalyticsEvent()
    {
        final String event = "Audio";
        // Lowercases the fixed word, so this always returns "audio_event".
        return event.toLowerCase()+"_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; anything but ringtone, notification or
     * alarm throws IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: "+String.valueOf(type));
            }
        }
        return getString(resId);
    }

    private void setTrackTitle(String title)
    {
        // Recorded before the view check so the text is kept and saved even when the title view is
        // not found.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the list from the resource arrays, showing the
        // refresh spinner; completion arrives as PLAYLIST_EXPANDED or as ERROR with
        // ERROR_EXPANDING, and both hide the spinner.
        Intent expandIntent = new Intent(
                "com.ixlerel.dev5820.app645061.Audioplayer_1585335415_adb0415f9c.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1585335415_adb0415f9c_PlaylistManager.class);

        // A playlist carrying only key, source, modes and this class name as id is published as
        // the manager's current playlist before the expand request starts.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audioplayer_1585335415_adb0415f9c/playlist_14";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audioplayer_1585335415_adb0415f9c_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra(
                "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1585335415_adb0415f9c_track_files);
        expandIntent.putExtra(
                "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1585335415_adb0415f9c_track_titles);
        expandIntent.putExtra(
                "com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1585335415_adb0415f9c_track_descriptions);

        expandIntent.putExtra(
                "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1585335415_adb0415f9c_track_types);

        expandIntent.putExtra(
                "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585335415_adb0415f9c_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED handler in
        // PlaylistManagerReceiver does not call savePlaylist itself.
        expandIntent.putExtra(
                "com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * saved scroll position, then applies a pending auto-play or start-from-first request.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audioplayer_1585335415_adb0415f9c));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            boolean samePlaylist;
            // A pending request starts playback only if the service reports active, or reports
            // paused on a different playlist. Example: service paused on this same list, so
            // nothing starts, yet the request is still cleared so it is not retried.
            if (autoPlayTrack >= 0)
            {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startFromFirst = false;
            }
            else if (startFromFirst)
            {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
                startFromFirst = false;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Mode preferences live in a named file shared by every activity using this name, unlike
        // the list position, which uses getPreferences and belongs to this activity alone.
        return this.getSharedPreferences("com.ixlerel.dev5820.app645061.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // loadSavedRepeatMode returns OFF rather than null whenever preferences are available, so
        // the playlist, service and OFF fallbacks below apply only when getPrefs returns null.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode: saved preference, defaulting to SEQUENTIAL, then playlist,
        // then service, then SEQUENTIAL.
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not one of the
            // RepeatMode constant names.
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(value);
            result = mode;
        }
        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same parsing rule as the repeat mode: the stored string must name a ShuffleMode
            // constant.
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(value);
            result = mode;
        }
        return result;
    }

    private void restoreListPosition()
    {
        int listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Index saved by saveListPosition, defaulting to 0 on first run.
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION (for example an empty list) is
            // stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // Playback status and current index are written beside the scroll position
                        // in the same commit.
                        editor.putString("playerState", playlist.status.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service is connected and its playlist isSameAs this activity's; most
        // controls use this to decide between commanding the service and acting locally.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before API level 23 no special grant is needed, so the answer there is true.
        boolean canRingtone = true;
        // Starting with Marshmallow writing system settings needs a
        // permission granted by the user on the settings screen.
        if (Build.VERSION.SDK_INT >= 23)
        {
            canRingtone = Settings.System.canWrite(this);
        }
        return canRingtone;
    }

    private boolean hasTelephony()
    {
        // Defaults to true when no TelephonyManager is available; otherwise a device reporting
        // PHONE_TYPE_NONE has no telephony.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    private void showRefreshSpinner()
    {
        // Without the menu item yet the spinner is deferred through progressWhenReady, which
        // onCreateOptionsMenu honors once the refresh item exists.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            // Schedule the spinner for when the options menu has been
            // created.
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item so a deferred spinner does not appear later.
        progressWhenReady = false;
    }

    /**
     * Update the player UI: seek bar, times, track title and the play and
     * pause buttons.
     */
    private void updatePlayerUi()
    {
        int position;
        int duration;

        String text;

        // The seek bar is looked up on every call because onStop cleared the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is pulled from the service when the view is not yet known, no
                    // status was set, or the placeholder "no track" text is shown; other titles
                    // set by broadcasts are left alone.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        // Title needs update
                        setTrackTitle(audioService.getTitle());
                    }

                    // set seekbar position if track is valid
                    position = audioService.getPosition();
                    // -1 means no position yet; the bar goes to 0 and the label to 0:00. Duration
                    // -1 likewise gives a total of 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        text = TimeFormatter.format(duration);
                    }
                    else
                    {
                        text = "0:00";
                    }
                    setTotalTime(text);

                    // Starts the once-a-second progress loop; progressUpdater keeps itself going
                    // while playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Reattached on every refresh. User drags seek the service only while it plays
                // this playlist, but the elapsed label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                // only seek playing
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }

                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // No audio service or not playing this playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                startTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "com.ixlerel.dev5820.app645061.Audioplayer_1585335415_adb0415f9c.PlaylistManager.action.SAVE", null,
                this, Audioplayer_1585335415_adb0415f9c_PlaylistManager.class);
        saveIntent.putExtra(
                "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME",
                "Audioplayer_1585335415_adb0415f9c_playlist.json");
        // The manager reads the playlist to save from its static current playlist, so this must be
        // set before the SAVE request starts.
        Audioplayer_1585335415_adb0415f9c_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    private void startTitleBlink()
    {
        // Does nothing until currentTimeView has been found by setCurrentTime; the label starts
        // visible before blinking.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    // -------------------------------------------------------------------------
    // interface ItemClickListener methods
    // -------------------------------------------------------------------------

    @Override
    public void onTrackSelected(int trackId)
    {
        // Negative row ids do nothing.
        if (trackId < 0)
        {
            return;
        }

        playTrack(trackId);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    // -------------------------------------------------------------------------
    // interface ContextMenuListener methods
    // -------------------------------------------------------------------------

    @Override
    public void populateRowMenu(ContextMenu menu, int trackId)
    {
        // An invalid row gets no menu entries at all. Each entry's item id is the row index and
        // its group id names the action, which onContextItemSelected decodes.
        if (playlist == null || !playlist.isValidIndex(trackId))
        {
            return;
        }

        AudioItem item = playlist.getItem(trackId);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(
                    ContextMenuGroupId.TRACK_INFO,
                    trackId,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and telephony, matching the check in
        // setRingtoneFromItem.
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(
                    ContextMenuGroupId.RINGTONE,
                    trackId,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(
                    ContextMenuGroupId.NOTIFICATION,
                    trackId,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(
                    ContextMenuGroupId.ALARM,
                    trackId,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(
                    ContextMenuGroupId.SHARE,
                    trackId,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    // -------------------------------------------------------------------------
    // overridden superclass methods
    // -------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audioplayer_1585335415_adb0415f9c_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether the parent screen can be reached under the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case AUDIOADDO_PERMISSION_WRITE_SETTINGS:
            {
                // Returning from the write-settings screen: if access is now granted, the pending
                // request moves on to the storage permission step; otherwise it is dropped.
                if (canWriteSettings())
                {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    {
                        setSoundWithPermission(pendingPermissionRequest,
                                pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        // Every result, including code 50, is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch(v.getId())
            {
                // Hands this playlist to the service and plays its current index, or 0 without a
                // playlist; unlike playTrack it neither binds nor touches the UI, which waits for
                // the STATE_CHANGED broadcast.
                case R.id.play:
                {
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;

                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE",
                                0);
                        startService(playIntent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;

                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev:
                {
                    // Service is on this list, so it skips; otherwise only the local cursor moves
                    // and rows redraw, without any playback.
                    if (isPlayingThisPlaylist())
                    {
                        // only skip in audio service if we are using its player
                        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case R.id.next:
                {
                    if (isPlayingThisPlaylist())
                    {
                        // only skip in audio service if we are using its player
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null)
                    {
                        // Local skip uses the MANUAL reason, the same as a user pressing next.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case R.id.indicator_shuffle:
                {
                    // Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                    // SEQUENTIAL, each with a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                    // step.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }

                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem item1;
        int itemId = item.getItemId();
        // Entries with the NONE item id carry no track, so they go to the superclass.
        if (itemId != ContextMenuItemId.NONE)
        {
            Intent sharingIntent = null;
            switch (item.getGroupId())
            {
                case ContextMenuGroupId.RINGTONE:
                {
                    // Two-step grant: write-settings access first where required, then storage
                    // permission inside setSoundWithPermission. The same pattern repeats for
                    // notification and alarm.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(
                                    AUDIOADDO_PERMISSION_RINGTONE, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    AUDIOADDO_PERMISSION_RINGTONE, itemId);
                        }
                    }
                    break;
                }
                case ContextMenuGroupId.NOTIFICATION:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(
                                    AUDIOADDO_PERMISSION_NOTIFICATION, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    AUDIOADDO_PERMISSION_NOTIFICATION, itemId);
                        }
                    }
                    break;
                }
                case ContextMenuGroupId.ALARM:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(
                                    AUDIOADDO_PERMISSION_ALARM, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(
                                    AUDIOADDO_PERMISSION_ALARM, itemId);
                        }
                    }
                    break;
                }
                case ContextMenuGroupId.SHARE:
                {
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            item1 = playlist.getItem(itemId);
                            if (item1 != null)
                            {
                                // The share text is the formatted now-playing line for the row;
                                // the app title fallback applies when that is empty.
                                String message = formatNowPlaying(item1);
                                if (message.length() == 0)
                                {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppTitle(this, appTheme));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null)
                        {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                }
                case ContextMenuGroupId.TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        item1 = playlist.getItem(itemId);
                        if (item1 != null)
                        {
                            // The item is parked and the loading dialog shown; the fetch itself
                            // starts in onPrepareDialog.
                            pendingTrackItem = item1;
                            showDialog(DIALOG_AUDIOADDO_LOADING);
                        }
                    }
                    break;
                }
                // Queues a download that later starts playback: the play intent and a playlist
                // reload intent are wrapped in PendingIntents and handed to the cache service,
                // directly when bound or through a DOWNLOAD service intent otherwise. Cacheable,
                // non-live items only.
                case ContextMenuGroupId.DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        item1 = playlist.getItem(itemId);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLive())
                        {
                            // Each PendingIntent takes its own code from RequestCodeGenerator, so
                            // a later request for another track does not match and reuse this one
                            // along with its old extras.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item1.title;
                            Intent playIntent = new Intent("com.ixlerel.dev5820.app645061.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_ID",
                                        currentPlaylist.playlistId);
                            }
                            // The manager prefix and the nested load intent let the play request
                            // find or reload this playlist when the download completes.
                            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audioplayer_1585335415_adb0415f9c_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TITLE", title);
                            }
                            Intent loadIntent = Audioplayer_1585335415_adb0415f9c_PlaylistManager.createLoadIntent(this,
                                    "Audioplayer_1585335415_adb0415f9c_playlist.json");
                            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.requestDownload(item1.path, false, true, autoplayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", item1.path);
                                    downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case ContextMenuGroupId.DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        item1 = playlist.getItem(itemId);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLive())
                        {
                            // Unbound cache service: a plain DOWNLOAD intent without autoplay;
                            // bound: the url is enqueued directly.
                            if (audioCacheService == null)
                            {
                                Intent downloadIntent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", item1.path);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else
                            {
                                audioCacheService.enqueueDownload(item1.path);
                            }
                        }
                    }
                    break;
                }
                case ContextMenuGroupId.CANCEL_DOWNLOAD:
                {
                    // Cancelling needs the bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        item1 = playlist.getItem(itemId);
                        if (item1 != null)
                        {
                            audioCacheService.cancelDownload(item1.path);
                        }
                    }
                    break;
                }
                // Play and restart both restart the row from the top through playTrack.
                case ContextMenuGroupId.PLAY:
                case ContextMenuGroupId.RESTART:
                {
                    playTrack(itemId);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                }
                case ContextMenuGroupId.PAUSE:
                {
                    // Pause and stop act only on the row currently playing in the service's copy
                    // of this list; other rows are ignored.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case ContextMenuGroupId.STOP:
                {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playlistIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case ContextMenuGroupId.REWIND:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        // The playing row is rewound in the service and its stored position reset;
                        // any other row only has its stored position reset, which needs the cache
                        // service. Rows redraw only if something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playlistIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setPlaybackPosition(playlist.getItemPath(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setPlaybackPosition(playlist.getItemPath(itemId), 0);
                            changed = true;
                        }
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case ContextMenuGroupId.DELETE_CACHED_COPY:
                {
                    if (playlist != null)
                    {
                        item1 = playlist.getItem(itemId);
                        if (item1 != null)
                        {
                            // Same bound or unbound split as downloading: a DELETE service intent
                            // or a direct call.
                            if (audioCacheService == null)
                            {
                                Intent deleteIntent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", item1.path);
                                startService(deleteIntent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedCopy(item1.path);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            // Every handled group returns true, including those whose guards skipped the action.
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // Must precede onStart, which registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585335415_adb0415f9c_activity_title);

        // The controls layout is inflated into the stub; NO_ID keeps the inflated root's own id,
        // so onToolbarSwatchReady can find it by R.id.music_controls only if that layout gives it
        // that id.
        ViewStub musicControlsContainer = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsContainer != null)
        {
            musicControlsContainer.setLayoutResource(R.layout.music_controls);
            musicControlsContainer.setInflatedId(View.NO_ID);
            final View view = musicControlsContainer.inflate();
            if (view == null)
            {
                musicControlsContainer.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Used without a null check here and in later methods, so the layout must contain this
        // RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the not-yet-looked-up value.
        if (appTheme == -1)
        {
            appTheme = AppInfo.getAppTheme(this);
        }

        boolean restoringTrackInfo;
        // Restores dialog fields, title and menu flags. A saved pending item counts as restoring
        // track info even when the dialog itself was not showing.
        if (icicle != null)
        {
            restoringTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = icicle.getString("LastBad7Html");

            pendingTrackItem = icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && icicle == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromFirst = false;

        // Manager idle: an expandable list is loaded, with no age allowance while the info dialog
        // is being restored, and a plain list is built from resources and shown at once. Manager
        // busy: the playlist stays unset until its broadcast arrives.
        if (!Audioplayer_1585335415_adb0415f9c_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1585335415_adb0415f9c_track_types,
                    R.array.Audioplayer_1585335415_adb0415f9c_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // Example: fresh launch, no dialog, so maxAge is 86400000 ms (24 hours); with
                // showingTrackInfo or a restored pending item it is 0.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audioplayer_1585335415_adb0415f9c/playlist_14";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1585335415_adb0415f9c_track_files,
                        R.array.Audioplayer_1585335415_adb0415f9c_track_titles,
                        R.array.Audioplayer_1585335415_adb0415f9c_track_descriptions,
                        R.array.Audioplayer_1585335415_adb0415f9c_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The built list takes the persisted modes.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else
        {
            if (icicle == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1585335415_adb0415f9c_track_types,
                        R.array.Audioplayer_1585335415_adb0415f9c_track_files);

                // On recreation the saved refreshNeeded and playlistExpandable are kept; only a
                // fresh start recomputes them.
                refreshNeeded = playlistExpandable;
            }
            // An expansion already in progress shows the spinner now or, before the menu exists,
            // once it is created.
            if (Audioplayer_1585335415_adb0415f9c_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(
                AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(
                this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive colors from the toolbar theme; onToolbarSwatchReady
        // recolors later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated once per dialog creation and kept so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK and cancel both clear the flag, so later saves and restores
                                // no longer treat the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_AUDIOADDO_LOADING:
            {
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel stops a running fetch and removes the dialog so the next request
                        // builds a fresh one; before the task exists, cancel only dismisses.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_AUDIOADDO_LOADING);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon; otherwise the item is removed from the
        // menu.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept for the spinner, and a spinner deferred before the menu existed
        // is shown now; without refreshNeeded the item is removed and the reference cleared.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // A fetch still running is cancelled, and the service reference dropped, so callbacks
        // arriving afterwards find no service.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        String message;
        Intent intent;

        int itemId = item.getItemId();

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (itemId)
        {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Scroll position is saved before the list is rebuilt so refreshList can restore
                // it.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // handled stays false for both shuffle items, so the superclass also receives them.
            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat items only apply and count as handled with a playlist present.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.share:
            {
                message = "";
                // The service's track is preferred when it has one: its title unless it is the
                // placeholder, plus the path for includePath items. Otherwise the playlist's
                // current item is formatted, and the app title is the last resort.
                if (audioService != null && audioService.hasTrack())
                {
                    String text = audioService.getTitle();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, text);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.includePath())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += track.path;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getAppTitle(this, appTheme));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default:
            {
                break;
            }
        }

        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saved on every pause so refreshList can restore the scroll position later.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each of the five sections shows its heading, divider and text only when its value is
            // non-empty; otherwise all three are hidden. Example: a plain track with no
            // description shows just the title.
            if (showingTrackInfo && trackInfoView != null)
            {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        // A missing or empty title shows the track_has_no_title text.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after layout; trackInfoScrollY is 0
                            // for new dialogs and the saved offset after recreation.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_AUDIOADDO_LOADING)
        {
            // Live streams get a metadata fetch unless their path last failed, in which case info
            // is shown at once with empty metadata. Non-live items read their info from an asset
            // or a fetch, then show title and description only.
            final AudioItem target = pendingTrackItem;
            if (target != null)
            {
                if (target.type.isLive())
                {
                    if (isNewHtml(target.path))
                    {
                        pendingTrackItem = target;
                        ShoutcastFetchTask.Callback callback =
                                new ShoutcastFetchTask.Callback()
                                {
                                    @Override
                                    public void onSuccess(StreamMetadata metadata)
                                    {
                                        // A successful fetch with no metadata is treated as empty
                                        // metadata.
                                        if (metadata == null)
                                        {
                                            metadata = StreamMetadata.empty();
                                        }
                                        showTrackInfo(target, metadata);
                                    }

                                    @Override
                                    public void onError(Throwable error)
                                    {
                                        // The failing path is remembered so the next info request
                                        // for this stream skips the fetch.
                                        lastBadHtml = target.path;
                                        showTrackInfo(target, StreamMetadata.empty());
                                    }
                                };

                        ShoutcastFetchTask vtask = new ShoutcastFetchTask(callback);
                        trackInfoTask = vtask;
                        vtask.execute(target.path);
                    }
                    else
                    {
                        StreamMetadata metadata = StreamMetadata.empty();
                        showTrackInfo(target, metadata);
                    }
                }
                else
                {
                    pendingTrackItem = target;
                    HtmlFetchTask.Callback callback =
                            new HtmlFetchTask.Callback()
                            {
                                @Override
                                public void onSuccess(final String html)
                                {
                                    // Success shows the dialog with null metadata, meaning title
                                    // and description only.
                                    showTrackInfo(target, null);
                                }

                                @Override
                                public void onError(Throwable error)
                                {
                                    // A failed fetch closes the loading dialog without showing any
                                    // info, on the main thread.
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            public void run()
                                            {
                                                removeDialog(DIALOG_AUDIOADDO_LOADING);
                                                pendingTrackItem = null;
                                                trackInfoTask = null;
                                            }
                                        });
                                    }
                                }
                            };

                    if (target.isAsset())
                    {
                        AssetInfoTask ainfotask = new AssetInfoTask(callback);
                        trackInfoTask = ainfotask;
                        try
                        {
                            String assetName = target.path;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "music", path "a.mp3" opens "music/a.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                assetName = folder + "/" + assetName;
                            }
                            ainfotask.execute(getAssets().openFd(assetName));
                        }
                        catch (IOException e)
                        {
                            // The asset could not be opened: the pending state is cleared and the
                            // loading dialog removed.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(
                                        new Runnable()
                                        {
                                            public void run()
                                            {
                                                removeDialog(DIALOG_AUDIOADDO_LOADING);
                                            }
                                        }
                                );
                            }
                        }
                    }
                    else
                    {
                        HtmlFetchTask htask = new HtmlFetchTask(callback);
                        trackInfoTask = htask;
                        htask.execute(target.path);
                    }
                }
            }
            else
            {
                // No pending item: the loading dialog is removed at once.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_AUDIOADDO_LOADING);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // The submenu entry matching the current mode is checked; unknown repeat modes
                // check OFF.
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = shuffleMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                int modeId;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                    {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default:
                    {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem modeItem = repeatMenu.findItem(modeId);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case AUDIOADDO_PERMISSION_RINGTONE:
            {
                // An empty result array means the request was interrupted and counts as denied; a
                // denial sets nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(
                            pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case AUDIOADDO_PERMISSION_NOTIFICATION:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(
                            pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case AUDIOADDO_PERMISSION_ALARM:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(
                            pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        // Pending state is cleared for every result, whether granted, denied or unknown.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists reload: an EXPANDED status triggers a new expansion, a SAVED
        // status a load allowing a copy up to 24 hours old.
        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Audioplayer_1585335415_adb0415f9c_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
        super.onSaveInstanceState(outBundle);

        // Save variables used by track information dialog.
        if (pendingTrackItem != null)
        {
            // Saving the pending item lets onCreate treat the loading dialog as in progress after
            // recreation.
            outBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the dialog is showing; otherwise the key
        // is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outBundle.putBoolean("NeedRefreshAction", refreshNeeded);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Set a member variable for the player we are using
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START action and player type 0; the connection callback finishes setup, so
        // the UI refresh at the end of this method may still show the idle state.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent playIntent = new Intent(
                    "com.ixlerel.dev5820.app645061.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE",
                    0);

            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }


        // Each receiver is created only when null, and onStop nulls it after unregistering, so one
        // start registers each receiver once.
        if (audioServiceReceiver == null)
        {
            //register action receiver
            IntentFilter audio_filter = new IntentFilter(
                    "com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED");
            audio_filter.addAction("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audio_filter.addAction("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED");
            audio_filter.addAction("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED");
            audio_filter.addAction("com.ixlerel.dev5820.app645061.broadcast.ERROR");
            audio_filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        audio_filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Register broadcast receiver.
            IntentFilter ringtone_filter = new IntentFilter(
                    "com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET");
            ringtone_filter.addAction("com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR");
            ringtone_filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        ringtone_filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Register broadcast receiver.
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev5820.app645061.Audioplayer_1585335415_adb0415f9c.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335415_adb0415f9c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335415_adb0415f9c.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335415_adb0415f9c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335415_adb0415f9c.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }

        // Brings the controls up to date right away; with no service yet this shows the idle state
        // until onServiceConnected refreshes it.
        updatePlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // If the playlist is expandable then save it.
        if (playlistExpandable)
        {
            // An expandable list is saved on every stop unless the manager is already saving or
            // expanding it.
            if (!Audioplayer_1585335415_adb0415f9c_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // If there is a sync task running, cancel it. The activity is
        // going away.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding drops this client only; playback started with startService keeps running.
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so updatePlayerUi and the setters look them up again after
        // the next start.
        titleView = null;
        seekBar = null;

        if (titleBlinker != null)
        {
            titleBlinker.stop();
        }
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryDarkColor, int primaryColor)
    {
        // -1 means no dark swatch; otherwise it becomes the controls background. The primary color
        // then recolors the controls, and -1 there falls back to the theme.
        if (primaryDarkColor != -1)
        {
            this.swatchColor = primaryDarkColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with this playlist on a background thread, reading and writing the
     * outer activity's fields through activity, which must be set before execute. It returns
     * whether any record changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audioplayer_1585335415_adb0415f9c activity;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            int index;
            String audioItem;
            AudioItem currentItem;
            AudioItem localAudioItem;
            boolean isSameAsAudioService;
            boolean isCurrentItem;
            int itemCount;
            // Any write to the cache service below sets this; rows skipped by continue leave it as
            // it was.
            boolean changesPresent = false;
            CacheItem cacheItem;
            CacheItem.CacheState state;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Caching and auto-download policies are read once per run.
                boolean cachingEnabled = CachePolicy.isCacheEnabled();
                boolean downloadInBackground = CachePolicy.isAutoDownloadEnabled();

                // With a service connected, records are also matched against the playing track;
                // without one only pinning and downloaded state are repaired.
                if (activity.audioService != null)
                {
                    isSameAsAudioService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.none(), so
                    // isCurrentItem is false for every row.
                    currentItem = isSameAsAudioService ?
                            activity.audioService.getCurrentItem() : AudioItem.none();
                    itemCount = activity.playlist.size();

                    // For each item in this playlist. While not cancelled.
                    for (index = 0; index < itemCount && !isCancelled(); ++index)
                    {
                        localAudioItem = activity.playlist.getItem(index);
                        if (localAudioItem != null)
                        {
                            audioItem = localAudioItem.path;
                            isCurrentItem = localAudioItem.isSameAs(currentItem);

                            // Rows without a cache record skip to the playing-state step below.
                            if (activity.audioCacheService.containsItem(audioItem))
                            {
                                cacheItem = activity.audioCacheService.getItem(audioItem);

                                // Pinned records lose their pin when caching is off or their file
                                // is gone; unpinned DOWNLOADED records are pinned when the file
                                // exists and reset to NONE otherwise.
                                if (cacheItem.pinned)
                                {
                                    // Unpin items without a cached file.
                                    if (!(cachingEnabled && activity.hasCachedFile(cacheItem.url)))
                                    {
                                        activity.audioCacheService.setItemPinned(audioItem, false);
                                        changesPresent = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Pin downloaded items whose cached file is there,
                                    // reset the others to NONE.
                                    if (cachingEnabled && activity.hasCachedFile(cacheItem.url))
                                    {
                                        activity.audioCacheService.setItemPinned(audioItem, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(audioItem,
                                                CacheItem.CacheState.NONE);
                                    }

                                    changesPresent = true;
                                }

                                // Auto download queued items.
                                state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live rows are
                                // enqueued; otherwise a record marked PLAYING or STREAMING for a
                                // row that is not the service's current track becomes STOPPED.
                                if (downloadInBackground && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (localAudioItem.isCacheable() && !localAudioItem.type.isLive())
                                    {
                                        activity.audioCacheService.enqueueDownload(localAudioItem.path);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSameAsAudioService || !isCurrentItem))
                                {
                                    activity.audioCacheService.setItemStatus(audioItem,
                                            CacheItem.CacheState.STOPPED);

                                    changesPresent = true;
                                }
                            }

                            // The service's current row is given STREAMING, PLAYING or PAUSED to
                            // match the service; when neither playing nor paused, continue leaves
                            // it unchanged.
                            if (isSameAsAudioService && isCurrentItem)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(audioItem, newState);
                                changesPresent = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, continue skips rows already consistent, so changesPresent
                    // is only set by an actual write. Example: pinned with its file present means
                    // no change.
                    itemCount = activity.playlist.size();

                    // For each item in this playlist. While not cancelled.
                    for (index = 0; index < itemCount && !isCancelled(); ++index)
                    {
                        localAudioItem = activity.playlist.getItem(index);
                        if (localAudioItem != null)
                        {
                            audioItem = localAudioItem.path;

                            if (activity.audioCacheService.containsItem(audioItem))
                            {
                                cacheItem = activity.audioCacheService.getItem(audioItem);
                                if (cacheItem.pinned)
                                {
                                    if (cachingEnabled && activity.hasCachedFile(cacheItem.url))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(audioItem, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.hasCachedFile(cacheItem.url))
                                    {
                                        activity.audioCacheService.setItemPinned(audioItem, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(audioItem,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                changesPresent = true;
                            }
                        }
                    }
                }
            }

            return changesPresent;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changesPresent)
        {
            // Redraws only if the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && changesPresent && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the AudioService broadcasts and updates the player UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts from a service busy with another list are ignored entirely.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra(
                        "com.ixlerel.dev5820.app645061.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);

                // valueOf needs the STATE extra to name a PlaybackState constant; a null or
                // unknown name throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Preparing shows the service title, switches to the pause button, starts
                    // blinking and zeroes the progress.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);

                        startTitleBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        startTitleBlink();
                        // Stopped clears a real title to an empty line but keeps the no_track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // Playing refreshes the whole player UI, which also restarts the progress
                        // loop; the time keeps blinking until a Paused state stops it.
                        Audioplayer_1585335415_adb0415f9c.this.updatePlayerUi();

                        updatePlayPauseButtons(true);

                        startTitleBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null)
                        {
                            titleBlinker.stop();
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }

                // Redraw the list to update the playing and paused track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED".equals(action))
            {
                // The service reports the new position in milliseconds, which updates the bar and
                // the elapsed label.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra(
                            "com.ixlerel.dev5820.app645061.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra(
                        "com.ixlerel.dev5820.app645061.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Non-empty text while stopped is blanked unless
                // the placeholder is showing, so a stopped track does not bring its title back.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.ixlerel.dev5820.app645061.broadcast.ERROR".equals(action))
            {
                // Playback errors replace the title with the message when one is supplied.
                String errorMessage = intent.getStringExtra(
                        "com.ixlerel.dev5820.app645061.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist newPlaylist;
            Playlist.ShuffleMode shuffleMode;
            Playlist.RepeatMode repeatMode;
            boolean samePlaylist;

            String action = intent.getAction();
            if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335415_adb0415f9c.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no list or holds
                // one matching the old list, so the service should follow the new copy.
                samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audioplayer_1585335415_adb0415f9c_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // The manager's list replaces the current one and takes the persisted modes
                    // before being merged into the service.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        // Stop blinking for paused state.
                        if (titleBlinker != null)
                        {
                            titleBlinker.stop();
                        }
                    }
                }

            }
            else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335415_adb0415f9c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so it is built again from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335415_adb0415f9c.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED without the save, which the expand request already
                // covers, and the refresh spinner is then hidden.
                samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();

                newPlaylist = Audioplayer_1585335415_adb0415f9c_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistIndex = 0;
                    }
                }

                hideRefreshSpinner();
            }
            else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335415_adb0415f9c.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335415_adb0415f9c.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // needs handling, by hiding the spinner.
                    PlaylistStatus st = PlaylistStatus.valueOf(status);
                    switch (st)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands a new list to the service while keeping its place. Callers assign playlist before
     * calling, so other and playlist are the same object here. If the service's list is identical,
     * only playback status is copied; if it is not even isSameAs, the method returns and the
     * service keeps its list.
     */
    private void mergePlaylist(Playlist other)
    {
        Playlist current;

        if (audioService != null && other != null)
        {
            current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.init();
                if (!current.isIdentical(playlist))
                {
                    if (!current.isSameAs(other))
                    {
                        return;
                    }

                    // If the current track in the service is the
                    // same, there is no problem.
                    int index = current.getCurrentIndex();
                    // If the service's current index still holds its current track, that index is
                    // carried over unchanged; otherwise the track is searched for in the new list,
                    // first as an item and then by path. Example: index 3 still matches, so 3 is
                    // applied to the new list.
                    if (index == -1 ||
                            !AudioItem.isSameTrack(
                                    current.getItem(index),
                                    audioService.getCurrentItem()))
                    {
                        // The current track has changed, scan for it.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // Find the new track in the whole list.
                            index = other.indexOf(item);

                            // If failed, try again with just the path.
                            if (index == -1)
                            {
                                index = other.indexOf(item.path);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // A search that finds nothing gives -1, which fails isValidIndex and leaves
                    // the new list's index as it was.
                    if (other.isValidIndex(index))
                    {
                        other.setCurrentIndex(index);
                    }
                }
                // Set the new playlist playback state to the service's
                // for continuity.
                other.status = audioService.getPlaybackState();
            }
            // Reached when the service has no list or after the checks above; the service then
            // plays from this list.
            audioService.setPlaylist(other);
            audioService.playlistIndex = 0;
        }
    }

    // -------------------------------------------------------------------------
    // Context menu ids
    // -------------------------------------------------------------------------

    private final class ContextMenuGroupId
    {
        /**
         * Group ids chosen in populateRowMenu or elsewhere and decoded in onContextItemSelected;
         * the row index travels separately as the item id.
         */
        public static final int TRACK_INFO = 6;
        public static final int RINGTONE = 1;
        public static final int NOTIFICATION = 2;
        public static final int ALARM = 3;
        public static final int SHARE = 4;
        public static final int DOWNLOAD_AND_PLAY = 11;
        public static final int DOWNLOAD = 12;
        public static final int CANCEL_DOWNLOAD = 13;
        public static final int PLAY = 14;
        public static final int RESTART = 15;
        public static final int PAUSE = 16;
        public static final int STOP = 17;
        public static final int REWIND = 18;
        public static final int DELETE_CACHED_COPY = 19;
    }

    private final class ContextMenuItemId
    {
        /**
         * Item id of entries that carry no track, which onContextItemSelected passes to the
         * superclass.
         */
        public static final int NONE = -1;
    }
}
