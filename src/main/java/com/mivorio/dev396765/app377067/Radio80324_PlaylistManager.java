/*
 * Runs playlist loading, expansion and saving on the worker thread of an IntentService, with the
 * action string of each queued intent choosing the work. Each step records a status twice: in a
 * volatile field, and synchronously in private SharedPreferences. Other components poll that
 * status through the static getStatus helpers, and each outcome goes out as a local broadcast
 * whose extras carry that status, the filename or the playlist id. A successful load or expansion
 * replaces the static current playlist, which EXPAND and SAVE then work on, so a load or
 * setCurrentPlaylist has to come first. CANCEL is handled in onStartCommand, ahead of the queue,
 * by flagging the service and cancelling the running loader or builder.
 */
package com.mivorio.dev396765.app377067;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev396765.app377067.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app377067.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio80324_PlaylistManager extends IntentService {

    /**
     * Written on the main thread by onStartCommand and read on the worker thread in
     * onHandleIntent, hence volatile. Nothing resets it, so after a CANCEL every later LOAD with a
     * filename handled by this instance ends as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last, for a load or a save, so the main-thread callbacks
     * onStartCommand and onDestroy can mark it cancelled.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistBuilder builder;
    /**
     * Mirror of the persisted status. broadcastError and the not-loaded broadcast read it, so
     * setStatus has to run before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it outlives a service instance. EXPAND and SAVE work on it, and LOAD and a
     * successful EXPAND replace it.
     */
    private static Playlist currentPlaylist;

    private static final String SHARED_PREFS_NAME = "com.mivorio.dev396765.app377067.Radio80324.PlaylistManager";
    private LocalBroadcastManager localBroadcastManager;

    public Radio80324_PlaylistManager() {
        super("Radio80324_PlaylistManager");
    }

    /**
     * Sets the maximum age to 0, which turns off the staleness check in loadPlaylist. An intent
     * without that extra gets a one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(final Context context, final String m3u) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio80324_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", m3u);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        PlaylistStatus status;

        loader = new PlaylistLoader();
        if (loader != null) {

            try {
                // Read before the load runs, so the age is measured from the start of the load
                // back to loader.timestamp.
                final long previous = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load throws nothing and sets no status here. It returns
                // null with the status the caller left, which on the LOAD path is LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long current = loader.timestamp;
                    // Example: previous 10,000, timestamp 4,000 and maxAge 5,000 give 6,000 >
                    // 5,000, so the status becomes STALE and null comes back. With maxAge 0 any
                    // age is accepted.
                    final long duration = previous - current;
                    // a negative age means the stored timestamp lies in the future
                    if (maxAge > 0L && (duration < 0L || duration > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                return playlist;
            } catch (final FileNotFoundException e) {
                // Only the exception paths reach the setStatus call below; the fresh and stale
                // paths have already returned.
                status = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }

        return playlist;
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Static, so other components can poll progress without binding to the service. With no
        // stored value the result is UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both the loading and the saving checks.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev396765.app377067.Radio80324.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void putStatus(final String key, final PlaylistStatus value) {
        // commit writes synchronously, so the stored status is in place before any broadcast that
        // follows a setStatus call.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING, as
     * does an IOException. The error broadcast then carries the filename, which may be null.
     */
    private void writePlaylist(final Playlist playlist, final String filename) {
        boolean saved;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL arriving now marks this saving loader.
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            saved = false;
            try {
                loader.save(this, filename);
                // SAVED is stored before the saved broadcast, so receivers that query getStatus
                // see it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        } else {
            saved = false;
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
        }
    }

    /**
     * Both copies change together: broadcasts read the field, and other components read the
     * preference.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastError(final String filename, final String playlistId) {
        Intent intent;

        intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Reads the field, so the caller's last setStatus decides which error code receivers get.
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent;
        intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is not marked cancelled here, so a save in progress is
        // left running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Resources r;
        Intent broadcast;
        String filename;

        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        // Each branch first stores its in-progress status, so getStatus reports LOADING, EXPANDING
        // or SAVING while the worker runs.
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME");
            // 1000 × 60 × 60 × 24 = 86,400,000 ms (one day), used only when the intent has no
            // max-age extra.
            final long maxAge = intent.getLongExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L*60L*60L*24L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, (String)null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);

                // builder is a field left from an earlier EXPAND, so an expansion cancelled in
                // this same instance also marks this load cancelled.
                if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, (String)null);
                } else if (playlist == null) {
                    broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                } else if (playlist != null) {
                    broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before AudioService and the receivers are told, so anything calling
                    // getCurrentPlaylist in response sees the new playlist.
                    currentPlaylist = playlist;
                    AudioService.onPlaylistLoaded(playlist);
                    broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            Playlist loadedPlaylist = null;

            // Snapshot of the static playlist. The expansion builds a new playlist with the same
            // id and name from four string-array resources named by the intent, whose ids default
            // to 0 when absent.
            final Playlist savePlaylist = currentPlaylist;
            if (savePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, (String) null);
            } else {
                loadedPlaylist = savePlaylist;
                final String id = loadedPlaylist.id;
                final int resId_files = intent.getIntExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", 0);
                final int resId_titles = intent.getIntExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int resId_descriptions = intent.getIntExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int resId_tracktypes = intent.getIntExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME");
                // A null filename still passes the empty-string test, so with the save flag set
                // writePlaylist receives null and reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A CANCEL that arrived before this point stops the expansion before any builder
                // is made.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null && (r = getResources()) != null) {
                    builder = new PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                    if (builder != null) {
                        final String[] files = r.getStringArray(resId_files);
                        final String[] titles = r.getStringArray(resId_titles);
                        final String[] descriptions = r.getStringArray(resId_descriptions);
                        final String[] tracktypes = r.getStringArray(resId_tracktypes);
                        playlist = builder.addTracks(files, titles, descriptions, tracktypes).build();
                    }
                }
                // A builder cancelled from onStartCommand wins over any playlist it returned.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String)null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which currentPlaylist also becomes.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving starts only after the EXPANDED broadcast, so receivers learn of the
                    // expansion even if the save then fails.
                    if (save) {
                        writePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, id);
                }
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // Saves the static playlist from an earlier load or expansion; writePlaylist stores
            // SAVING again itself.
            setStatus(PlaylistStatus.SAVING);
            writePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME"));
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
