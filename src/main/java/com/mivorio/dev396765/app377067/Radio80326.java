/*
 * Runs a playlist screen for radio tracks: it shows the tracks in a RecyclerView, binds to
 * AudioService to play them, and mirrors the service's state on the play, pause and stop controls,
 * the title text and the time text. The playlist is either built in place from resource arrays or,
 * when the resources mark it as expandable, loaded and expanded by the Radio80326_PlaylistManager
 * service. That service hands results back through a static current-playlist slot and local
 * broadcasts. onCreate builds or requests the playlist, onStart binds the service and registers
 * the receivers, onServiceConnected hands the playlist to the service and may start playback, and
 * onStop saves, unbinds and unregisters. The context menu and the options menu add ringtone and
 * alarm setting (behind two permission steps), sharing, cache downloads and a track info dialog
 * filled by background lookups.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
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

public class Radio80326 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Last text given to setTrackTitle. The Stopped and NOW_PLAYING_TEXT_CHANGED branches compare
	 * it with the no_track string to decide whether to blank the title, and it is saved and
	 * restored with the instance state.
	 */
	private String statusText;

	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy; every use is
	 * guarded by a null check or by isPlayingThisPlaylist, which checks it first.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioReceiver;
	/**
	 * Set true and false by cacheServiceConnection's connect and disconnect callbacks.
	 */
	private boolean cacheBound;

	/**
	 * Bound cache service. The context menu actions call it directly when it is set and fall back
	 * to starting AudioCacheService with an intent when it is null.
	 */
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a running sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheSyncTask;

	private int toolbarColor;

	private View trackInfoView;

	/**
	 * Content of the track info dialog (id 2). These fields are filled by showTrackInfo, read by
	 * onPrepareDialog, and written to and read from the saved instance state, so the dialog can be
	 * rebuilt after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up. The track info context entry sets it, dialog 3's
	 * preparation consumes it, and it is cleared when a result, an error or a cancel arrives.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a track uri by isNewBadHtml and kept across recreation in the saved state;
	 * volatile, so a write from another thread is seen by the next read.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources describe an expandable playlist. The playlist then arrives
	 * through manager broadcasts instead of being built in onCreate, onStop saves it, and
	 * onRestart may reload or re-expand it.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item from the options menu; null until onCreateOptionsMenu runs, and null
	 * again when the refresh entry is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to start the refresh animation made while refreshMenuItem was still null;
	 * onCreateOptionsMenu replays it once the item exists.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh entry; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; cleared by the dialog's OK button and by cancelling
	 * it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private LoadTask loadTask;

	/**
	 * Track index to play once both the playlist and the service are ready; -1 means none. It is
	 * consumed by whichever of onServiceConnected and refreshList first sees both.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayFirst;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;

	private SeekBar seekBar;

	private TextView timeCurrentView;

	private static boolean sFirstLaunch = true;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track position kept across the
	 * permission dialogs and the write-settings screen; both return to -1 after every outcome.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested marks a bindService call
	 * already made, so onStart does not bind a second time before the connection arrives; onStop
	 * unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Gate both the context menu entries and their handling in onContextItemSelected; the ringtone
	 * entry also needs telephony.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	private boolean showShareAction = true;


	int themeId = -1;
	/**
	 * Visibility that the blink runnable gives the time view on its next tick; it flips on every
	 * tick.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted to it from background
	 * lookups run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int rotation = -1;

	/**
	 * Views looked up lazily by the setters. playTrack and onStop set trackTitleView back to null,
	 * which also makes updateNowPlaying write the title again on its next call.
	 */
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Has an empty onReceive, so any broadcast delivered to it has no effect.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reacts to local broadcasts from the audio service. onStart registers it and onStop
	 * unregisters it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a playlist other than this screen's are ignored, so another
			// screen's playback never changes these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);

				// Enum valueOf throws on a null or unknown state name, so the service must always
				// send a PlaybackState name here.
				switch (AudioService.PlaybackState.valueOf(stateText)) {
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						// The blinker may have left the time view invisible mid-blink, so it is
						// stopped and the view forced visible.
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					case Stopped:
						// The seek bar may not have been looked up yet, so it is fetched here
						// before resetting it to zero.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);
						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// A real title is blanked when playback stops, while the no_track message
						// is left on screen.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						// While preparing, the title comes straight from the service and the pause
						// button is shown, because updatePlayPauseButtons(true) still checks that
						// the service holds this playlist.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);

						if (titleBlinker != null && timeCurrentView != null) {
							titleBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					default:
						break;
				}
				// Every state change redraws the list, so rows that show the current track or its
				// state follow the service; recyclerView is assumed set by onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
				// The same position drives the seek bar and the time text; without a seek bar only
				// the text is updated.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track message instead of a blank title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							// A stopped player keeps a blank title rather than showing the new
							// text, in line with the Stopped branch above, unless the title
							// currently shows no_track.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)) {
				// Track changes need no handling here
			} else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Registered for the ringtone service's result actions, but both branches do nothing.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result needs handling here
			if ("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies results from the playlist manager service. Loaded and expanded playlists are read
	 * from its static current-playlist slot, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app377067.Radio80326.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because the test compares the
				// service's playlist with the old one: the service follows along if it had no
				// playlist or already had this screen's.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// A loaded or expanded playlist keeps the current repeat mode and takes the shuffle
				// mode from getShuffleMode.
				Playlist.RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				// This slot is also written by savePlaylist and expandPlaylist, so it holds
				// whatever was last placed there or loaded into it.
				Playlist loaded = Radio80326_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;

					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					// Syncing comes before refreshList, so the new playlist already carries the
					// service's current index and state when the adapter binds it.
					syncPlaylistWithService(playlist);

					refreshList();

					// The loaded playlist, now carrying the kept modes and the synced index, is
					// written back to the JSON file.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					// A service paused on this playlist resumes the blinking time display, as in
					// onServiceConnected.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
						}
					}
				}

			} else if ("com.mivorio.dev396765.app377067.Radio80326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, a new one is expanded from the resource
				// arrays.
				expandPlaylist();

			} else if ("com.mivorio.dev396765.app377067.Radio80326.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, but without a save here, since expandPlaylist
				// already asks the manager to save after expanding.
				boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				Playlist expanded = Radio80326_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;

					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncPlaylistWithService(playlist);

					refreshList();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when no expanded playlist was found, so the refresh spinner never
				// stays on after an expansion result.
				stopRefreshAnimation();

			} else if ("com.mivorio.dev396765.app377067.Radio80326.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved

			} else if ("com.mivorio.dev396765.app377067.Radio80326.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has a reaction, stopping the spinner; an unknown status
				// name makes valueOf throw.
				String status = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records for each playlist item with the files on disk and
	 * with what the audio service is playing. doInBackground reads everything through the activity
	 * field and returns whether any record changed; onPostExecute redraws the list only in that
	 * case. The loops check isCancelled on each item, so cancelling in onStop stops the scan
	 * early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio80326 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();

				// With an audio service, the playing item's state is updated as well; without one,
				// only file presence is checked.
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, items are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean playingThis = item.isSameAs(playingItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A record marked cached whose file is gone, or whose cache is
								// switched off, loses its file flag. A DOWNLOADED record that is
								// not yet marked cached either gains the flag or drops back to
								// NONE.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCachedFilePresent(uri))) {
										activity.audioCacheService.setFileExists(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFilePresent(uri)) {
										activity.audioCacheService.setFileExists(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// The state checks below use the record fetched above.
								CacheItem.CacheState state = cacheItem.state;

								// Queued items start downloading only when auto-download is on and
								// the item is downloadable and not a live stream. Items still
								// marked PLAYING or STREAMING that are not the one playing here
								// are set to STOPPED.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !playingThis)) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The item the service is on gets STREAMING, PLAYING or PAUSED. When
							// the service is neither playing nor paused, continue skips the change
							// flag for it.
							if (playingThisPlaylist && playingThis) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					// Same file checks as above, using continue in place of nested conditions: a
					// present cached file, or a record that is neither cached nor DOWNLOADED, is
					// left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (cacheEnabled && activity.isCachedFilePresent(uri)) {
										continue;
									}
									activity.audioCacheService.setFileExists(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFilePresent(uri)) {
										activity.audioCacheService.setFileExists(uri, true);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}

			// Boxed so onPostExecute can unbox it; a missing playlist or cache service gives
			// false.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// onPostExecute runs on the UI thread; a cancelled task or a false result leaves the
			// list as it is.
			Boolean bool = (Boolean) result;
			if (!isCancelled() && bool.booleanValue() && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder. The null checks below cover the case
			// where serviceRef yields null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}

			// A service with no playlist, or an empty one, adopts this screen's playlist. A
			// service already on the same playlist hands its own instance over, so the screen and
			// the service share one object and its current index. A service on another playlist
			// keeps it.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				} else if (playlist.isSameAs(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.playerType = 3;
					audioService.setAutoResume(false);

					// The adapter is switched to the service's instance too, so rows read the
					// shared current index.
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// An explicit track wins over the play-first flag, and both are cleared so the
				// autoplay happens once. A null playlist skips this block, leaving autoPlayTrack
				// for refreshList.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection for the cache service; on connect it sets the cache file and then merges this
	 * screen's own cache file into it, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio80326_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// loadTask is cleared together with the binding.
			loadTask = null;
		}
	};

	/**
	 * Each tick toggles the time view between visible and invisible. The blinker is started when
	 * playback pauses and stopped on Playing, Stopped, Preparing and onStop, each time forcing the
	 * view visible.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text once, then reschedules itself every 1000 ms for as long
	 * as the service reports playing. A position of -1 shows "0:00" and is passed to the seek bar,
	 * which clamps it to zero.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// The next tick is posted on the seek bar when it exists and on the time
						// view otherwise; onStop removes callbacks only from the time view.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A remote item also
	 * gets " " plus its URI appended. Without a title only the URI is used. The result is wrapped
	 * in the listening_to string, or empty when there is neither.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Only the parts present go inside the parentheses, joined by ", " in the order
				// artist, album, year. Example: title "Song" with album "B" and year "2001" but no
				// artist gives "Song (B, 2001)", and a title alone stays "Song".
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					if (hasArtist) {
						title = title + artist;
						if (hasAlbum) {
							title = title + ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title = title + album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear) {
						title = title + year;
					}
					title = title + ")";
				}

				// title is non-empty here, so a remote item always gets a space before its uri,
				// e.g. "Song (B) " plus the uri.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}

				text = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Second permission step for setting a sound: WRITE_EXTERNAL_STORAGE. The requested type
	 * doubles as the permission request code, so onRequestPermissionsResult can map it back. When
	 * the permission is already granted, the sound is set at once and the pending pair cleared.
	 */
	private void checkPermissionAndSetSound(final int type, final int pos) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = pos;

		// Check permission
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// When the platform says a rationale should be shown, the user confirms first. A
			// negative button or a cancel clears the pending pair, so no later result acts on it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String prompt = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionRequest still holds the type passed in, so this
								// request uses the same code as the direct request below.
								ActivityCompat.requestPermissions(Radio80326.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(prompt, onClickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}

		} else {
			// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4
			switch (type) {
				case 1:
					setAsSound(pos, 1);
					break;
				case 2:
					setAsSound(pos, 2);
					break;
				case 3:
					setAsSound(pos, 4);
					break;
				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Asks the manager service to load Radio80326_playlist.json with the given age limit in
	 * milliseconds. The outcome reaches PlaylistManagerReceiver: PLAYLIST_LOADED adopts the
	 * playlist and PLAYLIST_NOT_LOADED triggers an expansion.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) {
		// Start a service to load the playlist
		Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio80326.PlaylistManager.action.LOAD", null, this, Radio80326_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80326_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called when a lookup finishes. The task and pending item are cleared first, then the UI work
	 * is posted to the handler: the progress dialog (id 3) is removed and the info dialog (id 2)
	 * shown, with its fields filled before showDialog so onPrepareDialog sees them.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public final void run() {
					removeDialog(3);
					String shoutcast;
					String lineSeparator;
					// Without stream info only the item title is shown. Otherwise the song title
					// follows after a blank line, and the status block lists online/offline,
					// listeners, peak, max and bitrate, one per line.
					if (info == null || info == StreamInfo.empty()) {
						trackInfoTitle = item.title;
						shoutcast = "";
					} else {
						lineSeparator = System.getProperty("line.separator");
						shoutcast = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
						trackInfoTitle = shoutcast;
						if (info.status != 0) {
							shoutcast = getString(R.string.metadata_status_online);
						} else {
							shoutcast = getString(R.string.metadata_status_offline);
						}
						shoutcast = shoutcast + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcast = shoutcast + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast = shoutcast + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast = shoutcast + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those rows
					// rather than showing values left over from an earlier dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// The detail label depends on whether the uri differs from lastBadHtml.
					Analytics.logDetail("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to this screen's playlist and to the service's playlist (which may
	 * be the same object), stores its name under PLAYLIST_MODE with a synchronous commit, and
	 * shows the message when one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setPlaylistMode for the repeat mode, except that the service gets it through
	 * setRepeatMode and the preference key is REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons; callers switch on the button index, so anything other than
	 * the positive button counts as a refusal.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Pause shows only when isActive is true and the service holds this playlist; otherwise play
	 * shows. Example: isActive true while another screen's playlist plays still shows the play
	 * button.
	 */
	private void updatePlayPauseButtons(boolean isActive) {
		boolean playingPlaylist = isActive && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Drops the running lookup, as its result has arrived.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * A new info dialog starts scrolled to the top.
	 */
	void prepareTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * False when the cache service is unbound or the uri is null or empty.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getLocalPath(fileName)).exists();
	}

	/**
	 * Carries the service's current track and player state over to a newly loaded or expanded
	 * playlist, then gives that playlist to the service. When the service's playlist neither
	 * matches this screen's old playlist nor is the same as the new one, the method returns early
	 * and the service is left untouched.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureInitialized();
				if (!currentPlaylist.matches((Object) playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
				}
				// Find the service's current track in the new playlist
				int serviceIndex = currentPlaylist.getCurrentIndex();
				// The service's index is reused when it still points at the service's current
				// item; otherwise the item is looked up in the new playlist, first as an item and
				// then by uri. Example: index 4 holding the playing item is reused as is, while
				// index -1 with a playing item falls back to indexOf and then indexOfUri.
				if (serviceIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null) {
						serviceIndex = newPlaylist.indexOf(serviceItem);
						if (serviceIndex == -1) {
							serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
						}
					} else {
						serviceIndex = -1;
					}
				}
				// An index that was not found (-1) is not valid, so the new playlist keeps its own
				// current index.
				if (newPlaylist.isValidIndex(serviceIndex)) {
					newPlaylist.setCurrentIndex(serviceIndex);
				}
				// The service's state is copied in, so list rows and saveListPosition see it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * First permission step for setting a sound: on Android versions that need it, the user must
	 * allow this app to write system settings. The positive button opens that settings screen with
	 * request code 50, and onActivityResult continues from there using the stored pending pair.
	 */
	private void requestWriteSettingsPermission(final int type, final int pos) {
		pendingPermissionRequest = type;
		pendingPermissionTrack = pos;

		String prompt = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package uri names this app, so the settings screen opens on its own
						// entry.
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(prompt, onClickListener, cancelListener);
	}

	/**
	 * One Toast is created lazily and reused, so a new message replaces the text of the one
	 * already shown instead of queueing another; null or empty messages are dropped.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Do this just once
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Tints the player controls, title and time with the primary color. -1 means no color was
	 * given, and the color is then taken from the toolbar theme; if the theme has no toolbar theme
	 * either, the field keeps its earlier value. The secondary color starts equal to the primary
	 * one and is replaced by the theme's secondary color when a toolbar theme exists.
	 */
	private void applyToolbarTheme(int primaryColor) {
		if (primaryColor == -1) {
			// No color given - take it from the toolbar theme
			int toolbarThemeId = ThemeUtils.getThemeResId(Radio80326.this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio80326.this, toolbarThemeId));
				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}

		this.secondaryColor = this.primaryColor;

		final int toolbarThemeId = ThemeUtils.getThemeResId(Radio80326.this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Radio80326.this, toolbarThemeId), this.primaryColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(this.primaryColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(this.primaryColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the position is valid, the
	 * item is not a live stream, and a ringtone (type 1) needs telephony. Each failure shows a
	 * toast and stops. On success, SetRingtoneService gets the item, the playlist folder and the
	 * type. getSoundTypeName throws for any type other than 1, 2 or 4.
	 */
	private void setAsSound(int pos, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item;
			if (playlist.isValidIndex(pos)) {
				item = playlist.getItem(pos);
			} else {
				item = null;
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				} else if (!hasPhoneService() && type == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
			}
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * The time view is looked up on first use; while it is missing the text is silently dropped.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Moves this screen's current index first and then reads the item from the adapter. Only when
	 * both the item and the service exist does the service get the playlist and a play intent with
	 * TRACK_INDEX. Otherwise only the local index changes.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(pos) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", pos);

			startService(intent);

			// Clearing the cached title view makes updateNowPlaying, or the next title update,
			// look the view up and rewrite the title.
			trackTitleView = null;

			// Binding with the play intent covers the case where the connection from onStart is
			// not up yet; onServiceConnected will then refresh the display.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps ringtone types 1, 2 and 4 to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case 1:
				return getString(R.string.ringtone);
			case 2:
				return getString(R.string.notification_sound);
			case 4:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Negative indexes are ignored. The event name and title are computed but not passed on; the
	 * event itself is logged with fixed strings.
	 */
	@Override
	public final void onItemClick(int idx) {
		if (idx < 0) {
			return;
		}

		playTrack(idx);
		buildEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio80326");
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Each context entry uses its group id as the action and its item id as the row position;
	 * onContextItemSelected reads both back. The track info entry is added only for a real item,
	 * and the sound and share entries only when their flags allow them.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhoneService()) {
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

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio80326_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared checker about this activity with the key "material".
	 */
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 returns from the write-settings screen. If writing is now allowed and a
	 * request is pending, the flow re-enters checkPermissionAndSetSound for the storage step; if
	 * not, the pending pair is dropped. Other codes go straight to super, which is also called
	 * after case 50.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
						checkPermissionAndSetSound(pendingPermissionRequest, pendingPermissionTrack);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;

			default:
				// Deliberately omitting
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the bottom controls. Play, pause and stop need the service. Previous and next go
	 * through the service when it holds this playlist, and otherwise only move this playlist's
	 * index and redraw the list.
	 */
	public void onClick(View v) {
		Intent intent;
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						intent = new Intent(audioService.getPlayAction(), null, Radio80326.this, audioService.getClass());
						// Play resumes from the playlist's current index, or from 0 when there is
						// no playlist.
						intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);

						startService(intent);

						buildEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Radio80326");
					}
					return;

				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null, Radio80326.this, audioService.getClass());
						startService(intent);
					}
					return;

				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null, Radio80326.this, audioService.getClass());
						startService(intent);
					}
					return;

				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						intent = new Intent(audioService.getPreviousAction(), null, Radio80326.this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					return;

				case R.id.next:
					if (isPlayingThisPlaylist()) {
						intent = new Intent(audioService.getNextAction(), null, Radio80326.this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					return;

				case R.id.indicator_shuffle:
					// Switch between shuffle and sequential
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					return;

				case R.id.indicator_repeat:
					// Move between off, repeat once, and repeat all
					Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (mode) {
						case OFF:
							// Repeat current song
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;

						case ONE_TRACK:
							// Repeat all
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;

						case ALL_TRACKS:
							// No repeat
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;

						default:
							break;
					}
					return;

				default:
					// Deliberately omitting
					break;
			}
		}
	}

	/**
	 * The item id carries the row position and the group id the action. Groups 1 to 4 and 6 come
	 * from onCreateItemContextMenu; groups 11 to 19 handle cache and playback actions for that
	 * row. Handled groups return true; unknown groups go to super.
	 */
	public boolean onContextItemSelected(MenuItem item) {

		int position = item.getItemId();

		if (position == -1) {
			// No item associated with this menu - default behaviour
			return super.onContextItemSelected(item);
		}

		Intent intent;
		switch (item.getGroupId()) {
			case 1:
				// A ringtone needs two permissions in turn: writing system settings first, then
				// external storage through checkPermissionAndSetSound.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetSound(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetSound(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						checkPermissionAndSetSound(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);
							// An item with no title and no uri is shared as listening to the
							// station name for themeId.
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The item is stored before showDialog(3), because onPrepareDialog reads
						// it to choose and start the lookup.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Download-then-play applies only to downloadable items that are not live
					// streams.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						String title = audioItem.title;
						// The play intent names the track, the playlist id and the manager's key
						// prefix, and carries a PendingIntent that loads the playlist file. It is
						// wrapped in a PendingIntent that runs when the download finishes.
						Intent playIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
						playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", Radio80326_PlaylistManager.getKeyPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
						}
						Intent loadIntent = Radio80326_PlaylistManager.createLoadIntent(this, "Radio80326_playlist.json");
						playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// The bound cache service is called directly. Without it,
							// AudioCacheService is started with a DOWNLOAD intent carrying the
							// same uri and the autoplay intent.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio80326");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Plain download with AUTOPLAY false, under the same downloadable and
						// not-live conditions as group 11.
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.startDownload(audioItem.uri);
						}
					}
				}
				break;

			case 13:
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(position);

				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio80326");
				break;

			// Pause and stop (group 17) act only when the row is the current track of the playlist
			// the service is playing.
			case 16:
				if (audioService != null) {
					if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getPauseAction(), null, Radio80326.this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			case 17:
				if (audioService != null) {
					if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							intent = new Intent(audioService.getStopAction(), null, Radio80326.this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// The current track of the playing playlist is stopped and its saved progress
					// reset. For any other row only the progress is reset, which needs the cache
					// service; the list is redrawn only if something changed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deletion goes to the bound cache service or, without it, to a DELETE
						// intent for the same uri.
						if (audioCacheService == null) {
							intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
							startService(intent);
						} else {
							audioCacheService.delete(audioItem.uri);
						}
					}
				}
				break;

			default:
				// Let the Activity handle this
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the screen in order: the toolbar title, the inflated control bar and its button
	 * listeners, the recycler view, the restored state, the autoplay request, the playlist (built
	 * or requested), the volume stream, the ad, the rotation and the toolbar tint.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio80326_activity_title);

		// The stub becomes the radio control bar; with NO_ID as the inflated id, the inflated root
		// keeps the id from its own layout. If inflation yields nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View bottomControls = stub.inflate();
			if (bottomControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// RECYCLER VIEW
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = StationNames.getDefaultIndex(this);
		}

		// The local flag is also true while a lookup was pending, which is a wider test than the
		// field; it only feeds the maximum age below.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreating the activity does not
		// start playback again.
		if (activityIntent != null && savedInstanceState == null) {
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When no load is running, an expandable playlist is requested with a maximum age of
		// 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 while track info is on screen. A plain
		// playlist is built at once from the four resource arrays and shown.
		if (!Radio80326_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio80326_track_types, R.array.Radio80326_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Reload after a day unless track info is being shown
				final long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
				loadPlaylistWithMaxAge(maxAge);

			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Radio80326/radio_playlist_23";
				playlistBuilder = playlistBuilder.fromResources(this,
						R.array.Radio80326_track_files, R.array.Radio80326_track_titles,
						R.array.Radio80326_track_descriptions, R.array.Radio80326_track_types);
				playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();

				refreshList();
			}
		} else {
			// A load is already running. A fresh start still works out the flags, while a
			// recreation keeps the restored ones; an ongoing expansion restarts the spinner.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio80326_track_types, R.array.Radio80326_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio80326_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Create ads
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(Radio80326.this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 is the track info view, kept in trackInfoView so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position. Dialog 3 is the indeterminate progress
	 * shown while a lookup runs.
	 */
	protected android.app.Dialog onCreateDialog(int id) {
		DialogInterface.OnCancelListener cancelListener;
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case 3:
				cancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running lookup, so its
						// listener should not show a result afterwards; with no task running
						// nothing happens.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(3);
						}
					}
				};

				ProgressDialog ringProgressDialog = new ProgressDialog(this);
				ringProgressDialog.setMessage(getString(R.string.getting_track_info));
				ringProgressDialog.setIndeterminate(true);
				ringProgressDialog.setOnCancelListener(cancelListener);
				return ringProgressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Keeps the share item always visible when sharing is on. The refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested before the menu existed is started here.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Reloads the content ad into the same layout used in onCreate.
	 */
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(Radio80326.this, adLayout);
	}

	public void onDestroy() {
		// The lookup is cancelled and the service reference dropped before super.onDestroy, so
		// later uses of these fields see null.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Entries marked handled return true. The shuffle entries apply their mode but leave handled
	 * false, and the repeat entries set it only when a playlist exists, so those calls also reach
	 * super.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode = null;
		Playlist.RepeatMode repeatMode = null;
		Intent intent = null;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				handled = true;
				// This entry always shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.repeat_mode_off:
				repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				if (playlist != null) {
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				handled = true;

				// Store list position here
				saveListPosition();

				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio80326");
				Analytics.logDetail("Radio", "Refresh", null);
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;

			case R.id.stop:
				handled = true;
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.share:
				handled = true;

				// The share text comes from the service's now-playing text when it has a track
				// (adding the uri for remote items), otherwise from the playlist's current item,
				// and finally falls back to the station name.
				String nowPlaying = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String currentText = audioService.getNowPlayingText();
					if (currentText != null && currentText.length() > 0 && !currentText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, currentText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);

				break;

			default:
				// Pass these to super
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving here keeps the list position and player state current whenever the screen loses
	 * focus.
	 */
	public void onPause() {
		super.onPause();

		saveListPosition();

		configChanging = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields, with every section hidden when its text is
	 * empty. Dialog 3 starts the lookup for pendingTrackItem, choosing the task by item type.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View dialogView = null;

		switch (id) {
			case 2:
				// When the flag is false the dialog is shown as it was last filled.
				if (showingTrackInfo) {
					if (trackInfoView == null) {
						return;
					}
					dialogView = trackInfoView;
					
					TextView title = (TextView) dialogView.findViewById(R.id.title_text);
					if (title != null) {
						title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					
					View heading = dialogView.findViewById(R.id.artist_heading);
					View lineView = dialogView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) dialogView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					
					heading = dialogView.findViewById(R.id.album_heading);
					lineView = dialogView.findViewById(R.id.album_line);
					TextView albumText = (TextView) dialogView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					
					heading = dialogView.findViewById(R.id.year_heading);
					lineView = dialogView.findViewById(R.id.year_line);
					TextView yearText = (TextView) dialogView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					
					heading = dialogView.findViewById(R.id.shoutcast_heading);
					lineView = dialogView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) dialogView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					
					heading = dialogView.findViewById(R.id.description_heading);
					lineView = dialogView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) dialogView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog's layout; it is
								// restored only when a description is shown.
								scrollView.post(new Runnable() {
									public final void run() {
										scrollView.scrollTo(0, Radio80326.this.trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;

			case 3:
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {

					// Live streams use the remote task only when isNewBadHtml is true for their
					// uri; otherwise the dialog opens at once with empty stream info.
					if (trackItem.type.isLiveStream()) {
						if (isNewBadHtml(trackItem.uri)) {
							pendingTrackItem = trackItem;
							RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Radio80326_TrackInfoDownloadListener(this, trackItem));
							trackInfoTask = remoteTask;
							remoteTask.execute(new String[]{trackItem.uri});
						} else {
							showTrackInfo(trackItem, StreamInfo.empty());
						}
						return;
					}

					pendingTrackItem = trackItem;
					final MetadataListener listener = new Radio80326_TrackInfoMetadataListener(this, trackItem);
					// Asset tracks are opened relative to the playlist folder, for example folder
					// "audio" and uri "a.mp3" give "audio/a.mp3". Without a playlist yet the uri is
					// used as it is.
					if (trackItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						
						try {
							String url = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								url = folder + "/" + url;
							}
							
							AssetFileDescriptor afd = getAssets().openFd(url);
							assetTask.execute(new AssetFileDescriptor[]{afd});
							
							return;
						} catch (IOException ex) {
							// On a failed open the pending state is cleared and the progress
							// dialog replaced by the item's own title and description.
							ex.printStackTrace();
							
							// The pending state is cleared before the error runnable is posted, so
							// the progress dialog's cancel listener has nothing left to cancel.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Radio80326_TrackInfoErrorRunnable(this, trackItem));
							}
							return;
						}
					}

					// Items that are neither live streams nor assets are looked up by uri with the
					// HTML task.
					HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
					trackInfoTask = htmlTask;
					htmlTask.execute(new String[]{trackItem.uri});

				} else {
					if (handler != null) {
						// Without a pending item nothing can be looked up, so a failure runnable
						// is posted and the error is logged.
						handler.post(new Radio80326_UnableToGetInfoRunnable(this));
					}

					Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;

			default:
				// deliberately omitting
				break;
		}
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the menu types, and 1, 2 and 3 map to ringtone types 1, 2 and 4. A
	 * denial does nothing more, and the pending pair is cleared in every case, including codes
	 * passed to super.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionTrack, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	protected void onRestart() {
		super.onRestart();

		// After a restart an expandable playlist is refreshed: EXPANDED re-expands it and SAVED
		// reloads it with a one-day age limit.
		if (playlistExpandable) {
			AdManager.reset();

			PlaylistStatus playlistStatus = Radio80326_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// A pending lookup is saved as a Parcelable, so onCreate can treat the track info as still
		// showing.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is up; otherwise no
		// offset is written and onCreate falls back to 0.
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds to AudioService with a START intent unless a bind is already up
	 * or requested, registers the three local receivers (the null checks prevent a second
	 * registration), and refreshes the now-playing display.
	 */
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(Radio80326.this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev396765.app377067.Radio80326.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev396765.app377067.Radio80326.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev396765.app377067.Radio80326.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev396765.app377067.Radio80326.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev396765.app377067.Radio80326.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		updateNowPlaying();
	}

	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving it.
		if (playlistExpandable && !Radio80326_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared, so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Stops the blinker and the progress timer and leaves the time view visible; the timer is
		// only removed from the time view.
		if (timeCurrentView != null) {
			titleBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// The cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A valid swatch color paints the control bar. The dark color is then used to tint the
	 * controls, and -1 makes applyToolbarTheme fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			View controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(primaryColor);
			}
		}
		applyToolbarTheme(primaryDarkColor);
	}

	protected void onUserLeaveHint() {
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private boolean isPlayingThisPlaylist() {
		// Check if the service has this activity's playlist
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private SharedPreferences getPrefs() {
		// Named preference file shared through this key, holding PLAYLIST_MODE and REPEAT_MODE;
		// list position is kept separately in the activity's own preferences.
		return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of sources: this screen's playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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

	/**
	 * Scrolls to the "listIndex" written by saveListPosition, defaulting to the top (0).
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION (-1) turned into 0, plus the playlist's
	 * player state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Before Android M writing system settings needs no user grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE counts
		// as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise it records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean startAnimationWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startAnimationWhenReady = false;
		} else {
			// Animation will be started when the menu is ready
			startAnimationWhenReady = true;
		}
		startProgressWhenReady = startAnimationWhenReady;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Updates only when the service holds this playlist. The title is rewritten only when the
	 * cached title view was cleared. The time shows the service position or "0:00", and the
	 * buttons follow isPlaying.
	 */
	private void updateNowPlaying() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}

					// Removing pending callbacks before posting keeps a single progress timer
					// running, even when this method is called several times.
					if (audioService.isPlaying() && timeCurrentView != null) {
						// Timer
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setTimeText("0:00");
				}

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * Places a freshly built playlist with this screen's path and modes in the manager's slot,
	 * asks the manager to expand it from the four resource arrays and save the result, and starts
	 * the spinner. The reply arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio80326.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio80326_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio80326/radio_playlist_23";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio80326_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio80326_track_files);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio80326_track_titles);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio80326_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio80326_track_types);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80326_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio80326.PlaylistManager.action.SAVE", null, this,
				Radio80326_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80326_playlist.json");
		// The playlist goes into the manager's static slot before the SAVE intent is sent, since
		// the intent itself carries only the file name.
		Radio80326_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use or gives the existing one the current playlist, restores
	 * the scroll position, and then consumes any pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio80326));
		} else {
			// Update the existing adapter
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on another playlist,
				// so it never interrupts active playback. The request is cleared either way; for
				// example, with another playlist playing, nothing starts and autoPlayTrack still
				// becomes -1.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayFirst) {
					return;
				}
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

}
