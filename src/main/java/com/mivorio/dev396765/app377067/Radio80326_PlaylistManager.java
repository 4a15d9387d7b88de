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
 * A service that loads, expands and saves playlists on a background thread.
 * <p/>
 * Results are reported through local broadcasts.
 * <p/>
 * Note: intents are handled by this class on a single background thread, and will be queued while
 * that thread is busy. However, the <code>action.CANCEL</code> action is a special case that sets a
 * flag so that the current request can be stopped as soon as possible. The status will show
 * {@link PlaylistStatus#CANCELLED_LOADING} or {@link PlaylistStatus#CANCELLED_EXPANDING}
 * accordingly.
 */
public class Radio80326_PlaylistManager extends IntentService {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in int arithmetic; it is used
     * only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_FILE_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Ends with a dot so names can be appended directly; it is the root for actions, broadcasts
     * and the preference file name.
     */
    private static final String PREFIX = "com.mivorio.dev396765.app377067.Radio80326.PlaylistManager.";

    /**
     * Extra keys use this separate prefix rather than PREFIX, so getKeyPrefix does not describe
     * them.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app377067.PlaylistManager.extra.";

    private static final String ACTION_PREFIX = PREFIX + "action.";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Extra containing an <code>int</code> resource id of the default filenames
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    /**
     * Extra containing an <code>int</code> resource id of the default titles
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    /**
     * Extra containing an <code>int</code> resource id of the default descriptions
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Drops PREFIX's trailing dot, so the preference file is named
     * "...Radio80326.PlaylistManager".
     */
    private static final String PREF_NAME = PREFIX.substring(0, PREFIX.length() - 1);

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance in the process; load and expand write it,
     * while expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the prefix shared by actions and broadcasts, trailing dot included.
     */
    static public String getKeyPrefix() {
        return PREFIX;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Create the intent and add extras to load the playlist
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio80326_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
        // maxAge > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns true if the current status is {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so the answer reflects the last state written even after the
        // service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the current status is {@link PlaylistStatus#LOADING} or
     * {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isLoading(ContextWrapper context) {
        // Uses the persisted value, so callers on any thread see what the worker last committed.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return Radio80326_PlaylistManager.currentPlaylist;
    }

    static boolean isSaving(ContextWrapper context) {
        // True if the stored status is SAVING or EXPANDING
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // If the key was never written the result stays UNKNOWN. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String key = PREF_STATUS;
            if (prefs.contains(key)) {
                String name = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio80326_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * In-memory copy of the persisted status; volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Shared between the worker and the main-thread cancel paths. It is replaced on every load and
     * every save, so a cancel reaches whichever of the two is current.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Set only by the expand branch; later loads also check its cancelled flag.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    private LocalBroadcastManager broadcaster;

    /**
     * Set only in onStartCommand; nothing in this class clears it for the life of the service
     * instance.
     */
    private volatile boolean cancelled;

    public Radio80326_PlaylistManager() {
        super("Radio80326_PlaylistManager");
    }

    /**
     * Carries the current status name so receivers can tell a cancel from a failure. Filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        String action = BROADCAST_PLAYLIST_SAVED;
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns null when the load is cancelled, the loader reports failure, the file is stale, or
     * an exception is caught. On a reported failure no status is set here, so the caller's LOADING
     * stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus nextStatus = null;
            try {
                // Captured before the load so the time spent reading does not count toward the
                // file's age.
                final long now = System.currentTimeMillis();
                // Try to load the file
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.hasFailed()) {
                        // Create the new playlist (maybe)

                        long fileAge = now - playlistLoader.timestamp;
                        // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives
                        // fileAge 90,000,000 > maxAge, so the file is stale. A negative age,
                        // meaning a timestamp in the future, is also stale.
                        boolean tooOld = maxAge > 0 && (fileAge < 0 || fileAge > maxAge);
                        if (tooOld) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = playlistLoader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status and no stack trace.
                nextStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                nextStatus = PlaylistStatus.ERROR_LOADING;
            }
            // nextStatus is set only in the catch blocks, so a successful path keeps the status it
            // set itself.
            if (nextStatus != null) {
                setStatus(nextStatus);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any onHandleIntent call, which needs it for
        // broadcasting.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loading or expanding in progress.
     */
    @Override
    public void onDestroy() {
        // While saving, the loader is left alone because playlistLoader then holds the saver
        // created in savePlaylist.
        if (!(status == PlaylistStatus.SAVING)) {
            // Cancel loading unless saving
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    // Cancels the loader by writing its state directly; the expander is cancelled
                    // through its cancel method below.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_FILE_AGE_MILLISECS);
                Intent nextIntent = null;
                Playlist playlist = null;
                // A null or empty filename skips loading and reports ERROR_LOADING instead.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked first, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back. A cancelled expander left
                    // over from an earlier expand also counts.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled()
                            || playlistExpander != null && playlistExpander.isCancelled()) {
                        // Cancelled by the user
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Tell listeners the playlist was not loaded
                        String broadcastAction = BROADCAST_PLAYLIST_NOT_LOADED;
                        // The status extra lets receivers tell NOT_FOUND, STALE, ERROR_LOADING or
                        // a still-LOADING status apart.
                        nextIntent = new Intent();
                        nextIntent.setAction(broadcastAction);
                        nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        nextIntent.putExtra(EXTRA_STATUS, status.name());
                        nextIntent.putExtra(EXTRA_FILENAME, filename);
                    } else {
                        // If successful, broadcast the loaded playlist
                        String broadcastAction = BROADCAST_PLAYLIST_LOADED;

                        // Create an intent with the id of the loaded playlist
                        nextIntent = new Intent();
                        // The status remains FRESH, as set in loadPlaylist.
                        nextIntent.setAction(broadcastAction);
                        nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Make the playlist available to other classes in this
                        // process
                        setCurrentPlaylist(playlist);
                        // We might be available to play it now
                        AudioService.onPlaylistLoaded(playlist);
                        // The playlist is stored before the broadcast is sent, so receivers can
                        // fetch it with getCurrentPlaylist.
                        nextIntent.putExtra(EXTRA_FILENAME, filename);
                        nextIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                if (nextIntent != null) {
                    broadcaster.sendBroadcast(nextIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Intent nextIntent = null;
                // Expanding works on the stored playlist, so a prior successful load or
                // setCurrentPlaylist call is required.
                Playlist inputPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (inputPlaylist != null) {
                    playlistId = inputPlaylist.id;
                    Playlist playlist = null;
                    // A missing extra yields 0, which is not a valid resource id; getStringArray
                    // then throws Resources.NotFoundException, which is not caught here.
                    final int defaultFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int defaultTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int defaultDescriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int defaultTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so shouldSave can be true with
                    // no filename; savePlaylist then reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before building starts ends the request without
                    // touching the stored playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistBuilder(inputPlaylist.id,
                                    inputPlaylist.title);
                            if (playlistExpander != null) {
                                final String[] filenames = res.getStringArray(defaultFilesResId);
                                final String[] titles = res.getStringArray(defaultTitlesResId);
                                final String[] descriptions = res
                                        .getStringArray(defaultDescriptionsResId);
                                final String[] trackTypes = res
                                        .getStringArray(defaultTrackTypesResId);

                                // All four arrays go to the builder, which is seeded with the
                                // input playlist's id and title.
                                playlist = playlistExpander.addTracks(filenames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // The expander's own cancel flag wins over the result, as in the load branch.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Cancelled by the user while expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // AudioService is told before the new playlist replaces currentPlaylist
                        // and before the broadcast goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        // We might be available to play it now
                        AudioService.onPlaylistExpanded(playlist);
                        // If successful, broadcast the expanded playlist
                        String broadcastAction = BROADCAST_PLAYLIST_EXPANDED;
                        nextIntent = new Intent();
                        nextIntent.setAction(broadcastAction);
                        nextIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Make the playlist available to other classes in this
                        // process
                        setCurrentPlaylist(playlist);
                        nextIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    }

                    if (nextIntent != null) {
                        broadcaster.sendBroadcast(nextIntent);
                        // nextIntent is non-null only on success, so a save follows only a
                        // successful expand. The status then moves from EXPANDED to SAVING, then
                        // to SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // No stored playlist, so the error broadcast carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Write the playlist to a file
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently stored; a null one ends in ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so the cancel
            // can reach a request the worker is already running.
            if (ACTION_CANCEL.equals(action)) {
                // Handle the cancel now
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy and its own cancel
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Saves the playlist to a file.
     * 
     * @param playlist
     *            the playlist to be saved
     * @param filename
     *            the name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Any failed guard or caught IOException falls through to the ERROR_SAVING report at the
        // end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            PlaylistStatus nextState;
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so a later cancel or onDestroy sees the saver
            // rather than an earlier loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                nextState = PlaylistStatus.SAVED;
                setStatus(nextState);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes both the field and the preference, so static helpers called from other components see
     * the same state.
     */
    private void setStatus(PlaylistStatus nextState) {
        status = nextState;
        writeStatusPref(PREF_STATUS, status);
    }

    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit is synchronous, so the status is on disk before the next broadcast is
                // sent.
                editor.commit();
            }
        }
    }

}
