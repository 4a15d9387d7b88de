/*
 * Runs playlist work on the IntentService's single worker thread: loading a saved playlist file,
 * expanding the current playlist from string-array resources, and saving it to a file. Each step
 * records a status in a volatile field and in private shared preferences, so other components can
 * query progress through readStatus and the is... helpers without binding. Results go out as local
 * broadcasts whose actions start with ACTION_PREFIX and carry filename, playlist id or status
 * extras. The loaded or expanded playlist is held in a static field shared through
 * getCurrentPlaylist and setCurrentPlaylist. Cancel intents are caught in onStartCommand before
 * queueing, setting flags that the worker checks.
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

public class Radio68791_PlaylistManager extends IntentService
{
  static final String ACTION_PREFIX = "com.mivorio.dev396765.app377067.Radio68791.PlaylistManager.";
  /**
   * The extra prefix lacks the Radio68791 segment that ACTION_PREFIX has, so receivers must read
   * extras with these constants rather than building keys from the action prefix.
   */
  private static final String INTENT_EXTRA_PREFIX = "com.mivorio.dev396765.app377067.PlaylistManager.extra.";
  private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /**
   * A value of zero or less turns the age check off; when the extra is absent, onHandleIntent
   * falls back to STALE_PERIOD_MILLISECS, which is 86,400,000 ms.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";

  // Default maximum age in milliseconds of a loaded playlist.
  private static final long STALE_PERIOD_MILLISECS = 1000 * 60 * 60 * 24;

  // Preferences for saving stuff.
  private static final String PLAYLIST_PREFERENCES = "com.mivorio.dev396765.app377067.Radio68791.PlaylistManager";
  private static final String PREFS_KEY_STATUS = "STATUS";

  /**
   * Static, so it outlives a single service instance and is what getCurrentPlaylist hands to
   * callers; written by a successful load, a successful expansion, or setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
   * mirrors the value persisted under PREFS_KEY_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set on the main thread by a cancel intent and read by the worker between steps.
   */
  private volatile boolean cancelled = false;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Holds the most recent loader so a cancel or onDestroy on the main thread can reach work in
   * progress; savePlaylist replaces it with a loader wrapping the playlist being saved.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;

  public Radio68791_PlaylistManager()
  {
    super("Radio68791_PlaylistManager");
  }

  /**
   * Passes a max age of 0 so the staleness check in loadPlaylist is skipped and any saved file is
   * accepted.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio68791_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 == no limit to age of data.
    return intent;
  }

  /**
   * Returns null if the data is stale, the file is missing, reading fails, or the loader reports
   * cancellation or failure; in that last case the status is left as the caller set it, LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
  {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if(loader != null)
    {
      try
      {
        // Taken before the load, so age is measured from when loading began.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        boolean aborted = loader.isCancelled() || loader.hasFailed();
        if(!aborted)
        {
          // Determine the age of the loaded data.
          long age = now - loader.timestamp;

          // With a max age of 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds the
          // limit and the data is STALE; a negative age, meaning a timestamp in the future, is
          // also treated as stale.
          if((maxAgeMilliSecs > 0)
              && ((age < 0) || (age > maxAgeMilliSecs)))
          {
            // Loaded data is too old.
            setStatus(PlaylistStatus.STALE);
            playlist = null;
          }
          else
          {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch(FileNotFoundException ex)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so any Activity or Service in the app can check progress; returns
   * UNKNOWN when nothing has been stored yet, and maps back the enum name that writeStatus stores.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
    if(preferences != null)
    {
      if(preferences.contains(PREFS_KEY_STATUS))
      {
        status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }


  /**
   * On success sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
   * filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if(playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      // Write the playlist out to the named file.
      loader = new Playlist.PlaylistLoader(playlist);
      if(loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here skips the error reporting below, which every failure path reaches.
        return;
      }
      catch(IOException ex)
      {
        ex.printStackTrace();
        // Fall through.
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // Persisting every change lets the is... helpers see the state from outside this instance.
    writeStatus(PREFS_KEY_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent notification = new Intent();
    notification.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    notification.addCategory(Intent.CATEGORY_DEFAULT);
    notification.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(notification);
  }

  private void writeStatus(String key, PlaylistStatus value)
  {
    SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCES, Context.MODE_PRIVATE);
    if(preferences != null)
    {
      SharedPreferences.Editor preferenceEditor = preferences.edit();
      if(preferenceEditor != null)
      {
        preferenceEditor.putString(key, value.name());
        // commit writes synchronously, so the new status is readable as soon as setStatus returns.
        preferenceEditor.commit();
      }
    }
  }

  /**
   * The status name is attached so receivers can tell which failure or cancellation produced the
   * ERROR broadcast; filename and playlist id are added only when known.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent notification = new Intent();
    notification.setAction(ACTION_ERROR);
    notification.addCategory(Intent.CATEGORY_DEFAULT);
    notification.putExtra(EXTRA_STATUS, status.name());
    if(filename != null)
    {
      notification.putExtra(EXTRA_FILENAME, filename);
    }
    if(playlistId != null)
    {
      notification.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(notification);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here because IntentService calls onCreate before any intent reaches onHandleIntent,
    // and every broadcast method depends on it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // If the service is destroyed then tell all running tasks to stop.
    if(status != PlaylistStatus.SAVING)
    {
      // Don't cancel the loader if we're currently saving something.
      if((loader != null) && (loader.isPending() || loader.isRunning()))
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status, unlike the loader above.
    if((expander != null) && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread one intent at a time, so loads, expansions and saves never overlap.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      if(ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        // Load a previously saved playlist file.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, STALE_PERIOD_MILLISECS);
        if(filename != null && !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
          // Cancellation is checked before the result, so a cancelled load reports
          // CANCELLED_LOADING even if a playlist came back.
          if(cancelled || ((loader != null) && loader.isCancelled())
              || ((expander != null) && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if(playlist != null)
          {
            if(playlist != null)
            {
              // Notify listeners that we have loaded a playlist.
              Intent notification = new Intent();
              notification.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
              notification.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before notifying AudioService and broadcasting, so receivers that call
              // getCurrentPlaylist see the new playlist.
              currentPlaylist = playlist;
              AudioService.onPlaylistLoaded(playlist);
              notification.putExtra(EXTRA_FILENAME, filename);
              notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(notification);
            }
          }
          else
          {
            // Notify listeners that we haven't loaded a playlist.
            Intent notification = new Intent();
            notification.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
            notification.addCategory(Intent.CATEGORY_DEFAULT);
            // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
            // loader aborted.
            notification.putExtra(EXTRA_STATUS, status.name());
            notification.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notification);
          }
        }
        else
        {
          // Reached when the filename extra is missing or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if(ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // Expand the current playlist.
        Playlist playlist = null;
        // A local copy keeps the source fixed even if setCurrentPlaylist replaces the static field
        // during expansion.
        Playlist sourcePlaylist = currentPlaylist;
        if(sourcePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = sourcePlaylist.id;

        // All four ids must name string-array resources; a missing extra gives 0, which
        // getStringArray cannot resolve, so it throws Resources.NotFoundException.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Needs both the flag and a non-empty filename; a null filename passes this test, and
        // savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding = !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        if(cancelled)
        {
          playlist = null;
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else if(sourcePlaylist != null)
        {
          Resources resources = this.getResources();
          if(resources != null)
          {
            // Stored in the field before the slow work so a cancel arriving during addTracks or
            // build can reach it.
            expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
            if(expander != null)
            {
              String[] expandedFiles = resources.getStringArray(filesResId);
              String[] expandedTitles = resources.getStringArray(titlesResId);
              String[] expandedDescrs = resources.getStringArray(descrsResId);
              String[] expandedTypes = resources.getStringArray(typesResId);

              playlist = expander.addTracks(expandedFiles, expandedTitles,
                  expandedDescrs, expandedTypes).build();
            }
          }
        }
        else
        {
          playlist = null;
        }
        // Checked after build so a cancel during expansion is reported even if a playlist was
        // produced.
        if((expander != null) && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if(playlist != null)
        {
          // Set before the optional save, which then moves the status on to SAVING and then SAVED
          // or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);

          AudioService.onPlaylistExpanded(playlist);

          if(playlist != null)
          {
            Intent notification = new Intent();
            notification.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
            notification.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            notification.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(notification);
          }

          // Save the expanded playlist if asked to.
          if(saveAfterExpanding)
          {
            savePlaylist(playlist, filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if(ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when they are
        // not.
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the static field holds; if no playlist has been loaded or set it is null
        // and the save reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;

        // Save the current playlist to the named file.
        savePlaylist(playlist, filename);
      }
      else if(ACTION_CANCEL.equals(action))
      {
        // Cancelling is handled in onStartCommand().
      }
    }
  }


  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancel requests are handled here, before the intent is queued, so that running work can be stopped.
    if(intent != null)
    {
      final String action = intent.getAction();
      if(ACTION_CANCEL.equals(action))
      {
        // The flag is raised before cancelling the loader and expander so the worker sees it at
        // its next check.
        cancelled = true;
        // Tell the loader to cancel.
        if(loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null)
        {
          expander.cancel();
        }
        // stopSelf leads to onDestroy, which cancels any pending or running work again.
        stopSelf();
      }
    }
    // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
