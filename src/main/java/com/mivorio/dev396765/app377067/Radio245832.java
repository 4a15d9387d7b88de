/*
 * Runs a radio station list screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a bound playback service and an audio cache service through intents and direct calls.
 * onCreate either builds the playlist from resource arrays or asks the playlist manager service to
 * load or expand a saved JSON copy. The manager answers with local broadcasts that replace the
 * playlist, sync it with the playback service and rebuild the list. onStart binds the playback
 * service and registers the receivers, and onStop unbinds, unregisters and saves an expandable
 * playlist, so these two must stay paired. Context menu entries carry their action in the group id
 * and the list position in the item id, and lead to the sound-setting permission chain, sharing,
 * the track info dialogs or cache commands.
 */
package com.mivorio.dev396765.app377067;

import android.app.PendingIntent;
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
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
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

public class Radio245832 extends MivorioActivity
	implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	/**
	 * -1 means no station index yet; onCreate then takes StationNames.getDefaultIndex. Both share
	 * paths pass this value to StationNames.getName when no track text is available.
	 */
	int themeColor = -1;
	/**
	 * Last text passed to setTrackTitle. It is saved in the instance state and compared with the
	 * no_track string, so a stopped player clears a real title but leaves the no-track text shown.
	 */
	private String statusText;
	/**
	 * Set when a refresh animation is asked for before the options menu has created
	 * refreshMenuItem; onCreateOptionsMenu sees it and starts the animation then. It survives
	 * recreation through the saved state.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. onCreate sets it only for an expandable
	 * playlist, and onCreateOptionsMenu removes the item otherwise.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the resource arrays describe a playlist that the manager service must expand. It
	 * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * cleared in onPause.
	 */
	private boolean retaining;
	/**
	 * Request code of the sound change waiting on a permission: 1 ringtone, 2 notification, 3
	 * alarm, or -1 for none. It and the next field carry the request through the permission dialog
	 * or the system settings screen and are reset to -1 when that trip ends, whether granted,
	 * declined or cancelled.
	 */
	private int pendingPermRequest = -1;
	/**
	 * List position of the item the pending sound change applies to, or -1.
	 */
	private int pendingPermRequestType = -1;
	
	private static boolean firstRun = true;
	/**
	 * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Asks setupList or the service connection to start track 0 once both the playlist and the
	 * service are present. onCreate resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start; -1 means
	 * none. It returns to -1 once used, so a later reconnect does not start the track again.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * The list shown by the adapter. It may be replaced by the manager's playlist or by the
	 * service's own instance, so a reference taken earlier can point to a list no longer shown.
	 */
	private Playlist playlist;
	
	/**
	 * Kept so repeated messages reuse one toast and replace its text instead of queuing several.
	 */
	private Toast toast = null;

	// control colors
	private int primaryColor = 0xdfffffff;
	/**
	 * Both colors start as a mostly opaque white and are replaced by applyColors; only
	 * primaryColor is applied to views in this class.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Background color of the music controls, set when the toolbar swatch reports a color other
	 * than -1.
	 */
	private int toolbarColor;

	// list
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// time and song display
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	// service connection
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected. bindRequested marks that bindService has been
	 * called, so onStart does not bind twice while the connection is pending, and onStop unbinds
	 * when either flag is set.
	 */
	private boolean serviceBound;
	private boolean bindRequested;

	// caching interface
	private AudioCacheService audioCacheService;
	/**
	 * Set by the cache connection callbacks; while audioCacheService is null, cache commands go
	 * out as startService intents instead of direct calls.
	 */
	private boolean cacheBound;

	// broadcast receivers
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	// list settings
	private boolean ringtoneAllowed = false;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks the same flags again before acting. shareMenuVisible controls
	 * the share item of the options menu.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	
	// metadata
	boolean showingTrackInfo;
	/**
	 * The fields below hold the content of the track info dialog (id 2) and the lookup behind it.
	 * They are written to and read from the instance state, so the dialog can be rebuilt with the
	 * same text and scroll offset after recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; non-null only while a lookup is pending. It is restored
	 * from the saved state, which tells onCreate a lookup was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task; onDestroy and the progress dialog's cancel listener cancel it.
	 */
	TrackInfoTask infoTask;
	private LoadTask infoLoader;
	/**
	 * Uri compared by differsFromLastBad; a live stream whose uri equals it skips the remote
	 * lookup. Declared volatile, so a write on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
		
	// controls visibility
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// controls hide/show
	private boolean titleToggle = false;

	// handler
	private final Handler handler = new Handler();

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts only. For example, title "T",
	 * artist "" and album "B" give "T (B)". Remote items also get their uri after a space. Without a
	 * title the uri is used alone. A non-empty result is wrapped in the listening_to text.
	 */
	private String describeItem(AudioItem item) {
		String entry = "";

		if (item != null) {
			String title = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;

			if (title != null && title.length() > 0) {
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", ";
							title += album;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				entry = title;

				String desc = item.uri;
				if (item.isRemote()) {
					if (entry.length() > 0) {
						entry += " ";
					}
					entry += desc;
				}
			} else {
				// default to filename
				String desc = item.uri;
				if (desc != null && desc.length() > 0) {
					entry = item.uri;
				}
			}
		}

		// An empty result stays empty instead of producing a bare listening_to text; both share
		// paths then fall back to the station name.
		return entry.length() > 0 ? getString(R.string.listening_to, entry) : "";
	}

	/**
	 * Starts or finishes a sound change for list position item. When WRITE_EXTERNAL_STORAGE is
	 * granted it sets the sound at once; otherwise it shows the rationale dialog or requests the
	 * permission directly with which as request code, and onRequestPermissionsResult finishes the
	 * job with the stored position. The pending fields are written first because the dialog and
	 * the permission result both read them back.
	 */
	private void requestSoundPermission(int which, int item) {
		pendingPermRequest = which;
		pendingPermRequestType = item;

		int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This which is the dialog button and hides the method argument, so the
						// request code is read back from pendingPermRequest.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio245832.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermRequest = -1;
								pendingPermRequestType = -1;
								break;
							}
							default: {
								pendingPermRequest = -1;
								pendingPermRequestType = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermRequestType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
			}
		} else {
			// request code 1 = ringtone, 2 = notification, 3 = alarm; sound types are 1, 2 and 4
			switch (which) {
				case 1:
					setSoundFromPlaylist(item, 1);
					break;
				case 2:
					setSoundFromPlaylist(item, 2);
					break;
				case 3:
					setSoundFromPlaylist(item, 4);
					break;
				default:
					break;
			}
			// Reset here as well because no permission result will arrive to clear them.
			pendingPermRequest = -1;
			pendingPermRequestType = -1;
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant; the
	 * cancel listener covers back presses and taps outside the dialog, which fire no button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Holds the playback service while bound. On connect it refreshes the controls, restarts the
	 * pause blink, reconciles the two playlists and runs any pending auto-play, where the track
	 * index from the intent wins over the plain pending flag.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			// The service comes from the reference held by the binder; the steps below still check
			// audioService for null before use.
			audioService = (AudioService)((ServiceBinder)localBinder).serviceRef.get();
			serviceBound = true;
			
			updateNowPlaying();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkRunner != null) {
					blinkRunner.start();
				}
			}

			// synchronize playlist with server
			if (playlist != null && audioService != null) {
				Playlist serverPlaylist = audioService.getPlaylist();
				// A service without tracks takes this playlist. A service holding the same list
				// gives its own instance to this activity and the adapter, so index and state
				// changes made by the service show in the list directly. A service playing a
				// different list is left alone.
				if (serverPlaylist == null || serverPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(serverPlaylist)) {
					// replace locally
					playlist = serverPlaylist;
					audioService.playerType = 3;
					audioService.setAutoResume(false);

					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serverPlaylist);
					}
				}

				// Cleared after use so a later reconnect does not restart the track.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// Keeps the cache service, points it at its persistence file, and only then merges in the
		// entries stored under this activity's own cache file.
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)localBinder).serviceRef.get();
			cacheBound = true;

			// init cache
			audioCacheService.setCacheFile("audio_cache.dat");	// pass in the file name to use to persist the cache
			audioCacheService.mergeCacheFile("Radio245832_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Also clears infoLoader.
			cacheBound = false;
			infoLoader = null;
		}
	};

	/**
	 * Receives the result of a live stream lookup and shows it. Task state is cleared at once; the
	 * rest is posted to the handler so it runs on the main thread, where it closes the progress
	 * dialog (id 3), fills the fields read by onPrepareDialog and opens the info dialog (id 2).
	 * Artist, album and year are set empty, so those sections stay hidden for a stream.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo res) {
		infoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);

					String info = "";
					// The second test is a reference comparison with StreamInfo.empty(); a null or
					// empty result gives a dialog with only the item title and description.
					if (res != null && res != StreamInfo.empty()) {
						String line = System.getProperty("line.separator");
						String name = item.title;
						String song = res.getSongTitle();
						// For example, title Station and song Tune give Station, two line
						// separators, then Tune.
						if (song.length() > 0) {
							name += line + line + song;
						}
						trackInfoTitle = name;
		
						// A non-zero status shows the online text. Each statistics line ends with
						// the platform separator except the last, the bitrate.
						info = (res.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line;
						info += getString(R.string.metadata_current_listeners, res.currentListeners, res.uniqueListeners) + line;
						info += getString(R.string.metadata_peak_listeners, res.peakListeners) + line;
						info += getString(R.string.metadata_max_listeners, res.maxListeners) + line;
						info += getString(R.string.metadata_bitrate, res.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					// The analytics label records whether the uri differed from lastBadHtml.
					Analytics.logDetail("Radio", "Show Track Info", differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, which can be separate
	 * objects, then stores its name under PLAYLIST_MODE. commit writes synchronously. A null or
	 * empty toast text shows nothing, which is what the options menu path passes.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String toast) {
		// update modes
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		if (audioService != null) {
			Playlist serverPlaylist = audioService.getPlaylist();
			if (serverPlaylist != null) {
				serverPlaylist.shuffleMode = mode;
			}
		}

		// save to prefs
		SharedPreferences pref = getAppPreferences();
		if (pref != null) {
			SharedPreferences.Editor prefs = pref.edit();
			if (prefs != null) {
				prefs.putString("PLAYLIST_MODE", mode.name());
				prefs.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Drops the running lookup, as its result has arrived.
	 */
	void resetTrackInfo() {
		infoTask = null;
		trackInfoItem = null;
	}

	/**
	 * A new info dialog starts scrolled to the top.
	 */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * A null id gives false, the same as an id equal to lastBadHtml.
	 */
	private boolean differsFromLastBad(String id) {
		return id != null && !id.equals(lastBadHtml);
	}

	/**
	 * Repeat mode goes to the service through setRepeatMode and to the local playlist field, then
	 * is stored under REPEAT_MODE, which the playlist receiver reads back when a loaded or
	 * expanded playlist replaces the local one.
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String toast) {
		// update modes
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// save to prefs
		SharedPreferences pref = getAppPreferences();
		if (pref != null) {
			SharedPreferences.Editor prefs = pref.edit();
			if (prefs != null) {
				prefs.putString("REPEAT_MODE", mode.name());
				prefs.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	// hands the new playlist to the service, keeping the service's current track selected
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// With no service playlist, the new list is handed over below with its own index. With
		// one, the method goes on only if the service plays the old local list or a list the same
		// as the new one; otherwise the service keeps what it plays.
		if (audioService != null && newPlaylist != null) {
			Playlist svrPlaylist = audioService.getPlaylist();
			if (svrPlaylist != null) {
				Playlist.ensureInitialized();
				if (!svrPlaylist.matches(playlist)) {
					if (!svrPlaylist.isSameAs(newPlaylist)) {
						return;
					}
				}

				// update current index
				int svrIdx = svrPlaylist.getCurrentIndex();
				if (svrIdx == -1 || !AudioItem.areSame(svrPlaylist.getItem(svrIdx), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						svrIdx = newPlaylist.indexOf(currentItem);
						if (svrIdx == -1) {
							svrIdx = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						svrIdx = -1;
					}
				}

				// An index of -1 or out of range leaves the new list's own index unchanged.
				if (newPlaylist.isValidIndex(svrIdx)) {
					newPlaylist.setCurrentIndex(svrIdx);
				}

				// The new list takes over the service's playback state before it is handed to the
				// service.
				newPlaylist.playerState = audioService.getState();
			}

			// update server copy and player state
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid position, that the item is not a live
	 * stream and, for a ringtone (what 1), a phone radio; each failure shows a long toast.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the type. what must
	 * be 1, 2 or 4, because soundTypeName throws for other values.
	 */
	private void setSoundFromPlaylist(int which, int what) {
		if (isStorageMounted())
		{
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(which)) { // check bounds
					item = playlist.getItem(which);
				}
				if (item != null)
				{
					if (item.type.isLiveStream()) {
						// can't use live streams as a ringtone.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(what)), Toast.LENGTH_LONG).show();
					} else if (!isCellularDevice() && what == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent i = new Intent(this, SetRingtoneService.class);

						i.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", what);

						startService(i);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(what)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The view is looked up once and cached; when the layout lacks it, the text is dropped.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the local index, then starts the service's play action for index only when the adapter
	 * has an item there and the service is bound. The service receives this playlist first, so the
	 * index refers to it. When not yet bound it binds with the same intent; otherwise it refreshes
	 * the controls at once.
	 */
	private void playTrack(int index) {
		// jump to index
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// recyclerView must already be set, as onCreate does; it is used here without a null
		// check.
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem selectedItem = adapter != null ? ((AudioListAdapter)adapter).getItem(index) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updateNowPlaying set the title again, since it
			// only does so when no view is cached.
			trackTitleView = null;

			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so it is still saved and
	 * compared later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps the sound type used by SetRingtoneService to its display name; any value other than 1,
	 * 2 or 4 throws IllegalArgumentException.
	 */
	private String soundTypeName(int what) {
		switch (what) {
			case 1:		return getString(R.string.ringtone);
			case 2:		return getString(R.string.notification_sound);
			case 4:		return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(what));
	}

	/**
	 * Gives radio_event.
	 */
	private static String eventName() {
		String name = "Radio";
		return name.toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. The manager
	 * reads the builder result set through the static setCurrentPlaylist, so that call must come
	 * before startService. The answer returns as a PLAYLIST_EXPANDED or ERROR broadcast, and the
	 * receiver stops the refresh animation started here on EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio245832_PlaylistManager.class);

		// set up the expander in the service
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio245832/radio_playlist_32";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// Keeps the current shuffle mode across the rebuild; repeat mode is reapplied from
		// preferences when the expanded list arrives.
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio245832_PlaylistManager.setCurrentPlaylist(builder.build());

		// populate array extras that expander should set, pass the rest right to the receiver
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245832_track_files);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245832_track_titles);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245832_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245832_track_types);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio245832_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// launch expander
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON copy subject to a maximum age of maxage
	 * milliseconds. The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
	 * the receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxage) {
		Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.action.LOAD", null, this, Radio245832_PlaylistManager.class);

		// populate essential extras
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio245832_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);

		// launch loader
		startService(intent);
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then restores the
	 * saved scroll position. Auto-play runs only when the service is stopped, or paused on a
	 * different playlist; a service paused on this list keeps its paused track. For example, with
	 * autoPlayTrack 3 and a stopped service, track 3 starts and autoPlayTrack returns to -1.
	 */
	private void setupList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			// set data source
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio245832));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// start the main service
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist svrPlaylist = audioService.getPlaylist();
				boolean canPlay = audioService.isStopped();
				if (!canPlay && audioService.isPaused()) {
					canPlay = !playlist.isSameAs(svrPlaylist);
				}
				if (canPlay) {
					playTrack(autoPlayTrack);
				}
				// Reset even when nothing was played, so the request is used at most once.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist svrPlaylist = audioService.getPlaylist();
				boolean canPlay = audioService.isStopped();
				if (!canPlay && audioService.isPaused()) {
					canPlay = !playlist.isSameAs(svrPlaylist);
				}
				if (canPlay) {
					playTrack(0);
				}
			} else {
				// With no auto-play request, return before autoPlayPending is touched.
				return;
			}
			autoPlayPending = false;
		}
	}

	//
	// helper methods
	//

	private SharedPreferences getAppPreferences() {
		// App-wide preferences holding REPEAT_MODE and PLAYLIST_MODE; the list position uses the
		// activity's own preferences instead.
		return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the mode from the local playlist, then from the service, then falls back to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = null;

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A backgroundColor of -1 asks for the toolbar theme's primary color; if no toolbar theme
	 * resolves, primaryColor keeps its earlier value. The play, pause and stop icons are tinted
	 * with SRC_IN, which recolors their shapes, and the title and time text take the same color.
	 */
	private void applyColors(int backgroundColor) {
		if (backgroundColor == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				backgroundColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = backgroundColor;
			}
		} else {
			primaryColor = backgroundColor;
		}
		accentColor = primaryColor;

		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Scrolls to the first row saved by saveListPosition, or to 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		// restore list position
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int index = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {
		// store list position and player state
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, returned when no row is fully visible, is saved as 0.
			index = index == RecyclerView.NO_POSITION ? 0 : index;

			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor prefs = pref.edit();
				if (prefs != null) {
					prefs.putInt("listIndex", index);

					// Player state and current track are stored beside the list index when a
					// playlist exists.
					if (playlist != null) {
						prefs.putString("playerState", playlist.playerState.name());
						prefs.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefs.commit();
				}
			}
		}
	}

	/**
	 * False when either the service or the local playlist is absent; otherwise Playlist.isSameAs
	 * decides.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService == null || playlist == null) {
			return false;
		}

		Playlist svrPlaylist = audioService.getPlaylist();

		return playlist.isSameAs(svrPlaylist);
	}

	/**
	 * Runs in the background to make cache records agree with the playlist: each record marked
	 * cached or DOWNLOADED is checked against its local file, and with the playback service
	 * present the current item's PLAYING, STREAMING or PAUSED state is set while stale play states
	 * turn to STOPPED. The activity field must be set before execute, as every step reads through
	 * it. The result says whether any record changed, and onPostExecute then redraws the list on
	 * the main thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Radio245832 activity;

		@Override
		protected Boolean doInBackground(Object... args) {
			boolean changed = false;

			// Both tests read the activity's fields, which the main thread can change while this
			// runs.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean limitCache = CachePrefs.isCacheEnabled();
				boolean preCache = CachePrefs.isAutoDownloadEnabled();

				// isPlaying tells whether the service plays this playlist; when it is false, the
				// current-item branch further down is skipped for every item.
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Checked on each item so a cancel from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String path = item.uri;

							boolean isCurrentItem = item.isSameAs(currentItem);

							if (activity.audioCacheService.hasItem(path)) {
								CacheItem ci = activity.audioCacheService.getItem(path);

								if (ci.cached) {
									// The file counts as present only when limitCache is true, the
									// record names a file and that path exists; with caching off,
									// every cached record is marked as not present.
									boolean fileExists = limitCache && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(path)).exists();
									if (!fileExists) {
										activity.audioCacheService.setFileExists(path, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = limitCache && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(path)).exists();
									if (fileExists) {
										activity.audioCacheService.setFileExists(path, true);
									} else {
										activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = ci.state;
								// QUEUED items start downloading only with auto-download on, and
								// only when downloadable and not a live stream.
								if (preCache && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentItem)) {
									activity.audioCacheService.setState(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Runs even for items the cache had no record of, so the current
							// item's state follows the service.
							if (isPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(path, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(path, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// update list items
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String path = item.uri;

							if (activity.audioCacheService.hasItem(path)) {
								CacheItem ci = activity.audioCacheService.getItem(path);

								if (ci.cached) {
									boolean fileExists = limitCache && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(path)).exists();
									if (!fileExists) {
										activity.audioCacheService.setFileExists(path, false);
									} else {
										continue;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = limitCache && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(path)).exists();
									if (fileExists) {
										activity.audioCacheService.setFileExists(path, true);
									} else {
										activity.audioCacheService.setState(path, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}

								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task leaves the list alone; a true result redraws every row.
			if (!isCancelled()) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	//
	// refresh handling
	//
	private void startRefreshAnimation() {
		// With the menu item present, its action view is expanded as the animation; otherwise
		// progressWhenReady remembers the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared in both cases so a menu created later does not start the animation again.
		progressWhenReady = false;
	}

	/**
	 * Refreshes title, time and buttons only when the service plays this playlist. The title is
	 * set only when no title view is cached, as after playTrack or onStop cleared it. A position
	 * of -1 shows 0:00. While playing, any queued progressRunner is removed before a new one is
	 * posted a second later, so only one update chain runs.
	 */
	private void updateNowPlaying() {
		// initialize playback controls
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// set track title and current time
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int index = audioService.getPosition();
				String text = index != -1 ? TimeFormatter.format(index) : "0:00";
				setCurrentTime(text);
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressRunner);
						currentTimeView.postDelayed(progressRunner, 1000);
					}
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager takes the playlist from the static setCurrentPlaylist, so it is set before the
	 * save intent starts; the answer returns as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.action.SAVE", null, this, Radio245832_PlaylistManager.class);

		// populate essential extras
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio245832_playlist.json");

		Radio245832_PlaylistManager.setCurrentPlaylist(playlist);

		// launch saver
		startService(intent);
	}

	// button handling
	private void updatePlayButtons(boolean isPlaying) {
		// Shows play or pause, never both; pause appears only when the service is playing and
		// playing this playlist.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Explains the system write-settings screen and opens it for this package with request code
	 * 50. onActivityResult checks canWriteSettings again and, if granted, continues with
	 * requestSoundPermission using the stored pending values. Declining or cancelling the dialog
	 * resets them to -1.
	 */
	private void requestWriteSettings(int which, int item) {
		pendingPermRequest = which;
		pendingPermRequestType = item;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(android.net.Uri.parse("package:com.mivorio.dev396765.app377067"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermRequest = -1;
						pendingPermRequestType = -1;
						break;
					}
					default: {
						pendingPermRequest = -1;
						pendingPermRequestType = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingPermRequestType = -1;
			}
		});
	}

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int rotation = -1;

	//
	// implement runnables
	//
	private Runnable progressRunner = new Runnable() {
		// Repeats every second while the service is playing. It writes the position to the seek
		// bar when one is cached and to the time text, showing 0:00 for a position of -1. The next
		// run is posted on the seek bar when present, otherwise on the time view.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int index = audioService.getPosition();
					if (index != -1) {
						seekBar.setProgress(index);
						setCurrentTime(TimeFormatter.format(index));
					} else {
						seekBar.setProgress(index);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000);
					}
				} else {
					// just update time
					int index = audioService.getPosition();
					if (index != -1) {
						setCurrentTime(TimeFormatter.format(index));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunner, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each run toggles the time view, giving the blink shown while paused. Places that stop it
	 * also set the view back to VISIBLE, since stopping may leave it hidden.
	 */
	private BlinkController blinkRunner = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleToggle ? View.VISIBLE : View.INVISIBLE);
				titleToggle = !titleToggle;
			}
		}
	});

	//
	// implement change listeners
	//
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) { return; }

		playTrack(position);

		String action = eventName();
		String label = getActivityTitleForAnalytics();

		Analytics.logEvent("Radio", "Play", "Radio245832");
	}

	/**
	 * Each entry uses its group id for the action and the list position as item id, and
	 * onContextItemSelected decodes both. The info entry (group 6) appears only for a non-null
	 * item, and the ringtone entry (group 1) only on devices with a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isCellularDevice()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	//
	// implement MivorioActivity
	//

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio245832_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Delegates to the shared checker with the material key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Only MEDIA_MOUNTED counts; storage mounted read-only gives false.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// overrides for setting toolbar color
	@Override
	protected void onToolbarSwatchReady(int color, int fallback) {
		// A color of -1 leaves the controls background unchanged; fallback goes to applyColors,
		// where -1 means the theme color.
		if (color != -1) {
			// update the play controls background color
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(fallback);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	//
	// dialogs
	//

	@Override
	protected android.app.Dialog onCreateDialog(int id) {
		// Builds the dialogs opened with showDialog. Id 2 is the track info dialog, whose inflated
		// view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState; id 3 is the
		// indeterminate progress dialog shown while info loads. Other ids go to the superclass.
		android.app.Dialog dialog;

		switch (id) {
			case 2: {
				// load the xml layout
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// create the dialog
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder
						 .setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface id, int result) {
								// Both OK and cancel clear showingTrackInfo, so the saved state no
								// longer reports the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface id) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case 3: {
				// create progress dialog
				android.app.ProgressDialog loader = new android.app.ProgressDialog(this);
				dialog = loader;
				loader.setMessage(getString(R.string.getting_track_info));
				loader.setIndeterminate(true);
				loader.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface id) {
						// Cancelling the wait stops the lookup and removes the dialog, so the next
						// showDialog(3) builds a new one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Runs before each showing. For id 2 it copies the track info fields into the view, hiding
	 * each section's heading, divider and text when its field is empty. For id 3 it starts the
	 * lookup chosen by item type, whose listener later leads to the info dialog or to an error
	 * runnable.
	 */
	@Override
	protected void onPrepareDialog(int id, android.app.Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Nothing is filled in when showingTrackInfo is false or the view has not been
				// inflated yet.
				if (!showingTrackInfo || trackInfoView == null) { return; }
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text.setText(trackInfoTitle);
					} else {
						text.setText(getString(R.string.track_has_no_title));
					}
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView info = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (info != null) {
						info.setText(trackInfoArtist);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (info != null) { info.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				info = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (info != null) {
						info.setText(trackInfoAlbum);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (info != null) { info.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				info = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (info != null) {
						info.setText(trackInfoYear);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (info != null) { info.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				info = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (info != null) {
						info.setText(trackInfoShoutcast);
						info.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (info != null) { info.setVisibility(View.GONE); }
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				info = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) { heading.setVisibility(View.VISIBLE); }
					if (line != null) { line.setVisibility(View.VISIBLE); }
					if (info != null) {
						info.setText(trackInfoDescription);
						info.setVisibility(View.VISIBLE);

						// Posted so the scroll happens after the new text is laid out; the offset
						// is 0 for a new dialog and the saved value after recreation.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY); 
								} 
							});
						}
					}
				} else {
					if (heading != null) { heading.setVisibility(View.GONE); }
					if (line != null) { line.setVisibility(View.GONE); }
					if (info != null) { info.setVisibility(View.GONE); }
				}
				break;
			}

			case 3: {
				// start loading the track info
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream whose uri equals lastBadHtml skips the network lookup and
						// shows the dialog without stream details.
						if (differsFromLastBad(item.uri)) {
							trackInfoItem = item;
							RemoteTrackInfoTask loader = new RemoteTrackInfoTask(new Radio245832_TrackInfoDownloadListener(this, item));
							infoTask = loader;
							loader.execute(item.uri);
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						trackInfoItem = item;
						MetadataListener infoCallback = new Radio245832_TrackInfoMetadataListener(this, item);
						// Assets are opened by path relative to the asset root, with the playlist
						// folder in front when set: folder radio and uri a.mp3 give radio/a.mp3.
						if (item.isAsset()) {
							AssetInfoTask loader = new AssetInfoTask(infoCallback);
							infoTask = loader;
							String filename = item.uri;

							// get full path
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}

							try {
								AssetFileDescriptor afd = getAssets().openFd(filename);
								loader.execute(afd);
							} catch (IOException e) {
								// failed to open asset
								e.printStackTrace();
								// On failure the pending state is cleared and an error runnable is
								// posted for the main thread.
								infoTask = null;
								trackInfoItem = null;

								if (handler != null) {
									handler.post(new Radio245832_TrackInfoErrorRunnable(this, item));
								}
							}
						} else {
							// Items that are neither live streams nor assets are looked up through
							// HtmlInfoTask by their uri.
							HtmlInfoTask loader = new HtmlInfoTask(infoCallback);
							infoTask = loader;
							loader.execute(item.uri);
						}
					}
				} else {
					// no such item, or no track info
					if (handler != null) {
						// With no item, an error runnable is posted and the failure is logged.
						handler.post(new Radio245832_UnableToGetInfoRunnable(this));
					}
					Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}

	//
	// context menu handling
	//
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the list position and the group id the action; a position of -1 goes to
		// the superclass. Groups 11 to 19 act on cache entries and playback. Handled groups return
		// true even when a guard stops them.
		int position = item.getItemId();
		if (position == -1) { return super.onContextItemSelected(item); }

		switch (item.getGroupId()) {
			case 1: {
				if (!ringtoneAllowed) { break; }

				// Changing a system sound needs both the write-settings grant and storage
				// permission; without the first, the settings screen comes first and
				// onActivityResult resumes the chain.
				if (canWriteSettings()) {
					requestSoundPermission(1, position);
				} else {
					requestWriteSettings(1, position);
				}
				break;
			}
			case 2: {
				if (!notificationAllowed) { break; }

				if (canWriteSettings()) {
					requestSoundPermission(2, position);
				} else {
					requestWriteSettings(2, position);
				}
				break;
			}
			case 3: {
				if (!alarmAllowed) { break; }

				if (canWriteSettings()) {
					requestSoundPermission(3, position);
				} else {
					requestWriteSettings(3, position);
				}
				break;
			}
			case 4: {
				if (shareAllowed) {
					String entry = "";
					Intent share = null;

					int id = -1;
					if (playlist != null) {
						AudioItem svrItem = playlist.getItem(position);

						if (svrItem != null) {
							entry = describeItem(svrItem);

							// use station to give them something
							if (entry.length() == 0) {
								// Falls back to the station name when describeItem gives nothing.
								entry = getString(R.string.listening_to, StationNames.getName(this, themeColor));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, entry);
						} else {
							id = R.string.error_could_not_get_selected_item;
						}
					} else {
						id = R.string.error_no_playlist;
					}

					if (id != -1) {
						Toast.makeText(this, id, Toast.LENGTH_LONG).show();
					}

					if (share != null) {
						startActivity(share);
					}
				}
				break;
			}
			case 6: {
				if (playlist != null) {
					AudioItem svrItem = playlist.getItem(position);

					if (svrItem != null) {
						trackInfoItem = svrItem;
						showDialog(3);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem svrItem = playlist.getItem(position);

					if (svrItem != null && svrItem.isDownloadable() && !svrItem.type.isLiveStream()) {
						// queue for cache and then auto-play
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = svrItem.title;

						// the main service
						Intent play = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, this, AudioService.class);
						play.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
						play.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							play.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						play.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", Radio245832_PlaylistManager.getPrefsName()); // pass in the receiver manager prefix
						if (title != null && !title.isEmpty()) {
							play.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
						}

						Intent load = Radio245832_PlaylistManager.createLoadIntent(this, "Radio245832_playlist.json");

						play.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, play, 0);
						if (pendingIntent != null) {
							// A bound cache service gets the play PendingIntent directly;
							// otherwise a DOWNLOAD intent carries it with AUTOPLAY true.
							if (audioCacheService != null) {
								audioCacheService.download(svrItem.uri, false, true, pendingIntent);
							} else {
								// the cache service
								Intent cache = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

								cache.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", svrItem.uri);
								cache.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
								cache.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(cache);
							}

							String path = eventName();
							String label = getActivityTitleForAnalytics();

							Analytics.logEvent("Radio", "Play", "Radio245832");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem svrItem = playlist.getItem(position);

					// Queues the download without auto-play, through the bound service when
					// present or a DOWNLOAD intent otherwise; live streams and non-downloadable
					// items are skipped.
					if (svrItem != null && svrItem.isDownloadable() && !svrItem.type.isLiveStream()) {
						// queue for cache
						if (audioCacheService == null) {
							// the cache service
							Intent cache = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

							cache.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", svrItem.uri);
							cache.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);

							startService(cache);
						} else {
							audioCacheService.startDownload(svrItem.uri);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem svrItem = playlist.getItem(position);

					if (svrItem != null) {
						audioCacheService.cancelDownload(svrItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				// play
				playTrack(position);

				String action = eventName();
				String label = getActivityTitleForAnalytics();

				Analytics.logEvent("Radio", "Play", "Radio245832");
				break;
			}
			case 16: {
				// pause
				boolean toCurrent = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				// Pause and stop act only when the service plays this list and the position is its
				// current track.
				if (toCurrent) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17: {
				// stop
				boolean toCurrent = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (toCurrent) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18: {
				// remove
				boolean refresh = false;

				// remove item from list
				if (audioService != null && playlist != null) {
					// if index is current index, stop the main service
					boolean toCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					// Removing the current track stops playback first; in both branches the cached
					// progress for its uri returns to 0 and the list redraws. A non-current track
					// with no cache service changes nothing.
					if (toCurrent) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}

						refresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						refresh = true;
					}

					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem svrItem = playlist.getItem(position);

					if (svrItem != null) {
						// Deletion goes through the bound cache service when present, else through
						// a DELETE intent.
						if (audioCacheService == null) {
							// the cache service
							Intent cache = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

							cache.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", svrItem.uri);

							startService(cache);
						} else {
							audioCacheService.delete(svrItem.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Settings.System.canWrite exists from API 23; before that the write-settings permission is
	 * granted at install.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return android.provider.Settings.System.canWrite(this);
		} else {
			// always allowed before api 23
			return true;
		}
	}

	private boolean isCellularDevice() {
		TelephonyManager tele = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null TelephonyManager counts as cellular; only PHONE_TYPE_NONE means no phone radio.
		return tele == null || tele.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	//
	// options menu handling
	//
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Share is shown as an action (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) or removed. The
		// refresh item is kept in refreshMenuItem for the animation, and a request made before the
		// menu existed is replayed here.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// hide share options if disabled
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
				if (item != null) {
					item.setShowAsAction(2);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// show or hide refresh
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for items handled here; otherwise the superclass gets the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.stop: {
				// stop service
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				// no current track to scroll to
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode;
				mode = item.getItemId() == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
				applyShuffleMode(mode, null);
				// handled stays false, so the shuffle items also reach the superclass.
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all: {
				// Repeat items count as handled only with a playlist present.
				if (playlist != null) {
					Playlist.RepeatMode mode;
					mode = item.getItemId() == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.OFF;

					applyRepeatMode(mode, null);
					handled = true;
				}
				break;
			}

			case R.id.refresh: {
				// The scroll position is saved before expansion replaces the list, and setupList
				// restores it.
				saveListPosition();
				expandPlaylist();

				String action = eventName();
				String label = getActivityTitleForAnalytics();

				Analytics.logEvent("Radio", "Refresh", "Radio245832");
				Analytics.logDetail("Radio", "Refresh", null);

				handled = true;
				break;
			}

			// Uses the service's now-playing text unless it equals the no-track text, and appends
			// the uri for remote items. Otherwise it describes the local current item. The station
			// name is the last fallback.
			case R.id.share: {
				String playlistName = "";

				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						playlistName = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {
						if (playlistName.length() > 0) {
							playlistName = playlistName + " ";
						}
						playlistName = playlistName + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem svrItem = playlist.getCurrentItem();

					playlistName = describeItem(svrItem);
				}

				String entry = playlistName;
				if (entry.length() == 0) {
					// use station to give them something
					entry = getString(R.string.listening_to, StationNames.getName(this, themeColor));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, entry);

				startActivity(share);

				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Request codes 1 to 3 come from requestSoundPermission and map to sound types 1, 2 and 4,
	 * with the position read from pendingPermRequestType. A denied or empty result does nothing.
	 * Pending values are reset after any code, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromPlaylist(pendingPermRequestType, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromPlaylist(pendingPermRequestType, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromPlaylist(pendingPermRequestType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}	

		pendingPermRequest = -1;
		pendingPermRequestType = -1;
	}
	
	//
	// implement activity overrides
	//

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Code 50 returns from the write-settings screen. A grant continues with
	 * requestSoundPermission and the stored values; otherwise they are reset. Every result also
	 * reaches the superclass.
	 */
	@Override
	public void onActivityResult(int what, int which, Intent data) {
		switch (what) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingPermRequest != -1 && pendingPermRequestType != -1) {
						requestSoundPermission(pendingPermRequest, pendingPermRequestType);
					}
				} else {
					pendingPermRequest = -1;
					pendingPermRequestType = -1;
				}
				break;
			}
		}

		super.onActivityResult(what, which, data);
	}

	//
	// activity event handlers
	//

	// activity init handler
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the radio controls, wires the buttons, sets up the list and restores dialog and
		// refresh state, then gets a playlist. When the manager is not already loading, an
		// expandable playlist is loaded from its saved file and a plain one is built from the
		// resource arrays and shown at once; when it is loading, its broadcast supplies the list
		// later. Colors start from the theme.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio245832_activity_title);
		
		// inflate the radio controls
		android.view.ViewStub stub = (android.view.ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is replaced by the radio_controls layout; if inflation gives nothing, the
			// stub is hidden.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// View.NO_ID keeps the id set in the inflated layout instead of replacing it with
			// a stub-supplied id.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// get the views
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// set up list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The audio_main layout must contain the recycler, since it is used without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = StationNames.getDefaultIndex(this);
		}

		boolean onCreateLoaded = false;

		// restore saved state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a lookup was running; the playlist is then loaded with max age 0
			// rather than a day.
			if (trackInfoItem != null) {
				onCreateLoaded = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// get intent sent
		Intent intent = getIntent();
		// Intent extras are read only on a fresh start, so recreation does not repeat the
		// auto-play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// load or build the playlist
		boolean allowed = Radio245832_PlaylistManager.isLoading(this);
		if (!allowed) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio245832_track_types, R.array.Radio245832_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// check match with saved playlist
				if (!showingTrackInfo && !onCreateLoaded) {
					// One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
					long age = 24 * 60 * 60 * 1000;

					// send intent to load the saved playlist
					loadPlaylist(age);
				} else {
					loadPlaylist(0);
				}
			} else {
				// create the playlist and set it
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio245832/radio_playlist_32";
				builder = builder.fromResources(this, R.array.Radio245832_track_files, R.array.Radio245832_track_titles, R.array.Radio245832_track_descriptions, R.array.Radio245832_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				setupList();
			}
		} else {
			// On recreation these flags were restored from the bundle; only a fresh start computes
			// them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio245832_track_types, R.array.Radio245832_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio245832_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// ensure consistent behaviour between devices
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// request ad
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		// get initial rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// initialize toolbar colors to default
		applyColors(-1);
	}

	// activity destroy handler
	@Override
	public void onDestroy() {
		// Cancels a running lookup and drops the item and service references before the activity
		// goes away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	// activity pause handler
	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is saved on every pause, and setupList restores it.
		saveListPosition();

		retaining = false;
	}

	// activity resume handler
	@Override
	public void onResume() {
		super.onResume();
	}

	// activity start handler
	@Override
	public void onStart() {
		// Binds the playback service unless it is bound or a bind is pending, and registers the
		// state, ringtone and playlist receivers on the local broadcast manager; each null check
		// avoids a second registration. onStop undoes both. The controls are refreshed last, for a
		// service that is already connected.
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			// bind service in case playlist changes in the background
			bindRequested = true;

			// BIND_AUTO_CREATE creates the service when it is not running; the START action and
			// player type travel in the bind intent.
			Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);

			boolean result = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// register receiver
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// ringtone receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// playlist receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	// activity stop handler
	@Override
	public void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache sync, unbinds, unregisters each receiver, stops the timers and the refresh
		// animation, and drops cached views so they are looked up again next time.
		super.onStop();

		if (playlistExpandable && !Radio245832_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			// Unbinding also covers a bind still pending, as bindService was already called.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The updater and blinker start again from onStart and the service reconnect.
		if (blinkRunner != null) {
			blinkRunner.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunner);
			currentTimeView.setVisibility(View.VISIBLE);
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	// activity restart handler
	@Override
	protected void onRestart() {
		// For an expandable playlist, reads the manager's last status: after an expansion it
		// expands again, and after a save it reloads the file with a one-day max age.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus status = Radio245832_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	// save instance state
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys here match those read in onCreate. The scroll offset is read from the live dialog
		// view so a recreated dialog returns to it.
		super.onSaveInstanceState(outState);

		// for restore
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	// when retaining
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	//
	// implement OnClickListener
	//

	@Override
	public void onClick(View button) {
		// Play starts the local current track, or 0 without a playlist, after giving the service
		// this playlist. Prev and next go through the service when it plays this list; otherwise
		// they move the local index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
		// to OFF; shuffle toggles between SEQUENTIAL and SHUFFLE.
		if (button == null) { return; }

		switch (button.getId()) {
		  
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
					startService(intent);

					String action = eventName();
					String label = getActivityTitleForAnalytics();

					Analytics.logEvent("Radio", "Play", "Radio245832");
				}
				break;
			}

			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.prev: {
				// isPlayingThisPlaylist being true means audioService is non-null here.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous(); // from user
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL); // from user
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}

			case R.id.indicator_repeat: {
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
				break;
			}

			case R.id.indicator_shuffle: {
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
		}
	}

	//
	// implement broadcast receivers
	//

	// service state handler
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service plays this playlist. State changes update
		 * seek bar, time, buttons, blink and title, and the whole list redraws after each one so
		 * row states follow.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
				// get audio state
				String stateName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
				int whichService = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
				// stateName must be the name of a PlaybackState constant; valueOf throws for null
				// or unknown names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayButtons(false);
						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// reset title
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}
					case Preparing: {
						// clear time
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);

						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						updateNowPlaying();
						updatePlayButtons(true);
						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused starts the blink; Stopped, Preparing and Playing stop it and make the
					// time visible again.
					case Paused: {
						updatePlayButtons(false);
						if (blinkRunner != null) {
							blinkRunner.start();
						}
						break;
					}
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
				// update track time and seek position
				if (seekBar != null) {
					int seek = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek);
					setCurrentTime(TimeFormatter.format(seek));
				} else {
					// just update time
					int seek = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(seek));
				}
			} else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// update the track title
				String text = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// spurious change but track is not playing
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
				// show error
				String text = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// implement playlist receiver
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the manager's answers. LOADED and EXPANDED replace the local playlist with the
		 * manager's, reapply repeat mode from preferences and the current shuffle mode, sync with
		 * the service and rebuild the list; LOADED also saves the list and refreshes the controls.
		 * NOT_LOADED starts an expansion, and ERROR_EXPANDING stops the refresh animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// notify is computed before the playlist is replaced, so it compares the service
				// with the old local list.
				boolean notify = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// set default modes
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				// Read before the replacement, so the shuffle mode of the old local list carries
				// over.
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();

				Playlist newPlaylist = Radio245832_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// replace our local list
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// synchronize
					syncPlaylistWithService(playlist);

					setupList();
					savePlaylist();

					if (notify) {
						// copy as required
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// initialize playback controls
					updateNowPlaying();

					// and restart pulse if paused
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			} else if ("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// expand the playlist
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean notify = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// set default modes
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio245832_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// replace our local list
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// synchronize
					syncPlaylistWithService(playlist);

					setupList();

					// update server if it is playing our list
					if (notify) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do once saved
			} else if ("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; it reads
	 * the action and takes no further step.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
		}
	}

}
