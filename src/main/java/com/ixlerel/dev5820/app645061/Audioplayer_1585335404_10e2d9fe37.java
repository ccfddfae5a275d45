/*
 * Shows a list of audio tracks with a bottom play bar, and controls playback by sending intents to
 * a bound AudioService. The playlist is built straight from resource arrays, or for expandable
 * playlists it comes from the PlaylistManager service through LOAD, EXPAND and SAVE requests, with
 * results arriving as local broadcasts. The playlist field is shared with the service;
 * isPlaylistActive decides whether service state belongs to this screen before any button, seek
 * bar or title is updated. onStart binds the service and registers the receivers, and onStop
 * reverses both. The track context menu sets ringtones behind a write-settings then storage
 * permission chain, shares text, loads a track info dialog in the background and drives the audio
 * cache.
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
 * Activity for one audio player screen; it listens for its own bar button clicks and for row taps
 * and context menu requests coming from AudioListAdapter, and it owns the dialogs, receivers and
 * service connections used below.
 */
public class Audioplayer_1585335404_10e2d9fe37 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * One checker is shared by every instance of this activity; isParentReachable passes it this
	 * activity and the fixed key.
	 */
	private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() { return reachability.check(this, "material"); }
	@Override
	public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	@Override
	protected String getActivityTitleForAnalytics() { return this.getString(R.string.Audioplayer_1585335404_10e2d9fe37_activity_title); }
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	public void onBackPressed() { super.onBackPressed(); }
	@Override
	protected void setContentView() { this.setContentView(R.layout.audio_main); }
	@Override
	protected void onUserLeaveHint() { }

	@Override
	public void onItemClick(int position) {
		if (position < 0) return;
		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		Playlist pl = this.playlist;
		if (pl != null && pl.isValidIndex(position)) {
			AudioItem item = pl.getItem(position);
			// The track info entry needs a real item to load; with a null item only the generic
			// header is set.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// hasPhoneRadio also returns true when no TelephonyManager is available, so the entry
			// shows in that case too.
			if (showRingtoneItem && hasPhoneRadio()) {
				menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationItem) {
				menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmItem) {
				menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareItem) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
			case GROUP_RINGTONE:
				if (showRingtoneItem) {
					// Setting a sound first needs the system write-settings right (only asked on
					// API 23 and up); applyRingtoneWithPermission then checks storage permission.
					// Without write-settings the user is sent through the settings screen and
					// onActivityResult resumes the chain.
					if (canWriteSettings()) {
						applyRingtoneWithPermission(WRITE_EXTERNAL_STORAGE_RINGTONE_ID, position);
					}
					else {
						requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_RINGTONE_ID, position);
					}
				}
				break;
			case GROUP_NOTIFICATION:
				if (showNotificationItem) {
					if (canWriteSettings()) {
						applyRingtoneWithPermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_ID, position);
					}
					else {
						requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_NOTIFICATION_ID, position);
					}
				}
				break;
			case GROUP_ALARM:
				if (showAlarmItem) {
					if (canWriteSettings()) {
						applyRingtoneWithPermission(WRITE_EXTERNAL_STORAGE_ALARM_ID, position);
					}
					else {
						requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_ALARM_ID, position);
					}
				}
				break;
			case GROUP_SHARE:
				if (showShareItem) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							// buildNowPlayingText wraps the text in the listening_to string, so
							// the app title fallback only runs if that result is empty.
							String msg = buildNowPlayingText(ai);
							if (msg.length() == 0) {
								String brand = Branding.getAppTitle(this, brandColor);
								msg = getString(R.string.listening_to, brand);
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
			case GROUP_INFO:
				if (playlist != null) {
					AudioItem ai = playlist.getItem(position);
					if (ai != null) {
						// The item is stored before showDialog because onPrepareDialog for the
						// loading dialog reads pendingItem to choose and start a loader.
						pendingItem = ai;
						showDialog(DIALOG_TRACK_INFO_LOADING);
					}
				}
				break;
			case GROUP_ENQUEUE_CACHE:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					// Only remote items that are not live streams can be cached; live and local
					// items are skipped quietly.
					if (item2 != null && item2.isRemote() && !item2.streamInfo.isLive()) {
						// With a bound cache service the download is queued directly; otherwise
						// the same request goes out as a DOWNLOAD intent that starts
						// AudioCacheService with autoplay off.
						if (cacheService != null) {
							cacheService.enqueueDownload(item2.url);
						}
						else {
							Intent service = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", item2.url);
							service.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", false);
							startService(service);
						}
					}
				}
				break;
			case GROUP_DOWNLOAD_CACHE:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isRemote() && !item2.streamInfo.isLive()) {
						// Download-and-play: a PLAY intent for AudioService is wrapped in a
						// PendingIntent for the cache service to fire once the file is ready. Each
						// PendingIntent gets a fresh IdGenerator id as request code, so separate
						// requests do not match and replace one another.
						int id = IdGenerator.nextId();
						Playlist playlist2 = playlist;
						String title = item2.title;
						Intent intent = new Intent("com.ixlerel.dev5820.app645061.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", position);
						intent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
						if (playlist2 != null) {
							intent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_ID", playlist2.playlistId);
						}
						intent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1585335404_10e2d9fe37_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.ixlerel.dev5820.app645061.extra.TITLE", title);
						}
						Intent loadIntent = Audioplayer_1585335404_10e2d9fe37_PlaylistManager.buildLoadIntent(this, "Audioplayer_1585335404_10e2d9fe37_playlist.json");
						// A second PendingIntent rebuilds the playlist from the saved JSON file
						// through the manager, so the play request can restore the playlist.
						intent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, id, intent, 0);
						// If no PendingIntent could be made, nothing is queued and the user sees a
						// service error toast.
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.downloadItem(item2.url, false, true, pendingIntent);
							}
							else {
								Intent service = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								service.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", item2.url);
								service.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY", true);
								service.putExtra("com.ixlerel.dev5820.app645061.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(service);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case GROUP_REMOVE_FROM_CACHE:
				// Cancelling needs a bound cache service; unlike enqueue and delete there is no
				// intent fallback here.
				if (playlist != null && cacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						cacheService.cancelDownload(item2.url);
					}
				}
				break;
			case GROUP_DELETE_CACHED_FILE:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (cacheService != null) {
							cacheService.deleteItem(item2.url);
						}
						else {
							Intent service = new Intent("com.ixlerel.dev5820.app645061.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.ixlerel.dev5820.app645061.extra.FROM_URI", item2.url);
							startService(service);
						}
					}
				}
				break;
			case GROUP_PLAY_PAUSE:
				// Pause and stop only act when the service holds this same playlist and the row is
				// playable, so a row menu cannot control another screen's playback.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(position))
				{
					audioService.playlistIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case GROUP_PLAY_STOP:
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(position))
				{
					audioService.playlistIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case GROUP_PLAY_SEEK_START:
				// Seek-to-start rewinds the service only for this playlist; in both branches the
				// cached item size is set to 0 and the list is redrawn. With no cache service and
				// another playlist, nothing changes.
				if (audioService != null && playlist != null) {
					boolean applyToCache = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayableAt(position)) {
						audioService.playlistIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						applyToCache = true;
						if (cacheService != null) {
							String uri = playlist.urlAt(position);
							cacheService.setItemSize(uri, 0);
						}
					}
					else if (cacheService != null) {
						String uri = playlist.urlAt(position);
						cacheService.setItemSize(uri, 0);
						applyToCache = true;
					}
					if (applyToCache) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Both group ids share the same play path.
			case GROUP_PLAY_TRACK:
			case GROUP_PLAYER_STOPPED:
				playTrackAt(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean scrolling = false;
		// lifecycle
		super.onCreate(savedInstanceState);
		// dependencies
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// -------------
		// UI
		// -------------
		// Toolbar
		setToolbarTitle(R.string.Audioplayer_1585335404_10e2d9fe37_activity_title);
		// Bottom bar
		ViewStub showStub = (ViewStub)findViewById(R.id.music_controls);
		// The control bar is inflated from a ViewStub; if inflation returns nothing the stub is
		// hidden so the layout shows no empty bar.
		if (showStub != null) {
			showStub.setLayoutResource(R.layout.music_controls);
			showStub.setInflatedId(0xffffffff);
			View inflatedView = showStub.inflate();
			if (inflatedView == null) {
				showStub.setVisibility(View.GONE);
			}
		}
		// Play and pause buttons are cached in fields; updatePlayPauseButtons reuses them and
		// looks them up again only while they are null.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton btn = (ImageButton)findViewById(R.id.prev);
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
		// Main content with track list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -------------
		// State & extras
		// -------------
		if (brandColor == BRAND_COLOR_UNDEFINED) brandColor = Branding.getBrandColor(this);
		if (savedInstanceState != null) {
			// state
			showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_7_HTML_TRACK_INFO);
			pendingItem = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
			// A saved pendingItem means a track info fetch was running at save time; with
			// showingTrackInfo it makes the playlist load below use a max age of 0.
			scrolling = (pendingItem != null);
			trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
			if (statusText != null) setTitleText(statusText);
			progressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
		}
		// extras from starting intent
		Intent startIntent = this.getIntent();
		// Autoplay extras are read only on a fresh start, so a rotation with saved state does not
		// start the track again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayFirst is always reset here, so only an AutoPlayTrack extra can start playback by
		// itself after creation.
		autoPlayFirst = false;
		// -------------
		// Playlist
		// -------------
		// Load playlist
		if (!Audioplayer_1585335404_10e2d9fe37_PlaylistManager.hasSavedFile(this)) {
			// no saved file, use resources if available
			this.playlistExpandable = Playlist.loadFromResources(this, R.array.Audioplayer_1585335404_10e2d9fe37_track_types, R.array.Audioplayer_1585335404_10e2d9fe37_track_files);
			if (playlistExpandable) {
				// start expansion
				needRefreshAction = true;
				// no max age when resuming a track info request or restoring the track info dialog
				boolean skipReading = (scrolling || showingTrackInfo);
				// One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
				long maxAge = (skipReading ? 0l : 24 * 60 * 60 * 1000l);
				loadPlaylistIfStale(maxAge);
			}
			else {
				// the playlist is already ready to use
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same key and playlistId (the class name) are used in expandPlaylist, so both
				// build paths describe the same playlist for isSameAs checks against the service.
				builder.key = "Audioplayer_1585335404_10e2d9fe37/playlist_13";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audioplayer_1585335404_10e2d9fe37_track_files, R.array.Audioplayer_1585335404_10e2d9fe37_track_titles, R.array.Audioplayer_1585335404_10e2d9fe37_track_descriptions, R.array.Audioplayer_1585335404_10e2d9fe37_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.playlistId = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// resume existing playlist
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.loadFromResources(this, R.array.Audioplayer_1585335404_10e2d9fe37_track_types, R.array.Audioplayer_1585335404_10e2d9fe37_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The options menu may not exist yet, so startRefreshAnimation sets progressWhenReady
			// and onCreateOptionsMenu starts the spinner later.
			if (Audioplayer_1585335404_10e2d9fe37_PlaylistManager.isLoading(this)) {
				startRefreshAnimation();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// ads
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// rotation state
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// Passing TOOLBAR_SWATCH_UNDEFINED makes applyThemeColors take the tint from the toolbar
		// theme until onToolbarSwatchReady supplies a real value.
		applyThemeColors(TOOLBAR_SWATCH_UNDEFINED);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_RINGTONE:
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					applyRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				// Permission denied!
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case WRITE_EXTERNAL_STORAGE_RINGTONE_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case WRITE_EXTERNAL_STORAGE_NOTIFICATION_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case WRITE_EXTERNAL_STORAGE_ALARM_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			// pass the call to the base activity
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending values are cleared after every result, granted or not, including codes passed to
		// the base class.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
			break;
		case DIALOG_TRACK_INFO_LOADING:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					// Cancelling the spinner stops the loader and forgets the item; with no loader
					// running, cancel leaves these fields unchanged.
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingItem = null;
						// removeDialog drops the managed dialog, so the next showDialog builds it
						// again through onCreateDialog.
						removeDialog(DIALOG_TRACK_INFO_LOADING);
					}
				}
			});
			dialog = pd;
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
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView txtView;
				String value;
				// title
				txtView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (txtView != null) {
					// The title row is always shown, with a placeholder string when the title is
					// null or empty.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) value = trackInfoTitle;
					else value = getString(R.string.track_has_no_title);
					txtView.setText(value);
				}
				// artist
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				txtView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (txtView != null) {
						txtView.setText(trackInfoArtist);
						txtView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (txtView != null) {
						txtView.setVisibility(View.GONE);
					}
				}
				// album
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				txtView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (txtView != null) {
						txtView.setText(trackInfoAlbum);
						txtView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (txtView != null) {
						txtView.setVisibility(View.GONE);
					}
				}
				// year
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				txtView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (txtView != null) {
						txtView.setText(trackInfoYear);
						txtView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (txtView != null) {
						txtView.setVisibility(View.GONE);
					}
				}
				// shoutcast
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				txtView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (txtView != null) {
						txtView.setText(trackInfoShoutcast);
						txtView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (txtView != null) {
						txtView.setVisibility(View.GONE);
					}
				}
				// description
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				txtView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (txtView != null) {
						txtView.setText(trackInfoDescription);
						txtView.setVisibility(View.VISIBLE);
						// restore the scroll position once laid out
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (txtView != null) {
						txtView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_TRACK_INFO_LOADING:
			// A loading dialog restored with no item to fetch is removed. The removal is posted so
			// it runs after this prepare call returns, not during it.
			if (pendingItem == null) {
				if (handler != null) handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_TRACK_INFO_LOADING);
					}
				});
				return;
			}
			if (pendingItem.streamInfo.isLive()) {
				// the stream metadata is only read when the url is not the last one that failed
				if (!isDifferentFromLastBad(pendingItem.url)) {
					showTrackInfo(pendingItem, StreamMetadata.empty());
					return;
				}
				final AudioItem item = pendingItem;
				TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
					@Override
					public final void onResult(StreamMetadata result) {
						showTrackInfo(item, result);
					}
				};
				// The task is kept in trackInfoLoader so that cancelling the spinner or onDestroy
				// can stop it.
				StreamInfoTask streamTask = new StreamInfoTask(callback);
				trackInfoLoader = streamTask;
				streamTask.execute(new String[] {item.url});
			}
			else {
				final AudioItem item = pendingItem;
				TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
					@Override
					public final void onResult(StreamMetadata result) {
						showTrackInfo(item, result);
					}
				};
				// Asset items are opened from the APK. The path is prefixed with the playlist's
				// assets folder when one is set, for example folder "audio" and url "a.mp3" give
				// "audio/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					trackInfoLoader = assetTask;
					try {
						String uri = item.url;
						String folder = playlist != null ? playlist.assetsFolder : null;
						if (folder != null && !"".equals(folder)) {
							uri = folder + "/" + uri;
						}
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoLoader = null;
						pendingItem = null;
						if (handler != null) handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_TRACK_INFO_LOADING);
							}
						});
					}
				}
				else {
					// Other non-live items are passed by url to an HTML fetch task.
					HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
					trackInfoLoader = htmlTask;
					htmlTask.execute(new String[] {item.url});
				}
			}
			break;
		}
	}

	/**
	 * Loader callback. The loader and pending item are cleared right away, then the UI work is
	 * posted to the handler so the dialog swap runs on the handler's thread. Any result, even null
	 * or empty, ends in the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoLoader = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_LOADING);
					String value, shoutcast = "";
					// The comparison is by identity, so only the shared empty() instance counts as
					// no metadata.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String newLine = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						// A non-empty stream description is added to the title after a blank line.
						if (metadata.description().length() > 0) {
							trackInfoTitle += newLine + newLine + metadata.description();
						}
						// Any nonzero online value counts as online; the listener and bitrate
						// lines follow, one per line.
						value = (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						shoutcast += value + newLine;
						shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
						shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
						shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
						shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are always blanked here, so those sections stay
					// hidden in the dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The boolean result of this call is not used.
					isDifferentFromLastBad(item.url);
				}
			});
		}
	}

	/**
	 * True only for a non-null url that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null url counts as different.
	 */
	private boolean isDifferentFromLastBad(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = 0;
					if (playlist != null) {
						index = playlist.currentIndex();
					}
					intent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", index);
					intent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// isPlaylistActive guarantees audioService is non-null in this branch.
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between two modes, and any mode other than SEQUENTIAL switches
				// back to SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch (mode) {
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
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// share
		if (showShareMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// refresh - needRefreshAction is true when playlistExpandable is true
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The three-argument base method gets the inflater and the menu for its own handling.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			String msg = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getCurrentTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					msg = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.includesUrl()) {
					if (msg.length() > 0) msg += " ";
					msg += item2.url;
				}
			}
			else if (playlist != null && playlist.currentIndex() != -1) {
				msg = buildNowPlayingText(playlist.currentItem());
			}
			if (msg.length() == 0) {
				String brand = Branding.getAppTitle(this, brandColor);
				msg = getString(R.string.listening_to, brand);
			}
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, msg);
			startActivity(i);
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so the list can return to it when the
			// new playlist is drawn.
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			// handled stays false for the two shuffle items, so super.onOptionsItemSelected also
			// receives them.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu submenu;
		MenuItem item = null;
		// shuffle mode submenu
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				item = null;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = submenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					item = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		// repeat mode submenu
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			submenu = item.getSubMenu();
			if (submenu != null) {
				item = null;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case ONE_TRACK:
					item = submenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					item = submenu.findItem(R.id.repeat_mode_all);
					break;
				default:
					item = submenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The preferred player type is re-read on each start.
		playerType = PodcastPreferences.getPlayerType(this);
		// service
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.ixlerel.dev5820.app645061.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter ifilter = new IntentFilter("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED");
			ifilter.addAction("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED");
			ifilter.addAction("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED");
			ifilter.addAction("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED");
			ifilter.addAction("com.ixlerel.dev5820.app645061.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, ifilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ifilter = new IntentFilter("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET");
			ifilter.addAction("com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ifilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter ifilter = new IntentFilter("com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ifilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			ifilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ifilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ifilter.addAction("com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.broadcast.ERROR");
			ifilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, ifilter);
			}
		}
		// ui
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audioplayer_1585335404_10e2d9fe37_PlaylistManager.isBusy(this)) {
			savePlaylistState();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// With titleView null, the next setTitleText looks the view up again, and updatePlaybackUi
		// treats a null titleView as a reason to refresh the title.
		titleView = null;
		seekBar = null;
		resetBlink();
		stopRefreshAnimation();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retaining = false;
	}

	@Override
	public void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		audioService = null;
		// continue with the base method
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audioplayer_1585335404_10e2d9fe37_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = (24 * 60 * 60 * 1000l);
				loadPlaylistIfStale(maxAge);
			}
		}
	}

	/**
	 * Places an empty playlist with the shared key and current modes in the manager, then sends
	 * EXPAND with the four resource array ids and the target file. SAVE_AFTER_EXPANDING makes the
	 * manager write the result, and the spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1585335404_10e2d9fe37_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audioplayer_1585335404_10e2d9fe37/playlist_13";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = this.getClass().getName();
		Audioplayer_1585335404_10e2d9fe37_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1585335404_10e2d9fe37_track_files);
		intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1585335404_10e2d9fe37_track_titles);
		intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1585335404_10e2d9fe37_track_descriptions);
		intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1585335404_10e2d9fe37_track_types);
		intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", "Audioplayer_1585335404_10e2d9fe37_playlist.json");
		intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The outcome comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver
	 * answers by expanding.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		Intent intent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.action.LOAD", null, this, Audioplayer_1585335404_10e2d9fe37_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", "Audioplayer_1585335404_10e2d9fe37_playlist.json");
		intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//
		if (pendingItem != null) outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingItem);
		outState.putString(SAVED_STATE_LAST_BAD_7_HTML_TRACK_INFO, lastBadHtml);
		outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
		outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// default impl. restores the view elements
		super.onRestoreInstanceState(savedInstanceState);
	}

	// -------------------
	// Additional methods
	// -------------------

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarThemeData) {
		// sound service ui
		if (swatchColor != TOOLBAR_SWATCH_UNDEFINED) {
			toolbarSwatch = swatchColor;
			LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
			if (bar != null) {
				bar.setBackgroundColor(toolbarSwatch);
			}
		}
		// text colors
		applyThemeColors(toolbarThemeData);
	}

	// ---------------------------
	// Constants, variables, types
	// ---------------------------
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is ignored unless the service holds this activity's playlist, so
		 * playback of another screen never changes this bar.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// avoid controlling the service when there's no match between playlists
			if (!isPlaylistActive()) return;
			if ("com.ixlerel.dev5820.app645061.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant, since
				// valueOf throws on a null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// Preparing shows the new title and the pause button and resets the seek bar and
				// time to zero.
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getCurrentTitle());
					}
					updatePlayPauseButtons(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// The seek bar is looked up again here because onStop may have dropped the
					// cached reference.
					if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetBlink();
					// The title is cleared only when it holds something other than the no_track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;
				case Paused:
					// Paused shows play and starts blinking the current time.
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				case Playing:
					// Playing syncs the whole bar, which also schedules the one-second progress
					// poll.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					resetBlink();
					break;
				default:
					break;
				}
				// Every state change redraws the list so the rows show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.ixlerel.dev5820.app645061.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position uses the same units as the seek bar maximum, which is set from
					// the service duration.
					int progress = intent.getIntExtra("com.ixlerel.dev5820.app645061.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String time = TimeFormatter.format(progress);
					setCurrentTimeText(time);
				}
			}
			else if ("com.ixlerel.dev5820.app645061.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.NOW_PLAYING_TEXT");
				// Empty now-playing text becomes the no_track placeholder; while stopped, any
				// other text becomes empty unless the placeholder is already shown.
				if (text == null || text.length() == 0){
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTitleText(text);
			}
			else if ("com.ixlerel.dev5820.app645061.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			}
			else if ("com.ixlerel.dev5820.app645061.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.ixlerel.dev5820.app645061.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTitleText(msg);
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
			if ("com.ixlerel.dev5820.app645061.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			}
			else if ("com.ixlerel.dev5820.app645061.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}

	}

	/**
	 * Handles PlaylistManager results. LOADED and EXPANDED adopt the manager's playlist, apply the
	 * saved shuffle and repeat modes, sync it with the service and redraw. NOT_LOADED starts an
	 * expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The decision is made before the playlist field is replaced: the service takes
				// the new list if it holds none or holds the old local one.
				boolean replaceInService = false;
				if (audioService != null) {
					Playlist npl = audioService.getPlaylist();
					if (npl == null || npl.isSameAs(playlist)) {
						replaceInService = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audioplayer_1585335404_10e2d9fe37_PlaylistManager.getPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track into the new list
					// before the service gets it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the load branch saves here; the expand request was already sent with
					// SAVE_AFTER_EXPANDING.
					savePlaylistState();
					if (replaceInService) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaylistActive()) {
						AudioService.PlaybackState state = audioService.getPlaybackState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			}
			else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no playlist to show yet
				expandPlaylist();
			}
			else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean replaceInService = false;
				if (audioService != null) {
					Playlist npl = audioService.getPlaylist();
					if (npl == null || npl.isSameAs(playlist)) {
						replaceInService = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audioplayer_1585335404_10e2d9fe37_PlaylistManager.getPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (replaceInService) {
						audioService.setPlaylist(playlist);
						audioService.playlistIndex = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			}
			else if ("com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status = null;
				String name = intent.getStringExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS");
				if (name != null) {
					// STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING has an
					// effect.
					status = PlaylistStatus.valueOf(name);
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
	 * Background pass over the playlist that brings cache item states in line with the download
	 * policy and with what the service is playing. It returns whether any item changed, and
	 * onPostExecute redraws the list only then. The activity field is read without a null check,
	 * so it must be set before execute.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {
		Audioplayer_1585335404_10e2d9fe37 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean wifiOnly = CachePolicy.isWifiOnly();
				boolean autoCache = CachePolicy.isAutoCache();
				if (activity.audioService != null) {
					// The service's current item counts only when the service holds this playlist;
					// otherwise the empty item is used, so no row counts as current.
					boolean sameAs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int plLength = activity.playlist.size();
					changed = false;
					for (int i = 0; i < plLength && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean current = item.isSameAs(currentItem);
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cItem = activity.cacheService.getItem(uri);
								// A pinned item stays pinned only when downloads are wifi-only and
								// its file exists; in any other case it is unpinned. A downloaded
								// unpinned item is pinned under the same condition, or reset to
								// NONE, for example wifiOnly false gives NONE.
								if (cItem.pinned) {
									if (!(wifiOnly && activity.cachedFileExists(cItem.path))) {
										activity.cacheService.setItemPinned(uri, false);
										changed = true;
									}
								}
								else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (wifiOnly && activity.cachedFileExists(cItem.path)) {
										activity.cacheService.setItemPinned(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cItem.state;
								// With auto-cache on, queued items are queued again, but only
								// remote items that are not live streams.
								if (autoCache && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.streamInfo.isLive()) {
										activity.cacheService.enqueueDownload(item.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !current)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item of the active playlist is marked STREAMING or
							// PLAYING by how the service plays it, or PAUSED; a stopped service
							// leaves its state as is.
							if (sameAs && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the pin rules run; continue skips items that
					// need no change, so changed is set only after a real update.
					int plLength = activity.playlist.size();
					changed = false;
					for (int i = 0; i < plLength && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.cacheService.containsItem(uri)) {
								CacheItem cItem = activity.cacheService.getItem(uri);
								if (cItem.pinned) {
									if (wifiOnly && activity.cachedFileExists(cItem.path)) {
										continue;
									}
									activity.cacheService.setItemPinned(uri, false);
								}
								else {
									if (cItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (wifiOnly && activity.cachedFileExists(cItem.path)) {
										activity.cacheService.setItemPinned(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
			// nothing to do
		}

		@Override
		protected final void onPostExecute(Boolean mustUpdate) {
			// A cancelled task or an unchanged cache leaves the list as it is.
			if (!isCancelled() && mustUpdate && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/****************/
	/** Status text */
	/****************/
	private String buildNowPlayingText(AudioItem item) {
		// The text reads "title (artist, album, year)" with only the parts that are present, then
		// the url when includesUrl is true; without a title only the url is used. For example
		// title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					String detail = title + " (";
					if (haveArtist) {
						detail += artist;
						if (haveAlbum) {
							detail += ", " + album;
						}
						if (haveYear) {
							detail += ", " + year;
						}
					}
					else if (haveAlbum) {
						detail += album;
						if (haveYear) {
							detail += ", " + year;
						}
					}
					else if (haveYear) {
						detail += year;
					}
					detail += ")";
					title = detail;
				}
				text = title;
				if (item.includesUrl()) {
					if (text.length() > 0) text += " ";
					text += item.url;
				}
			}
			else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					text = item.url;
				}
			}
		}
		// Every result, including an empty one for a null item, is passed through the listening_to
		// format string.
		text = getString(R.string.listening_to, text);
		return text;
	}

	/****************************/
	/** SetRingtone permissions */
	/****************************/
	private void applyRingtoneWithPermission(int requestCode, int index) {
		// The request code and index are stored first, because both the rationale dialog and
		// onRequestPermissionsResult read them back. With storage permission already granted, the
		// sound is set at once and the pending values are cleared.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		// permission check
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// permission not granted
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShow) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored request code is passed to requestPermissions so
							// onRequestPermissionsResult can map it back to a sound type.
							ActivityCompat.requestPermissions(Audioplayer_1585335404_10e2d9fe37.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				// no rationale needed
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else {
			// permission granted
			switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_RINGTONE_ID:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case WRITE_EXTERNAL_STORAGE_NOTIFICATION_ID:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case WRITE_EXTERNAL_STORAGE_ALARM_ID:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package after a confirmation; the result
	 * arrives in onActivityResult under REQUEST_WRITE_SETTINGS_RINGTONE. Declining or cancelling
	 * clears the pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ixlerel.dev5820.app645061"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_RINGTONE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 there is no runtime write-settings check, so the right is assumed.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasPhoneRadio() {
		// True when no TelephonyManager is available or when the phone type is anything but
		// PHONE_TYPE_NONE.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks run in order, each ending in its own toast: external storage mounted, a playlist
	 * present, a valid item, not a live stream, and a phone radio for ringtones. Then
	 * SetRingtoneService receives the item, the assets folder and the type.
	 */
	private void setTrackAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.streamInfo.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlerel.dev5820.app645061.SetRingtoneService.AUDIO_FOLDER", playlist.assetsFolder);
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
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Throws for any type other than ringtone, notification or alarm; every caller in this class
	 * passes one of those three constants.
	 */
	private String getSoundTypeName(int type) {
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
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * One listener serves both buttons, and the callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/************************/
	/** Audio service stuff */
	/************************/
	private ServiceConnection serviceConnection = new ServiceConnection() {

		// Takes the service out of the binder, syncs the bar and resumes the paused blink. If the
		// service holds a non-empty matching playlist, its instance replaces the local one so both
		// share one cursor; if it holds nothing, the local list is handed over. Pending autoplay
		// requests run last.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlaylistActive()) {
				AudioService.PlaybackState state = audioService.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist sPlaylist = audioService.getPlaylist();
				// A service holding a different non-empty playlist keeps it; only the same
				// playlist is adopted.
				if (sPlaylist != null && sPlaylist.size() != 0) {
					if (playlist.isSameAs(sPlaylist)) {
						playlist = sPlaylist;
						audioService.playlistIndex = 0;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(sPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playlistIndex = 0;
					audioService.setAutoStart(false);
				}
				//
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * True only when the service is bound and holds a playlist that isSameAs the local one; most
	 * UI updates check it first.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * The local cursor moves even when nothing can be played. Playback needs an adapter item at
	 * that index and a service; the playlist is then handed over and PLAY sent with the index. If
	 * the service is not bound yet, the same intent is used to bind.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
		AudioItem object = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (object != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playlistIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev5820.app645061.extra.TRACK_INDEX", index);
			startService(intent);
			// force status and text update
			titleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Hands a new playlist to the service while keeping its current track. When the service list
	 * differs in content from the local one but names the same playlist, the service's current
	 * item is looked up in the new list, first as an item and then by url, and made current. A
	 * service list for another playlist makes this return without replacing it.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.init();
				// Callers assign the new list to the playlist field before calling, so this
				// compares the service list with newPlaylist.
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int index = serviceList.currentIndex();
					// The index is found again when the service list has no current track or its
					// current entry is not the item the service is playing; with no playing item
					// it becomes -1 and the cursor is left alone.
					if (index == -1 || !AudioItem.isSameItem(serviceList.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes on the service's playback state so saved state and rows stay
				// correct.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playlistIndex = 0;
		}
	}

	/*****************************/
	/** Cache service connection */
	/*****************************/

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// On connect the cache service switches to its shared data file and loads this
			// screen's cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.loadIfNotMarked("Audioplayer_1585335404_10e2d9fe37_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A disconnect drops the cache session along with the bound flag.
			cacheRequest = null;
		}
	};

	private boolean cachedFileExists(String path) {
		// False for a null or empty path or with no cache service; otherwise the cache service
		// resolves the path before the file check.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedPath(path)).exists();
	}

	private void resetBlink() {
		// Stops the paused blink and leaves the current time visible; both the controller and the
		// time view must exist.
		if (blinkController != null && currentTimeView != null) {
			blinkController.reset();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// ---------------
	// UI
	// ---------------

	private void updatePlaybackUi() {
		// The seek bar is looked up again each time. If the service does not hold this playlist,
		// the bar is disabled and reset to the no-track state. Otherwise it gets the duration,
		// position and times, starts the one-second poll while playing, and installs a listener
		// that seeks only on user drags.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistActive()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service title is used only when no title view is cached, no status
					// exists, or the placeholder is shown, so a title from a broadcast or an error
					// message is not overwritten.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getCurrentTitle());
					}
					String time;
					int progress = audioService.getPosition();
					// A position of -1 means the service has none, so the bar shows zero and
					// "0:00"; a duration of -1 is handled the same way.
					if (progress != -1) {
						seekBar.setProgress(progress);
						time = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);
					progress = audioService.getDuration();
					if (progress != -1) time = TimeFormatter.format(progress);
					else time = "0:00";
					setTotalTimeText(time);
					if (audioService.isPlaying()) {
						// The first progress poll is scheduled here; progressUpdater then
						// schedules itself again every 1000 ms while playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar arg0, int progress,
							boolean fromUser) {
						// Programmatic progress updates have fromUser false, so only user drags
						// reach the service; the time label follows the drag even when the service
						// is on another playlist.
						if (fromUser && audioService != null) {
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Each run applies blinkVisible to the time label and then flips it: false hides the label,
	 * true shows it, so successive runs toggle the time while paused.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {

		// toggles the current time while paused
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {

		// reads from music service
		@Override
		public void run() {
			// The poll stops once playback stops, or when onStop has dropped the seek bar
			// reference.
			if (audioService != null && seekBar != null) {
				String time;
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					time = TimeFormatter.format(progress);
				} else {
					seekBar.setProgress(progress);
					time = "0:00";
				}
				setCurrentTimeText(time);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * If the refresh item does not exist yet, the request is kept in progressWhenReady, which is
	 * saved across rotation and handled in onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * progressWhenReady is cleared even when no menu item exists, so a deferred spinner is not
	 * started later.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service holds this playlist; in every other case
		// play shows. Exactly one of the two is visible.
		boolean isPlaying = (playing && isPlaylistActive());
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying){
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// Each repeat mode sets its own icon; OFF and unknown modes use the dim tint, ONE_TRACK
		// and ALL_TRACKS the full tint.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF: indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN); break;
			case ONE_TRACK: indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); break;
			case ALL_TRACKS: indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); break;
			default: indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN); break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE only changes the tint and keeps the current icon; every other mode sets the
		// shuffle icon with the dim tint.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
			case SHUFFLE: indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN); break;
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN); break;
			default: indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN); break;
			}
		}
	}

	private void savePlaylistState() {
		// The playlist is handed over through the manager's static setter before SAVE is sent, so
		// the manager must read it after this call; the PLAYLIST_SAVED reply is ignored.
		Intent intent = new Intent("com.ixlerel.dev5820.app645061.Audioplayer_1585335404_10e2d9fe37.PlaylistManager.action.SAVE", null, this, Audioplayer_1585335404_10e2d9fe37_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME", "Audioplayer_1585335404_10e2d9fe37_playlist.json");
		Audioplayer_1585335404_10e2d9fe37_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void saveListState() {
		// Stores the first fully visible row, or 0 when none is, and with a playlist also its
		// playback state and current index, in this activity's private preferences.
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be killed after onPause.
					editor.commit();
				}
			}
		}
	}

	private void restoreScrollPosition() {
		// Only the stored row index is read back; a missing value scrolls to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void refreshPlaylistView() {
		// The adapter is created once and afterwards only given the new playlist, so scroll and
		// row views persist across refreshes.
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1585335404_10e2d9fe37));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			// A requested track plays only when the service is active or paused on another
			// playlist, and the request is cleared either way; autoPlayFirst alone returns early
			// when false.
			if (autoPlayTrack >= 0) {
				boolean currentService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !currentService)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayFirst) return;
				boolean currentService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() || (audioService.isPaused() && !currentService)) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTitleText(String text) {
		// The text is also stored in statusText, which is saved across rotation and compared with
		// the no_track placeholder elsewhere.
		statusText = text;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void applyThemeColors(int toolbarThemeData) {
		// tint color
		if (toolbarThemeData == TOOLBAR_SWATCH_UNDEFINED) {
			int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int fallbackTextColor = ThemeUtils.resolveThemeData(this, toolbarTheme);
				tintColor = ThemeUtils.contrastColor(fallbackTextColor);
			}
		}
		else {
			tintColor = toolbarThemeData;
		}
		dimTintColor = tintColor;
		int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			int fallbackTextColor = ThemeUtils.resolveThemeData(this, toolbarTheme);
			dimTintColor = ThemeUtils.dimColor(fallbackTextColor, tintColor);
		}
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators start dim here; updateShuffleIndicator and
		// updateRepeatIndicator brighten them per mode.
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(dimTintColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(tintColor);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// The mode goes to the service, the local playlist, the indicator and the shared audio
		// preferences, where getRepeatMode reads it first.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_REPEAT, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// The local list is shuffled when SHUFFLE is chosen. The service's list is shuffled
		// separately only when it is not sameSetAs the local one, so a shared list is not shuffled
		// twice.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist activePlaylist = null;
		if (audioService != null) {
			activePlaylist = audioService.getPlaylist();
		}
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !activePlaylist.sameSetAs(playlist)) {
					activePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The shuffle mode is stored under PREFS_KEY_PLAYLIST, which readSavedShuffleMode
				// reads.
				editor.putString(PREFS_KEY_PLAYLIST, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		// One Toast is reused, so a new message replaces the text of the one on screen instead of
		// queueing another.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audioplayer_1585335404_10e2d9fe37.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The saved preference always wins; since it defaults to SEQUENTIAL's name, the playlist,
		// service and SEQUENTIAL fallbacks run only when getAudioPreferences returns null.
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String name = prefs.getString(PREFS_KEY_PLAYLIST, Playlist.ShuffleMode.SEQUENTIAL.name());
			// A stored name that is not a ShuffleMode constant makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Same order as getShuffleMode: the saved value, which defaults to OFF, then the playlist,
		// the service and OFF.
		Playlist.RepeatMode repeatMode = readSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String name = prefs.getString(PREFS_KEY_REPEAT, Playlist.RepeatMode.OFF.name());
			// A stored name that is not a RepeatMode constant makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		return repeatMode;
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file, separate from the per-activity file used by saveListState,
		// holds the shuffle and repeat modes.
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev5820.app645061.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * -1 marks a brand color or toolbar swatch that has not been resolved yet.
	 */
	static final int BRAND_COLOR_UNDEFINED = -1;
	static final int TOOLBAR_SWATCH_UNDEFINED = -1;
	static final String PREFS_KEY_REPEAT = "REPEAT_MODE";
	static final String PREFS_KEY_PLAYLIST = "PLAYLIST_MODE";
	/**
	 * Bundle keys written in onSaveInstanceState and read in onCreate; each pair must use the same
	 * constant.
	 */
	static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	static final String SAVED_STATE_LAST_BAD_7_HTML_TRACK_INFO = "LastBad7Html";
	static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	static final String SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	static final String SAVED_STATE_STATUS_TEXT = "StatusText";
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_LOADING = 3;
	/**
	 * Permission request codes, each tied to one RingtoneManager type in
	 * onRequestPermissionsResult and applyRingtoneWithPermission.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_RINGTONE_ID = 1;
	private static final int WRITE_EXTERNAL_STORAGE_NOTIFICATION_ID = 2;
	private static final int WRITE_EXTERNAL_STORAGE_ALARM_ID = 3;
	/**
	 * Context menu group ids that onContextItemSelected switches on; the item id in each group
	 * carries the row position.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_INFO = 6;
	private static final int GROUP_DOWNLOAD_CACHE = 11;
	private static final int GROUP_ENQUEUE_CACHE = 12;
	private static final int GROUP_REMOVE_FROM_CACHE = 13;
	private static final int GROUP_PLAY_TRACK = 14;
	private static final int GROUP_PLAYER_STOPPED = 15;
	private static final int GROUP_PLAY_PAUSE = 16;
	private static final int GROUP_PLAY_STOP = 17;
	private static final int GROUP_PLAY_SEEK_START = 18;
	private static final int GROUP_DELETE_CACHED_FILE = 19;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private final static int REQUEST_WRITE_SETTINGS_RINGTONE = 50;
	private static boolean autoRefresh = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when the playlist must be expanded by the manager; it enables saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst, progressWhenReady, needRefreshAction;
	private boolean retaining;
	int brandColor = BRAND_COLOR_UNDEFINED;
	private int lastRotation = -1;
	/**
	 * Track index to play once the service and playlist are ready; -1 means none.
	 */
	private int autoPlayTrack = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheUpdateTask cacheTask;
	/**
	 * Null until the menu exists or when the refresh action is removed; the spinner methods check
	 * it.
	 */
	private MenuItem refreshItem;
	/**
	 * The list shown on screen; after onServiceConnected it may be the same instance the service
	 * holds.
	 */
	private Playlist playlist;
	private CacheSession cacheRequest;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private TextView titleView, currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private View trackInfoView;
	/**
	 * The running track info task, kept so the spinner's cancel and onDestroy can stop it.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Sound request code and row saved across the permission dialogs; -1 means no request is
	 * pending.
	 */
	private int pendingRequestCode = -1, pendingTrackIndex = -1;
	private AudioCacheService cacheService;
	/**
	 * Track whose info is being fetched; saved across rotation so the loading dialog can restart
	 * its fetch.
	 */
	AudioItem pendingItem;
	private AudioService audioService;
	/**
	 * volatile makes writes from one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	private String statusText;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	private boolean cacheBound;
	/**
	 * Created with the activity, so its posted work runs on the thread that built the activity.
	 */
	private final Handler handler = new Handler();
	private int toolbarSwatch;
	/**
	 * Default tints used until applyThemeColors computes values from the theme or swatch.
	 */
	private int tintColor = 0xdfffffff, dimTintColor = 0xdfffffff;
	private boolean serviceBound = false, bindPending = false;
	private boolean showRingtoneItem = true, showNotificationItem = true, showAlarmItem = true;
	private boolean showShareItem = true, showShareMenu = true;
	private boolean blinkVisible = false;
}
