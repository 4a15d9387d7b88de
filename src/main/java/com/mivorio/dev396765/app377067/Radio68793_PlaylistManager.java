/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each status change is kept both in a volatile field and in a private preferences file, so other
 * components can query it through the static read helpers. A load reads a file through a
 * PlaylistLoader and accepts it only if its timestamp is within the requested age, then stores it
 * in the static currentPlaylist and notifies AudioService and local receivers. An expand rebuilds
 * currentPlaylist from four string-array resources with a PlaylistBuilder and can save the result;
 * a save writes currentPlaylist to a file. Cancel intents are intercepted on the main thread in
 * onStartCommand, which sets flags the worker checks at fixed points, and onDestroy cancels any
 * loader or builder still running.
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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlists.
 * Results are reported through local broadcasts and the last status is kept in the shared
 * preferences.
 */
public class Radio68793_PlaylistManager extends IntentService {
    private static final String APP_PACKAGE_NAME = "com.mivorio.dev396765.app377067";
    private static final String LOG_TAG = "PlaylistManager";
    // Actions and broadcasts use a different prefix than the extras.
    private static final String ACTION_PREFIX = APP_PACKAGE_NAME + ".Radio68793." + LOG_TAG + '.';
    /**
     * Extras drop the ".Radio68793" part that actions carry, so EXTRA_FILENAME is
     * "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME" while ACTION_LOAD is
     * "com.mivorio.dev396765.app377067.Radio68793.PlaylistManager.action.LOAD".
     */
    private static final String EXTRA_PREFIX = APP_PACKAGE_NAME + '.' + LOG_TAG + '.';

    // ************************************************************************************************
    // ACTIONS ARRIVE VIA INTENTS
    // ************************************************************************************************
    private static final String EXTRA_FILENAME;
    private static final String EXTRA_PLAYLIST_ID;
    private static final String EXTRA_STATUS;
    private static final String EXTRA_MAX_AGE_MILLISECS;
    /**
     * Used only when a load intent has no EXTRA_MAX_AGE_MILLISECS; intents from createLoadIntent
     * always carry 0, which turns the age check in loadPlaylist off.
     */
    private static final int DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours

    private static final String ACTION_LOAD;
    static {
        ACTION_LOAD = ACTION_PREFIX + "action." + "LOAD";
        EXTRA_FILENAME = EXTRA_PREFIX + "extra." + "FILENAME";
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra." + "PLAYLIST_ID";
        EXTRA_STATUS = EXTRA_PREFIX + "extra." + "STATUS";
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra." + "MAX_AGE_MILLISECS";
    }

    private static final String ACTION_SAVE;
    private static final String ACTION_EXPAND;
    private static final String ACTION_CANCEL;
    /**
     * The four resource-id extras name the string arrays read by ACTION_EXPAND; an extra that is
     * absent reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID;
    private static final String EXTRA_TITLES_RES_ID;
    private static final String EXTRA_DESCRIPTIONS_RES_ID;
    private static final String EXTRA_TRACK_TYPES_RES_ID;
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string; a null filename still passes that
     * test, and savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING;
    static {
        ACTION_SAVE = ACTION_PREFIX + "action." + "SAVE";
        ACTION_EXPAND = ACTION_PREFIX + "action." + "EXPAND";
        ACTION_CANCEL = ACTION_PREFIX + "action." + "CANCEL";
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra." + "FILES_RES_ID";
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra." + "TITLES_RES_ID";
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra." + "DESCRIPTIONS_RES_ID";
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra." + "TRACK_TYPES_RES_ID";
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra." + "SAVE_AFTER_EXPANDING";
    }

    // ************************************************************************************************
    // BROADCASTED ACTIONS
    // ************************************************************************************************
    private static final String BROADCAST_PLAYLIST_LOADED;
    private static final String BROADCAST_PLAYLIST_NOT_LOADED;
    private static final String BROADCAST_PLAYLIST_EXPANDED;
    private static final String BROADCAST_PLAYLIST_SAVED;
    private static final String BROADCAST_ERROR;
    static {
        // These go out through LocalBroadcastManager, so only receivers registered with it in this
        // process get them.
        BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED";
        BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";
        BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED";
        BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED";
        BROADCAST_ERROR = ACTION_PREFIX + "broadcast." + "ERROR";
    }

    /**
     * Set in onCreate, so the broadcast helpers work only once the service has been created.
     */
    private LocalBroadcastManager broadcastManager;

    @SuppressWarnings("all")
    public Radio68793_PlaylistManager() {
        // Names the worker thread; queued intents are handled on it one at a time in arrival
        // order.
        super("Radio68793_PlaylistManager");
    }

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
     * broadcastError read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, and nothing clears it, so it holds for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance; load and expand replace it, while expand and
     * save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader from the latest load or save; each of those creates a new one.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Max age 0 means any file timestamp is accepted, because loadPlaylist skips the age test when
     * maxAgeMillis <= 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio68793_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String PREFERENCE_FILE_NAME = APP_PACKAGE_NAME + ".Radio68793." + LOG_TAG;
    private static final String KEYPREFIX = PREFERENCE_FILE_NAME + '.';
    /**
     * Stored as the bare key "STATUS", not prefixed with KEYPREFIX.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Reads the persisted value, so it reflects the last status written even after the service has
     * stopped. It returns UNKNOWN when there are no prefs or no key, and valueOf throws
     * IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String value = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    /**
     * Returns the preferences file name plus a dot,
     * "com.mivorio.dev396765.app377067.Radio68793.PlaylistManager.".
     */
    public static String getKeyPrefix() {
        return KEYPREFIX;
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist supplies one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers consult the stored preference through readStatus, never the instance
     * field, so they work without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus currentStatus = readStatus(context);
        if (currentStatus == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loadingOrExpanding = false;
        PlaylistStatus currentStatus = readStatus(context);
        if (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        PlaylistStatus currentStatus = readStatus(context);
        if (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    /**
     * Lets other code supply the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isRunning()) {
                    // Cancel a load that is still in progress, unless a save is under way.
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            // It might not have started yet or it might still be expanding.
            if (expander.isPending() || expander.isRunning()) {
                // Cancelling makes isCancelled() true, and the expand branch checks that after
                // build() to drop the result.
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                // A null or empty filename fails at once; for "" the error broadcast still carries
                // EXTRA_FILENAME as "", while for null it carries none.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    // Playlist filename was not specified or incorrectly specified.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The expander check uses any builder left by an earlier expand, so a cancelled
                // earlier expansion also makes this load report CANCELLED_LOADING.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                    // Loading or expanding was cancelled, so the result is discarded.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Status stays FRESH here, as set by loadPlaylist.
                if (playlist != null) {
                    // Now this playlist is loaded, make sure others know about it.
                    Playlist loadedPlaylist = playlist;
                    if (loadedPlaylist != null) {
                        Intent loadStatusIntent = new Intent();
                        loadStatusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = loadedPlaylist;
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                        loadStatusIntent.putExtra(EXTRA_FILENAME, filename);
                        loadStatusIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadStatusIntent);
                    }
                } else {
                    // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING from
                    // loadPlaylist, or still LOADING when the loader reported failure without an
                    // exception.
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = currentPlaylist;
                Playlist playlist = null;
                String playlistId = "";
                String filename = null;
                boolean saveRequested = false;
                if (original != null) {
                    playlistId = original.id;
                    // getStringArray throws Resources.NotFoundException for an id that does not
                    // exist, such as the default 0, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    saveRequested = (!"".equals(filename)) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        // User cancelled the playlist just after the expansion started.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder takes the original's id and title.
                            expander = new Playlist.PlaylistBuilder(original.id,
                                    original.title);
                            if (expander != null) {
                                // Each array comes from its matching extra and is passed to
                                // addTracks in the order files, titles, descriptions, track types.
                                final String[] filenames = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlist = expander.addTracks( filenames, titles, descriptions, trackTypes )
                                        .build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Checked after build(), so a cancel that arrives while tracks are being added
                // discards even a non-null result.
                if (expander != null && expander.isCancelled()) {
                    // User cancelled the playlist just before or during the expansion.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    // EXPANDED is set before AudioService and receivers are told, so readStatus no
                    // longer reports EXPANDING by then.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // Now this playlist is expanded, make sure others know about it.
                    Playlist newPlaylist = playlist;
                    if (newPlaylist != null) {
                        Intent loadStatusIntent = new Intent();
                        loadStatusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        loadStatusIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(loadStatusIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so a PLAYLIST_SAVED or ERROR
                    // broadcast follows it and the status moves on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if (saveRequested) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // Expanding the playlist failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Setting SAVING here also keeps onDestroy from cancelling the loader; with no
                // currentPlaylist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Marker. Handled in onStartCommand() instead.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while the worker is still busy instead of waiting behind the running request.
            if (ACTION_CANCEL.equals(action)) {
                // User cancelled/reset the requested playlist load or expansion.
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service even with intents still queued,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before the load, so the age is measured from when the request began.
                long now = System.currentTimeMillis();
                storage.load( this, filename );
                if (storage.isCancelled() || storage.hasFailed()) {
                    return playlist;
                }
                long ageMillis = now - storage.timestamp;
                // With the default max age of 86400000, a timestamp 1000 ms before now gives age
                // 1000 and is accepted. A timestamp 500000 ms ahead of now gives age -500000 and
                // is STALE, unless maxAgeMillis <= 0.
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    playlist = storage.toPlaylist( this );
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, because FileNotFoundException
                // is a subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The filename must be non-null and non-empty; every failure ends in ERROR_SAVING and an ERROR
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing storage lets onDestroy see this save's loader, and because status is
            // SAVING it leaves that loader alone.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save( this, filename );
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus s) {
        // The field is set before the write, and commit() writes synchronously, so readStatus sees
        // the new value once this returns.
        status = s;
        writeStatusPref(STATUS_KEY, s);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent statusIntent;
        statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(statusIntent);
    }

    private void writeStatusPref(String key, PlaylistStatus newValue) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newValue.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the specific error status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent;
        statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(statusIntent);
    }
}
