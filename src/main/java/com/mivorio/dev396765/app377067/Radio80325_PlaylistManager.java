/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in shared preferences under the key STATUS, so static helpers such as
 * getStatus can read progress from any context. A loaded or expanded playlist is kept in a static
 * field and passed to AudioService. Expand and save work on that current playlist, so a load or
 * setCurrentPlaylist must come first. A cancel intent is handled in onStartCommand on the main
 * thread, where it flags the running loader and builder.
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

//----------------------------------------------------------------------------------------------------
// Radio80325_PlaylistManager
//----------------------------------------------------------------------------------------------------

public class Radio80325_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances. It is replaced by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	
	static final String ACTION_LOAD = "com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.action.CANCEL";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read or change them on the main thread; cancelled is never reset, so once set it
	 * holds for the rest of this service instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Radio80325_PlaylistManager() {
		super("Radio80325_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file counts as
	 * fresh; an intent without this extra gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio80325_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when loading finished without cancel or failure and the file is
	 * fresh; every other path returns null, and on cancel or failure the status is left as
	 * LOADING, as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long mMaxAgeMs) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		final long started = System.currentTimeMillis();
		        loader.load(this, filename);
		        if (loader.isCancelled() || loader.hasFailed()) {
		        	// Loading was cancelled or there was an error during loading.
		        } else {
			        // Compare the playlist's last-modified time with the maximum allowed age
			        // to determine if the playlist is fresh or not.
			        final long ageMs = started - loader.timestamp;
			        // Example: max age 86400000, started 1000000000, timestamp 900000000 gives an
			        // age of 100000000, which is over the limit, so the result is STALE and null.
			        // A negative age, meaning a timestamp later than the start, is also stale.
			        if (mMaxAgeMs > 0 && (ageMs < 0 || ageMs > mMaxAgeMs)) {
			        	setStatus(PlaylistStatus.STALE);
			        } else {
						playlist = loader.toPlaylist(this);
			        	setStatus(PlaylistStatus.FRESH);
			        }
		        } // if
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // if
        return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service; it returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// Enum valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPackagePrefix() {
		return "com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to
	 * ERROR_SAVING. An IOException from the loader's save ends the same way, while success sets
	 * SAVED and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			error = false;
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field for a loader wrapping the playlist; while status is SAVING,
			// onDestroy leaves this loader running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} // if
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} // if
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after this returns
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes in the broadcast so receivers can tell which step failed or was
	 * cancelled; filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcast methods use this manager, so intents are only handled after onCreate has
        // run.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While saving, the loader holds the save and is left alone; otherwise a running load is
    	// marked cancelled so it stops when the service is destroyed.
    	if (status != PlaylistStatus.SAVING) {
	        if (loader != null && loader.isRunning()) {
	        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
    	}
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a bad request still leaves
				// a status behind.
				setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
	            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Any one of three flags counts as a cancel, including a cancelled builder left
				// over from an earlier expand in this instance.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					// A null result here means the status is NOT_FOUND, STALE or ERROR_LOADING, or
					// still LOADING after a loader failure; the status travels in the broadcast.
					if (playlist == null) {
						final Intent i = new Intent();
						i.setAction("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
			        	broadcastManager.sendBroadcast(i);
					} else {
						broadcastPlaylistLoaded(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
	        } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
	        	final Playlist playlist = Radio80325_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
	        	// The id is kept so the error broadcasts below can name the playlist.
	        	final String playlistId = playlist.id;
				// The resource ids default to 0, and Resources.getStringArray throws
				// NotFoundException for an id that does not exist, so callers must supply all
				// four.
				final int filesResId = intent.getIntExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME");
				// An empty filename turns off the save; a null filename passes this test, but
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	        	Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								final String[] mFiles = resources.getStringArray(filesResId);
								final String[] mTitles = resources.getStringArray(titlesResId);
								final String[] mDescriptions = resources.getStringArray(descriptionsResId);
								final String[] mTrackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the current playlist's id and name
								// and takes its tracks from four resource arrays read in parallel.
								expandedPlaylist = expander.addTracks(mFiles, mTitles, mDescriptions, mTrackTypes).build();
							}
						}
					}
				}
				// A cancel wins over any result, even if a playlist was built before the builder
				// was cancelled.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the new playlist before receivers hear of it;
					// broadcastPlaylistExpanded then makes it the current playlist, and the
					// optional save runs after that.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
	        } else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING for bad input, so this line only
				// matters until that call.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// Cancellation is handled in onStartCommand.
	        }
        } // if
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread before the intent is queued, so it can reach work
				// already running in onHandleIntent; stopSelf then ends the service, which also
				// triggers the cancel logic in onDestroy.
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
        // The superclass queues every intent, the cancel intent included, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Makes the playlist current and notifies AudioService before sending PLAYLIST_LOADED with the
	 * filename and playlist id.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Radio80325_PlaylistManager.currentPlaylist = playlist;
			AudioService.onPlaylistLoaded(playlist);
			intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Like the loaded case, but only the playlist id is sent and AudioService was already told by
	 * the caller.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Radio80325_PlaylistManager.currentPlaylist = playlist;
			intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
}
