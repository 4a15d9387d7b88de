/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome
 * through local broadcasts, and stores the latest status in shared preferences so static helpers
 * can query it from any context. onHandleIntent picks a branch by action. LOAD reads a file
 * through a Playlist.PlaylistLoader and checks its age. EXPAND builds a new playlist from the
 * static current playlist plus four string-array resources through a Playlist.PlaylistBuilder.
 * SAVE writes the current playlist. A successful load or expand replaces the static playlist and
 * notifies AudioService. CANCEL is handled in onStartCommand on the main thread, setting flags
 * that the worker checks between steps.
 */
package com.mivorio.dev396765.app377067;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio68798_PlaylistManager extends IntentService {

	// actions that the IntentService can perform
	public static final String PREFS_NAME = "com.mivorio.dev396765.app377067.Radio68798.PlaylistManager";
	public static final String ACTION_LOAD = "com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.action.CANCEL";

	// parameters sent with request to service
	public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Zero or a negative value turns the age check off; if the extra is absent, onHandleIntent
	 * uses one day (86400000 ms).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// parameters sent with broadcast from service
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";
	
	// broadcasts that can be sent
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE both read it as their input.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never reset in this class, so every later request handled by the same
	 * instance sees it.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistBuilder expander;
	
	public Radio68798_PlaylistManager() {
		super("Radio68798_PlaylistManager");
	}

	/**
	 * Creates an Intent with the ACTION_LOAD action that can be started to load a local file 
	 * as a playlist.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68798_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// maxAge of zero means to load playlist regardless of age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Handle action load in the provided background thread with the provided
	 * parameters.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		
		// Kept in a field rather than a local so onStartCommand and onDestroy can mark it
		// cancelled while a load is in progress.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// Returns null without touching status, so the persisted status stays LOADING as
				// set by onHandleIntent.
				if ((storage.isCancelled()) || (storage.hasFailed())) {
					return result;
				}
				long ageMilliseconds = now - storage.timestamp;
				// For example, with a max age of 86400000 and a timestamp 90000000 ms old, the age
				// exceeds the limit, so the result is STALE and null. A timestamp in the future
				// gives a negative age and is also stale.
				if ((maxAgeMilliseconds > 0) && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = storage.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return result;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after one of the exceptions, because every path through the try block
			// returns.
			setStatus(errorStatus);
		}
		return result;
	}

	/**
	 * Returns the status of the most recent operation, as stored in the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Without a stored key the result is UNKNOWN. A stored name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		if ((settings != null) && (settings.contains("STATUS"))) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	public static String getPrefsName() {
		return "com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.";
	}

	/**
	 * Stores the playlist in a static field, so that it's available to the rest of the app.
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	private void savePlaylist(Playlist aPlaylist, String filename) {
		// A missing playlist or an empty filename reports ERROR_SAVING; the error broadcast
		// includes the filename only if it is non-null.
		if ((aPlaylist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Storage is set while status is SAVING, which onDestroy checks so it does not cancel this
		// write.
		storage = new Playlist.PlaylistLoader(aPlaylist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds the EXTRA_STATUS of broadcasts, and the preference feeds the static
		// queries. Callers must set the status before broadcasting, because broadcastError reads
		// this field.
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Radio68798_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		// commit writes synchronously, so the new status is stored before the broadcast that
		// follows it.
		editor.commit();
	}

	private void broadcastError(String filename, String anID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so receivers can tell which failure or
		// cancellation occurred.
		broadcastIntent.putExtra(Radio68798_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (anID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, anID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is running during a save is left alone so the file write is not cut off;
		// the expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((storage != null) && (storage.isRunning() || storage.isPending())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted first, so static queries report it for the whole load.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist aPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
			// Cancellation is checked before the result, so a cancelled request reports
			// CANCELLED_LOADING instead of NOT_LOADED. The flag, the loader or an expander left
			// from an earlier request can each trigger it.
			if ((cancelled) || (storage != null && storage.isCancelled()) || 
					(expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				
			} else if (aPlaylist == null) {
				// A null result leaves status as STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
				// the loader failed; that value goes out as EXTRA_STATUS.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
			} else {
				if (aPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is replaced before AudioService is told and before the
					// broadcast, so receivers calling getCurrentPlaylist see the new list.
					currentPlaylist = aPlaylist;
					AudioService.onPlaylistLoaded(aPlaylist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works from the static playlist. With none loaded, it ends in ERROR_EXPANDING with
			// neither filename nor id in the error broadcast.
			Playlist aPlaylist = currentPlaylist;
			String originalListID = "";
			if (aPlaylist != null) {
				originalListID = aPlaylist.id;
				Playlist newPlaylist = null;
				// A missing extra defaults to 0, which is never a valid resource id, so
				// getStringArray would throw Resources.NotFoundException.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this check, because "".equals(null) is false. With the
				// flag set, savePlaylist then reports ERROR_SAVING.
				if ((!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, aPlaylist.id);
					return;
				} else if (aPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The builder keeps the original id and title; addTracks appends the
						// resource arrays before build produces the new playlist.
						expander = new Playlist.PlaylistBuilder(aPlaylist.id, aPlaylist.title);
						if (expander != null) {
							String[] fileNames = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypeStrings = resources.getStringArray(trackTypesResID);
							newPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypeStrings).build();					
						}
					}
				}
				// Checked after building, so a cancel that arrives during addTracks reports
				// CANCELLED_EXPANDING with the original id.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalListID);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Unlike LOAD, AudioService is notified before the static playlist is
						// replaced.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving happens after the EXPANDED broadcast, so the persisted status then
					// moves on to SAVED or ERROR_SAVING.
					if (saveAfterExpanding == true) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalListID);
				}
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again; setting it here also covers the null and empty cases
			// before they become ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final Playlist aPlaylist = currentPlaylist;
			savePlaylist(aPlaylist, filename);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread, because onHandleIntent runs requests one at a time
			// and would not see CANCEL until the current work finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, but onHandleIntent matches none of
		// its branches for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
