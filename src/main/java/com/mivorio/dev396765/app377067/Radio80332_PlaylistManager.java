/*
 * Runs playlist loading, expansion and saving on the IntentService's background worker, one intent
 * at a time, and reports each outcome through local broadcasts. A load intent reads a saved file
 * through Playlist.PlaylistLoader and checks its age. On success it stores the result in the
 * static currentPlaylist and notifies AudioService. An expand intent rebuilds that current
 * playlist with tracks from four string-array resources through Playlist.PlaylistBuilder, and may
 * save it afterwards; a save intent writes the current playlist to a file. Each status change is
 * also written to private shared preferences so the static getStatus helpers can read progress
 * from any context, and a cancel intent is caught in onStartCommand on the main thread so it can
 * stop work already running on the worker.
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

public class Radio80332_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and the static accessors: written after a successful load or expand
	 * and through setCurrentPlaylist, and read by the expand and save handlers.
	 */
	private static Playlist currentPlaylist;
	private static final String serviceItemPrefix = "com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.";
	// Name of the shared preferences holding the status
	private static final String PREFS_NAME = "com.mivorio.dev396765.app377067.Radio80332.PlaylistManager";
	// Keys used in saving status
	private static final String STATUS = "STATUS";

	// Actions used in starting intent to load/save/etc. a playlist
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.action.CANCEL";

	// Parameters for the starting intent to load/expand/save a playlist
	public static final String PARAM_FILES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
	public static final String PARAM_TITLES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PARAM_FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent
	 * the load handler falls back to one day.
	 */
	private static final String PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Read only by the expand handler, which forces it to false when the filename extra is an
	 * empty string.
	 */
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Params for broadcast of result (success or failure)
	private static final String RES_FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
	private static final String RES_PLAYLIST_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";
	private static final String RES_STATUS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";

	// Action broadcast when playlist loaded, expanded, saved
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.broadcast.ERROR";

	/**
	 * These volatile fields are written by onStartCommand and onDestroy on the main thread and
	 * read by onHandleIntent on the worker; through them a cancel reaches a load or expand in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * broadcastError and the not-loaded broadcast report this field's name, so setStatus has to
	 * run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset, so every later load or expand handled by this
	 * same instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio80332_PlaylistManager() {
		super("Radio80332_PlaylistManager");
	}

	/**
	 * Passing 0 for the maximum age means loadPlaylist accepts the saved file however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio80332_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		// Load the saved playlist no matter how old it is
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the file passes
	 * the age check; otherwise it returns null. A stale, missing or unreadable file sets a status
	 * saying why, while a cancelled or failed loader leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed, so just return the null result
				}
				else {
					long dateModifiedMilliSecs = loader.timestamp;
					long ageMilliSecs = now - dateModifiedMilliSecs;

					// With the one-day default, a file written 90000000 ms ago gives an age of
					// 90000000 > 86400000 and is STALE; a timestamp later than now gives a
					// negative age and is STALE too.
					if (maxAgeInMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeInMilliSecs)) {
						// The age is checked and the file is either modified in the future or too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Recent enough, or the age is not checked
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the value saved by saveStatus, so it reflects the latest setStatus of any instance and
	 * works when no service is running; UNKNOWN when nothing is stored, and valueOf throws if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getPrefix() {
		return serviceItemPrefix;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename before touching storage; on success it
	 * broadcasts PLAYLIST_SAVED, otherwise an error broadcast carrying ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Do not broadcast a playlist saved result because saving was NOT OK
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field, where onDestroy sees it but leaves it running while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);

				// Saving was OK
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the in-memory field and the stored value equal, so this instance's broadcasts and
	 * getStatus callers report the same status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio80332_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(RES_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name so receivers can tell which step failed or was cancelled;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio80332_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(RES_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(RES_FILENAME, filename);
		if (playlist_id != null) broadcastIntent.putExtra(RES_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the two helpers below, reads the stored status rather than an instance field.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is marked cancelled unless the status is SAVING, so a save in progress
		// can finish; a running or pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Loads, expands or saves the current playlist as the intent's action asks.
	 *
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			Intent broadcastIntent;
			String filename = intent.getStringExtra(PARAM_FILENAME);
			// Defaults to one day (86400000L) when the intent sets no maximum age
			long maxAgeInMilliSecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);

			if (filename == null || "".equals(filename)) {
				// Do not broadcast a playlist loaded result because loading was NOT OK
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
				// Checked after loading because the cancel flags can be set from the main thread
				// while loadPlaylist runs; the expander field may still hold a builder from an
				// earlier expand on this instance.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					// It has been cancelled in which case this service will be stopped
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist == null) {
					// The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or
					// still LOADING when the loader failed without throwing.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio80332_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(RES_STATUS, status.name());
					broadcastIntent.putExtra(RES_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					if (playlist != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio80332_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Ensure the static current playlist is set correctly
						Radio80332_PlaylistManager.currentPlaylist = playlist;
						// AudioService is told about the new playlist before the broadcast is
						// sent.
						AudioService.onPlaylistLoaded(playlist);
						broadcastIntent.putExtra(RES_FILENAME, filename);
						broadcastIntent.putExtra(RES_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once so that a setCurrentPlaylist call during expansion cannot change which
			// playlist is expanded.
			Playlist expandablePlaylist = currentPlaylist;
			if (expandablePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				String playlist_id = expandablePlaylist.id;
				Playlist playlist = null;

				// All four ids must be supplied; the default 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResID = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(PARAM_FILENAME);
				// A null filename still lets saving be requested, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename)) ? false :
						intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					// It has been cancelled in which case this service will be stopped
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandablePlaylist.id);
					return;
				}
				else if (expandablePlaylist == null) {
					// Not reached: the playlist was checked above
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					Resources res = getResources();
					if (res != null) {
						// The builder starts from the current playlist's id and name, and the four
						// arrays are passed together to addTracks.
						expander = new Playlist.PlaylistBuilder(expandablePlaylist.id, expandablePlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResID);
							String[] titles = res.getStringArray(titlesResID);
							String[] descriptions = res.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);

							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancelled while expanding
				if (expander != null && expander.isCancelled()) {
					// It has been cancelled in which case this service will be stopped
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				}
				else if (playlist != null) {
					// AudioService is notified before currentPlaylist is replaced and the expanded
					// broadcast is sent.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio80332_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Ensure the static current playlist is set correctly
						Radio80332_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(RES_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs inside this same intent, so its saved or error broadcast follows
					// the expanded broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					// playlist is null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when the playlist or
			// filename is missing.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Radio80332_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(PARAM_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued for
	 * onHandleIntent, so a cancel takes effect while earlier work is still running; the cancel
	 * intent itself is still queued and does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				// stopSelf asks the system to stop the service, which ends in onDestroy cancelling
				// the loader and expander again.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
