/*
 * Runs playlist commands on the IntentService worker thread: loading a playlist file, expanding
 * the most recent playlist with tracks from string-array resources, and saving it back to a file.
 * Each step records a PlaylistStatus through setStatus, which also writes it to private
 * SharedPreferences so the static readStatus, isLoading, isExpanding and isSaving checks can read
 * it from other components. Results go out as local broadcasts carrying the filename, playlist id
 * or status. Loaded or expanded playlists are kept in the static lastPlaylist and passed to
 * AudioService. A cancel intent is caught in onStartCommand on the main thread, where it flags the
 * volatile loader, expander and cancelled fields that the worker checks.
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

/**
 * Intents are handled one at a time in arrival order, so a save queued after a load sees the
 * lastPlaylist that load set.
 */
public class Radio245836_PlaylistManager extends IntentService {

	/**
	 * Shared prefix for the action and broadcast names below; the extra names use their own
	 * EXTRA_PREFIX instead.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev396765.app377067.Radio245836.PlaylistManager.";
	}

	// Intent actions
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	// Broadcast message names
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

	// Parameters
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app377067.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Max file age in milliseconds; when the extra is absent, onHandleIntent uses one day, and 0
	 * turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Preferences
	private static final String PREFS_NAME = "com.mivorio.dev396765.app377067.Radio245836.PlaylistManager";
	/**
	 * Key under which setStatus stores the PlaylistStatus name for readStatus to read back.
	 */
	private static final String KEY_STATUS = "STATUS";

	public Radio245836_PlaylistManager() {
		super("Radio245836_PlaylistManager");
	}

	/**
	 * Create an Intent to send this service a command to load a playlist from
	 * file.
	 *
	 * @return Intent to send to this service to load a playlist from file.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Max age 0 makes loadPlaylist accept the file however old it is; without this extra the
		// load would default to one day.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio245836_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	// Reference to a Playlist.PlaylistLoader while we load a playlist in case
	// we want to cancel the load process.
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand handled by this
	 * service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	// The last playlist to be loaded.
	private static Playlist lastPlaylist;

	/**
	 * Load a playlist from file.
	 *
	 * @param filename
	 *            Name of file
	 * @param maxAge
	 *            Max age of file in milliseconds. If 0 then max age is ignored.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading so the time spent reading the file does not count toward
				// its age.
				final long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// A cancelled or failed load returns null and leaves the status as the caller set
				// it, LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// With now at 90,000,000 and a timestamp of 10,000,000, age is 80,000,000,
					// within the one-day 86,400,000 limit, so the status is FRESH; a timestamp in
					// the future gives a negative age and STALE.
					final long age = now - playlistLoader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) { // Checking the playlist's age is optional.
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

					} else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (final FileNotFoundException e) {
				// A missing file gets NOT_FOUND rather than ERROR_LOADING, which lets listeners
				// tell it apart from a read failure.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read status information stored in the SharedPreferences
	 *
	 * @param wrapper
	 *            A ContextWrapper (e.g. Activity, Service etc)
	 * @return PlaylistStatus.UNKNOWN for unknown status
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		// Without a stored value the result is UNKNOWN; a stored value must be a PlaylistStatus
		// name, as setStatus writes it, because valueOf rejects anything else.
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setLastPlaylist(final Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * Save a playlist to disk.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Kept in playlistLoader so that onDestroy, seeing SAVING, leaves this save running
			// instead of marking it cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here keeps the success path away from the error broadcast below.
					return;

				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the status field and store it in the preferences.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// Persisting on every change lets the static status checks follow the worker's progress
		// from any component.
		saveStatus(KEY_STATUS, status);
	}

	/**
	 * Broadcast that a playlist has been saved.
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Save status information in the SharedPreferences.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before the
				// broadcast that follows it goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error. All parameters are optional.
	 *
	 * @param filename
	 *            Filename used (if any) for load or save operation.
	 * @param id
	 *            The playlist's id (if known)
	 *
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(android.content.Intent.CATEGORY_DEFAULT);

		// Reads the status field, so callers must set the error status before calling this.
		i.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			i.putExtra(EXTRA_PLAYLIST_ID, id);

		broadcastManager.sendBroadcast(i);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * @param ctx
	 *            A context (e.g. the application's context)
	 * @return True if this service is expanding a playlist
	 */
	static boolean isExpanding(final ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param ctx
	 *            A context (e.g. the application's context)
	 * @return True if this service is loading a playlist
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param ctx
	 *            A context (e.g. the application's context)
	 * @return True if this service is saving a playlist
	 */
	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running or pending load is flagged as
		// cancelled and a running or pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * @param intent
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // Load a new playlist.

				// Stored before the filename check so status readers see LOADING while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// All three cancel flags are checked because a cancel may arrive on the main
					// thread while loadPlaylist runs.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(android.content.Intent.CATEGORY_DEFAULT);

								lastPlaylist = playlist;
								// Pass the new playlist to the AudioService.
								AudioService.onPlaylistLoaded(playlist);

								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(i);
							}
						} else {

							// The status extra tells listeners why nothing was loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							final Intent statusIntent = new Intent();
							statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							statusIntent.putExtra(EXTRA_STATUS, status.name());
							statusIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(statusIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever the last load, expansion or setLastPlaylist left
				// behind; with none it reports ERROR_EXPANDING.
				Playlist playlistToExpand = lastPlaylist;
				String playlistId = null;

				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = playlistToExpand.id;
					// The four ids name string-array resources that the builder reads side by
					// side; an absent extra gives 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test, and savePlaylist then rejects it
					// with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel received earlier stops the expansion here before any resource is
					// read, and the return skips the result handling below.
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {

						Resources r = getResources();
						if (r != null) {

							playlistExpander = new Playlist.PlaylistBuilder(
									playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {
								String[] fileNames = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] types = r.getStringArray(trackTypesResId);

								Playlist.PlaylistBuilder builder = playlistExpander;

								expandedPlaylist = builder.addTracks(fileNames, titles, descriptions, types).build();
							}
						}
					}
					// The cancel check comes first so a cancelled build is reported as
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) { // Indicate that it was cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which also becomes
						// lastPlaylist below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {

							Intent i = new Intent();

							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(android.content.Intent.CATEGORY_DEFAULT);

							lastPlaylist = expandedPlaylist;

							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(i);
						}

						// Saving runs only after the EXPANDED broadcast, and savePlaylist then
						// moves the status through SAVING to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {

				// Saves whatever lastPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist( lastPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand.

			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread, so a cancel takes effect while the worker is still busy
		// with an earlier intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			if (playlistExpander != null)
				playlistExpander.cancel();

			stopSelf();
		}

		// The cancel intent is still queued for onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
