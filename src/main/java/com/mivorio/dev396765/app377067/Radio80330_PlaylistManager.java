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
 * Loads, expands and saves playlists in the background via an IntentService.
 * Progress and results are reported through local broadcasts and a persisted status.
 */
public class Radio80330_PlaylistManager extends IntentService {
    
        
    /**
     * These are volatile because onStartCommand and onDestroy cancel them on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Actions and broadcasts share this prefix, so one Intent filter built on getActionPrefix()
     * matches all of them. Extras use EXTRAPREFIX, which lacks the Radio80330 segment.
     */
    private static final String ACTIONPREFIX = "com.mivorio.dev396765.app377067.Radio80330.PlaylistManager.";    
    private static final String EXTRAPREFIX = "com.mivorio.dev396765.app377067.PlaylistManager.extra.";
    private static final String PREFERENCESNAME  =  "com.mivorio.dev396765.app377067.Radio80330.PlaylistManager";
    private static final String ACTION_LOAD      =  ACTIONPREFIX + "action.LOAD";
    private static final String ACTION_EXPAND    =  ACTIONPREFIX + "action.EXPAND";
    private static final String ACTION_SAVE      =  ACTIONPREFIX + "action.SAVE";
    private static final String ACTION_CANCEL    =  ACTIONPREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED
                 =  ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";   
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
                =  ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";       
    private static final String BROADCAST_PLAYLIST_EXPANDED
                =  ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";   
    private static final String BROADCAST_PLAYLIST_SAVED 
                =  ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR         
                =  ACTIONPREFIX + "broadcast.ERROR";
    private static final String STATUSKEY     =  "STATUS";
    private static final String EXTRA_STATUS       =  EXTRAPREFIX + "STATUS";  
    private static final String EXTRA_FILENAME     =  EXTRAPREFIX + "FILENAME";  
    private static final String EXTRA_MAX_AGE_MILLISECS =  EXTRAPREFIX + "MAX_AGE_MILLISECS";     
    private static final String EXTRA_PLAYLIST_ID  =  EXTRAPREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =  EXTRAPREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRAPREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAPREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAPREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAPREFIX + "SAVE_AFTER_EXPANDING";
    
        
    /**
     * Mirrors the persisted status. broadcastError reads this field into EXTRA_STATUS, so
     * setStatus must run before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, never cleared. A new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance between requests. The expand and save actions
     * read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Returns an Intent that requests the Playlist Manager to load a playlist file. 
     * The max age is set to 0, so the file is used regardless of its age.
     * 
     * @param context The context.
     * @param filename The file to load.
     */
    static Intent createLoadIntent (Context context, String filename) {
        // The explicit component means only this service receives the intent.
        Intent result = new Intent(ACTION_LOAD, null, context, Radio80330_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check, because loadPlaylist only checks age when the max age is > 0.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    
    /**
     * The prefix used for all actions. You can use this to create an Intent filter
     * for all Playlist Manager actions.
     */
    public static String getActionPrefix() {
        return ACTIONPREFIX;
    }

    
    /**
     * Sets the current playlist. The expand action builds its playlist from this one.
     *  
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns the persisted status of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences (PREFERENCESNAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains (STATUSKEY)) {
                String statusText = prefs.getString(STATUSKEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for text that is not a PlaylistStatus
                // name. setStatus writes this key only with name().
                result = PlaylistStatus.valueOf(statusText);
            }
        }
        return result;
    }
        
    /**
     * Returns the current playlist, which is the one last loaded, expanded or set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }  
        
    
    /**
     * Returns true if this manager is currently Expanding a playlist.
     * @param context The context
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if this manager is currently loading or expanding a playlist.
     * @param context The context
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        // EXPANDING counts as both loading and saving, because an expand can end with a save.
        return stat == PlaylistStatus.LOADING
            || stat == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns true if this manager is currently saving or expanding a playlist.
     * @param context The context
     */
    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus stat = readStatus(context);
        return stat == PlaylistStatus.SAVING
            || stat == PlaylistStatus.EXPANDING;
    }

    
    public Radio80330_PlaylistManager() {
        // The worker thread name. IntentService handles queued intents one at a time, in arrival
        // order.
        super("Radio80330_PlaylistManager");
    }

    @Override
    public void onCreate() {
        
        // create the broadcast manager
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
    }


    // Runs on the worker thread
    @Override
    protected void onHandleIntent(Intent intent) {
        
        Playlist playlist = null;
        
        if (intent != null) {
           final String action = intent.getAction();
           if (ACTION_LOAD.equals(action)) {
              setStatus (PlaylistStatus.LOADING);
        
               // resolve file and check max age
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // If the extra is absent, the max age defaults to 24*60*60*1000 = 86,400,000 ms,
               // one day. createLoadIntent always passes 0.
               final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long)(24*60*60*1000));
               // A missing or empty filename fails before any file access, and the broadcast
               // carries ERROR_LOADING.
               if ((filename == null) || "".equals(filename)) {
                   setStatus(PlaylistStatus.ERROR_LOADING);
                   broadcastError(filename, null /* no playlist Id */);
                   return;
               }
               playlist = loadPlaylist(filename, maxAgeMilliSecs);
               // Any cancel flag (service, loader or builder) reports CANCELLED_LOADING, even if a
               // playlist was already read.
               if (!(cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled()))) {
                   if (playlist != null) {
                       if (playlist != null) {
                           // broadcast the Playlist Loaded message
                           Intent broadcast = new Intent();
                           broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                           broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                           // currentPlaylist is replaced only by a successful, uncancelled load.
                           currentPlaylist = playlist;
                           AudioService.onPlaylistLoaded(playlist);
                           broadcast.putExtra(EXTRA_FILENAME, filename);
                           broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                           broadcastManager.sendBroadcast(broadcast);
                       }
                   } else {
                       // broadcast the Playlist Not Loaded message
                       Intent broadcast = new Intent();
                       broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                       broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                       // The status tells receivers why: NOT_FOUND, STALE, ERROR_LOADING, or
                       // LOADING when the loader failed without throwing.
                       broadcast.putExtra(EXTRA_STATUS, status.name());
                       broadcast.putExtra(EXTRA_FILENAME, filename);
                       broadcastManager.sendBroadcast(broadcast);
                   }
               } else {
                   // cancelled
                   setStatus(PlaylistStatus.CANCELLED_LOADING);
                   broadcastError(filename, null /* no playlist Id */);
               }
       
           } else if (ACTION_EXPAND.equals(action)) {
              setStatus (PlaylistStatus.EXPANDING);
       
               // Expand always works from the static current playlist, set by a load or by
               // setCurrentPlaylist. If it is null, expand ends with ERROR_EXPANDING.
               final Playlist sourcePlaylist = Radio80330_PlaylistManager.currentPlaylist;
               if (sourcePlaylist == null) {
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null /* no filename */, null /* no playlist Id */);
                   return;
               }
               // Kept so that errors raised after building still name the source playlist.
               String playlistId = sourcePlaylist.id;

               // get values from input
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename turns saving off. A missing filename leaves saving on, and
               // savePlaylist then reports ERROR_SAVING.
               final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
       
               // build the playlist
               if (cancelled) {
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   broadcastError(null /* no filename */, sourcePlaylist.id);
                   return;
               } else {
                   Resources res = getResources();
                   if (res != null) {
                       // Stored in the field so a cancel request can stop the build while it runs.
                       builder = new Playlist.PlaylistBuilder(
                           sourcePlaylist.id,
                           sourcePlaylist.title);
                       if (builder != null) {
                           String[] files = res.getStringArray(filesResId);
                           String[] titles = res.getStringArray(titlesResId);
                           String[] descriptions = res.getStringArray(descriptionsResId);
                           String[] trackTypes = res.getStringArray(trackTypesResId);
                           playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                       }
                   }
               }
               // Cancellation is checked before the result, so a cancelled build is never
               // published, even if build() returned a playlist.
               if ((builder != null) && builder.isCancelled()) {
                   // builder was cancelled
                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                   broadcastError(null /* no filename */, playlistId);
                   
               } else if (playlist != null) {
                   
                   // notify the audio service
                   setStatus(PlaylistStatus.EXPANDED);
                   // The audio service receives the expanded playlist.
                   AudioService.onPlaylistExpanded(playlist);
                   if (playlist != null) {
                       // broadcast the Playlist Expanded message
                       Intent broadcast = new Intent();
                       broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                       broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                       // The expanded playlist becomes current, so a later save action writes it.
                       currentPlaylist  = playlist;
                       broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                       broadcastManager.sendBroadcast(broadcast);
                   }
       
                   // save if requested
                   if (save) {
                       // Saving moves the status on to SAVING, then SAVED or ERROR_SAVING, which
                       // replaces EXPANDED.
                       savePlaylist(playlist, filename);
                   }
                   
               } else {
                   setStatus(PlaylistStatus.ERROR_EXPANDING);
                   broadcastError(null /* no filename */, playlistId);
               }
           } else if (ACTION_SAVE.equals(action)) {
              setStatus (PlaylistStatus.SAVING);
       
               // get values from input
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
       
               // save
               savePlaylist(Radio80330_PlaylistManager.currentPlaylist, filename);
           } else if (ACTION_CANCEL.equals(action)) {
               // cancellation is handled in onStartCommand(), which gets called first
           }
        }
    }
    
    
    // Handles cancel requests right away, before queued work is processed.
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel runs here on the main thread, ahead of queued work. super still queues the
            // cancel intent, and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                
                // Cancel work on this object
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                
                // stop the service
                stopSelf();
                
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        
        // cancel any work
        if (status != PlaylistStatus.SAVING) {
        	// While saving, the loader is left running so a file write in progress is not cut
        	// short. The builder is cancelled in any case.
        	if (loader != null) {
	            if (loader.isPending() || loader.isRunning()) {
	                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
        	}
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        
        super.onDestroy();
    }
    

    /**
     * Loads the given playlist.
     * @param filename The filename of the playlist to load.
     * @param maxAgeMilliSecs The maximum age of the playlist file. Set to 0 or less 
     * to skip checking the age.
     * @return The Playlist, or null if it couldn't be fully loaded.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {

        Playlist result = null;
        try {
            // Stored in the field so a cancel request can reach this loader.
            loader = new Playlist.PlaylistLoader();
            if (loader == null) { return result; }

            // figure out internal file name
            final long now = System.currentTimeMillis();
            // open sets loader.timestamp. The age is measured from the time taken before open.
            loader.load(this, filename); // throws FileNotFoundException or IO exception

            if(!(loader.isCancelled() || loader.hasFailed())) {
                long fileAgeMilliSecs = now - loader.timestamp;
                long maxAgeMilliSecsLocal = maxAgeMilliSecs;

                // Example: with a max age of 86,400,000 ms and a file 90,000,000 ms old, the
                // result is STALE and null. A negative age (timestamp in the future) is also
                // stale.
                if ((maxAgeMilliSecsLocal > 0)
                        && ((fileAgeMilliSecs < 0) || (fileAgeMilliSecs > maxAgeMilliSecsLocal))) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                } 
                // FRESH is set before onHandleIntent sends the loaded broadcast.
                result = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
        } catch(FileNotFoundException fnf) {
            // A missing file gives NOT_FOUND and a null result, which leads to the not-loaded
            // broadcast.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ioEx) {
            ioEx.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }


    /**
     * Saves the given playlist and notifies the player on BROADCAST_PLAYLIST_SAVED/ERROR.
     * @param playlist the playlist to save.
     * @param filename The filename to write the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null)
         || (filename == null)
         || "".equals(filename) ) {
            setStatus (PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null /* no playlist Id */);
            return;
        }

        setStatus (PlaylistStatus.SAVING);
        // This replaces any load loader in the field. onDestroy leaves it alone while the status
        // is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            // status already set
            return;

        } else {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

            } catch (IOException ioEx) {
                ioEx.printStackTrace();
                setStatus (PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null /* no playlist Id */);
            }
        }
    }
    
    
    private void setStatus (final PlaylistStatus status) {
        this.status = status;
        // Each change is written with commit() at once, so readStatus from another component sees
        // the latest step.
        persistStatus(STATUSKEY, status);
    }
    
    
    private void persistStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences (PREFERENCESNAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString (key, status.name());
                editor.commit();
            }
        }
    }
    

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    
    private void broadcastError(String filename, String playlistId) {

        // broadcast the Error message
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read at send time, so callers must set it first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename); 
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
       
    }

}
