/*
 * Runs the radio screen: it lists the station playlist, drives playback through a bound
 * AudioService, and mirrors that service's state in the title, time, seek bar and play/pause
 * buttons. Broadcasts come in through LocalBroadcastManager: AudioService reports playback
 * changes, and Radio68798_PlaylistManager answers LOAD, EXPAND and SAVE requests by handing over
 * the resulting list through its static current playlist. The fields playlist and audioService are
 * shared by nearly every path, and isPlaylistActive gates UI updates on the service holding this
 * screen's list. A pending start track (autoPlayTrack or playlistLoadPending) is consumed by
 * refreshList or by the service connection, whichever finds both the list and the service present.
 * The context menu sets tracks as ringtone, notification or alarm sounds after permission checks,
 * and also opens per-track info dialogs.
 */
package com.mivorio.dev396765.app377067;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio68798 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener
{
	/**
	 * -1 means not resolved yet; onCreate fills it in from StationNames.
	 */
	int appNameResId = -1;
	/**
	 * Pending sound type while a permission request or the system write-settings screen is open: 1
	 * ringtone, 2 notification, 3 alarm, -1 none. It doubles as the permission request code, so
	 * onRequestPermissionsResult switches on the same values.
	 */
	private int permissionCode = -1;
	/**
	 * Playlist position waiting on the permission flow, paired with permissionCode. Every path
	 * that finishes or abandons the flow resets both to -1 together.
	 */
	private int permissionIndex = -1;
	/**
	 * The list shown in the recycler. The service connection and setPlaylistOnService may swap it
	 * for the service's own instance when the two are the same list, so both then edit one object.
	 */
	private Playlist playlist;
	private LoadTask loadTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when Playlist.isExpandable reports that the track resources must be expanded by the
	 * playlist manager. Such a list is loaded, expanded and saved through manager intents instead
	 * of being built directly from resources.
	 */
	private boolean playlistExpandable;

	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu replays
	 * the progress once the refresh item has been found, and the flag survives recreation through
	 * the saved bundle.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable lists
	 * and is saved across recreation.
	 */
	private boolean refreshNeeded;

	/**
	 * When true, the first track plays as soon as both the list and the service are ready.
	 * refreshList or the service connection clears it after use.
	 */
	private boolean playlistLoadPending;
	/**
	 * Start index taken from the launch intent's "AutoPlayTrack" extra. -1 means none, and it is
	 * reset to -1 once consumed so the track starts only once.
	 */
	private int autoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	private TextView titleView;
	private TextView timeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * ARGB defaults of white with alpha 0xdf. applyThemeColors overwrites both from the toolbar
	 * theme or the swatch text color.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int swatchColor;

	/**
	 * True only from onServiceConnected until disconnection or onStop. audioService itself may
	 * outlive this flag, because disconnection does not clear it.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks that bindService has been called. It stops onStart from binding twice and lets onStop
	 * unbind before the connection callback has arrived.
	 */
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean retainingInstance;
	/**
	 * Visibility applied on the next blink tick, flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread. Dialog and track-info work from lookup
	 * callbacks is posted through it so it runs there.
	 */
	private final Handler handler = new Handler();
	private static boolean initialized = true;
	private static ParentChecker parentChecker = new ParentChecker();

	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * True while the track info dialog (id 2) is meant to be up. Its OK and cancel handlers clear
	 * it, and it is saved so a recreated activity knows the dialog was open.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info lookup is in flight. It is saved as a Parcelable, so onCreate can tell that
	 * a lookup was under way, and it is cleared whenever the lookup ends or is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of a live stream whose lookup failed with response type -3 or -1. isNewHtml compares
	 * against it so the same stream is not queried again, and it is kept across recreation under
	 * the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * Last text handed to setTrackTitle, even when no title view existed. State handlers compare
	 * it with the no_track string, and it is restored into the title after recreation.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Key of the persisted shuffle mode inside getPrefs. resolveShuffleMode reads it first and
	 * setShuffleMode writes it.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * On connect, reconciles the service's playlist with this screen's, then consumes any pending
	 * start track. Every step is skipped if the binder's reference has already been cleared.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service)
		{
			// serviceRef.get() can yield null, which is why each later step re-checks
			// audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Has no effect unless the service already plays this screen's list, so a foreign list
			// does not repaint this screen's controls.
			updateNowPlaying();
			if (audioService != null && isPlaylistActive())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}

			// If we already attached a playlist, restore it in the service.
			if (playlist != null && audioService != null)
			{
				// An empty or absent service list means the service has nothing from an earlier
				// session to keep, so this screen's list is handed over with auto resume off.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Service has no playlist restored from an earlier
					// session; update it if we already have a playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				else
				{
					// Service already has a playlist restored from an
					// earlier session.
					if (playlist.isSameAs(servicePlaylist))
					{
						// Adopting the service's instance makes index and player-state changes
						// made by the service visible here and in the adapter without copying.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						AudioListAdapter adapter =
								(AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (autoPlayTrack >= 0) // Set initial track.
				{
					// Evaluated after the handover above. Playback starts only when the service is
					// stopped, or paused on a different list, so a track already playing or paused
					// on this list is not restarted. Example: service paused on this list with
					// autoPlayTrack 3 gives no call, but the flag is still cleared.
					boolean samePlayList =
							playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !samePlayList))
					{
						playTrack(autoPlayTrack);
					}
					// Both pending markers are cleared, so a later refreshList does not start a
					// track a second time.
					autoPlayTrack = -1;
					playlistLoadPending = false;
				}
				else if (playlistLoadPending)
				{
					// A pending load with no explicit start index plays from the first position.
					playTrack(0);
					playlistLoadPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared. audioService keeps its reference until onDestroy, so
			// callers still check isPlaylistActive or null.
			serviceBound = false;
		}
	};

	/**
	 * When bound, points the cache service at the shared cache file and merges this screen's own
	 * cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCacheFile("audio_cache.dat");
			cacheService.mergeCacheFile("Radio68798_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// The load task reference is dropped together with the cache binding.
			loadTask = null;
		}
	};

	/**
	 * Background pass that reconciles cache entries for the playlist with the files on disk and
	 * with live playback. It returns true when any entry changed, so onPostExecute repaints the
	 * list once. The activity field must be assigned before execute, because every member is read
	 * through it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Radio68798 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... nothings)
		{
			// Without a list or a bound cache service the pass does nothing and reports no change.
			Playlist currentPlaylist = activity.playlist;
			boolean cacheRefreshNeeded = false;
			if (currentPlaylist != null && activity.cacheService != null)
			{
				// Read settings each time in case user changes them while we're
				// running.
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				// The auto-download setting controls whether queued downloads are restarted in
				// this pass.
				boolean autoResume = CachePrefs.isAutoDownloadEnabled();

				// With a service present, playback states are also aligned. Without one, only file
				// existence is checked in the branch below.
				if (activity.audioService != null)
				{
					boolean playlistPlaying =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another list, the current item is AudioItem.empty(),
					// so no track of this list is compared against the service's real current
					// item.
					AudioItem currentItem =
							playlistPlaying ?
									activity.audioService.getCurrentItem() :
									AudioItem.empty();

					int count = activity.playlist.size();
					// The loop re-checks isCancelled before each item, so onStop's cancel(true)
					// ends the pass between items.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String fromUri = item.uri;
						boolean currentTrack = item.isSameAs(currentItem);
						if (activity.cacheService.hasItem(fromUri))
						{
							CacheItem cacheItem =
									activity.cacheService.getItem(fromUri);
							// A cached entry whose file is gone, or whose caching is now disabled,
							// is marked as having no file.
							if (cacheItem.cached)
							{
								if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName)))
								{
									activity.cacheService.setFileExists(fromUri, false);
									cacheRefreshNeeded = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded entry not yet flagged as cached is flagged when its
								// file exists, and otherwise reset to NONE. The list is repainted
								// in both cases.
								if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
								{
									activity.cacheService.setFileExists(fromUri, true);
								}
								else
								{
									activity.cacheService.setState(fromUri,
											CacheItem.CacheState.NONE);
								}
								cacheRefreshNeeded = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued entries resume downloading only for downloadable items that
							// are not live streams.
							if (autoResume && state == CacheItem.CacheState.QUEUED)
							{
								// Resume queued downloads.
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.cacheService.startDownload(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) &&
									(!playlistPlaying || !currentTrack))
							{
								// An entry still marked PLAYING or STREAMING that is not the
								// service's current track of this list is set to STOPPED, so no
								// stale playing state remains on the list.
								activity.cacheService.setState(fromUri,
										CacheItem.CacheState.STOPPED);
								cacheRefreshNeeded = true;
							}
						}

						// The service's current track receives its live state: STREAMING or
						// PLAYING while playing, PAUSED when paused. Any other service state
						// leaves the entry as it is.
						if (playlistPlaying && currentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
								}
								cacheRefreshNeeded = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
								cacheRefreshNeeded = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only file existence is reconciled. Entries that need no
					// change are skipped by the continue statements, so only changed entries reach
					// the refresh flag.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String fromUri = item.uri;
						if (!activity.cacheService.hasItem(fromUri))
						{
							continue;
						}
						CacheItem cacheItem =
								activity.cacheService.getItem(fromUri);
						if (cacheItem.cached)
						{
							if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
							{
								continue;
							}
							activity.cacheService.setFileExists(fromUri, false);
						}
						else
						{
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
							{
								continue;
							}
							if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName))
							{
								activity.cacheService.setFileExists(fromUri, true);
							}
							else
							{
								activity.cacheService.setState(fromUri,
										CacheItem.CacheState.NONE);
							}
						}
						cacheRefreshNeeded = true;
					}
				}
			}
			// true means at least one cache entry was rewritten.
			return cacheRefreshNeeded;
		}

		@Override
		protected void onPostExecute(Boolean needsUpdate)
		{
			// Nothing is repainted after a cancel, or once the recycler view is gone.
			if (!isCancelled() && needsUpdate && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ringtone results need no UI update here.
		}
	}

	/**
	 * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE intents sent by
	 * loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals
					(action))
			{
				// Evaluated before playlist is replaced, so the comparison is against the old
				// list. Example: the service plays the old copy, isSameAs holds, and after loading
				// the service is moved onto the new object.
				boolean attachPlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// The current repeat mode is kept when a loaded list arrives.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// The stored preference wins over the old list's mode, so a shuffle choice
				// survives reloads.
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				// The manager publishes its result through a static field rather than in the
				// intent, so this read must happen while handling the broadcast.
				Playlist loadedPlaylist = Radio68798_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's current track index and player state into the loaded
					// list before it is displayed.
					setPlaylistOnService(playlist);

					// Repaint list and re-enable UI
					refreshList();

					// Save playlist with shuffle and repeat modes to storage
					savePlaylist();
					// If already playing list from storage, update service
					// to use loaded list
					if (attachPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// With the service moved onto the new list, the title, time and buttons are
					// refreshed, and a paused track resumes blinking.
					updateNowPlaying();
					if (audioService != null && isPlaylistActive())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// No usable saved list was found, so the list is rebuilt from the track resources
				// through the manager.
				expandPlaylist();
			}
			else if ("com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals
					(action))
			{
				// The same comparison against the old list as in the loaded case, taken before the
				// field is replaced.
				boolean attachPlaylist = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist expandedPlaylist = Radio68798_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylistOnService(playlist);

					// Repaint list and re-enable UI
					refreshList();

					// If already playing list from storage, update service
					// to use loaded list
					if (attachPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Ends the refresh progress started by expandPlaylist, whether or not a list
				// arrived.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals
					(action))
			{
				// Nothing to do once the playlist is saved.
			}
			else if ("com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is a PlaylistStatus constant name. valueOf throws
				// IllegalArgumentException for any other text.
				String sStatus = intent.getStringExtra(
						"com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
				if (sStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch (status)
					{
						// Only expansion errors end the refresh progress; other error statuses
						// leave the UI unchanged.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Cache changes need no UI update here.
		}
	}

	/**
	 * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
	 * plays this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlaylistActive())
			{
				return;
			}
			if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra(
						"com.mivorio.dev396765.app377067.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);

				// A missing STATE extra makes valueOf throw, so the service must always send a
				// state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state)
				{
					// Preparing resets the progress to zero and shows the pause button, because
					// updatePlayButtons(true) hides play.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						// On stop, the title is cleared unless it already reads the no_track text,
						// which is left in place.
						if (statusText != null && !statusText.equals(getString(
								R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Update playlist buttons
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Repaints the rows so each one reflects the new playback state.
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra is in milliseconds, the same unit the seek bar and
					// TimeFormatter use; 0 when absent.
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					String progress = TimeFormatter.format(seekPosition);
					setTimeText(progress);
				}
				else
				{
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					String progress = TimeFormatter.format(seekPosition);
					setTimeText(progress);
				}
			}
			else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra(
						"com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no_track string.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = Radio68798.this.getString(
							R.string.no_track);
				}
				else
				{
					// Might occur before we clear text from the service.
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(Radio68798.this
							.getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				// statusText is updated together with the view, so later Stopped handling sees
				// this text.
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to update on track change.
			}
			else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra(
						"com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
				if (error != null)
				{
					// A service error message replaces the track title; a null message leaves the
					// title as it is.
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Shows the service position and re-posts itself every 1000 ms while the service is playing,
	 * so the updates stop once playback stops. It is posted on the seek bar when one exists, and
	 * on the time view otherwise.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int milliseconds = audioService.getPosition();
					// -1 means the service has no position yet, so the time reads 0:00.
					if (milliseconds != -1)
					{
						seekBar.setProgress(milliseconds);
						String progress = TimeFormatter.format(milliseconds);
						setTimeText(progress);
					}
					else
					{
						seekBar.setProgress(milliseconds);
						String progress = "0:00";
						setTimeText(progress);
					}
					if (audioService.isPlaying())
					{
						// Try again in a second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int milliseconds = audioService.getPosition();
					if (milliseconds != -1)
					{
						String progress = TimeFormatter.format(milliseconds);
						setTimeText(progress);
					}
					else
					{
						String progress = "0:00";
						setTimeText(progress);
					}
					if (audioService.isPlaying())
					{
						// Try again in a second
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each tick flips the time view's visibility, which makes the time blink while playback is
	 * paused. The tick schedule itself belongs to BlinkController.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeView != null)
			{
				timeView.setVisibility(blinkVisible ? View.VISIBLE : View
						.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startBlinking()
	{
		// Starts the timer when the service reports Paused on this screen's list.
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void stopBlinking()
	{
		// Acts only when the time view exists, then forces it visible so a stop between ticks
		// cannot leave the time hidden.
		if (blinkTimer != null && timeView != null)
		{
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The seek bar is looked up again because onStop drops the reference.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private boolean cacheFileExists(String fileName)
	{
		// False for a null or empty name or when no cache service is bound. Otherwise it checks
		// for the named file in the service's cache directory.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Seeds the manager's current playlist with a builder-made list that carries this screen's
	 * path, modes and id, then asks the manager to expand it from the four track resource arrays.
	 * The manager saves after expanding, and refresh progress stays visible until an EXPANDED or
	 * ERROR broadcast arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio68798_PlaylistManager.class);
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.path = "Radio68798/radio_playlist_16";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// Shuffle comes from preferences; repeat starts OFF, and the loaded-list handler later
		// reapplies the old repeat mode.
		builder.shuffleMode = resolveShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is the list id, the same one the hard-coded list in onCreate uses.
		builder.id = getClass().getName();
		// The static hand-off is set before the intent is sent.
		Radio68798_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
				"com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio68798_track_files);
		intent.putExtra(
				"com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio68798_track_titles);
		intent.putExtra(
				"com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio68798_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio68798_track_types);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
				"Radio68798_playlist.json");
		// The manager writes the expanded list to the same json file that loadPlaylist and
		// savePlaylist name.
		intent.putExtra(
				"com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the spinner right away, or marks it pending when the menu does not exist yet.
		showRefreshAction();
	}

	/**
	 * Scrolls to the index stored by saveScrollPosition in this activity's private preferences, or
	 * to 0 when none is stored.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			// -1 when no row is fully visible, for instance during layout; it is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						// The list's player state and current index are stored alongside the
						// scroll index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and otherwise swaps in the current list, then restores
	 * the scroll position. If the service is already connected it consumes the pending start
	 * track, mirroring the service connection, so whichever of the two comes second starts
	 * playback.
	 */
	protected void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The activity serves as the click and context-menu listener for every row.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_radio68798));
		}
		else
		{
			AudioListAdapter adapter =
					(AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0) // Launch by press or notification.
			{
				boolean samePlayList =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlayList))
				{
					// Same rule as the service connection: start only when stopped, or when paused
					// on another list.
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!playlistLoadPending)
			{
				// Nothing is pending, so playback is left alone.
				return;
			}
			else // Play first track
			{
				boolean samePlayList =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlayList))
				{
					playTrack(0);
				}
			}
			// Cleared after either pending branch so the start cannot repeat.
			playlistLoadPending = false;
		}
	}

	/**
	 * Sets the manager's static current list to this screen's playlist, then sends a SAVE intent
	 * for the json file. The save runs in the manager service, so it continues even when this
	 * activity stops.
	 */
	private void savePlaylist()
	{
		// Launch the playlist manager to save the playlist asynchronously,
		// even if activity is going away.
		Intent saveIntent =
				new Intent("com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.action.SAVE",
						null, this,
						Radio68798_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
				"Radio68798_playlist.json");
		Radio68798_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Hands newPlaylist to the service. If the service holds this screen's list or one that is the
	 * same as newPlaylist, the playing track's position is carried over first. If it holds a
	 * different list, the service is left alone and nothing is set.
	 */
	private void setPlaylistOnService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// The service list is first compared with this screen's current list, then with
				// the incoming one; for any other list the method returns without touching the
				// service.
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
				}
				// Carry the playing track over to the new playlist.
				int index = servicePlaylist.getCurrentIndex();
				// When the service's index does not point at the item it is playing, the item is
				// looked up in the new list by item, then by uri. Example: index 4 holds another
				// item, and the playing item sits at position 7 of the new list, giving 7.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
						audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
						{
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else
					{
						// No current item means no index to carry over.
						index = -1;
					}
				}
				// An index not valid for the new list leaves its own current index in place.
				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
				// The service's playback state travels with the list, so rows show the right
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			// With no list on the service, the new one is handed over directly without carrying
			// anything over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Moves the list cursor, then hands the list to the service and sends its play action with the
	 * index. If the service is not bound yet it binds with the same intent, and otherwise
	 * refreshes the now-playing area.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter =
				(AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		// Without an adapter or an item at that index nothing is sent, though the cursor set above
		// stays moved.
		if (item == null)
		{
			return;
		}

		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);

			Intent intent =
					new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updateNowPlaying pull fresh text from the
			// service, because it sets the title only while the view reference is null.
			titleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				// Binding with the play intent lets onServiceConnected run, and it consumes any
				// pending start track.
				bindService(intent, playbackConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateNowPlaying();
			}
		}
	}

	/**
	 * Applies the mode to this list and to the service's list, stores its name under PLAYLIST_MODE
	 * so resolveShuffleMode prefers it later, and shows the message when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist =
				audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The enum name is stored so valueOf can restore it.
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Pushes the mode to the service first, then to this list, then stores its name under
	 * REPEAT_MODE. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The same listener serves both buttons, so callers branch on the which argument. Cancelling
	 * the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The view is looked up lazily because onStop and other paths drop cached view references.
	 */
	private void setTimeText(String text)
	{
		if (timeView == null)
		{
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null)
		{
			timeView.setText(text);
		}
	}

	private void setTrackTitle(String title)
	{
		// Recorded even when no title view exists yet, so the text is saved and later comparisons
		// still see it.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for messages. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int nameResId;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResId);
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount does not.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony, while PHONE_TYPE_NONE (a device
		// with no phone radio) does not.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() !=
						TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks the external storage write permission and, if it is granted, sets the sound at once.
	 * Otherwise it requests the permission, optionally after a rationale dialog, with the sound
	 * type as request code, and the result callback finishes the job.
	 */
	private void setItemAsSound(int type, final int index)
	{
		// Stored before the check so the asynchronous permission result can find the type and
		// position.
		permissionCode = type;
		permissionIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
				.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain why we need this permission and ask again.
				showConfirmDialog(getString(
						R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the stored type (1, 2 or 3), which
										// onRequestPermissionsResult maps back to a sound type.
										ActivityCompat.requestPermissions(Radio68798.this,
												new String[] { Manifest.permission
														.WRITE_EXTERNAL_STORAGE
												},
												permissionCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Declining clears the pending request.
										permissionCode = -1;
										permissionIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionCode = -1;
								permissionIndex = -1;
							}
						});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission
							.WRITE_EXTERNAL_STORAGE
					},
					type);
			return;
		}

		switch (type)
		{
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// The direct path has finished, so the pending pair is cleared.
		permissionCode = -1;
		permissionIndex = -1;
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types set in setItemAsSound. A grant sets the sound
	 * for the stored position, and every outcome clears the pending pair afterwards.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(permissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				// Codes other than 1 to 3 belong to the superclass.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		permissionCode = -1;
		permissionIndex = -1;
	}

	private boolean canWriteSettings()
	{
		// From Android 6.0 (API 23) writing system settings needs Settings.System.canWrite; older
		// versions need no check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Stores the pending type and position, then offers the system write-settings screen for this
	 * package. onActivityResult handles request code 50 and retries setItemAsSound when access has
	 * been granted.
	 */
	private void requestWriteSettings(int type, final int index)
	{
		permissionCode = type;
		permissionIndex = index;
		showConfirmDialog(getString(
				R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,
							int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings
										.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.mivorio.dev396765.app377067"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionCode = -1;
								permissionIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionCode = -1;
						permissionIndex = -1;
					}
				});
	}

	/**
	 * False for null or for the uri recorded in lastBadHtml. Example: after stream X failed with
	 * response type -3, isNewHtml(X) is false and stream Y is still true.
	 */
	private boolean isNewHtml(String url)
	{
		if (url != null && !url.equals(lastBadHtml))
		{
			return true;
		}
		return false;
	}

	/**
	 * Checks in order that external storage is mounted, that the index gives an item, that the
	 * item is not a live stream, and that a ringtone has telephony. It then sends the item, the
	 * playlist folder and the type to SetRingtoneService. Each failure shows a long toast and
	 * stops.
	 */
	private void setAsSound(int index, int soundType)
	{
		if (!isExternalStorageMounted())
		{
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(index))
			{
				item = playlist.getItem(index);
			}
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					String message = getString(
							R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				else
				{
					if (!hasTelephony() &&
							soundType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent =
							new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE",
							soundType);
					startService(intent);
					return;
				}
			}
			// Reached when the index is invalid or the list returned no item.
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Reached only when no playlist exists.
		Toast.makeText(this,
				R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * A toolbar text color of -1 means none was supplied, so the primary color comes from the
	 * toolbar theme when it has one. The secondary color is derived from the theme and the primary
	 * color, and the play, pause and stop icons and both texts are tinted with the primary color.
	 */
	private void applyThemeColors(int toolbarTextColor)
	{
		if (toolbarTextColor == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr
					.toolbar_theme);
			if (theme != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			primaryColor = toolbarTextColor;
		}
		// Stays equal to the primary color when no toolbar theme is found.
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		ImageView image;
		image = (ImageView) findViewById(R.id.play);
		if (image != null)
		{
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
		{
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title;
		title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(primaryColor);
		}
		// A local variable that shadows the field, so the cached field is left untouched here.
		TextView timeView;
		timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(primaryColor);
		}
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used by requestWriteSettings. If access is now granted and a
		// request is still pending, setItemAsSound runs again and may in turn ask for the storage
		// permission.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionCode != -1 && permissionIndex != -1)
				{
					setItemAsSound(permissionCode, permissionIndex);
				}
			}
			else
			{
				// Access was not granted, so the pending request is dropped.
				permissionCode = -1;
				permissionIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Binds the audio service unless a bind is already active or requested, then registers the
	 * three local receivers. Each receiver is created only when its field is null, and onStop
	 * unregisters and nulls them, so each start registers one of each. broadcastManager must
	 * already exist from onCreate.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent(
					"com.mivorio.dev396765.app377067.audio.action.START",
					null, this,
					AudioService.class);
			// The player type extra is sent with the start action, matching the player type these
			// screens set on the service.
			intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new
					IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
			audioFilter.addAction(
					"com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction(
					"com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
			audioFilter.addAction(
					"com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new
					AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter =
					new
							IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new
					SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter =
					new
							IntentFilter(
							"com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new
					PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls when the service is already bound; a fresh bind refreshes them in
		// onServiceConnected.
		updateNowPlaying();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad into the same layout that onCreate filled.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id
				.contentAdLayout));
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache pass,
	 * unbinds, unregisters the receivers, drops cached views and stops the blink and progress
	 * updates.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio68798_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			// bindService registers the connection before onServiceConnected arrives, so a
			// requested bind is undone here too.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are looked up again lazily on the next start.
		titleView = null;
		seekBar = null;

		// The blink and the progress updates start again when the service connects on the next
		// onStart.
		stopBlinking();
		if (timeView != null)
		{
			// The progress updater may be queued on the time view; removing it here stops the
			// once-a-second updates while stopped.
			timeView.removeCallbacks(progressUpdater);
		}

		hideRefreshAction();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Called by the system when the device configuration changes
		// while your activity is stopping.
		retainingInstance = true;
		// onPause resets the flag to false.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any track info lookup and drops the service reference so later callbacks find
		// nothing to update.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saved on every pause so refreshList can restore the position after returning.
		saveScrollPosition();

		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// For an expandable list, an EXPANDED status re-expands, while a SAVED status reloads the
		// saved file if it is at most 86400000 ms, one day, old.
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Radio68798_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Each key written here is read back in onCreate under the same name. The scroll offset is
	 * written only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		// call superclass to save any view hierarchy
		super
				.onSaveInstanceState(bundle);

		if (pendingItem != null)
		{
			bundle.putParcelable("GettingTrackInfo",
					pendingItem);
		}
		bundle.putString("LastBad7Html",
				lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View trackInfoScrollView = trackInfoView.findViewById(R.id
					.scrollview);
			if (trackInfoScrollView != null)
			{
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady",
				refreshPending);
		bundle.putBoolean("NeedRefreshAction",
				refreshNeeded);
		bundle.putBoolean("PlaylistIsExpandable",
				playlistExpandable);

		bundle.putString("StatusText",
				statusText);
	}

	private static String
	buildEventName()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		// The check is delegated to the shared static ParentChecker with the "material" label.
		return parentChecker.isReachable(this,
				"material");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * A named preferences file, separate from the activity-private file that getPreferences uses
	 * for the scroll position.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs =
				getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity",
						Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Resolution order: the stored PLAYLIST_MODE name, then this list's mode, then the service's
	 * mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode resolveShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString(PREF_PLAYLIST_MODE, null) : null;
		if (savedMode != null)
		{
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void showRefreshAction()
	{
		// Show progress on the refresh action until loading is complete;
		// if the menu isn't ready yet, do it once it is.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	/**
	 * Clears the pending flag even without a menu item, so a later onCreateOptionsMenu does not
	 * show stale progress.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Inflates the options, shows share as an action when that is enabled and removes it
	 * otherwise, and keeps refresh only while refreshNeeded is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater =
				getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(
							MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			// The item is cached so later show and hide calls can expand or collapse its action
			// view.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				// The load started before the menu item was ready, so show
				// the progress now that the item exists.
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * The shuffle items leave handled false, so the superclass also receives them. The repeat
	 * items count as handled only when a list exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();

		Playlist.ShuffleMode playlistMode;
		Playlist.RepeatMode repeatMode;
		switch (itemId)
		{
				case R.id.shuffle_mode_off:
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(playlistMode, null);
					break;
				case R.id.shuffle_mode_on:
					playlistMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(playlistMode, null);
					break;
				case R.id.repeat_mode_off:
					if (playlist != null)
					{
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, null);
						handled = true;
					}
					break;
				case R.id.repeat_mode_single:
					if (playlist != null)
					{
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, null);
						handled = true;
					}
					break;
				case R.id.repeat_mode_all:
					if (playlist != null)
					{
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, null);
						handled = true;
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					handled = true;
					break;

				case R.id.refresh:
					// The position is saved first, so refreshList can restore it after the
					// expanded list arrives.
					saveScrollPosition();
					expandPlaylist();
					buildEventName();
					getActivityTitleForAnalytics();
					// The analytics event is recorded with the Refresh action for this screen.
					Analytics.logEvent("Radio", "Refresh", "Radio68798");
					Analytics.logDetail("Radio", "Refresh", null);
					handled = true;
					break;

				case R.id.goto_current_track:
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
					handled = true;
					break;

				case R.id.share:
					String sharedMessage = "";
					// Prefers the service's now-playing text plus the uri of a remote item.
					// Without a current track, it uses the list's current item through
					// buildNowPlayingText. Example: text "Song A" with remote uri U gives
					// "listening_to(Song A) U".
					if (audioService != null &&
							audioService.hasCurrentTrack())
					{
						String nowPlaying = audioService.getNowPlayingText();
						if (nowPlaying != null && nowPlaying.length() > 0 &&
								!nowPlaying.equals(getString(R.string
										.no_track)))
						{
							sharedMessage = getString(R.string
									.listening_to, nowPlaying);
						}
						AudioItem item1 = audioService.getCurrentItem();
						if (item1 != null && item1.isRemote())
						{
							if (sharedMessage.length() > 0)
							{
								sharedMessage += " ";
							}
							sharedMessage += item1.uri;
						}
					}
					else
					{
						if (playlist != null)
						{
							int nowPlayingIndex = playlist.getCurrentIndex();
							if (nowPlayingIndex != -1)
							{
								AudioItem item1 = playlist.getCurrentItem();
								sharedMessage = buildNowPlayingText(item1);
							}
						}
					}
					// Nothing to share falls back to the station name from StationNames.
					if (sharedMessage.length() == 0)
					{
						String appName =
								StationNames.getName(this, appNameResId);
						sharedMessage = getString(R.string
								.listening_to, appName);
					}

					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							sharedMessage);
					startActivity(shareIntent);
					handled = true;
					break;

				default:
					break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio68798");
	}

	/**
	 * The group id of each entry encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm,
	 * 4 share) and the item id carries the position, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null)
		{
			return;
		}
		if (!playlist.isValidIndex(position))
		{
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires telephony, matching the check in setAsSound.
		if (ringtoneEnabled && hasTelephony())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A color of -1 means no swatch, so the control bar keeps its background; the text color
		// is applied either way.
		if (color != -1)
		{
			swatchColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id
					.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * The position comes from the item id and the action from the group id. Unknown groups, or an
	 * id of -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6)
		{
			// Track info
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					// The lookup itself starts in onPrepareDialog for dialog 3, which reads
					// pendingItem.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case 1:
				// The break inside the if leaves the switch. Without write access the request is
				// deferred and resumed in onActivityResult.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						setItemAsSound(1, position);
						break;
					}
					requestWriteSettings(1, position);
				}
				break;

			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						setItemAsSound(2, position);
						break;
					}
					requestWriteSettings(2, position);
				}
				break;

			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						setItemAsSound(3, position);
						break;
					}
					requestWriteSettings(3, position);
				}
				break;

			case 4:
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null)
						{
							String sharedMessage =
									buildNowPlayingText(item2);
							if (sharedMessage.length() == 0)
							{
								sharedMessage = getString(R.string
										.listening_to, StationNames.getName(this, appNameResId));
							}

							shareIntent = new Intent(android.content
									.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
									sharedMessage);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;

			// Builds a play intent as a PendingIntent that the cache service fires when the
			// download finishes. It carries the track index, the list id, the manager preferences
			// name, the title, and a PendingIntent that reloads the saved list. Each PendingIntent
			// gets its own request code from RequestCodes.next.
			case 11:
				// Download and play when ready.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String trackTitle = audioItem.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev396765.app377067.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX",
								position);
						playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE",
								3);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra(
								"com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
								Radio68798_PlaylistManager.getPrefsName());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE",
									trackTitle);
						}
						Intent loadIntent = Radio68798_PlaylistManager.createLoadIntent(this,
								"Radio68798_playlist.json");
						playIntent.putExtra(
								"com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
						// Without a PendingIntent nothing is downloaded; a toast reports it
						// instead.
						if (playPendingIntent == null)
						{
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							break;
						}
						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with AUTOPLAY carries the same PendingIntent.
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true,
									playPendingIntent);
						}
						else
						{
							Intent cacheIntent = new Intent(
									"com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY",
									true);
							cacheIntent.putExtra(
									"com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(cacheIntent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio68798");
					}
				}
				break;

			// Downloads without playing afterwards, and only for downloadable items that are not
			// live streams.
			case 12:
				// Download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent cacheIntent = new Intent(
									"com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY",
									false);
							startService(cacheIntent);
						}
						else
						{
							cacheService.startDownload(audioItem.uri);
						}
					}
				}
				break;

			// Cancelling needs a bound cache service; otherwise nothing happens.
			case 13:
				// Cancel download
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(position);
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio68798");
				break;

			// Acts only when the row is the current track of the list the service is playing.
			case 16:
				// Pause
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
				break;

			case 17:
				// Stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				break;

			// Stops playback when the row is the service's current track, then resets the stored
			// progress for its uri to 0. Without a cache service only the stop happens, and the
			// list is repainted after any change.
			case 18:
				// Stop and remove from cache
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.stopPlayback();
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file, through the bound service when there is one and through a
			// DELETE intent otherwise.
			case 19:
				// Delete
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent(
									"com.mivorio.dev396765.app377067.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.delete(audioItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Updates the controls only when the service plays this screen's list. The title is set only
	 * while titleView is null, which playTrack and onStop arrange. While playing, the progress
	 * updater is queued.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlaylistActive())
		{
			if (audioService.hasCurrentTrack())
			{
				if (titleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				// -1 from the service shows 0:00.
				setTimeText(currentPosition != -1 ?
						TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying() && timeView != null)
				{
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			// Buttons follow the service even when there is no current track.
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void updatePlayButtons(boolean playing)
	{
		// Any other list on the service forces the idle look. Example: the service plays another
		// screen's list, so playing becomes false and the play button is shown.
		playing &= isPlaylistActive();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isPlaylistActive()
	{
		// True only when the service holds a list that is the same as this screen's.
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Example: title "Jazz", album "Live", artist "Band" gives "Jazz (Live, Band)". A shareable
	 * uri is appended after a space. An empty title falls back to the uri alone. A non-empty
	 * result is wrapped in the listening_to string; otherwise it stays empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				nowPlaying = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Example with only a year: title "Jazz" and year "1999" give "Jazz (1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					nowPlaying += " (";
					if (hasAlbum)
					{
						nowPlaying += album;
						if (hasArtist)
						{
							nowPlaying += ", ";
							nowPlaying += artist;
						}
						if (hasYear)
						{
							nowPlaying += ", ";
							nowPlaying += year;
						}
					}
					else if (hasArtist)
					{
						nowPlaying += artist;

						if (hasYear)
						{
							nowPlaying += ", ";
							nowPlaying += year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}
		// Wraps a non-empty result in the listening_to string; an item with no title and no uri
		// gives "".
		nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
		return nowPlaying;
	}

	/**
	 * Play sends the list's current index (0 without a list) to the service. Prev and next go to
	 * the service while it plays this list, and otherwise just move the list cursor and repaint.
	 * Shuffle and repeat cycle their modes with a toast.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
		{
			return;
		}
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// The service is handed this list first, so the play action refers to it.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent =
						new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX",
						trackIndex);
				intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE",
						3);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio68798");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlaylistActive())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistActive())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggles between SEQUENTIAL and SHUFFLE, starting from the resolved mode.
			Playlist.ShuffleMode mode = resolveShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, getString(R.string
						.audio_shuffle_is_on));
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, getString(R.string
						.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from OFF when there is no
			// list.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R
							.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R
							.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R
							.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * A single Toast is reused, so quick toggles replace its text instead of queuing new toasts.
	 */
	private void showToast(String toastMessage)
	{
		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio68798_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the views, the controls and the recycler, restores saved dialog and status state,
	 * then gets a list either from the playlist manager or directly from the resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio68798_activity_title);

		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null)
		{
			musicStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID, so the inflated layout keeps its own root id.
			musicStub.setInflatedId(View.NO_ID);
			// A failed inflate hides the stub so no empty control area is left.
			if (musicStub.inflate() == null)
			{
				musicStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Use this setting to improve performance if you know that
		// changes in content do not change the layout size of the
		// RecyclerView
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once, because -1 marks it as unset.
		if (appNameResId == -1)
		{
			appNameResId = StationNames.getDefaultIndex(this);
		}

		boolean trackInfoRequested;
		if (savedInstanceState != null)
		{
			// True when the info dialog was showing or a lookup was in flight; either one changes
			// the load age below.
			trackInfoRequested =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
					"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshPending =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoRequested = false;
		}

		Intent launchIntent = getIntent();
		if (launchIntent != null)
		{
			// The start track is consumed later by refreshList or the service connection.
			autoPlayTrack =
					launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		// The pending load flag starts false on each creation.
		playlistLoadPending = false;
		if (!Radio68798_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array
					.Radio68798_track_types, R.array.Radio68798_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Loads a saved list that is at most one day old when no track info is involved,
				// and passes a max age of 0 otherwise.
				loadPlaylist(
						(!showingTrackInfo && !trackInfoRequested) ?
						86400000L :
						0L);
			}
			else
			{
				// Hard-coded list
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio68798/radio_playlist_16";
				Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this,
						R.array.Radio68798_track_files,
						R.array.Radio68798_track_titles,
						R.array.Radio68798_track_descriptions,
						R.array.Radio68798_track_types);
				loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedBuilder.shuffleMode = resolveShuffleMode();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				loadedBuilder.id = getClass().getName();
				// A list that does not need expanding is built synchronously from the four
				// resource arrays and shown at once.
				playlist = loadedBuilder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// The manager is still loading, so nothing is requested again. A fresh start
				// recomputes the flags, while a restored one keeps the saved values.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array
						.Radio68798_track_types, R.array.Radio68798_track_files);
			}
			if (Radio68798_PlaylistManager.isExpanding(this))
			{
				// An expansion in progress shows its spinner again.
				showRefreshAction();
			}
		}

		// Set the hardware buttons to control the music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a text
		// color.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the gathered track info and dialog 3 is the indeterminate progress shown
	 * while a lookup runs; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				// Track info
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								// Closing the dialog clears the flag, so it is not reopened after
								// recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case 3:
				// Getting track info
				ProgressDialog progressDialog =
						new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(
						R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the lookup, forgets its item and
						// removes the dialog, so the next request creates it anew.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			// Fills each section from its field and hides its heading, line and text when the
			// field is empty.
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (trackInfoTitle != null &&
								trackInfoTitle.length() > 0)
						{
							// An empty title shows the track_has_no_title string instead.
							titleView.setText(trackInfoTitle);
						}
						else
						{
							String title = getString(
									R.string.track_has_no_title);
							titleView.setText(title);
						}
					}
					View headingView =
							trackInfoView.findViewById(R.id.artist_heading);
					View lineView =
							trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(
							R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() >
							0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() >
							0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() >
							0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(
							R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(
							R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(
							R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast
							.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(
							R.id.description_heading);
					lineView = trackInfoView.findViewById(
							R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(
							R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0)
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id
											.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll happens after the dialog lays out,
								// restoring the saved offset.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0,
												trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (headingView != null)
						{
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null)
						{
							lineView.setVisibility(View.GONE);
						}
						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// A live stream is queried with RemoteTrackInfoTask unless its uri equals lastBadHtml,
			// which shows empty stream info instead. An asset is read through a file descriptor.
			// Anything else goes to HtmlInfoTask.
			case 3:
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;
					if (item.type.isLiveStream())
					{
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							// The listener reports the result to showTrackInfo, or records the
							// failing uri in lastBadHtml.
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoDownloadListener(this, item));
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
							return;
						}
						// A stream that failed before skips the query and shows empty stream info.
						showTrackInfo(item, StreamInfo.empty());
						return;
					}

					pendingItem = item;
					MetadataListener callback = new MetadataTrackInfoListener(this, item);
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String audioPath = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when it is
							// non-empty. Example: folder "radio" and uri "a.mp3" give
							// "radio/a.mp3".
							String assetPath = assetFolder != null && !"".equals(assetFolder)
									? assetFolder + "/" + audioPath : audioPath;
							assetTask.execute(new AssetFileDescriptor[] {
									getAssets().openFd(assetPath) });
						}
						catch (IOException ex)
						{
							// On a failed open, the lookup state is cleared and the fallback
							// dialog is posted through the handler.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
						return;
					}
					HtmlInfoTask remoteTask = new HtmlInfoTask(callback);
					trackInfoTask = remoteTask;
					remoteTask.execute(new String[] { item.uri });
					return;
				}
				// Reached when dialog 3 is prepared without an item; a toast is posted and the
				// error is logged.
				if (handler != null)
				{
					handler.post(new UnableToGetInfoRunnable(this));
				}
				Analytics.logDetail("Radio", "Show Track Info",
						"Error (AudioItem null)");
				break;

			default:
				break;
		}
	}

	/**
	 * Clears the lookup state, then on the main thread removes the progress dialog, fills the info
	 * fields from the item and the stream info, and shows dialog 2. The analytics label says
	 * whether the stream's uri is still new.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					if (info != null && info != StreamInfo.empty())
					{
						String newLine = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0)
						{
							// Example: item title "Radio One" and song "Song B" give "Radio One",
							// two line separators, then "Song B".
							trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// A non-zero status shows as online.
						int stringResId = info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						// Five lines: status, current and unique listeners, peak listeners, max
						// listeners, bitrate.
						trackInfoShoutcast = getString(stringResId) + newLine +
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + newLine +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
								getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// Only the description comes from the item; artist, album and year stay empty
					// for streams.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					String analyticsLabel = "Invalid 7.html";
					if (isNewHtml(item.uri))
					{
						analyticsLabel = "Valid 7.html";
					}
					Analytics.logDetail("Radio",
							"Show Track Info", analyticsLabel);
				}
			});
		}
	}

	/**
	 * Drops the running lookup, as its result has arrived.
	 */
	void resetTrackInfo()
	{
		// Clears the task and the pending item.
		trackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * A new info dialog starts scrolled to the top.
	 */
	void prepareTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Asks the manager to load the saved json list if it is no older than maxAge milliseconds. The
	 * reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(
				"com.mivorio.dev396765.app377067.Radio68798.PlaylistManager.action.LOAD",
				null, this,
				Radio68798_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
				"Radio68798_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Routes a stream lookup's result back into the activity it belongs to.
	 */
	static final class TrackInfoDownloadListener
	implements RemoteTrackInfoTask.Callback
	{  
		final Radio68798 owner;
		final AudioItem item;

		TrackInfoDownloadListener( Radio68798 broadcastReceiver, AudioItem audioItem )
		{
			owner = broadcastReceiver;
			item = audioItem;
		}

		@Override
		public final void onStreamInfo( StreamInfo streamInfo )
		{
			// showTrackInfo posts its work to the activity's handler, so the dialog changes run on
			// the main thread.
			owner.showTrackInfo( item, streamInfo );
		}

		@Override
		public final void onError( String html, int responseType )
		{
			// Only these two response types keep the stream's uri.
			if ( responseType == -3 || responseType == -1 ) {
				// Other error types leave lastBadHtml unchanged, so it may still hold the uri from an
				// earlier error.
				owner.lastBadHtml = html;
			}
		}
	}

	/**
	 * Fallback when an asset cannot be opened: shows the info dialog with just the title and
	 * description.
	 */
	static final class TrackInfoErrorRunnable
	implements Runnable
	{  
		final Radio68798 owner;
		final AudioItem item;

		TrackInfoErrorRunnable( Radio68798 radio, AudioItem audioItem )
		{
			owner = radio;
			item = audioItem;
		}

		@Override
		public final void run()
		{
			// Removes the progress dialog and resets the lookup and scroll state before filling
			// the fields.
			owner.removeDialog( 3 );
			owner.resetTrackInfo();
			owner.prepareTrackInfo();

			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.showingTrackInfo = true;   
			owner.showDialog( 2 );
			Analytics.logDetail( "Radio", "Show Track Info", "Error (AssetFileDescriptor)" );
		}
	}

	/**
	 * Shown when the progress dialog is prepared with no item: removes it and shows a long toast.
	 */
	static final class UnableToGetInfoRunnable
	implements Runnable
	{  
		final Radio68798 owner;

		UnableToGetInfoRunnable( Radio68798 broadcastReceiver )
		{
			owner = broadcastReceiver;
		}

		@Override
		public final void run()
		{
			owner.removeDialog( 3 );
			final Toast toast = Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG );
			toast.show();
		}
	}
}
