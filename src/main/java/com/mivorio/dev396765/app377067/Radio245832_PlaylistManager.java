/*
 * Runs playlist loading, expanding and saving as a background service that handles one request at
 * a time on a worker thread and reports each result through local broadcasts. A load reads a file
 * through Playlist.PlaylistLoader and can reject it by age. An expand rebuilds the current
 * playlist with tracks from four string-array resources through Playlist.PlaylistBuilder, and a
 * save writes the current playlist to a file. Results go into a static field shared across service
 * instances and are handed to AudioService. Every status change is stored both in a field and in
 * private SharedPreferences, so static helpers can report progress without a live service
 * instance.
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

public class Radio245832_PlaylistManager extends IntentService {

    /**
     * Static so the loaded or expanded playlist outlives this IntentService instance, which the
     * platform destroys once its queue is empty; the static accessors read and replace it from
     * elsewhere.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Holds either the loader of a load or the one wrapping a playlist for a save; onDestroy
     * checks status to tell these uses apart.
     */
    private volatile Playlist.PlaylistLoader loader;

    private LocalBroadcastManager localBroadcastManager;

    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
     * send this field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio245832_PlaylistManager() {
        super("Radio245832_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which makes loadPlaylist skip the age check, so intents built here
     * accept a file of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio245832_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, stale file or error. Only a successful read sets FRESH;
     * onHandleIntent updates AudioService after its cancel check.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, fileName);

                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }

                // Age is measured from the moment the load began. With start 10,000, timestamp
                // 4,000 and maxAge 5,000, the age is 6,000, which exceeds 5,000 and gives STALE; a
                // timestamp later than start gives a negative age, which is also STALE.
                long ageInMilliSecs = start - loader.timestamp;
                // A maxAge of 0 or less turns the staleness check off.
                if (maxAge > 0L) {
                    if (ageInMilliSecs < 0L || ageInMilliSecs > maxAge) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                result = loader.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored text always comes from
     * saveStatus writing an enum name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }


    private static final String ACTION_LOAD = "com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); used only when a load intent carries no
     * max-age extra, and widened to long by getLongExtra.
     */
    private static final int DEFAULT_MAX_AGE_MILLIS = 86400000;
    private static final String PREFS_NAME = "com.mivorio.dev396765.app377067.Radio245832.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Reads the persisted status rather than the field, so it works from any component without a
     * running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading too, because an expand also produces a new playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread because onHandleIntent works through intents
        // one after another, so a queued cancel would only run after the job it should stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marks the loader's state directly; loadPlaylist and onHandleIntent later see
                    // this through isCancelled().
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, so it reaches onHandleIntent, where the
        // cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Attempt to cancel any loading still running
        if (status != PlaylistStatus.SAVING) {
            // A save also stores its loader in this field, so while status is SAVING the loader is
            // left alone and the write is allowed to finish.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel any building still running.
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast then carries no filename extra.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // The cancel check comes before the null check on the result, so a load
                    // cancelled from onStartCommand broadcasts CANCELLED_LOADING instead of the
                    // not-loaded event.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before AudioService is notified and
                            // before receivers get the loaded broadcast, so both see the new value
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            AudioService.onPlaylistLoaded(playlist);

                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is the one loadPlaylist last set, such as STALE or
                        // NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(broadcast);

                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // An expand adds tracks to whatever playlist is currently shared; with none loaded
                // it ends with ERROR_EXPANDING and no playlist id.
                Playlist oldPlaylist = Radio245832_PlaylistManager.currentPlaylist;

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = oldPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing; the sender must
                    // supply all four ids, because getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A save follows only when the boolean extra is true and the filename is not
                    // the empty string. A missing filename (null) passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(intent.getStringExtra(EXTRA_FILENAME))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the old playlist's id and name, and its title
                            // is copied from the old playlist below, so receivers can match the
                            // expanded playlist to the one it replaces.
                            builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (builder != null) {
                                final String[] fileNames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.title = oldPlaylist.title;
                                // Can be interrupted by builder.cancel() from onStartCommand or
                                // onDestroy; the isCancelled check that follows catches that.
                                playlist = builder.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder's own cancel flag is checked first, so a build stopped partway
                    // is never installed even if build() returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the expanded playlist;
                        // currentPlaylist is replaced only after this call.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // Runs on the same worker thread after the expanded broadcast, so
                            // status moves from EXPANDED to SAVING to SAVED or ERROR_SAVING within
                            // one request.
                            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the shared playlist; when none has been loaded, savePlaylist ends with
                // ERROR_SAVING.
                savePlaylist(Radio245832_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand
            }
        }
    }

    /**
     * Updates the field and the stored preference together; every change in status goes through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Validates the input before building a loader, so an invalid request never replaces the
        // loader field.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field rather than a local, so onDestroy can inspect it and
            // leaves it running while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                // Wierd - just abandon the save
                return;
            }
            try {
                loader.save(this, fileName);
                // SAVED is set only after save returns without an IOException, and the saved
                // broadcast follows it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void saveStatus(String key, PlaylistStatus value) {
        // The preferences file and mode match readStatus, so the static queries read what is
        // written here.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously; this runs on the worker thread, so the next
                // readStatus call in another component sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the current status, which tells receivers which step failed or was cancelled.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        // The filename and playlist id extras are added only when known, so receivers must handle
        // either one being absent.
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent only after a successful write; it always includes the filename the playlist was written
     * to.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
