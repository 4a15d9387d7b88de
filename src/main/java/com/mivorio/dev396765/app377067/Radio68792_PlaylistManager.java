/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chooses the work by intent action, and reports each outcome through local broadcasts. A load
 * reads a file and keeps it only if its timestamp is within the allowed age, then stores it in the
 * static currentPlaylist and passes it to AudioService. An expand builds a new playlist from the
 * current one plus four string-array resources, and can save it afterwards; a save writes the
 * current playlist. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, where the static helpers read it back. Cancel requests are handled in
 * onStartCommand, so they take effect before queued work reaches the worker thread.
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

public class Radio68792_PlaylistManager extends IntentService
{
	private static final String	ACTION_PREFIX		= "com.mivorio.dev396765.app377067.Radio68792.PlaylistManager.";
	public static final String	BCAST_ACTION_PREFIX	= ACTION_PREFIX + "broadcast.";
	private static final String	EXTRA_PREFIX		= "com.mivorio.dev396765.app377067.PlaylistManager.extra.";

	// actions
	public static final String	ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";
	public static final String	ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";
	public static final String	ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
	public static final String	ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";

	/**
	 * Preference file that holds the last PlaylistStatus under STATUS_PREF; writeStatusPref writes
	 * it and getStatus reads it.
	 */
	private static final String	PREFS_NAME			= "com.mivorio.dev396765.app377067.Radio68792.PlaylistManager";
	private static final String	STATUS_PREF			= "STATUS";

	/**
	 * Since BCAST_ACTION_PREFIX begins with this string, receivers can match both command and
	 * broadcast actions against it.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	// broadcast actions
	private static final String	BCAST_PLAYLIST_LOADED			= BCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String	BCAST_PLAYLIST_NOT_LOADED		= BCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String	BCAST_PLAYLIST_SAVED			= BCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	private static final String	BCAST_PLAYLIST_EXPANDED			= BCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String	BCAST_ERROR						= BCAST_ACTION_PREFIX + "ERROR";

	// broadcast extra params
	public static final String	EXTRA_FILENAME					= EXTRA_PREFIX + "FILENAME";
	public static final String	EXTRA_MAX_AGE_MILLISECS			= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String	EXTRA_PLAYLIST_ID				= EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String	EXTRA_STATUS					= EXTRA_PREFIX + "STATUS";
	public static final String	EXTRA_FILES_RES_ID				= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String	EXTRA_TITLES_RES_ID				= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String	EXTRA_DESCRIPTIONS_RES_ID		= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String	EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING		= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// default time after which refreshing isn't required
	private static final long	DEFAULT_MAX_AGE_MILLISECS		= 24 * 60 * 60 * 1000;

	/**
	 * Static, so it outlives each service instance. Expand and save read it, and a successful load
	 * or expand replaces it.
	 */
	private static Playlist		currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread. Nothing resets cancelled, so once set, every
	 * later request handled by this instance sees it.
	 */
	private volatile boolean								cancelled;
	/**
	 * In-memory copy of the persisted status; broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus							status			= PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder				playlistExpander;
	private volatile Playlist.PlaylistLoader				playlistLoader;
	private LocalBroadcastManager							broadcastManager;

	/*
	 * constructor
	 */
	public Radio68792_PlaylistManager()
	{
		super("Radio68792_PlaylistManager");
	}

	/*
	 * INTENT CONTRUCTION
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68792_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * HELPERS
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}

	/**
	 * These helpers read the persisted status, not the field, so they work without a running
	 * instance and reflect the last write by any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/*
	 * READ STATUS FROM PREFERENCES
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when nothing is stored. Otherwise it parses the name that
		// writeStatusPref stored with name().
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/*
	 * PLAYLIST LOADING / EXPANDING / SAVING
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Held in a field so a cancel from onStartCommand or onDestroy can flag this loader while
		// it reads.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before the read, so time spent loading is not counted in the
				// file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load changes no status here and returns null. The caller
				// then checks the cancel flags and broadcasts accordingly.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// check age of file before deciding whether to use it
					long ageOfPlaylist = now - playlistLoader.timestamp;
					// Example: now 10,000 and timestamp 4,000 give an age of 6,000. With a max of
					// 5,000 the file is STALE; with a max of 0 it is FRESH. A timestamp later than
					// now gives a negative age, which is STALE whenever the max is above 0.
					if (maxAgeMillisecs <= 0 || (ageOfPlaylist >= 0 && ageOfPlaylist <= maxAgeMillisecs))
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

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename reports ERROR_SAVING without writing
		// anything.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader for writing. onDestroy leaves this loader alone while
			// the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/*
	 * STATUS AND BROADCASTS
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set before the preference, and commit() writes synchronously, so getStatus
		// sees the new value as soon as this returns.
		this.status = newStatus;
		writeStatusPref(STATUS_PREF, newStatus);
	}

	// writes status to the given preference
	private void writeStatusPref(String pref, PlaylistStatus newStatus)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(pref, newStatus.name());
				edit.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so each caller sets the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/*
	 * SERVICE LIFECYCLE METHODS
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader or
		// builder that is running now. The intent is still passed to super and later reaches
		// onHandleIntent, where the CANCEL branch does nothing.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created before any onHandleIntent call, which every broadcast helper depends on.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Running or pending loads and builds are flagged as cancelled when the service is
		// destroyed, but a loader in use for saving is left to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isRunning() || playlistLoader.isPending())
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isRunning() || playlistExpander.isPending())
			{
				playlistExpander.cancel();
			}
		}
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the one-day default applies.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel seen after the load wins even when a playlist was loaded, so a
					// cancelled load is never published.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null)
					{
						if (pl != null)
						{
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before AudioService is told and before the broadcast, so
							// receivers that call getCurrentPlaylist get the new playlist.
							currentPlaylist = pl;
							AudioService.onPlaylistLoaded(pl);
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					}
					else
					{
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so that a replacement of the static field during this
				// expansion does not affect it.
				final Playlist templatePlaylist = currentPlaylist;
				if (templatePlaylist != null)
				{
					final String templatePlaylistId = templatePlaylist.id;
					// Each resource id defaults to 0 when absent; all four must name string-array
					// resources for getStringArray to succeed.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					// Checked before building, so a cancel that arrived earlier skips the resource
					// reads entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					}
					else if (templatePlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expanded playlist keeps the template's id and title, and its
							// tracks come from the four arrays.
							playlistExpander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.title);

							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel that arrived during the build takes precedence over a built
					// playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null)
						{
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a later ACTION_SAVE writes the
							// expanded playlist. The optional save runs after this broadcast, so
							// PLAYLIST_EXPANDED is sent before PLAYLIST_SAVED.
							currentPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						if (saveAfter)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templatePlaylistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again and handles a null currentPlaylist or filename as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
}
