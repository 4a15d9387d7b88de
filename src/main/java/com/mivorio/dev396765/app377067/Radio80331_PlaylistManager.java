/*
 * Loads, expands and saves a shared current playlist on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent branches on the
 * action. LOAD reads a file through a PlaylistLoader and keeps the result only if it is fresh
 * enough. EXPAND rebuilds the current playlist from string-array resources with a PlaylistBuilder
 * and may then save it, while SAVE writes the current playlist to a file. Each stage goes through
 * setStatus into both a field and shared preferences, so the static helpers can read progress from
 * any context. CANCEL acts in onStartCommand on the main thread, flagging the live loader and
 * builder while the worker may still be using them.
 */
package com.mivorio.dev396765.app377067;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app377067.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app377067.Playlist.PlaylistLoader;
import com.mivorio.dev396765.app377067.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio80331_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist. EXPAND and SAVE read it, and a successful LOAD or
	 * EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile. It is
	 * also mirrored into preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set by onStartCommand and never cleared in the shown code, so once set, later loads and
	 * expands handled by this instance report cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The most recent loader, used for both loading and saving, and kept in a field so that cancel
	 * and onDestroy can reach it from the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;

	public Radio80331_PlaylistManager() {
		super("Radio80331_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader running while the status is SAVING is the one writing the file, so it is left
		// alone and the save can finish. The builder is cancelled whatever the status.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {				
				if(loader.isRunning() || loader.isPending()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}

		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before super queues the intent, so a cancel takes effect at
		// once instead of waiting behind the work it is meant to stop. The CANCEL intent is still
		// queued and reaches the empty branch in onHandleIntent.
		if(intent != null) {
			String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if(loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				
				if(expander != null) {
					expander.cancel();
				}
				
				stopSelf();				
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeInMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				
				// A missing or empty filename fails before any loader is created. The error
				// broadcast then carries the ERROR_LOADING status.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
				
				// Cancellation is only checked once loading returns, so a cancel that arrives
				// mid-load still lets the load run to its end, and the result is then discarded.
				if(cancelled || (loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The shared playlist is replaced and AudioService told before the
						// broadcast, so receivers already see the new playlist. The status stays
						// FRESH, as loadPlaylist set it.
						currentPlaylist = playlist;
						AudioService.onPlaylistLoaded(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
					// ERROR_LOADING, or still LOADING if the loader failed without throwing.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The playlist is read once into a local, so the rest of the expansion works on
				// the same instance even if the static field is replaced meanwhile.
				final Playlist originalPlaylist = currentPlaylist;
				
				if(originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = originalPlaylist.id;
				
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is requested only when the filename is not empty. A null filename still
				// passes this test, and savePlaylist then ends with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)? 
						intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false): 
								false;

				Playlist expandedPlaylist = null;
				
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					
					if(resources != null) {
						// The builder is stored in the field before the arrays are read and built,
						// so a CANCEL arriving on the main thread can reach it during addTracks
						// and build.
						expander = new PlaylistBuilder(
								originalPlaylist.id, originalPlaylist.name);
						
						if(expander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							
							PlaylistBuilder builder = expander;
							builder.title = originalPlaylist.title;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).
								build();
						}
					}
				}

				// A cancel during the build is detected only here, after build has returned.
				if((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expandedPlaylist != null) {
					// EXPANDED is set before any save, which then moves the status on to SAVING
					// and SAVED.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// SAVE always writes the shared current playlist. If none is set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The returned name ends with a dot, so it is not the same string as PREFS_NAME, the file that
	 * setStatus writes.
	 */
	public static String getPrefsName() {
		return PACKAGE_NAME + ".PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when no status is stored. Stored values come only from PlaylistStatus.name()
	 * in putStatus, so valueOf gets a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.
					getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio80331_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status sent is the field's value at call time, which is why every caller sets the status
	 * first. The filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns a playlist only when the status ends as FRESH, and null in every other case.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		loader = new PlaylistLoader();
		
		Playlist playlist = null;
		
		if(loader != null) {
			try {
				// The time is taken before loading, so the time spent in load does not count
				// toward the age.
				long currentTime = System.currentTimeMillis();

				loader.load(this, filename);

				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = currentTime - loader.timestamp;
					
					// A max age of zero or less accepts any age. With a one-day limit, a file
					// stamped 1000 ms ago has age 1000 and is fresh. A timestamp in the future
					// gives a negative age and counts as stale.
					if(maxAgeInMillisecs <= 0 || (age >= 0 && age <= maxAgeInMillisecs)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets onDestroy see the save loader, which it skips cancelling
		// while the status is SAVING.
		loader = new PlaylistLoader(playlist);
		
		if(loader == null) {
			return;
		}

		try {				
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// The saved broadcast is sent only after save returns without an IOException.
			broadcastPlaylistSaved(filename);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// putStatus uses commit, which writes synchronously on the worker thread, so other
		// components reading the preference see the new status once this returns.
		putStatus(PREF_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus newValue) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newValue.name());
				editor.commit();
			}
		}
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts as loading too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private static final String APP_PACKAGE_NAME = "com.mivorio.dev396765.app377067";

	/**
	 * Action names are built from PACKAGE_NAME, while the extra keys below use APP_PACKAGE_NAME.
	 */
	private static final String PACKAGE_NAME = APP_PACKAGE_NAME + 
			".Radio80331";

	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = 
			PACKAGE_NAME + ".PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = 
			PACKAGE_NAME + ".PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = 
			PACKAGE_NAME + ".PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = 
			PACKAGE_NAME + ".PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = 
			PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = 
			PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = 
			PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = 
			PACKAGE_NAME + ".PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_SAVED = 
			PACKAGE_NAME + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILENAME = 
			APP_PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			APP_PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = 
			APP_PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			APP_PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			APP_PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			APP_PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = 
			APP_PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = 
			APP_PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = 
			APP_PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	
	/**
	 * Creates an intent to load a playlist
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, 
				context, Radio80331_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check in loadPlaylist, so the one-day default applies
		// only to intents built without this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
