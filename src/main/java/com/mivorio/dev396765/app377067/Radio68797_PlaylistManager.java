/*
 * Handles LOAD, EXPAND and SAVE requests on the IntentService worker thread, one intent at a time.
 * A CANCEL request is caught earlier, in onStartCommand on the main thread. Every step records a
 * PlaylistStatus in a volatile field and also in private shared preferences, so other components
 * can poll it through readStatus and the is* helpers. Results go out as local broadcasts. A
 * successful load or expand stores the playlist in the static currentPlaylist. EXPAND and SAVE
 * both work from that field, so they depend on an earlier LOAD or on a setCurrentPlaylist call.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio68797_PlaylistManager extends IntentService {

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Constants.
	// ////////////////////////////////////////////////////////////////////////////////////////////
	private final static String PREFIX = "com.mivorio.dev396765.app377067.Radio68797.PlaylistManager.";
	private final static String EXTRA_PREFIX = "com.mivorio.dev396765.app377067.PlaylistManager.";

	// Actions for the Intent the generates this service for this class.
	public final static String LOAD = PREFIX + "action.LOAD";
	public final static String EXPAND = PREFIX + "action.EXPAND";
	public final static String SAVE = PREFIX + "action.SAVE";
	public final static String CANCEL = PREFIX + "action.CANCEL";

	// These actions are for sending local broadcasts from the PlaylistManager
	// whenever relevant events occur.
	public final static String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public final static String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public final static String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public final static String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public final static String PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Preference file whose STATUS key holds the name of the last PlaylistStatus, as written by
	 * saveStatus.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev396765.app377067.Radio68797.PlaylistManager";
	public final static String STATUS = "STATUS";

	// Parameters for the Intent that gets passed to this service.

	// Constants used with the LOAD Intent, and the LOAD Broadcast message..
	public final static String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public final static String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public final static String PLAYLIST_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Constants used with the EXPAND Intent.
	public final static String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public final static String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public final static String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public final static String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public final static String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	// Status parameter that gets sent on the error and not-loaded broadcast
	// messages.
	public final static String STATUS_PARAM = EXTRA_PREFIX + "extra.STATUS";

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Member variables.
	// ////////////////////////////////////////////////////////////////////////////////////////////
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set only by a CANCEL intent, and nothing in this class clears it. Once set, it aborts every
	 * later LOAD or EXPAND this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is shared with the static accessors. It
	 * is replaced by the loaded and expanded broadcasts.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate; every broadcast helper needs it.
	 */
	private LocalBroadcastManager broadcastManager;

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Getters / setters.
	// ////////////////////////////////////////////////////////////////////////////////////////////
	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when the key is absent. A stored string that matches no constant
		// makes Enum.valueOf throw IllegalArgumentException.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);

		if (preferences != null && preferences.contains(STATUS)) {

			s = PlaylistStatus.valueOf(preferences.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted value rather than the instance field, so callers outside the service
		// see the status of the latest run.
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor.
	// ////////////////////////////////////////////////////////////////////////////////////////////
	public Radio68797_PlaylistManager() {
		super("Radio68797_PlaylistManager");
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Playlist management methods.
	// ////////////////////////////////////////////////////////////////////////////////////////////
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null on cancellation, loader failure, a stale file, a missing file or an IO
		// error. On cancellation or loader failure no status is set here, so it stays at the
		// caller's LOADING.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			long ts, age;
			try {
				// The time is taken before loading, so age is measured from when the request
				// started.
				ts = System.currentTimeMillis();

				// Perform the load using the current thread.
				playlistLoader.load(this, filename);

				// If the load was successful, build the playlist using the
				// current thread.
				// Don't expand the playlist.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

					age = ts - playlistLoader.timestamp;
					// A maxAgeMillis of 0 or less disables the check. A timestamp in the future
					// gives a negative age and counts as stale. Example: ts 100,000,000 and
					// timestamp 10,000,000 give an age of 90,000,000, which is above the default
					// 86,400,000, so the result is STALE and null.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh playlist is built. A stale one
						// leaves the result null.
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// The caller reports NOT_FOUND through the PLAYLIST_NOT_LOADED broadcast, not as
				// an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, fails without touching the loader. The
		// error broadcast leaves out FILENAME when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader left from an earlier LOAD, so a later onDestroy or CANCEL acts
			// on this save loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Overridden methods.
	// ////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before onHandleIntent, because every broadcast helper dereferences
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Make sure that any long-running operations get cancelled when this
	 * service is about to be destroyed.
	 */
	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone, so a save in progress is not marked cancelled.
		// The expander below is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				// The loader is cancelled by writing its state directly; the expander by calling
				// cancel().
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				// LOADING is persisted before the filename is checked, so even an empty request
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);

				// Max age = 1 day.
				final long maxAgeMillis = intent.getLongExtra(PLAYLIST_MAX_AGE,
						24L * 60L * 60L * 1000L);

				// Without a filename the request fails here and loadPlaylist is never called.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Checked only after the load returns. An expander left from an earlier EXPAND
					// in this instance also counts if it was cancelled.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// A null result is not an error broadcast. The NOT_LOADED status can be STALE,
					// NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed.
					if (playlist != null) {
						// AudioService is told first; broadcastPlaylistLoaded then sets
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						final Intent i = new Intent();
						i.setAction(PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(STATUS_PARAM, status.name());
						i.putExtra(FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist1 = Radio68797_PlaylistManager.currentPlaylist;

				if (playlist1 != null) {
					// The playlist could be null if the currentPlaylist field
					// is not set yet or because an error occurred loading it
					// previously.

					final String playlistId = playlist1.id;
					// A missing id extra defaults to 0, which Resources.getStringArray rejects
					// with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(FILENAME);

					// A null filename passes the empty-string test. With SAVE_AFTER_EXPANDING
					// true, the save is still attempted, and savePlaylist reports ERROR_SAVING.
					final boolean userWantsToSaveAfterExpanding = (!"".equals(filename))
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

					// Before we start expanding...
					Playlist expandedPlaylist = null;
					// Cancellation is checked before the arrays are read, and again after build
					// via the expander's own flag.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist1.id);
						return;
					} else {
						if (playlist1 != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistBuilder(
										playlist1.id, playlist1.title);
								if (playlistExpander != null) {
									final String[] oldFilenames = resources
											.getStringArray(filesResId);
									final String[] titles = resources
											.getStringArray(titlesResId);
									final String[] descriptions = resources
											.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
											.getStringArray(trackTypesResId);
									// The builder keeps the playlist's id and title, so the
									// expanded playlist describes the same playlist.
									final Playlist.PlaylistBuilder builder = playlistExpander;
									expandedPlaylist = builder
											.addTracks(oldFilenames, titles, descriptions,
													trackTypes).build();
								}
							}
						}
					}

					// Catches a cancel() issued from the main thread while the builder was
					// running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						// EXPANDED is persisted before AudioService is notified. The broadcast
						// then replaces currentPlaylist, so a following SAVE writes the expanded
						// list.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						broadcastPlaylistExpanded(expandedPlaylist);

						// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (userWantsToSaveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist, the error broadcast carries neither filename nor
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(FILENAME);
				// currentPlaylist may be null here, which savePlaylist turns into ERROR_SAVING.
				savePlaylist(Radio68797_PlaylistManager.currentPlaylist, filename);
			} else if (CANCEL.equals(action)) {
				// For now, ignore.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL can reach a load or
		// expand that the worker is still running.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelled = true;

			// Try to cancel LOADING and EXPANDING operations by signalling the
			// right threads.
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf() with no start id stops the service, and onDestroy then cancels any loader
			// or expander still pending or running.
			stopSelf();
		}

		// The CANCEL intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////
	// Utility methods.
	// ////////////////////////////////////////////////////////////////////////////////////////////
	private void saveStatus(String key, PlaylistStatus current) {
		// commit() writes synchronously, so the status is stored before the broadcast that
		// follows. A receiver that calls readStatus therefore sees it.
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, current.name());
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus current) {
		// The field is set first, because the broadcast helpers send status.name() from it.
		status = current;
		saveStatus(STATUS, current);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			// Broadcasting also installs the expanded playlist as current, which is how a later
			// EXPAND or SAVE picks it up.
			currentPlaylist = playlist;
			i.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			final Intent i = new Intent();
			i.setAction(PLAYLIST_LOADED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			i.putExtra(FILENAME, filename);
			i.putExtra(PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was last set, so callers must call setStatus before
		// broadcastError.
		i.putExtra(STATUS_PARAM, status.name());
		if (filename != null) {
			i.putExtra(FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(LOAD, null, context,
				Radio68797_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness test, so any readable file is built
		// and marked FRESH.
		intent.putExtra(PLAYLIST_MAX_AGE, 0L);
		return intent;
	}
}
