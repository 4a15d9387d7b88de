/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: a load reads a file into a Playlist, an expand rebuilds the current playlist from
 * string-array resources, and a save writes it to a file. The latest result is kept in the static
 * currentPlaylist, which is shared across instances. Each status change goes to the volatile
 * status field and to private SharedPreferences, so the static isLoading, isExpanding and isSaving
 * checks work with no running instance. Cancel intents are caught in onStartCommand, ahead of the
 * queue.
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

public class Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and BROADCAST_ name begins with the string that getActionPrefix returns, while
     * the extras and the preferences name use other strings.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFS_NAME = "com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Because this is static, a playlist loaded or expanded by one service instance stays readable
     * through getCurrentPlaylist after that instance is destroyed, for as long as the process
     * lives.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread and both reads and writes them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager() {
        super("Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, while an intent that lacks
     * this extra gets the one-day default from onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist or null. STALE, NOT_FOUND and ERROR_LOADING are recorded here, a
     * non-null result is marked FRESH, and a cancelled or failed loader leaves the status as it
     * was.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // The new loader is stored in the field before load starts, so a cancel from
        // onStartCommand or onDestroy can reach it while it is reading.
        this.loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader newLoader = this.loader;
        Playlist playlist = null;
        if (newLoader != null) {
            PlaylistStatus failure;
            try {
                // The clock is read before the file is loaded, so the time spent reading does not
                // add to the computed age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // If timestamp is one hour before now, age is 3600000 ms and passes a one-day
                    // limit of 86400000 ms.
                    long age = currentTimeMillis - this.loader.timestamp;
                    // A limit of 0 or less skips the check; a negative age, meaning timestamp is
                    // later than now, counts as stale.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * Reads the persisted status so that any component with a context can query it, and returns
     * UNKNOWN when nothing is stored. saveStatus stores the enum's name(), which valueOf maps back
     * to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Returns the common leading part of every ACTION_ and BROADCAST_ constant above.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty file name, goes straight to ERROR_SAVING with an error
     * broadcast. On success the status becomes SAVED and a saved broadcast carries the file name,
     * while an IOException is printed and also ends in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a loader stored in the field lets onDestroy see it, and
            // onDestroy leaves the loader running while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, (String) null);
    }

    /**
     * Updates the in-memory status first, because sendError and the not-loaded broadcast read that
     * field, and then persists it for the static queries.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus(KEY_STATUS, playlistStatus);
    }

    private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * When either the preferences or the editor is null, the status is silently not persisted and
     * only the in-memory field changes.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra is whatever setStatus last stored, so callers set the error status before
     * calling this. The file name and playlist id are added only when they are non-null.
     */
    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both isLoading and isSaving count EXPANDING, so during an expand all three checks report
     * true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This is set before any intent is handled, because every send path depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destroy, a loader that is still pending or running is marked cancelled unless a save
        // is in progress, so a save can finish. An active builder is cancelled either way.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so a bad request passes
                // through LOADING before it reaches ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to 86400000 ms, which is one day.
                // createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(fileName, (String) null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked before the result, so a cancelled request reports
                // CANCELLED_LOADING even when loadPlaylist returned a playlist.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(fileName, (String) null);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The static playlist is updated before AudioService and the broadcast
                    // receivers hear of it, so either can fetch it through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    AudioService.onPlaylistLoaded(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
                // A null result gets PLAYLIST_NOT_LOADED, carrying the status that loadPlaylist
                // left, such as STALE or NOT_FOUND.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from the last loaded or expanded playlist. If there is none, it
                // fails at once, with neither a file name nor an id in the error.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError((String) null, (String) null);
                    return;
                }
                String playlistId = source.id;
                boolean saveAfterExpanding = false;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs both the flag and a file name other than the empty
                // string. A null name still sets the flag, and savePlaylist then reports
                // ERROR_SAVING.
                if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                Playlist playlist;
                // A cancel that arrived before this point stops the expand before any resources
                // are read.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError((String) null, source.id);
                    playlist = null;
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The rebuilt playlist keeps the source's id and name, and the four string
                        // arrays supply its tracks.
                        this.builder = new Playlist.PlaylistBuilder(source.id, source.name);
                        if (this.builder != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder newBuilder = this.builder;
                            playlist = newBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // The builder can be cancelled from the main thread during the build, and in that
                // case its result is dropped.
                if (this.builder != null && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError((String) null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the static current one after AudioService has
                    // it but before the broadcast is sent.
                    currentPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    // The expanded broadcast goes out before any save, so listeners learn of the
                    // expand even if the save then fails.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError((String) null, playlistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the inputs are checked, and savePlaylist replaces it
                // with ERROR_SAVING if the current playlist or the file name is missing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            // ACTION_CANCEL is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, i, i2);
    }
}
