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

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. Results go
 * out as local broadcasts, and the last status is kept in shared preferences so the static
 * getStatus helpers can read it without a service instance.
 */
public class Radio68786_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.mivorio.dev396765.app377067.Radio68786.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BCAST_ERROR = "com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.broadcast.ERROR";
	private static final String BCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Default maximum age of a loaded playlist: one day. */
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * Mirrors the last status written to preferences. It is volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this class. Once set, any later LOAD or
	 * EXPAND handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the loaded or expanded playlist outlives this service instance, which is destroyed
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * An {@link com.mivorio.dev396765.app377067.Playlist.PlaylistLoader} to load the playlist, if the
	 * playlist is cancelled this instance is used to cancel the loader.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * An {@link Playlist.PlaylistBuilder} to create the temporary playlist, if the
	 * expansion task is cancelled this instance is used to cancel the task.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/** An instance of the local broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	public Radio68786_PlaylistManager() {
		super("Radio68786_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, so a saved file of any age is loaded. Without
	 * this extra, onHandleIntent would use DEFAULT_MAX_AGE.
	 */
	static Intent createLoadIntent(Context ctx, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio68786_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, with the status set to
	 * NOT_FOUND, ERROR_LOADING or STALE. If the loader reports cancelled or failed, it also
	 * returns null but leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist ret = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before reading, so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					if (maxAge > 0) {
						// Example: with maxAge 86400000 and a timestamp 25 hours old, age is
						// 90000000, so the result is STALE. A negative age, meaning a timestamp in
						// the future, is also treated as stale.
						long age = now - loader.timestamp;
						if (age < 0 || age > maxAge) {
							setStatus(PlaylistStatus.STALE);
							return ret;
						}
					}
					ret = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// Must stay before the IOException catch: FileNotFoundException is a subclass, and
				// the reverse order would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/**
	 * Returns the last status known of the playlist manager from shared preferences.
	 * @param ctx The context for accessing shared preferences, typically an
	 * instance of the Application object.
	 * @return The last status know of the playlist manager or UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	/**
	 * Gets the prefix used for shared preferences.
	 * @return The prefix used for shared preferences.
	 */
	public static String getPrefsKeyPrefix() {
		return PREFS_NAME + ".";
	}
	
	/**
	 * Sets the current playlist.  The static reference is used to provide
	 * access to the current playlist to other tasks.
	 * @param playlist The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the current playlist from the task's static reference.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the status of the playlist manager in shared preferences.
	 * @param status The status of the playlist manager to set in shared
	 * preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}

	/**
	 * Writes the status of the playlist manager to shared preferences.
	 * @param key The key of the shared preference item, usually PREF_STATUS.
	 * @param status The playlist manager status to write to shared preferences.
	 */
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit() writes synchronously, so the status is stored before the broadcast that
				// follows it. This runs on the worker thread.
				edit.commit();
			}
		}
	}

	/**
	 * Send a broadcast with the file name in the intent extras to notify
	 * that a playlist was saved to private storage.
	 * @param fileName The name of the playlist's file in private storage.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Send a error broadcast with information passed in intent extras to
	 * notify that a playlist has errors.  Call this function at anytime after
	 * setting the status of the playlist manager.
	 * @param fileName The file name if passed into the intent that provoked
	 * the error.
	 * @param playlistId The playlist identifier for the loaded or expanded
	 * playlist.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status is current, so setStatus must be called before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * On success sets SAVED and broadcasts the file name. A null playlist, a null or empty name,
	 * or an IOException ends as ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null) {
			if (fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field, so a CANCEL arriving now targets this save.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, fileName);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(fileName);
						return;	// Return when success
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					return;
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Returns true if the playlist has the EXPANDING status.
	 * @param ctx The context for accessing shared preferences.
	 * @return true if the playlist has the EXPANDING status.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist status is LOADING or EXPANDING.
	 * @param ctx The context for accessing shared preferences.
	 * @return true if the playlist status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist status is SAVING or EXPANDING.
	 * @param ctx The context for accessing shared preferences.
	 * @return true if the playlist status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Get an instance of the local broadcast manager to send local intents.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is not cancelled, so a save that is running when
		// the service is destroyed keeps going.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Expansion work that is still pending or running is cancelled.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Intent bcastIntent = null;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. A value of 0 skips the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Any of the three cancel sources counts. A CANCEL may have reached only the
					// flag, the loader, or the expander.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Broadcast the intent with playlist id on success.
								bcastIntent = new Intent();
								bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
								bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Store the playlist in the static reference so
								// that other components can retrieve it.
								setCurrentPlaylist(playlist);
								AudioService.onPlaylistLoaded(playlist);
								bcastIntent.putExtra(EXTRA_FILENAME, fileName);
								bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bcastIntent);
							}
						} else {
							// Broadcast the fact that no playlist was loaded.
							bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status says why no playlist was loaded: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the loader failed without an
							// exception.
							bcastIntent.putExtra(EXTRA_STATUS, status.name());
							bcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					}
				} else {
					// Reached for a null or empty file name.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whichever playlist the last LOAD or EXPAND published. With none,
				// ERROR_EXPANDING is broadcast with no id.
				Playlist playlist = currentPlaylist;
				String originalId = null;
				if (playlist != null) {
					originalId = playlist.id;
					// A missing extra gives id 0, for which getStringArray throws
					// Resources.NotFoundException.
					int resFilesArray = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int resTitlesArray = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int resDescsArray = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
					int resTypesArray = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, so saveAfterExpanding can be true with no
					// name. savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(fileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Send a cancelled broadcast with the ID of the current playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						// Build an expanded copy of the current playlist from
						// the resource arrays.
						Resources res = getResources();
						if (res != null) {
							// The copy keeps the original id and title, so the EXPANDED broadcast
							// carries the same id as the original.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String files[] = res.getStringArray(resFilesArray);
								String titles[] = res.getStringArray(resTitlesArray);
								String descs[] = res.getStringArray(resDescsArray);
								String types[] = res.getStringArray(resTypesArray);
								playlist = expander.addTracks(files, titles, descs, types)
									.build();
							} else
								playlist = null;
						} else
							playlist = null;
					}
					// A cancel that reached the expander wins even when a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, which then replaces
						// currentPlaylist.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Broadcast the intent with playlist id on success.
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the playlist in the static reference so
							// that other components can retrieve it.
							setCurrentPlaylist(playlist);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast; the status then moves from
							// EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and changes it to ERROR_SAVING if there is no
				// current playlist or no file name.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because onHandleIntent takes queued
			// intents one at a time. A CANCEL waiting in the queue would only run after the work
			// it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which also cancels a loader or expander
				// still running.
				stopSelf();
			}
		}
		// The CANCEL intent still reaches the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
