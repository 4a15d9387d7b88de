/*
 * Runs on an IntentService worker thread to load, expand and save a playlist, one queued intent at
 * a time. Each step's status goes into a private SharedPreferences file, and each result goes out
 * as a local broadcast. LOAD reads a saved file through a PlaylistLoader. EXPAND builds a new
 * playlist that has the loaded playlist's id and title plus tracks from four string-array
 * resources. SAVE writes the loaded playlist to a file. The loaded playlist lives in a static
 * field, so EXPAND and SAVE need an earlier LOAD or setLoadedPlaylist. CANCEL is caught in
 * onStartCommand on the main thread and flags the work that is running.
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

public class Radio68794_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives one service instance while the process lives and is shared with other
     * classes through getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load or save and read by onStartCommand on the main thread, so a CANCEL
     * can reach the object doing the work.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND in
     * the same instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Max age 0 makes loadPlaylist accept a saved file of any age. Without that extra,
     * onHandleIntent would default to 86400000 ms.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.action.LOAD", null, context,
                Radio68794_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Radio68794_PlaylistManager() {
        super("Radio68794_PlaylistManager");
    }

    /**
     * Returns a playlist only on the FRESH path. Staleness, a missing file, an IOException, or a
     * loader that reports cancelled or failed all return null. In those last two cases the status
     * stays as the caller left it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageMillis = now - playlistStore.timestamp;
                    // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give
                    // age 90000000, which is over the limit, so STALE. A negative age from a
                    // future timestamp is also STALE.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Saved playlist is older than allowed (or dated in the future)
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Null or empty input fails at once with ERROR_SAVING and an error broadcast. Otherwise the
     * status moves SAVING, then SAVED or ERROR_SAVING, and a matching broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field rather than a local so onDestroy can see that a saving loader
        // exists.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        // broadcastManager is assigned in onCreate, which runs before any intent is handled.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persisting each change lets other components read it through the static readStatus without a
     * reference to this service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // The preferences file name is the prefix without its trailing dot. readStatus builds the
        // same name, and the two must stay in step.
        SharedPreferences managerPrefs = getSharedPreferences(getPlaylistManagerPrefix().substring(0,
                getPlaylistManagerPrefix().length() - 1), Context.MODE_PRIVATE);
        if (managerPrefs != null) {
            SharedPreferences.Editor editor = managerPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread and returns only when the write
                // is done.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Enum valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences managerPrefs = context.getSharedPreferences(
                getPlaylistManagerPrefix().substring(0, getPlaylistManagerPrefix().length() - 1), Context.MODE_PRIVATE);
        if (managerPrefs != null && managerPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(managerPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while the worker is in the LOAD step or the EXPAND step.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPAND can end in a save, so it counts alongside SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Ends with a dot so action names can be appended directly, as in "broadcast.ERROR".
     */
    public static String getPlaylistManagerPrefix() {
        return "com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                // Requests the service stop, which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // When the status is SAVING, the loader is not marked cancelled, so the save can finish.
        // An expansion is cancelled either way.
        if (status != PlaylistStatus.SAVING) { // A save in progress is left to finish
            if (playlistStore != null) { // Cancel unfinished loader work
                if (playlistStore.isRunning() || playlistStore.isPending())
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null) { // Cancel any unfinished playlist expansion
            if (playlistBuilder.isRunning() || playlistBuilder.isPending())
                playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME");
            // When the extra is absent, files older than one day (86400000 ms) are treated as
            // stale.
            final long maxAgeMillisecs = intent.getLongExtra(
                    "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading, so a CANCEL that arrives during the load throws away a
            // playlist that was already read. A builder left from an earlier EXPAND in this
            // instance also counts.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // there is a playlist so broadcast its id
                if (playlist != null) {
                    final Intent bintent = new Intent();
                    bintent.setAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist is stored before the broadcast, so a receiver that calls
                    // getLoadedPlaylist sees the new one.
                    setLoadedPlaylist(playlist);
                    AudioService.onPlaylistLoaded(playlist);
                    bintent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
                    bintent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(bintent);
                }
            } else {
                // no playlist, so broadcast that none was loaded
                final Intent bintent = new Intent();
                bintent.setAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
                // or LOADING when the loader failed without throwing.
                bintent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS", status.name());
                bintent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(bintent);
            }
        } else if ("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = getLoadedPlaylist();
            if (playlist == null) { // no playlist to expand so fail
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String sourcePlaylistId = playlist.id;
            // All four resource ids must be supplied. A missing one stays 0, which is not a valid
            // resource id, and getStringArray then throws Resources.NotFoundException.
            final int filesResId = intent.getIntExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra(
                    "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int types = intent.getIntExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME");
            // Example: SAVE_AFTER_EXPANDING true with filename "" gives false. With a null
            // filename it gives true, and savePlaylist then rejects the null with ERROR_SAVING.
            final boolean keepExpandedTracks = (!"".equals(filename) && intent.getBooleanExtra(
                    "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources r = getResources();
                if (r != null) {
                    // Stored in the field so onStartCommand and onDestroy can cancel the build
                    // while addTracks runs.
                    playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    if (playlistBuilder != null) {
                        final String[] files = r.getStringArray(filesResId);
                        final String[] titles = r.getStringArray(titlesResId);
                        final String[] descriptions = r.getStringArray(descriptionsResId);
                        final String[] trackTypes = r.getStringArray(types);
                        expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after building, so a cancel during the build discards any result. The error
            // broadcast uses the id saved before the build.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }
            if (expandedPlaylist != null) {
                // Set before the optional save, so a saving run moves EXPANDED, then SAVING, then
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                final Intent bintent = new Intent();
                if (expandedPlaylist != null) {
                    bintent.setAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the loaded one, so a later SAVE or EXPAND
                    // works on it.
                    setLoadedPlaylist(expandedPlaylist);
                    bintent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    broadcastManager.sendBroadcast(bintent);
                }
                if (keepExpandedTracks)
                    savePlaylist(expandedPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
            }
        } else if ("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again itself, or ERROR_SAVING if no playlist is loaded or
            // the filename is null or empty.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getLoadedPlaylist(),
                    intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME"));
        } else if ("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.action.CANCEL".equals(action)) {
            // Handled in onStartCommand
        }
    }
}
