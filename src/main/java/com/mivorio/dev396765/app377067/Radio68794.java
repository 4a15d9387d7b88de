/*
 * Shows a radio station playlist in a list, binds to AudioService to play it, and mirrors the
 * service's state in the play, pause and stop controls, the seek bar, the time label and the track
 * title. Playlists come from Radio68794_PlaylistManager as load, expand and save broadcasts, or
 * are built at once from resource arrays when they are not expandable; the Playlist object itself
 * travels through the manager's static setter and getter, not through intents. onStart binds the
 * audio service and registers three local receivers, and onStop saves, unbinds and unregisters
 * them, so the two must stay paired. The playlist field is shared state: the service connection
 * may swap in the service's own equal instance, and the playlist receiver replaces it when a new
 * playlist arrives. Context menu entries, told apart by group id, drive ringtone setting, sharing,
 * the track info dialogs and cache downloads.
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
import android.text.format.DateUtils;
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

public class Radio68794 extends MivorioActivity implements View.OnClickListener,
													   AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * File name sent to the playlist manager for every load and save, and also used for the load
	 * intent built when a download should autoplay.
	 */
	private static final String PLAYLIST_FILENAME = "Radio68794_playlist.json";
	/**
	 * Once the cache service connects, it is pointed at AUDIO_CACHE_FILENAME and then merges
	 * CACHE_FILENAME into it.
	 */
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String CACHE_FILENAME = "Radio68794_cache.dat";
	private static final String FILES_ROOT = "Radio68794";
	/**
	 * Path given to every PlaylistBuilder here, both for the expansion seed and for the playlist
	 * built straight from resources.
	 */
	private static final String PLAYLIST_BASE = FILES_ROOT + "/radio_playlist_14";
	private static final String ACTIVITY_TITLE = "Radio";
	/**
	 * Ids of the two managed dialogs; onCreateDialog builds each one and onPrepareDialog fills or
	 * starts it every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult to resume a
	 * pending sound request.
	 */
	private static final int REQUEST_CAN_WRITE_SETTINGS = 50;

	/**
	 * Registered in onStart for the ringtone service's success and error actions; both actions are
	 * matched but neither changes anything here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the shown one
	 * while keeping the old repeat and shuffle modes, and a failed load falls back to expanding
	 * from the resource arrays.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field changes: true when a service exists and
				// either holds no playlist or holds one equal to the shown one, so a different
				// playlist the service is playing is not replaced.
				final boolean attachToService = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				// Repeat mode is taken from the outgoing playlist, because the incoming one is
				// built with repeat off.
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio68794_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshAdapter();
					// Only a loaded playlist is saved from here; an expanded one is not, since
					// refreshPlaylist already asked the manager to save after expanding.
					savePlaylist();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// If the service is paused on this playlist, the time label starts blinking
					// straight away.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkHandler != null) {
								blinkHandler.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy exists, so the playlist is expanded from the resource
				// arrays, which also starts the refresh animation.
				refreshPlaylist();
			} else if ("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean attachToService = !(audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio68794_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylist(playlist);
					refreshAdapter();
					if (attachToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Ends the refresh animation started by refreshPlaylist, even when no playlist
				// came back.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status arrives as an enum name; of all statuses only an expansion error
				// needs handling, to end the refresh animation.
				String s = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
				if (s != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
						} break;
						default: break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors the audio service's broadcasts in the controls, but only while the service's
	 * playlist is the one shown here; every broadcast about another playlist is dropped at the
	 * top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
				// Each state sets the buttons and the time label. Only Paused makes the label
				// blink; the other handled states stop the blink and leave the label visible.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
				switch (newState) {
					case Preparing: {
						if (audioService != null) {
							// Preparing shows the service's title, the pause button, and a zeroed
							// seek bar and time before the first position broadcast arrives.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkHandler != null) {
							if (currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					} break;
					case Stopped: {
						// onStop drops the seek bar reference, so it is looked up again before
						// being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							if (currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// A stopped player clears the title once, unless the title already shows
						// the no-track string.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					} break;
					case Playing: {
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkHandler != null) {
							if (currentTimeView != null) {
								blinkHandler.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
					} break;
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkHandler != null) {
							blinkHandler.start();
						}
					} break;
					default: break;
				}
				// Rows are redrawn so they reflect the new state; recyclerView is set in onCreate,
				// before onStart registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0, which shows a zero time; the same value
					// drives the seek bar and the label.
					int pos = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no-track string. While the service is stopped, other text
				// blanks the title instead, unless the title is already the no-track string.
				final String newstatus = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
				String text = newstatus;
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a broadcast without a message leaves
				// the title as it is.
				final String newstatus = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
				if (newstatus != null) {
					setTrackTitle(newstatus);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Shared by every instance; isParentReachable asks it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, written out in
	 * onSaveInstanceState and compared with the no-track string by the receivers.
	 */
	private String statusText;
	private PlayerType playerStyle = PlayerType.STREAM;

	/**
	 * serviceBound is set by the connection callback, bindRequested as soon as bindService is
	 * called; onStart and playTrack check them so the service is bound once, and onStop unbinds
	 * when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheServiceBound;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private LoadTask cacheTracker;
	/**
	 * On connect, takes the service instance out of the binder, syncs the shown playlist with the
	 * service's, and runs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			if ((audioService != null) && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkHandler != null) {
						blinkHandler.start();
					}
				}
			}
			// If the service holds an equal, non-empty playlist, its instance replaces ours so
			// both share one current index and state; if it holds none or an empty one, ours is
			// handed over.
			if ((playlist != null) && (audioService != null)) {
				Playlist p = audioService.getPlaylist();
				if ((p != null) && (p.size() != 0)) {
					if (playlist.isSameAs(p)) {
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}
				// The launching index wins over autoPlayPending, and both are cleared after one
				// play so a later reconnect plays nothing. Example: AutoPlayTrack 4 plays track 4
				// and resets the field to -1.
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
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * Points the cache service at its cache files on connect; on disconnect the tracker reference
	 * is dropped too.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCacheFile(AUDIO_CACHE_FILENAME);
			cacheService.mergeCacheFile(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			cacheTracker = null;
		}
	};
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private Toast toast = null;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private int toolbarColor;
	/**
	 * Tints for icons and text, replaced by applyThemeColor from the toolbar theme or from a
	 * toolbar swatch.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * -1 means unset; onCreate replaces it with the station default index, which names the station
	 * when there is nothing else to share.
	 */
	int themeColor = -1;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheSyncTask;

	/**
	 * The shown playlist; it stays null until the manager delivers one for an expandable playlist,
	 * so most handlers test it first.
	 */
	private Playlist playlist;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Whether the resource arrays need expanding by the manager; it picks the load path in
	 * onCreate, enables saving in onStop and reloading in onRestart, and is restored from saved
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * Decide which context menu entries are offered and honoured: ringtone, notification and alarm
	 * start off, sharing starts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Set when the refresh animation is asked for before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once the item is found.
	 */
	private boolean refreshPending;
	/**
	 * Keeps the refresh item in the options menu; it becomes true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * Asks for track 0 to be played once both service and playlist are ready; onCreate sets it
	 * false.
	 */
	private boolean autoPlayPending;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 when there is none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * State of the track info dialog, saved and restored across recreation so an open dialog comes
	 * back with the same text and scroll offset.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	int trackInfoScrollY;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean timeBlinkVisible = false;

	/**
	 * Item whose info is being looked up; non-null while the progress dialog is up, and saved so
	 * the lookup restarts after recreation.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Stream url whose info lookup last failed with error -3 or -1; it is written from a task
	 * callback, hence volatile, and isNewBadHtml uses it to skip fetching that url again.
	 */
	volatile String lastBadHtml;

	private static boolean sRestoreAllowed = true;

	private final Handler uiHandler = new Handler();
	/**
	 * While a permission or settings screen is up, pendingRequestCode holds 1, 2 or 3 for
	 * ringtone, notification or alarm and pendingRingtoneType holds the track index; -1 in either
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Example: title "Song", album "A", year "1999" and no artist gives "Song (A, 1999)". A link
	 * adds a space and the uri. With no title the uri alone is used, and a non-empty result is
	 * wrapped in the listening_to string.
	 */
	private String formatNowPlaying(AudioItem item) {
		String status = "";
		if (item != null) {
			String s = item.title;
			if (s != null && s.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					s += " (";
					if (haveAlbum) {
						s += album;
						if (haveArtist) {
							s += ", " + artist;
						}
						if (haveYear) {
							s += ", " + year;
						}
					} else if (haveArtist) {
						s += artist;
						if (haveYear) {
							s += ", " + year;
						}
					} else {
						s += year;
					}
					s += ")";
				}
				if (item.isRemote()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
				status = s;
			} else {
				s = item.uri;
				if (s != null && s.length() > 0) {
					status = item.uri;
				}
			}
		}
		// An empty status gives an empty string, which callers replace with the station name.
		return status.length() > 0 ? getString(R.string.listening_to, status) : "";
	}

	/**
	 * Reconciles the cache service's records for the shown playlist with files on disk and with
	 * the player's state, off the main thread. The activity field has to be set before execute,
	 * and the Boolean result says whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio68794 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean updated = false;
			if (activity.playlist != null) {
				if (activity.cacheService != null) {
					// Both cache preferences are read once per run, not once per item.
					boolean saveToExternal = CachePrefs.isCacheEnabled();
					boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();
					if (activity.audioService != null) {
						boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
						// When another playlist is playing, a placeholder item is compared instead
						// of null, so isSameAs gets a non-null argument.
						AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
						// Cancellation is checked for each item, so a cancel from onStop ends the
						// loop early.
						int count = activity.playlist.size();
						for (int i = 0; i < count; ++i) {
							if (isCancelled()) {
								break;
							}
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String key = item.uri;
								boolean playingThis = item.isSameAs(currentItem);
								if (activity.cacheService.hasItem(key)) {
									CacheItem cItem = activity.cacheService.getItem(key);
									boolean fileExists;
									if (cItem.cached) {
										// fileExists is false whenever caching is off, the
										// service is gone, or the file name is null or empty. A
										// record marked as cached is unflagged in that
										// case.
										fileExists = saveToExternal ? (activity.cacheService == null ?
														   false : (cItem.fileName == null ?
																	false : (cItem.fileName.length() > 0 ? (new File(
																			   activity.cacheService.getLocalPath(key)).
																			   exists()) : false))) : false;
										if (!fileExists) {
											activity.cacheService.setFileExists(key, false);
											updated = true;
										}
									} else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
										// A downloaded record is flagged as cached if its file
										// exists, and is reset to NONE otherwise. With caching
										// off, every such record is reset.
										fileExists = saveToExternal ? (activity.cacheService == null ?
														   false : (cItem.fileName == null ?
																	false : (cItem.fileName.length() > 0 ? (new File(
																			   activity.cacheService.getLocalPath(key)).
																			   exists()) : false))) : false;
										if (fileExists) {
											activity.cacheService.setFileExists(key, true);
										} else {
											activity.cacheService.setState(key, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
									// After the file check, queued items may start downloading,
									// and stale playing or streaming marks become STOPPED.
									// Example: item 2 marked STREAMING while item 5 plays is set
									// to STOPPED.
									CacheItem.CacheState state = cItem.state;
									if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
										if (item.isDownloadable()) {
											if (!item.type.isLiveStream()) {
												activity.cacheService.startDownload(item.uri);
											}
										}
									} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
										if (!((playlistIsPlaying) && (playingThis))) {
											activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
											updated = true;
										}
									}
								}
								// The current item of the playing playlist is marked STREAMING,
								// PLAYING or PAUSED from the service's state, even without a cache
								// record; a stopped player leaves its mark as it was.
								if ((playlistIsPlaying) && (playingThis)) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setState(key, CacheItem.CacheState.STREAMING);
										} else {
											activity.cacheService.setState(key, CacheItem.CacheState.PLAYING);
										}
										updated = true;
									} else if (activity.audioService.isPaused()) {
										activity.cacheService.setState(key, CacheItem.CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					} else {
						// With no audio service only file existence is reconciled; play marks and
						// queued downloads are left untouched.
						int count = activity.playlist.size();
						for (int i = 0; i < count; ++i) {
							if (isCancelled()) {
								break;
							}
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String key = item.uri;
								if (activity.cacheService.hasItem(key)) {
									CacheItem cItem = activity.cacheService.getItem(key);
									boolean fileExists;
									if (cItem.cached) {
										fileExists = saveToExternal ? (activity.cacheService == null ?
														   false : (cItem.fileName == null ?
																	false : (cItem.fileName.length() > 0 ? (new File(
																			   activity.cacheService.getLocalPath(key)).
																			   exists()) : false))) : false;
										if (!fileExists) {
											activity.cacheService.setFileExists(key, false);
											updated = true;
										}
									} else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
										fileExists = saveToExternal ? (activity.cacheService == null ?
														   false : (cItem.fileName == null ?
																	false : (cItem.fileName.length() > 0 ? (new File(
																			   activity.cacheService.getLocalPath(key)).
																			   exists()) : false))) : false;
										if (fileExists) {
											activity.cacheService.setFileExists(key, true);
										} else {
											activity.cacheService.setState(key, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				} else {
					AudioCacheService service = activity.cacheService;
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// The Boolean from doInBackground decides whether the list is redrawn; a cancelled run
			// never redraws it.
			boolean updated = (Boolean)result;
			if (!isCancelled() && updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Each run flips the time label between visible and invisible; the receivers start it on pause
	 * and stop it otherwise, then force the label visible.
	 */
	private BlinkController blinkHandler = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (Radio68794.this.currentTimeView != null) {
				Radio68794.this.currentTimeView.setVisibility(Radio68794.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				Radio68794.this.timeBlinkVisible = !Radio68794.this.timeBlinkVisible;
			}
		}
	});

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TITLE;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio68794_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Gives "radio_event", the lower-cased activity title followed by "_event".
	 */
	private static String getEventName() {
		return ACTIVITY_TITLE.toLowerCase() + "_event";
	}

	/**
	 * Finds the time label on first use and does nothing when the layout has none.
	 */
	private void setTimeText(final String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Records the title even when no view exists so it can be saved and restored; onStop and
	 * playTrack null trackTitleView, forcing a fresh lookup here.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules out setting a
	 * ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream and, for ringtones, the device is a phone, with a toast for
	 * each failure; otherwise SetRingtoneService gets the item, its folder and the type.
	 */
	private void setAsRingtone(final int index, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Radio68794.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
									   Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio68794.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Radio68794.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(Radio68794.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio68794.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio68794.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
						   Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have names here; any other type throws
	 * IllegalArgumentException, so callers must pass one of them.
	 */
	private String getSoundTypeName(final int type) {
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the answer
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.action.LOAD", null, this,
								   Radio68794_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying path, modes and owner class, then asks it
	 * to expand the resource arrays into that seed and save the result; PLAYLIST_EXPANDED or an
	 * expansion ERROR ends the animation started here.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.action.EXPAND", null,
								   getApplicationContext(), Radio68794_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = PLAYLIST_BASE;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		// Repeat starts off in the seed; the receiver copies the old repeat mode back onto the
		// expanded playlist.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio68794_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68794_track_files);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68794_track_titles);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio68794_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Radio68794_track_types);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The playlist reaches the manager through its static setter; the intent carries only the file
	 * name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.action.SAVE", null, this,
								   Radio68794_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Playlist p = playlist;
		Radio68794_PlaylistManager.setLoadedPlaylist(p);
		startService(intent);
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected in it
	private void attachPlaylist(final Playlist newPlaylist) {
		// Nothing happens without both a service and a playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				// When the service's playlist is a different playlist altogether, the method returns
				// without attaching anything.
				if (!current.matches(playlist)) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
				}
				// Example: the service's playlist points at index 3 but the service plays another
				// item; that item is then looked up in newPlaylist by object, then by uri, giving
				// -1 when it is absent or nothing plays.
				int index = current.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
					AudioItem item = audioService.getCurrentItem();
					if (item != null) {
						index = newPlaylist.indexOf(item);	// Try to find by object
						if (index == -1) {
							index = newPlaylist.indexOfUri(item.uri);	// Try to find by file name/uri
						}
					} else {
						index = -1;
					}
				}
				// An invalid index leaves newPlaylist's own current index as it was.
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
				// The player state is copied so newPlaylist reports the service's state.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist at all, which then simply receives
			// this one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Selects the index, hands the playlist to the service and starts it with the play action and
	 * the index; if the service isn't bound yet, the same intent binds it and the connection
	 * callback refreshes the display.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter, so nothing plays before refreshAdapter has set one;
		// recyclerView must already exist.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;	// Force title to be set when service start message is received
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	@Override
	public final void onItemClick(final int index) {
		// Negative indexes are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent(ACTIVITY_TITLE, "Play", "Radio68794");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int index) {
		// Each entry carries its action in the group id and the track index in the item id, which
		// onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification, 3 alarm,
		// 4 share.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs a phone, matching the check inside setAsRingtone.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: with access granted the pending sound request is
		// retried, otherwise it is dropped.
		if (requestCode == REQUEST_CAN_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the view id of the transport buttons and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play needs a bound service; it hands this playlist over again and plays its
				// current index, or index 0 without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX",
									playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(ACTIVITY_TITLE, "Play", "Radio68794");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist, previous and next are sent to it;
				// otherwise only the shown playlist's cursor moves and the list is redrawn,
				// without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as shuffle on, so a tap then switches to
				// SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it
				// starts from OFF, so the first tap picks ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the track index and the group id the action, as set in
		// onCreateItemContextMenu; an id of -1 and unknown groups go to the superclass.
		boolean handled = false;
		int index = item.getItemId();
		if (index != -1) {
			handled = true;
			switch (item.getGroupId()) {
				// Groups 1 to 3 set a ringtone, notification or alarm sound, and the group number
				// doubles as the permission request code. Without write-settings access the user
				// is first sent to the settings screen, and the request resumes in
				// onActivityResult.
				case 1: {
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(1, index);
						} else {
							requestWriteSettings(1, index);
						}
					}
				} break;
				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(2, index);
						} else {
							requestWriteSettings(2, index);
						}
					}
				} break;
				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setAsSoundWithPermission(3, index);
						} else {
							requestWriteSettings(3, index);
						}
					}
				} break;
				case 4: {
					// Shares the chosen track's formatted text, or the station name when the track
					// gives an empty text.
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selected = playlist.getItem(index);
							if (selected != null) {
								String s = formatNowPlaying(selected);
								if (s.length() == 0) {
									s = getString(R.string.listening_to, StationNames.getName(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, s);
							} else {
								Toast.makeText(Radio68794.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Radio68794.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
				} break;
				case 6: {
					if (playlist != null) {
						AudioItem selected = playlist.getItem(index);
						if (selected != null) {
							pendingInfoItem = selected;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				} break;
				// Downloads the track and plays it when done. The pending play intent carries
				// index, player type, playlist id, manager prefix, title and a pending load intent
				// for the playlist file. Live streams and non-downloadable items are skipped.
				case 11: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (!(track.isDownloadable()) || (track.type.isLiveStream())) {
								break;
							}
							// Every PendingIntent gets a fresh request code so it is not matched
							// with an earlier one that holds other extras.
							int pendingIntentRequestCode = RequestCodes.next();

							Playlist p = playlist;
							String trackTitle = track.title;

							Intent playIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, this,
														   AudioService.class);
							playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
							if (p != null) {
								playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", p.id);
							}
							playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
												Radio68794_PlaylistManager.getPlaylistManagerPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", trackTitle);
							}
							Intent plIntent = Radio68794_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, RequestCodes.next(), plIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentRequestCode, playIntent, 0);
							if (pendingIntent != null) {
								// Without a bound cache service the download is requested by an
								// intent to AudioCacheService instead.
								if (cacheService != null) {
									cacheService.download(track.uri, false, true, pendingIntent);
								} else {
									Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null,
															   getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", track.uri);
									intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent(ACTIVITY_TITLE, "Play", "Radio68794");
							} else {
								Toast.makeText(Radio68794.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									 .show();
							}
						}
					}
				} break;
				// Queues a download with no autoplay, through the bound cache service or by
				// intent.
				case 12: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (!(track.isDownloadable()) || (track.type.isLiveStream())) {
								break;
							}
							if (cacheService == null) {
								Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null,
														   getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.startDownload(track.uri);
							}
						}
					}
				} break;
				// Cancelling needs a bound cache service; without one the choice is ignored.
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							cacheService.cancelDownload(track.uri);
						}
					}
				} break;
				case 14:
				// Both groups simply play the chosen track.
				case 15: {
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent(ACTIVITY_TITLE, "Play", "Radio68794");
				} break;
				case 16: {
					// Pausing applies only when the chosen row is the service's current track in
					// this playlist.
					boolean isCurrentTrack = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							isCurrentTrack = true;
						}
					}
					if (isCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} break;
				case 17: {
					// Stopping follows the same current-track rule as pausing.
					boolean isCurrentTrack = false;
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							isCurrentTrack = true;
						}
					}
					if (isCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				} break;
				case 18: {
					// Resets the track's stored progress to 0, stopping playback first when it is
					// the service's current track; without a cache service no progress is reset.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(index), 0);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				} break;
				case 19: {
					// Deletes the cached copy through the bound cache service or by intent.
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							if (cacheService == null) {
								Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null,
														   getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", track.uri);
								startService(intent);
							} else {
								cacheService.delete(track.uri);
							}
						}
					}
				} break;
				default: handled = false; break;
			}
		}
		// The superclass sees only items not handled here.
		return (handled || super.onContextItemSelected(item));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up controls and list, restores dialog and refresh state, picks up a launching
		// autoplay index, then either asks the manager for the playlist or builds it at once.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio68794_activity_title);
		// The controls come from a ViewStub switched to the radio layout; if inflation yields
		// nothing the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(Radio68794.this);
		recyclerView.setLayoutManager(layoutManager);

		// themeColor is resolved here so sharing can name the station later.
		if (themeColor == -1) {
			themeColor = StationNames.getDefaultIndex(this);
		}

		// The local flag is also true while a lookup was in progress; together with the field it
		// chooses the maxAge passed to loadPlaylist.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				showingTrackInfo = true;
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
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent existingIntent = getIntent();
		// The autoplay index is read only on a fresh start, so recreation does not play the track
		// again.
		if (existingIntent != null && savedInstanceState == null) {
			autoPlayTrack = existingIntent.getIntExtra("AutoPlayTrack", -1);
			existingIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// Unless the manager is already loading or expanding, an expandable playlist is loaded by
		// the manager and arrives as a broadcast, and any other is built from the resource arrays
		// right away.
		if (!Radio68794_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio68794_track_types, R.array.Radio68794_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean allowExpired = this.showingTrackInfo || showingTrackInfo;
				// Example: with the info dialog open or its lookup pending, maxAge is 0; otherwise
				// it is one day, 86,400,000 milliseconds.
				long maxAge = (allowExpired ? 0L : (long)DateUtils.DAY_IN_MILLIS);
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built directly from the four resource arrays and
				// shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = PLAYLIST_BASE;
				Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Radio68794_track_files,
						R.array.Radio68794_track_titles, R.array.Radio68794_track_descriptions,
						R.array.Radio68794_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		} else {
			// While the manager is busy its result arrives later by broadcast; on a fresh start
			// the expandable flag is worked out here, otherwise it comes from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio68794_track_types, R.array.Radio68794_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already under way shows the refresh animation again.
			if (Radio68794_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save the initial orientation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyThemeColor to take the colors from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
  	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two managed dialogs; both close paths of the info dialog clear
		// showingTrackInfo so it is not restored later.
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			} break;
			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
				// next showDialog starts a fresh lookup; the cleanup runs only while a task
				// exists.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			} break;
			default: {
				dialog = super.onCreateDialog(id);
			} break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps or removes the share and refresh items; a refresh asked for before the menu
		// existed starts its animation once the item is found.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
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
	public void onDestroy() {
		// Cancels a running lookup and drops the pending item and the service reference.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Text comes from the service's now-playing text plus a remote uri when it has a
			// track, else from the playlist's current item, else the station name. Example: "Song"
			// with a remote uri gives listening_to("Song"), a space and the uri.
			case R.id.share: {
				String s = "";
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0) {
						if (!track.equals(getString(R.string.no_track))) {
							s = getString(R.string.listening_to, track);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (s.length() > 0) {
							s += " ";
						}
						s += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					s = formatNowPlaying(currentItem);
				}
				if (s.length() == 0) {
					s = getString(R.string.listening_to, StationNames.getName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, s);
				startActivity(intent);
				handled = true;
			} break;
			case R.id.refresh: {
				// The scroll position is saved first, since refreshAdapter restores it when the
				// expanded playlist arrives.
				saveScrollPosition();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(ACTIVITY_TITLE, "Refresh", "Radio68794");
				Analytics.logDetail(ACTIVITY_TITLE, "Refresh", null);
				handled = true;
			} break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio68794.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			} break;
			case R.id.goto_current_track: {
				// Always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			} break;
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
			} break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
			} break;
			case R.id.repeat_mode_all: {
				// Repeat items count as handled only when a playlist exists.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			} break;
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			} break;
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
			} break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause() {
		super.onPause();
		// The first fully visible row is stored so refreshAdapter can scroll back to it.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the info dialog from the trackInfo fields, or starts the lookup behind the
		// progress dialog; it runs every time showDialog shows one, including after recreation.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView text;
					View heading;
					View line;
					// Each optional section, artist, album, year, shoutcast and description, has a
					// heading, a line and a text view shown together when its text is non-empty
					// and hidden otherwise; an empty title shows the no-title string.
					text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text.setText(trackInfoTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the restored
								// offset can take effect.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			} break;
			case DIALOG_GETTING_TRACK_INFO: {
				AudioItem item = pendingInfoItem;
				if (item != null) {
					// Live streams fetch remote stream info unless their url is the last one that
					// failed, which shows empty stream info instead; assets read metadata from an
					// asset file descriptor; other items go through HtmlInfoTask.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingInfoItem = item;
							TrackInfoDownloadListener callback = new TrackInfoDownloadListener(Radio68794.this, item);
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingInfoItem = item;
						TrackInfoMetadataListener callback = new TrackInfoMetadataListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
								// null or empty folder opens "a.mp3".
								String trackName = item.uri;
								String trackFolder = playlist != null ? playlist.folder : null;
								String assetPath = trackFolder != null && !"".equals(trackFolder)
										? trackFolder + "/" + trackName : trackName;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException ex) {
								// If the asset can't be opened, the lookup is dropped and an info
								// dialog with only the item's title and description is posted
								// instead.
								ex.printStackTrace();
								trackInfoTask = null;
								pendingInfoItem = null;
								if (uiHandler != null) {
									uiHandler.post(new TrackInfoErrorRunnable(Radio68794.this, item));
								}
							}
						} else {
							HtmlInfoTask task = new HtmlInfoTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, only an error toast is posted and the failure is
					// logged.
					if (uiHandler != null) {
						uiHandler.post(new ToastErrorRunnable(Radio68794.this));
					}
					Analytics.logDetail(ACTIVITY_TITLE, "Show Track Info", "Error (AudioItem null)");
				}
			} break;
			default: break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 stand for the three sound types; once storage permission is
		// granted the pending track index is set as that sound. Pending values are cleared after
		// every result.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
			} break;
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
			} break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On returning to an expandable playlist, EXPANDED status expands it again and SAVED
		// reloads the saved file with a one-day maxAge; any other status does nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio68794_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = (long)DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Cleared again by the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The lookup item is saved so onCreate can restore it and reopen the lookup.
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing; otherwise no offset
		// is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds the audio service with the START action unless already bound or requested,
		// registers each local receiver once, then refreshes the now-playing display; onStop
		// undoes each step.
		super.onStart();

		// Reads the player type preference anew on every start.
		playerStyle = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		IntentFilter filter = null;
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio68794.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The display is brought up to date even before the service connects, since receivers only
		// cover later changes.
		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving is skipped while the playlist manager is saving or expanding. Non-expandable
		// playlists are never saved here.
		boolean saveState = playlistExpandable && !Radio68794_PlaylistManager.isSavingOrExpanding(this);
		if (saveState) {
			savePlaylist();
		}

		// The sync task is cancelled before unbinding, so it stops going through the playlist.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A requested bind is enough to unbind, since the connection may not have been made yet.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (blinkHandler != null) {
			blinkHandler.stop();
		}
		// Pending progress updates are removed from both views they may be posted on, and the
		// label is left visible after blinking.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}

		// The title view and seek bar are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int primaryColor, final int lightColor) {
		// -1 means no primary color, leaving the controls' background alone; lightColor, possibly
		// -1, still picks the tint.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(lightColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void setAsSoundWithPermission(final int requestCode, final int item) {
		// Holds the request, then checks storage permission. With it the sound is set at once;
		// without it the system prompt runs, after an explanation dialog when Android advises one,
		// and declining or cancelling clears the pending values.
		pendingRequestCode = requestCode;
		pendingRingtoneType = item;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
								   new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(final DialogInterface dialog, final int which) {
										switch (which) {
											case Dialog.BUTTON_POSITIVE: {
												ActivityCompat.requestPermissions(Radio68794.this,
																				  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																				  pendingRequestCode);
											} break;
											case Dialog.BUTTON_NEGATIVE:
											default: {
												pendingRequestCode = -1;
												pendingRingtoneType = -1;
											} break;
										}
									}
								}, new DialogInterface.OnCancelListener() {
									 @Override
									 public final void onCancel(final DialogInterface dialog) {
										 pendingRequestCode = -1;
										 pendingRingtoneType = -1;
									 }
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1: {
					setAsRingtone(item, RingtoneManager.TYPE_RINGTONE);
				} break;
				case 2: {
					setAsRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
				} break;
				case 3: {
					setAsRingtone(item, RingtoneManager.TYPE_ALARM);
				} break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	private void applyThemeColor(final int lightColor) {
		// -1 takes the primary color from the toolbar theme when one is set; otherwise lightColor
		// is the primary color. The secondary color is derived from it, while play, pause, stop,
		// title and time all use the primary color.
		int color = lightColor;
		if (lightColor == -1) {
			int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (currentTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, currentTheme));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int currentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (currentTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, currentTheme), primaryColor);
		}
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		icon = (ImageView)findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Shuffle comes from the shown playlist, then from the service, then defaults to
		// SEQUENTIAL, so the outgoing playlist's mode carries over to a new one.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void requestWriteSettings(final int requestCode, final int item) {
		// Asks for consent, then opens the system write-settings page for this package; the result
		// returns to onActivityResult with REQUEST_CAN_WRITE_SETTINGS.
		pendingRequestCode = requestCode;
		pendingRingtoneType = item;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
							  @Override
							  public final void onClick(final DialogInterface dialog, final int which) {
								  switch (which) {
									  case Dialog.BUTTON_POSITIVE: {
										  Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
										  intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
										  startActivityForResult(intent, REQUEST_CAN_WRITE_SETTINGS);
									  } break;
									  case Dialog.BUTTON_NEGATIVE:
									  default: {
										  pendingRequestCode = -1;
										  pendingRingtoneType = -1;
									  } break;
								  }
							  }
						  }, new DialogInterface.OnCancelListener() {
							  @Override
							  public final void onCancel(final DialogInterface dialog) {
								  pendingRequestCode = -1;
								  pendingRingtoneType = -1;
							  }
						  });
	}

	private void restoreScrollPosition() {
		// Scrolls to the saved first-visible row from the activity's own preferences, or to row 0
		// when none is stored.
		int selectedIndex = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			selectedIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(selectedIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// Example: with rows 3 to 8 fully visible, 3 is stored; with no fully visible row, 0
			// is stored.
			int selectedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (selectedIndex == -1) {
				selectedIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", selectedIndex);
					// playlist.playerState must be non-null here, since name() is called on it.
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
		// Applies the mode to both the shown playlist and the service's, which may be different
		// objects, and stores it under PLAYLIST_MODE; shuffleMode must be non-null since its name
		// is stored.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
		// Applies repeat through the service and to the shown playlist, and stores it under
		// REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void showToast(final String message) {
		// One Toast is created on first use and reused for every later message.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Mode preferences live in this shared file, apart from the activity preferences that hold
		// the scroll state.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	private void updateNowPlaying() {
		// Acts only when the service plays this playlist: sets the title if no title view is known
		// yet, the time from the position, or 0:00 when it is -1, and the buttons.
		if ((audioService != null) && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				String s = (pos != -1 ? TimeFormatter.format(pos) : "0:00");
				setTimeText(s);
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing before posting keeps a single once-a-second update chain running.
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Updates seek bar and time from the service's position, then posts itself again after 1000 ms
	 * while playing, on the seek bar if present, else on the time label; a position of -1 shows
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				int pos;
				if (seekBar != null) {
					pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android M there is no write-settings permission to check, so access counts as
		// granted.
		if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)) {
			canWriteSettings = Settings.System.canWrite(Radio68794.this);
		} else {
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	private boolean isPlayingThisPlaylist() {
		// True only with a service and a playlist whose playlist equals the shown one.
		return (audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false);
	}

	private void startRefreshAnimation() {
		// Without the menu item the animation is deferred through refreshPending until
		// onCreateOptionsMenu finds it.
		if (refreshMenuItem != null) {
			refreshPending = false;
			android.support.v4.view.MenuItemCompat.expandActionView(Radio68794.this.refreshMenuItem);
		} else {
			refreshPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(Radio68794.this.refreshMenuItem);
		}
		refreshPending = false;
	}

	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// Called from the lookup callbacks, so the dialog work is posted to the UI handler. With
		// real stream info the title gains the song title after a blank line, and the shoutcast
		// section lists status, listeners, peak, maximum and bitrate, one per line; artist, album
		// and year are cleared.
		trackInfoTask = null;
		pendingInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo = "";
					// StreamInfo.empty() is compared by reference; onPrepareDialog passes it for a
					// url that failed before, and then only the item's own title is used.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						String title = streamInfo.getSongTitle();
						if (title.length() > 0) {
							trackInfoTitle += (newline + newline + title);
						}
						shoutcastInfo =
								(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
										+ newline);
						shoutcastInfo +=
								(getString(R.string.metadata_current_listeners, streamInfo.currentListeners,
										   streamInfo.uniqueListeners) + newline);
						shoutcastInfo += (getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newline);
						shoutcastInfo += (getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newline);
						shoutcastInfo += getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The status logged is "Valid 7.html" when the url differs from the last
					// failed one.
					String status = "Invalid 7.html";
					if (isNewBadHtml(item.uri)) {
						status = "Valid 7.html";
					}
					Analytics.logDetail(ACTIVITY_TITLE, "Show Track Info", status);
				}
			});
		}
	}

	private boolean isNewBadHtml(final String url) {
		// True for a non-null url that differs from lastBadHtml; a null url never counts as new.
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Drops the running lookup, as its result has arrived.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingInfoItem = null;
	}

	/**
	 * A new info dialog starts scrolled to the top.
	 */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause replaces play only while playing and while this playlist is the service's;
		// otherwise play is shown.
		boolean show = (isPlaying && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void refreshAdapter() {
		// Creates the adapter on the first call and swaps its playlist afterwards, restores the
		// scroll, then handles autoplay. An index plays only if the service is stopped, or paused
		// on another playlist. Example: AutoPlayTrack 2 while the service is paused on this
		// playlist plays nothing, yet the index is still cleared.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68794));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Passes remote stream info to showTrackInfo for the item the lookup started with, and records
	 * a failed url for the codes below.
	 */
	static final class TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback {
	    final Radio68794 radio;
	    final AudioItem item;

	    TrackInfoDownloadListener(Radio68794 activity, AudioItem audioItem) {
	        radio = activity;
	        item = audioItem;
	    }

	    @Override
	    public final void onStreamInfo(StreamInfo result) {
	        radio.showTrackInfo(item, result);
	    }

	    @Override
	    public final void onError(String html, int error) {
	        // Only error codes -3 and -1 keep the stream whose 7.html was bad in lastBadHtml. Other
	        // codes are ignored.
	        if (error == -3 || error == -1) {
	            radio.lastBadHtml = html;
	        }
	    }
	}

	/**
	 * Shows the info dialog with only the item's own title and description after its asset could
	 * not be opened.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
	    final Radio68794 radio;
	    final AudioItem item;

	    TrackInfoErrorRunnable(Radio68794 activity, AudioItem audioItem) {
	        radio = activity;
	        item = audioItem;
	    }

	    @Override
	    public final void run() {
	        radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
	        radio.resetTrackInfo();
	        radio.prepareTrackInfo();

	        radio.trackInfoTitle = item.title;
	        radio.trackInfoArtist = "";
	        radio.trackInfoAlbum = "";
	        radio.trackInfoYear = "";
	        radio.trackInfoShoutcast = "";
	        radio.trackInfoDescription = item.description;
	        radio.showingTrackInfo = true;
	        radio.showDialog(DIALOG_TRACK_INFO);
	        Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	    }
	}

	/**
	 * Fills the info dialog from metadata read for a non-live item; null metadata leaves artist,
	 * album and year empty.
	 */
	static final class TrackInfoMetadataListener implements MetadataListener {
	    final Radio68794 radio;
	    final AudioItem item;

	    TrackInfoMetadataListener(Radio68794 activity, AudioItem audioItem) {
	        radio = activity;
	        item = audioItem;
	    }

	    @Override
	    public final void onMetadata(TrackMetadata metadata) {
	        radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
	        radio.resetTrackInfo();

	        radio.trackInfoTitle = item.title;
	        if (metadata != null) {
	            radio.trackInfoArtist = metadata.artist;
	            radio.trackInfoAlbum = metadata.album;
	            radio.trackInfoYear = metadata.year;
	        } else {
	            radio.trackInfoArtist = "";
	            radio.trackInfoAlbum = "";
	            radio.trackInfoYear = "";
	        }
	        radio.trackInfoShoutcast = "";
	        radio.trackInfoDescription = item.description;
	        radio.showingTrackInfo = true;
	        radio.prepareTrackInfo();
	        radio.showDialog(DIALOG_TRACK_INFO);
	        Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
	    }
	}
}
