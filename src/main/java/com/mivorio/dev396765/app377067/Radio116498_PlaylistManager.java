/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every status change is also
 * committed to shared preferences, so activities can poll progress through the static getStatus
 * helpers without binding to the service. The playlist that was last loaded or expanded sits in a
 * static field that callers read and that expand and save work from. Cancel requests are handled
 * in onStartCommand on the main thread, which sets volatile flags that the running job checks.
 */
package com.mivorio.dev396765.app377067;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio116498_PlaylistManager extends IntentService {
	
	static final String FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
	static final String PLAYLIST_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";
	static final String FILES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Key of the status entry in the shared preferences file; EXTRA_STATUS is the key used for the
	 * same value inside broadcast intents.
	 */
	static final String STATUS = "STATUS";
	static final String EXTRA_STATUS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";
	static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Each ACTION_ constant begins with this name plus a dot, which is what getActionPrefix
	 * returns; the extra keys use a different prefix.
	 */
	static final String PREFS_FILENAME = "com.mivorio.dev396765.app377067.Radio116498.PlaylistManager";
	static final String ACTION_LOAD = "com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = "com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = "com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.action.CANCEL";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.broadcast.ERROR";
	/**
	 * A value of zero or less turns off the age check in loadPlaylist, so any saved playlist is
	 * accepted.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Static so that it outlives a single service instance; it is replaced after a successful load
	 * or expansion and read by expand and save.
	 */
	static private Playlist currentPlaylist = null;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written by onStartCommand and onDestroy on the main thread and read by the
	 * worker thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only onStartCommand sets this, and nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value committed to preferences; onDestroy reads it, and it is copied into
	 * error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Static methods.

	static Intent createLoadIntent(Context context, String backupFilePath) {
		Intent loader = new Intent(Radio116498_PlaylistManager.ACTION_LOAD, null, context, Radio116498_PlaylistManager.class);
		loader.putExtra(Radio116498_PlaylistManager.FILENAME, backupFilePath);
		// Max age zero means the backup is loaded however old it is.
		loader.putExtra(Radio116498_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loader;
	}

	static PlaylistStatus getStatus(ContextWrapper a_activity) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = a_activity.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				// Reached only when the key exists; otherwise UNKNOWN is returned.
				result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return PREFS_FILENAME + ".";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist a_playlist) {
		currentPlaylist = a_playlist;
	}

	static boolean isExpanding(ContextWrapper a_activity) {
		return getStatus(a_activity) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper a_activity) {
		PlaylistStatus status = getStatus(a_activity);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper a_activity) {
		PlaylistStatus status = getStatus(a_activity);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// Private methods

	private Playlist loadPlaylist(String fileName, long default_expiry_period) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so that load time does not count toward age. For example, with
				// a max age of 86400000 and a timestamp 1000 ms before now, age is 1000 and the
				// playlist is FRESH; a timestamp in the future gives a negative age and STALE.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed load sets no status here, so it stays LOADING and null is
				// returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (default_expiry_period <= 0 || age >= 0 && age <= default_expiry_period) {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
				}
			} catch (FileNotFoundException e) {
				// Must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void setStatus(PlaylistStatus a_status) {
		status = a_status;
		saveStatus(STATUS, a_status);
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent error = new Intent();
		error.setAction(ACTION_BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			error.putExtra(Radio116498_PlaylistManager.FILENAME, fileName);
		}
		if (playlistId != null) {
			error.putExtra(Radio116498_PlaylistManager.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio116498_PlaylistManager.FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void savePlaylist(Playlist source, String fileName) {
		// A null source or a null or empty name skips straight to ERROR_SAVING and an error
		// broadcast.
		if (source != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so a cancel request can reach it; onDestroy leaves it running
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(source);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				edit.commit();
			}
		}
	}

	// Overriding methods.

	public Radio116498_PlaylistManager() {
		super("Radio116498_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up here, before any intent is handled, because every broadcast method uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(android.content.Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(Radio116498_PlaylistManager.FILENAME);
			// A missing or empty file name gives ERROR_LOADING without touching the loader.
			if (fileName != null && !"".equals(fileName)) {
				// Default maximum age is one day.
				Playlist a_playlist = loadPlaylist(fileName, intent.getLongExtra(Radio116498_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L));
				// Checked after the load returns, so a cancel that arrived during loading wins
				// over the result; an expander left cancelled by an earlier expand in this
				// instance also counts.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					if (a_playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before AudioService and the receivers
						// are told, so either can read it through getCurrentPlaylist.
						setCurrentPlaylist(a_playlist);
						AudioService.onPlaylistLoaded(a_playlist);
						broadcast.putExtra(FILENAME, fileName);
						broadcast.putExtra(PLAYLIST_ID, a_playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
						// loader failed or was cancelled.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			Playlist expanded_playlist = null;
			if (playlist != null) {
				String returnId = playlist.id;
				int files_res_id = intent.getIntExtra(FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
				String backupFileName = intent.getStringExtra(FILENAME);
				// A null file name passes the empty-string test; savePlaylist then reports
				// ERROR_SAVING for it.
				boolean saveAfterExpanding = !"".equals(backupFileName) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
				// A cancel that arrives before building starts ends the job here without building
				// anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources r = getResources();
					if (r != null) {
						// The expanded playlist keeps the id and title of the current one.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (expander != null) {
							String[] files_array = r.getStringArray(files_res_id);
							String[] titles_array = r.getStringArray(titles_res_id);
							String[] descriptions_array = r.getStringArray(descriptions_res_id);
							String[] track_types_array = r.getStringArray(track_types_res_id);
							expanded_playlist = expander.addTracks(files_array, titles_array, descriptions_array, track_types_array).build();
						}
					}
				}
				// The builder may be cancelled mid-build by onStartCommand or onDestroy; the reply
				// then carries the id of the playlist that was being expanded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, returnId);
				} else {
					if (expanded_playlist != null) {
						// Order matters: status becomes EXPANDED, AudioService is told, the
						// current playlist is replaced and announced, and only then is the
						// optional save run, which moves status on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded_playlist);
						if (expanded_playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded_playlist);
							broadcast.putExtra(PLAYLIST_ID, expanded_playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expanded_playlist, backupFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, returnId);
					}
				}
			} else {
				// With no current playlist there is nothing to expand, so the error carries
				// neither file name nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(Radio116498_PlaylistManager.FILENAME);
			// Saves whatever playlist is current; if none is set, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand.
		}
	}

	@Override
	public void onDestroy() {
		// Don't interrupt the saving of the playlist.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent processes intents one after another, so a queued
			// cancel would only run once the current job had finished; setting the flags lets the
			// running job see it straight away.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
