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
 * Service that handles playlists.
 * 
 * @see android.app.IntentService
 */
public class Radio68787_PlaylistManager extends IntentService {
	/**
	 * Status is persisted here rather than only in the field, so the static isLoading, isExpanding
	 * and isSavingOrExpanding checks can read it without a service instance.
	 */
	private static final String PREFS = "com.mivorio.dev396765.app377067.Radio68787.PlaylistManager";
	private static final String STATUS_PREF_NAME = "STATUS";
	private static final String PREFIX = "com.mivorio.dev396765.app377067.Radio68787.PlaylistManager.";
	/**
	 * Extra keys do not start with PREFIX, so senders and receivers must use these exact
	 * constants.
	 */
	private static final String PARAM_NAME_FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
	private static final String PARAM_NAME_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PARAM_NAME_PLAYLIST_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PARAM_NAME_FILES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_NAME_TITLES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_NAME_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_NAME_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_NAME_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PARAM_NAME_STATUS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private LocalBroadcastManager broadcastManager;
	/** THe loader loading a playlist. */
	private volatile Playlist.PlaylistLoader loader;
	/** The builder expanding a playlist. */
	private volatile Playlist.PlaylistBuilder expander;
	/** The status of the manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Flag indicating that the manager has been cancelled. */
	private volatile boolean cancelled;
	/** The playlist. */
	private static Playlist sharedPlaylist;
	/**
	 * IntentService handles queued intents one at a time on a worker thread with this name.
	 */
	public Radio68787_PlaylistManager() {
		super("Radio68787_PlaylistManager");
	}
	/**
	 * Creates a LoadPlaylist intent.
	 * 
	 * @param context the context.
	 * @param filename the filename in the external files cache dir.
	 * @return the intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, context, Radio68787_PlaylistManager.class);
		i.putExtra(PARAM_NAME_FILENAME, filename);
		// A max age of 0 accepts a stored playlist of any age. If the extra is absent, the handler
		// falls back to one day.
		i.putExtra(PARAM_NAME_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	/**
	 * Loads a playlist.
	 * 
	 * @param filename the filename.
	 * @param maxAgeMillisecs the maximum age of the stored playlist, or 0 for any age.
	 * @return the playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from when the load started.
				final long currentMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure without an exception, the status is left as LOADING and
				// null is returned.
				final boolean loaded = !(loader.isCancelled() || loader.hasFailed());
				if (loaded) {
					final long ageMillisecs = currentMillisecs - loader.timestamp;
					// A negative age (timestamp ahead of the clock) counts as stale unless the max
					// age is 0. For example, a timestamp 2 h old with a max of 86400000 ms is
					// fresh.
					if (maxAgeMillisecs <= 0L || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException ffe) {
				// This catch must stay above IOException because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the status of the manager from the shared preferences.
	 * 
	 * @return the status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_NAME)) {
			// valueOf throws if the stored string is not a constant name. Only writeStatus stores
			// values, always via name().
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * Gets the prefix.
	 * 
	 * @return the prefix.
	 */
	public static String getPrefix() {
		return PREFIX;
	}
	/**
	 * Sets the shared playlist.
	 * 
	 * @param p the playlist.
	 */
	static void setSharedPlaylist(Playlist p) {
		sharedPlaylist = p;
	}
	/**
	 * Saves a playlist.
	 * 
	 * @param p the playlist.
	 * @param f the filename.
	 */
	private void savePlaylist(Playlist p, String f) {
		// A null or empty filename is reported as ERROR_SAVING without touching the loader.
		if (p == null || f == null || "".equals(f)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(f, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy and cancel act on this saving loader.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, f);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(f);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(f, null);
				}
			}
		}
	}
	/**
	 * Sets the status of the manager and stores it in the shared preferences.
	 * 
	 * @param s the status.
	 */
	private void setStatus(PlaylistStatus s) {
		// broadcastError reads this field, so the status must be set before any error broadcast.
		status = s;
		writeStatus(STATUS_PREF_NAME, status);
	}
	/**
	 * Gets the shared playlist.
	 * 
	 * @return the playlist.
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	/**
	 * Checks whether the manager is expanding a playlist.
	 * 
	 * @param context the context.
	 * @return true if the manager is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// This reflects the last persisted status, which outlives the service instance.
		final boolean result = PlaylistStatus.EXPANDING.equals(readStatus(context));
		return result;
	}
	/**
	 * Checks whether the manager is loading a playlist.
	 * 
	 * @param ctx the context.
	 * @return true if the manager is loading or expanding a playlist.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		final boolean result = PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
		return result;
	}
	/**
	 * Checks whether the manager is saving a playlist.
	 * 
	 * @param context the context.
	 * @return true if the manager is expanding or saving a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		final boolean result = PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
		return result;
	}
	/**
	 * Broadcasts the ERROR.
	 * 
	 * @param filename the filename.
	 * @param playlistId the playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// It carries the current status, so callers set the status first.
		i.putExtra(PARAM_NAME_STATUS, status.name());
		if (filename != null) {
			i.putExtra(PARAM_NAME_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(PARAM_NAME_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	/**
	 * Broadcasts the SAVED.
	 * 
	 * @param filename the filename.
	 */
	private void broadcastSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(PARAM_NAME_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	/**
	 * Writes the status into the preferences.
	 * 
	 * @param name the preference key.
	 * @param status the status.
	 */
	private void writeStatus(String name, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(name, status.name());
				// commit writes synchronously, so a readStatus right after sees the new value.
				prefsEditor.commit();
			}
		}
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While saving, the loader is left running on destroy, but an expander is always
		// cancelled.
		if (!PlaylistStatus.SAVING.equals(status)) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Record that loading is starting
				setStatus(PlaylistStatus.LOADING);
				// Get the file to load from the intent
				final String filename = intent.getStringExtra(PARAM_NAME_FILENAME);
				// Get the max age for the playlist from the intent.
				// The default is 1 day
				final long maxAgeMillisecs = intent.getLongExtra(PARAM_NAME_MAX_AGE_MILLISECS, 1000L * 60L * 60L
						* 24L);
				// Load the playlist and if the user has not cancelled the
				// loading, do it
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked only after the load returns. `cancelled` is never
					// cleared, so once set, every later load in this instance reports
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// Broadcast that the playlist has finished loading
						if (playlist != null) {
							if (playlist != null) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is set before broadcasting so receivers can
								// fetch it with getSharedPlaylist.
								sharedPlaylist = playlist;
								// Move the playlist info to the AudioService
								AudioService.onPlaylistLoaded(playlist);
								i.putExtra(PARAM_NAME_FILENAME, filename);
								i.putExtra(PARAM_NAME_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						} else {
							// The status here may be STALE, NOT_FOUND, ERROR_LOADING, or still
							// LOADING after a silent failure or cancel.
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(PARAM_NAME_STATUS, status.name());
							i.putExtra(PARAM_NAME_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Record that expanding is starting
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once so a concurrent setSharedPlaylist cannot change
				// the playlist mid-expansion.
				final Playlist playlist = sharedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Get the info from the intent
					final int filesId = intent.getIntExtra(PARAM_NAME_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(PARAM_NAME_TITLES_RES_ID, 0);
					final int descsId = intent.getIntExtra(PARAM_NAME_DESCRIPTIONS_RES_ID, 0);
					final int tracktypesId = intent.getIntExtra(PARAM_NAME_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PARAM_NAME_FILENAME);
					// An empty filename disables saving. A null one still passes, and savePlaylist
					// then reports ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(PARAM_NAME_SAVE_AFTER_EXPANDING, false);
					// Expand the playlist and if the user has not cancelled the
					// expanding, do it
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources r = getResources();
							if (r != null) {
								// Create the builder
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (expander != null) {
									// Read info from the resources info the builder
									final String[] files = r.getStringArray(filesId);
									final String[] titles = r.getStringArray(titlesId);
									final String[] descriptions = r.getStringArray(descsId);
									final String[] tracktypes = r.getStringArray(tracktypesId);
									newPlaylist = expander.addTracks(files, titles, descriptions, tracktypes).build();
								}
							}
						}
					}
					// This catches a cancel that arrived while the tracks were being built, not
					// only before building started.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (newPlaylist != null) {
							// Broadcast that the playlist has finished expanding
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast so
								// receivers see the expanded one.
								sharedPlaylist = newPlaylist;
								i.putExtra(PARAM_NAME_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(i);
							}
							if (save) {
								// Saving runs after the EXPANDED broadcast and moves the status on
								// to SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(newPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(PARAM_NAME_FILENAME);
				// If no playlist is shared yet, savePlaylist reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent,
	 * int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent would only see it
			// after the running job finished. This is why the fields are volatile.
			if (ACTION_CANCEL.equals(action)) {
				onHandleCancel();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Handle a CANCEL action.
	 */
	private void onHandleCancel() {
		cancelled = true;
		if (loader != null) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			expander.cancel();
		}
		// stopSelf leads to onDestroy, which cancels any pending or running expander.
		stopSelf();
	}
}
