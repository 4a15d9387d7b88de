/*
 * Loads a playlist from a file, expands the shared playlist with tracks from string-array
 * resources, and saves a playlist to a file, handling one queued intent at a time on the
 * IntentService worker thread. Each outcome goes out as a local broadcast. Each step's status is
 * held in a volatile field and also written to private preferences, so the static helpers can read
 * it from other components. The last loaded or expanded playlist is kept in a static field and
 * handed to AudioService. A cancel request is handled in onStartCommand on the main thread: it
 * flags the running loader or builder and stops the service.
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
public class Radio68788_PlaylistManager extends IntentService {
	/**
	 * Actions this service accepts; ACTION_CANCEL is acted on in onStartCommand, not in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.action.CANCEL";
	/**
	 * Error broadcast carries the current status name, plus the filename and playlist id when they
	 * are known.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, without the "Radio68788."
	 * segment.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev396765.app377067.Radio68788.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final int DEFAULT_MAX_AGE_HOURS = 24;
	private static final int MILLISECS_PER_HOUR = 60 * 60 * 1000;
	/**
	 * 24 × 3,600,000 = 86,400,000 ms; used only when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DEFAULT_MAX_AGE_HOURS * MILLISECS_PER_HOUR;

	/**
	 * Returns the prefix shared by the action, broadcast and preferences names, but not by the
	 * extra keys.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.";
	}

	/**
	 * Static, so it outlives a single service instance; written only by the worker thread in
	 * onHandleIntent.
	 */
	private static Playlist sharedPlaylist;

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	static void setSharedPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	private LocalBroadcastManager localBroadcast;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set only in onStartCommand and never cleared for the life of this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Returns UNKNOWN when no status has been stored; valueOf throws for a name outside the enum,
	 * but only setStatus writes this key, and it writes enum names.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Radio68788_PlaylistManager() {
		super("Radio68788_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved copy of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(final Context context,
			final String playlistFileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio68788_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns null when the copy is stale, missing, unreadable, cancelled or failed; for cancelled
	 * or failed loads no status is set here, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}
		try {
			// Taken before load so the age is measured from when loading began.
			final long millisStart = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				// Example: with the default 86,400,000 ms limit, a copy stamped 90,000,000 ms
				// before start is STALE; a timestamp after start gives a negative age and is also
				// STALE.
				long millisAge = millisStart - playlistLoader.timestamp;
				if (maxAgeMillis > 0
						&& (millisAge < 0 || millisAge > maxAgeMillis)) {
					// the saved copy is older than the allowed age
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	public void onDestroy() {
		// a running save is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistBuilder != null
				&& (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Each branch sets a status first, because broadcastError and the not-loaded broadcast send
	 * the field's current value.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// local copy of sharedPlaylist
		Playlist playlist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the flag, the loader or the builder being cancelled counts as a
					// cancelled load.
					if (cancelled
							|| ((playlistLoader != null) && playlistLoader
									.isCancelled())
							|| ((playlistBuilder != null) && playlistBuilder
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before AudioService is told and before the broadcast, so
							// receivers calling getSharedPlaylist see the new playlist.
							sharedPlaylist = playlist;
							AudioService.onPlaylistLoaded(playlist);
							outIntent.putExtra(EXTRA_FILENAME, filename);
							outIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcast.sendBroadcast(outIntent);
						}
					} else {
						final Intent outIntent = new Intent();
						outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						outIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING, or
						// LOADING when the loader failed without an exception.
						outIntent.putExtra(EXTRA_STATUS, status.name());
						outIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcast.sendBroadcast(outIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				// Expansion starts from the current shared playlist and keeps its id and title.
				Playlist inputPlaylist = sharedPlaylist;
				Resources resources = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String outputFile = null;
				boolean saveAfterExpanding = false;
				// With no shared playlist there is nothing to expand, so the error broadcast has
				// neither filename nor id.
				if (inputPlaylist != null) {
					playlistId = inputPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					// With no filename extra, outputFile is null and the "" check still passes;
					// savePlaylist then reports ERROR_SAVING for the null name.
					outputFile = intent.getStringExtra(EXTRA_FILENAME);
					saveAfterExpanding = !"".equals(outputFile)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before building starts skips the resource reads
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (inputPlaylist != null) {
						resources = getResources();
						if (resources != null) {
							// The builder keeps the input playlist's id and title, so the expanded
							// playlist replaces it under the same id.
							playlistBuilder = new Playlist.PlaylistBuilder(
									inputPlaylist.id, inputPlaylist.title);
							if (playlistBuilder != null) {
								String[] fileNames = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlist = playlistBuilder.addTracks(fileNames, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result so a cancelled build reports CANCELLED_EXPANDING
					// even if build() returned a playlist.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent outIntent = new Intent();
							outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = playlist;
							outIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							localBroadcast.sendBroadcast(outIntent);
						}
						// Saving runs in the same worker call after the expanded broadcast, moving
						// the status EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, outputFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the save starts so that onDestroy leaves the loader
				// running.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever sharedPlaylist holds; if nothing has been loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Success returns early; a null playlist, an empty or null filename, or an IOException all
	 * fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if (playlistToSave != null && filename != null
				&& !"".equals(filename)) {
			// save the loaded or expanded playlist
			setStatus(PlaylistStatus.SAVING);
			// The loader is reused for writing, which lets onDestroy and a cancel intent reach a
			// running save through the same field.
			playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field for this instance and the stored copy read by the static helpers.
	 */
	private void setStatus(final PlaylistStatus playlistStatus) {
		status = playlistStatus;
		putStatus(PREFS_KEY_STATUS, playlistStatus);
	}

	private void broadcastSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Reads status from the field, so callers set the failing status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Runs on the main thread, so a cancel takes effect while the worker thread is still busy with
	 * an earlier intent. The super call still queues the intent, and onHandleIntent then ignores
	 * ACTION_CANCEL.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels anything still pending or
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reads the stored status rather than the instance field, so the answer does not depend on the
	 * service running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Treats LOADING and EXPANDING as busy; every other stored status, including UNKNOWN, returns
	 * false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Same stored-status check as above, for SAVING and EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
