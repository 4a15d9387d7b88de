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
 * Intents are handled one at a time on a single worker thread, so a LOAD, EXPAND or SAVE never
 * overlaps another. CANCEL is acted on in onStartCommand, which runs on the main thread, so it
 * takes effect while a job is still running.
 */
public class Radio68784_PlaylistManager extends IntentService {


	public static String getPrefix() {
		return "com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.";
	}

	/**
	 * Quick indicator of whether the service is loading a playlist. Not
	 * guaranteed to be accurate.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The current playlist. Null if none loaded.
	 */
	private static Playlist currentPlaylist;
	
	/** 
	 * The cancelled flag.  
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	
	private LocalBroadcastManager broadcastManager;

	public Radio68784_PlaylistManager() {
		super("Radio68784_PlaylistManager");
	}

	/**
	 * Creates an intent to load a Playlist
	 * 
	 * @param context
	 *            The Application Context
	 * @param filename
	 *            The file to load.
	 * @return An Intent to start this service for loading a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The action and extra keys must match the strings in onHandleIntent exactly; the action
		// prefix differs from the extra prefix.
		Intent expandIntent = new Intent("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.action.LOAD",
				null, context, Radio68784_PlaylistManager.class);
		expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check; the one-day default in onHandleIntent applies
		// only when this extra is absent.
		expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long) 0);
		return expandIntent;
	}

	/**
	 * Loads the Playlist file of the specified name.
	 * 
	 * @param filename
	 *            The File to load.
	 * @param updateFrequency
	 *            The maximum age in milliseconds, or 0 for no limit.
	 * @return The loaded playlist, or null if it could not be loaded or is
	 *         too old.
	 */
	private Playlist loadPlaylist(String filename, long updateFrequency) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the load's own duration does not count
				// toward the playlist's age.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure the status is left as the caller set it (LOADING), and null
				// is returned.
				if (loader.isCancelled() || loader.hasFailed()) {
					// load has been cancelled or has failed
				} else if ((updateFrequency > (long) 0)
						&& ((time - loader.timestamp) < 0 || 
								(time - loader.timestamp) > updateFrequency)
						) {
					// playlist is too old
					setStatus(PlaylistStatus.STALE);
				} else {
					loaded = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				// file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// error reading file
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus prefStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.mivorio.dev396765.app377067.Radio68784.PlaylistManager", Context.MODE_PRIVATE);
		if ((sp != null) && (sp.contains("STATUS"))) {
			// valueOf throws if the stored name is no longer a PlaylistStatus constant, so
			// renaming a constant breaks values already stored.
			prefStatus = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return prefStatus;
	}

	/**
	 * Returns the current playlist. Note: may be null if no playlist has been
	 * loaded.
	 * 
	 * @return The current Playlist, or null if no playlist loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Quick check to see if the service is currently expanding a playlist.
	 * 
	 * Note: this looks at preferences, so may not always be accurate.
	 * 
	 * @return true for playlists that are currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Quick check to see if the service is currently loading or expanding a
	 * playlist. Note: this looks at preferences, so may not always be accurate.
	 * 
	 * @return true if a playlist is currently being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus prefStatus = readStatus(context);
		return (prefStatus == PlaylistStatus.LOADING) 
			|| (prefStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Quick check to see if the service is currently saving or expanding a
	 * playlist. Note: this looks at preferences, so may not always be accurate.
	 * 
	 * @return true if a playlist is currently being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus prefStatus = readStatus(context);
		return (prefStatus == PlaylistStatus.SAVING)
				|| (prefStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets the current playlist to the specified Playlist
	 * 
	 * @param playlist
	 *            The playlist to be set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the specified playlist.
	 * 
	 * @param playlist
	 *            The playlist to save
	 * @param filename
	 *            The name of the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		// With a null playlist or a null or empty filename, nothing is written: the status goes to
		// ERROR_SAVING and the error broadcast is sent.
		if ((playlist != null) 
				&& (filename != null) 
				&& (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the load loader in the field, and onDestroy does not cancel it while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					// Broadcast Saved Intent
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast an error Intent
			broadcastError(filename, null);
		}
	}

	/**
	 * Call this before any broadcast that carries the status, because broadcastError reads the
	 * field when it is sent.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		putStatusPref("STATUS", this.status);
	}

	private void putStatusPref(String pref, PlaylistStatus value) {
		SharedPreferences sp = this.getSharedPreferences(
				"com.mivorio.dev396765.app377067.Radio68784.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor spe = sp.edit();
			if (spe != null) {
				spe.putString(pref, value.name());
				// commit writes synchronously, so the stored status is current before the next
				// step on the worker thread.
				spe.commit();
			}
		}
	}

	/**
	 * Broadcasts an error occurred in any particular step.
	 * 
	 * @param filename
	 *            The File being processed.
	 * @param playlistId
	 *            The Playlist being processed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((builder != null) && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.action.LOAD".equals(action)) {
				// Load the playlist in the background
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME");
				// 86400000 ms is one day (24 × 60 × 60 × 1000).
				long updateFrequency = intent.getLongExtra(
						"com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist, then report it unless cancelled
					Playlist loaded = this.loadPlaylist(filename,
							updateFrequency);
					// The cancel flag is checked only after loadPlaylist returns, so a CANCEL that
					// arrives mid-load still discards the result.
					if ((!cancelled)
							&& ((loader == null) || (!loader.isCancelled()))
							&& ((this.builder == null) || (!builder.isCancelled()))) {
						if (loaded == null) {
							// The STATUS extra tells the reason: STALE, NOT_FOUND or
							// ERROR_LOADING, or LOADING if the loader itself cancelled or failed.
							Intent broadcast = new Intent();
							broadcast
									.setAction("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS",
									status.name());
							broadcast.putExtra(
									"com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
								broadcastManager.sendBroadcast(broadcast);
						} else {
							if (loaded != null) {
								// Broadcast the fact we have loaded it
								Intent broadcast = new Intent();
								broadcast
										.setAction("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is made current before the broadcast, so receivers
								// calling getCurrentPlaylist see it.
								setCurrentPlaylist(loaded);
								AudioService.onPlaylistLoaded(loaded);
								broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
										filename);
								broadcast.putExtra(
										"com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID", 
										loaded.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					} else {
						// If cancelled then send a Cancelled Loading
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the CurrentPlaylist IF it is not null.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				String playlistId = null;
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					playlistId = playlist.id;
					// All four resource ids must be supplied: getStringArray on the default 0
					// throws Resources.NotFoundException.
					int fileResId = intent.getIntExtra(
							"com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleResId = intent.getIntExtra(
							"com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descResId = intent.getIntExtra(
							"com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra(
							"com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME");

					boolean save = false;
					// A null filename passes this test, so saving can be requested; savePlaylist
					// then reports ERROR_SAVING.
					if (!"".equals(filename)
							&& (intent.getBooleanExtra(
									"com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false))) {
						save = true;
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							builder = new Playlist.PlaylistBuilder(playlist.id,
									playlist.title);
							if (builder != null) {
								String files[] = res
										.getStringArray(fileResId);
								String titles[] = res
										.getStringArray(titleResId);
								String descs[] = res.getStringArray(descResId);
								String types[] = res
										.getStringArray(typesResId);
								expanded = builder.addTracks(files, titles, descs, types).build();
							}
						}
					}

					if ((builder != null) && (builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							// Broadcast the fact we have expanded it
							Intent broadcastExpanded = new Intent();
							broadcastExpanded
									.setAction("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastExpanded
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist is made current before the broadcast, so
							// receivers see it.
							setCurrentPlaylist(expanded);
							broadcastExpanded.putExtra(
									"com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID", 
									expanded.id);
							broadcastManager.sendBroadcast(broadcastExpanded);
						}
						
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent
						.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.action.CANCEL".equals(action)) {
				// this is implemented in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread as soon as the intent arrives, not after the
				// current job is done.
				cancelled = true;
				if (loader != null) {
					// stop the loader
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					// stop the builder
					builder.cancel();
				}
				// Destroying the service also runs onDestroy, which cancels any pending or running
				// builder.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by super; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
