/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each request arrives as an intent that
 * onHandleIntent dispatches by action to loadPlaylist, expandPlaylist or savePlaylist, which do
 * the work through Playlist.PlaylistLoader and Playlist.PlaylistBuilder. Those helpers sit in
 * volatile fields so onStartCommand and onDestroy, on the main thread, can cancel them mid-run.
 * Progress is written through setStatus into SharedPreferences so other components can poll it
 * with the static readers, and the last loaded or expanded playlist is kept in a static field
 * shared with callers and handed to AudioService.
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

public class Radio80328_PlaylistManager extends IntentService {

    /**
     * Intent actions this service accepts; CANCEL is acted on in onStartCommand, the rest in
     * onHandleIntent.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts sent back to receivers, one per outcome.
     */
    private static final String BROADCAST_LOADED =
            "com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED =
            "com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =
            "com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =
            "com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys used both on incoming request intents and on outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS =
            "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";
    /**
     * SharedPreferences file holding the status; getPrefsName exposes it with a trailing dot
     * appended.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev396765.app377067.Radio80328.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the stored status; volatile because onDestroy reads it on the main thread while the
     * worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read by the worker; nothing resets it, so it
     * stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and every save, so after a save it refers to the saving loader, not
     * the last loading one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so the playlist outlives this service instance and is what expand and save requests
     * operate on.
     */
    private static Playlist currentPlaylist;

    public Radio80328_PlaylistManager() {
        super("Radio80328_PlaylistManager");
    }

    /**
     * Max age 0 makes loadPlaylist accept the file however old it is, because a non-positive limit
     * skips the age check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio80328_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no fresh playlist results: cancelled or failed load, stale file,
     * missing file or I/O error. Example: maxAgeMillis 86400000 and a file timestamp 90000000 ms
     * old gives STALE and null. A cancelled or failed loader sets no status here, leaving LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Time is taken before the load, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        long ageInMillis = now - loader.timestamp;

                        // A negative age, meaning a timestamp later than now, counts as stale
                        // unless the limit is zero or less.
                        if ((maxAgeMillis <= 0L) || ((ageInMillis >= 0L) && (ageInMillis <= maxAgeMillis))) {
                            playlist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, since savePlaylist reuses the loader field for
        // the write and marking it cancelled would target the save.
        if ((status != PlaylistStatus.SAVING)) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The builder is cancelled whatever the status, stopping an unfinished expansion.
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    // Cancel requests take effect here at once instead of waiting in the work queue
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // Cancellation happens here on the main thread, so it reaches a loader or builder that
            // the worker is busy with right now.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // The intent is still passed to super below, so it is also queued, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit defaults to 86400000 ms, one day; createLoadIntent
                // always supplies 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS,
                        86400000L);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading just as a cancel arrived is discarded. The builder can be left over
                    // from an earlier expand in the same instance.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || (builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        broadcastSuccess(filename, loadedPlaylist);
                    } else {
                        // The not-loaded broadcast carries the status, which here is STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed
                        // without throwing.
                        broadcastBad(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a successful load or
                // setCurrentPlaylist must come first.
                Playlist original = getCurrentPlaylist();

                if (original != null) {
                    String originalName = original.id;

                    // A missing resource id extra arrives as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set still reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    final Playlist expandedPlaylist;
                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(original, filesResId, titlesResId, descriptionsResId, typesResId);
                    }

                    // Catches a cancel that arrived while the builder was running; no expanded
                    // broadcast is sent then.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalName);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before receivers get the broadcast;
                        // broadcastExpanded also replaces the static current playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            broadcastExpanded(expandedPlaylist);
                        }

                        // The save runs right after on this worker thread, so the status moves
                        // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or missing filename is turned into ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Storing the builder in the field before use lets a cancel from onStartCommand or onDestroy
     * reach it. The four string arrays are passed side by side to addTracks in the order files,
     * titles, descriptions, types.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
                                    int descriptionsResId, int typesResId) {
        Playlist expandedPlaylist = null;
        final Resources resources = getResources();

        if (resources != null) {
            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

            if (builder != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypesStrings = resources.getStringArray(typesResId);


                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypesStrings).build();
            }
        }

        return expandedPlaylist;
    }

    /**
     * Wraps the playlist in a new loader for writing and stores it in the loader field, replacing
     * any loader left from an earlier load. Only an IOException from the write is caught and
     * reported.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {

                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The only place status changes, so the field and the stored preference always move together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, this.status);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio80328_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy loading because expansion replaces the current playlist.
     */
    static boolean isBusyLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as busy saving too, because an expand request may save straight afterwards.
     */
    static boolean isBusySaving(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so by the time setStatus returns, a readStatus call from any
     * component sees the new value.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The static playlist is set and AudioService informed before the broadcast goes out, so
     * receivers calling getCurrentPlaylist get the new one.
     */
    private void broadcastSuccess(String filename, Playlist playlist) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        AudioService.onPlaylistLoaded(playlist);
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Unlike the loaded broadcast, this one carries the status name so receivers can tell why
     * nothing loaded.
     */
    private void broadcastBad(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BROADCAST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(expandedIntent);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either
     * being absent; the status name is always included.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
