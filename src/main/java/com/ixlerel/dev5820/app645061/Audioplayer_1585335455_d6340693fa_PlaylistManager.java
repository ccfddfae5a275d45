/*
 * Runs playlist loading, expanding and saving as queued background jobs in an IntentService, and
 * reports each outcome through app-local broadcasts. Each job sets a status that is kept in memory
 * and also written to shared preferences, so the static getStatus, isLoading, isExpanding and
 * isSaving checks can read progress from any context. A loaded or expanded playlist becomes the
 * single static current playlist, which later expand and save jobs take as their input. A cancel
 * intent is caught in onStartCommand, outside the job queue, and marks the running loader or
 * expander as cancelled; the job checks that mark after the loader or expander returns.
 */
package com.ixlerel.dev5820.app645061;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585335455_d6340693fa_PlaylistManager extends IntentService {
	
	/**
	 * Last status given to setStatus. It is volatile because the worker thread writes it while
	 * onDestroy and the broadcast methods read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the running load or save job, kept so that onStartCommand and onDestroy can cancel
	 * it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Builder of the running expand job, kept so that it can be cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander; 
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set only by a cancel intent. Load and expand jobs check it to report a cancelled status.
	 */
	private volatile boolean cancelled;
	
	private static Playlist currentPlaylist; // can be only one playlist at a time
	
	/**
	 * Prefix shared by every action and broadcast name below, and exposed through getActionPrefix.
	 */
	private static final String ACTION_BASE = "com.ixlerel.dev5820.app645061.Audioplayer_1585335455_d6340693fa.PlaylistManager.";
	
	private static final String PREFS_NAME = "com.ixlerel.dev5820.app645061.Audioplayer_1585335455_d6340693fa.PlaylistManager";
	
	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	private static final String PLAYLIST_LOADED_BCAST_ACTION = BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BCAST_ACTION = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BCAST_ACTION = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BCAST_ACTION = BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String ERROR_BCAST_ACTION = BROADCAST_BASE + "ERROR";
	
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	/**
	 * Extra keys that are read from job intents or written to result broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Expander extras
	
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5820.app645061.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Default time to live for playlists (24 hours)
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	public Audioplayer_1585335455_d6340693fa_PlaylistManager() {
		super("Audioplayer_1585335455_d6340693fa_PlaylistManager");
	}
	
	/**
	 * Builds a load intent with a max age of 0. That value turns off the staleness check in
	 * loadPlaylist, so a saved copy is read however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585335455_d6340693fa_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static java.lang.String getActionPrefix()
	{
		return ACTION_BASE;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}
	
	/**
	 * Reads the persisted status rather than an instance field, so it works from any component.
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus mystatus = getStatus(contextWrapper);
		return mystatus == PlaylistStatus.LOADING || mystatus == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus mystatus = getStatus(contextWrapper);
		return mystatus == PlaylistStatus.EXPANDING;		
	}

	/**
	 * EXPANDING counts as saving, because an expand job may save its result when the intent asks
	 * for it.
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus mystatus = getStatus(contextWrapper);
		return mystatus == PlaylistStatus.SAVING || mystatus == PlaylistStatus.EXPANDING;		
	}
	
	/**
	 * Returns UNKNOWN until some status has been written. After that, the stored name is turned
	 * back into the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
        // A load in progress is marked cancelled on teardown. While the status is SAVING, the
        // loader is left alone, so a save that has started is not flagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isActive() || loader.isPending())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }
        if (expander != null && (expander.isActive() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) 
		{
			final String action = intent.getAction();
		
			// Cancel is handled here because onStartCommand runs on the main thread, while
			// onHandleIntent runs jobs one at a time on the worker thread. A cancel that waited in
			// the queue would only be seen after the current job ends.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
				{
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still handed to the base class, which queues it. A
		// cancel later reaches onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long ttl = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist out = null;
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					
					out = loadPlaylist(filename, ttl);
					
					// Cancellation is checked only after loadPlaylist returns. Any result it
					// produced is dropped, and an error broadcast carries CANCELLED_LOADING.
					if ((cancelled) || 
							(loader != null && loader.isCancelled()) ||
								(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// With no result and no cancel, the not-loaded broadcast carries the status that
				// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
				if (out == null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BCAST_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, 
							status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					broadcastPlaylistLoaded(filename, out);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist set by an earlier load or expand.
				// Without one, the job fails at once with ERROR_EXPANDING.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					final String playlistId = playlist.id; 
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save after expanding is skipped only for an empty filename. A missing
					// filename still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist out = null; 
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) 
					{
						Resources res = getResources();
						if (res != null)
						{
							// A new builder keeps the playlist's id and title and copies its text
							// metadata. It then adds tracks from four string-array resources whose
							// ids come from the intent.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descrResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.abstractText = playlist.abstractText;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.creationDate = playlist.creationDate;
								
								out = expander.addTracks(files, titles, descrs, trackTypes).build();
							}
						}
					}
					
					// A cancel that reached the expander while it was building takes priority over
					// any result it returned.
					if (expander != null && expander.isCancelled()) 
					{	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else 
					{
						if (out != null) {
							setStatus(PlaylistStatus.EXPANDED);	
							// The expanded result becomes current only inside
							// broadcastPlaylistExpanded.
							AudioService.onPlaylistExpanded(out);
							// Sent before the optional save, so listeners learn of the new
							// playlist even if the save then fails.
							broadcastPlaylistExpanded(out);
							if (saveAfter)
							{
								savePlaylist(out, filename);
							}
						}
						else 
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current. If there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do; cancel is handled in onStartCommand.
			}
		}
    }
    
    private void broadcastPlaylistSaved(String filename)
    {
    	final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		localBroadcastManager.sendBroadcast(intent);	
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// A null playlist, a null filename or an empty filename each end in ERROR_SAVING without
    	// creating a loader.
    	if (playlist == null || filename == null || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    	else 
    	{
	    	setStatus(PlaylistStatus.SAVING);
	    	// The save replaces the loader field, so a cancel or onDestroy during the save acts on
	    	// this loader.
	    	loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) 
			{
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;					
				} catch (IOException e) {
					// The exception is only logged. Control then falls through to the error status
					// and broadcast below.
					e.printStackTrace();
					// FALLTHROUGH
				}
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    }
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_EXPANDED_BCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current playlist is replaced before sending, so a receiver that calls
		// getCurrentPlaylist gets the expanded one.
		setCurrentPlaylist(playlist);
		
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		
		localBroadcastManager.sendBroadcast(intent);			
	}
		
	private void broadcastError(String file, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ERROR_BCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller set just before, for example CANCELLED_LOADING or
		// ERROR_SAVING, so receivers can tell failures apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		// Filename and playlist id are added only when known. Expand errors pass a null file, and
		// load and save errors pass a null id.
		if (file != null)
		{
			intent.putExtra(EXTRA_FILENAME, file);
		}
		
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} 
		
		localBroadcastManager.sendBroadcast(intent);	
	}
	
	private void broadcastPlaylistLoaded(String file, Playlist playlist)
	{
		// A null playlist sends nothing. The only caller passes a non-null one.
		if (playlist != null)
		{
			final Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_BCAST_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so receivers see the loaded playlist.
			setCurrentPlaylist(playlist);
			
			intent.putExtra(EXTRA_FILENAME, file);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			
			localBroadcastManager.sendBroadcast(intent);	
		}
	}
	
	private void saveStatus(String prefName, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefName, value.name());
				// commit writes synchronously, so getStatus can read the new status before any
				// broadcast that follows.
				editor.commit();
			}
		}		
	}
	
	private void setStatus(PlaylistStatus value)
	{
		// Keeps two copies of the status in step: the in-memory one used in broadcasts and the
		// persisted one read by the static checks.
		status = value;
		saveStatus("STATUS", value);
	}
	
	private Playlist loadPlaylist(String filename, long ttl)
	{
		Playlist out = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				
				long timeStarted = System.currentTimeMillis();
				// The start time is taken before opening, so the age check measures from when the
				// load began.
				loader.open(this, filename);
				
				// A cancelled open returns null and leaves the status at LOADING. Only an error
				// sets ERROR_LOADING.
				if (loader.isCancelled() || loader.hasError()) {
					if (loader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				// FALLTHROUGH
				}
				else {
				
					// Age of the stored playlist. With ttl 86400000 and a timestamp 25 hours
					// before the start, timeDiff is 90000000, which is above ttl, so the status is
					// STALE and nothing is read. A timestamp later than the start gives a negative
					// diff and is also STALE. A ttl of 0 skips the check.
					long timeDiff = timeStarted - loader.timestamp;
					if (ttl > 0 && (timeDiff < 0 || timeDiff > ttl)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						out = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh read is passed to AudioService. The current playlist is set
						// later, in broadcastPlaylistLoaded.
						AudioService.onPlaylistLoaded(out);
					}
				}
				
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass, which
				// gives a missing file its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}		
		return out;
	}
}
