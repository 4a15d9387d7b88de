/*
 * Runs playlist work on a background IntentService queue: loading a playlist file with an age
 * check, expanding the current playlist from string-array resources, and saving it back to a file.
 * Each step records a PlaylistStatus both in memory and in SharedPreferences, so static helpers
 * can read progress from other components without binding to the service. Results go out as local
 * broadcasts carrying only a filename, a playlist id or a status name, while the playlist itself
 * sits in the static currentPlaylist field. Cancel requests are caught in onStartCommand on the
 * main thread and take effect through volatile fields the worker thread polls.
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

public class Radio68802_PlaylistManager extends IntentService {

    /**
     * Broadcast and action names are never used bare; every use prefixes them with
     * getActionPrefix().
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_CANCEL = "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Serves both as the SharedPreferences file name and, with a trailing dot, as the action
     * prefix.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app377067.Radio68802.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance and is what getCurrentPlaylist, EXPAND and
     * SAVE read; it holds the last playlist that was loaded or expanded.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load or save, so onDestroy and a cancel only reach the most recent loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status passed to setStatus, which the broadcasts report by name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio68802_PlaylistManager() {
        super("Radio68802_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built from this
     * intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Radio68802_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the last status of the playlist saved in the preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // With nothing stored yet the result is UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(KEY_STATUS)) {
            // The stored string must be a PlaylistStatus name; any other value makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an IOException;
     * the status stays LOADING in the cancelled and failed cases, because only the other outcomes
     * call setStatus.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the read, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                // The file is read in one go; cancellation is checked afterwards.
                playlistLoader.load(this, filename);

                // Only use the result if loading wasn't cancelled and didn't fail
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    result = null;
                    // Example: now 10000 and timestamp 4000 give an age of 6000; with
                    // maxAgeMillisecs 5000 the status becomes STALE and null is returned, while
                    // with 0 the age is ignored.
                    long playlistAgeMillisecs = now - playlistLoader.timestamp;

                    // Don't return any playlist at all if it's too old (or dated in the future)
                    if ((maxAgeMillisecs > 0)
                            && (
                            (playlistAgeMillisecs < 0)
                                    || (playlistAgeMillisecs > maxAgeMillisecs)
                    )
                            ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException extends IOException, so it has to be caught first to get
                // its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when the write throws, it
     * falls through to ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the shared field so that onDestroy sees a loader; it leaves the loader
            // alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;

            // The playlist is saved in one go; cancellation is checked afterwards.
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The filename may be null or empty here, and broadcastError then leaves out the filename
        // extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before the preference, so an error broadcast that follows reads the same
     * status that was stored.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(KEY_STATUS, newStatus);
    }

    /**
     * Carries the status name, which tells receivers which stage failed or was cancelled.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a getStatus call right after this returns the new value.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, not the field, so it works from any component without an
     * instance of this service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (
                (status == PlaylistStatus.LOADING) ||
                        (status == PlaylistStatus.EXPANDING)
        );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (
                (status == PlaylistStatus.SAVING) ||
                        (status == PlaylistStatus.EXPANDING)
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts depend on this; onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if ((playlistLoader.isPending()) || (playlistLoader.isRunning())) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null) {
            // The builder is cancelled whatever the status.
            if ((playlistBuilder.isPending()) || (playlistBuilder.isRunning())) playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
        // overlap one another.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + ACTION_LOAD).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the maximum age is 86400000 ms, which is one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) (1000 * 60 * 60 * 24));
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // Continue loading the playlist from the filename
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // If loading has been cancelled at any time during this process then report it
                    if ((cancelled)
                            || ((playlistLoader != null) && (playlistLoader.isCancelled()))
                            || ((playlistBuilder != null) && (playlistBuilder.isCancelled()))
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (playlist != null) {

                            // Keep the loaded playlist here and broadcast only its filename and id

                            if (playlist != null) {
                                Intent intentResult = new Intent();
                                intentResult.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                                intentResult.addCategory(Intent.CATEGORY_DEFAULT);

                                // Stored before AudioService is told and before the broadcast, so
                                // receivers can fetch it with getCurrentPlaylist.
                                currentPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);

                                intentResult.putExtra(EXTRA_FILENAME, filename);
                                intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentResult);
                            }
                        } else {
                            Intent intentResult = new Intent();
                            intentResult.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                            intentResult.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains why nothing was loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader reported failure.
                            intentResult.putExtra(EXTRA_STATUS, status.name());
                            intentResult.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentResult);
                            return;
                        }
                    }
                }

            } else if ((getActionPrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read into a local once, so the static field can be replaced later in this branch
                // without changing the source used for the build.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {

                    String playlistId = sourcePlaylist.id;

                    // Each resource id defaults to 0 when the extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is not requested when the filename is empty
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // Try and build the full playlist
                    Playlist playlist = null;
                    // A cancel that arrived before this intent started stops the expansion before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {

                            // The expanded playlist keeps the id and title of the source playlist.
                            playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistBuilder != null) {

                                // Load the arrays from resource files
                                String[] filesList = resources.getStringArray(filesResId);
                                String[] titlesList = resources.getStringArray(titlesResId);
                                String[] descriptionsList = resources.getStringArray(descriptionsResId);
                                String[] trackTypesList = resources.getStringArray(trackTypesResId);

                                // The four arrays are passed side by side in one call, with files,
                                // titles, descriptions and track types in that order.
                                playlist = playlistBuilder.addTracks(filesList, titlesList, descriptionsList, trackTypesList).build();
                            }
                        }
                    }
                    // If expanding has been cancelled at any time during this process then report it
                    if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist, before currentPlaylist
                            // is replaced by it.
                            AudioService.onPlaylistExpanded(playlist);

                            // Keep the expanded playlist here and broadcast only its id

                            if (playlist != null) {
                                Intent intentResult = new Intent();
                                intentResult.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                                intentResult.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the source as the current one, so
                                // a later SAVE writes the expanded version.
                                currentPlaylist = playlist;

                                intentResult.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(intentResult);
                            }

                            if (saveAfterExpanding) {
                                // savePlaylist sets SAVING and then SAVED or ERROR_SAVING and
                                // sends its own broadcast, so EXPANDED is no longer the stored
                                // status afterwards.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There was no current playlist to expand, so the error carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((getActionPrefix() + ACTION_SAVE).equals(action)) {
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, before the queued intents reach onHandleIntent().
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, so it can set the flags
            // while the worker is busy with an earlier intent; stopSelf then asks the service to
            // stop, which leads to onDestroy.
            if ((getActionPrefix() + ACTION_CANCEL).equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent, including a cancel, which then reaches
        // onHandleIntent and does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
