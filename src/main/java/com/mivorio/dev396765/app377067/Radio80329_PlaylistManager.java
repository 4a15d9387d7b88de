/*
 * Runs playlist load, expand and save jobs one at a time on a background worker thread, driven by
 * action intents, and reports each outcome through local broadcasts. Each job records its progress
 * in a status kept both in a field and in private shared preferences, so other components can
 * query it through the static helpers without binding to the service. A successful load or expand
 * replaces the process-wide current playlist and notifies AudioService before its broadcast goes
 * out. Expansion works on whatever playlist is current, so a load normally comes first, and an
 * expansion can chain a save. Cancel requests take effect as soon as they arrive, before the queue
 * reaches them, by flagging the running loader or builder.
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

public class Radio80329_PlaylistManager extends IntentService{
    /**
     * Name of the private preferences file that holds the persisted status under the key STATUS;
     * readStatus and saveStatusPref must use the same name.
     */
    private static final String PREFS = "com.mivorio.dev396765.app377067.Radio80329.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.action.CANCEL";

    // Extras use a shorter prefix than actions and broadcasts (no "Radio80329." part)
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app377067.PlaylistManager.extra.";

    /**
     * In-memory copy of the last status set; broadcasts report this value, so it must be set
     * before any broadcast that describes an outcome.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread in
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Loader for the current load or, after savePlaylist, for the current save; kept in a field so
     * a cancel or onDestroy can mark it cancelled from another thread.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    /**
     * Builder for the current expansion, kept in a field for the same cross-thread cancellation.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Current playlist for the whole process; loads and expansions replace it, and expand and save
     * read from it.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio80329_PlaylistManager() {
        super("Radio80329_PlaylistManager");
    }

    /**
     * Base for broadcast action names; it is the preferences name plus a trailing dot, so a
     * success broadcast is named like ...PlaylistManager.broadcast.PLAYLIST_LOADED.
     */
    public static String getPrefix() {
        return "com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.";
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * however old it is; the larger default in onHandleIntent applies only to intents built
     * without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio80329_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * These helpers read the persisted value rather than the field, so they work from any
     * component with a context, and after the service stops they report the last status written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * Returns UNKNOWN when nothing is stored; a stored value is parsed with valueOf, so it must be
     * an exact constant name, which saveStatusPref provides by writing name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the parsed playlist only when the file loads and is fresh enough. On cancellation or
     * loader failure it returns null without touching the status, leaving LOADING for the caller
     * to handle; stale, missing and unreadable files each set their own status before null comes
     * back.
     */
    private Playlist loadPlaylist(String intentWithResultFilename, long maxAgeMillis) {
        fileHandler = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (fileHandler != null) {
            PlaylistStatus newStatus;
            try {
                // The clock is read before loading, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                fileHandler.load(this, intentWithResultFilename);
                if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                    return null;
                }
                long age = now - fileHandler.timestamp;
                // Only a positive max age enables the check, and a timestamp in the future gives a
                // negative age that also counts as stale. Example: max age 60000, file stamped
                // 90000 ms before now, age 90000 > 60000, so STALE.
                if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                    newStatus = PlaylistStatus.STALE;
                    setStatus(newStatus);
                    return null;
                }
                playlist = fileHandler.toPlaylist(this);
                newStatus = PlaylistStatus.FRESH;
                setStatus(newStatus);

                return playlist;
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the service's lifetime; every broadcast below is local to this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader in fileHandler is the one writing the file, so it is
        // left alone; otherwise a pending or running load is marked cancelled, and a pending or
        // running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && fileHandler != null &&
                (fileHandler.isPending() || fileHandler.isRunning())) {
            fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            PlaylistStatus newStatus;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, because loadPlaylist leaves
                    // the status alone when cancelled; the expander check also covers a builder
                    // still held from an earlier expansion in this service instance.
                    if (cancelled ||
                            (fileHandler != null && fileHandler.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        newStatus = PlaylistStatus.CANCELLED_LOADING;
                        setStatus(newStatus);
                        broadcastError(filename, null);
                    } else {
                        // The status sent here is whatever loadPlaylist set: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the loader reported failure.
                        if (playlist == null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            outIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                            outIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                            broadcastManager.sendBroadcast(outIntent);
                        } else {
                            if (playlist != null) {
                                Intent outIntent = new Intent();
                                outIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
                                outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before AudioService is told and
                                // before the broadcast, so receivers calling getCurrentPlaylist
                                // see the new one; FRESH was already set inside loadPlaylist.
                                sharedPlaylist = playlist;
                                AudioService.onPlaylistLoaded(playlist);
                                outIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                                outIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(outIntent);
                            }
                        }
                    }
                } else {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(newStatus);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion rebuilds the current shared playlist from four string-array resources
                // whose ids arrive in the intent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist newPlaylist = sharedPlaylist;
                if (newPlaylist != null) {
                    int titlesResId;
                    String id = newPlaylist.id;
                    // A missing id extra leaves 0, which is not a valid resource id, so callers
                    // must supply all four.
                    int fileResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // A null filename passes the empty check, so save can be true with no
                    // filename; savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before expansion started ends the job here, reporting
                    // the loaded playlist's id.
                    if (cancelled) {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(newStatus);
                        broadcastError((String) null, newPlaylist.id);
                        playlist = null;
                        return;
                    } else if (newPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expanded playlist keeps the id and title of the loaded one.
                            expander = new Playlist.PlaylistBuilder(newPlaylist.id, newPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(fileResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                Playlist.PlaylistBuilder builder = expander;

                                // The four arrays go to the builder together; how they are paired
                                // into tracks is decided by addTracks.
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // Cancellation is checked before the result, so a cancelled build reports
                    // CANCELLED_EXPANDING even if a playlist came back.
                    if (expander != null && expander.isCancelled()) {
                        newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                        setStatus(newStatus);
                        broadcastError((String) null, id);
                    } else if (playlist != null) {
                        newStatus = PlaylistStatus.EXPANDED;
                        setStatus(newStatus);
                        // EXPANDED is set and AudioService notified before the shared playlist is
                        // replaced and the broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            outIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                        // A chained save runs on the same worker thread and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        newStatus = PlaylistStatus.ERROR_EXPANDING;
                        setStatus(newStatus);
                        broadcastError((String) null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    newStatus = PlaylistStatus.ERROR_EXPANDING;
                    setStatus(newStatus);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Saves whatever is current; a null playlist or filename ends in ERROR_SAVING.
                Playlist playlistToSave = sharedPlaylist;
                savePlaylist(playlistToSave, filename);
            } else {
                // Cancel intents still reach this queue through super.onStartCommand but need no
                // work here, since onStartCommand already acted on them.
                boolean equals = ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent would only see it
            // after the running job finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy and its
                // own cancellation of the loader and builder.
                stopSelf();
            }
        }
        // The super call still queues every intent, cancel intents included.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Input is checked before SAVING is set; invalid input or an IOException falls through to
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus newStatus;

        if (playlist != null && filename != null && !"".equals(filename)) {
            newStatus = PlaylistStatus.SAVING;
            setStatus(newStatus);
            // A loader wrapping the playlist does the writing; storing it in fileHandler lets a
            // cancel reach it, while onDestroy skips it during SAVING.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, filename);
                newStatus = PlaylistStatus.SAVED;
                setStatus(newStatus);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        newStatus = PlaylistStatus.ERROR_SAVING;
        setStatus(newStatus);
        broadcastError(filename, (String) null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Always save to prefs
        saveStatusPref("STATUS", newStatus);
    }

    private void saveStatusPref(String key, PlaylistStatus valueToSet) {
        SharedPreferences statusPrefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
            if (statusPrefsEditor != null) {
                // Save to prefs
                statusPrefsEditor.putString(key, valueToSet.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and a receiver calling readStatus sees it.
                statusPrefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent outIntent = new Intent();
        outIntent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        outIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);

        broadcastManager.sendBroadcast(outIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent outIntent = new Intent();
        outIntent.setAction(getPrefix() + "broadcast.ERROR");
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers set the failure status first; filename and
        // playlist id are added only when non-null, so receivers must allow for either being
        // absent.
        outIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            outIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            outIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(outIntent);
    }
}
