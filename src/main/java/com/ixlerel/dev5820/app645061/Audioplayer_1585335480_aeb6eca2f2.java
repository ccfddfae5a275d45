/*
 * An Android activity that lists a playlist's tracks in a RecyclerView and drives playback through
 * a bound AudioService, with play, pause, previous, next, shuffle and repeat controls, a seek bar
 * and a time readout. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded, expanded and saved by the PlaylistManager service, whose results come back
 * as local broadcasts. onStart binds the audio service and registers three local receivers, and
 * onStop undoes both and saves an expandable playlist. When the connection arrives, the service's
 * playlist and the activity's are reconciled and any pending auto-play runs. A per-track context
 * menu offers cache downloads, setting the track as ringtone, notification or alarm sound (after
 * write-settings and storage permission checks), sharing, and a track-info dialog filled by
 * background tasks.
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
 * The activity is its own button click, row click and row context-menu listener, which is why
 * refreshPlaylistView passes this three times to the AudioListAdapter it creates.
 */
public class Audioplayer_1585335480_aeb6eca2f2 extends AndromoActivity  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists; compared with the
	 * no_track string to decide whether a newer title may replace it, and saved across recreation
	 * under "StatusText".
	 */
	private String statusText;
	/**
	 * Primary swatch colour from the toolbar, used as the background of the music controls layout.
	 */
	private int swatchColor;
	/**
	 * -1 means no colour chosen yet, in which case onCreate fills in the default theme colour;
	 * describeColor turns it into the fallback share text.
	 */
	int themeColor = -1;
	/**
	 * True when the track resource arrays describe an expandable playlist; selects the
	 * PlaylistManager load, expand and save path over the direct build, and is saved across
	 * recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The playlist shown in the list; null until it is built or loaded, and replaced by the
	 * service's instance when they match or by the PlaylistManager's current playlist on its
	 * broadcasts.
	 */
	private Playlist playlist = null;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * When true, the next service connection or playlist refresh plays track 0; onCreate starts it
	 * false and each consumer clears it after use.
	 */
	private boolean pendingAutoPlay;

	/**
	 * Sound kind (REQUEST_WRITE_STORAGE, REQUEST_SET_NOTIFICATION_SOUND or
	 * REQUEST_SET_ALARM_SOUND) and track index waiting on a permission; -1 means nothing is
	 * pending, and every permission outcome resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Refresh action in the options menu, or null before the menu exists or when the refresh item
	 * was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a refresh animation was asked for before refreshMenuItem existed, so
	 * onCreateOptionsMenu can start it later; saved across recreation.
	 */
	private boolean progressPending;

	/**
	 * Looked up lazily; updatePlayPauseButtons keeps exactly one of the two visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private Toast toast = null;
	/**
	 * Placeholder tints until applyThemeColors resolves colours from the toolbar theme or swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private SeekBar seekBar;
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean audioServiceBound = false;
	/**
	 * True from a bindService call until onStop; together with audioServiceBound it stops onStart
	 * from binding a second time while a connection is still pending.
	 */
	private boolean audioServiceBinding = false;
	private boolean cacheServiceBound;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Cache reconciliation task; onStop cancels and drops it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Each flag gates both the context menu entry and the matching handler in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private boolean showShareAction = true;
	/**
	 * Visibility the next blink tick applies to the current-time text; flipped on every tick.
	 */
	private boolean titleVisibleToggle = false;

	/**
	 * Contents of the track-info dialog: filled by showTrackInfo, read by onPrepareDialog and
	 * carried across recreation by onSaveInstanceState and onCreate.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private static boolean firstLaunch = true;

	/**
	 * Created during activity construction, so posted runnables run on that thread; used to push
	 * dialog work out of the track-info callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * Scroll offset of the track-info description, saved while the dialog shows and reset to 0 for
	 * each new result.
	 */
	int trackInfoScrollY;
	/**
	 * Stays -1 unless onCreate can read the default display's rotation.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start; -1 means
	 * none, and it is consumed by audioConnection or refreshPlaylistView, whichever finds both
	 * playlist and service first.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Links the activity to AudioService; after binding it reconciles the two playlists and then
	 * runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The binder carries a reference to the service; get() may give null, which the later
			// null checks allow for.
			audioService = (AudioService)binder.serviceReference.get();
			audioServiceBound = true;
			updateSeekBar();

			// If we are paused, then go ahead and clear the title blink
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null)
					titleBlinker.stop();
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is handed ours with auto-start off,
				// so binding alone does not begin playback.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Auto-play runs only after the handoff above, so playTrack indexes into the
				// synced playlist; an explicit track wins over the generic play-from-0 request.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Icons are refreshed here because the fallbacks of getShuffleMode and getRepeatMode
			// can read the service, which has only just become available.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the bound flag is cleared; the audioService reference and audioServiceBinding are
		// left as they are.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService: once bound, the service is switched to the shared cache
	 * file and loads this activity's marker file unless it is already marked.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.switchToFile(CACHE_FILENAME);
			cacheService.loadIfNotMarked(CACHE_MARKER_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The pending binding is dropped together with the bound flag.
			pendingBinding = null;
		}
	};

	/**
	 * Blinks the current-time text, not the track title: each tick flips it between visible and
	 * invisible via titleVisibleToggle.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisibleToggle ? View.VISIBLE : View.INVISIBLE);
				titleVisibleToggle = !titleVisibleToggle;
			}
		}
	});

	/**
	 * Inflated by onCreateDialog for DIALOG_TRACK_INFO, filled by onPrepareDialog, and read by
	 * onSaveInstanceState for its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Item whose info is being fetched; restored from saved state, where a non-null value makes
	 * onCreate treat the saved state as live.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running track-info fetch; cancelled by onDestroy or by cancelling the progress dialog, and
	 * cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri compared by differsFromLastBad; a live stream whose uri equals it skips the network
	 * fetch and shows empty metadata.
	 */
	volatile String lastBadHtml;


	/**
	 * Reconciles AudioCacheService entries with the playlist and, when bound, with the item the
	 * service is playing; doInBackground returns a Boolean saying whether any entry changed and
	 * onPostExecute refreshes the list when it did. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1585335480_aeb6eca2f2 activity;

		@Override
		protected Object doInBackground(Object[] args) {
			boolean updated = false;

			// Without a playlist or a bound cache service there is nothing to compare, so the
			// result is false.
			if (activity.playlist == null || activity.cacheService == null) {
				return updated;
			}

			// verifyFiles decides whether cached files are checked on disk; shouldQueue decides
			// whether QUEUED entries are handed to the downloader again.
			boolean verifyFiles = CachePolicy.shouldPurge();
			boolean shouldQueue = CachePolicy.shouldDownload();

			if (activity.audioService != null) {
				boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
				// A placeholder item is used when the service plays another playlist; every
				// current-item test below is also guarded by isPlayingThisPlaylist.
				AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

				final int size = activity.playlist.size();
				for (int i = 0; i < size; ++i) {
					// Checked per item so onStop's cancel(true) ends the loop early.
					if (isCancelled())
						break;

					final AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;

					final String uri = item.uri;
					final boolean isCurrentItem = item.isSameAs(currentItem);

					if (activity.cacheService.containsItem(uri)) {
						final CacheItem cacheItem = activity.cacheService.getItem(uri);
						// A pinned entry stays pinned only when verification is on and its file
						// exists; otherwise it is unpinned. For example, verifyFiles false unpins
						// every pinned entry.
						if (cacheItem.pinned) {
							if (!verifyFiles || !isValidAndExists(activity.cacheService, cacheItem.url)) {
								activity.cacheService.setItemPinned(uri, false);
								updated = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (verifyFiles && isValidAndExists(activity.cacheService, cacheItem.url)) {
								activity.cacheService.setItemPinned(uri, true);
							}
							else {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							updated = true;
						}

						final CacheItem.CacheState state = cacheItem.state;
						// Queued downloads are re-enqueued only for downloadable, non-live items.
						if (shouldQueue && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.source.isLive())
								activity.cacheService.enqueueDownload(item.uri);
						}
						else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
							if (!isPlayingThisPlaylist || !isCurrentItem) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
					}

					// The current item takes its status straight from the service: STREAMING or
					// PLAYING while playing, PAUSED while paused, and other states leave it alone.
					// This runs even when the uri had no cache entry.
					if (isPlayingThisPlaylist && isCurrentItem) {
						if (activity.audioService.isPlaying()) {
							activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
							updated = true;
						}
						else if (activity.audioService.isPaused()) {
							activity.cacheService.setItemStatus(uri,  CacheItem.CacheState.PAUSED);
							updated = true;
						}
					}
				}
			}
			else {
				// Our activity is not currently bound to the service
				final int size = activity.playlist.size();
				// Without the service only file verification applies; playback markers are left
				// untouched because nothing is known about what is playing.
				for (int i = 0; i < size; ++i) {
					if (isCancelled())
						break;

					final AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;

					final String uri = item.uri;
					if (activity.cacheService.containsItem(uri)) {
						final CacheItem cacheItem = activity.cacheService.getItem(uri);
						if (cacheItem.pinned) {
							if (!verifyFiles || !isValidAndExists(activity.cacheService, cacheItem.url)) {
								activity.cacheService.setItemPinned(uri, false);
							}
							else {
								// Pinned with a verified file: nothing changed, so the item is
								// skipped without marking an update.
								continue;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (verifyFiles && isValidAndExists(activity.cacheService, cacheItem.url)) {
								activity.cacheService.setItemPinned(uri, true);
							}
							else {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						else {
							// Entries in other states are left as they are and do not count as an
							// update.
							continue;
						}

						// Reached only after unpinning, pinning or resetting to NONE.
						updated = true;
					}
				}
			}

			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * A cancelled task leaves the UI alone; otherwise all rows are redrawn when any entry
		 * changed.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			if (!isCancelled()) {
				if (updated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * False for a missing service or a null or empty path; otherwise maps the cache url to a local
	 * path through the cache service and checks that the file exists.
	 */
	private static boolean isValidAndExists(AudioCacheService cacheService, String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getLocalPath(path)).exists();
	}

	/**
	 * One progress tick: copies the service position into the seek bar and time text, then reposts
	 * itself 1000 ms later only while the service is playing, so the chain ends by itself on pause
	 * or stop and updateSeekBar restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;

			int seekPosition = audioService.getPosition();
			// A position of -1 means unknown, in which case the text shows 0:00.
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}
			else {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * True only with a connected service, a playlist, and a service playlist that matches ours; it
	 * gates seek, prev, next, the pause button and every AudioServiceReceiver update.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Starts the blinker and makes the time text visible; does nothing until the time view has
	 * been found.
	 */
	private void startTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is recorded before the view lookup, so saved state and later title comparisons
	 * see the text even with no view; the view is found lazily and cached until onStop or
	 * playTrack clears it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Finds and caches the current-time view on first use; a missing view is skipped quietly.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Same lazy lookup and caching for the total-time view.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Re-reads the seek bar on each call. When the service plays our playlist it enables the bar,
	 * sets max from the duration, position, times and title, and starts the progress chain if
	 * playing; otherwise it disables the bar, shows zero times and the no_track title with a
	 * blink, and redraws the rows.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					int seekStop = audioService.getDuration();
					seekBar.setMax(seekStop);

					// The service title replaces the current one only when nothing meaningful is
					// shown (no cached view, no text, or the no_track placeholder), so text from
					// broadcasts is not overwritten. playTrack clears the cached view to force
					// this.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getTitle());

					int seekPosition = audioService.getPosition();
					// -1 means the service has no position yet.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else {
						setTotalTimeText("0:00");
					}


					// Only a playing service starts the one-second progress chain.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on each call; only user drags seek, and only when the
				// service is playing our playlist, while the time text follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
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
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTitleBlink();

				// recyclerView is set in onCreate before any caller can get here; the rows are
				// redrawn so no row keeps a playing indicator.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * True only for the exact MEDIA_MOUNTED state, so read-only media counts as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		final String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(status);
	}

	/**
	 * Moves our playlist's cursor to index, then, only if the adapter has an item there and the
	 * service is connected, hands the playlist to the service and sends a play intent with
	 * TRACK_INDEX. With no service, only the cursor moves.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			// startService as well as binding keeps the service running beyond this activity's
			// binding; the action string comes from the service itself.
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updateSeekBar's title check pass, so the new
			// track's title is shown.
			trackTitleView = null;

			// When not yet bound, binding with the same intent lets audioConnection finish the UI
			// update; when bound, the update happens now.
			if (!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}

	/**
	 * The pause button shows only when the service is playing our playlist; for example, a service
	 * playing another playlist still leaves the play button visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		final boolean showPauseButton = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row context menu only for a valid index: the group id encodes the action and the
	 * item id carries the track index that onContextItemSelected reads back. A null item still
	 * gets the action entries under a generic header.
	 */
	@Override
	public void onCreateItemMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs both the flag and a phone radio; the other sound entries
			// need only their flags.
			if (ringtoneAllowed && hasPhoneService())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationSoundAllowed)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmSoundAllowed)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels; any other value throws
	 * IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Checks in order external storage, playlist, selected item, not a live stream, and a phone
	 * radio for ringtones, toasting the first failure; once all pass it hands the item, playlist
	 * folder and sound type to SetRingtoneService.
	 */
	private void startSetRingtone(int trackIndex, int setType) {
		if (isExternalStorageMounted()) {
			Playlist p = playlist;
			if (p != null) {
				final AudioItem audioItem = p.isValidIndex(trackIndex) ? p.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(setType)), Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are still allowed without a phone radio; only
					// the ringtone is refused.
					if (!hasPhoneService() && setType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,  Toast.LENGTH_LONG).show();
						return;
					}

					// Outcomes come back as RINGTONE_SET or ERROR local broadcasts to
					// SetRingtoneReceiver.
					Intent setRingtone = new Intent(this, SetRingtoneService.class);
					setRingtone.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_ITEM", audioItem);
					setRingtone.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtone.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_TYPE", setType);
					startService(setRingtone);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(setType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Codes 1 to 3 serve both as the sound kind stored in pendingPermissionType and as request
	 * codes for the storage permission request.
	 */
	private static final int REQUEST_WRITE_STORAGE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for returning from the system write-settings screen to onActivityResult.
	 */
	private static final int RC_HANDLE_WRITE_PERM = 50;

	/**
	 * First permission stage: remembers the sound kind and track, then asks through a dialog; OK
	 * opens the system write-settings page and the answer arrives in onActivityResult, while
	 * Cancel or back clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int sound, final int selectedIndex) {
		pendingPermissionType = sound;
		pendingTrackIndex = selectedIndex;
		String permissionRequired = getString(R.string.write_settings_permission_request);
		showPermissionDialog(permissionRequired, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int option) {
						switch (option) {
							case Dialog.BUTTON_POSITIVE:
								Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri makes the settings screen open this app's own
								// page.
								i.setData(Uri.parse("package:com.ixlerel.dev5820.app645061"));
								startActivityForResult(i, RC_HANDLE_WRITE_PERM);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * From API 23 on, write-settings access is checked at run time; earlier versions have no such
	 * check, so the result is true.
	 */
	private boolean canWriteSettings () {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this) ? true : false;
		}
		return true;
	}

	/**
	 * On return from the write-settings screen, a granted permission with a pending request moves
	 * on to the storage check in setSoundWithPermission; a refusal drops the pending request.
	 * Other request codes go straight to super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case RC_HANDLE_WRITE_PERM:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The item id is the track index and the group id the action, as set in onCreateItemMenu;
	 * handled groups return true, while unknown groups and id -1 fall through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int selectedIndex = item.getItemId();
		if (selectedIndex != -1) {
			Intent intent;
			switch (item.getGroupId()) {
				// Reset puts the track back to its start: if the service is playing this track it
				// seeks to 0 and clears the cached size; otherwise only the cached size is
				// cleared, which needs a bound cache service. Rows are redrawn only when something
				// changed.
				case 18:    // Reset
					AudioListAdapter adapter;
					boolean stateChanged = false;
					if (playlist != null) {
						if (audioService != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayingIndex(selectedIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setItemSize(playlist.uriAt(selectedIndex), 0);
							stateChanged = true;
						}
						else if (cacheService != null) {
							cacheService.setItemSize(playlist.uriAt(selectedIndex), 0);
							stateChanged = true;
						}

						if (stateChanged) {
							adapter = (AudioListAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Downloads the track and plays it afterwards: the play intent is wrapped in a
				// PendingIntent that the cache service fires when the download completes, carrying
				// the index, playlist id, manager prefix, title and a second PendingIntent that
				// reloads the playlist file first.
				case 11:    // playlist download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							// Fresh request codes keep each PendingIntent distinct, since intents
							// that differ only in extras would otherwise map to the same
							// PendingIntent.
							final int autoplayRequestCode = IdGenerator.next();
							final Playlist currentPlaylist = playlist;
							final String title = audioItem.title;

							Intent playIntent = new Intent("com.ixlerel.dev5820.app645061.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", selectedIndex);
							playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null) {
								playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1585335480_aeb6eca2f2_PlaylistManager.getPrefix());

							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.TITLE", title);
							}

							Intent plIntent = Audioplayer_1585335480_aeb6eca2f2_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), plIntent, 0);
							playIntent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

							final PendingIntent pendingIntent = PendingIntent.getService(this, autoplayRequestCode, playIntent, 0);
							if (pendingIntent != null) {
								if (cacheService != null) {
									// A bound cache service takes the call directly; otherwise a
									// DOWNLOAD intent with AUTOPLAY starts the service and passes
									// the same PendingIntent.
									cacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
								}
								else {
									Intent downloadPlaylistIntent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadPlaylistIntent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", audioItem.uri);
									downloadPlaylistIntent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", true);
									downloadPlaylistIntent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadPlaylistIntent);
								}
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								// Leaves the switch, so the method still reports the item as
								// handled.
								break;
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Plain download with no autoplay; live and non-downloadable items are skipped.
				case 12:    // download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
							if (cacheService != null) {
								cacheService.enqueueDownload(audioItem.uri);
							}
							else {
								Intent downloadIntent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: // cancel download
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// Deletion goes directly through a bound cache service or through a DELETE intent
				// that starts it.
				case 19:    // Delete file
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null) {
							if (cacheService == null) {
								Intent deleteIntent = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
							else {
								cacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;
				// Both play entries start the chosen track through playTrack.
				case 14:    // play
				case 15:    // permanent play
					playTrack(selectedIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the selected row is the track the service is
				// playing from this playlist.
				case 16:    // pause
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayingIndex(selectedIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:    // stop
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayingIndex(selectedIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				// Sound entries first need write-settings access, then pass through
				// setSoundWithPermission for storage access; the group number picks the sound
				// kind.
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_WRITE_STORAGE, selectedIndex);
						}
						else {
							requestWriteSettingsPermission(REQUEST_WRITE_STORAGE, selectedIndex);
						}
					}
					break;
				case 2:
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, selectedIndex);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, selectedIndex);
						}
					}
					break;
				case 3:
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							setSoundWithPermission(REQUEST_SET_ALARM_SOUND, selectedIndex);
						}
						else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, selectedIndex);
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						// Integer.MIN_VALUE marks "no error", since a valid string id replaces it
						// on each failure path.
						int errorResId = Integer.MIN_VALUE;
						Intent shareIntent = null;

						Playlist p = playlist;
						if (p != null) {
							AudioItem audioItem = p.getItem(selectedIndex);
							if (audioItem != null) {
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0) {
									final String colorName = AppInfo.describeColor(this, themeColor);
									text = getString(R.string.listening_to, colorName);
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								errorResId = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							errorResId = R.string.error_no_playlist;
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
						else if (errorResId != Integer.MIN_VALUE) {
							Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
						}
					}
					break;
				// Remembers the item and shows the progress dialog; onPrepareDialog for
				// DIALOG_GET_TRACK_INFO starts the actual fetch.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(selectedIndex);
						if (audioItem != null) {
							gettingTrackInfoItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingBinding pendingBinding;

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, reads the auto-play
	 * extra, and then picks the playlist path: wait for a manager already loading or expanding,
	 * load an expandable playlist from file, or build one from resources and show it at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1585335480_aeb6eca2f2_activity_title);

		ViewStub playStub = (ViewStub)findViewById(R.id.music_controls);
		if (playStub != null) {
			playStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout rather than assigning
			// it one.
			playStub.setInflatedId(View.NO_ID);
			if (playStub.inflate() == null)
				playStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means no theme colour yet, so the default is taken only on the first creation.
		if (themeColor == -1)
	        themeColor = AppInfo.defaultThemeColor(this);

		// Becomes true when the track-info dialog was showing or a fetch was in progress; it makes
		// the playlist load below use a max age of 0.
		boolean handleSavedInstanceState = false;
		if (savedInstanceState != null) {
			handleSavedInstanceState = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = handleSavedInstanceState;
			// Key must match the one written in onSaveInstanceState, "LastBad7Html", character for
			// character.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null)
				handleSavedInstanceState = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		final Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// A manager request already in progress, for example after recreation, is not repeated;
		// its broadcast will deliver the playlist. The expandable flag is computed here only on a
		// fresh start because otherwise it was restored.
		if (Audioplayer_1585335480_aeb6eca2f2_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585335480_aeb6eca2f2_track_types, R.array.Audioplayer_1585335480_aeb6eca2f2_track_files);

			if (Audioplayer_1585335480_aeb6eca2f2_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1585335480_aeb6eca2f2_track_types, R.array.Audioplayer_1585335480_aeb6eca2f2_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 86400000 ms (24 hours) normally and 0 when restoring the track-info
				// dialog or fetch.
				loadPlaylist(!showingTrackInfo && !handleSavedInstanceState ? 86400000L : 0L);
			}
			else {
				// Non-expandable playlists are built synchronously from four resource arrays,
				// using the same id that expandPlaylist gives, with the saved modes and this class
				// as owner.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audioplayer_1585335480_aeb6eca2f2/playlist_2";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audioplayer_1585335480_aeb6eca2f2_track_files, R.array.Audioplayer_1585335480_aeb6eca2f2_track_titles, R.array.Audioplayer_1585335480_aeb6eca2f2_track_descriptions, R.array.Audioplayer_1585335480_aeb6eca2f2_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.owner = getClass().getName();
				playlist = resourceBuilder.create();
				refreshPlaylistView();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, adLayout);
		
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A primary swatch of -1 means none, leaving the controls' background alone; the accent is
	 * passed on, and -1 there falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primarySwatchColor, int accentSwatchColor) {
		if (primarySwatchColor != -1) {
			swatchColor = primarySwatchColor;
			final LinearLayout musicControllerLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControllerLayout != null)
				musicControllerLayout.setBackgroundColor(swatchColor);
		}

		applyThemeColors(accentSwatchColor);
	}
	
	/**
	 * Resolves activeColor from the given accent or, for -1, from the toolbar theme's accent;
	 * inactiveColor is a blend of the toolbar theme and activeColor, or equals activeColor without
	 * a toolbar theme. Transport controls and texts take the active tint; shuffle and repeat start
	 * with the inactive one.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				accentColor = ThemeUtils.accentColorOf(ThemeUtils.getThemeStyle(this, toolbarThemeResId));
				activeColor = accentColor;
			}
		}
		else {
			activeColor = accentColor;
		}
		
		// Without a toolbar theme there is nothing to blend with, so both tints stay equal.
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.blendedColor(ThemeUtils.getThemeStyle(this, toolbarThemeResId), activeColor);
		}
		
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
			
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
			
		TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
		if (trackTitleTextView != null)
			trackTitleTextView.setTextColor(activeColor);
			
		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(activeColor);
		}
		
		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
			
		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
			
		ImageView shuffleImageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {

	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts present, plus the uri for streams,
	 * then wraps it in the listening_to string. For example, title "Song", artist "A", year "1999"
	 * and no album give "Song (A, 1999)"; an item without a title uses its uri alone.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            final String artist = item.artist;
			final String album = item.album;
			final String year = item.year;
			final boolean hasArtist = artist != null && artist.length() > 0;
            final boolean hasAlbum = album != null && album.length() > 0;
            final boolean hasYear = year != null && year.length() > 0;

			text += item.title;
			if (hasArtist || hasAlbum || hasYear) {
				text += " (";

				if (hasArtist) {
					text += artist;
					if (hasAlbum) {
						text += ", " + album;
					}

					if (hasYear) {
						text += ", " + year;
					}
				}
				else if (hasAlbum) {
					text += album;
					if (hasYear) {
						text += ", " + year;
					}
				}
				else {
					text += year;
				}

				text += ")";
			}

			// Streams append their uri after a space so the shared text points at the stream.
			if (item.isStream()) {
				if (text.length() > 0)
					text += " ";
				text += item.uri;
			}
		}
        else if (item != null) {
			// No title: the uri alone, when present; a null item leaves the text empty.
			final String uri = item.uri;
			if (uri != null && uri.length() > 0)
				text = item.uri;		
		}

		return getString(R.string.listening_to, text);
	}

	/**
	 * Saves the track-info dialog state, the refresh flags and the status text; the dialog's
	 * scroll offset is read from the live view only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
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
	 * The list position is saved on every pause so restoreListPosition can scroll back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Marks the instance as being retained across a configuration change; onPause resets the flag.
	 */
	@Override 
	public Object onRetainCustomNonConfigurationInstance() {
	    retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Binds AudioService with a START intent and BIND_AUTO_CREATE, which creates the service if
	 * needed, and registers the audio, ringtone and playlist-manager receivers; each receiver is
	 * created only when null, matching onStop's unregister-and-null.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		// Both flags are checked so a bind still in flight is not issued twice.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.ixlerel.dev5820.app645061.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			// All five audio service broadcasts go to the one AudioServiceReceiver, which sorts
			// them by action.
			IntentFilter broadcastFilter = new IntentFilter("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.ixlerel.dev5820.app645061.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter("com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager.broadcast.PLAYLIST_LOADED");

			broadcastFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager.broadcast.ERROR");

			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}

		// Brings the controls up to date before the connection callback arrives.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, unregisters the three receivers, drops cached views so the next start
	 * finds them again, and stops both animations.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audioplayer_1585335480_aeb6eca2f2_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		if (titleBlinker != null)
			titleBlinker.stop();
		stopRefreshAnimation();
	}

	/**
	 * Cancels any running track-info fetch and drops the item and service references before the
	 * activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected String getActivityTitleForAnalytics()	{	
		return getString(R.string.Audioplayer_1585335480_aeb6eca2f2_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Uses the shared static checker with the "material" key to decide whether the parent screen
	 * can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isReachable(this, "material");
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
	protected boolean isDetailActivity() {
		return false;
	}

	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reloads the ad into the content ad layout once delayed ad loading is triggered.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, adLayout);
	}

	/**
	 * Routes control buttons: play and pause send intents to the service, prev and next go to the
	 * service when it plays our playlist and otherwise just move our own cursor, shuffle toggles,
	 * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		Intent intent;
		int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play resumes at the playlist's current index, or 0 without a playlist, after
				// handing the playlist to the service.
				intent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
				intent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (viewId == R.id.prev) {
			// Without the service playing our playlist, prev only moves the highlighted row;
			// nothing starts playing.
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}	
		else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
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
	 * Pins the share item or removes it, and keeps the refresh item only when needRefreshAction is
	 * set; a refresh animation requested before the item existed (progressPending) starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
        	MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (shareItem != null) {
            		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		shareItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
            }
        }
        else {
        	menu.removeItem(R.id.share);
        }

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
					startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Ticks the submenu entries matching the current shuffle and repeat modes each time the menu
	 * is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null)
					shuffleModeItem.setChecked(true);
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				final Playlist.RepeatMode repeatMode = getRepeatMode();

				int repeatModeOptionId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						repeatModeOptionId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatModeOptionId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeOptionId = R.id.repeat_mode_all;
						break;
				}

				MenuItem repeatModeItem = repeatMenu.findItem(repeatModeOptionId);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * result false lets super handle the item as well; the repeat entries need a playlist and
	 * report false without one.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		final Playlist currentPlaylist = this.playlist;
		final int itemId = item.getItemId();

		if (itemId == R.id.refresh) {
			saveListPosition();
        	expandPlaylist();
        	getEventName();
        	getActivityTitleForAnalytics();
		}
		else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (itemId == R.id.repeat_mode_off) {
			if (currentPlaylist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				result = false;
		}
		else if (itemId == R.id.repeat_mode_single) {
			if (currentPlaylist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				result = false;
		}
		else if (itemId == R.id.repeat_mode_all) {
			if (currentPlaylist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				result = false;
		}
		else if (itemId == R.id.shuffle_mode_off) {
			// The shuffle entries change the mode and then still let super see the item.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
		}
		else if (itemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
		}
		else if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;
		}
		else if (itemId == R.id.share) {
			// Share text prefers the service's current title (not the no_track placeholder) plus a
			// stream's uri, then our playlist's current item, and finally a colour-name fallback.
			String text = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				final String title = audioService.getTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text += getString(R.string.listening_to, title);

				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (text.length() > 0)
						text += " ";
					text += currentItem.uri;
				}
			}
			else if (currentPlaylist != null && currentPlaylist.currentIndex() != -1) {
				text = buildNowPlayingText(currentPlaylist.currentItem());
			}

			if (text.length() == 0) {
				final String colorName = AppInfo.describeColor(this, themeColor);
				text = getString(R.string.listening_to, colorName);
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
		}
		else {
			result = false;
		}

		return result || super.onOptionsItemSelected(item);
	}

    /**
     * Expands the refresh item's action view; when the item does not exist yet, progressPending
     * records the request for onCreateOptionsMenu, and it is saved across recreation.
     */
    private void startRefreshAnimation() {
    	boolean needToRepost = false;
    	if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    	} else {
    		needToRepost = true;
    	}
    	progressPending = needToRepost;
    }

    /**
     * Collapses the refresh action view if present and always clears the pending request.
     */
    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}

    	progressPending = false;
    }

	/**
	 * Handles PlaylistManager results: a loaded or expanded playlist replaces ours and is synced
	 * with the service, NOT_LOADED falls back to expanding from resources, and an expansion error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, so it compares the service with the
				// old playlist; a service with no playlist counts as ours.
				final boolean isPlayingOurActivePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Modes are read before the replacement so any fallback comes from the old
				// playlist, then reapplied to the loaded one.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist p = Audioplayer_1585335480_aeb6eca2f2_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded playlist is written back through the manager.
					savePlaylist();
					// The service gets the new instance only when it had no playlist or was
					// playing the old one, so a different playlist it is playing is left alone.
					if (isPlayingOurActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					// If we are paused, then go ahead and clear the title blink
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null)
							titleBlinker.stop();
					}
				}
			}
			else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist: build it again by expanding the resource arrays.
				expandPlaylist();
			}
			else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load, except there is no save here, since expandPlaylist
				// asked the manager to save after expanding.
				final boolean serviceSyncNeeded = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist p = Audioplayer_1585335480_aeb6eca2f2_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceSyncNeeded) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Stops the animation even when the manager had no playlist to give.
				stopRefreshAnimation();
			}
			else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusCode = intent.getStringExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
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
	 * Private preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the getPreferences
	 * file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlerel.dev5820.app645061.AudioActivity", Context.MODE_PRIVATE);
	}

	// Carries the service's current track and playback state over to the given playlist and hands it to the service.
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service's playlist is not our old one but holds the new playlist's
				// tracks, the service's current track is carried over; a service playing a
				// different playlist makes the method return without handing anything over.
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.matches(newPlaylist))
						return;

					// The service's own index is trusted only if it still points at the service's
					// current item; otherwise the item is searched for in the new playlist, first
					// as an item and then by uri. For example, service index 3 holding a different
					// item than the current one, found at 5 in the new playlist, gives 5.
					int index = servicePlaylist.currentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							index = -1;
						}
					}

					// -1 or an out-of-range index leaves the new playlist's cursor alone.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// Playback state is copied in both the same-playlist and matching cases.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the scroll position. With a connected service, auto-play runs only if the service is active,
	 * or paused on another playlist; without a service the requests stay for audioConnection.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1585335480_aeb6eca2f2));
		else {
			final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			// The explicit track is consumed even when the playback condition fails, so it never
			// fires later.
			if (autoPlayTrack >= 0) {
				final boolean isPlayingOurActivePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !isPlayingOurActivePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay) {
				final boolean isPlayingOurActivePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !isPlayingOurActivePlaylist)) {
					playTrack(0);
				}
			}

			pendingAutoPlay = false;
		}
	}

	/**
	 * Scrolls to the index saved under "listIndex", defaulting to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Saves the first fully visible row, plus the playlist's playback state and current track;
	 * commit writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, such as for an empty list or no fully visible row, is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying the id, source, modes and owner, then asks
	 * it to expand the four resource arrays into that playlist and save the result; the answer
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		final Intent expandPlaylist = new Intent(
				"com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audioplayer_1585335480_aeb6eca2f2_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audioplayer_1585335480_aeb6eca2f2/playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.owner = getClass().getName();

		// The seed playlist is set before the service is started.
		Audioplayer_1585335480_aeb6eca2f2_PlaylistManager.setCurrentPlaylist(builder.create());
		expandPlaylist.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1585335480_aeb6eca2f2_track_files);
		expandPlaylist.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1585335480_aeb6eca2f2_track_titles);
		expandPlaylist.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585335480_aeb6eca2f2_track_descriptions);
		expandPlaylist.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1585335480_aeb6eca2f2_track_types);
		expandPlaylist.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandPlaylist.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylist);
		startRefreshAnimation();
	}

	/**
	 * A missing key gives OFF; an unknown stored name makes valueOf throw; null comes back only
	 * without a preferences object.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return null;
	}

	/**
	 * Same as readSavedRepeatMode, with SEQUENTIAL as the default under the "PLAYLIST_MODE" key.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return null;
	}

	/**
	 * Saved preference first, then our playlist, then the service, and OFF as the last resort.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same fallback chain as getRepeatMode, ending in SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Sequential and unknown modes reset the drawable and use the inactive tint; SHUFFLE only
	 * switches to the active tint and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one drawable; ALL_TRACKS keeps the plain repeat drawable and
	 * shows as active through the tint alone; OFF is inactive.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch (repeatMode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and our playlist, updates the icon, saves it under
	 * REPEAT_MODE, and shows the toast only for a non-empty string (menu selections pass null).
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastString) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * Applies the mode to our playlist and the service's, shuffling each on SHUFFLE; switching to
	 * SEQUENTIAL only changes the mode field here. The mode is saved under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastString) {
		final Playlist p = playlist;

		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				p.shuffle();
		}

		Playlist sp = audioService != null ? audioService.getPlaylist() : null;
		if (sp != null) {
			sp.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is not shuffled again when it holds the same tracks as
				// ours, which after audioConnection can be the very same object.
				if (!(p != null && sp.hasSameTracks(p)))
					sp.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastString != null && toastString.length() > 0) {
			showToast(toastString);
		}
	}

	/**
	 * One Toast is reused so each new message replaces the text of the previous one.
	 */
	private void showToast(String toastString) {
		if (toastString != null && toastString.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastString);
				toast.show();
			}
		}
	}

	/**
	 * Second permission stage: records the pending request, then, if storage access is missing,
	 * shows a rationale dialog or asks directly with the sound kind as request code, and
	 * onRequestPermissionsResult continues. With access granted it maps the kind to a
	 * RingtoneManager type, for example REQUEST_SET_NOTIFICATION_SOUND (2) to TYPE_NOTIFICATION.
	 */
	private void setSoundWithPermission(int sound, int selectedIndex) {
		pendingPermissionType = sound;
		pendingTrackIndex = selectedIndex;
		int rc = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (rc != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String permissionRequired = getString(R.string.file_save_permission_request);
				showPermissionDialog(permissionRequired, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int option) {
								switch (option) {
									case Dialog.BUTTON_POSITIVE:
										// The click arrives later, so the request code is taken
										// from the stored pending kind.
										ActivityCompat.requestPermissions(Audioplayer_1585335480_aeb6eca2f2.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
										break;
									case Dialog.BUTTON_NEGATIVE:
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}

			// No rationale needed: ask at once; the result carries the sound kind back as its
			// request code.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, sound);
			return;
		}

		switch (sound) {
			case REQUEST_WRITE_STORAGE:
				startSetRingtone(selectedIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				startSetRingtone(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				startSetRingtone(selectedIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The cache index file name is shared by name, while the marker and playlist files carry this
	 * activity's name.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_MARKER_FILENAME = "Audioplayer_1585335480_aeb6eca2f2_cache.dat";
	private static final String PLAYLIST_FILENAME = "Audioplayer_1585335480_aeb6eca2f2_playlist.json";

	/**
	 * Publishes our playlist to the manager and asks it to save to PLAYLIST_FILENAME; the
	 * PLAYLIST_SAVED broadcast needs no action here.
	 */
	private void savePlaylist() {
		final Intent savePlaylist = new Intent(
				"com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager.action.SAVE",
				null,
				this,
				Audioplayer_1585335480_aeb6eca2f2_PlaylistManager.class);
		savePlaylist.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audioplayer_1585335480_aeb6eca2f2_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME no older than maxAge milliseconds; it answers
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expand.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadPlaylist = new Intent(
				"com.ixlerel.dev5820.app645061.Audioplayer_1585335480_aeb6eca2f2.PlaylistManager.action.LOAD",
				null,
				this,
				Audioplayer_1585335480_aeb6eca2f2_PlaylistManager.class);
		loadPlaylist.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadPlaylist.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylist);
	}

	/**
	 * Ids for the managed track-info dialog and for its progress dialog shown while fetching.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Creates the track-info dialog, whose OK and cancel both clear showingTrackInfo so it is not
	 * restored, and the indeterminate progress dialog, whose cancel also cancels the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				return builder
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						}
						)
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}
						)
						.create();
			}
			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// A user cancellation of the dialog will cancel the task
						// as well, in order to avoid having multiple dialogs.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});

				return progressDialog;
			}

		}

		return super.onCreateDialog(id);
	}
    
    /**
     * Runs each time a managed dialog is shown: fills the track-info view, or starts the fetch for
     * DIALOG_GET_TRACK_INFO.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	final AudioItem item;

    	switch (id) {
    	case DIALOG_TRACK_INFO:
    		if (showingTrackInfo && trackInfoView != null) {

    			// Each section below is shown only when its text is non-empty; an empty title
    			// falls back to track_has_no_title.
    			TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (titleTextView != null)
    				titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

    			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
    			View artistLine = trackInfoView.findViewById(R.id.artist_line);
    			TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
    				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
    				if (artistTextView != null) {
    					artistTextView.setText(trackInfoArtist);
    					artistTextView.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
    				if (artistLine != null) artistLine.setVisibility(View.GONE);
    				if (artistTextView != null) artistTextView.setVisibility(View.GONE);
    			}

    			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
    			View albumLine = trackInfoView.findViewById(R.id.album_line);
    			TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
    				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
    				if (albumTextView != null) {
    					albumTextView.setText(trackInfoAlbum);
    					albumTextView.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
    				if (albumLine != null) albumLine.setVisibility(View.GONE);
    				if (albumTextView != null) albumTextView.setVisibility(View.GONE);
    			}

    			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
    			View yearLine = trackInfoView.findViewById(R.id.year_line);
    			TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
    				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
    				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
    				if (yearTextView != null) {
    					yearTextView.setText(trackInfoYear);
    					yearTextView.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
    				if (yearLine != null) yearLine.setVisibility(View.GONE);
    				if (yearTextView != null) yearTextView.setVisibility(View.GONE);
    			}

    			View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
    			TextView shoutCastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    				if (shoutCastHeading != null) shoutCastHeading.setVisibility(View.VISIBLE);
    				if (shoutCastLine != null) shoutCastLine.setVisibility(View.VISIBLE);
    				if (shoutCastTextView != null) {
    					shoutCastTextView.setText(trackInfoShoutcast);
    					shoutCastTextView.setVisibility(View.VISIBLE);
    				}
    			}
    			else {
    				if (shoutCastHeading != null) shoutCastHeading.setVisibility(View.GONE);
    				if (shoutCastLine != null) shoutCastLine.setVisibility(View.GONE);
    				if (shoutCastTextView != null) shoutCastTextView.setVisibility(View.GONE);
    			}

    			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
    			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
    			TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
    				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
    				if (descriptionTextView != null) {
    					descriptionTextView.setText(trackInfoDescription);
    					descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted so it applies after the dialog has laid out its
						// text.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
    						scrollView.post(
    								new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
							);
						}
    				}
    			}
    			else {
    				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
    				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
    				if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
    			}
    		}
    		break;

    	// Live streams get a stream-metadata task unless their uri equals lastBadHtml, which gets
    	// empty metadata at once; assets are read through a file descriptor and everything else is
    	// fetched from its uri. Results come back through the callbacks.
    	case DIALOG_GET_TRACK_INFO:
    		item = gettingTrackInfoItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (differsFromLastBad(item.uri)) {
						gettingTrackInfoItem = item;
						StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoCallback(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{ item.uri });
					}
					else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				}
				else {
					gettingTrackInfoItem = item;
					HtmlFetchCallback callback = new HtmlFetchCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A playlist folder prefixes the asset path, for example folder
							// "music" and uri "a.mp3" give "music/a.mp3".
							if (folder != null && !"".equals(folder))
								uri = folder + "/" + uri;
							AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[]{ fileDescriptor });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null)
								handler.post(new AssetReadFailure(this, item));
						}
					} else {
						HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{ item.uri });
					}
				}
			}
			else {
				// No item to fetch: a runnable that clears the track-info state is posted instead.
				if (handler != null)
					handler.post(new ClearTrackInfoRunnable(this));
			}
    		break;
    	}
	}

	/**
	 * True for a non-null string that differs from lastBadHtml; a null uri gives false, so a live
	 * item without a uri gets empty metadata.
	 */
	private boolean differsFromLastBad(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Clears the fetch state at once, then on the handler closes the progress dialog, fills the
	 * fields and shows the track-info dialog. Empty metadata, compared by identity with
	 * StreamMetadata.empty(), gives just the title; otherwise the station name goes under the
	 * title after two line breaks and the status, listener, peak, max and bitrate lines go in the
	 * shoutcast section.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String systemLineBreak = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (metadata.getStationName().length() > 0)
							trackInfoTitle += systemLineBreak + systemLineBreak + metadata.getStationName();
						trackInfoShoutcast = getString(metadata.onlineFlag != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + systemLineBreak +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + systemLineBreak +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + systemLineBreak +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + systemLineBreak +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}

					// Artist, album and year are always blank here, so onPrepareDialog hides those
					// sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastBad(item.uri);
				}
			});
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
			final String action = intent.getAction();

			if ("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * One listener serves both OK and Cancel, telling them apart by the button constant; the
	 * cancel listener covers back and outside taps.
	 */
	private void showPermissionDialog(String permissionRequired, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(permissionRequired)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 come from setSoundWithPermission; an empty or denied result does
	 * nothing, while a grant starts setting the sound for the pending track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending state is cleared after every permission result, whichever code it carried.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * False only when the phone type is PHONE_TYPE_NONE; a missing TelephonyManager counts as
	 * having phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * For expandable playlists, refreshes ads and restarts from the manager's status: EXPANDED
	 * expands again, SAVED reloads with a 24-hour max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audioplayer_1585335480_aeb6eca2f2_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}
	
	/**
	 * Applies AudioService broadcasts to the controls, but only while the service is playing our
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isPlayingCurrentPlaylist())
				return;

			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf needs the STATE extra to name a PlaybackState constant.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.STATE"));
				intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);

				switch (state) {
					case Preparing:
						// Preparing shows the service title and the pause button, blinks the time,
						// and resets progress to 0.
						if (audioService != null)
							setTrackTitle(audioService.getTitle());
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped resets progress and shows play; a real track title is blanked, while
					// the no_track placeholder stays.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// Playing does the full seek bar update, which also restarts the one-second
					// progress chain.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					// Paused stops the blink so the time readout stays steady.
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null)
							titleBlinker.stop();
						break;
					default:
						break;
				}

				// Rows are redrawn for every state change so their indicators follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED".equals(action)) {
				// The cached seek bar is null after onStop, so positions are only applied while it
				// has been looked up.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text shows no_track; when the service is stopped and a real
				// title is shown, the text is blanked instead of shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.ixlerel.dev5820.app645061.broadcast.ERROR".equals(action)) {
				// A service error message takes the place of the title.
				String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
