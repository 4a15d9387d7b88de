/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread, with
 * the intent action choosing the branch in onHandleIntent. Each step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so other components can poll it through the static
 * readStatus helpers. Outcomes go out as local broadcasts that carry the status name, filename or
 * playlist id. The playlist produced by load or expand is kept in a static field and handed to
 * AudioService. Expand builds on that stored playlist, so a load must succeed first, and save
 * writes whatever playlist is stored.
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

public class Radio68789_PlaylistManager extends IntentService {
    /**
     * Prefix of every broadcast action name below; getPackagePrefix exposes it so receivers can
     * match those actions.
     */
    private static final String keyPrefix = "com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.";

    public static String getPackagePrefix() { return keyPrefix; }

    /**
     * Name of the private SharedPreferences file that holds the persisted status under keyStatus.
     */
    private static final String prefsName = "com.mivorio.dev396765.app377067.Radio68789.PlaylistManager";
    private static final String keyStatus = "STATUS"; // Locally stored status

    public static final String actionLoad = "com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.action.LOAD";
    public static final String actionExpand = "com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.action.EXPAND";
    public static final String actionSave = "com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.action.SAVE";
    public static final String actionCancel = "com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.action.CANCEL";

    // Intent extras: Action LOAD
    public static final String extraFilename = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
    public static final String extraMaxAge = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; used only when a LOAD intent carries no extraMaxAge.
     */
    private static final long maxAgeDefault = 1000 * 60 * 60 * 24; // 1 Day

    // Intent extras: Action EXPAND
    public static final String extraFilesId = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
    public static final String extraTitlesId = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
    public static final String extraDescriptionsId = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String extraTrackTypesId = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String extraSaveAfterExpanding = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Intent extras: Broadcasts
    public static final String extraStatus = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";
    public static final String extraPlaylistId = "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";

    // Intent actions: Broadcast
    public static final String broadcastError = keyPrefix + "broadcast.ERROR";
    public static final String broadcastPlaylistNotLoaded = keyPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String broadcastPlaylistLoaded = keyPrefix + "broadcast.PLAYLIST_LOADED";
    public static final String broadcastPlaylistExpanded = keyPrefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String broadcastPlaylistSaved = keyPrefix + "broadcast.PLAYLIST_SAVED";

    /**
     * Static, so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; later EXPAND and SAVE requests read it from here.
     */
    private static Playlist loadedPlaylist;
    static Playlist getLoadedPlaylist() {return loadedPlaylist;}
    static void setLoadedPlaylist(Playlist newPlaylist) { loadedPlaylist = newPlaylist; }

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Updates the field and the stored copy together; broadcastError reads the field, so callers
     * set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(keyStatus, newStatus);
    }

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while the
     * worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * commit() writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
        if(sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if(editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(prefsName, MODE_PRIVATE);
        if(sp != null && sp.contains(keyStatus)) {
            String statusString = sp.getString(keyStatus, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Set only by a CANCEL intent and cleared nowhere in this class, so it stays set for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    public Radio68789_PlaylistManager() {
        super("Radio68789_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches a loader or
     * expander that is still running. The CANCEL intent is still queued by super, but
     * onHandleIntent has no branch for it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(actionCancel.equals(action)) {
                cancelled = true;

                if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null) expander.cancel();

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * The loader is not cancelled while status is SAVING, so a save in progress is left to finish;
     * an expander that is pending or running is cancelled.
     */
    @Override public void onDestroy() {
        if(status != PlaylistStatus.SAVING && loader != null &&
                loader.isRunning())
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Called on the worker thread, one queued intent at a time, so the load, expand and save
     * branches never overlap within one instance.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (actionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extraFilename);
                final long maxAge = intent.getLongExtra(extraMaxAge, maxAgeDefault);
                // A missing or empty filename ends the load at once with ERROR_LOADING; the error
                // broadcast then carries no filename extra when it is null.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, so a cancel overrides whatever status
                // loadPlaylist set, and any playlist it produced is discarded.
                if(cancelled || (loader != null && loader.isCancelled()) ||
                        expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The playlist is stored and passed to AudioService before the broadcast is sent,
                // so a receiver that calls getLoadedPlaylist sees the new one.
                if(loadedPlaylist != null) {
                    if(loadedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(broadcastPlaylistLoaded);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setLoadedPlaylist(loadedPlaylist);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                        i.putExtra(Radio68789_PlaylistManager.extraFilename, filename);
                        i.putExtra(Radio68789_PlaylistManager.extraPlaylistId, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING when the loader reports failure without throwing.
                    Intent i = new Intent();
                    i.setAction(broadcastPlaylistNotLoaded);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(extraStatus, status.name());
                    i.putExtra(extraFilename, filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
            else if(actionExpand.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist basePl = getLoadedPlaylist();
                String playlistId = null;
                if(basePl != null) {
                    playlistId = basePl.id;

                    // Resource ids of four string arrays, passed as extras; 0 is the default when
                    // an extra is absent.
                    final int filesId = intent.getIntExtra(extraFilesId, 0);
                    final int titlesId = intent.getIntExtra(extraTitlesId, 0);
                    final int descsId = intent.getIntExtra(extraDescriptionsId, 0);
                    final int trackTypesId = intent.getIntExtra(extraTrackTypesId, 0);
                    final String saveFileName = intent.getStringExtra(extraFilename);
                    // Needs the extra set to true and a filename other than ""; a null filename
                    // passes this test but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(saveFileName) &&
                            intent.getBooleanExtra(extraSaveAfterExpanding, false);

                    // A cancel that arrived before this request ran stops it before any resources
                    // are read.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePl.id);
                        return;
                    }
                    else if(basePl != null) {
                        Resources r = getResources();
                        if(r != null) {
                            // Assigned to the field before addTracks and build run, so a CANCEL
                            // handled on the main thread can reach the builder mid-build.
                            expander = new Playlist.PlaylistBuilder(basePl.id, basePl.name);
                            if(expander != null) {
                                String[] files = r.getStringArray(filesId);
                                String[] titles = r.getStringArray(titlesId);
                                String[] descriptions = r.getStringArray(descsId);
                                String[] trackTypes = r.getStringArray(trackTypesId);
                                Playlist.PlaylistBuilder builder = expander;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }}}
                    // A builder cancelled during the build gives CANCELLED_EXPANDING; otherwise a
                    // null result means ERROR_EXPANDING.
                    if(expander == null|| !expander.isCancelled()) {
                        if(expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, basePl.id);
                        }
                        else {
                            // Order: status, AudioService, store and broadcast, then an optional
                            // save of the same expanded playlist under saveFileName.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if(expandedPlaylist != null) {
                                Intent i = new Intent();
                                i.setAction(broadcastPlaylistExpanded);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                setLoadedPlaylist(expandedPlaylist);
                                i.putExtra(extraPlaylistId, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(i);
                            }
                            if(saveAfter)
                                savePlaylist(expandedPlaylist, saveFileName);
                        }} else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePl.id);
                    }
                }
                else
                {
                    // No loaded playlist to expand, so playlistId is still null and the broadcast
                    // carries no id extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }}
            else if(actionSave.equals(action)) {
                // Saves the playlist currently held in the static field, which may come from
                // either a load or an expand.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(extraFilename);
                savePlaylist(getLoadedPlaylist(), filename);
            }
        }
    }

    /**
     * The timestamp is read before loading, so the age is measured from the start of the request.
     * Example: maxAge 86,400,000 with a stored timestamp two days old gives an age of about
     * 172,800,000, which is above maxAge, so the result is STALE and null. A maxAge of 0 or less
     * skips the age check, and a timestamp in the future (negative age) also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if(maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }}
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }}

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it replaces
     * the loader field with one wrapping the playlist, and onDestroy leaves that loader alone
     * while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else if(filename != null) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename); }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }}}

    /**
     * Sent only after save returns without an IOException; carries the filename but no playlist
     * id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(broadcastPlaylistSaved);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(extraFilename, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Reads the status field for extraStatus, so the caller's setStatus must come first; null
     * filename or playlistId values are left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(broadcastError);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(extraStatus, status.name());
        if(filename != null) i.putExtra(extraFilename, filename);
        if(playlistId != null) i.putExtra(extraPlaylistId, playlistId);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Sets maxAge to 0, which disables the age check in loadPlaylist, so a stored playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context c, String playlistFilename) {
        Intent intent = new Intent(actionLoad, null, c,
                Radio68789_PlaylistManager.class);
        intent.putExtra(Radio68789_PlaylistManager.extraFilename, playlistFilename);
        intent.putExtra(Radio68789_PlaylistManager.extraMaxAge, 0L);
        return intent;
    }

}
