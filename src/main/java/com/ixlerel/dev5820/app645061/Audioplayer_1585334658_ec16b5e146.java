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
 * Audioplayer_1585334658_ec16b5e146 activity.
 */
public class Audioplayer_1585334658_ec16b5e146 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Static, so the value is shared by every instance of this activity in the process.
	 */
	private static boolean startupFlag = true;
	/**
	 * Shared by all instances; isParentReachable() asks it whether a parent activity can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * The toolbar color reported by the toolbar swatch.
	 */
	private int toolbarColor;

	/**
	 * The "current" status text.
	 * <p>This is saved for quick access when restoring
	 * from a configuration change.</p>
	 */
	private String statusText;

	/**
	 * Set from the binder in playerConnection and cleared in onDestroy. It can be null between
	 * those points, so every use is guarded.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True only between cacheConnection's connect and disconnect callbacks.
	 */
	private boolean cacheBound;

	/**
	 * A handle to the service that handles audio caching.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop, so a sync never outlives the visible activity.
	 */
	private CacheSyncTask cacheTask;

	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. It is saved in onSaveInstanceState and reapplied in
	 * onPrepareDialog, and reset to 0 for each newly fetched track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is kept across recreation under "GettingTrackInfo", and
	 * its presence on restore forces a fresh playlist load.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTaskRef;
	/**
	 * Holds a URL, not markup. differsFromLastBadHtml() compares it against an item URL so that
	 * stream metadata is not fetched twice for a URL that failed before.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	/**
	 * When set, the next service connection or playlist refresh starts playback at track 0. It is
	 * cleared once acted on.
	 */
	private boolean needsPlaylistRefresh;
	/**
	 * True only from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * A reference to the playlist refresh menu item, when visible.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a spinner was asked for while no refresh menu item existed yet.
	 * onCreateOptionsMenu starts it once the item is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. It is true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is up. Both dialog callbacks clear it, and it survives
	 * recreation so the dialog can be refilled.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private CacheSession cacheRequest;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The resource id of the default artwork for this app.
	 * <p>It's -1 until the activity is initialized, and thereafter will be
	 * whatever is returned by {@link AppInfo#getDefaultArtResId(android.content.Context)}.</p>
	 */
	int defaultArtResId = -1;

	/**
	 * -1 means no permission request is pending. Otherwise it holds the context-menu group: 1 is
	 * ringtone, 2 is notification, 3 is alarm.
	 */
	private int permissionRequestType = -1;
	/**
	 * -1 means no item. Otherwise it is the playlist index waiting on a permission result.
	 */
	private int permissionRequestItem = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Toast object to hold status messages.
	 */
	private Toast statusToast = null;

	/**
	 * Placeholder colours. applyThemeColors always overwrites inactiveColor, but activeColor stays
	 * at this value when no toolbar theme resolves.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * serviceBinding marks a bind in flight, so onStart does not bind twice before
	 * onServiceConnected arrives.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Blink phase of the current-time text. It flips on every titleBlinker tick.
	 */
	private boolean titleVisible = false;
	private final Handler handler = new Handler();

	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra. -1 means nothing to autoplay, and it is reset to
	 * -1 once used so the track plays only once.
	 */
	private int autoPlayTrack = -1;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {

			// We've bound to the audio service, cast the IBinder
			// and get the service instance.
			ServiceBinder binder = (ServiceBinder) service;
			// The reference may yield null, so audioService is checked before each use below.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Update our UI to reflect the current state of the audio service.
			updatePlaybackUi();

			// Resumes the paused-state blink when returning to a player already paused on this
			// playlist.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			// Check if we need to update the service's playlist
			if (playlist != null && audioService != null) {

				// Check if we have a current playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist counts as none, and it is replaced with ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {

					// Adopt the service's instance so that the activity, the adapter and the
					// service all mutate the same playlist object.
					if (playlist.matches(servicePlaylist)) {

						// Update our local reference to be the service's copy --
						// otherwise other methods will use different objects.
						playlist = servicePlaylist;

						// Reset to beginning. Don't start playing.
						audioService.trackIndex = 0;
						// Loading must not start audio on its own. Playback starts only through
						// playTrackAt below.
						audioService.setPlayOnLoad(false);

						// Refresh the playlist view, so we show the service's playlist.
						AudioListAdapter viewAdapter = (AudioListAdapter) playlistView.getAdapter();
						if (viewAdapter != null) {
							viewAdapter.setPlaylist(servicePlaylist);
						}
					}

				} else {

					// We don't have a current playlist - set it to service.
					// Do not start playing, but set to the beginning.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setPlayOnLoad(false);
				}

				// Check if we got here from the "play" action row/menu-item.
				if (autoPlayTrack >= 0) {

					// If so, then play the requested track.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsPlaylistRefresh = false;

				} else if (needsPlaylistRefresh) {
					playTrackAt(0);
					needsPlaylistRefresh = false;
				}

			}

			// Sync the shuffle and repeat modes.
			updateShuffleIcon(getShuffleMode());
			// The icons are synced after the playlist swap, because getShuffleMode/getRepeatMode
			// fall back to the playlist or service values.
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * The connection to the service that handles audio caching.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Switch the cache service over to its audio-specific file.
			audioCacheService.switchToFile("audio_cache.dat");

			// Populate the service using entries from this activity's cache file.
			audioCacheService.loadIfNotMarked("Audioplayer_1585334658_ec16b5e146_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A cache request is meaningless without the service, so it is dropped with the
			// binding.
			cacheRequest = null;
		}
	};

	/**
	 * Toggles the visibility of the current-time text while playback is paused.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The view can be unset before the first time text is written. The tick is then
			// skipped and the phase is not toggled.
			if (null != currentTimeView) {
				if (titleVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			// Reschedules itself every 1000 ms only while the service reports playing, so the loop
			// ends by itself on pause or stop.
			if (null != audioService) {
				if (null != seekBar) {
					int seekPosition = audioService.getPosition();
					// A position of -1 means the service has no position yet. The label then shows
					// "0:00".
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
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
	 * Returns the analytics event category name.
	 *
	 * @return the analytics event category name.
	 */
	private static String getAnalyticsEventName() {
		// Produces "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Creates and returns the now-playing text for the given item.
	 *
	 * @param currentItem the current audio item.
	 * @return the now-playing text for the current audio item.
	 */
	private String buildNowPlayingText(AudioItem currentItem) {

		// Define a string to hold the now-playing text
		String playingText = "";

		if (null != currentItem) {

			String title = currentItem.title;
			// A null or empty title falls through to the URL branch.
			if (null != title && title.length() > 0) {

				// Get metadata
				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;

				// Flag any existing metadata elements
				boolean hasArtist = (null != artist && artist.length() > 0);
				boolean hasAlbum = (null != album && album.length() > 0);
				boolean hasYear = (null != year && year.length() > 0);

				// If we got metadata, build a string out of it
				if (hasArtist || hasAlbum || hasYear) {

					// We have metadata: build a string out of it and the title
					StringBuilder sb = new StringBuilder();
					sb.append(title);
					sb.append(" (");
					if (hasArtist) {
						sb.append(artist);
						if (hasAlbum) {
							sb.append(", ");
							sb.append(album);
						}
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else if (hasAlbum) {
						sb.append(album);
						if (hasYear) {
							sb.append(", ");
							sb.append(year);
						}
					} else {
						// Reached only when a year is present, because the enclosing test requires
						// at least one field.
						if (hasYear) {
							sb.append(year);
						}
					}
					sb.append(")");

					// Save the string built from the metadata and title
					playingText = sb.toString();

				} else {

					// We don't have metadata: just use the title
					playingText = title;

				}

				// If the item shows its URL, append it
				if (currentItem.showsUrl()) {

					// Add a "spacer" if there's already text
					if (playingText.length() > 0) {
						playingText = playingText + " ";
					}

					// Add the URL
					playingText = playingText + currentItem.url;

				}

			} else {

				// We don't have a title: use the URL
				String url = currentItem.url;
				if (null != url && url.length() > 0) {
					playingText = currentItem.url;
				}

			}
		}

		// Return the result to the caller
		return getString(R.string.listening_to, playingText);
	}

	/* BEGIN lifecycle */

	@Override
	public void onCreate(Bundle state) {

		// The superclass sets the content view, so the findViewById calls below depend on running
		// after it.
		super.onCreate(state);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title text for the activity.
		setToolbarTitle(R.string.Audioplayer_1585334658_ec16b5e146_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the inflated layout instead of the stub's id.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (null == inflated) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached by updatePlayPauseButtons, so they are only looked up
		// when unset.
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

		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (null != button) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (null != button) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != button) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (null != button) {
			button.setOnClickListener(this);
		}

		// Set up the list view
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// The playlist rows do not change the RecyclerView's own size, which lets layout passes
		// skip re-measuring it.
		playlistView.setHasFixedSize(true);

		// Specify a layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// -1 marks "not yet resolved", so the lookup runs once per instance.
		if (defaultArtResId == -1) {
			defaultArtResId = AppInfo.getDefaultArtResId(this);
		}

		boolean hadTrackInfo = false;
		// Restore order matters: statusText is reapplied here, before any service update can
		// overwrite the title.
		if (state != null) {
			// Check whether we're showing a track-info dialog on restart
			showingTrackInfo = state.getBoolean("ShowingTrackInfo");

			// Get the last html that failed to parse
			lastBadHtml = state.getString("LastBad7Html");

			// A non-null item here means a fetch was interrupted by recreation.
			pendingTrackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			if (null != pendingTrackInfoItem) {
				hadTrackInfo = true;
			}

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			statusText = state.getString("StatusText");
			if (null != statusText) {
				setTrackTitleText(statusText);
			}

			startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");
			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}

		// Get our intent and check for special instructions
		Intent intent = getIntent();
		if (null != intent && state == null) {
			// See if we should autoplay a track
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			// See if we're from a notification
			intent.getBooleanExtra("fromNotification", false);
		}

		needsPlaylistRefresh = false;
		// With no saved manager state, the playlist is either loaded from file, if expandable, or
		// built directly from resources.
		if (!Audioplayer_1585334658_ec16b5e146_PlaylistManager.hasState(this)) {

			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1585334658_ec16b5e146_track_types,
					R.array.Audioplayer_1585334658_ec16b5e146_track_files);

			if (playlistExpandable) {

				needRefreshAction = true;

				// Load the saved playlist, with a max age of 24 hours unless
				// track info is being shown.
				long maxAgeMs = ((showingTrackInfo || hadTrackInfo) ? 0L : 86400000L);
				loadPlaylist(maxAgeMs);

			} else {

				// Create the playlist object for this activity instance
				// from the app's resources.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// This id must match the one used in expandPlaylist, so built and expanded lists
				// compare as the same playlist.
				builder.id = "Audioplayer_1585334658_ec16b5e146/playlist_8";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
						this,
						R.array.Audioplayer_1585334658_ec16b5e146_track_files,
						R.array.Audioplayer_1585334658_ec16b5e146_track_titles,
						R.array.Audioplayer_1585334658_ec16b5e146_track_descriptions,
						R.array.Audioplayer_1585334658_ec16b5e146_track_types);
				resourceBuilder.source = Playlist.Source.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				// Records this activity as the playlist's owner.
				resourceBuilder.ownerName = getClass().getName();
				playlist = resourceBuilder.build();

				// Update the UI
				refreshPlaylistView();

			}
		} else {

			// Only a fresh start recomputes these. On recreation the saved flags from the bundle
			// are kept.
			if (null == state) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585334658_ec16b5e146_track_types, R.array.Audioplayer_1585334658_ec16b5e146_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the playlist manager is still working, show a spinner.
			if (Audioplayer_1585334658_ec16b5e146_PlaylistManager.isRunning(this)) {
				startRefreshSpinner();
			}

		}

		// Let the system know the volume should be controlled via stream type.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(
				this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			// Rotation is sampled once per creation.
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Repeats the banner load that onCreate did, for the case where the ad load was deferred.
		AdHelper.loadBanner(
			this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (null != shareItem) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareItem) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spinner requested earlier is
		// started now that the item can be found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes false as the superclass's extra flag.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (null != shuffleModeItem) {
			SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
			if (null != shuffleMenu) {

				// Get the current shuffle mode.
				Playlist.ShuffleMode currShuffleMode = getShuffleMode();

				// Any mode other than SEQUENTIAL is shown as shuffle on.
				int menuId = (currShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on;
				MenuItem shuffleItem = shuffleMenu.findItem(menuId);
				if (null != shuffleItem) {
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (null != repeatModeItem) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (null != repeatModeMenu) {

				// Get the current repeat mode.
				Playlist.RepeatMode currRepeatMode = getRepeatMode();

				// Set the requested item as checked.
				int menuItemId = R.id.repeat_mode_off;
				switch (currRepeatMode) {
					case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
					default: break;
				}
				MenuItem item = repeatModeMenu.findItem(menuItemId);
				if (null != item) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean itemHandled = false;

		switch (item.getItemId()) {

			case R.id.repeat_mode_off:
				// Repeat changes are ignored without a playlist. Shuffle changes are always
				// applied, since setShuffleMode handles a null playlist.
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (null != playlist) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:
				Toast.makeText(Audioplayer_1585334658_ec16b5e146.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;

			// Sent as an intent to the service rather than as a direct call, so the service
			// handles stop through its own command path.
			case R.id.stop: {
				if (null != audioService) {
					Intent stopIntent = new Intent(audioService.stopAction(),
							null, Audioplayer_1585334658_ec16b5e146.this, audioService.getClass());

					startService(stopIntent);
				}
				itemHandled = true;
				break;
			}
			case R.id.refresh: {
				// Save the scroll position and expand the playlist again.
				saveScrollPosition();
				expandPlaylist();

				// Record this event in analytics.
				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				itemHandled = true;
				break;
			}
			case R.id.share: {
				String shareText = "";

				// The service's view of the current track is preferred. The local playlist is used
				// only when the service has none.
				if (null != audioService && audioService.hasCurrentTrack()) {

					// Get the current track title
					String nowPlayingTitle = audioService.getCurrentTitle();
					// The "No Track" placeholder is not worth sharing, so it is treated as no
					// title.
					if (null != nowPlayingTitle && nowPlayingTitle.length() > 0 &&
							!nowPlayingTitle.equals(getString(R.string.no_track))) {

						// We have a title: get the "listening-to" text
						shareText = getString(
								R.string.listening_to, nowPlayingTitle);
					}

					// Get the current audio item
					AudioItem currentItem = audioService.getCurrentItem();
					if (null != currentItem && currentItem.showsUrl()) {

						// Add a spacer between additional elements
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}

						// Add the item's URL
						shareText = shareText + currentItem.url;
					}
				} else if (null != playlist && playlist.getCurrentIndex() != -1) {

					// Get the current audio item
					AudioItem currentItem = playlist.getCurrent();
					shareText = buildNowPlayingText(currentItem);
				}

				// If we don't have any share text, use the app name
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppInfo.getAppName(Audioplayer_1585334658_ec16b5e146.this, defaultArtResId));
				}

				// Create and start the share intent.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				itemHandled = true;
				break;
			}
			default:
				break;

		} // switch (item.getItemId())

		// Anything not consumed here goes to the superclass, such as the home or up navigation.
		return itemHandled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so any later restoreScrollPosition can
		// reuse it.
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Call the superclass's version of this override
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change. onPause clears
		// the flag again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (null != pendingTrackInfoItem) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		// May write null, which restores as null.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read live only while the dialog is showing. Otherwise the last
		// stored value is kept as is.
		if (showingTrackInfo && null != trackInfoView) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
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
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Re-read on every start, so a change in preferences takes effect when returning.
		playerType = PodcastPreferences.getPlayerType(this);

		// Skipped if bound or already binding. onStop resets both flags so the next start rebinds.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent audioIntent = new Intent("com.ixlerel.dev5820.app645061.audio.action.START", null,
					Audioplayer_1585334658_ec16b5e146.this, AudioService.class);
			// Player type 0 is the value this activity uses throughout.
			audioIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);

			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Create our receiver, if necessary
		if (null == audioServiceReceiver) {
			IntentFilter audioIntentFilter = new IntentFilter(
					"com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED");
			audioIntentFilter
					.addAction("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter
					.addAction("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						audioIntentFilter);
			}
		}

		// Create our receiver, if necessary
		if (null == setRingtoneReceiver) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter
					.addAction("com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						ringtoneFilter);
			}
		}

		// Create our receiver, if necessary
		if (null == playlistManagerReceiver) {
			IntentFilter mgrFilter = new IntentFilter(
					"com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.broadcast.PLAYLIST_LOADED");
			mgrFilter
					.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			mgrFilter
					.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.broadcast.PLAYLIST_SAVED");
			mgrFilter
					.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			mgrFilter
					.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.broadcast.ERROR");
			mgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						mgrFilter);
			}
		}

		// Update our UI to reflect the current state of the audio service.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist if it's expandable and not already saved.
		if (playlistExpandable) {
			if (!Audioplayer_1585334658_ec16b5e146_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// Stop the task that syncs the cache data.
		if (null != cacheTask) {
			// Cancelling with true interrupts the worker. Its loop also checks isCancelled() on
			// each item.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the audio service.
		if (serviceBound) {
			// Unbinding does not trigger onServiceDisconnected, so the flags are reset by hand.
			unbindService(playerConnection);

			serviceBound = false;
			serviceBinding = false;
		}

		// Stop our receivers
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

		// Null our references to visible views
		trackTitleView = null;
		seekBar = null;

		// Refresh spinner state is not carried across stops.
		stopTitleBlink();
		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// Cancels a pending fetch so its callback does not show a dialog for a destroyed activity.
		if (null != trackInfoTaskRef) {
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		final Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(
					Audioplayer_1585334658_ec16b5e146.this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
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

		// The spinner cancel listener stops the fetch and removes the dialog, so the next
		// showDialog builds a new one.
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog spinner = new ProgressDialog(
					Audioplayer_1585334658_ec16b5e146.this);
			dialog = spinner;
			spinner.setMessage(getString(R.string.getting_track_info));
			spinner.setIndeterminate(true);
			spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancel with no running task does nothing and leaves the dialog in place.
					if (null != trackInfoTaskRef) {
						trackInfoTaskRef.cancel(true);
						trackInfoTaskRef = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The track-info fields are filled on every show because one dialog view is reused for
		// different tracks.
		if (id == DIALOG_TRACK_INFO) {

			// Only filled while showingTrackInfo is set. A dialog being restored with the flag
			// cleared keeps its old content.
			if (showingTrackInfo && null != trackInfoView) {

				// Set the title
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (null != tv) {
					// An empty title shows the "no title" string rather than a blank line.
					tv.setText(null != trackInfoTitle && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				// Set the next heading and text
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);

				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Each optional section is shown only when its text is non-empty. Otherwise the
				// heading, divider and text are all hidden.
				if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
					if (null != heading) {
						heading.setVisibility(View.VISIBLE);
					}
					if (null != line) {
						line.setVisibility(View.VISIBLE);
					}
					if (null != tv) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != heading) {
						heading.setVisibility(View.GONE);
					}
					if (null != line) {
						line.setVisibility(View.GONE);
					}
					if (null != tv) {
						tv.setVisibility(View.GONE);
					}
				}

				// Set the next heading and text
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);

				tv = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
					if (null != heading) {
						heading.setVisibility(View.VISIBLE);
					}
					if (null != line) {
						line.setVisibility(View.VISIBLE);
					}
					if (null != tv) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != heading) {
						heading.setVisibility(View.GONE);
					}
					if (null != line) {
						line.setVisibility(View.GONE);
					}
					if (null != tv) {
						tv.setVisibility(View.GONE);
					}
				}

				// Set the next heading and text
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);

				tv = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (null != trackInfoYear && trackInfoYear.length() > 0) {
					if (null != heading) {
						heading.setVisibility(View.VISIBLE);
					}
					if (null != line) {
						line.setVisibility(View.VISIBLE);
					}
					if (null != tv) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != heading) {
						heading.setVisibility(View.GONE);
					}
					if (null != line) {
						line.setVisibility(View.GONE);
					}
					if (null != tv) {
						tv.setVisibility(View.GONE);
					}
				}

				// Set the next heading and text
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);

				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
					if (null != heading) {
						heading.setVisibility(View.VISIBLE);
					}
					if (null != line) {
						line.setVisibility(View.VISIBLE);
					}
					if (null != tv) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (null != heading) {
						heading.setVisibility(View.GONE);
					}
					if (null != line) {
						line.setVisibility(View.GONE);
					}
					if (null != tv) {
						tv.setVisibility(View.GONE);
					}
				}

				// Set the next heading and text
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);

				tv = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
					if (null != heading) {
						heading.setVisibility(View.VISIBLE);
					}
					if (null != line) {
						line.setVisibility(View.VISIBLE);
					}
					if (null != tv) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Posted so the scroll runs after the text has been laid out. Scrolling
						// sooner would be limited by the old content height.
						if (null != scrollView) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					}
				} else {
					if (null != heading) {
						heading.setVisibility(View.GONE);
					}
					if (null != line) {
						line.setVisibility(View.GONE);
					}
					if (null != tv) {
						tv.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {

			// Start a task to get the track info
			final AudioItem item = pendingTrackInfoItem;
			if (null != item) {
				// Live streams get server metadata, unless this URL failed before. In that case
				// the dialog is shown straight away with empty metadata.
				if (item.type.isLiveStream()) {
					if (differsFromLastBadHtml(item.url)) {

						// Get the stream's metadata
						pendingTrackInfoItem = item;
						StreamInfoCallback trackInfoCallback = new StreamInfoCallback() {
							@Override
							public void onStreamInfo(StreamMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};

						StreamInfoTask streamTask = new StreamInfoTask(trackInfoCallback);
						trackInfoTaskRef = streamTask;
						streamTask.execute(item.url);
						return;
					}

					// The URL previously gave bad or no HTML: show what we have
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}

				pendingTrackInfoItem = item;

				TrackInfoCallback trackInfoCallback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(AudioItem updated) {
						showTrackInfo(updated, StreamMetadata.empty());
					}
				};

				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
					trackInfoTaskRef = assetTask;
					try {
						String filename = item.url;
						String folder = playlist != null ? playlist.folder : null;
						// Assets live under the playlist folder when one is set. For example,
						// folder "music" and file "a.mp3" give "music/a.mp3".
						String path = (null != folder && !"".equals(folder)) ? folder + "/" + filename : filename;

						AssetFileDescriptor afd = getAssets().openFd(path);
						assetTask.execute(afd);
						return;
					} catch (IOException e1) {
						e1.printStackTrace();
						trackInfoTaskRef = null;
						pendingTrackInfoItem = null;
						// Posted because removing the dialog directly inside its own prepare
						// callback is deferred to after preparation finishes.
						if (null != handler) {
							handler.post(new Runnable() {

								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
								}
							});
						}
						return;
					}
				}

				HtmlFetchTask htmlTask = new HtmlFetchTask(trackInfoCallback);
				trackInfoTaskRef = htmlTask;
				htmlTask.execute(item.url);
				return;
			}

			// No pending item means there is nothing to fetch, so the spinner is dismissed.
			if (null != handler) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// Request codes are the context-menu groups 1–3, passed as permission request codes by
		// setRingtoneWithPermission. They map to ringtone types 1, 2 and 4.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(permissionRequestItem, 1); // 1 = RINGTONE
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(permissionRequestItem, 2); // 2 = NOTIFICATION_SOUND
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(permissionRequestItem, 4); // 4 = ALARM_SOUND
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Any permission result ends the pending request, whether granted or not.
		permissionRequestType = -1;
		permissionRequestItem = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Context items carry the playlist index as their item id and the action as their group
		// id, matching onTrackContextMenu.
		int playlistIndex = item.getItemId();

		if (playlistIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {

			case 1: { // Set as ringtone
				if (ringtoneEnabled) {
					// WRITE_SETTINGS is checked before the storage permission. Without it the user
					// is sent to the system settings screen first.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, playlistIndex);
					} else {
						requestWriteSettingsWithPermission(1, playlistIndex);
					}
				}
				break;
			}
			case 2: { // Set as notification sound
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, playlistIndex);
					} else {
						requestWriteSettingsWithPermission(2, playlistIndex);
					}
				}
				break;
			}
			case 3: { // Set as alarm sound
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, playlistIndex);
					} else {
						requestWriteSettingsWithPermission(3, playlistIndex);
					}
				}
				break;
			}
			case 4: { // Share now-playing info
				if (shareEnabled) {
					AudioItem currentItem;
					if (null != playlist) {
						currentItem = playlist.getItem(playlistIndex);

						// Get the now-playing text
						if (null != currentItem) {
							String nowPlayingText = buildNowPlayingText(currentItem);

							// If we don't have any share text, use the app name
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										AppInfo.getAppName(Audioplayer_1585334658_ec16b5e146.this, defaultArtResId));
							}

							// Create the intent.
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

							// Start it.
							startActivity(shareIntent);
						} else {
							Toast.makeText(Audioplayer_1585334658_ec16b5e146.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(Audioplayer_1585334658_ec16b5e146.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
				break;
			}
			case 6: { // Get track info
				AudioItem currentItem;
				if (null != playlist) {
					currentItem = playlist.getItem(playlistIndex);
					if (null != currentItem) {
						pendingTrackInfoItem = currentItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			case 11: // Download, then play
				if (null != playlist) {

					AudioItem audioItem = playlist.getItem(playlistIndex);
					// Live streams and uncacheable items cannot be downloaded, so the request is
					// silently ignored for them.
					if (null != audioItem && audioItem.canCache() && !audioItem.type.isLiveStream()) {

						// Set up the queue request
						int requestCode = IdGenerator.next();
						Playlist queuePlaylist = playlist;
						String title = audioItem.title;

						// Create the play intent.
						Intent queueIntent = new Intent("com.ixlerel.dev5820.app645061.audio.action.PLAY", null,
								Audioplayer_1585334658_ec16b5e146.this, AudioService.class);
						queueIntent.putExtra(
								"com.ixlerel.dev5820.app645061.extra.TRACK_INDEX",
								playlistIndex);
						queueIntent
								.putExtra(
										"com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE",
										0);
						if (null != queuePlaylist) {
							queueIntent.putExtra(
									"com.ixlerel.dev5820.app645061.extra.PLAYLIST_ID",
									queuePlaylist.id);
						}

						// Let our service use the playlist manager
						queueIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1585334658_ec16b5e146_PlaylistManager.getPrefix());
						if (null != title && !title.isEmpty()) {
							queueIntent.putExtra(
									"com.ixlerel.dev5820.app645061.extra.TITLE",
									title);
						}

						Intent loadIntent = Audioplayer_1585334658_ec16b5e146_PlaylistManager.createLoadIntent(this,
								"Audioplayer_1585334658_ec16b5e146_playlist.json");
						queueIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						// Create a pending intent to launch the queue intent
						// when the caching operation is complete.
						PendingIntent pendingIntent = PendingIntent
								.getService(Audioplayer_1585334658_ec16b5e146.this,
										requestCode, queueIntent, 0);

						// If we got the pending intent, then cache the item
						if (null != pendingIntent) {

							// If the cache service is bound it is called directly. Otherwise it is
							// started with an intent that carries the same autoplay PendingIntent.
							if (null != audioCacheService) {
								audioCacheService.downloadItem(audioItem.url, false, true, pendingIntent);

							} else {

								// The cache service isn't bound: start it.
								Intent cacheIntent = new Intent(
										"com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.ixlerel.dev5820.app645061.extra.FROM_URI",
										audioItem.url);
								cacheIntent.putExtra(
										"com.ixlerel.dev5820.app645061.extra.AUTOPLAY",
										true);
								cacheIntent.putExtra(
										"com.ixlerel.dev5820.app645061.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(cacheIntent);
							}

							// Record this event in analytics.
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									Audioplayer_1585334658_ec16b5e146.this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}

				}
				break;

			case 12: // Download
				if (null != playlist) {

					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (null != audioItem && audioItem.canCache() && !audioItem.type.isLiveStream()) {

						// If the cache service isn't bound, start it with the item.
						if (null == audioCacheService) {
							Intent cacheIntent = new Intent(
									"com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.ixlerel.dev5820.app645061.extra.FROM_URI",
									audioItem.url);
							cacheIntent.putExtra(
									"com.ixlerel.dev5820.app645061.extra.AUTOPLAY", false);
							startService(cacheIntent);

						} else {
							audioCacheService.enqueueDownload(audioItem.url);
						}
					}
				}
				break;

			case 13: // Cancel Download
				if (null != playlist && null != audioCacheService) {
					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (null != audioItem) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			// Play and play-from-cache share one path. The choice of source is left to the
			// service.
			case 14: // Play
			case 15: // Play from cache
				playTrackAt(playlistIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // Pause
				// Only acts when the service holds this playlist and the index is playable.
				if (null != audioService && null != playlist && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(playlistIndex)) {
					audioService.trackIndex = 0;
					audioService.setPlayOnLoad(false);

					Intent pauseIntent = new Intent(audioService.pauseAction(),
							null, Audioplayer_1585334658_ec16b5e146.this,
							audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case 17: // Stop
				if (null != audioService && null != playlist && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(playlistIndex)) {
					audioService.trackIndex = 0;
					audioService.setPlayOnLoad(false);

					Intent stopIntent = new Intent(audioService.stopAction(),
							null, Audioplayer_1585334658_ec16b5e146.this,
							audioService.getClass());
					startService(stopIntent);
				}
				break;

			case 18: { // Seek to start position
				boolean shouldNotify = false;
				if (null != audioService && null != playlist) {
					if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(playlistIndex)) {
						audioService.trackIndex = 0;
						audioService.setPlayOnLoad(false);

						// If we're currently playing the item, seek to the beginning
						audioService.seekTo(0);

						if (null != audioCacheService) {
							audioCacheService.setItemSize(playlist.getUrl(playlistIndex), 0);
						}
						shouldNotify = true;
					} else if (null != audioCacheService) {

						// The audio service doesn't have a playable version,
						// so use the cache service directly.
						audioCacheService.setItemSize(playlist.getUrl(playlistIndex), 0);
						shouldNotify = true;
					}
					if (shouldNotify) {
						RecyclerView.Adapter viewAdapter = playlistView.getAdapter();
						if (viewAdapter != null) {
							viewAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: // Delete
				if (null != playlist) {
					AudioItem audioItem = playlist.getItem(playlistIndex);
					if (null != audioItem) {
						if (null != audioCacheService) {
							audioCacheService.deleteItem(audioItem.url);

						} else {

							// The cache service isn't bound, so send a delete-item intent.
							Intent cacheIntent = new Intent(
									"com.ixlerel.dev5820.app645061.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.ixlerel.dev5820.app645061.extra.FROM_URI",
									audioItem.url);
							startService(cacheIntent);

						}
					}
				}
				break;

			default:
				// Unknown groups go to the superclass, which then decides whether the item was
				// handled.
				return super.onContextItemSelected(item);

		} // switch (item.getGroupId())

		return true;
	}

	/**
	 * Handles clicks on the music controls.
	 *
	 * <p>{@inheritDoc}
	 */
	@Override
	public void onClick(View view) {

		Intent playIntent;

		if (null != view) {

			final int viewId = view.getId();
			if (viewId == R.id.play) {

				if (null != audioService) {
					// The service always receives our playlist, replacing whatever it held, and
					// playback starts at the playlist's current index.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					playIntent = new Intent(audioService.playAction(), null,
							Audioplayer_1585334658_ec16b5e146.this, audioService.getClass());

					// Start at the playlist's current index.
					int trackIndex = 0;
					if (null != playlist) {
						// This may be -1 when the playlist has no current item, and it is sent to
						// the service as is.
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					// Record this event in analytics.
					getAnalyticsEventName();
					getActivityTitleForAnalytics();

				}

			} else if (viewId == R.id.pause) {
				if (null != audioService) {
					Intent pauseIntent = new Intent(
							audioService.pauseAction(), null,
							Audioplayer_1585334658_ec16b5e146.this, audioService.getClass());

					startService(pauseIntent);
				}

			} else if (viewId == R.id.stop) {
				if (null != audioService) {
					Intent stopIntent = new Intent(
							audioService.stopAction(), null,
							Audioplayer_1585334658_ec16b5e146.this, audioService.getClass());

					startService(stopIntent);
				}

			} else if (viewId == R.id.prev) {

				// Go back to the previous file.
				boolean serviceHasPlaylist = isPlayingCurrentPlaylist();
				if (serviceHasPlaylist) {
					Intent prevIntent = new Intent(
							audioService.previousAction(), null,
							Audioplayer_1585334658_ec16b5e146.this, audioService.getClass());
					startService(prevIntent);
				} else if (null != playlist) {
					playlist.previous();
					RecyclerView.Adapter viewAdapter = playlistView.getAdapter();
					if (null != viewAdapter) {
						viewAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audioplayer_1585334658_ec16b5e146.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.next) {

				// Advance to the next file.
				boolean serviceHasPlaylist = isPlayingCurrentPlaylist();
				if (serviceHasPlaylist) {
					Intent nextIntent = new Intent(
							audioService.nextAction(), null,
							Audioplayer_1585334658_ec16b5e146.this, audioService.getClass());
					startService(nextIntent);
				} else if (null != playlist) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter viewAdapter = playlistView.getAdapter();
					if (null != viewAdapter) {
						viewAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audioplayer_1585334658_ec16b5e146.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (viewId == R.id.indicator_shuffle) {

				// Get the current shuffle mode.
				Playlist.ShuffleMode currShuffleMode = getShuffleMode();
				if (currShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode currRepeatMode = getRepeatMode();
				// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
				switch (currRepeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	/**
	 * Handle results returned to the {@link Audioplayer_1585334658_ec16b5e146} activity by
	 * its child activities.
	 *
	 * <p>{@inheritDoc}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Returning from the write-settings permission screen.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both pending values must still be set. A cancelled request has reset them to -1.
				if (permissionRequestType != -1 && permissionRequestItem != -1) {
					setRingtoneWithPermission(permissionRequestType, permissionRequestItem);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestItem = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// See if there's work to do.
		if (playlistExpandable) {

			// Resumes ads only when the playlist is expandable.
			AdHelper.resume();

			// Check the playlist status.
			PlaylistStatus status = Audioplayer_1585334658_ec16b5e146_PlaylistManager.getStatus(this);
			// An expanded but unapplied playlist is expanded again. A saved one is reloaded if it
			// is at most one day old (86400000 ms).
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {

				// Load the playlist with a max age of 24 hours.
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves the type and index first, so onActivityResult can finish the action when the user
	 * comes back from settings.
	 */
	private void requestWriteSettingsWithPermission(int type, int index) {

		this.permissionRequestType = type;
		this.permissionRequestItem = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's own write-settings page.
						intent.setData(Uri.parse("package:com.ixlerel.dev5820.app645061"));
						startActivityForResult(intent, 50);
						break;
					// Negative or any other button drops the pending request.
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestType = -1;
						permissionRequestItem = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestType = -1;
				permissionRequestItem = -1;
			}
		});
	}

	private void setRingtoneWithPermission(int type, final int index) {

		this.permissionRequestType = type;
		this.permissionRequestItem = index;

		// The storage permission is needed before setRingtoneForItem. The stored type doubles as
		// the request code for onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audioplayer_1585334658_ec16b5e146.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestType = -1;
								permissionRequestItem = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionRequestItem = -1;
					}
				});

			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}

		} else {

			// Menu types 1, 2, 3 map to ringtone types 1, 2, 4, which are the only values
			// getRingtoneTypeName accepts.
			switch (type) {
				case 1: { // Set as ringtone
					setRingtoneForItem(index, 1); // 1 = RINGTONE
					break;
				}
				case 2: { // Set as notification sound
					setRingtoneForItem(index, 2); // 2 = NOTIFICATION_SOUND
					break;
				}
				case 3: { // Set as alarm sound
					setRingtoneForItem(index, 4); // 4 = ALARM_SOUND
					break;
				}
				default:
					break;
			}
			// Cleared only on the direct path. The asynchronous paths clear the pending values in
			// their own callbacks.
			this.permissionRequestType = -1;
			this.permissionRequestItem = -1;
		}
	}

	/* END lifecycle */

	/* BEGIN custom methods */

	private Playlist.RepeatMode getRepeatMode() {

		// Try to read the saved mode.
		Playlist.RepeatMode foundMode = loadSavedRepeatMode();

		// Check if we need to use another method
		if (null == foundMode) {

			// See if there's a playlist.
			if (null != playlist) {

				// There's a playlist: use its value.
				foundMode = playlist.repeatMode;
			} else {

				// Use the service's repeat mode.
				if (null != audioService) {
					foundMode = audioService.getRepeatMode();
				} else {

					// There's nothing: use the default mode
					foundMode = Playlist.RepeatMode.OFF;
				}
			}

		}

		return foundMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {

		// Try to read the saved shuffle mode.
		Playlist.ShuffleMode foundMode = loadSavedShuffleMode();

		// Check if we need to use another method
		if (null == foundMode) {

			// See if there's a playlist.
			if (null != playlist) {

				// There's a playlist: use its shuffle mode.
				foundMode = playlist.shuffleMode;
			} else {

				// Use the service's shuffle mode.
				if (null != audioService) {
					foundMode = audioService.getShuffleMode();
				} else {

					// There's nothing: use the default mode
					foundMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}

		}

		return foundMode;
	}

	private SharedPreferences getPrefs() {
		// One preference file shared by every audio activity, so repeat and shuffle choices carry
		// across them.
		return getSharedPreferences("com.ixlerel.dev5820.app645061.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences mSettings = getPrefs();
		// valueOf throws IllegalArgumentException if the stored string is not a constant name.
		return null != mSettings
				? Playlist.RepeatMode.valueOf(mSettings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences mSettings = getPrefs();
		return null != mSettings
				? Playlist.ShuffleMode.valueOf(mSettings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private void applyThemeColors(int toolbarColor) {

		// Get the active color, from the toolbar theme if none was given.
		if (-1 == toolbarColor) {
			int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarColor = ThemeUtils.textColorFor(ThemeUtils.resolveTheme(this, toolbarTheme));
				activeColor = toolbarColor;
			}
		} else {
			activeColor = toolbarColor;
		}

		// Set the inactive color.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.tintColorFor(ThemeUtils.resolveTheme(this, toolbarTheme), activeColor);
		}

		// Set the play/pause button tint.
		ImageView imgButton;
		imgButton = (ImageView) findViewById(R.id.play);
		if (null != imgButton) {
			// SRC_IN tints the whole icon shape with the colour and keeps its alpha.
			imgButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imgButton = (ImageView) findViewById(R.id.pause);
		if (null != imgButton) {
			imgButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the track title color.
		TextView title = (TextView) findViewById(R.id.track_title);
		if (null != title) {
			title.setTextColor(activeColor);
		}

		// Set the current-time color.
		TextView currTime = (TextView) findViewById(R.id.time_current);
		if (null != currTime) {
			currTime.setTextColor(activeColor);
		}

		// Set the backwards button tint.
		imgButton = (ImageView) findViewById(R.id.prev);
		if (null != imgButton) {
			imgButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the forward button tint.
		imgButton = (ImageView) findViewById(R.id.next);
		if (null != imgButton) {
			imgButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the shuffle indicator color.
		imgButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != imgButton) {
			imgButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the repeat indicator color.
		imgButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != imgButton) {
			imgButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the total-time color.
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (null != totalTime) {
			totalTime.setTextColor(activeColor);
		}
	}

	private void setCurrentTimeText(String currentTime) {

		// The view is looked up lazily and cached, and later calls reuse it.
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTimeText(String totalTime) {

		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(totalTime);
		}
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener) {

		// The same listener serves both buttons and tells them apart by the "which" argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, yesNoListener)
				.setNegativeButton(android.R.string.cancel, yesNoListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The load is asynchronous. Its result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxCacheTimeMs) {

		Intent loadIntent = new Intent(
				"com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.action.LOAD",
				null, this, Audioplayer_1585334658_ec16b5e146_PlaylistManager.class);

		loadIntent.putExtra(
				"com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME",
				"Audioplayer_1585334658_ec16b5e146_playlist.json");

		loadIntent.putExtra(
				"com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxCacheTimeMs);

		startService(loadIntent);

	}

	private void savePlaylist() {

		Intent intent = new Intent(
				"com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1585334658_ec16b5e146_PlaylistManager.class);

		intent.putExtra(
				"com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME",
				"Audioplayer_1585334658_ec16b5e146_playlist.json");

		// The playlist is handed over in memory before the service starts, because the save intent
		// carries only the file name.
		Audioplayer_1585334658_ec16b5e146_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlaylistView() {

		// Make sure we have a playlist view to update.
		if (null == playlistView) {
			return;
		}

		// If the list view doesn't have an adapter yet, create one;
		// otherwise, just update.
		if (playlistView.getAdapter() == null) {
			// The adapter is created once. Later refreshes swap its playlist so scroll and view
			// state are kept.
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1585334658_ec16b5e146));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) playlistView
					.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved scroll position.
		restoreScrollPosition();

		// If we have a playlist, and the service is available, check
		// if we need to start playing.
		if (null != playlist && null != audioService) {

			// Check if we got here from the "play" action row/menu-item.
			if (autoPlayTrack >= 0) {

				// See if the service's copy matches ours.
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());

				// Play if the service is active, or paused with another playlist.
				if (audioService.isActive() ||
						(audioService.isPaused() && !playlistsMatch)) {

					// Play the requested track.
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;

			} else if (needsPlaylistRefresh) {

				// See if the service's copy matches ours.
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());

				// Play if the service is active, or paused with another playlist.
				if (audioService.isActive() ||
						(audioService.isPaused() && !playlistsMatch)) {

					playTrackAt(0);
				}
			} else {
				// Nothing requested, so needsPlaylistRefresh is left as it is.
				return;
			}
			needsPlaylistRefresh = false;
		}
	}

	private void restoreScrollPosition() {

		// Restore the scroll position
		SharedPreferences savedState = getPreferences(MODE_PRIVATE);
		if (null != savedState) {
			int scrollIndex = savedState.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(scrollIndex);
			}
		}
	}

	private void saveScrollPosition() {

		if (null != layoutManager) {

			// Save the scroll position.
			int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION occurs for an empty list or when no row is fully visible, and is stored
			// as 0.
			if (scrollIndex == RecyclerView.NO_POSITION) {
				scrollIndex = 0;
			}
			SharedPreferences unsaved = getPreferences(MODE_PRIVATE);
			if (null != unsaved) {
				SharedPreferences.Editor editor = unsaved.edit();
				if (null != editor) {
					editor.putInt("listIndex", scrollIndex);

					if (null != playlist) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the value is on disk before onPause returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to expand the playlist and shows the refresh spinner.
	 */
	private void expandPlaylist() {

		Intent expandIntent = new Intent(
				"com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audioplayer_1585334658_ec16b5e146_PlaylistManager.class);

		// Hand the manager an empty playlist to expand into.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audioplayer_1585334658_ec16b5e146/playlist_8";
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		Audioplayer_1585334658_ec16b5e146_PlaylistManager.setPlaylist(builder.build());

		expandIntent.putExtra(
				"com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1585334658_ec16b5e146_track_files);
		expandIntent.putExtra(
				"com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1585334658_ec16b5e146_track_titles);
		expandIntent.putExtra(
				"com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1585334658_ec16b5e146_track_descriptions);
		expandIntent.putExtra(
				"com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1585334658_ec16b5e146_track_types);
		expandIntent.putExtra(
				"com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME",
				"Audioplayer_1585334658_ec16b5e146_playlist.json");
		// The manager saves after expanding, so a later restart can take the load path instead.
		expandIntent.putExtra(
				"com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		// Launch the service.
		startService(expandIntent);

		// Show our spinner.
		startRefreshSpinner();
	}

	private void startRefreshSpinner() {
		// Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// spinner later.
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void playTrackAt(int which) {

		// Save the requested index
		if (null != playlist) {
			// Records the index locally even when no service is available to play it.
			playlist.setCurrentIndex(which);
		}

		// Get the item via the list view's adapter.
		AudioListAdapter adapter = (AudioListAdapter) playlistView
				.getAdapter();
		AudioItem item;
		if (null != adapter) {
			// The item comes from the adapter, so a missing adapter means nothing is played.
			item = (AudioItem) adapter.getItem(which);
		} else {
			item = null;
		}

		if (null != item && (audioService != null)) {

			// Give the service our playlist, without playing on load.
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setPlayOnLoad(false);

			// Send this request for an item at the selected position.
			Intent callService = new Intent(audioService.playAction(),
					null, Audioplayer_1585334658_ec16b5e146.this,
					audioService.getClass());
			callService.putExtra(
					"com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", which);
			startService(callService);

			// Let the next status update set the title.
			trackTitleView = null;

			// If we're not bound, bind. Otherwise, update the UI.
			if (!serviceBound) {
				serviceBinding = true;
				// Binds with the play intent itself when not yet bound. onServiceConnected then
				// refreshes the UI.
				bindService(callService, playerConnection, Context.BIND_AUTO_CREATE);
			} else {

				// Update our UI to reflect the current state of the audio service.
				updatePlaybackUi();
			}
		}
	}

	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar) {
			// Controls stay active only when the service is playing our playlist. Otherwise
			// everything is reset to "No Track".
			if (null != audioService && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// Keeps an existing custom title, such as an error message, and overwrites
					// only a missing one or the placeholder.
					if (null == trackTitleView || null == statusText
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getCurrentTitle());
					}
					int position = audioService.getPosition();
					String positionText;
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
						// Starts the one-second progress loop. It stops by itself once playback
						// ends.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags seek. Progress set by code must not feed back into the
						// service.
						if (fromUser && null != audioService) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter viewAdapter = playlistView.getAdapter();
			if (null != viewAdapter) {
				viewAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Resets the seek bar and the current-time text.
	 */
	private void resetProgress() {
		if (null == seekBar) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (null != seekBar) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private boolean isPlayingCurrentPlaylist() {
		return null != audioService && null != playlist && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean hasPermission = true;
		// Before API 23 (M), write-settings access is granted at install time, so it counts as
		// held.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasPermission = Settings.System.canWrite(this);
		}
		return hasPermission;
	}

	private boolean hasPhoneService() {
		TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A null manager is treated as a phone-capable device. Only PHONE_TYPE_NONE rules it out.
		return (telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void setRingtoneForItem(int which, int type) {

		// The ringtone service writes to external storage, so nothing is attempted without it
		// mounted.
		if (!isExternalStorageMounted()) {
			Toast.makeText(Audioplayer_1585334658_ec16b5e146.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (null != playlist) {

			AudioItem item;
			if (playlist.isValidIndex(which)) {
				item = playlist.getItem(which);
			} else {
				item = null;
			}

			if (null != item) {

				if (item.type.isLiveStream()) {
					Toast.makeText(Audioplayer_1585334658_ec16b5e146.this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else if (hasPhoneService() || type != 1) { // 1 = RINGTONE

					Intent intent = new Intent(
							Audioplayer_1585334658_ec16b5e146.this,
							SetRingtoneService.class);
					intent.putExtra(
							"com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra(
							"com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra(
							"com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_TYPE", type);

					// Start the service.
					startService(intent);

				} else {
					Toast.makeText(Audioplayer_1585334658_ec16b5e146.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audioplayer_1585334658_ec16b5e146.this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			}

		} else {
			Toast.makeText(Audioplayer_1585334658_ec16b5e146.this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		int id;
		switch (type) {
			case 1: id = R.string.ringtone; break;
			case 2: id = R.string.notification_sound; break;
			case 4: id = R.string.alarm_sound; break;
			// Only 1, 2 and 4 are valid. The toasts above depend on callers passing one of these.
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private void startTitleBlink() {
		if (null != titleBlinker) {
			titleBlinker.start();
		}
	}

	private void stopTitleBlink() {
		if (null != titleBlinker && null != currentTimeView) {
			// The time text is forced visible, because stopping may leave it in the hidden blink
			// phase.
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// A playing service counts only when it plays our playlist. Otherwise the play button is
		// shown.
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onTrackSelected(int index) {
		// Negative indexes come from rows with no position and are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);

		// Record this event in analytics.
		getAnalyticsEventName();
		getActivityTitleForAnalytics();

	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int index) {
		// Don't offer options when the index is out-of-range.
		if (null != playlist && playlist.isValidIndex(index)) {

			// Get the item.
			AudioItem item = playlist.getItem(index);
			if (null != item) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info); // Get Track Info
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Offer to set as system ringtone, notification sound and alarm.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone); // Set as ringtone
			}
			if (notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound); // Set as notification sound
			}
			if (alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound); // Set as alarm sound
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share); // Share now-playing info
			}

		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != button) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					// SHUFFLE keeps the current drawable and only switches to the active colour.
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setTrackTitleText(String text) {

		// Set the new value to our "current" field
		statusText = text;

		// Set the text view which displays the track title.
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(text);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView iconView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != iconView) {
			int color;
			switch (mode) {
				case OFF:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This tint is replaced at once by the colour filter after the switch.
					iconView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					iconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iconView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means the swatch gave no background colour. The text colour is still applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Check if the given URL differs from the last URL for which
	 * we got bad or no HTML.
	 *
	 * @return true if the given URL differs from the last URL for which
	 * we got bad or no HTML; otherwise, false.
	 */
	private boolean differsFromLastBadHtml(String url) {
		// A null URL counts as not differing, so no metadata fetch is made for it.
		return (null != url && !url.equals(lastBadHtml));
	}

	/**
	 * Returns whether the cached file for the given cache key exists.
	 */
	private boolean hasCachedFile(String cacheKey) {
		return null != audioCacheService && null != cacheKey && cacheKey.length() > 0
				&& new File(audioCacheService.getCachedPath(cacheKey)).exists();
	}

	/**
	 * Helper method for showing a status toast.
	 *
	 * @param text the message to show.
	 */
	private void showStatusToast(String text) {

		if (null != text && text.length() > 0) {
			// One toast is reused, so a new message replaces the one on screen instead of
			// queueing.
			if (null == statusToast) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != statusToast) {
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {

		// Set on our playlist.
		if (null != playlist) {
			playlist.shuffleMode = newMode;
			// Shuffling happens when the mode changes, not on each advance.
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set on the service's playlist.
		Playlist servicePlaylist = null;
		if (null != audioService) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = newMode;

			// Shuffle the service's playlist unless it's our own.
			if (newMode == Playlist.ShuffleMode.SHUFFLE
					&& (null != playlist ? !servicePlaylist.isSameObject(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(newMode);

		// Store the value in our preferences, so we remember the user's choice
		// next time.
		SharedPreferences settings = getPrefs();
		// The choice is saved so that getShuffleMode prefers it on later starts.
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (null != toastMessage && toastMessage.length() > 0) {
			showStatusToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

		// Set on the service.
		if (null != audioService) {
			// The service is updated first, so a track change does not apply the old mode.
			audioService.setRepeatMode(mode);
		}

		// Set on our playlist.
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		// Store the value in our preferences, so we remember the user's choice
		// next time.
		SharedPreferences settings = getPrefs();
		if (null != settings) {
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (null != toastMessage && toastMessage.length() > 0) {
			showStatusToast(toastMessage);
		}
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's
	 * current track and state when it plays an equivalent playlist.
	 */
	private void setPlaylistToService(Playlist newPlaylist) {
		if (null != audioService && null != newPlaylist) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.prepare();
				// When the service holds an equivalent list, its current track is carried over:
				// first by the service's index, then by item identity, then by URL. A list that
				// does not match leaves the service untouched.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one past the end, leaves the new playlist's current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied so the new list reflects what the service is doing.
				newPlaylist.state = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Show the track-info dialog with the given data.
	 * <p>Can be called from a worker thread, as it posts the actual work
	 * to the handler.</p>
	 *
	 * @param updated the item.
	 * @param metadata the metadata, if available.
	 */
	private void showTrackInfo(
			final AudioItem updated,
			final StreamMetadata metadata) {

		// Clear the reference to the active task now that it has terminated.
		trackInfoTaskRef = null;
		pendingTrackInfoItem = null;

		// Posted to the main-thread handler because the task callbacks may arrive on another
		// thread.
		if (null != handler) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// Dismiss the progress dialog, if set.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutCast;
					// Compared by reference against the shared empty instance.
					if (null != metadata && metadata != StreamMetadata.empty()) {
						String sep = System.getProperty("line.separator");

						if (metadata.getTitle().length() > 0) {
							trackInfoTitle = updated.title + sep + sep + metadata.getTitle();
						} else {
							// use the title from the item
							trackInfoTitle = updated.title;
						}

						// Any non-zero online value is shown as online.
						shoutCast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep;

						shoutCast = shoutCast + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep;
						shoutCast = shoutCast + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep;
						shoutCast = shoutCast + getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep;
						shoutCast = shoutCast + getString(R.string.metadata_bitrate, metadata.bitrate);

					} else {
						trackInfoTitle = updated.title;
						shoutCast = "";
					}
					trackInfoShoutcast = shoutCast;

					// We share one view, so null out any previous values.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = updated.description;

					// Reset the scroll position.
					trackInfoScrollY = 0;

					// Show the dialog.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastBadHtml(updated.url);
				}
			});
		}
	}

	/* BEGIN constants */

	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Dialog ids passed to showDialog and removeDialog. They must differ from any ids used by the
	 * superclass.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	/* END constants */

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

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// The manager has loaded the playlist. Check whether the service
				// has no playlist or the same one as ours.
				boolean serviceHasPlaylist = true;
				// Decided before our playlist is replaced. Afterwards the comparison would be
				// against the new list. A service with no playlist counts as matching.
				if (null == audioService || null != audioService.getPlaylist()
						&& !audioService.getPlaylist().matches(playlist)) {
					serviceHasPlaylist = false;
				}
				// Read before replacing the playlist, so saved preferences override the loaded
				// list's modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Try to get the result of the load.
				Playlist loadedList = Audioplayer_1585334658_ec16b5e146_PlaylistManager.getPlaylist();
				if (null != loadedList) {

					// Replace our local playlist reference.
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistToService(playlist);

					// Refresh the UI.
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Saves the loaded list back, which refreshes its stored copy.
					savePlaylist();

					// If the service had the same playlist, do the same there.
					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}

					// Update our UI to reflect the current state of the audio service.
					updatePlaybackUi();

					if (null != audioService && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}
			if ("com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing could be loaded: expand the playlist.
				expandPlaylist();
				return;
			}
			if ("com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean serviceHasPlaylist = true;
				if (null == audioService || null != audioService.getPlaylist()
						&& !audioService.getPlaylist().matches(playlist)) {
					serviceHasPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Try to get the result of the expansion.
				Playlist expandedList = Audioplayer_1585334658_ec16b5e146_PlaylistManager.getPlaylist();
				if (null != expandedList) {

					// Replace our local playlist reference.
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					setPlaylistToService(playlist);

					// Refresh the UI.
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// If the service had the same playlist, do the same there.
					if (serviceHasPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// Turn off the spinner.
				stopRefreshSpinner();
				return;
			}
			if (!"com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.ixlerel.dev5820.app645061.Audioplayer_1585334658_ec16b5e146.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusString = intent.getStringExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS");
				if (null != statusString) {
					// valueOf throws if the extra is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						// Show that the refresh task terminated with an error
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only react when the service plays our playlist.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.ixlerel.dev5820.app645061.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);

				// valueOf throws NullPointerException on a missing state extra and
				// IllegalArgumentException on an unknown one.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:

						// Update the title and play/pause buttons
						if (null != audioService) {
							setTrackTitleText(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();

						// Clear the previous time indicators.
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:

						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// If our "current" title isn't "No Track", clear it
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					case Playing:

						// Update the UI and play/pause buttons
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					case Paused:

						updatePlayPauseButtons(false);
						startTitleBlink();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so per-row playing indicators stay
				// current.
				RecyclerView.Adapter viewAdapter = playlistView.getAdapter();
				if (null != viewAdapter) {
					viewAdapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED".equals(action)) {

				if (null != seekBar) {
					int seekPosition = intent.getIntExtra(
							"com.ixlerel.dev5820.app645061.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}
			if ("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String title = intent
						.getStringExtra("com.ixlerel.dev5820.app645061.extra.NOW_PLAYING_TEXT");

				// Missing or empty text becomes "No Track". While stopped, incoming text is
				// blanked instead of displayed.
				if (null == title || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {

					// When stopped and not showing "No Track", clear the text instead.
					if (null != audioService
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& null != statusText
							&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}

				// Set the text
				setTrackTitleText(title);
				return;
			}
			if (!"com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlerel.dev5820.app645061.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.ixlerel.dev5820.app645061.extra.ERROR_MESSAGE");

				if (null != errorMessage) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Task that runs in the background and syncs the cache item states
	 * with the playlist and the audio service.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * The task reads the activity's fields directly, so the activity must be assigned before
		 * execute.
		 */
		Audioplayer_1585334658_ec16b5e146 activity;

		@Override
		protected Object doInBackground(Object... params) {

			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (null != currentPlaylist && null != activity.audioCacheService) {

				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean doAutoDownload = CachePolicy.isAutoDownload();

				if (null != activity.audioService) {

					// If the audio service is playing our playlist,
					// also track its current item.
					boolean serviceHasPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service plays another list, so isSameAs
					// never matches there.
					AudioItem streamingItem = serviceHasPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();

					// Get the number of items in the list.
					int itemCount = activity.playlist.size();

					// isCancelled is checked on every item so onStop can end a long sync early.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String itemUrl = item.url;
							boolean matchesStreamingItem = item.isSameAs(streamingItem);

							if (activity.audioCacheService.containsItem(itemUrl)) {

								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								// A pin is kept only while caching is enabled and the file exists.
								// A downloaded item with its file is pinned, and without it is
								// reset to NONE.
								if (cacheItem.pinned) {
									if (!(cacheEnabled && activity.hasCachedFile(cacheItem.key))) {
										// Release the pin.
										activity.audioCacheService.setItemPinned(itemUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.hasCachedFile(cacheItem.key)) {
										activity.audioCacheService.setItemPinned(itemUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if (doAutoDownload && state == CacheItem.CacheState.QUEUED) {

									// Enqueue the queued item.
									if (item.canCache() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!serviceHasPlaylist || !matchesStreamingItem)) {
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// If this item is the service's current item,
							// set the correct playing-state.
							if (serviceHasPlaylist && matchesStreamingItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else {
									if (!activity.audioService.isPaused()) {
										// Neither playing nor paused, so the current item's state
										// is left as is.
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(itemUrl, newState);
								changed = true;
							}
						}
					}

				} else {

					// The service is null: only check the cached files.
					int itemCount = activity.playlist.size();

					for (int i = 0; i < itemCount && !isCancelled(); i++) {

						AudioItem item = activity.playlist.getItem(i);
						if (null != item) {
							String itemUrl = item.url;
							if (activity.audioCacheService.containsItem(itemUrl)) {

								CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								if (cacheItem.pinned) {
									if (cacheEnabled && activity.hasCachedFile(cacheItem.key)) {
										// A pinned item with its file still present needs no
										// change and does not set changed.
										continue;
									}
									// Release the pin.
									activity.audioCacheService.setItemPinned(itemUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.hasCachedFile(cacheItem.key)) {
										activity.audioCacheService.setItemPinned(itemUrl, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (null != activity.playlist) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {

			// Redraws only for a changed, uncancelled result. The boolean is boxed in the Object
			// result.
			if (!isCancelled() && (Boolean) result && null != activity.playlistView) {
				RecyclerView.Adapter viewAdapter = activity.playlistView.getAdapter();
				if (null != viewAdapter) {
					viewAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {

		// Check if we can navigate to parent activities.
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1585334658_ec16b5e146_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/* END custom methods */

}
