/*
 * Runs playlist load, expand, save and cancel requests as queued intents on a background worker,
 * reporting each outcome by local broadcast and by a status also persisted in shared preferences.
 * A load reads a stored playlist, rejects it when too old, and makes it the static current
 * playlist; an expand builds a new one from four string-array resources under the current
 * playlist's id and name and can save it afterwards; a save writes the current playlist to a file.
 * Cancel intents are caught in onStartCommand on the main thread, which flags the running loader
 * or builder through volatile fields.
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
 * As an IntentService it queues each started intent, handles them one at a time on a single worker
 * thread, and stops itself once the queue is empty.
 */
public class Radio68785_PlaylistManager extends IntentService {
    /**
     * Request actions and the broadcasts sent back share this prefix, which getActionPrefix
     * returns to other classes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app377067.Radio68785.PlaylistManager.";
    private static final String PARAM_PREFIX = "com.mivorio.dev396765.app377067.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = PARAM_PREFIX + "FILENAME";
    /**
     * Maximum accepted file age in milliseconds; zero or below accepts any age, and an intent
     * without this extra gets one day in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE = PARAM_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PARAM_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = PARAM_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = PARAM_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PARAM_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PARAM_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE = PARAM_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so the playlist outlives each service instance; loads and expansions replace it,
     * saves write it, and setCurrentPlaylist and getCurrentPlaylist give other classes access.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status set by this instance, whose name broadcastError and the not-loaded broadcast
     * report; volatile because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the most recent load or save, kept so onStartCommand and onDestroy can mark it
     * cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent and never cleared, so afterwards every load or expand handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private final static String SHARED_PREF_NAME = "com.mivorio.dev396765.app377067.Radio68785.PlaylistManager";
    /**
     * Single preference key holding the status name, shared by storeStatus and readStatus.
     */
    private static final String KEY_PREFIX_STATUS = "STATUS";

    public Radio68785_PlaylistManager() {
        super("Radio68785_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check off, so any readable file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio68785_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /*
     * Loads the playlist from the given file. Returns null when the file is
     * older than maxAgeMillis (if maxAgeMillis is positive) or cannot be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The loader is kept in playlistStore before loading starts so a cancel can reach it
        // mid-load; a cancelled or failed load returns null without changing the status.
        Playlist result = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null)
            return result;
        try {
            // The time is taken before loading, so age is measured from when the request began
            // rather than when reading finished.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            /* nothing to return if loading was cancelled or stopped */
            if (playlistStore.isCancelled() || playlistStore.hasFailed())
                return result;
            long age = now - playlistStore.timestamp;
            // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms before now, age
            // exceeds the limit, so the status becomes STALE and null is returned; a timestamp
            // later than now gives a negative age, also stale unless maxAgeMillis is zero or
            // below.
            if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                result = playlistStore.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
            return result;
        } catch (FileNotFoundException e) {
            // A missing file maps to NOT_FOUND; this catch precedes the IOException one, which it
            // extends, so it is told apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the status persisted by setStatus from any context, so components outside the service
     * can poll it; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_PREFIX_STATUS))
                result = PlaylistStatus.valueOf(prefs.getString(KEY_PREFIX_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio68785_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expansion can end
     * with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Writes only when both a playlist and a non-empty filename are given; a null playlist, a null
     * or empty name, or an IOException all fall through to ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, keeping the in-memory field and the persisted value
     * read by readStatus in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_PREFIX_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is current before the next
                // step, such as a broadcast, runs.
                editor.commit();
            }
        }
    }

    /**
     * Sent for any failed or cancelled request; the status extra tells which, and the filename or
     * playlist id is added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish on destroy, while a load or expansion still pending
        // or running is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending()))
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread one intent at a time, so load, expand and save never overlap
        // within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before reading so isLoading reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                /* defaults to one day */
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A missing or empty filename fails at once as ERROR_LOADING without touching
                // storage.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel that arrives after
                    // the file was read still yields CANCELLED_LOADING and the loaded playlist is
                    // discarded.
                    if (cancelled || ((playlistStore != null) && (playlistStore.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist becomes current and the audio service is told
                            // before the loaded broadcast goes out, so receivers can already fetch
                            // it via getCurrentPlaylist.
                            currentPlaylist = newPlaylist;
                            AudioService.onPlaylistLoaded(newPlaylist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // A null result without cancellation carries the status loadPlaylist left,
                        // such as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist resultPlaylist = null;
                Resources resources = null;
                // Expansion needs a playlist already loaded and works from a local snapshot of the
                // static, so the build uses one playlist throughout.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String currentId = sourcePlaylist.id;
                // Each of the four ids must name a string array; they go to addTracks in this
                // order: files, titles, descriptions, track types.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag; an empty filename turns it off, while a missing one
                // reaches savePlaylist and ends as ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentId);
                    return;
                } else if ((sourcePlaylist != null) && ((resources = getResources()) != null)) {
                    // The builder is stored in playlistExpander before building so a cancel from
                    // the main thread can reach it during addTracks and build.
                    playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResourceId);
                        final String[] titles = resources.getStringArray(titlesResourceId);
                        final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        final String[] trackTypesString = resources.getStringArray(trackTypesResourceId);
                        resultPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypesString).build();
                    }
                }
                // A builder cancelled during the build overrides any playlist it returned.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentId);
                } else if (resultPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service hears of the expanded playlist before it replaces
                    // currentPlaylist and the expanded broadcast goes out.
                    AudioService.onPlaylistExpanded(resultPlaylist);
                    if (resultPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = resultPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the expanded broadcast on the same worker, so receivers
                    // get the expansion first and then the saved or error broadcast.
                    if (saveAfterExpanding)
                        savePlaylist(resultPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save always writes the static current playlist, whichever load or expansion
                // set it last.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* cancelling is handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so a
        // cancel reaches a load or expansion already running on the worker instead of waiting
        // behind it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            /* tell a running load or expansion to stop */
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // When the service is then destroyed, onDestroy repeats the cancellation for a
            // builder, or a loader outside a save, that is still pending or running.
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
