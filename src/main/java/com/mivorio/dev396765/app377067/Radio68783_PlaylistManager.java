/*
 * Runs playlist work on a single background worker: it loads a stored playlist from a file,
 * expands the current playlist with tracks from four string-array resources, and saves it back to
 * a file. Requests arrive as intents and are handled one at a time in onHandleIntent, while CANCEL
 * is caught earlier in onStartCommand on the main thread and stops the running loader or builder
 * through volatile fields. The static currentPlaylist carries a result from LOAD into later EXPAND
 * and SAVE requests, so those need an earlier successful load or a setCurrentPlaylist call. Each
 * outcome is reported by a local broadcast, and every status change is also written to
 * SharedPreferences so other components can query progress through the static helpers.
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
 * An {@link IntentService} subclass for handling asynchronous load/expand/save/cancel
 * requests in a service on a separate handler thread. Handles <code>LOAD/EXPAND/SAVE/CANCEL</code>
 * intent actions.
 * <p/>
 * Only one playlist is handled at a time.
 */
public class Radio68783_PlaylistManager extends IntentService {
	/**
	 * These actions are private, so intents carrying them can only be built inside this class;
	 * createLoadIntent does so for LOAD.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
	/**
	 * A value of zero or less turns off the age test in loadPlaylist; if the extra is absent, LOAD
	 * falls back to one day.
	 */
	private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The public extras name the playlist, the four resource ids used by EXPAND, the save flag and
	 * the status text sent on broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";

	/**
	 * Results are sent with LocalBroadcastManager, so only receivers in this process get them, and
	 * each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because these fields are written on the worker thread but read on the main thread
	 * by onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Holds the in-memory status that broadcasts report; setStatus keeps it in step with the
	 * stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared in this instance, so any later LOAD or EXPAND
     * in the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives this service instance and is shared by LOAD, EXPAND, SAVE
	 * and the static accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * The status is stored in this preferences file under the plain key STATUS.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app377067.Radio68783.PlaylistManager";
	public static final String PREFS_KEY_PREFIX = "com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.";
	public static final String PREFS_KEY_STATUS = "STATUS";
	public static String getPrefsKeyPrefix()
	{
		return PREFS_KEY_PREFIX;
	}

	public Radio68783_PlaylistManager() {
		super("Radio68783_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist from the given file,
	 * with no limit on the age of the stored playlist.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio68783_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist skip the age test, since that test runs only when the limit is
        // above zero.
        long maxPlaylistAgeMillisecs = 0;
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, maxPlaylistAgeMillisecs);
        return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Set before any intent is handled, because every broadcast path depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while a job is still running instead of waiting behind it.
        if (intent != null && Radio68783_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                // Marks the loader cancelled, so isCancelled() is true when onHandleIntent checks
                // the outcome of the load.
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }

		// CANCEL is still passed to super, so it is queued as well and then ignored in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
        // A loader that is saving is left alone, because savePlaylist reuses playlistStore and a
        // save should not be marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * @see IntentService#onHandleIntent(Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is skipped with no status change and no broadcast.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so readers see progress even
				// for a request that fails at once.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 86400000L);
                // A null filename produces an error broadcast with no filename extra, while an
                // empty one is sent back as given.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
				Playlist p = loadPlaylist(filename, maxAge);
                // Cancellation is checked after the load returns and wins over any result; the
                // expander check can also match a builder cancelled during an earlier EXPAND.
                if (this.cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                } else if (p != null) {
					if (p != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(Radio68783_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before AudioService is told and the broadcast
                        // goes out, so receivers that call getCurrentPlaylist see the new
                        // playlist.
                        currentPlaylist = p;
                        AudioService.onPlaylistLoaded(p);
                        localIntent.putExtra(Radio68783_PlaylistManager.EXTRA_FILENAME, filename);
                        localIntent.putExtra(Radio68783_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction(Radio68783_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: NOT_FOUND, STALE or
                    // ERROR_LOADING, or still LOADING if the loader reported failure without
                    // throwing.
                    localIntent.putExtra(Radio68783_PlaylistManager.EXTRA_STATUS, status.name());
					localIntent.putExtra(Radio68783_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// With no current playlist, the outer else reports ERROR_EXPANDING and playlistId
				// stays null, so the broadcast has no id extra.
				final Playlist organizer = Radio68783_PlaylistManager.currentPlaylist;
                Playlist p = null;
				String playlistId = null;
				if (organizer != null) {
					playlistId = organizer.id;
					// Each id is passed to getStringArray, so all four must name string-array
					// resources.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a filename of "" never saves; a null filename with the flag set
					// does call savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelled) {
                        // PlaylistManager was cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, organizer.id);
                        return;
					} else {
                        p = null;
                        if (organizer != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder starts from the current playlist's id and name and
                                // is kept in a field so CANCEL and onDestroy can reach it.
                                this.playlistExpander = new Playlist.PlaylistBuilder(organizer.id, organizer.name);
                                if (this.playlistExpander != null) {
                                    // Get res values
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titlesRaw = resources.getStringArray(titlesResId);
                                    final String[] descriptionsRaw = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Expand p using values from res
                                    p = this.playlistExpander.addTracks(files, titlesRaw, descriptionsRaw, trackTypes).build();
                                }
                            }
                        }
					}
					// A cancel during the build wins over a built playlist.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        // PlaylistManager was cancelled
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
					} else if (p != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // EXPANDED broadcast is sent.
                        AudioService.onPlaylistExpanded(p);
						if (p != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(Radio68783_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = p;
							localIntent.putExtra(Radio68783_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							// The save runs in the same call, so its SAVED or error broadcast
							// follows the EXPANDED broadcast.
							this.savePlaylist(p, playlistFilename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist organizer = Radio68783_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes whatever currentPlaylist holds; a null playlist or an empty filename
				// ends in ERROR_SAVING.
				this.savePlaylist(organizer, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand()
			}
		}
	}

	/**
	 * Returns null on cancel, loader failure, a stale playlist, a missing file or an IOException,
	 * and sets FRESH only when a playlist is returned.
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillisecs) {
        Playlist p = null;
        this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			try {
				// loadTime is taken before the load, so the time spent reading the file does not
				// add to the age.
				long loadTime = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				if (this.playlistStore.isCancelled() || this.playlistStore.hasFailed()) {
					p = null;
				} else {
					final long age = loadTime - this.playlistStore.timestamp;
					// Example: with a limit of 86400000 and a stored timestamp two days old, age
					// is 172800000, which is over the limit, so the result is STALE; a timestamp
					// later than loadTime gives a negative age and is also stale.
					if (maxPlaylistAgeMillisecs > 0 && (age < 0 || age > maxPlaylistAgeMillisecs)) {
						this.setStatus(PlaylistStatus.STALE);
						p = null;
					} else {
                        p = this.playlistStore.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Bad arguments and IOException share one error path through savedOK, and SAVED is stored
	 * before its broadcast goes out.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean savedOK = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Assigning the saving loader to playlistStore is what onDestroy checks, together with
			// the SAVING status, before it cancels anything.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore != null) {
				try {
					this.playlistStore.save(this, filename);
					savedOK = true;
					this.setStatus(PlaylistStatus.SAVED);
					this.broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!savedOK) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}

	/**
	 * Takes any ContextWrapper, so components outside the service can read progress; it returns
	 * UNKNOWN when the key is absent, and valueOf throws IllegalArgumentException on a stored name
	 * that is not a constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * The in-memory field feeds the broadcasts and the stored copy feeds readStatus; both are
	 * updated on every change.
	 */
	private void setStatus(PlaylistStatus value) {
        this.status = value;
		this.putStatus(PREFS_KEY_STATUS, value);
	}

	private void putStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status can be read back as soon as setStatus
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent localIntent = new Intent();
		localIntent.setAction(Radio68783_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(Radio68783_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(localIntent);		
	}

	/**
	 * The status extra comes from the field, so callers set the status first; the filename and id
	 * extras are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String id) {
		Intent localIntent = new Intent();
		localIntent.setAction(Radio68783_PlaylistManager.BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(Radio68783_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) {
			localIntent.putExtra(Radio68783_PlaylistManager.EXTRA_FILENAME, filename);			
		}
		if (id != null) {
			localIntent.putExtra(Radio68783_PlaylistManager.EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * These helpers read the stored status rather than the field, so they work without a service
	 * instance and report the last value written, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Radio68783_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio68783_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Radio68783_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
