/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * CANCEL is caught earlier in onStartCommand on the main thread, where it flags the current loader
 * and builder. Each step stores a PlaylistStatus both in memory and in SharedPreferences under
 * "STATUS", so the static getters can read it from any context. Results go out as local broadcasts
 * carrying the filename, playlist id or status. The static currentPlaylist holds the last loaded
 * or expanded playlist; EXPAND and SAVE read it, so a LOAD or setCurrentPlaylist must come first.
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

public class Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast method depends on
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives a single service instance and is shared by every instance in the
     * process.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a CANCEL in onStartCommand; nothing in this class resets it.
     */
    private volatile boolean cancelled;
    /**
     * The in-memory copy of the persisted status; broadcastError and the not-loaded broadcast send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager() {
        super("Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist; without this
     * extra, onHandleIntent would default to 24 hours.
     */
    static Intent createLoadIntent(Context paramContext, String filename) {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.action.LOAD",
                null, paramContext, Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IO error. On cancel or
     * failure the status set by the caller is left in place.
     */
    private Playlist loadPlaylist(String paramString, long maxAgeMillis) {
        // A fresh loader for each call, stored in the field so a CANCEL can mark it cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.load(this, paramString);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Example: with maxAgeMillis 86,400,000 and a timestamp taken 90,000,000 ms before
                // now, the age is over the limit, so the status becomes STALE and null is
                // returned.
                long playlistAge = now - loader.timestamp;
                // A negative age (clock set back) also counts as stale.
                if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                Playlist playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored string is not an enum constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)  {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = paramContextWrapper
                .getSharedPreferences(
                        "com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager",
                        0);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * The shared prefix of the action and broadcast names used by this service, such as prefix +
     * "action.LOAD".
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename or a null playlist reports ERROR_SAVING without writing anything.
     * Otherwise the status moves from SAVING to SAVED or ERROR_SAVING, and a broadcast follows.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!((playlist == null) || (filename == null) || ("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            // While the status is SAVING, onDestroy leaves this loader alone, so a save in
            // progress is not cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The STATUS extra comes from the status field, so setStatus must run before this for the
     * broadcast to carry the right reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the persisted value in step; the static getters only see the persisted
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", this.status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sh = getSharedPreferences("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager", MODE_PRIVATE);
        if (sh != null) {
            SharedPreferences.Editor editor = sh.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both this check and isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus currentStatus = getStatus(paramContextWrapper);
        return currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus currentStatus = getStatus(paramContextWrapper);
        return currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels the loader only when no save is under way; the builder is cancelled regardless.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.action.LOAD"
                    .equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename still
                // moves LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME");
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the intent has no max-age
                // extra.
                long defaultMaxAgeMillis = 24 * 60 * 60 * 1000L;
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        defaultMaxAgeMillis);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load and wins over its result, so a cancelled
                // request reports CANCELLED_LOADING even when a playlist came back.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced before AudioService is told and before
                        // the broadcast, so receivers can read it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        AudioService.onPlaylistLoaded(playlist);
                        broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The status says why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                    // when the loader reported cancel or failure.
                    broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared playlist; with none loaded it fails at once
                // with ERROR_EXPANDING.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = sourcePlaylist.id;
                // These resource ids default to 0 when absent; getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers supply all
                // four.
                final int filesResId = intent.getIntExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID",
                        0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID",
                        0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        0);
                final String filename = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME");
                // An empty filename turns the save off; a null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
                final Playlist playlist;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    playlist = null;
                    return;
                } else if (sourcePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so a CANCEL can stop it; the tracks come from four
                        // parallel string arrays.
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // Checked after build, so a cancel during addTracks discards the result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // The expanded playlist replaces the shared one; the broadcast carries
                        // only its id.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Runs after the expanded broadcast, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever the shared playlist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else "com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.action.CANCEL"
                    .equals(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service; onDestroy then cancels any pending or running loader or
                // builder again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
