/*
 * Shows a list of audio tracks, plays them through a bound AudioService and keeps a control bar
 * (seek bar, times, title, play/pause, shuffle and repeat indicators) in step with that service.
 * The playlist is built locally from resource arrays, or, when Playlist.isExpandable says so, by
 * the PlaylistManager service, whose LOAD, EXPAND and SAVE results come back as local broadcasts.
 * PlaylistManagerReceiver adopts each new list and hands it to the service through
 * syncServicePlaylist. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters, so service broadcasts reach the screen only while it is started.
 * Shuffle and repeat modes live in a preferences file and are read before the playlist's own
 * modes. Track info goes from a progress dialog to a background task, and its callback ends in
 * showTrackInfo.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audioplayer_1585261672_69c6957bfc extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean firstRun = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Palette colour from onToolbarSwatchReady, painted behind the music controls bar.
     */
    private int toolbarColor;
    
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getName(this), and share messages
     * use it to name the app when no track text can be built.
     */
    int defaultNameRes = -1;
    
    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy; nearly every UI path
     * checks it for null first, because clicks and broadcasts can arrive before the bind
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Tracks the cache service binding that cacheConnection reports; the cache service itself is
     * kept in cacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Set true when the framework retains state for a configuration change, and reset to false in
     * onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu contains the refresh action (refreshNeeded true); the
     * refresh spinner expands and collapses this item's action view.
     */
    private MenuItem refreshMenuItem;
    
    /**
     * Ids for the managed dialog API: showDialog creates a dialog once in onCreateDialog and runs
     * onPrepareDialog before each show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Request codes double as the codes handed to requestPermissions, so
     * onRequestPermissionsResult can tell which "set as" action to finish; NONE means nothing is
     * pending.
     */
    private static final int PERMISSION_REQUEST_NONE = -1;
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    
    /**
     * permissionRequestCode and pendingItemIndex together describe one pending "set as" request;
     * every path that completes or abandons it puts them back to NONE and -1.
     */
    private int permissionRequestCode = PERMISSION_REQUEST_NONE;
    private int pendingItemIndex = -1;

    /**
     * refreshAnimating remembers that a spinner was asked for before the refresh menu item
     * existed; refreshNeeded decides whether the menu shows refresh at all. Both survive
     * recreation through the saved state.
     */
    private boolean refreshAnimating;
    private boolean refreshNeeded;

    /**
     * Item whose info is being fetched; saved in the instance state, so after recreation onCreate
     * sees a pending request and forces a fresh playlist load.
     */
    AudioItem trackInfoItem;
    private LocalBroadcastManager broadcastManager;
    private Audioplayer_1585261672_69c6957bfc.CacheSyncTask cacheSyncTask;
    
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheTracker;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Starting tint for the controls; applyThemeColors in onCreate replaces both values with theme
     * or palette colours.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * bindPending stops onStart from binding a second time while the first bind has not connected
     * yet; onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Feature switches: onCreateContextMenu adds the matching menu entries and
     * onContextItemSelected acts on them only while the switch is on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Current phase of the current-time blink; the blinker runnable flips it on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so its posts run on the main thread; dialog and error work from
     * the track-info path is posted here.
     */
    private final Handler handler = new Handler();
 
    /**
     * Last text put in the title view; kept so it survives recreation and so code can test whether
     * the no_track placeholder is showing.
     */
    private String statusText;

    /**
     * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * Track-info fields filled by fillTrackInfo, saved and restored with the instance state, and
     * read by onPrepareDialog to fill the dialog rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
   
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved in onSaveInstanceState and reapplied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URL compared by isNewHtml; a stream whose URL equals it is shown without fetching metadata.
     * Volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Track index from the start intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * onServiceConnected or refreshList runs with both a playlist and the service consumes it
     * once.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once a playlist and the service are both present; onCreate
     * starts it false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    
    @Override
    protected void onToolbarSwatchReady(int primary, int secondary)
    {
        // -1 means the palette gave no primary colour, so the bar keeps its current background.
        if (primary != -1) {
            toolbarColor = primary;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        // A secondary of -1 makes applyThemeColors fall back to the toolbar theme's primary
        // colour.
        applyThemeColors(secondary);
    }

    /**
     * Overridden with an empty body that does not call the superclass version.
     */
    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the AudioService from the binder and reconciles its playlist with this screen's.
     * Order matters: the UI refresh and blink check use the freshly stored service, then the
     * playlists are matched, and only then can autoplay pick a track from the right list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() 
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service object; this cast assumes the bound
            // service returns a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
                
            // A service paused on this screen's list makes the current time blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no list takes this screen's list without autostart, so
                // binding alone does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                else
                if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending autoplay index wins over a pending refresh; both are consumed here so
                // refreshList will not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlaylistRefresh = false;
                }
                else
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // Called whether or not a playlist exists; the indicators then reflect the saved
            // preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Holds the cache service once bound and points it at its data file before any download
     * request reaches it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Switches the cache to the shared data file, then loads this screen's own cache file
            // through loadIfNotMarked.
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadIfNotMarked("Audioplayer_1585261672_69c6957bfc_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Disconnecting also drops the cache session tracker.
            cacheTracker = null;
        }
    };

    /**
     * Row taps from the adapter; a negative position is ignored, otherwise the track plays at
     * once.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the long-press menu of a track. onCreateContextMenu adds each entry with the track's
     * position as its item id, so getItemId gives the index and the group id chooses the action;
     * an item id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int selIndex = item.getItemId();

        if (selIndex != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 14:
                case 15:
                    playTrackAt(selIndex);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // The three "set as" actions share one sequence: on API 23+ the system
                // write-settings grant comes first (settings screen, then onActivityResult), then
                // the storage permission in requestSetAsPermission, then setAsAudio.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsPermission(PERMISSION_REQUEST_SET_RINGTONE, selIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, selIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, selIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, selIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsPermission(PERMISSION_REQUEST_SET_ALARM, selIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, selIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        // Share builds plain text from the track; when describeTrack returns an
                        // empty string the app name is used in the listening_to message instead.
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(selIndex);
                            if (track != null) {
                                String msg = describeTrack(track);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AppInfo.getName(this, defaultNameRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Pause and stop reach the service only when it plays this screen's list and the
                // index is selectable, so a menu on one list cannot pause another list's playback.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(selIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(selIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                            startService(stopIntent);
                        }
                    }
                    break;
                // Rewinds the track: a track the service is playing is sought back to 0, and in
                // both branches the cached size recorded for its URL is zeroed. reset stays false
                // only when the track is not in play and no cache service is bound, and then the
                // list is not redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean reset;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(selIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String itemUrl = playlist.getUrl(selIndex);
                                cacheService.setItemSize(itemUrl, 0);
                            }

                            reset = true;
                        }
                        else
                        if (cacheService != null) {
                            String itemUrl = playlist.getUrl(selIndex);
                            cacheService.setItemSize(itemUrl, 0);

                            reset = true;
                        }
                        else {
                            reset = false;
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Download-then-play, only for cacheable tracks that are not streams. A PLAY
                // intent for this track is wrapped in a PendingIntent and handed to the download
                // as its autoplay intent, together with a PendingIntent that reloads the saved
                // playlist file.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(selIndex);
                        if (track != null && track.isCacheable() && !track.source.isStream()) {
                            // Fresh request codes from IdGenerator keep the two PendingIntents
                            // created below from being matched to, and reusing, earlier ones that
                            // carry other extras.
                            int requestCode = IdGenerator.nextId();

                            String itemTitle = track.title;

                            Intent playIntent = new Intent("com.ixlerel.dev5820.app645061.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", selIndex);
                            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);

                            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1585261672_69c6957bfc_PlaylistManager.getActionPrefix());

                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audioplayer_1585261672_69c6957bfc_PlaylistManager.createLoadIntent(this, "Audioplayer_1585261672_69c6957bfc_playlist.json");

                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playIntentPending != null) {
                                // With the cache service bound the download is asked for directly;
                                // otherwise the service is started with a DOWNLOAD intent that
                                // carries the same URL and autoplay intent.
                                if (cacheService != null) {
                                    cacheService.downloadItem(track.url, false, true, playIntentPending);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                    downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", track.url);
                                    downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY_INTENT", playIntentPending);

                                    this.startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a plain download without playback, under the same cacheable and
                // non-stream rule as above.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(selIndex);

                        if (track != null && track.isCacheable() && !track.source.isStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(track.url);
                            }
                            else {
                                // Without a bound cache service, start it to do the download
                                Intent downloadIntent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", false);

                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one this entry does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(selIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.url);
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or, without a binding,
                // through a started DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(selIndex);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(track.url);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                                deleteIntent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", track.url);

                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog then starts
                // the fetch for trackInfoItem.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(selIndex);
                        if (track != null) {
                            trackInfoItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds share text as title, then the artist, album and year that are present in parentheses,
     * then the URL. For title "Song", artist "Band", no album, year "1999" and a URL: "Song (Band,
     * 1999) " plus the URL. With no title the text is just the URL. The result always passes
     * through the listening_to format, even when empty.
     */
    private String describeTrack(AudioItem item)
    {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    description = title + " (";

                    if (haveArtist) {
                        description += artist;

                        if (haveAlbum) {
                            description += ", ";
                            description += album;
                        }
                        if (haveYear) {
                            description += ", ";
                            description += year;
                        }
                    }
                    else
                    if (haveAlbum) {
                        description += album;

                        if (haveYear) {
                            description += ", ";
                            description += year;
                        }
                    }
                    else
                    if (haveYear) {
                        description += year;
                    }
                    description += ")";
                }
                else {
                    description = title;
                }

                // The URL is appended after a space, so link previews in the receiving app can
                // pick it up.
                if (item.hasUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            }
            else {
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    description = item.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Records the request, then either runs the "set as" action now, if storage write is already
     * granted, or asks for the permission and returns. The answer arrives in
     * onRequestPermissionsResult under the same request code, which reads pendingItemIndex.
     */
    private void requestSetAsPermission(int requestCode, int atIndex)
    {
        permissionRequestCode = requestCode;
        pendingItemIndex = atIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, a rationale dialog comes first; OK asks again, and cancel
            // or any other button forgets the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audioplayer_1585261672_69c6957bfc.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = PERMISSION_REQUEST_NONE;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = PERMISSION_REQUEST_NONE;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            return;
        }

        // Permission was already held, so the action runs at once and the pending state is cleared
        // right after.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setAsAudio(atIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                setAsAudio(atIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                setAsAudio(atIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
        }

        permissionRequestCode = PERMISSION_REQUEST_NONE;
        pendingItemIndex = -1;
    }

    /**
     * From API 23 on, changing system sounds needs the user-granted write-settings permission;
     * earlier versions grant it at install, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int requestCode, int atIndex)
    {
        // Confirm why the permission is needed, then send the user to settings.
        // The result arrives in onActivityResult.
        this.permissionRequestCode = requestCode;
        // The index is kept so onActivityResult can resume the same request when the user returns
        // from the settings screen.
        this.pendingItemIndex = atIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this app's own package; request code
                        // 50 is the one onActivityResult checks.
                        manageIntent.setData(Uri.parse("package:com.ixlerel.dev5820.app645061"));
                        startActivityForResult(manageIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = PERMISSION_REQUEST_NONE;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = PERMISSION_REQUEST_NONE;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not a stream, and shows a toast for the first check that fails. A ringtone
     * also needs telephony hardware; notification and alarm sounds do not. The work is handed to
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsAudio(int atIndex, int type)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(atIndex)) {
                    item = playlist.getItem(atIndex);
                }

                if (item != null) {
                    if (!item.source.isStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                            setRingtoneIntent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(setRingtoneIntent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getAudioTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getAudioTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types used here to readable names for toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getAudioTypeName(int type)
    {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The managed dialog API calls this before every show. For the progress dialog it starts the
     * info fetch; for the info dialog it fills the rows from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                AudioItem infoItem = trackInfoItem;

                if (infoItem != null) {
                    // Streams fetch live metadata unless their URL equals lastBadHtml, in which
                    // case the dialog opens at once with empty metadata.
                    if (infoItem.source.isStream()) {
                        if (isNewHtml(infoItem.url)) {
                            trackInfoItem = infoItem;
                            StreamLoadCallback streamCallback = new StreamLoadCallback(this, infoItem);
                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{infoItem.url});
                        } else {
                            showTrackInfo(infoItem, StreamMetadata.empty());
                        }
                    }
                    else {
                        trackInfoItem = infoItem;
                        TrackLoadCallback callback = new TrackLoadCallback(Audioplayer_1585261672_69c6957bfc.this, infoItem);

                        // Bundled assets are read through a file descriptor on a background task,
                        // and other tracks are fetched through HtmlFetchTask; both report to the
                        // same TrackLoadCallback.
                        if (infoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String itemFilename = infoItem.url;

                                // Assets live under the playlist folder when one is set: folder
                                // "audio" and url "a.mp3" open "audio/a.mp3"; a null or empty
                                // folder leaves the name as it is.
                                String contentFolder = playlist != null ? playlist.folder : null;
                                if (contentFolder != null && !"".equals(contentFolder)) {
                                    itemFilename = contentFolder + "/" + itemFilename;
                                }
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(itemFilename);

                                assetTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, infoItem));
                                }
                            }
                        } else {
                            HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{infoItem.url});
                        }
                    }
                }
                else {
                    // No item to fetch: a runnable is posted for that case.
                    if (handler != null) {
                        handler.post(new NoTrackRunnable(this));
                    }
                }
                break;
            case DIALOG_TRACK_INFO:
                // Only filled while the dialog is meant to be showing and its view has been
                // inflated by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        String title;

                        // An empty title shows the track_has_no_title text instead of a blank row.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional field hides its heading, divider line and text together when
                    // empty, so no blank section remains; fillTrackInfo empties artist, album and
                    // year for every item.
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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
                    } 
                    else {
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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
                    }
                    else {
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; before that, scrollTo would be clamped to the
                                // old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } 
                    else {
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
                }
                break;
        }
    }

    /**
     * Called once per dialog id until removeDialog discards it. The progress dialog's cancel stops
     * the fetch and removes the dialog, so the next request creates a new one and onPrepareDialog
     * starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // the info rows and the scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog by OK or by cancel clears showingTrackInfo, so it
                            // is not reopened after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * handled false for the shuffle entries lets the superclass see them too, after the mode has
     * been set here. Repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position first, because expanding replaces the list shown by the
            // adapter.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String msg = "";
 
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.hasUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += track.url;
                    }
                }
                else 
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem track = playlist.getCurrentItem();
                    msg = describeTrack(track);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getName(this, defaultNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Uses the index stored by requestSetAsPermission and acts only when the first result is
     * granted; for any of the three codes the pending state is cleared afterwards, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsAudio(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsAudio(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsAudio(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        permissionRequestCode = PERMISSION_REQUEST_NONE;
        pendingItemIndex = -1;
    }

    /**
     * Coming back to a stopped screen refreshes an expandable playlist: an already expanded one is
     * expanded again, and a saved one is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audioplayer_1585261672_69c6957bfc_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } 
            else
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binding uses the START action with BIND_AUTO_CREATE, so the service is created if needed;
     * the result arrives in audioConnection. The three receivers are registered on the local
     * broadcast manager and stay until onStop.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        
        // Read on each start, so a preference changed elsewhere takes effect on return.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent runIntent = new Intent("com.ixlerel.dev5820.app645061.audio.action.START", null, this, AudioService.class);
            runIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);

            bindService(runIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // The null check keeps a receiver from being registered twice; onStop sets it back to null
        // after unregistering.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceEvents = new IntentFilter("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED");
            audioServiceEvents.addAction("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceEvents.addAction("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED");
            audioServiceEvents.addAction("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED");
            audioServiceEvents.addAction("com.ixlerel.dev5820.app645061.broadcast.ERROR");
            audioServiceEvents.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceEvents);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneEvents = new IntentFilter("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET");
            setRingtoneEvents.addAction("com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR");
            setRingtoneEvents.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneEvents);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerEvents = new IntentFilter("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerEvents.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerEvents.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerEvents.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerEvents.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.broadcast.ERROR");
            playlistManagerEvents.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerEvents);
            }
        }
        
        // Also run when the bind has not completed, so the controls show the idle state until
        // onServiceConnected updates them.
        this.updatePlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        
        // Expandable playlists are written back when the screen stops, unless the manager is
        // already saving.
        if (playlistExpandable) {
            if (!Audioplayer_1585261672_69c6957bfc_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
 
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Cached views are dropped so they are found again on the next start; a null seekBar also
        // ends the progressUpdater loop.
        titleView = null;
        seekBar = null;

        // Blinking starts again in onServiceConnected when the service is still paused.
        stopBlinking();

        // The spinner is collapsed, since its broadcast cannot arrive while receivers are
        // unregistered.
        this.stopRefreshSpinner();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the activity is being recreated for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state, scroll offset, refresh flags and status text; the keys must
     * match those read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);
        
        // A pending info request is saved so onCreate knows to force a fresh playlist load after
        // recreation.
        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        
        savedState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Restoration happens in onCreate, which reads the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Ticks the submenu entry that matches the effective mode, so the radio group reflects
     * preferences even before a playlist loads. Any shuffle mode other than SEQUENTIAL ticks "on",
     * and any repeat mode other than ONE_TRACK or ALL_TRACKS ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int modeId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                }

                MenuItem item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int modeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                }

                MenuItem item = subMenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the app bar when enabled and removed otherwise. Refresh appears only for
     * expandable playlists; a spinner requested before the menu existed is started now that the
     * item is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                this.startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
         
        // The three-argument superclass variant from AndromoActivity builds the rest of the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
 
    /**
     * Loads the content ad into its layout when the superclass delays ad loading.
     */
    @Override
    public void onDelayedAdLoad() 
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Every entry uses the track's position as its item id, which onContextItemSelected reads
     * back. The ringtone entry is offered only on devices with telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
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

    /**
     * Saves the list scroll position on every pause, before the screen can be killed.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Saved preferences come first. getSavedRepeatMode returns OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks are reached only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else
            if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preferences, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else
            if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, passing the age limit
     * through. Its answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver; the latter triggers an expand.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.action.LOAD", null, this, Audioplayer_1585261672_69c6957bfc_PlaylistManager.class);

        loadIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", "Audioplayer_1585261672_69c6957bfc_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(loadIntent);
    }

    /**
     * The intent carries only the file name; the playlist is handed over through the manager's
     * static setCurrentPlaylist, so it must be set before the service starts.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.action.SAVE", null, this, Audioplayer_1585261672_69c6957bfc_PlaylistManager.class);

        saveIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", "Audioplayer_1585261672_69c6957bfc_playlist.json");

        Audioplayer_1585261672_69c6957bfc_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(saveIntent);
    }

    /**
     * Publishes an empty playlist shell with the same name, id and modes as the locally built one,
     * then asks the manager to fill it from the four resource arrays and save it.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1585261672_69c6957bfc_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audioplayer_1585261672_69c6957bfc/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, so lists built here and in onCreate compare as
        // the same playlist.
        builder.id = this.getClass().getName();

        Audioplayer_1585261672_69c6957bfc_PlaylistManager.setCurrentPlaylist(builder.build());
            
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1585261672_69c6957bfc_track_files);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1585261672_69c6957bfc_track_titles);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585261672_69c6957bfc_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1585261672_69c6957bfc_track_types);
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", "Audioplayer_1585261672_69c6957bfc_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        
        this.startRefreshSpinner();
    }

    /**
     * Code 50 is the return from the write-settings screen; if the grant now holds and a request
     * is pending, the flow continues with the storage permission step, otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != PERMISSION_REQUEST_NONE && pendingItemIndex != -1) {
                        requestSetAsPermission(permissionRequestCode, pendingItemIndex);
                    }
                }
                else {
                    permissionRequestCode = PERMISSION_REQUEST_NONE;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Picks the primary tint (the palette colour, or the toolbar theme's primary when color is -1)
     * and a secondary derived from the theme, then tints the controls. SRC_IN keeps each icon's
     * shape and replaces its colour; the shuffle and repeat indicators start in the secondary
     * colour.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeColors(this, themeId));
            }
        }
        else {
            primaryColor = color;
        }

        // The secondary falls back to the primary when the theme id cannot be resolved.
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeColors(this, themeId), primaryColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Shuffle on tints the indicator in the primary colour; sequential, or any other mode, resets
     * the icon and tints it secondary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton image = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            int resId = R.drawable.ic_shuffle_black_24dp;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    image.setImageDrawable(getResources().getDrawable(resId));
                    image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(resId));
                    image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's list, updates the indicator,
     * stores the mode and optionally toasts. The activity's list is shuffled first; the service
     * list is shuffled only when its content differs from it, since a shared or equal list would
     * otherwise be reordered twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = (playlist != null) ? !servicePlaylist.sameContentAs(playlist) : true;
                
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        
        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value right
                // after.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Each repeat mode gets its icon and tint: the repeat-one icon for ONE_TRACK, primary tint for
     * either active mode, secondary for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter, the playlist through its field; then the
     * indicator and preference are updated, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        
        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Redraws both indicators from the effective modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this cache.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Storing the text in statusText first keeps it for onSaveInstanceState even when the title
     * view is not available.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Puts the seek bar and current time back to the start, e.g. after playback stops.
     */
    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * A single Toast is reused, so rapid taps replace the text on screen instead of queueing one
     * toast per tap.
     */
    private void showToast(String message)
    {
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
     * The same click listener serves both buttons and tells them apart by the which argument;
     * cancelling by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Named file for the shuffle and repeat modes; the list position uses the activity's own
     * getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.ixlerel.dev5820.app645061.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * As getSavedShuffleMode, with OFF as the default and REPEAT_MODE as the key.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's playback state and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Cancels any info fetch so it cannot report to a destroyed screen, and drops the service
     * reference.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or index 0 without a
     * playlist. Prev and next go to the service only when it plays this screen's list; otherwise
     * they move the local index and redraw. Shuffle toggles; repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, with a toast each time.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            boolean analyticsNeeded = false;

            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        int targetIndex = 0;

                        if (playlist != null) {
                            targetIndex = playlist.getCurrentIndex();
                        }
                        playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", targetIndex);
                        playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        analyticsNeeded = true;
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                        startService(stopIntent);
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                        startService(pauseIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlaylistActive()) {
                        Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());

                        startService(prevIntent);
                    }
                    else
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistActive()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                        startService(nextIntent);
                    }
                    else
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                default:
                    break;
            }

            if (analyticsNeeded) {
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
    }

    /**
     * True only when the service exists and is playing a list that isSameAs reports equal to this
     * screen's; controls and broadcasts are tied to this.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A device with no telephony manager at all is treated as having telephony; only
     * PHONE_TYPE_NONE rules it out.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Redraws the controls from the service. When the service plays this screen's list, the seek
     * bar range becomes the track duration, positions of -1 show as 0:00, and progressUpdater is
     * scheduled while playing. Otherwise the controls go idle and the list is redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service title replaces the shown text only when nothing useful is shown
                    // yet, so a now-playing text from a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(getTimeFormatOf(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(getTimeFormatOf(totalDuration));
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
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek the service; the progress updates made by
                        // code above also fire this listener, with fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(getTimeFormatOf(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } 
            else {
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
     * Exactly one of play and pause is visible; pause shows only when playing and the service
     * plays this screen's list.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlaylistActive();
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
     * Each tick flips the current-time view between visible and invisible; no view means no
     * change.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run() 
        {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * After stopping, the view is forced visible so it does not stay hidden from a half-finished
     * blink; without a current-time view the blinker is left as it is.
     */
    private void stopBlinking() 
    {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Formats a millisecond position with TimeFormatter, as in the "0:00" placeholders.
     */
    private static String getTimeFormatOf(int timeMillis)
    {
        return TimeFormatter.format(timeMillis);
    }

    /**
     * Copies the service position into the seek bar and time once a second, and reposts itself
     * only while the service is playing. A null seekBar, as set in onStop, ends the loop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(getTimeFormatOf(current));
                    } else {
                        seekBar.setProgress(current);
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
     * With a refresh menu item the spinner starts now; without one, refreshAnimating stays true so
     * onCreateOptionsMenu starts it when the menu is built.
     */
    private void startRefreshSpinner() {
        boolean needsAnimation = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needsAnimation = false;
        }
        refreshAnimating = needsAnimation;
    }

    /**
     * Clears the pending flag too, so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Type label reported to the base activity's analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The activity title string doubles as the analytics title.
        return getString(R.string.Audioplayer_1585261672_69c6957bfc_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll. With a playlist and the service present, a pending autoplay index (or a pending
     * refresh, as index 0) plays only when the service is preparing, or is paused on a different
     * list, so current playback is not interrupted.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                this, playlist, R.layout.audio_list_row_audioplayer_1585261672_69c6957bfc));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The autoplay index is consumed whether or not it played, so it cannot fire again
                // later.
                autoPlayTrack = -1;
            } 
            else {
                if (!pendingPlaylistRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Ringtone files must be written to external storage, so setAsAudio refuses when it is not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only with a bound cache service and a non-empty name whose cached path exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Sets the current index, reads the item through the adapter, and when both item and service
     * exist hands the list to the service and starts PLAY at that index. If not bound yet, it
     * binds with the same intent, and onServiceConnected later refreshes the UI.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());

            playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropped so updatePlayerUi looks the title view up again.
            titleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Inflates the controls stub, wires the buttons, restores saved state, then gets a playlist: a
     * load through the manager for expandable lists, or a local build from resources otherwise. It
     * ends by setting the volume stream, loading the ad and applying theme colours.
     */
    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1585261672_69c6957bfc_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated root keeps the id from its own layout.
            musicControls.setInflatedId(-1);
            View inflatedStub = musicControls.inflate();

            if (inflatedStub == null) {
                musicControls.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size changes never resize the list itself, so the RecyclerView can skip some layout
        // passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameRes == -1) {
            defaultNameRes = AppInfo.getName(this);
        }

        boolean needsTrackInfoData = false;

        // Restores what onSaveInstanceState stored; a saved trackInfoItem marks an unfinished info
        // request.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                needsTrackInfoData = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not replay the
        // track.
        if (startIntent != null && savedState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistRefresh = false;

        // While the manager is still loading, its broadcast will deliver the playlist, so no new
        // load starts; only the flags are reset and the spinner is resumed if expansion is under
        // way.
        if (!Audioplayer_1585261672_69c6957bfc_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585261672_69c6957bfc_track_types, R.array.Audioplayer_1585261672_69c6957bfc_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = 86400000L; // 24 hours

                if (showingTrackInfo || needsTrackInfoData) {
                    // An age limit of 0 is passed when track info is showing or pending, instead
                    // of the usual day.
                    maxAgeMillis = 0;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // Build a playlist locally
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audioplayer_1585261672_69c6957bfc/playlist_0";

                builder = builder.fromResources(this,
                    R.array.Audioplayer_1585261672_69c6957bfc_track_files,
                    R.array.Audioplayer_1585261672_69c6957bfc_track_titles,
                    R.array.Audioplayer_1585261672_69c6957bfc_track_descriptions,
                    R.array.Audioplayer_1585261672_69c6957bfc_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();

                // The local playlist is ready at once, so the list is shown without waiting for
                // the service.
                playlist = builder.build();

                this.refreshList();
            }
        }
        else {
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585261672_69c6957bfc_track_types, R.array.Audioplayer_1585261672_69c6957bfc_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audioplayer_1585261672_69c6957bfc_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        
        // Only the rotation is recorded here.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means no palette colour yet, so the theme colours are used until onToolbarSwatchReady
        // arrives.
        applyThemeColors(-1);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * tells them apart by action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping its current track when the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // The service's list wins only when it is not this screen's list yet describes the same
        // playlist as the new one. Then its current index is kept if it still points at the
        // service's current item; otherwise the item is looked up in the new list, first as an
        // object, then by URL. The playback state is always copied, and the service always
        // receives the new list.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service index is 3, but its current item has moved to position
                    // 5 in the reloaded list, so index becomes 5.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A failed lookup gives -1, which isValidIndex rejects, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED adopt the published list but keep the
     * modes in effect before it, sync it into the service, redraw, and put the service on the new
     * list if it was playing the old one. NOT_LOADED falls back to expanding, and an ERROR with
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service
                // against the old list.
                boolean keepSamePlaylistPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap, so a loaded file cannot override the user's
                // current shuffle and repeat choice.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audioplayer_1585261672_69c6957bfc_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    
                    syncServicePlaylist(playlist);
                    
                    refreshList();
                    updateModeIndicators();

                    // A loaded playlist is written back straight away through the manager.
                    savePlaylist();

                    if (keepSamePlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } 
            else 
            if ("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else
            if ("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepSamePlaylistPlaying = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                final Playlist newPlaylist = Audioplayer_1585261672_69c6957bfc_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;
                    
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (keepSamePlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshSpinner();
            } 
            else 
            if ("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } 
            else 
            if ("com.ixlerel.dev5820.app645061.Audioplayer_1585261672_69c6957bfc.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateValue = intent.getStringExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS");

                if (stateValue != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateValue);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls. Every broadcast is ignored unless the service
     * plays this screen's list, so another list's playback cannot change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            final String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name; the service must send a
                // PlaybackState constant name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateValue);
                switch (newState) {
                    // Preparing shows the new title, switches to the pause button early and
                    // rewinds the seek bar; Stopped rewinds and blanks a real title; Paused blinks
                    // the time; Playing redraws everything.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so rows can reflect the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } 
            else 
            if ("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra shows as 0.
                    int currentPosition = intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(getTimeFormatOf(currentPosition));
                }
            } 
            else 
            if ("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringText = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.NOW_PLAYING_TEXT");
 
                // Empty text shows the no_track placeholder. While the service is stopped, a text
                // update blanks a real title rather than showing it.
                if (stringText == null || stringText.length() == 0) {
                    stringText = getString(R.string.no_track);
                }
                else 
                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stringText = "";
                    }
                }
                setTrackTitle(stringText);
            } 
            else 
            if ("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED".equals(action)) {
            } 
            else 
            if ("com.ixlerel.dev5820.app645061.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title.
                String message = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * False for null and for the URL remembered in lastBadHtml; onPrepareDialog skips the metadata
     * fetch in the false case.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * With real metadata, which is compared by identity against the shared empty instance, the
     * title gets the stream description after a blank line, and a status block lists online state,
     * listeners, peak, maximum and bitrate one per line. Artist, album and year are always
     * cleared, so the dialog hides those rows.
     */
    private void fillTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String scInfo;

        if (metadata != null && metadata != StreamMetadata.empty()) {
            String CRLF = System.getProperty("line.separator");

            if (metadata.getDescription().length() > 0) {
                trackInfoTitle = item.title + CRLF + CRLF + metadata.getDescription();
            }
            else {
                trackInfoTitle = item.title;
            }

            scInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + CRLF + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + CRLF + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + CRLF + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + CRLF + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            scInfo = "";
        }

        trackInfoShoutcast = scInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        // Cleared at once, before the posted work runs, so onSaveInstanceState no longer sees a
        // pending request.
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        
        if (handler != null) {
            // The dialog work is posted to the main-thread handler, so the callback may call this
            // from any thread; the progress dialog is removed before the info dialog opens at the
            // top.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    Audioplayer_1585261672_69c6957bfc.this.showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    // Steps of the track-info helpers: the running task is over, the dialog starts at its top, and
    // no item waits for its info any more.
    void hideProgressDialog()
    {
        // Dropping the reference means a later cancel or onDestroy has no task to cancel.
        trackInfoTask = null;
    }

    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    void prepareTrackInfoDialog()
    {
        trackInfoItem = null;
    }

    /**
     * Reconciles the cache records with the playlist and the service state on a background thread,
     * and returns whether any record changed; onPostExecute redraws the list when it did. The
     * activity field must be set before execute, because every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audioplayer_1585261672_69c6957bfc activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean dirty = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both policies are read once, so one pass applies the same rules to every track.
                boolean allowCache = CachePolicy.isCachingAllowed();
                boolean allowAutoDownload = CachePolicy.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another list, so no track
                    // of this list matches as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    // Checking isCancelled each round lets cancel(true) from onStop end the loop
                    // between items.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // A pinned record stays pinned only while caching is allowed and
                                // its file exists; a downloaded, unpinned record becomes pinned
                                // under the same test, or goes back to NONE.
                                if (cacheItem.pinned) {
                                    if (!(allowCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(url, false);
                                        dirty = true;
                                    }
                                }
                                else
                                if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;

                                // With auto-download allowed, records still QUEUED are enqueued
                                // again if cacheable and not a stream. A record marked PLAYING or
                                // STREAMING that is not the service's current item is set to
                                // STOPPED.
                                if (allowAutoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isStream()) {
                                        activity.cacheService.enqueueDownload(item.url);
                                    }
                                }
                                else
                                if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // PAUSED while paused, and is left as it is in any other state.
                            if (samePlaylist && isCurrentItem) {
                                CacheItem.CacheState newStatus;
                                AudioCacheService cacheOp;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheOp = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheOp = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheOp = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                cacheOp.setItemStatus(url, newStatus);
                                dirty = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pinned and downloaded rules run; other records
                    // are skipped, and dirty is set only for records that changed.
                    int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String url = item.url;

                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                
                                if (cacheItem.pinned) {
                                    if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemPinned(url, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else
            if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return dirty;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraws only when the pass changed something and the task was not cancelled, and the
            // list view still exists.
            Boolean dirty = (Boolean) result;
            if (!isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
