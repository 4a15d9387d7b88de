/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so static helpers such as getStatus and
 * isExpanding can query progress from any context. A load reads a saved file through
 * Playlist.PlaylistLoader and keeps it only if it is young enough. An expand appends string-array
 * resources to the static current playlist through Playlist.PlaylistBuilder and may then save it.
 * A CANCEL intent is intercepted in onStartCommand so it takes effect while an earlier intent is
 * still being handled.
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

public class Radio68801_PlaylistManager extends IntentService
{
    private static final String	CANCEL		= "com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD			= "com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND		= "com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE			= "com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.action.SAVE";
    private static final String	BROADCAST_PLAYLIST_LOADED		= "com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String	BROADCAST_PLAYLIST_NOT_LOADED	= "com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String	BROADCAST_PLAYLIST_EXPANDED		= "com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String	BROADCAST_PLAYLIST_SAVED	= "com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String	BROADCAST_ERROR				= "com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.broadcast.ERROR";
    public static final String	EXTRA_MAX_AGE_MILLISECS		= "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String	EXTRA_PREFIX			= "com.mivorio.dev396765.app377067.PlaylistManager.extra.";
    private static final String PREFS_NAME 				= "com.mivorio.dev396765.app377067.Radio68801.PlaylistManager";
    public static final String EXTRA_FILENAME 			= EXTRA_PREFIX +"FILENAME";
    public static final String EXTRA_PLAYLIST_ID 		= EXTRA_PREFIX +"PLAYLIST_ID";
    public static final String	EXTRA_FILES_RES_ID		= EXTRA_PREFIX +"FILES_RES_ID";
    public static final String	EXTRA_TITLES_RES_ID		= EXTRA_PREFIX +"TITLES_RES_ID";
    public static final String	EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +"DESCRIPTIONS_RES_ID";
    public static final String	EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +"TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +"SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS 			= EXTRA_PREFIX +"STATUS";
    public static final String PREF_STATUS				= "STATUS";
    /**
     * 24*60*60*1000 = 86,400,000 ms, one day; used only when a load intent carries no max-age
     * extra.
     */
    private static final long	DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;
    /**
     * These four fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader		playlistLoader;
    private volatile Playlist.PlaylistBuilder		playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus	status			= PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager	localBroadcastManager;	
	/**
	 * Static, so it outlives this service instance; it is replaced on each successful load or
	 * expand and is the input to expand and save.
	 */
	private static Playlist currentPlaylist;	
	/**
	 * Reads the persisted status rather than the field, so it reports the last setStatus even
	 * after the service is gone; with no stored value it returns UNKNOWN, and a stored name that
	 * is not a PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus	result = PlaylistStatus.UNKNOWN;
		SharedPreferences	prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	// A max age of 0 accepts a saved playlist of any age.
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68801_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	public Radio68801_PlaylistManager()
	{
		super("Radio68801_PlaylistManager");
	}
	public static String getIntentPrefix()
	{
		return PREFS_NAME+".";
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// This runs on the main thread before the intent is queued, so flagging the loader and
		// expander reaches work already in progress on the worker thread; once set, cancelled is
		// not cleared in this class, so later intents handled by this instance take the cancelled
		// branches.
		if (intent != null && CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone, because during a save playlistLoader
		// holds the playlist being written.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// newLoadIntent always sends 0, which disables the age check; other callers get
				// the one-day default when the extra is missing.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else 
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can come from the service flag, the loader state, or an
					// expander left over from an earlier expand on this instance. A null playlist
					// with no cancellation broadcasts NOT_LOADED carrying whatever status
					// loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
					// the loader failed without throwing.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
							broadcastPlaylistLoaded(playlist, filename);
						else 
							broadcastPlaylistNotLoaded(filename);
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static playlist, so a concurrent setCurrentPlaylist cannot swap
				// it mid-expand.
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist != null)
				{
					String originalid = expandingPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each of the four extras must name a string-array resource; a missing extra
					// yields 0, which getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it, so the
					// result is an ERROR_SAVING broadcast rather than no save at all.
					final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylist.id);
						return;
					}
					else 
					{						
					    Resources res = getResources();
					    if (res != null)
					    {						
							playlistExpander = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.title);
							if (playlistExpander != null)
								expandedPlaylist = createExpandedPlaylist(expandingPlaylist, res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
						}
					}
					// A cancel from onStartCommand during addTracks or build is detected here,
					// after the work has finished.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalid);
					}
					else if (expandedPlaylist != null)
					{
						// Status is stored before the broadcast so receivers calling getStatus see
						// EXPANDED. AudioService gets the expanded playlist; currentPlaylist becomes
						// the expanded one.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (savePlaylist)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalid);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// The playlist being saved is whatever is current, either loaded or expanded.
				Playlist expandedPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(expandedPlaylist, filename);
			}
			else if (CANCEL.equals(action))
			{
				// handled in onStartCommand
			}
		}
	}
	/**
	 * The source's id and title went to the Builder constructor; the tracks are added here.
	 */
	private Playlist createExpandedPlaylist(Playlist source, String[] filenames, String[] titles, String[] descriptions, String[] trackTypes)	
	{	
		// addTracks returns the builder, so build produces one playlist holding the source id and
		// title plus the new tracks.
		return playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
	}
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from the start of the
				// load. With a file timestamp of 1,000 and ts of 86,401,000, the age is
				// 86,400,000, which equals the default limit and is accepted; one millisecond more
				// gives STALE. A timestamp later than ts gives a negative age and STALE unless the
				// limit is 0 or less.
				final long ts = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					final long age = ts - playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Success returns early after SAVED; every other path, including null or empty input and a
	 * failed write, falls through to ERROR_SAVING and an error broadcast. The saving loader
	 * replaces playlistLoader, so a cancel or onDestroy now acts on it.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Both copies must stay in step: the broadcasts read the field, while the static helpers read
	 * the preference.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatusPref(PREF_STATUS, status);
	}
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist and AudioService are updated before the broadcast, so receivers
			// calling getCurrentPlaylist already see the new playlist.
			currentPlaylist = playlist;
			AudioService.onPlaylistLoaded(playlist);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND and load errors apart.
		intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
	        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status carried here is whichever error or cancel status was set just before the
		// call; filename and id are added only when known.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
	        intent.putExtra(EXTRA_PLAYLIST_ID, id);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void putStatusPref(String prefName, PlaylistStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor	editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(prefName, value.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before setStatus returns.
				editor.commit();
			}
		}
	}
}
