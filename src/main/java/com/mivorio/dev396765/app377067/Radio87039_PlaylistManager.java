/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every stage change goes through setStatus.
 * setStatus keeps the status in a volatile field and also commits it to private SharedPreferences,
 * so the static status helpers can read it from any context. A LOAD stores its result in the
 * static loadedPlaylist, and a later EXPAND builds a new playlist from four string-array resources
 * with that playlist's id and title, replaces it and may save it. SAVE writes whatever is loaded,
 * and a CANCEL intent is caught in onStartCommand on the main thread.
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

public class Radio87039_PlaylistManager  extends IntentService {
    /**
     * Also names the preferences file that readStatus and saveStatusPref share; every call in this
     * class uses STATUS as its key.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app377067.Radio87039.PlaylistManager";
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_LOADED = "com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it is
     * UNKNOWN until the first intent runs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder of the running job are kept here so onStartCommand and onDestroy, on
     * the main thread, can cancel them mid-run.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for the rest of this instance,
     * and any later LOAD or EXPAND it handles ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives each service instance, since IntentService stops itself once
     * its queue is empty; LOAD and EXPAND replace it, and SAVE reads it.
     */
    private static Playlist loadedPlaylist;

    public Radio87039_PlaylistManager() {
        // The name is given to IntentService's worker thread.
        super("Radio87039_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra gets the 86400000 ms default.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio87039_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished and isn't stale, otherwise null. In that
     * case status becomes STALE, NOT_FOUND or ERROR_LOADING, or is left unchanged when the loader
     * was cancelled or failed without throwing. The loader is stored in the field so a CANCEL can
     * reach it while load runs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        // startTime is taken before loading, so age measures the stored timestamp against the
        // moment this request began.
        long startTime = System.currentTimeMillis();
        try {
            loader.load(this, filename);
            if (!(loader.isCancelled() || loader.hasFailed())) {
                long age = startTime - loader.timestamp;
                // Example: start 10,000 and timestamp 4,000 give age 6,000, which exceeds a max of
                // 5,000, so STALE. A negative age, from a timestamp later than the start, is stale
                // too, and a max of 0 or less accepts any age.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    // Don't return a playlist that is too old.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;

                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the committed status so code outside the service can see progress, giving UNKNOWN when
     * nothing was stored; stored values come from status.name(), so valueOf maps them back to the
     * same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusFound = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            statusFound = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return statusFound;
    }

    /**
     * Shared start of PREFS_NAME and every ACTION_ and BROADCAST_ string; the EXTRA_ keys lack the
     * Radio87039 segment and don't begin with it.
     */
    public static String getPrefix() {
        return "com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is handled like a failed write: status
     * ERROR_SAVING and an error broadcast with the filename. Only a successful save sends the
     * SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader wrapping the playlist goes into the field, which onDestroy leaves
            // untouched while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The field must change before any broadcast, because sendErrorBroadcast and the not-loaded
     * intent read status.name() from it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus that follows sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast path can rely on this
        // being set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled unless a save is under way, so the
        // loader savePlaylist is using keeps its state.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default applies only when the extra is absent; newLoadIntent always sets 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename,null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // The expander may be left over from an earlier EXPAND in this instance, and if it
                // was cancelled this LOAD also reports CANCELLED_LOADING.
                if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename,null);
                } else if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static is set and AudioService notified before the broadcast goes out,
                    // so receivers can fetch the playlist with getLoadedPlaylist.
                    loadedPlaylist = playlist;
                    AudioService.onPlaylistLoaded(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Copied once into a local so the rest of this branch works on one playlist even if
            // the static is replaced meanwhile.
            final Playlist loadedPlaylist = Radio87039_PlaylistManager.loadedPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            final String loadedPlaylistId = loadedPlaylist.id;
            // All four array IDs must be supplied: the default 0 is no valid resource ID, and
            // getStringArray throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int description  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // True only for a non-empty filename with the flag set; a null filename passes the
            // first test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, loadedPlaylistId);
                return;
            } else if(loadedPlaylist == null) {
                playlist = null;
            } else {
                final Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    // The new playlist keeps the loaded playlist's id and title and takes its
                    // tracks from the four arrays.
                    expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                    if (expander == null) {
                        playlist = null;
                    } else {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(description);
                        final String[] trackTypes = resources.getStringArray(trackResId);
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after build because onStartCommand or onDestroy may cancel the builder while
            // tracks are being added.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, loadedPlaylistId);
            } else if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, loadedPlaylistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    Intent intent1 = new Intent();
                    intent1.setAction(BROADCAST_EXPANDED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one before the broadcast, so a
                    // later SAVE or getLoadedPlaylist sees it.
                    Radio87039_PlaylistManager.loadedPlaylist = playlist;
                    intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent1);
                }
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever the static holds; if nothing was loaded or expanded yet, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Sends status.name() as it is at send time, so callers set the status first; filename and id
     * are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, so they need only a context, not a
     * running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect at once instead of waiting behind the current job. super still queues the intent, and
     * onHandleIntent ignores it when its turn comes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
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
        return super.onStartCommand(intent, flags, startId);
    }
}
