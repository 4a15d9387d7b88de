/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every state change goes through setStatus, which
 * keeps the in-memory status and a SharedPreferences copy in step, so other components can poll it
 * through the static readStatus helpers. A successful load or expand is cached in the static
 * lastPlaylist. A later expand or save works from that cache, so those actions depend on an
 * earlier load, expand or setLastPlaylist call. Cancel intents are acted on in onStartCommand on
 * the main thread, which flags the running loader or expander before the worker sees the intent.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio68790_PlaylistManager extends IntentService {

    /**
     * onHandleIntent matches these with equals, so an intent with any other action, or with no
     * action, does nothing there.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.action.CANCEL";

    /**
     * Keys for request extras; EXTRA_FILENAME is also reused on outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process that registered with
     * that manager get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * EXTRA_STATUS carries PlaylistStatus.name() of the status field at send time;
     * EXTRA_PLAYLIST_ID carries the playlist's id.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * SharedPreferences file that holds the single STATUS_KEY entry written by saveStatusPref.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app377067.Radio68790.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Mirrors the last value given to setStatus; broadcasts read this field, not the preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true in this class, so once a cancel arrives, every later load and expand
     * handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with callers of getLastPlaylist
     * and setLastPlaylist.
     */
    private static Playlist lastPlaylist;

    public Radio68790_PlaylistManager() {
        // IntentService uses this name to label its worker thread.
        super("Radio68790_PlaylistManager");
    }

    /**
     * Adds a trailing period, whereas readStatus and saveStatusPref open PREFS_NAME without it.
     */
    public static String getPrefsName() {
        return PREFS_NAME+".";
    }

    /**
     * Returns UNKNOWN when no status has been written yet; saveStatusPref stores name(), so
     * valueOf maps it back, while any other stored text would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = null;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                value = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return value;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding;

        PlaylistStatus status = readStatus(context);

        // Reads the preference rather than the field, so it works from any component without a
        // service instance.
        isExpanding = ((status == PlaylistStatus.EXPANDING) ? true : false);

        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;

        PlaylistStatus status = readStatus(context);

        // || binds tighter than ?:, so this is just the OR of the two tests; for example SAVING
        // gives false here and true in isSavingOrExpanding.
        isLoadingOrExpanding = ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) ? true : false);

        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;

        PlaylistStatus status = readStatus(context);

        isSavingOrExpanding = ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) ? true : false);

        return isSavingOrExpanding;
    }

    /**
     * Builds a load request that skips the age check; an intent without EXTRA_MAX_AGE_MILLISECS
     * would instead get the 86400000 ms (24 hour) default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename ) {
        Intent loadIntent = null;

        loadIntent = new Intent(ACTION_LOAD, null, context, Radio68790_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);  // a max age of zero disables the age check

        return loadIntent;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any onStartCommand or onHandleIntent call, so every broadcast helper can
        // rely on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while the worker is still inside a load or expand. While
     * status is SAVING, the loader field holds the save wrapper, so it is left untouched and only
     * a load loader is flagged CANCELLED.
     */
    @Override
    public void onDestroy() {

        // ask the loader to stop, if it is still running
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // ask the expander to stop, if it is still running
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        // call superclass
        super.onDestroy();
    }

    /**
     * Called on the single worker thread, one intent at a time, in the order the intents were
     * started.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // set external status
                setStatus(PlaylistStatus.LOADING);

                // obtain intent parameters
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; createLoadIntent always
                // supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null name leaves the filename extra out of the error broadcast, while an empty
                // one is sent as is.
                if (filename == null || "".equals(filename)) {  // misconstructed Intent
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {    // intent properly constructed so try to load the playlist
                    Playlist nextPlaylist = null;

                    // this attempts to load the playlist
                    // if successful -> returns the new playlist and sets status to FRESH
                    // if not successful -> returns null, sets status to NOT_FOUND, ERROR_LOADING or STALE
                    nextPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // handle a cancellation
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // set external status
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Cancellation wins even when a playlist was loaded: the playlist is then
                        // dropped, not cached or announced. Any of three flags triggers it: the
                        // cancelled field, the loader, or an expander left over from an earlier
                        // expand request.
                        broadcastError(filename, null);
                    } else {
                        if (nextPlaylist != null) { // playlist was successfully loaded
                            // publish the new playlist, if it was found
                            if (nextPlaylist != null) {
                                // broadcast the successful event
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // cache the playlist
                                lastPlaylist = nextPlaylist;
                                // lastPlaylist is assigned before the audio service is told and
                                // before the broadcast goes out, so receivers that call
                                // getLastPlaylist see this playlist.
                                AudioService.onPlaylistLoaded(nextPlaylist);

                                // add additional info to the Intent
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, nextPlaylist.id);

                                // broadcast the event
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {    // load didn't work
                            // broadcast a basic error
                            Intent broadcast = new Intent();
                            // EXTRA_STATUS tells receivers why the load produced nothing: STALE,
                            // NOT_FOUND or ERROR_LOADING from loadPlaylist, or still LOADING when
                            // the loader failed without throwing, since loadPlaylist then sets no
                            // status.
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // add additional info
                            broadcast.putExtra(Radio68790_PlaylistManager.EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            // broadcast the event
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // set external status
                setStatus(PlaylistStatus.EXPANDING);

                // Stays null when there is no cached playlist, so the error broadcast then carries
                // no playlist id.
                String errorAssetId = null;

                // retrieve cached playlist
                Playlist currentPlaylist = lastPlaylist;

                if (currentPlaylist != null) {
                    // make a note of the current playlist id, in case there are no results
                    errorAssetId = currentPlaylist.id;

                    // capture intent parameters
                    final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each resource id defaults to 0 when missing; getStringArray cannot resolve 0
                    // and throws Resources.NotFoundException, so callers must supply all four ids.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save. A null filename keeps the extra's value,
                    // and savePlaylist then rejects it; for example, null with save true gives
                    // EXPANDED followed by ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(expandedFileName)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // try to expand the playlist
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived earlier stops here, before any resources are read, and
                    // the method returns without creating an expander.
                    if (cancelled) {
                        errorAssetId = currentPlaylist.id;

                        // set external status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorAssetId);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources allRes = getResources();
                        if (allRes != null) {
                            // Stored in the field before building, so onStartCommand or onDestroy
                            // can call cancel() while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                // load the file/title/description/track types resources
                                String[] fileNames = allRes.getStringArray(fileNamesResId);
                                String[] titles = allRes.getStringArray(titlesResId);
                                String[] descriptions = allRes.getStringArray(descriptionsResId);
                                String[] trackTypes = allRes.getStringArray(trackTypesResId);

                                // set all tracks
                                expandedPlaylist = expander
                                        .addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // handle a cancellation
                    if ((expander != null) && expander.isCancelled()) {
                        // set external status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Checked after build, so a cancel during building discards the result
                        // even if build returned a playlist.
                        errorAssetId = currentPlaylist.id;
                        broadcastError(null, errorAssetId);
                    } else if (expandedPlaylist != null) {
                        // set external status
                        setStatus(PlaylistStatus.EXPANDED);

                        // notify the audio service
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // publish the new playlist, if it was expanded
                        if (expandedPlaylist != null) {
                            // broadcast the successful event
                            Intent broadcast = new Intent();
                            // Unlike the load broadcast, this carries only the playlist id and no
                            // filename.
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // cache the playlist
                            lastPlaylist = expandedPlaylist;

                            // add additional info to the Intent
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            // broadcast the event
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // save the playlist, if requested
                        if (saveAfterExpanding) {
                            // Runs in this same worker call after the broadcast, so status moves
                            // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, expandedFileName);
                        }
                    } else {    // expansion didn't work
                        // set external status
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, errorAssetId);
                    }
                } else {
                    // With no cached playlist there is nothing to expand, so this reports
                    // ERROR_EXPANDING with neither a filename nor an id.
                    errorAssetId = null;

                    // set external status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, errorAssetId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; if lastPlaylist is null, or the name is
                // null or empty, it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String expandedFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(lastPlaylist, expandedFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each start request arrives and before IntentService queues it, so
     * a cancel reaches a busy loader or expander without waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set first so the worker sees the flag even if neither a loader nor an expander
                // exists yet.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stop the IntentService
                stopSelf();
            }
        }

        // Every intent, cancel included, is still handed on, so IntentService gets to queue it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the status field when sending, so every caller sets the failure status first; a null
     * filename or id simply leaves that extra out.
     */
    private void broadcastError(String filename, String assetId) {
        // broadcast a basic error
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // add additional info
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename!=null) { broadcast.putExtra(EXTRA_FILENAME, filename); }
        if (assetId!=null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, assetId); }

        // broadcast the event
        broadcastManager.sendBroadcast(broadcast);
   }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist nextPlaylist = null;

        // set up the loader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            // try to perform the load operation
            try {
                // do the load in this thread
                final long checkTime = System.currentTimeMillis();
                // checkTime is taken before load, so age is measured from the start of the load,
                // not its end.
                loader.load(this, filename);

                // only return a playlist if the load was neither cancelled nor failed
                if (! (loader.isCancelled() || loader.hasFailed())) {
                    final long age = checkTime - loader.timestamp;
                    // Example: a maxAge of 86400000 and a timestamp 3600000 ms before checkTime
                    // give an age of 3600000, so FRESH. A timestamp after checkTime gives a
                    // negative age and STALE, unless maxAge is 0 or less, which accepts any age.
                    if ((maxAgeMillisecs <= 0l) || (age >= 0 && age <= maxAgeMillisecs)) {
                        // Converted only after the age check passes, so a stale file yields no
                        // Playlist object.
                        nextPlaylist = loader.toPlaylist(this);

                        // update external status
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // set external status
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // set external status
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to map a missing file to NOT_FOUND instead of ERROR_LOADING.
                e.printStackTrace();

                // set external status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // return the new playlist, if it was loaded
        return nextPlaylist;
    }

    /**
     * Replaces the loader field with one that wraps the playlist; because status is SAVING,
     * onDestroy then leaves it alone. A null playlist, a null or empty name, or an IOException
     * from save all end in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            // try to perform the save operation
            try {
                // do the save in this thread
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returns so that the shared error tail below runs only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // set external status
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates memory and preferences together, so the service's own broadcasts and the static
     * readers agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS_KEY, newStatus);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = null;
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = null;
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, and each caller runs on the worker thread, so the
                // preference is on disk before the matching broadcast is sent.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        // broadcast the successful event
        Intent broadcast = new Intent();
        // Sent only after save returned without throwing and status became SAVED.
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // add additional info to the Intent
        broadcast.putExtra(EXTRA_FILENAME, filename);

        // broadcast the event
        broadcastManager.sendBroadcast(broadcast);
    }
}
