/*
 * Runs playlist work in the background as an IntentService, handling load, expand and save
 * requests one at a time on its worker thread, while cancel requests act at once in
 * onStartCommand. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static getters can report progress to other components. Results go out
 * as local broadcasts that carry the filename, the playlist id or the status name. A loaded or
 * expanded playlist becomes the static current playlist and is passed to AudioService. Expanding
 * rebuilds the current playlist from four string-array resources and can then save it.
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

public class Radio68800_PlaylistManager extends IntentService
{
	/**
	 * Shared prefix for the action and broadcast names, also exposed through getPrefix so
	 * receivers can match them.
	 */
	private static final String PM = "com.mivorio.dev396765.app377067.Radio68800.PlaylistManager.";

	public static String getPrefix()
	{
		return PM;
	}

	private static final String PREFS_NAME = "com.mivorio.dev396765.app377067.Radio68800.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Once set by a cancel request, it stays true for the rest of this service instance, so later
	 * queued loads or expands report cancellation.
	 */
	private volatile boolean cancelled;

	public Radio68800_PlaylistManager()
	{
		super("Radio68800_PlaylistManager");
	}

	/**
	 * Static, so it is shared across service instances and outlives this one; a load or expand
	 * writes it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	static boolean isLoading(ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the persisted status so callers outside the service can query it; UNKNOWN is returned
	 * when nothing has been stored yet. A stored string must be a PlaylistStatus name for valueOf
	 * to accept it.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private static final String ACTION_LOAD = PM + "action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final long MILLIS_PER_DAY = 86400000L;

	private static final String BROADCAST_PLAYLIST_LOADED = PM + "broadcast.PLAYLIST_LOADED";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PM + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_ERROR = PM + "broadcast.ERROR";

	/**
	 * The max age is set to 0, which turns off the staleness check in loadPlaylist, so any
	 * successfully loaded file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Radio68800_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns a playlist only on a FRESH load; a STALE, missing, failed or cancelled load returns
	 * null. A cancelled or failed loader leaves the status unchanged, and onHandleIntent then
	 * decides what to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result;
		Playlist.PlaylistLoader loader;

		result = null;

		// Stored in the field before loading so that a cancel request arriving on the main thread
		// can mark this loader cancelled.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			loader = playlistLoader;
			try
			{
				// The time is taken before loading, so age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					final long loadedAt = loader.timestamp;
					final long age = now - loadedAt;
					// Example: with maxAge 86400000 and a timestamp 172800000 ms before now, age
					// exceeds maxAge and the status becomes STALE. A negative age, meaning a
					// timestamp in the future, is also treated as stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex)
			{
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Keeps the in-memory field and the persisted copy in step; commit writes synchronously, so
	 * getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS, status);
	}

	private void putStatus(final String key, final PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Local broadcasts stay inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(Radio68800_PlaylistManager.this);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is recorded before the filename is checked, so isLoading is true even for a
			// request that fails straight away.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// puts 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLIS_PER_DAY);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist p = loadPlaylist(filename, maxAge);

				// Cancellation is checked before the result, so a playlist that finished loading
				// is still dropped if a cancel arrived meanwhile.
				if (cancelled ||
					(playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (p != null)
				{
					if (p != null)
					{
						Intent bi;

						bi = new Intent();
						bi.setAction(BROADCAST_PLAYLIST_LOADED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced and AudioService notified before the
						// broadcast goes out, so receivers can read the new playlist.
						Radio68800_PlaylistManager.currentPlaylist = p;
						AudioService.onPlaylistLoaded(p);
						bi.putExtra(EXTRA_FILENAME, filename);
						bi.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(bi);
					}
				}
				else
				{
					Intent bi;

					bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name here, for example STALE or NOT_FOUND, tells receivers why no
					// playlist came back.
					bi.putExtra(EXTRA_STATUS, status.name());
					bi.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bi);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			Playlist pl = getCurrentPlaylist();
			if (pl != null)
			{
				Playlist p = null;

				String playlistId = pl.id;

				// A missing extra yields id 0, which getStringArray does not treat as a valid
				// resource.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expanding needs both a non-empty filename and the flag; otherwise
				// the expanded playlist stays in memory only.
				final boolean save = (!"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				}
				else
				{
					if (pl != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							// The builder gets only the id and name.
							playlistExpander = new Playlist.PlaylistBuilder(pl.id, pl.name);
							if (playlistExpander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descsResId);
								String[] types = r.getStringArray(typesResId);
								// The four arrays are passed as parallel lists of files, titles,
								// descriptions and track types.
								p = playlistExpander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
				}

				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (p != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(p);

					if (p != null)
					{
						Intent bi;

						bi = new Intent();
						bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bi.addCategory(Intent.CATEGORY_DEFAULT);
						Radio68800_PlaylistManager.currentPlaylist = p;
						bi.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(bi);
					}

					// The save runs after the expanded broadcast, so receivers hear about the
					// expansion first and get a separate saved or error broadcast.
					if (save)
					{
						savePlaylist(p, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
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
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// Saving an absent current playlist is reported as ERROR_SAVING by savePlaylist.
			savePlaylist(getCurrentPlaylist(), filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}
	}

	private void savePlaylist(final Playlist p, final String filename)
	{
		if ((p == null ||
			filename == null || "".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a later cancel or onDestroy acts on this saving loader rather
			// than the earlier loading one.
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException ioex)
				{
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private static final String BROADCAST_PLAYLIST_SAVED = PM + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_SAVE = PM + "action.SAVE";
	private static final String ACTION_CANCEL = PM + "action.CANCEL";

	/**
	 * Always sends the status current at the time of the call; filename and playlist id are added
	 * only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			bi.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bi);
	}

	private void broadcastSaved(final String filename)
	{
		Intent bi = new Intent();
		bi.setAction(BROADCAST_PLAYLIST_SAVED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bi);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a queued
	 * load or expand is still running. The cancel intent is still passed to super and reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = (intent == null) ? null : intent.getAction();
		if (action != null && ACTION_CANCEL.equals(action))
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left running while the status is SAVING, so destroying the service does not
		// cancel a save already under way.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() ||
			playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	private static final String ACTION_EXPAND = PM + "action.EXPAND";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PLAYLIST_EXPANDED = PM + "broadcast.PLAYLIST_EXPANDED";

	static boolean isExpanding(ContextWrapper cw)
	{
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus(cw);
		// Returns true while the status is SAVING or EXPANDING.
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}
}
