/*
 * Runs playlist jobs one intent at a time on an IntentService worker thread: it loads a playlist
 * file and checks its age, expands the current playlist from string-array resources, and saves
 * playlists to a file. Outcomes go out as in-process local broadcasts. The current playlist sits
 * in a static field; LOAD and EXPAND replace it, and EXPAND and SAVE read it. Each step records
 * its status in a volatile field and persists it in private SharedPreferences, so other components
 * can query it through readStatus and the is* helpers. A CANCEL intent is caught on the main
 * thread in onStartCommand, which sets flags that the worker checks after loading or building.
 */
package com.mivorio.dev396765.app377067;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio80327_PlaylistManager extends IntentService {

    /**
     * Written by the worker thread and read by onDestroy on the main thread, hence volatile. Its
     * name is sent as EXTRA_STATUS in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared. Every later LOAD handled by this instance, and
     * every EXPAND with a current playlist, therefore reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Delivers broadcasts only to receivers inside this app's process. It is assigned in onCreate,
     * before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * The most recent loader, replaced on each load and each save. The main thread can mark it
     * CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The builder from the last EXPAND. It is kept in a field so onStartCommand and onDestroy can
     * cancel it, and the LOAD cancellation check also consults it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private final static String KEY_STATUS = "STATUS";

    private final static String ACTION_BASE = "com.mivorio.dev396765.app377067.Radio80327.PlaylistManager.";
    /**
     * Extras use a different prefix from actions and broadcasts.
     */
    private final static String EXTRA_BASE = "com.mivorio.dev396765.app377067.PlaylistManager.";
    /**
     * Private preferences file in which only the status is stored, under KEY_STATUS.
     */
    private final static String PREFS_NAME = "com.mivorio.dev396765.app377067.Radio80327.PlaylistManager";

    /**
     * Static, so it outlives a single service instance for as long as the process lives.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Playlist Manager actions
     */

    public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Playlist Manager extra parameters
     */
    
    public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

    /**
     * Playlist Manager broadcasts
     */

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    public Radio80327_PlaylistManager() {
        super("Radio80327_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Otherwise a running loader is marked cancelled so
        // the worker's later checks see it.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each branch sets status before broadcasting, because broadcastError and the not-loaded
     * broadcast send whatever status is current at that moment.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to one day; zero or a negative value turns off the
                // age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, so a CANCEL that arrived during the load overrides the
                // result even when a playlist was produced.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {

                        // Send broadcast.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save updated playlist
                        currentPlaylist = playlist;
                        // The static field is set before AudioService is told, so
                        // getCurrentPlaylist already returns the new list during that call.
                        AudioService.onPlaylistLoaded(playlist);

                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached when loadPlaylist returned null without a cancellation. Status is
                    // then STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
                    // failed without throwing.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // This local shadows the static field, which is why the store further down
                // qualifies the field with the class name.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {

                    String playlistId = currentPlaylist.id;

                    // Absent ids default to 0, and Resources.getStringArray throws
                    // NotFoundException for an id it cannot find.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    
                    boolean saveAfterExpanding = false;
                    // Only an empty string turns saving off. A null filename still reads the flag,
                    // and savePlaylist then rejects the null with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A fresh builder is made for each expand, seeded with the current
                            // list's id and title; the tracks it adds come from the four resource
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.shuffleMode = currentPlaylist.shuffleMode;
                                builder.repeatMode = currentPlaylist.repeatMode;
                                // Shuffle and repeat carry over from the current list into the
                                // expanded one.
                                playlist = builder
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancel from the main thread during the build is seen here, and any list
                    // already built is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Called with the expanded list; the static field is replaced
                        // with the expanded list just below.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (playlist != null) {

                            // Broadcast playlist expanded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save updated playlist
                            Radio80327_PlaylistManager.currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast and after the static field is
                        // replaced, and it sends its own SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist to expand, the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds; if it holds nothing,
                // savePlaylist reports ERROR_SAVING.
                Playlist list = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(list, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work already
     * running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which applies its own cancellation of
                // the loader and builder.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a list only when the load ends neither cancelled nor failed and the file is fresh
     * enough. Every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist list = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist.PlaylistLoader l = loader;
            
            try {
                long desiredTime = System.currentTimeMillis();
                long modifiedTime = 0L;
                
                l.load(this, filename);
                modifiedTime = l.timestamp;
                if (!l.isCancelled() && !l.hasFailed()) {
                    long ageMillis = desiredTime - modifiedTime;
                    // With the one-day default, a timestamp two hours before now gives ageMillis
                    // 7,200,000, which is within 86,400,000, so the result is FRESH. A timestamp
                    // later than now makes ageMillis negative, which counts as STALE unless
                    // maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        list = l.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other I/O failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * A null list, a null or empty filename, or an IOException ends in ERROR_SAVING plus an error
     * broadcast. Success returns early after SAVED.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced while status is SAVING, so onDestroy leaves this save
            // running.
            loader = new Playlist.PlaylistLoader(list);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is persisted at once, so readStatus in other components sees the same
     * value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the stored status is in
                // place before the next broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Either identifier is added only when it is non-null; EXTRA_STATUS is added in every case.
     */
    private void broadcastError(String filename,
            String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the prefix shared by every action and broadcast name built from ACTION_BASE.
     */
    public static String getPrefix() {
        return ACTION_BASE;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored. A stored string that names no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist list) {
        currentPlaylist = list;
    }

    /**
     * Counts EXPANDING as loading too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Radio80327_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = Radio80327_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio80327_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Sets max age to 0, so the file is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(Radio80327_PlaylistManager.ACTION_LOAD).setClass(context, Radio80327_PlaylistManager.class);
        intent.putExtra(Radio80327_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio80327_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
