/*
 * Shows a list of radio tracks and drives their playback through a bound AudioService, with play,
 * pause and stop buttons, a seek bar, a current-time label and a track title. When the playlist is
 * expandable, Radio245835_PlaylistManager loads, expands and saves it through started-service
 * intents and reports back with local broadcasts; otherwise the playlist is built directly from
 * resource arrays. The service binding and three broadcast receivers are set up in onStart and
 * released in onStop, and the receivers turn service and manager broadcasts into UI updates.
 * Whenever a new playlist object arrives, it is pushed into the service so the current track and
 * player state carry over. Row context menus offer track info, ringtone, notification and alarm
 * setting behind permission checks, sharing, and cache downloads.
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

public class Radio245835 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Index passed to StationNames; -1 means unset, and onCreate fills it with the default index.
	 * Share text uses the station name at this index when a track yields no text.
	 */
	int themeId = -1;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is reset to
	 * -1 once playback has been attempted, either on service connect or in refreshPlaylistAdapter,
	 * so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, track 0 plays as soon as both the service and the playlist are available; it is
	 * cleared after that attempt.
	 */
	private boolean playFirstOnConnect;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set when
	 * bindService is called. onStop unbinds if either flag is set, so a bind still pending is
	 * released too, and onStart checks both flags so it never binds twice.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Shared by every instance; isParentReachable asks it about the "material" parent.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
	private static boolean enabledFlag = true;
	/**
	 * The pending ringtone request (a CODE_SET_* value and a track index) kept across the
	 * permission dialog and the system settings round trip; -1 means nothing is pending. Every
	 * path that finishes or abandons a request sets both back to -1.
	 */
	private int permissionRequestType = -1;
	private int permissionItemId = -1;
	/**
	 * applyToolbarTheme overwrites primaryColor and secondaryColor; toolbarColor holds the swatch
	 * colour painted behind the controls.
	 */
	private int primaryColor = -536870913, secondaryColor = -536870913, toolbarColor;
	private ImageButton playButton, pauseButton, stopButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Obtained here because onStart registers all receivers through it and onStop unregisters
		// them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio245835_activity_title);
		// The stub is replaced by the radio controls layout. With NO_ID the inflated root keeps
		// the id from its own layout instead of taking the stub's id. Every control looked up
		// below exists only after this inflation.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflateTarget = stub.inflate();
			if (inflateTarget == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up lazily and null-checked, the same way updatePlaybackButtons does
		// it, so a layout without one of them still works; clicks go to onClick.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// A fixed size lets RecyclerView skip re-measuring itself when the adapter contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeId == -1) {
			themeId = StationNames.getDefaultIndex(this);
		}

		// True when a track-info lookup was still running at save time; it forces a zero max age
		// on the playlist load below.
		boolean loadingTrackInfo = false;
		// The keys read here must match the ones written in onSaveInstanceState. The restored
		// status text goes straight back into the title view.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				loadingTrackInfo = true;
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

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// Read only on a fresh start, so recreating the activity after rotation does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}
		playFirstOnConnect = false;

		// If the manager is not busy loading, an expandable playlist is requested from it
		// asynchronously, and any other playlist is built right away from the resource arrays. If
		// a load is already running, the activity waits for its broadcast and only recomputes the
		// expandable flag on a fresh start.
		if (!Radio245835_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,  R.array.Radio245835_track_types, R.array.Radio245835_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// The max age goes to the manager as MAX_AGE_MILLISECS; it is 0 instead of a day
				// when a track-info dialog was showing or loading.
				loadPlaylist(showingTrackInfo || loadingTrackInfo ? 0 : 86400000);		// once per day
			}
			else {
				// Builds the fixed playlist from four parallel resource arrays (files, titles,
				// descriptions, types) under the given path.
				final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Radio245835/radio_playlist_1";
				final Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Radio245835_track_files, R.array.Radio245835_track_titles,
						R.array.Radio245835_track_descriptions, R.array.Radio245835_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// On a new instance both playlist and audioService are still null at this point,
				// so getPlaylistMode yields SEQUENTIAL.
				tracksBuilder.shuffleMode = getPlaylistMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				// Creates the adapter. audioService is not yet set, so no autoplay happens here;
				// that waits for onServiceConnected.
				refreshPlaylistAdapter();
			}
		}
		else {
			// Only a fresh start needs the flag computed again; after recreation it came back from
			// the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio245835_track_types, R.array.Radio245835_track_files);
				refreshNeeded = playlistExpandable;
			}

			// Shows refresh progress, or marks it pending until the menu exists.
			if (Radio245835_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys now change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
		// The display rotation is kept in lastRotation.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			final int rotation = display.getRotation();
			lastRotation = rotation;
		}
		// -1 tells applyToolbarTheme to take the colours from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed; the connection result
		// arrives in audioServiceConnection.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// clears the field, so each start/stop pair registers it exactly once. The DEFAULT
		// category lets broadcasts that carry it still match.
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app377067.Radio245835.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app377067.Radio245835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev396765.app377067.Radio245835.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev396765.app377067.Radio245835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev396765.app377067.Radio245835.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// onStop does not clear audioService, so after a restart the controls can be refreshed
		// from the earlier service reference before the new bind completes.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on every stop unless a save is already running in the
		// manager.
		if (playlistExpandable && !Radio245835_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding when only bindRequested is set also cancels a connection that has not
		// completed yet.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The updater and blinker start again from onStart and the service reconnect.
		if (blinker != null) {
			blinker.stop();
		}
		// The pending progress callback is dropped, and the label is made visible because the
		// blinker may have left it INVISIBLE.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			currentTimeView.setVisibility(View.VISIBLE);
		}

		// Clearing these forces a fresh lookup. A null trackTitleView also makes updatePlaybackUi
		// pull the title text from the service again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// Stops a running track-info lookup so it does not report to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Applies service broadcasts to the controls, but only while the service's playlist is this
	 * activity's playlist; broadcasts about any other playlist are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
				final String playbackStateName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of a PlaybackState constant; valueOf
				// throws for null or any unknown name.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
				switch (playbackState) {
					// Resets the seek bar and time label, shows Play, and stops blinking. The
					// title is blanked unless it already shows the no-track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlaybackButtons(false);

						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// A paused track shows Play and makes the time label blink.
					case Paused:
						updatePlaybackButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						// updatePlaybackUi restarts the one-second progress updater for the
						// playing track.
						updatePlaybackUi();
						updatePlaybackButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// While preparing, the title takes the service's now-playing text and the
					// position is reset to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlaybackButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// Refreshes every row so the per-track state icons follow the new playback state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
				// The time label is updated even when no seek bar has been found.
				if (seekBar != null) {
					final int currentPosition = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					final String text = TimeFormatter.format(currentPosition);
					setCurrentTimeText(text);
				}
				else {
					final int currentPosition = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					final String text = TimeFormatter.format(currentPosition);
					setCurrentTimeText(text);
				}
			}
			else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. If the service is stopped and the title
				// is not already the no-track string, any new text is replaced by an empty one, so
				// a stopped player shows a blank title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
				// Errors from the service replace the track title.
				final String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * Receives results from Radio245835_PlaylistManager: a loaded or expanded playlist replaces
	 * the local one, a failed load triggers an expansion from resources, and an expansion error
	 * hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app377067.Radio245835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service
				// against the old playlist. It is also true when the service has no playlist yet.
				final boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The repeat mode comes from the stored preference, with OFF as the default. The
				// shuffle mode is read from the old playlist, because the playlist field has not
				// been replaced yet.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The manager hands the loaded playlist over through a static getter rather than
				// through the broadcast.
				final Playlist currentPlaylist = Radio245835_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The sync runs before the adapter refresh, so the adapter already sees the
					// right current index. The playlist is then saved back through the manager.
					syncServiceToPlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused track on the new playlist resumes blinking.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev396765.app377067.Radio245835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored playlist could be used, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev396765.app377067.Radio245835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as the loaded case, but without a save here: the expand request
				// asked the manager to save afterwards.
				final boolean playingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPreferences().getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist currentPlaylist = Radio245835_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServiceToPlaylist(playlist);
					refreshPlaylistAdapter();
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev396765.app377067.Radio245835.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev396765.app377067.Radio245835.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra uses the PlaylistManager.extra prefix and must name a
				// PlaylistStatus constant. Only ERROR_EXPANDING hides the progress; every other
				// status is ignored.
				final String extraText = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
				if (extraText != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(extraText);
					switch (status) {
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

	/**
	 * Builds share text from a track. For example, title "Song", album "Live" and year "1999" give
	 * "Song (Live, 1999)". A shareable URI is appended after a space. Without a title only the URI
	 * is used. A non-empty result passes through the listening_to format.
	 */
	private String describeTrack(final AudioItem item) {
		String description = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				final String year  = item.year;

				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band,
				// 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					description = title;
					description += " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					}
					else if (hasYear) {
						description += year;
					}
					description += ")";
				}
				else {
					description = title;
				}

				// Remote items get their URI after a space, for example "Song (Band) " followed by
				// the stream URI.
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			}
			else {
				// Without a title the URI alone is used, whether or not the item is remote.
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					description = item.uri;
				}
			}
		}
		// An empty result stays empty so callers can detect it and fall back to the station name.
		description = description.length() > 0 ? getString(R.string.listening_to, description) : description;
		return description;
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE before a ringtone can be set. If it is missing, the request is
	 * made, sometimes after an explanation dialog, with the CODE_SET_* type as request code, and
	 * onRequestPermissionsResult finishes the job using the stored track index. If it is already
	 * granted, the type maps to a RingtoneManager type and the service starts at once.
	 */
	private void setRingtoneWithPermission(int type, int trackNo) {
		permissionRequestType = type;
		permissionItemId = trackNo;
		boolean havePermission = true;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			havePermission = false;
			final boolean shouldShowExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowExplanation) {
				final String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored type is used as request code; it equals the type
								// argument at this point.
								ActivityCompat.requestPermissions(Radio245835.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining drops the pending request.
								permissionRequestType = -1;
								permissionItemId = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						permissionItemId = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}

		if (havePermission) {
			// Any type other than the three CODE_SET_* values leaves -1, and nothing is started.
			int ringtoneType = -1;
			switch (type) {
				case CODE_SET_RINGTONE:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					break;
				case CODE_SET_NOTIFICATION:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					break;
				case CODE_SET_ALARM:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					break;
			}
			if (ringtoneType != -1) {
				startSetRingtoneService(trackNo, ringtoneType);
			}

			permissionRequestType = -1;
			permissionItemId = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file no older than maxAgeMillis. The answer
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio245835.PlaylistManager.action.LOAD", null, Radio245835.this, Radio245835_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * State for the track-info dialog, saved and restored across recreation so the dialog can be
	 * rebuilt. lastBadHtml is compared by isNewTrackInfoHtml.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;

	/**
	 * Fills the dialog fields from the item and any stream info. Example: item title "Jazz" with
	 * song title "Blue" gives "Jazz", two line breaks, then "Blue". Artist, album and year are
	 * cleared, so onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(final AudioItem item, final StreamInfo info) {
		String shoutcastText;
		// Compared by reference with the StreamInfo.empty() instance that onPrepareDialog passes
		// for a URI equal to lastBadHtml.
		if (info != null && info != StreamInfo.empty()) {
			final String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			final StringBuilder sb = new StringBuilder();
			// A non-zero status shows the online text, and 0 shows the offline text.
			sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
			sb.append(newline);
			sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
			sb.append(newline);
			sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
			sb.append(newline);
			sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
			sb.append(newline);
			sb.append(getString(R.string.metadata_bitrate, info.bitrate));
			shoutcastText = sb.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the shuffle mode to both the local playlist and the service's playlist, persists it
	 * in the app preferences so later playlist loads reuse it, and shows the toast only when the
	 * text is non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
		}

		final SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			final SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Repeat mode goes through the service's setter and onto the local playlist, then is persisted
	 * under PREFS_REPEAT_MODE, which the playlist receiver reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		final SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			final SharedPreferences.Editor editor = appPreferences.edit();
			if (editor != null) {
				editor.putString(PREFS_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml; null gives false.
	 */
	private boolean isNewTrackInfoHtml(String htmlUrl) {
		boolean isNew = false;
		if (htmlUrl != null) {
			isNew = !htmlUrl.equals(lastBadHtml);
		}
		return isNew;
	}

	/**
	 * Drops the running lookup and its item, as its result has arrived.
	 */
	void cancelTrackInfoProgress() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * A new info dialog starts scrolled to the top.
	 */
	void clearDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. The cancel
	 * listener covers dismissal by back press or an outside touch.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of Play and Pause is visible. Pause shows only when playing is true and the
	 * service is playing this playlist.
	 */
	private void updatePlaybackButtons(boolean playing) {

		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Sends the user to the system write-settings screen. onActivityResult checks the permission
	 * again and, if it was granted, resumes setRingtoneWithPermission with the stored type and
	 * index.
	 */
	private void requestWriteSettingsPermission(int type, int trackNo) {
		permissionRequestType = type;
		permissionItemId = trackNo;
		final String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
						startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestType = -1;
						permissionItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestType = -1;
				permissionItemId = -1;
			}
		});
	}

	private Toast toast = null;

	/**
	 * A single Toast is reused, so quick successive messages replace its text instead of queuing
	 * more toasts.
	 */
	private void showToast(String message) {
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


	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * A color of -1 means the colour comes from the toolbar theme. If that theme attribute is
	 * missing, primaryColor keeps its previous value. The secondary colour is derived from the
	 * primary one, and the primary one tints the play, pause and stop icons and both labels.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			final int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		final int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleId), primaryColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView labelText = (TextView) findViewById(R.id.track_title);
		if (labelText != null) {
			labelText.setTextColor(primaryColor);
		}
		labelText = (TextView) findViewById(R.id.time_current);
		if (labelText != null) {
			labelText.setTextColor(primaryColor);
		}
		icon = (ImageView) findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Guards in order: external storage mounted, playlist present, valid index with an item, not a
	 * live stream, and telephony present for the ringtone type. Each failure shows a toast. On
	 * success the item, playlist folder and type go to SetRingtoneService.
	 */
	private void startSetRingtoneService(int itemId, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						final boolean isPhone = hasTelephony();
						// Devices without telephony can still set notification and alarm sounds;
						// only the ringtone type is refused.
						if (!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only and every other state give false.
	 */
	private static boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * statusText is kept even when the view is missing, so it is saved in the state bundle and
	 * restored later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The playlist must be handed to the manager through the static setter before the service
	 * starts, because the save request itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio245835.PlaylistManager.action.SAVE", null, Radio245835.this, Radio245835_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio245835_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * These values are the types passed to setRingtoneWithPermission, and they double as
	 * permission request codes in onRequestPermissionsResult.
	 */
	private final int CODE_SET_RINGTONE = 1;
	private final int CODE_SET_NOTIFICATION = 2;
	private final int CODE_SET_ALARM = 3;
	/**
	 * Activity request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	protected final static int DIALOG_TRACK_INFO = 2;
	protected final static int DIALOG_PROGRESS = 3;
	private static final String PLAYLIST_FILENAME= "Radio245835_playlist.json";

	private CacheSyncTask cacheSyncTask;
	private PlayerType playerType = PlayerType.STREAM;

	boolean showingTrackInfo;
	private String statusText;

	/**
	 * Sets the local current index, then starts playback only if the adapter has an item at that
	 * index and the service is present. A null trackTitleView makes the next UI update take the
	 * new title from the service. If not yet bound, the same play intent is used to bind.
	 */
	private void playTrack(int trackNo) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNo);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackNo) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, Radio245835.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", trackNo);
				startService(intent);

				trackTitleView = null;

				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	private static String getAnalyticsEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Seeds the manager with a playlist that has path, modes and owner set but was built without
	 * the track arrays. The intent then passes the array ids so the manager can fill it in, and
	 * asks for a save afterwards. The result arrives as PLAYLIST_EXPANDED, which hides the refresh
	 * progress shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio245835.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio245835_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.path = "Radio245835/radio_playlist_1";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClassName = getClass().getName();
		Radio245835_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245835_track_files);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245835_track_titles);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245835_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245835_track_types);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * The first call creates the adapter with this activity as click and context-menu listener;
	 * later calls only swap the playlist. The scroll position is restored after that. Autoplay
	 * runs only when the service is connected.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			final AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio245835);
			recyclerView.setAdapter(adapter);
		}
		else {
			final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean playingPlaylist;
			if (autoPlayTrack >= 0) {
				playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on another playlist. Example:
				// autoPlayTrack 2 with the service paused on this playlist plays nothing, but
				// autoPlayTrack is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (playFirstOnConnect) {
				playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
					playTrack(0);
				}
			}
			else {
				// Neither autoplay source applies, so the flags are left as they are.
				return;
			}
			playFirstOnConnect = false;
		}
	}

	/**
	 * Priority: the local playlist's mode, then the service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	// Shows the refresh progress now, or once the menu item exists
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}
		// onCreateOptionsMenu reads progressPending and replays the expansion once the menu item
		// exists.
		progressPending = pending;
	}

	/**
	 * Also clears the pending flag, so a menu created later does not show the progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		final String event = getAnalyticsEventName();
		final String eventPrefix = getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio245835");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio245835_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The progress dialog aborts the running lookup when cancelled. The track-info dialog inflates
	 * trackInfoView, which onPrepareDialog and onSaveInstanceState read, and both of its dismiss
	 * paths clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_PROGRESS: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// removeDialog drops the managed dialog, so the next showDialog builds a
						// fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				break;
			}
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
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
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The track-info branch fills each section and shows its heading, divider and text only when
	 * the text is non-empty. The progress branch starts the lookup that suits the item: remote
	 * info for live streams, an asset file descriptor for assets, HTML otherwise. Every result
	 * comes back to showTrackInfo through listener classes.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
			TextView labelText = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (labelText != null) {
				labelText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View labelView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			labelText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (labelText != null) {
					labelText.setText(trackInfoArtist);
					labelText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (labelText != null) {
					labelText.setVisibility(View.GONE);
				}
			}

			labelView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			labelText = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (labelText != null) {
					labelText.setText(trackInfoAlbum);
					labelText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (labelText != null) {
					labelText.setVisibility(View.GONE);
				}
			}

			labelView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			labelText = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (labelText != null) {
					labelText.setText(trackInfoYear);
					labelText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (labelText != null) {
					labelText.setVisibility(View.GONE);
				}
			}

			labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			labelText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (labelText != null) {
					labelText.setText(trackInfoShoutcast);
					labelText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (labelText != null) {
					labelText.setVisibility(View.GONE);
				}
			}

			labelView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			labelText = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (labelView != null) {
					labelView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (labelText != null) {
					labelText.setText(trackInfoDescription);
					labelText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posting defers the scroll until the new text has been laid out;
						// scrolling before that has no content to move through.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (labelView != null) {
					labelView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (labelText != null) {
					labelText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_PROGRESS) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Example: a live item whose URI equals lastBadHtml skips the download and
					// shows the dialog with empty stream info.
					if (!isNewTrackInfoHtml(item.uri)) {
						showTrackInfo(item, StreamInfo.empty());
					}
					else {
						trackInfoItem = item;
						final RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(new Radio245835_TrackInfoDownloadListener(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {item.uri});
					}
				}
				else {
					trackInfoItem = item;
					final MetadataListener listener = new Radio245835_TrackInfoMetadataListener(this, item);
					if (item.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							// if an asset, adjust name for playlist folder
							String folder = playlist != null ? playlist.folder : null;
							// Asset paths are relative to the playlist folder. Example: folder "f"
							// and uri "a.mp3" give "f/a.mp3".
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}

							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(uri)});
						}
						catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio245835_TrackInfoErrorRunnable(this, item));
							}
						}
					}
					else {
						final HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[] {item.uri});
					}
				}
			}
			else {
				if (handler != null) {
					handler.post(new Radio245835_UnableToGetInfoRunnable(this));
				}

				Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
			}
		}
	}

	/**
	 * The share action is pinned to the toolbar when shareActionVisible is set and removed
	 * otherwise. The refresh item is kept, and stored for showRefreshAction and hideRefreshAction,
	 * only while refreshNeeded is true. A progress request made before the menu existed is
	 * replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionVisible) {
			final MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenu.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * With no TelephonyManager the device still counts as a phone; only PHONE_TYPE_NONE gives
	 * false.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean isPhone = true;
		if (tm != null) {
			int type = tm.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				isPhone = false;
			}
		}
		return isPhone;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// The list position is saved first, so refreshPlaylistAdapter scrolls back to it
				// once the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();

				final String event2 = getAnalyticsEventName();
				final String eventPrefix2 = getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio245835");

				Analytics.logDetail("Radio", "Refresh", null);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			// The shuffle items leave handled false, so super also receives them. The repeat items
			// count as handled only when a playlist exists.
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
			case R.id.repeat_mode_off:
				switch (item.getItemId()) {
					case R.id.shuffle_mode_on:
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
						break;
					case R.id.shuffle_mode_off:
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
						break;
					case R.id.repeat_mode_single:
						if (playlist != null) {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
							handled = true;
						}
						break;
					case R.id.repeat_mode_all:
						if (playlist != null) {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
							handled = true;
						}
						break;
					case R.id.repeat_mode_off:
						if (playlist != null) {
							setRepeatMode(Playlist.RepeatMode.OFF, null);
							handled = true;
						}
						break;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				// Share text priority: the service's now-playing text plus the URI of a remote
				// current item, then describeTrack of the playlist's current item, then the
				// station name. Example: now-playing "Blue" on a remote stream gives the
				// listening_to text for "Blue", a space, then the URI.
				String contentText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlaying);
						contentText = nowPlaying;
					}
					final AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (contentText.length() > 0) {
							contentText += " ";
						}
						contentText += item1.uri;
					}
				}
				else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							contentText = describeTrack(playlist.getCurrentItem());
						}
					}
				}
				if (contentText.length() == 0) {
					contentText = getString(R.string.listening_to, StationNames.getName(this, themeId));
				}

				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, contentText);
				startActivity(shareIntent);

				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Prev and Next go through the service only while it is playing this playlist; otherwise they
	 * just move the local playlist cursor and redraw the rows. Repeat cycles OFF, ONE_TRACK,
	 * ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, Radio245835.this, audioService.getClass());
					// Without a playlist the play request asks for track 0.
					final int trackNo = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", trackNo);
					intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
					startService(intent);

					final String event = getAnalyticsEventName();
					final String eventPrefix = getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio245835");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Radio245835.this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Radio245835.this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Radio245835.this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Radio245835.this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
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

	/**
	 * The dialog scroll offset is read from the live view only while the dialog is showing;
	 * otherwise no offset is written and the restore defaults to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	/**
	 * Each request code maps back to its ringtone type, and the track comes from permissionItemId.
	 * The pending state is cleared afterwards for every code, including the ones handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case CODE_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(permissionItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CODE_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CODE_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(permissionItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		permissionRequestType = -1;
		permissionItemId = -1;
	}

	/**
	 * Before API 23 the write-settings permission is not a runtime check, so it reports true.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Resumes the ringtone request only if both stored values are set. setRingtoneWithPermission
	 * then still checks storage permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (permissionRequestType != -1 && permissionItemId != -1) {
					setRingtoneWithPermission(permissionRequestType, permissionItemId);
				}
			} else {
				permissionRequestType = -1;
				permissionItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Saved list position
	private static final String PREFS_LIST_INDEX = "listIndex";

	// Saved state
	private static final String PREFS_PLAYERSTATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";

	// Playlist mode

	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Scrolls to the stored first visible row, or to 0 when nothing is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int index = preferences.getInt(PREFS_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stores the first completely visible row, with -1 (no row fully visible) stored as 0,
	 * together with the playlist's player state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			final int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(PREFS_LIST_INDEX, firstVisibleItem != -1 ? firstVisibleItem : 0);
					if (playlist != null) {
						editor.putString(PREFS_PLAYERSTATE, playlist.playerState.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * True only when both objects exist and the service's playlist is the same as the local one by
	 * isSameAs.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);
	}
	private boolean playlistExpandable;
	private int lastRotation = -1;
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * For an expandable playlist, the manager's last status decides what happens: EXPANDED expands
	 * again, SAVED reloads with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			final PlaylistStatus status = Radio245835_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);	//  once per day
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Created on the thread that constructs the activity, so posted runnables run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Clears the lookup state at once, then posts the UI work: drop the progress dialog, fill the
	 * fields, reset the scroll, show the dialog, and log whether the URI differs from lastBadHtml.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {

		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(DIALOG_PROGRESS);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);


					String label = "Invalid 7.html";
					final boolean htmlIsNew = isNewTrackInfoHtml(item.uri);
					if (htmlIsNew) {
						label = "Valid 7.html";
					}
					Analytics.logDetail("Radio", "Show Track Info", label);
				}
			});
		}
	}

	/**
	 * The menu item id carries the track index, because onCreateItemContextMenu passes the row
	 * position as item id, and the group id selects the action; id -1 goes to super. The ringtone
	 * groups check write-settings permission first, and setRingtoneWithPermission then checks
	 * storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int trackNo = item.getItemId();
		if (trackNo != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case GROUP_SET_RINGTONE:
					if (ringtoneMenuEnabled) {
						boolean havePermission = canWriteSettings();
						if (havePermission) {
							setRingtoneWithPermission(CODE_SET_RINGTONE, trackNo);
						} else {
							requestWriteSettingsPermission(CODE_SET_RINGTONE, trackNo);
						}
					}
					break;
				case GROUP_SET_NOTIFICATION:
					if (notificationMenuEnabled) {
						boolean havePermission = canWriteSettings();
						if (havePermission) {
							setRingtoneWithPermission(CODE_SET_NOTIFICATION, trackNo);
						} else {
							requestWriteSettingsPermission(CODE_SET_NOTIFICATION, trackNo);
						}
					}
					break;
				case GROUP_SET_ALARM:
					if (alarmMenuEnabled) {
						boolean havePermission = canWriteSettings();
						if (havePermission) {
							setRingtoneWithPermission(CODE_SET_ALARM, trackNo);
						} else {
							requestWriteSettingsPermission(CODE_SET_ALARM, trackNo);
						}
					}
					break;
				case GROUP_SHARE:
					if (shareMenuEnabled) {
						final Intent shareIntent = createShareTrackIntent(trackNo);

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackNo);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (audioItem.type.isLiveStream()) {
								// live streams cannot be downloaded
							} else {
								// A PendingIntent that plays the item once it is cached. A bound
								// cache service gets it directly; otherwise AudioCacheService is
								// started with a DOWNLOAD action and autoplay extras.
								final PendingIntent playIntent = getPlayCachedItemIntent(audioItem, trackNo);
								if (playIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, playIntent);
									} else {
										Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", playIntent);

										startService(intent);
									}
									final String event = getAnalyticsEventName();
									final String eventPrefix = getActivityTitleForAnalytics();
									Analytics.logEvent("Radio", "Play", "Radio245835");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;
				// Same download without autoplay.
				case GROUP_QUEUE_DOWNLOAD:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackNo);
						if (audioItem != null && audioItem.isDownloadable()) {
							if (audioItem.type.isLiveStream()) {
								// live streams cannot be downloaded
							} else {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri);
								} else {
									Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);

									startService(intent);
								}
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; without one nothing happens.
				case GROUP_REMOVE_FILE:
					if (playlist != null && audioCacheService != null) {
						final AudioItem audioItem = playlist.getItem(trackNo);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case GROUP_DELETE:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackNo);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(audioItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);

								startService(intent);
							}
						}
					}
					break;
				case GROUP_TRACK_INFO:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackNo);
						if (audioItem != null) {
							// The item must be set before showDialog, because onPrepareDialog
							// reads trackInfoItem to start the lookup.
							trackInfoItem = audioItem;
							showDialog(DIALOG_PROGRESS);
						}
					}
					break;
				case GROUP_PLAY:
				case GROUP_PLAY_BUTTON:
					playTrack(trackNo);
					final String event = getAnalyticsEventName();
					final String eventPrefix = getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio245835");
					break;
				case GROUP_PAUSE:
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
						// Pause and stop act only on the row that is the service's current track
						// on this playlist.
						if (playingPlaylist && playlist.isCurrentIndex(trackNo)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, Radio245835.this, audioService.getClass());

							startService(intent);
						}
					}
					break;
				case GROUP_STOP:
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (playingPlaylist && playlist.isCurrentIndex(trackNo)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);

							Intent intent = new Intent(audioService.getStopAction(), null, Radio245835.this, audioService.getClass());

							startService(intent);
						}
					}
					break;
				// For the current track, playback stops and the cached progress is reset; for any
				// other row only the progress is reset, which needs the cache service. Rows are
				// redrawn only if something changed.
				case GROUP_UNDO_DOWNLOAD:
					if (audioService != null && playlist != null) {
						boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean iconChanged = false;
						if (playingPlaylist && playlist.isCurrentIndex(trackNo)) {
							audioService.playerType = 3;
							audioService.setAutoResume(false);

							audioService.stopPlayback();
							iconChanged = true;
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackNo), 0);
							}
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(trackNo), 0);
								iconChanged = true;
							}
						}

						if (iconChanged) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Returns null, after a toast, when there is no playlist or no item at trackNo.
	 */
	private Intent createShareTrackIntent(int trackNo) {
		Intent shareIntent = null;
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackNo);
			if (item != null) {
				String contentText = describeTrack(item);

				if (contentText.length() == 0) {
					contentText = getString(R.string.listening_to, StationNames.getName(this, themeId));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, contentText);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		return shareIntent;
	}

	/**
	 * Builds a play PendingIntent for AudioService carrying the track index, playlist id, manager
	 * prefs name, title, and a nested PendingIntent that loads the playlist file. Both take fresh
	 * codes from RequestCodes.next, because PendingIntents that differ only in extras would
	 * otherwise be treated as the same one.
	 */
	private PendingIntent getPlayCachedItemIntent(AudioItem item, int trackNo) {
		PendingIntent playIntent = null;
		if (item != null) {

			int requestCode = RequestCodes.next();
			final Playlist currentPlaylist = playlist;

			final String itemTitle = item.title;
			final String playlistFilename = PLAYLIST_FILENAME;

			Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", trackNo);
			intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
			if (currentPlaylist != null) {
				intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", currentPlaylist.id);
			}
			intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", Radio245835_PlaylistManager.getPrefsName());
			if (itemTitle != null && !itemTitle.isEmpty()) {
				intent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", itemTitle);
			}

			Intent loadIntent = Radio245835_PlaylistManager.createLoadIntent(this, playlistFilename);
			PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
			intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);

			playIntent = PendingIntent.getService(this, (requestCode), intent, 0);
		}

		return playIntent;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// An invalid position adds no items, so no menu appears. Track info is added only for a
		// non-null item, and the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Context-menu group ids, which onContextItemSelected matches to choose the action.
	 */
	static final int GROUP_SET_RINGTONE = 1;
	static final int GROUP_SET_NOTIFICATION = 2;
	static final int GROUP_SET_ALARM = 3;
	static final int GROUP_SHARE = 4;
	static final int GROUP_TRACK_INFO = 6;
	static final int GROUP_DOWNLOAD = 11;
	static final int GROUP_QUEUE_DOWNLOAD = 12;
	static final int GROUP_REMOVE_FILE = 13;
	static final int GROUP_PLAY = 14;
	static final int GROUP_PLAY_BUTTON = 15;
	static final int GROUP_PAUSE = 16;
	static final int GROUP_STOP = 17;
	static final int GROUP_UNDO_DOWNLOAD = 18;
	static final int GROUP_DELETE = 19;

	/**
	 * On connect, if the service already holds a non-empty playlist that isSameAs the local one,
	 * the activity adopts the service's instance so both share one object; if the service's
	 * playlist is missing or empty, the local one is pushed into it. Pending autoplay then runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
		}

		// called when the connection with the service is disconnected
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * A primary colour of -1 leaves the controls background alone. The secondary colour goes to
	 * applyToolbarTheme, where -1 means the colour is taken from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		if (primaryColor != -1) {
			this.toolbarColor = primaryColor;
			final LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass over every track that reconciles cache records with the files on disk and
	 * with the service's playback state. Its result is true when any record changed, and
	 * onPostExecute then redraws the rows unless the task was cancelled. It reads everything
	 * through its activity field.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio245835 activity;


		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			if (activity.playlist != null && activity.audioCacheService != null) {

				final boolean cacheEnabled = CachePrefs.isCacheEnabled();
				final boolean autoCache = CachePrefs.isAutoDownloadEnabled();
				int trackNo = 0;
				String uri;
				AudioItem item, currentTrack;
				CacheItem cacheItem;

				if (activity.audioService != null) {

					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					boolean playingThisTrack;
					// When another playlist is playing, currentTrack is the empty item, and
					// playingPlaylist being false keeps any row from being marked as playing.
					if (playingPlaylist) {
						currentTrack = activity.audioService.getCurrentItem();
					}
					else {
						currentTrack = AudioItem.empty();
					}

					final int trackCount = activity.playlist.size();
					while (trackNo < trackCount) {
						// Cancellation is checked once per track, so cancel(true) in onStop ends
						// the loop at the next track.
						if (isCancelled()) {
							break;
						}
						item = activity.playlist.getItem(trackNo);
						if (item == null) {
							trackNo++;
							continue;
						}

						uri = item.uri;

						playingThisTrack = item.isSameAs(currentTrack);

						if (activity.audioCacheService.hasItem(uri)) {
							cacheItem = activity.audioCacheService.getItem(uri);

							// A cached record whose file is gone, or whose cache is disabled, is
							// flagged as not existing. A DOWNLOADED record not flagged as cached
							// is flagged when its file exists and reset to NONE otherwise.
							if (cacheItem.cached) {
								boolean doesExist = cacheEnabled &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getLocalPath(uri)).exists();

								if (!doesExist) {
									activity.audioCacheService.setFileExists(uri, false);
									result = true;
								}
							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean doesExist = cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getLocalPath(uri)).exists();

									if (doesExist) {
										activity.audioCacheService.setFileExists(uri, true);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}

									result = true;
								}
							}

							final CacheItem.CacheState cacheState = cacheItem.state;
							// With auto-download on, queued downloadable non-live items start
							// downloading. A PLAYING or STREAMING row that is not the service's
							// current track on this playlist becomes STOPPED.
							if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.startDownload(item.uri);
								}
							} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								if (!playingPlaylist || !playingThisTrack) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						// The service's current track gets STREAMING, PLAYING or PAUSED from the
						// live service state.
						if (playingPlaylist && playingThisTrack) {

							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
								}
								result = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}

						trackNo++;
					}

				}
				else {
					// Without a service only the file checks run; playback states are left alone.
					final int trackCount = activity.playlist.size();
					while (trackNo < trackCount) {
						if (isCancelled()) {
							break;
						}
						item = activity.playlist.getItem(trackNo);
						if (item != null) {
							uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								cacheItem = activity.audioCacheService.getItem(uri);

								if (cacheItem.cached) {
									boolean doesExist = cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getLocalPath(uri)).exists();

									if (!doesExist) {
										activity.audioCacheService.setFileExists(uri, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean doesExist = cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getLocalPath(uri)).exists();

									if (doesExist) {
										activity.audioCacheService.setFileExists(uri, true);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}

						trackNo++;
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!isCancelled() && result && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Each tick sets the time label from blinkVisible and then flips it. Starting from false, the
	 * first tick hides the label and the next one shows it.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Ringtone, notification and alarm entries are off, so they are neither added to row menus nor
	 * acted on; sharing is on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;

	/**
	 * The shared cache file is set first, then the title-specific file is merged into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		// called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			final String cacheFilename = "audio_cache.dat";
			audioCacheService.setCacheFile(cacheFilename);
			final String titleCacheFilename = "Radio245835_cache.dat";
			audioCacheService.mergeCacheFile(titleCacheFilename);
		}

		// called when the connection with the service is disconnected
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			metadataTask = null;
		}
	};

	private boolean cacheBound;
	private LoadTask metadataTask;
	private boolean blinkVisible = false;

	/**
	 * Shows the service position once a second and reposts itself only while the service is
	 * playing, so the chain ends by itself after pause or stop. A position of -1 shows "0:00".
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						String currentTimeText = TimeFormatter.format(currentPosition);
						setCurrentTimeText(currentTimeText);
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						String currentTimeText = TimeFormatter.format(currentPosition);
						setCurrentTimeText(currentTimeText);
					}
					else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private MenuItem refreshMenuItem;
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	private boolean progressPending;
	private boolean refreshNeeded;
	private View trackInfoView;

	/**
	 * Acts only while the service is playing this playlist. The title is refetched only when
	 * trackTitleView is null. The progress callback is removed before it is reposted, so only one
	 * one-second chain runs.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			final boolean isPrepared = audioService.hasCurrentTrack();
			if (isPrepared) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				setCurrentTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				boolean isPlaying = audioService.isPlaying();
				if (isPlaying && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			updatePlaybackButtons(audioService.isPlaying());
		}
	}

	// Keeps the service's current track and state in step with a newly loaded playlist
	private void syncServiceToPlaylist(Playlist newPlaylist) {
		// Both callers assign the new playlist to the playlist field before calling, so the
		// matches test also compares against the new playlist. Otherwise the service is left alone
		// unless its playlist isSameAs the new one.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
				}
				// The service's index is kept if it points at the service's current item;
				// otherwise the item is looked up in the new playlist, first as an item and then
				// by URI. Example: index 4 no longer holds the current item, the item is found at
				// 2, and the new current index becomes 2.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					final AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = newPlaylist.indexOf(current);
						if (index == -1) {
							index = newPlaylist.indexOfUri(current.uri);
						}
					}
					else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
				// The player state is copied even when no valid index was found.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
}
