/*
 * Shows a radio station playlist in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService bound for downloads. The activity keeps its own Playlist
 * and the service's Playlist in step: when the service connects, when playlist-manager broadcasts
 * arrive and on user actions, it hands its playlist to the service. It follows player state
 * through local broadcasts to switch the play and pause buttons, the title line and a blinking
 * time field. An expandable playlist is loaded, expanded and saved as a JSON file by a playlist
 * manager service, and its result broadcasts replace the field; otherwise the playlist is built
 * straight from resource arrays. Per-track context menus cover track info lookups run as
 * background tasks, sharing, cache actions and setting sounds, where system-settings and storage
 * permissions are asked in turn while the pending request waits in two fields.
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

/**
 * The adapter gets this activity as its click and context menu listener, so a tapped row goes to
 * playTrackAt through onItemClick and a long press builds its menu in onCreateItemContextMenu.
 */
public class Radio245836 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Request codes for the storage permission. They also serve as the pending sound kind in
	 * pendingRingtoneType and are mapped to RingtoneManager types once the permission is held or
	 * granted.
	 */
	private final static int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
	private final static int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
	private final static int REQUEST_WRITE_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult uses it to resume the
	 * pending sound request.
	 */
	private final static int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Context menu group ids. onContextItemSelected switches on the group and reads the menu item
	 * id as the track position.
	 */
	private final static int CONTEXT_GROUP_RINGTONE = 1;
	private final static int CONTEXT_GROUP_NOTIFICATION = 2;
	private final static int CONTEXT_GROUP_ALARM = 3;
	private final static int CONTEXT_GROUP_SHARE = 4;
	private final static int CONTEXT_GROUP_TRACK_INFO = 6;
	/**
	 * Cache action groups; each acts on the track whose position is the menu item id.
	 */
	private final static int CONTEXT_GROUP_CONTEXT_MENU_CACHE_SET_TRACK = 11;
	private final static int CONTEXT_GROUP_CONTEXT_MENU_CACHE_DOWNLOAD = 12;
	private final static int CONTEXT_GROUP_CONTEXT_MENU_CACHE_CANCEL = 13;
	private final static int CONTEXT_GROUP_CONTEXT_MENU_CACHE_PLAY_ANY = 14;
	private final static int CONTEXT_GROUP_CONTEXT_MENU_CACHE_PLAY_DOWNLOADED = 15;
	private final static int CONTEXT_GROUP_CONTEXT_MENU_CACHE_PAUSE = 16;
	private final static int CONTEXT_GROUP_CONTEXT_MENU_CACHE_STOP = 17;
	private final static int CONTEXT_GROUP_CONTEXT_MENU_CACHE_RESTART = 18;
	private final static int CONTEXT_GROUP_CONTEXT_MENU_CACHE_DELETE = 19;
	/**
	 * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private LocalBroadcastManager broadcastManager;
	/**
	 * Station index handed to StationNames.getName when share text has nothing else to say.
	 */
	int accentColor = 0xffffffff;
	/**
	 * Running track info lookup. It is cleared when its result is shown, when the progress dialog
	 * is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last text put in the title line. It is saved across recreation and compared with the
	 * no-track string when playback stops.
	 */
	private String statusText;
	/**
	 * Contents of the track info dialog, held in fields so onPrepareDialog can refill the view and
	 * onSaveInstanceState can persist them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog. It is read from the open dialog on save and applied again
	 * through a posted scroll once the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. It is saved as a Parcelable so a recreated activity knows
	 * a lookup was under way.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Holds one of the REQUEST_WRITE_PERMISSION codes, not a RingtoneManager type; -1 in both
	 * fields means no request is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingRingtoneIndex = -1;
	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One toast reused by showToast, so quick taps replace the message instead of stacking toasts.
	 */
	private Toast toast = null;
	private int toolbarColor;
	/**
	 * Starting tint, kept if applyThemeColor finds no toolbar theme.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected. bindRequested marks a bindService call
	 * that may not have connected yet, so onStart does not bind twice and onStop still unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Feature switches for context menu entries and the share action. The menu adds an entry only
	 * when its switch is on, and onContextItemSelected checks it again.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareTrackEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * True when the playlist comes through the playlist manager instead of straight from
	 * resources; saved across recreation.
	 */
	private boolean playlistExpandable;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Cache refresh task; onStop cancels it.
	 */
	private CacheRefreshTask cacheTask;
	/**
	 * Visibility the blinker gives the time field on its next tick; flipped on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction, so it runs posted work on the main thread. Lookup callbacks use
	 * it to reach the dialogs.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick shows or hides the current time, so the time blinks while paused. A tick does
	 * nothing until setTimeText has found currentTimeView.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Display rotation seen at creation.
	 */
	private int lastRotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected and updatePlaylistAdapter first has both a playlist and the service
     * consumes it.
     */
    private int autoPlayTrack = -1;
	/**
	 * Asks for the first track to be played once possible; cleared together with autoPlayTrack.
	 */
	private boolean autoPlayPending;
	private Playlist playlist;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; the result is checked for null before
			// each use below.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Refreshes the title, time and buttons now that the service can be queried. It
			// returns early unless the service holds this playlist.
			updatePlaybackState();
			// A service already paused on this playlist starts the blinking time at once.
			if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist currentPlaylist = audioService.getPlaylist();
					if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
					{
						// Service has no playlist, so give it this activity's playlist, but don't start playing
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoResume(false);
					}
					else
					{
						if (playlist.isSameAs(currentPlaylist))
						{
							// The playlists match, so use the service one
							playlist = currentPlaylist;
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							// The adapter is pointed at the same instance, so rows read the
							// service's current index and state.
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(currentPlaylist);
							}
						}
					}
					// Autoplay from the launch intent runs here when the service connects after
					// the playlist exists; updatePlaylistAdapter covers the opposite order.
					if (autoPlayTrack >= 0)
					{
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Sets the shared cache file first and then merges this station's own cache file, in
			// that order.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio245836_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The loader reference is dropped together with the cache connection.
			trackInfoLoader = null;
		}
	};
	/**
	 * View inflated for the info dialog in onCreateDialog; null until that dialog is first
	 * created.
	 */
	private View trackInfoView;
	private LoadTask trackInfoLoader;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later. It is saved across recreation.
	 */
	private boolean progressStarted;
	/**
	 * Decides whether the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Uri that isNewBadHtml compares against; a live stream with this uri skips the remote lookup.
	 * Volatile, so a write on one thread is seen by the others.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is open. It drives saving the dialog's contents and filling it in
	 * onPrepareDialog, and after recreation it makes onCreate load the playlist with an age limit
	 * of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * Builds the "listening to" text. Title T with album A and year Y gives "T (A, Y)"; a remote
	 * item also gets " " and its uri. With no title, only the uri is used. A null item or missing
	 * fields give "".
	 */
	private String buildListeningText(AudioItem item)
	{
		String ret = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// Example with no album: title "Song", artist "Band" and year "1999" give "Song
				// (Band, 1999)"; year alone gives "Song (1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				// A remote item also carries its stream uri, so shared text points to the station.
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}
				ret = title;
			}
			else
			{
				String url = item.uri;
				if ((url != null) && (url.length() > 0))
				{
					ret = item.uri;
				}
			}
		}
		// listening_to wraps a non-empty result. An empty result stays empty, so callers can fall
		// back to the station name.
		return (ret.length() > 0) ? getString(R.string.listening_to, ret) : ret;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio245836_activity_title);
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
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS :
				// The user can leave the settings screen without granting. The stored request is
				// replayed only when the grant is now present.
				if (canWriteSettings())
				{
					if ((pendingRingtoneType != -1) && (pendingRingtoneIndex != -1))
					{
						setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneIndex);
					}
				}
				else
				{
					// Denied, so the pending request is dropped and a later permission result does
					// not act on it.
					pendingRingtoneType = -1;
					pendingRingtoneIndex = -1;
				}
				break ;
			default :
				break ;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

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
				// Play always hands this activity's playlist to the service first, so playback
				// starts from this list's current index even if the service held another playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the index sent is 0.
				int selection = (playlist != null) ? playlist.getCurrentIndex() : 0;
				i.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", selection);
				i.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
				startService(i);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio245836");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service holds this playlist, it moves the track itself. Otherwise only the
			// list cursor moves and the rows are redrawn; nothing plays.
			if (isPlaylistPlaying())
			{
				Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(i);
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying())
			{
				Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(i);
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
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// SEQUENTIAL switches to SHUFFLE; any other mode switches back to SEQUENTIAL.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the cycle starts
			// from OFF, so the next mode is ONE_TRACK.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break ;
				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break ;
				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break ;
				default :
					break ;
			}
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0)
		{
			return;
		}
		playTrackAt(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio245836");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// An invalid position or a missing playlist leaves the menu empty.
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Each entry's item id is the track position, which onContextItemSelected reads
				// back.
				menu.add(CONTEXT_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs isNonPhoneDevice to be true; notification and alarm
			// entries need only their switches.
			if (ringtoneEnabled && isNonPhoneDevice())
			{
				menu.add(CONTEXT_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(CONTEXT_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(CONTEXT_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled)
			{
				menu.add(CONTEXT_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 carries no track position, so such items go straight to the superclass.
		if (itemId != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case CONTEXT_GROUP_RINGTONE :
					if (ringtoneEnabled)
					{
						// From API 23 writing system settings needs its own grant. Without it the
						// request goes through requestWriteSettingsPermission first and resumes in
						// onActivityResult.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_WRITE_PERMISSION_RINGTONE, itemId);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, itemId);
						}
					}
					break ;
				case CONTEXT_GROUP_NOTIFICATION :
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, itemId);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, itemId);
						}
					}
					break ;
				case CONTEXT_GROUP_ALARM :
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(REQUEST_WRITE_PERMISSION_ALARM, itemId);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM, itemId);
						}
					}
					break ;
				case CONTEXT_GROUP_SHARE :
					if (shareTrackEnabled)
					{
						// The branches below set either msgId or intent, never both: a missing
						// playlist or item gives a message, a found item gives a share intent.
						int msgId = 0;
						Intent intent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(itemId);
							if (audioItem != null)
							{
								String message = buildListeningText(audioItem);
								if (message.length() == 0)
								{
									// When the item has neither title nor uri, the text names the
									// station chosen by accentColor.
									message = getString(R.string.listening_to,
														StationNames.getName(Radio245836.this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else
							{
								msgId = R.string.error_could_not_get_selected_item;
							}
						}
						else
						{
							msgId = R.string.error_no_playlist;
						}
						if (msgId != 0)
						{
							Toast.makeText(Radio245836.this, msgId, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break ;
				case CONTEXT_GROUP_TRACK_INFO :
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// The lookup itself starts in onPrepareDialog for the progress dialog,
							// which reads pendingTrackItem.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break ;
				case CONTEXT_GROUP_CONTEXT_MENU_CACHE_SET_TRACK :
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						// Only downloadable items that are not live streams can be cached.
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Separate codes from RequestCodes.next keep the play and load
							// PendingIntents distinct, so neither replaces the other.
							int pendingId = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							// Intent that plays the track once the download has finished
							Intent cacheIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null,
							                                this, AudioService.class);
							cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", itemId);
							cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null)
							{
								cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID",
								                     currentPlaylist.id);
							}
							cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
							                     Radio245836_PlaylistManager.getPrefix());
							if ((title != null) && !title.isEmpty())
							{
								cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
							}
							// A PendingIntent that loads the saved playlist file travels inside
							// the play intent.
							Intent loadIntent = Radio245836_PlaylistManager.createLoadIntent(this,
							                                                                 "Radio245836_playlist.json");
							cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
							                     PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent cachePendingIntent = PendingIntent
									.getService(this, pendingId, cacheIntent,
									            0);
							if (cachePendingIntent != null)
							{
								// With the cache service bound the call is direct. Otherwise an
								// explicit DOWNLOAD intent starts the service with the uri,
								// autoplay set and the play PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, cachePendingIntent);
								}
								else
								{
									Intent i = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null,
									                      getApplicationContext(), AudioCacheService.class);
									i.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
									i.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
									i.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", cachePendingIntent);
									startService(i);
								}
								getAnalyticsEvent();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio245836");
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								               Toast.LENGTH_LONG).show();
							}
						}
					}
					break ;
				case CONTEXT_GROUP_CONTEXT_MENU_CACHE_DOWNLOAD :
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							// Plain download: no PendingIntent, and AUTOPLAY is false in the
							// fallback intent.
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri);
							}
							else
							{
								Intent i = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null,
								                      getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
								i.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
								startService(i);
							}
						}
					}
					break ;
				case CONTEXT_GROUP_CONTEXT_MENU_CACHE_CANCEL :
					// Cancelling needs the bound cache service; there is no intent fallback.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break ;
				case CONTEXT_GROUP_CONTEXT_MENU_CACHE_PAUSE :
					if (audioService != null && playlist != null)
					{
						// Pause, stop and restart act only when the service holds this playlist
						// and the menu's track is its current one.
						boolean thisItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (thisItem)
						{
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(i);
						}
					}
					break ;
				case CONTEXT_GROUP_CONTEXT_MENU_CACHE_STOP :
					if (audioService != null && playlist != null)
					{
						boolean thisItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (thisItem)
						{
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(i);
						}
					}
					break ;
				case CONTEXT_GROUP_CONTEXT_MENU_CACHE_RESTART :
					if (audioService != null && playlist != null)
					{
						// For the current track, restart stops playback and resets the cached
						// progress to 0. For any other track it resets the progress only if the
						// cache service is bound. The list is redrawn only when something changed.
						boolean changed = false;
						boolean thisItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (thisItem)
						{
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							audioService.stopPlayback();
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(itemId), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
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
					break ;
				// Both play groups simply play the track at that position.
				case CONTEXT_GROUP_CONTEXT_MENU_CACHE_PLAY_ANY :
				case CONTEXT_GROUP_CONTEXT_MENU_CACHE_PLAY_DOWNLOADED :
					playTrackAt(itemId);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio245836");
					break ;
				case CONTEXT_GROUP_CONTEXT_MENU_CACHE_DELETE :
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							// Deleting works directly on a bound cache service or through a DELETE
							// intent that carries the uri.
							if (audioCacheService != null)
							{
								audioCacheService.delete(audioItem.uri);
							}
							else
							{
								Intent i = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null,
								                      getApplicationContext(), AudioCacheService.class);
								i.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
								startService(i);
							}
						}
					}
					break ;
				default :
					// Unknown groups return the superclass result instead of true.
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// onStart registers the local broadcast receivers on this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio245836_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub is replaced by the radio controls layout. NO_ID as the inflated id leaves
			// the inflated root with the id from its own layout.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up after the stub is inflated, and each may be absent.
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// 0xffffffff is -1 as an int, so this default lookup runs unless accentColor was changed
		// before this point.
		if (accentColor == -1)
		{
			accentColor = StationNames.getDefaultIndex(this);
		}

		// needAutoPlay is set when a track info dialog or lookup was open before recreation;
		// below, it only lowers the playlist age limit to 0.
		boolean needAutoPlay = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needAutoPlay = showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				needAutoPlay = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title line is refilled at once; the rest waits for the service.
			if (statusText != null)
			{
				setTrackTitleText(statusText);
			}
			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = this.getIntent();
		// Launch extras are read only on a fresh start, so a recreation does not replay the
		// autoplay.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the playlist manager is already loading, no second load starts, and the activity
		// waits for PlaylistManagerReceiver to deliver the result.
		boolean expanding = Radio245836_PlaylistManager.isLoading(this);
		if (!expanding)
		{
			// An expandable playlist goes through the manager. loadPlaylist asks for the saved
			// JSON with a limit of 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 when track
			// info was open.
			playlistExpandable = Playlist
					.isExpandable(this, R.array.Radio245836_track_types, R.array.Radio245836_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				long age = 86400000;
				if (showingTrackInfo || needAutoPlay)
				{
					age = 0;
				}
				loadPlaylist(age);
			}
			else
			{
				// A non-expandable playlist is built at once from the four resource arrays, using
				// the stored shuffle mode and repeat OFF, and shown right away.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio245836/radio_playlist_2";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio245836_track_files,
				          R.array.Radio245836_track_titles,
				          R.array.Radio245836_track_descriptions,
				          R.array.Radio245836_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				updatePlaylistAdapter();
			}
		}
		else
		{
			// After recreation the restored flags stand; only a fresh start computes them again.
			if (savedInstanceState == null)
			{
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio245836_track_types, R.array.Radio245836_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Restarts the refresh spinner if the manager is mid-expansion. The menu may not exist
			// yet, and startRefreshAnimation allows for that.
			if (Radio245836_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 takes the primary color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog ret;
		switch (id)
		{
			case DIALOG_TRACK_INFO :
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its
				// children.
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				ret = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// OK and cancel both clear the flag, so the dialog's contents are
								// no longer refilled or saved.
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
				break ;
			case DIALOG_GETTING_TRACK_INFO :
				// Indeterminate spinner shown while the lookup started in onPrepareDialog runs.
				ret = new ProgressDialog(this);
				((ProgressDialog) ret).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) ret).setIndeterminate(true);
				ret.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling aborts the lookup and discards the managed dialog, so the
						// next showDialog builds it afresh.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break ;
			default :
				ret = super.onCreateDialog(id);
				break ;
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing on, the share item is always shown on the toolbar with its icon; with
		// sharing off it is removed.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is kept so the spinner can be started and stopped later. A start asked
		// for before the menu existed is carried out here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStarted)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			// cancel(true) may interrupt the task's background thread.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track :
				ret = true;
				// No jump target is offered here; the item only shows a message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break ;
			case R.id.refresh :
			{
				ret = true;
				// The scroll position is saved before the expanded playlist replaces the list.
				saveListPosition();
				reloadPlaylistFromResources();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio245836");
				Analytics.logDetail("Radio", "Refresh", null);
				break ;
			}
			case R.id.shuffle_mode_off :
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break ;
			}
			case R.id.shuffle_mode_on :
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break ;
			}
			case R.id.repeat_mode_off :
			{
				if (playlist != null)
				{
					ret = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break ;
			}
			case R.id.repeat_mode_single :
			{
				if (playlist != null)
				{
					ret = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break ;
			}
			case R.id.repeat_mode_all :
			{
				if (playlist != null)
				{
					ret = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break ;
			}
			case R.id.share :
				String message = "";
				// Prefers the service's now-playing text and skips the no-track placeholder. A
				// remote item gets its uri appended, as in buildListeningText.
				if ((audioService != null) && (audioService.hasCurrentTrack()))
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
					    (!trackTitle.equals(getString(R.string.no_track))))
					{
						message = getString(R.string.listening_to, trackTitle);
					}
					AudioItem playItem = audioService.getCurrentItem();
					if ((playItem != null) && (playItem.isRemote()))
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += playItem.uri;
					}
				}
				else
				{
					// Without a current service track, the list's current item is described
					// instead; index -1 means none.
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						message = buildListeningText(playlist.getCurrentItem());
					}
				}
				// Falls back to naming the station when neither source gave text.
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to,
					                    StationNames.getName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				ret = true;
				break ;
			case R.id.stop :
				if (audioService != null)
				{
					Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				ret = true;
				break ;
			default :
				break ;
		}

		return ret || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Scroll position and playlist state persist in the activity's own preferences while it is
		// in the background.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// The view is filled only while the dialog is meant to be showing and its view has
			// been inflated.
			if ((!showingTrackInfo) || (trackInfoView == null))
			{
				return;
			}
			// The title falls back to a placeholder. Each of the five sections below has a
			// heading, a line and a text view, all shown when the value is non-empty and all
			// hidden otherwise.
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
				                 getString(R.string.track_has_no_title));
			}
			View divider = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView heading = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
			{
				if (divider != null)
				{
					divider.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (heading != null)
				{
					heading.setText(trackInfoArtist);
					heading.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (divider != null)
				{
					divider.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
			}
			divider = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			heading = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
			{
				if (divider != null)
				{
					divider.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (heading != null)
				{
					heading.setText(trackInfoAlbum);
					heading.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (divider != null)
				{
					divider.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
			}
			divider = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			heading = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
			{
				if (divider != null)
				{
					divider.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (heading != null)
				{
					heading.setText(trackInfoYear);
					heading.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (divider != null)
				{
					divider.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
			}
			divider = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			heading = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
			{
				if (divider != null)
				{
					divider.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (heading != null)
				{
					heading.setText(trackInfoShoutcast);
					heading.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (divider != null)
				{
					divider.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
			}
			divider = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			heading = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (divider != null)
				{
					divider.setVisibility(View.VISIBLE);
				}
				if (line != null)
				{
					line.setVisibility(View.VISIBLE);
				}
				if (heading != null)
				{
					heading.setText(trackInfoDescription);
					heading.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new text has been laid out; before
					// layout the saved offset could not be reached.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (divider != null)
				{
					divider.setVisibility(View.GONE);
				}
				if (line != null)
				{
					line.setVisibility(View.GONE);
				}
				if (heading != null)
				{
					heading.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Each showDialog of the progress dialog starts one lookup for pendingTrackItem. The
			// task type depends on the item: remote for live streams, asset or HTML otherwise.
			AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					boolean isNew = isNewBadHtml(item.uri);
					if (isNew)
					{
						// Fetch the stream info in the background
						pendingTrackItem = item;
						Radio245836_TrackInfoDownloadListener callback = new Radio245836_TrackInfoDownloadListener(this, item);
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
					else
					{
						// Same source as the last failed one: show the info without stream details
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					Radio245836_TrackInfoMetadataListener callback = new Radio245836_TrackInfoMetadataListener(this, item);
					// Use different classes to load asset versus local file
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try
						{
							String fileName = item.uri;
							// Asset names are relative to the playlist folder when one is set; for
							// example folder "radio" and uri "a.mp3" open "radio/a.mp3".
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
							{
								fileName = playlist.folder + "/" + fileName;
							}
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, for example when it is missing.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							// The failure is reported through a posted runnable, which runs after
							// onPrepareDialog returns.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Radio245836_TrackInfoErrorRunnable(this, item));
							}
						}
					}
					else
					{
						// Other local items are read by HtmlInfoTask from the item uri.
						HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no item there is nothing to look up, so an error runnable is posted and
				// logged.
				if (handler != null)
				{
					handler.post(new Radio245836_UnableToGetInfoRunnable(this));
				}
				Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_PERMISSION_RINGTONE :
				// An empty grantResults array, as when the request is interrupted, counts as
				// denied.
				if ((grantResults.length > 0) && (grantResults[0] ==
				                                  PackageManager.PERMISSION_GRANTED))
				{
					// The track index comes from the pending field, because the permission request
					// carries only the code.
					startSetRingtoneService(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break ;
			case REQUEST_WRITE_PERMISSION_NOTIFICATION :
				if ((grantResults.length > 0) && (grantResults[0] ==
				                                  PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtoneService(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break ;
			case REQUEST_WRITE_PERMISSION_ALARM :
				if ((grantResults.length > 0) && (grantResults[0] ==
				                                  PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtoneService(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
				}
				break ;
			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break ;
		}
		// The pending request is dropped whatever the outcome, including after codes passed to the
		// superclass.
		pendingRingtoneType = -1;
		pendingRingtoneIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// When an expandable list comes back, a status of EXPANDED triggers a new expansion and
		// SAVED loads the file with the one-day limit; other statuses leave the list as it is.
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus status = Radio245836_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				reloadPlaylistFromResources();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long age = 86400000;
				loadPlaylist(age);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A lookup still in flight is saved by its item, so onCreate knows one was running.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Only an open dialog saves its scroll offset; otherwise onCreate reads the default of 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}

		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding happens at most once per start; onStop unbinds and clears both flags.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent i = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
			// The player type extra travels with the bind intent.
			i.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
			// Starts the service if not already started and binds to it
			bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created and registered only after onStop has cleared them, so each
		// registration is paired with one unregistration.
		if (audioReceiver == null)
		{
			IntentFilter playerBroadcastFilter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
			playerBroadcastFilter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerBroadcastFilter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
			playerBroadcastFilter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
			playerBroadcastFilter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
			playerBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, playerBroadcastFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter playlistBroadcastFilter = new IntentFilter(
					"com.mivorio.dev396765.app377067.Radio245836.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistBroadcastFilter.addAction("com.mivorio.dev396765.app377067.Radio245836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistBroadcastFilter.addAction("com.mivorio.dev396765.app377067.Radio245836.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistBroadcastFilter.addAction("com.mivorio.dev396765.app377067.Radio245836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistBroadcastFilter.addAction("com.mivorio.dev396765.app377067.Radio245836.PlaylistManager.broadcast.ERROR");
			playlistBroadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, playlistBroadcastFilter);
			}
		}

		// Brings the UI up to date if the service is already connected.
		updatePlaybackState();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is written back to its JSON file unless a save is already
		// running.
		if (playlistExpandable && !Radio245836_PlaylistManager.isSaving(this))
		{
			savePlaylistToFile();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindRequested also covers a bind that has not connected yet, which is unbound as well.
		if (serviceBound || bindRequested)
		{
			unbindService(audioConnection);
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

		// The updater and blinker start again from onStart and the service reconnect.
		if (blinker != null)
		{
			blinker.stop();
		}
		if (currentTimeView != null)
		{
			// Without a seek bar the progress updater posts on currentTimeView, so it is removed
			// there. The time is made visible in case the blinker left it hidden.
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Dropping these makes setTrackTitleText find the view again and makes updatePlaybackState
		// fetch the now-playing text again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int intendedColor, int selectedColor)
	{
		// -1 means no intended color, so the controls background is left unchanged.
		if (intendedColor != -1)
		{
			toolbarColor = intendedColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(selectedColor);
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

	private void applyThemeColor(int newColor)
	{
		// -1 reads the primary color from the toolbar theme; with no theme, primaryColor keeps its
		// previous value.
		if (newColor == -1)
		{
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else
		{
			primaryColor = newColor;
		}
		secondaryColor = primaryColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, so only their shape takes the color.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView) findViewById(R.id.stop);
		if (iv != null)
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 no runtime grant is needed to write system settings.
		boolean ret = true;
		if (Build.VERSION.SDK_INT >= 23)
		{
			ret = Settings.System.canWrite(this);
		}
		return ret;
	}

	private String getRingtoneTypeLabel(int type)
	{
		int resId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM :
				resId = R.string.alarm_sound;
				break ;
			case RingtoneManager.TYPE_NOTIFICATION :
				resId = R.string.notification_sound;
				break ;
			case RingtoneManager.TYPE_RINGTONE :
				resId = R.string.ringtone;
				break ;
			default :
				// Only the three RingtoneManager types have labels; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private boolean isNonPhoneDevice()
	{
		// True when there is no telephony service or it reports a phone type other than
		// PHONE_TYPE_NONE; false only for a device that reports no phone radio.
		boolean ret = true;
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE));
		if (telephonyManager != null)
		{
			int type = telephonyManager.getPhoneType();
			ret = (type != TelephonyManager.PHONE_TYPE_NONE);
		}
		return ret;
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void reloadPlaylistFromResources()
	{
		// Asks the playlist manager to expand the playlist from the four resource arrays and save
		// it to the JSON file. An empty playlist with this screen's settings serves as the
		// template.
		Intent i = new Intent("com.mivorio.dev396765.app377067.Radio245836.PlaylistManager.action.EXPAND", null, getApplicationContext(),
		                      Radio245836_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio245836/radio_playlist_2";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The template goes to the manager through a static setter, not through the intent.
		Radio245836_PlaylistManager.setLastPlaylist(builder
				                                            .build());
		i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245836_track_files);
		i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245836_track_titles);
		i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245836_track_descriptions);
		i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245836_track_types);
		i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio245836_playlist.json");
		i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
		startRefreshAnimation();
	}

	private void savePlaylistToFile()
	{
		String fileName = "Radio245836_playlist.json";
		Intent i = new Intent("com.mivorio.dev396765.app377067.Radio245836.PlaylistManager.action.SAVE", null, this,
		                      Radio245836_PlaylistManager.class);
		i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", fileName);
		// The playlist to save goes through setLastPlaylist; the intent carries only the file
		// name.
		Radio245836_PlaylistManager.setLastPlaylist(playlist);
		startService(i);
	}

	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio245836.PlaylistManager.action.LOAD", null, this,
		                           Radio245836_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio245836_playlist.json");
		// maxAge is in milliseconds; callers here pass 86400000 (one day) or 0.
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void startSetRingtoneService(int trackIndex, int ringtoneType)
	{
		// Checks run in order: storage mounted, playlist present, valid position with an item, not
		// a live stream, and for TYPE_RINGTONE a device with a phone type. Each failure shows its
		// own toast.
		boolean mounted = isExternalStorageMounted();
		if (mounted)
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						                               getRingtoneTypeLabel(ringtoneType)),
						               Toast.LENGTH_LONG).show();
					}
					else
					{
						boolean isPhone = isNonPhoneDevice();
						// Notification and alarm sounds pass this check on any device; a ringtone
						// needs isNonPhoneDevice to be true.
						if (isPhone || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							               Toast.LENGTH_LONG)
							     .show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
			                               getRingtoneTypeLabel(ringtoneType)),
			               Toast.LENGTH_LONG).show();
		}
	}

	private void setRingtoneWithPermission(final int requestCode, int trackIndex)
	{
		// Stored first so the dialog callbacks, onRequestPermissionsResult and onActivityResult
		// can complete or drop this request.
		pendingRingtoneType = requestCode;
		pendingRingtoneIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		    PackageManager.PERMISSION_GRANTED)
		{
			// Permission has not been granted and must be requested
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Provide an additional rationale to the user before asking again
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE :
								// Reads pendingRingtoneType at click time, which still holds
								// requestCode unless another request replaced it. That code comes
								// back in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio245836.this, new String[]{Manifest
										                                                                 .permission
										                                                                 .WRITE_EXTERNAL_STORAGE},
								                                  pendingRingtoneType);
								break ;
							case DialogInterface.BUTTON_NEGATIVE :
							default :
								pendingRingtoneType = -1;
								pendingRingtoneIndex = -1;
								break ;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showChoiceDialog(message, onClickListener, onCancelListener);
			}
			else
			{
				// Storage permission has not been granted yet. Request it directly.
				ActivityCompat
						.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						                    requestCode);
			}
		}
		else
		{
			// Permission already held: the code is mapped straight to its type, for example
			// REQUEST_WRITE_PERMISSION_ALARM (3) becomes TYPE_ALARM. An unknown code starts
			// nothing.
			int type = 0;
			switch (requestCode)
			{
				case REQUEST_WRITE_PERMISSION_RINGTONE :
					type = RingtoneManager.TYPE_RINGTONE;
					startSetRingtoneService(trackIndex, type);
					break ;
				case REQUEST_WRITE_PERMISSION_NOTIFICATION :
					type = RingtoneManager.TYPE_NOTIFICATION;
					startSetRingtoneService(trackIndex, type);
					break ;
				case REQUEST_WRITE_PERMISSION_ALARM :
					type = RingtoneManager.TYPE_ALARM;
					startSetRingtoneService(trackIndex, type);
					break ;
			}
			// Finished at once, so the pending request is cleared.
			pendingRingtoneType = -1;
			pendingRingtoneIndex = -1;
		}
	}

	private void requestWriteSettingsPermission(final int requestCode, int trackIndex)
	{
		pendingRingtoneType = requestCode;
		pendingRingtoneIndex = trackIndex;

		// Explain why the system settings permission is needed before opening the settings screen
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE :
						// Opens the system page for this package. The result returns to
						// onActivityResult as REQUEST_WRITE_SETTINGS, which resumes the pending
						// request.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break ;
					// Cancel or any other button drops the pending request.
					case DialogInterface.BUTTON_NEGATIVE :
					default :
						pendingRingtoneType = -1;
						pendingRingtoneIndex = -1;
						break ;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingRingtoneIndex = -1;
			}
		};
		showChoiceDialog(getString(R.string.write_settings_permission_request),
		                 onClickListener, onCancelListener);
	}

	private void showChoiceDialog(String message, DialogInterface.OnClickListener onClickListener,
	                              DialogInterface.OnCancelListener onCancelListener)
	{
		// One listener serves both buttons and tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private void setTimeText(String text)
	{
		// currentTimeView is found here on first use; the blinker and the progress updater rely on
		// it being set.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitleText(String text)
	{
		// statusText records the text even when the view is missing, so it can be saved and
		// restored.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages show nothing.
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		// The mode goes to both the local playlist and the service's playlist. It is stored by
		// enum name, which getPlaylistMode reads back.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}
		Playlist audioServicePlayList = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlayList != null)
		{
			audioServicePlayList.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes the preference synchronously before returning.
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			// The service gets the mode through its setter; the local playlist field is set
			// directly.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAudioPreferences();
		// A stored name wins, and valueOf throws if it is not a ShuffleMode constant.
		String stored = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (stored != null)
		{
			mode = Playlist.ShuffleMode.valueOf(stored);
		}
		// Fallback order: this playlist's mode, then the service's, then SEQUENTIAL.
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

	private void restoreListPosition()
	{
		SharedPreferences savedPrefs = getPreferences(Context.MODE_PRIVATE);
		if (savedPrefs != null)
		{
			// Scrolls to the first fully visible row saved by saveListPosition, or row 0 if none
			// was saved.
			int firstVisible = savedPrefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// A partly visible top row is skipped. When no row is fully visible, NO_POSITION
			// becomes 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION)
			{
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
	}

	private static String getAnalyticsEvent()
	{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void updatePlaylistAdapter()
	{
		// Returns early if the recycler has not been set up yet.
		if (recyclerView == null)
		{
			return;
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter == null)
		{
			// The first call creates the adapter; later calls give the existing one the new
			// playlist.
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
			                                             R.layout.audio_list_row_radio245836));
		}
		else
		{
			AudioListAdapter audioAdapter = (AudioListAdapter) adapter;
			if (adapter != null)
			{
				audioAdapter.setPlaylist(playlist);
			}
		}
		// The saved scroll position is restored after every playlist change.
		restoreListPosition();
		if ((playlist != null) && (audioService != null))
		{
			// Launch autoplay starts only if the service is stopped, or paused while holding
			// another playlist. Either way the request is used up.
			if (autoPlayTrack >= 0)
			{
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing))
				{
					playTrackAt(0);
				}
			}
			else
			{
				// Nothing pending, so autoPlayPending is left as it is.
				return;
			}
			autoPlayPending = false;
		}
	}

	// Brings the service in line with a newly loaded playlist, keeping the current track if it is in it
	private void updatePlaylistFromService(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				// A service holding a playlist that neither matches the current one nor is the
				// same as the new one is left untouched.
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
				}
				int index = servicePlaylist.getCurrentIndex();
				// If the service's own index no longer points at its current item, that item is
				// looked up in the new playlist, first as an item and then by uri; the result is
				// -1 when it is not found.
				if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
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
						index = -1;
					}
				}
				// The index is applied only if valid. The player state is copied so the list shows
				// the service's state.
				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			// A service without a playlist also receives the new one here.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean cachedFileExists(String fileName)
	{
		// True only with a bound cache service, a non-empty name and a file of that name in its
		// cache directory.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
		       && new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	private boolean isPlaylistPlaying()
	{
		// True when the service holds this playlist, whether or not audio is actually playing.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter. With no item or no service nothing starts, though the
		// playlist index has already moved.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				i.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
				startService(i);
				// Clearing trackTitleView makes the next updatePlaybackState fetch the now-playing
				// text again.
				trackTitleView = null;
				// An unbound activity binds again with the play intent, so state updates resume
				// once it connects.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackState();
				}
			}
		}
	}

	private boolean isNewBadHtml(String from)
	{
		// True for any non-null uri other than lastBadHtml; null counts as not new.
		boolean ret = (from != null) && (!from.equals(lastBadHtml));
		return ret;
	}

	/**
	 * Drops the running lookup and its item, as its result has arrived.
	 */
	void resetTrackInfo()
	{
		// Clearing both lets onSaveInstanceState stop saving the item.
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * A new info dialog starts scrolled to the top.
	 */
	void prepareTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Cleared at once, so a save made before the posted work runs does not record a finished
		// lookup.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			// Posted, so the dialog work runs on the handler's thread whichever thread delivered
			// the result.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					String title = null, shoutcast = "";
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Only a StreamInfo other than the shared empty instance adds stream details.
					// For example, song title "Tune" on an item titled "Station" gives "Station",
					// two line breaks, then "Tune".
					if ((info != null) && (info != StreamInfo.empty()))
					{
						// Stream info is available, so add its details
						String newLine = System.getProperty("line.separator");
						title =
								(info.getSongTitle().length() > 0) ? (item.title + newLine + newLine + info.getSongTitle()) : item.title;
						// Five lines: online or offline (status 0 is offline), current and unique
						// listeners, peak, maximum and bitrate.
						shoutcast = getString(
								info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						            + newLine
						            + getString(R.string.metadata_current_listeners,
						                        info.currentListeners, info.uniqueListeners)
						            + newLine
						            + getString(R.string.metadata_peak_listeners, info.peakListeners)
						            + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
						            newLine
						            + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						title = item.title;
					}
					trackInfoTitle = title;
					// Artist, album and year are blanked, so onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoShoutcast = shoutcast;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The logged result depends on whether the uri differs from lastBadHtml at
					// this moment.
					String success = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
					Analytics.logDetail("Radio", "Show Track Info", success);
				}
			});
		}
	}

	private void updateControlButtons(boolean checkPlaying)
	{
		// Play and pause swap: pause shows only when checkPlaying is true and the service holds
		// this playlist.
		boolean playing = checkPlaying && isPlaylistPlaying();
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

	private void updatePlaybackState()
	{
		// Does nothing unless the service holds this playlist.
		if ((audioService == null) || (!isPlaylistPlaying()))
		{
			return;
		}
		boolean hasPosition = audioService.hasCurrentTrack();

		int currentPosition = 0;
		if (hasPosition)
		{
			// The title is fetched only when the view is unset, which happens on first use and
			// after onStop or playTrackAt clears it.
			if (trackTitleView == null)
			{
				String text = audioService.getNowPlayingText();
				setTrackTitleText(text);
			}

			currentPosition = audioService.getPosition();
			// A position of -1 shows "0:00".
			String posText = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
			setTimeText(posText);
			boolean playing = audioService.isPlaying();
			if ((playing) && (currentTimeView != null))
			{
				// Removing before posting keeps a single updater chain, which reposts every 1000
				// ms while playing.
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
		{
			setTimeText("0:00");
		}
		updateControlButtons(audioService.isPlaying());
	}

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
			{
				return;
			}
			int currentPosition;
			boolean playerIsPlaying;
			String text;
			// With a seek bar, both the bar and the time are updated and the repost goes on the
			// bar; otherwise only the time is updated and the repost goes on currentTimeView.
			if (seekBar != null)
			{
				currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					text = TimeFormatter.format(currentPosition);
					setTimeText(text);
				}
				else
				{
					seekBar.setProgress(currentPosition);
					setTimeText("0:00");
				}
				playerIsPlaying = audioService.isPlaying();
				if (playerIsPlaying)
				{
					// The chain ends by itself once the service stops playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				currentPosition = audioService.getPosition();
				if (currentPosition != -1)
				{
					text = TimeFormatter.format(currentPosition);
					setTimeText(text);
				}
				else
				{
					setTimeText("0:00");
				}
				playerIsPlaying = audioService.isPlaying();
				if (playerIsPlaying)
				{
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void startRefreshAnimation()
	{
		// progressStarted stays true while the menu item does not exist yet, so
		// onCreateOptionsMenu starts the spinner later; once the item is expanded, the flag is
		// cleared.
		progressStarted = true;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStarted = false;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStarted = false;
	}

	/**
	 * Background pass that checks each track's cache record against the files on disk and against
	 * what the audio service is doing. It returns Boolean true if any record changed, so
	 * onPostExecute can redraw the list. It reads the activity's fields from the worker thread and
	 * stops early when cancelled.
	 */
	final class CacheRefreshTask extends AsyncTask
	{
		Radio245836 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] doe)
		{
			Playlist playlist = activity.playlist;
			boolean modified = false;
			if ((playlist != null) && (activity.audioCacheService != null))
			{
				boolean enabled = CachePrefs.isCacheEnabled();
				boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
				boolean audioServiceTrack;
				AudioItem currentItem;
				// With a service, tracks can also be marked playing, streaming, paused or stopped.
				if (activity.audioService != null)
				{
					audioServiceTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (audioServiceTrack)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						// When the service holds another playlist, each track is compared with the
						// empty item instead of the service's item.
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break ;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String uri = item.uri;
						boolean thisTrack = item.isSameAs(currentItem);
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached)
							{
								boolean doCache = enabled && activity.cachedFileExists(cacheItem.fileName);
								if (!doCache)
								{
									// If the file is supposed to be in the cache dir but has
									// gone missing, or if the cache is disabled in settings,
									// then erase the record of it having been cached,
									// regardless of whether it is currently playing
									activity.audioCacheService.setFileExists(uri, false);
									modified = true;
								}
							}
							else
							{
								// A record marked DOWNLOADED but not cached becomes NONE when its
								// file is missing or caching is off; otherwise it is marked as
								// present.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean doCache = enabled && activity.cachedFileExists(cacheItem.fileName);
									if (!doCache)
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									else
									{
										activity.audioCacheService.setFileExists(uri, true);
									}
									modified = true;
								}
							}
							CacheItem.CacheState cachedState = cacheItem.state;

							// Queued tracks start downloading when auto-download is on and the
							// item is downloadable and not live.
							if (autoDownloadEnabled && cachedState == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.startDownload(item.uri);
								}
							}
							else if (cachedState == CacheItem.CacheState.PLAYING || cachedState == CacheItem
									.CacheState.STREAMING)
							{
								// If this is supposed to be playing, is that still true?
								if (!audioServiceTrack || !thisTrack)
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}

						// The service's current track gets its live state; when it is neither
						// playing nor paused, it keeps whatever state was set above.
						if (audioServiceTrack && thisTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								modified = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								modified = true;
							}
						}
					}
				}
				else
				{
					// No audio service: only check the cached files
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i)
					{
						if (isCancelled())
						{
							break ;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String uri = item.uri;
						if (activity.audioCacheService.hasItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// Records whose file is present, and records that are neither cached
							// nor DOWNLOADED, are skipped without counting as changes.
							if (cacheItem.cached)
							{
								boolean doCache = enabled && activity.cachedFileExists(cacheItem.fileName);
								if (doCache)
								{
									continue;
								}
								activity.audioCacheService.setFileExists(uri, false);
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean doCache = enabled && activity.cachedFileExists(cacheItem.fileName);
								if (!doCache)
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								else
								{
									activity.audioCacheService.setFileExists(uri, true);
								}
							}
							else
							{
								continue;
							}
							modified = true;
						}
					}
				}
			}
			return Boolean.valueOf(modified);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean modified = (Boolean) result;
			// A cancelled task leaves the list as it is.
			if (!isCancelled())
			{
				if (modified && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			int currentPosition;
			String text;
			String playerStateName;
			if (!isPlaylistPlaying())
			{
				// This Activity is not showing the Playlist that is playing if any
				return;
			}
			if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action))
			{
				playerStateName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
				// valueOf throws for a name that is not a PlaybackState constant, and for a
				// missing extra.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
				switch (playerState)
				{
					// Preparing shows the new title, resets the bar and the time to zero and keeps
					// the time visible.
					case Preparing :
						if (audioService != null)
						{
							text = audioService.getNowPlayingText();
							setTrackTitleText(text);
						}
						updateControlButtons(true);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break ;
					case Playing :
						updatePlaybackState();
						updateControlButtons(true);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break ;
					// Paused starts the time blinking; Preparing, Playing and Stopped stop it and
					// show the time.
					case Paused :
						updateControlButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break ;
					case Stopped :
						// Stopped finds the seek bar if needed, resets it and clears the title
						// unless the title is the no-track text.
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControlButtons(false);
						if (blinker != null)
						{
							if (currentTimeView != null)
							{
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
						{
							setTrackTitleText("");
						}
						break ;
					default :
						break ;
				}

				// Every state change redraws the rows so their state markers follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position comes as SEEK_POSITION, and a missing extra counts as 0.
				if (seekBar != null)
				{
					currentPosition = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					text = TimeFormatter.format(currentPosition);
					setTimeText(text);
				}
				else
				{
					currentPosition = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					text = TimeFormatter.format(currentPosition);
					setTimeText(text);
				}
			}
			else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
				String newText;
				// Empty text shows the no-track string. While stopped, new text blanks the line
				// unless the line already shows no-track.
				if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
				{
					newText = nowPlayingText;
					if ((audioService != null) &&
					    (audioService.getState() == AudioService.PlaybackState.Stopped) &&
					    (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						newText = "";
					}
				}
				else
				{
					newText = getString(R.string.no_track);
				}
				setTrackTitleText(newText);
			}
			else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
				if (error != null)
				{
					setTrackTitleText(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app377067.Radio245836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playing is computed before the playlist is replaced. It is true when the service
				// has no playlist or holds the old one, and in that case the service is switched
				// to the new one below.
				boolean playing = (audioService != null) &&
				                  ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// The stored repeat and shuffle modes override those read from the file.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist;
				newPlaylist = Radio245836_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// This Activity's playlist has re-loaded from the playlist file
					updatePlaylistFromService(playlist);
					updatePlaylistAdapter();
					// The loaded playlist is written back to the file at once.
					savePlaylistToFile();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackState();
					// A service already paused on the new playlist starts the blinking time.
					if ((audioService != null) && (isPlaylistPlaying()) && (audioService
							                                                        .getState() == AudioService
							                                                        .PlaybackState.Paused))
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if (
					"com.mivorio.dev396765.app377067.Radio245836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				/*
                 * Handle failure to load playlist.
                 */
				reloadPlaylistFromResources();
			}
			else if ("com.mivorio.dev396765.app377067.Radio245836.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				/*
                 * Handle playlist update after expanding.
                 */
				boolean playing = (audioService != null) &&
				                  ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist;
				newPlaylist = Radio245836_PlaylistManager.getLastPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistFromService(playlist);
					updatePlaylistAdapter();
					if (playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Expansion has finished, so the spinner stops even when no playlist came back.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev396765.app377067.Radio245836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app377067.Radio245836.PlaylistManager.broadcast.ERROR".equals(action))
			{
				/*
                 * Handle general playlist manager errors.
                 */
				String statusText = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
				PlaylistStatus status = null;
				if (statusText != null)
				{
					// valueOf throws if the status text is not a PlaylistStatus constant.
					status = PlaylistStatus.valueOf(statusText);
				}
				if (status != null)
				{
					switch (status)
					{
						case ERROR_EXPANDING :
							stopRefreshAnimation();
							break ;
						default :
							break ;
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
		}
	}
}
