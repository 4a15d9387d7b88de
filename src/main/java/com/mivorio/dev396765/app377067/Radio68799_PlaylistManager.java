/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Every step records a PlaylistStatus both
 * in a volatile field and in private SharedPreferences, so other components can poll progress
 * through readStatus and its helpers. The static currentPlaylist links the steps: a successful
 * load or expand replaces it, and expand and save read it, so one of those (or setCurrentPlaylist)
 * must come first. Cancel requests are caught in onStartCommand on the main thread, which sets
 * flags that the worker checks once its current step returns.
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

public class Radio68799_PlaylistManager extends IntentService {

	/**
	 * Returns the leading part shared by each ACTION_ constant below; the extra keys use a shorter
	 * prefix without the Radio68799 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app377067.Radio68799.PlaylistManager.";
	}
	/**
	 * Name of the private preferences file; the status is stored under STATUS_PREF_NAME as a
	 * PlaylistStatus constant name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app377067.Radio68799.PlaylistManager";
	private static final String STATUS_PREF_NAME = "STATUS";
	/**
	 * Resource ids of four string arrays that ACTION_EXPAND passes to the builder as files,
	 * titles, descriptions and track types.
	 */
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String FILENAME_EXTRA = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum file age in milliseconds for ACTION_LOAD; a value of 0 or below skips the age check.
	 */
	private static final String MAX_AGE_EXTRA = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_EXTRA = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";

	/**
	 * Request actions handled by onHandleIntent; ACTION_CANCEL is acted on in onStartCommand.
	 */
	public static final String ACTION_EXPAND = "com.mivorio.dev396765.app377067.Radio68799.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev396765.app377067.Radio68799.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.mivorio.dev396765.app377067.Radio68799.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev396765.app377067.Radio68799.PlaylistManager.action.CANCEL";

	/**
	 * Actions of the local broadcasts sent to report results.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app377067.Radio68799.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app377067.Radio68799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app377067.Radio68799.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app377067.Radio68799.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.mivorio.dev396765.app377067.Radio68799.PlaylistManager.broadcast.ERROR";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * writes these on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request and never cleared in this class, so it stays true for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives service instances and is shared with package code through the
	 * accessors below.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 
                android.content.Context.MODE_PRIVATE);
        if (prefs != null &&
			prefs.contains(STATUS_PREF_NAME)) {
         	String statusString = prefs.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name());
		 	playlistStatus = PlaylistStatus.valueOf(statusString);
        }
        return playlistStatus;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || 
				playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here as well as in isSavingOrExpanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Sets a max age of 0, so the load accepts the file however old its timestamp is.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio68799_PlaylistManager.ACTION_LOAD, null, 
        		context, Radio68799_PlaylistManager.class);
        intent.putExtra(Radio68799_PlaylistManager.FILENAME_EXTRA, filename);
        intent.putExtra(Radio68799_PlaylistManager.MAX_AGE_EXTRA, (long)0);
        return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running loader unless a save is in progress,
		// and cancel a running expander.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isPending() ||
				 loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null &&
				(expander.isPending() ||
				 expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	public Radio68799_PlaylistManager() {
		super("Radio68799_PlaylistManager");
	}

	/**
	 * Intents arrive here one at a time, so a load, expand or save never overlaps another within
	 * this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(FILENAME_EXTRA);
			// Without the extra the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
			long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, 24L * 60L * 60L * 1000L);
			// A null filename is left out of the error broadcast because broadcastError only adds
			// non-null extras.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loadPlaylist returns, so a cancel that arrives mid-load still
				// reports CANCELLED_LOADING even if a playlist was produced.
				if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
		            if (playlist != null) {
		                Intent localIntent = new Intent();
		                localIntent.setAction(ACTION_PLAYLIST_LOADED); 
		                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // currentPlaylist is replaced before the broadcast so receivers calling
		                // getCurrentPlaylist see the new playlist; status stays FRESH as set by
		                // loadPlaylist.
		                currentPlaylist = playlist;
		                AudioService.onPlaylistLoaded(playlist);
		                localIntent.putExtra(FILENAME_EXTRA, filename);
		                localIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
			            broadcastManager.sendBroadcast(localIntent);
		            }
	            } else {
	                // The status sent is whatever loadPlaylist last set: STALE, NOT_FOUND or
	                // ERROR_LOADING, or still LOADING when the loader failed without throwing.
	                Intent localIntent = new Intent();
	                localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED); 
	                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                localIntent.putExtra(STATUS_EXTRA, status.name());
	                localIntent.putExtra(FILENAME_EXTRA, filename);
		            broadcastManager.sendBroadcast(localIntent);
	            }
			}
		} else if (ACTION_EXPAND.equals(action)) {
	        setStatus(PlaylistStatus.EXPANDING);
	        // Expansion works on the last loaded or expanded playlist; with none, it reports
	        // ERROR_EXPANDING with no filename or id.
	        final Playlist playlist = currentPlaylist;
	        if (playlist != null) {
	        	String playlistId = playlist.id;
	        	// A missing extra yields 0, which is not a valid resource id, so getStringArray
	        	// below throws Resources.NotFoundException.
	        	int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
	        	int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
	        	int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
	        	int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
	        	String filename = intent.getStringExtra(FILENAME_EXTRA);
	        	// A null filename passes this test, so with the flag set savePlaylist is still
	        	// called and reports ERROR_SAVING.
	        	boolean saveAfterExpanding = !"".equals(filename) &&
	        			intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
	            Playlist newPlaylist = null;
	            if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlist.id);
	            	return;
	            } else {
		            Resources properties = getResources();
		            if (properties != null) {
		            	// Kept in the field so onStartCommand and onDestroy can cancel it while
		            	// addTracks is running.
		            	expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
		            	if (expander != null) {
			            	String[] files = properties.getStringArray(filesResId);
			            	String[] titles = properties.getStringArray(titlesResId);
			            	String[] descriptions = properties.getStringArray(descriptionsResId);
			            	String[] trackTypes = properties.getStringArray(trackTypesResId);
			            	newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		            	}
		            }
		        } 

		        // A cancelled expander wins over any result, so a playlist built before the cancel
		        // was noticed is discarded.
		        if (expander != null &&
		        		expander.isCancelled()) {
		        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        	broadcastError(null, playlistId);
		        } else if (newPlaylist != null) {
		        	setStatus(PlaylistStatus.EXPANDED);
		            AudioService.onPlaylistExpanded(newPlaylist);
		
		        	if (newPlaylist != null) {
			            Intent localIntent = new Intent();
			            localIntent.setAction(ACTION_PLAYLIST_EXPANDED); 
			            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // The expanded playlist replaces currentPlaylist, so a later ACTION_SAVE
			            // writes the expanded version.
			            currentPlaylist = newPlaylist;
			            localIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
			            broadcastManager.sendBroadcast(localIntent);
		        	}
		        	
		        	// Runs after the EXPANDED broadcast, moving status on to SAVING and then SAVED
		        	// or ERROR_SAVING.
		        	if (saveAfterExpanding) {
		        		savePlaylist(newPlaylist, filename);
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
	        setStatus(PlaylistStatus.SAVING);
	        // A null currentPlaylist or a missing or empty filename makes savePlaylist report
	        // ERROR_SAVING.
	        Playlist playlist = currentPlaylist;
	        String filename = intent.getStringExtra(FILENAME_EXTRA);
	        savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
	        // Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
	 * that is busy on the worker thread; super still queues the CANCEL intent, which
	 * onHandleIntent ignores.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        String action = intent.getAction();
	        if (Radio68799_PlaylistManager.ACTION_CANCEL.equals(action)) {
		        cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	    		// The stop makes onDestroy run, and onDestroy cancels the loader and expander
	    		// again unless a save is in progress.
	    		stopSelf();
	        }
	    }
	    return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// UNKNOWN acts as "no failure"; only a real failure status is written at the end, so
			// FRESH set above is not overwritten.
			PlaylistStatus failedStatus = PlaylistStatus.UNKNOWN;
			try {
				// now is taken before loading, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && 
						!loader.hasFailed()) {
					// Example: with maxAgeMillis 86,400,000 and now T, a timestamp must lie in [T
					// − 86,400,000, T]; a timestamp later than now also counts as stale.
					long targetTime = now - maxAgeMillis;
					long loaderLastModified = loader.timestamp;
					if (maxAgeMillis <= 0 || 
							(loaderLastModified >= targetTime &&
							loaderLastModified <= now)) {
						playlist = loader.toPlaylist(this);
				        setStatus(PlaylistStatus.FRESH);
					} else {
						failedStatus = PlaylistStatus.STALE;
					}
				}
			} catch (FileNotFoundException fnf) {
				failedStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				failedStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (failedStatus != PlaylistStatus.UNKNOWN) {
		        setStatus(failedStatus);
			}
		}
		return playlist;
	}
	
	/**
	 * Replacing the loader with one wrapping the playlist, together with the SAVING status, keeps
	 * onDestroy from cancelling the save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
				filename != null &&
				!"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
		        setStatus(PlaylistStatus.SAVED);
	            broadcastPlaylistSaved(filename);
	            return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
        // Reached on null or empty input and on an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

	/**
	 * The field serves onDestroy and the broadcasts in this instance, while the preference serves
	 * readStatus callers elsewhere.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		writeStatus(STATUS_PREF_NAME, playlistStatus);
	}

    /**
     * The status is read when the broadcast is built, so callers set it before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR); 
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            localIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED); 
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

	/**
	 * commit writes synchronously, so a readStatus call made right after this returns sees the new
	 * value.
	 */
	private void writeStatus(String statusPrefName, PlaylistStatus playlistStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
                android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
             SharedPreferences.Editor editor = prefs.edit();
             if (editor != null) {
                 editor.putString(statusPrefName, playlistStatus.name());
                 editor.commit();
             }
        }
	}
}
