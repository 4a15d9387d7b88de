/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through AudioService,
 * which onStart binds and onStop unbinds. An expandable playlist is loaded or expanded by
 * Radio80331_PlaylistManager, and its results come back as local broadcasts; these swap the
 * playlist in, sync it with the service and redraw the list. Any other playlist is built straight
 * from resource arrays. Playback state, position and now-playing text arrive through
 * AudioServiceReceiver and drive the title, time, play and pause views. Context menu entries on
 * list rows carry the track index as their item id and start playback, downloads, cache removal,
 * tone setting with its permission flow, sharing, or a track info lookup that fills a managed
 * dialog.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;

/**
 * The activity registers itself as the click listener for the control buttons and as the adapter's
 * item click and context menu listener, so row taps and row menus are handled by onItemClick and
 * onCreateItemContextMenu here.
 */
@SuppressWarnings("unused")
public class Radio80331 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {
	private static boolean firstRun = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showing
	 * the progress one is what starts a track info lookup.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Group ids of context menu entries; onContextItemSelected switches on the same numbers (1, 2,
	 * 3, 4 and 6), so a change here must be matched there.
	 */
	private static final int AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int AUDIO_CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set to false in onCreate; when true, the first connection or list setup starts track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index taken from the launching intent, or -1 for none. Whichever of onServiceConnected
	 * and setupList sees both playlist and service first plays it and resets it to -1, so it plays
	 * once.
	 */
	private int autoPlayTrack = -1;

	private Playlist playlist;

	/**
	 * ARGB default with alpha 0xdf; applyThemeColor replaces it with the theme's primary color.
	 */
	private int primaryColor = 0xdfffffff;

	private int toolbarColor;
	private int accentColor = 0xdfffffff;

	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
	 * bindService is called, so onStart does not bind twice and onStop unbinds a binding still in
	 * progress.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Track info dialog state is held in fields so onSaveInstanceState can store it and
	 * onPrepareDialog can rebuild the dialog after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	int trackInfoScrollY;
	/**
	 * Item whose info is being looked up; it is set before showDialog of the progress dialog,
	 * because onPrepareDialog reads it to start the task.
	 */
	AudioItem pendingItem;
	View trackInfoView;
	/**
	 * Compared against each URI by isNewBadHtml; written from more than one thread, hence
	 * volatile.
	 */
	volatile String lastBadHtml;

	/**
	 * -1 means unset; onCreate replaces it with StationNames.getDefaultIndex, and sharing passes
	 * it to StationNames.getName for the fallback text.
	 */
	int themeColor = -1;

	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	private String statusText;
	private MenuItem refreshMenuItem;

	private boolean retaining;

	/**
	 * Records a request to expand the refresh action while the menu item does not exist yet;
	 * onCreateOptionsMenu honors it once the item is found.
	 */
	private boolean progressWhenReady;
	private boolean playlistExpandable;

	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheLoader infoLoader;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * These flags gate both the context menu entries and their handling; with the values as set,
	 * only track info and share entries are offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShare = true;

	/**
	 * Built with the activity, so posted runnables run on the thread that created it; track info
	 * results are posted through it to touch views and dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Looks the time view up lazily and does nothing if the current layout has none.
	 */
	private void setTimeText(String s) {
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(s);
	}

	/**
	 * The text is stored in statusText even without a view, so it is saved with the instance state
	 * and checked when playback stops.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Refreshes title, time and buttons only while the service plays this activity's playlist. The
	 * title is fetched only when trackTitleView is not cached yet; playTrack clears that cache to
	 * force a new title. A position of -1 shows "0:00", and while playing the ticker is scheduled
	 * one second out.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int timePos = audioService.getPosition();
				String time = timePos != -1 ? TimeFormatter.format(timePos) : "0:00";
				setTimeText(time);
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressRunner, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * The pause button shows only when the service is playing and its playlist is this one; play
	 * and pause always take opposite visibility.
	 */
	private void updateControls(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds "title (album, artist, year)" with empty parts left out. For example, title "Song",
	 * no album, artist "Band" and year "1999" give "Song (Band, 1999)". Remote items add a space
	 * and the URI. With no title, the URI alone is used. The result is wrapped in
	 * R.string.listening_to, or empty with neither title nor URI.
	 */
	private String buildNowPlayingText(AudioItem ai) {
        String text = "";
        if (ai != null) {
            String s7Title = ai.title;
            if (s7Title != null && s7Title.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    s7Title += " (";
                    if (hasAlbum) {
                        s7Title += album;
                        if (hasArtist) s7Title += ", " + artist;
                        if (hasYear) s7Title += ", " + year;
                    } else if (hasArtist) {
                        s7Title += artist;
                        if (hasYear) s7Title += ", " + year;
                    } else if (hasYear) s7Title += year;
                    s7Title += ")";
                }
                if (ai.isRemote()) text = s7Title + (s7Title.length() > 0 ? " " : "") + ai.uri;
                else text = s7Title;
            } else {
                String fileLabel = ai.uri;
                if (fileLabel != null && fileLabel.length() > 0) text = ai.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

	/**
	 * Control views are cached on first lookup; onStop drops trackTitleView and seekBar so the
	 * next lookup finds them again. seekBar is looked up only when a Stopped state arrives.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands out the service through serviceRef, which may yield null; the
			// checks below and across the activity guard on audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service paused on this playlist resumes the blinking time display right after
			// binding.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkRunner != null) blinkRunner.start();
			}

			if (playlist != null) {
				if (audioService != null) {

					Playlist serviceList = audioService.getPlaylist();
					// An empty service gets this playlist. A service that already holds the same
					// playlist keeps its own instance, and the activity and adapter switch to it
					// so both share one current index.
					if (serviceList == null || serviceList.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoResume(false);
					} else {
						if (playlist.isSameAs(serviceList)) {
							playlist = serviceList;
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
							if (adapter != null) adapter.setPlaylist(serviceList);
						}
					}
					// A specific autoplay track wins over the plain autoplay flag, which starts
					// track 0; both are cleared so a later reconnection does not replay.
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
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is reset here.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache file is set first so that the activity's own cache file merges into it.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio80331_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			infoLoader = null;
		}
	};

	private BlinkController blinkRunner = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the time view between visible and invisible; titleToggle starts
			// false, so the first tick hides it.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleToggle ? View.VISIBLE : View.INVISIBLE);
				titleToggle = !titleToggle;
			}
		}
	});

	private boolean titleToggle = false;

	/**
	 * pendingPermRequest holds the tone request code (1 to 3) and pendingPermRequestType the track
	 * index; -1 in both means nothing is pending. They carry the request across the permission
	 * dialogs and the settings screen.
	 */
	private int pendingPermRequest = -1;
	private int pendingPermRequestType = -1;
	/**
	 * These codes double as permission request codes, so onRequestPermissionsResult can tell which
	 * tone type was asked for.
	 */
	private static final int SAVE_PERMISSION_RINGTONE_REQUEST = 1;
	private static final int SAVE_PERMISSION_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int SAVE_PERMISSION_ALARM_SOUND_REQUEST = 3;

	/**
	 * A color of -1 means none was given, and the primary color is read from the toolbar_theme
	 * attribute; any other value is used as is. The accent is the theme's secondary color based on
	 * that primary, and the primary tints the play, pause and stop icons and the title and time
	 * text. The parameter shadows the toolbarColor field.
	 */
	@SuppressWarnings("deprecation")
	private void applyThemeColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int backgroundTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (backgroundTheme != 0) {
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, backgroundTheme));
				primaryColor = toolbarColor;
			}
		} else primaryColor = toolbarColor;
		accentColor = primaryColor;
		int pressedTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (pressedTheme != 0) accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, pressedTheme), primaryColor);
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) trackTitle.setTextColor(primaryColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) currentTime.setTextColor(primaryColor);
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast instance is reused, so each new message replaces the text of the same
			// toast.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAgeMs) {
		Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio80331.PlaylistManager.action.LOAD", null, this,
				Radio80331_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80331_" + "playlist.json");
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Managed dialogs are built once per id and reused until removeDialog; the info dialog's view
	 * is kept in trackInfoView so onPrepareDialog can fill it each time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a closed dialog is not
                                // brought back after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and removes the dialog, so the next
						// showDialog builds a new one and onPrepareDialog starts a fresh lookup.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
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
	 * Runs on every showDialog. For the info dialog each section (artist, album, year, stream
	 * status, description) shows its heading, divider and text when its field is non-empty and
	 * hides all three otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						// An empty or null title falls back to the track_has_no_title string.
						view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(
								R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							// Posted, so the saved scroll offset is applied after the view has
							// been laid out with the new text; trackInfoScrollY is 0 for a new
							// dialog.
							final ScrollView v = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (v != null) {
								v.post(new Runnable() {
									@Override
									public void run() {
										v.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (view != null) view.setVisibility(View.GONE);
					}
				}
				break;
			}
			// Preparing the progress dialog starts the lookup for pendingItem. Live streams use
			// RemoteTrackInfoTask, unless the URI equals lastBadHtml, in which case empty info is
			// shown at once; assets use AssetInfoTask on a file descriptor; anything else uses
			// HtmlInfoTask on the URI.
			case DIALOG_GETTING_TRACK_INFO: {
				final AudioItem ai = pendingItem;
				if (ai != null) {
					if (ai.type.isLiveStream()) {
						if (isNewBadHtml(ai.uri)) {
							pendingItem = ai;
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Radio80331_TrackInfoDownloadListener(this, ai));
							trackInfoTask = task;
							task.execute(ai.uri);
						} else showTrackInfo(ai, StreamInfo.empty());
					} else {
						pendingItem = ai;
						MetadataListener callback = new Radio80331_TrackInfoMetadataListener(this, ai);
						if (ai.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;
							try {
								String parentFolder = ai.uri;
								// Asset names are joined with the playlist folder when it is set;
								// for example folder "radio" and URI "a.mp3" open "radio/a.mp3".
								String childFolder = playlist != null ? playlist.folder : null;
								String assetFileName;
								if (childFolder == null || "".equals(childFolder)) assetFileName = parentFolder;
								else assetFileName = childFolder + "/" + parentFolder;
								AssetFileDescriptor afd = getAssets().openFd(assetFileName);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Radio80331_TrackInfoErrorRunnable(this, ai));
								}
							}
						} else {
							HtmlInfoTask task = new HtmlInfoTask(callback);
							trackInfoTask = task;
							task.execute(ai.uri);
						}
					}
				} else {
					// Without an item there is nothing to look up, so an error runnable is posted
					// and the case is logged.
					if (handler != null) handler.post(new Radio80331_UnableToGetInfoRunnable(this));
					Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
		}
	}

	/**
	 * Result callback of the lookups; the dialog work is posted to the handler, so it may be
	 * called from any thread.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				// The check is by reference against StreamInfo.empty(); other info adds the song
				// title after a blank line, then online or offline status (status 0 means
				// offline), listeners, peak, maximum and bitrate lines.
				if (info != null && info != StreamInfo.empty()) {
					String newline = System.getProperty("line.separator");
					trackInfoTitle = info.getSongTitle().length() > 0
							? item.title + newline + newline + info.getSongTitle() : item.title;
					trackInfoShoutcast = getString(
							info.status != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline
					) + newline;
					trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
							info.uniqueListeners) + newline;
					trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
					trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
					trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are cleared, so only title, stream status and the item's
				// description can show.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				Analytics.logDetail("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
			}
		});
	}

	/**
	 * Drops the running lookup, as its result has arrived.
	 */
	void closeLoadingTrackInfoDialog() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/**
	 * A new info dialog starts scrolled to the top.
	 */
	void resetTrackInfo() {
		trackInfoScrollY = 0;
	}

	/**
	 * True for any non-null URL other than the last one stored in lastBadHtml; null always gives
	 * false.
	 */
	private boolean isNewBadHtml(String url) {
		boolean isNew = url != null && !url.equals(lastBadHtml);
		return isNew;
	}

	/**
	 * Ticker for the elapsed time: it reads the service position every second while the service is
	 * playing and stops rescheduling once it is not. A position of -1 shows "0:00". It is
	 * rescheduled on the seek bar when present, else on the time view.
	 */
	private Runnable progressRunner = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String time = TimeFormatter.format(position);
						setTimeText(time);
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						String time = TimeFormatter.format(position);
						setTimeText(time);
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunner, 1000);
					}
				}
			}
		}
	};

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * The share item is pinned to the action bar with its icon, or removed when showShare is
	 * false. The refresh item is kept and remembered only when needRefreshAction is set, so
	 * showRefreshAction can expand it; a pending expand request is applied at once.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShare) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		boolean handled = super.onCreateOptionsMenu(inflater, menu, true);
		return handled;
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it records the request
	 * in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else progressWhenReady = true;
	}

	/**
	 * Collapses the refresh action and drops any pending expand request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

    /**
     * Applies the mode to the service and the local playlist and stores its enum name under
     * REPEAT_MODE; PlaylistManagerReceiver reads it back with valueOf on every load, so the stored
     * value must stay a RepeatMode name.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {

		if (audioService != null) audioService.setRepeatMode(newMode);
		if (playlist != null) playlist.repeatMode = newMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				String modeName = newMode.name();
				edit.putString("REPEAT_MODE", modeName);
				edit.commit();
			}
		}

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

	/**
	 * Updates the local and the service's playlist, which may be separate instances, and stores
	 * the enum name under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {

		if (playlist != null) playlist.shuffleMode = newMode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = newMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				String modeName = newMode.name();
				edit.putString("PLAYLIST_MODE", modeName);
				edit.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// This entry only shows the no_current_track message.
			case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Repeat entries count as handled only with a playlist; otherwise the item goes on to
			// the base class.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
					handled = true;
				} else handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
					handled = true;
				} else handled = false;
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
					handled = true;
				} else
					handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
				handled = false;
				break;
			}
			// Saves the scroll position and playlist state, then asks the manager to rebuild the
			// playlist from resources; expandPlaylist also shows the refresh progress.
			case R.id.refresh: {
                saveListState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
			    Analytics.logEvent("Radio", "Refresh", "Radio80331");
			    Analytics.logDetail("Radio", "Refresh", null);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
			// Share text is chosen in order: the service's now-playing text (unless it is the
			// no_track string) with the URI of a remote track appended, then the local current
			// item, then "listening to" with the station name.
			case R.id.share: {
				String title = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String serviceTitle = audioService.getNowPlayingText();
					if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(
							getString(R.string.no_track))) title =
							getString(R.string.listening_to, serviceTitle);
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (title.length() > 0) title += " ";
						title += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (title.length() == 0) title = getString(
						R.string.listening_to,
						StationNames.getName(this, themeColor)
				);
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(sharingIntent);
				handled = true;
				break;
			}
			default:
				handled = false;
		}
		// Unhandled entries, shuffle ones included, are passed to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set in onCreateItemContextMenu; -1 skips all groups and
		// goes to the base class.
		int itemId = item.getItemId();
		boolean processed;
		if (itemId != -1) switch (item.getGroupId()) {
			// Tone groups first need the system write-settings permission; without it the settings
			// screen is offered, with the request kept for onActivityResult.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setToneWithPermission(SAVE_PERMISSION_RINGTONE_REQUEST, itemId);
					} else requestWriteSettingsPermission(SAVE_PERMISSION_RINGTONE_REQUEST, itemId);
				}
				processed = true;
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setToneWithPermission(SAVE_PERMISSION_NOTIFICATION_SOUND_REQUEST, itemId);
					} else
						requestWriteSettingsPermission(SAVE_PERMISSION_NOTIFICATION_SOUND_REQUEST, itemId);
				}
				processed = true;
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setToneWithPermission(SAVE_PERMISSION_ALARM_SOUND_REQUEST, itemId);
					} else requestWriteSettingsPermission(SAVE_PERMISSION_ALARM_SOUND_REQUEST, itemId);
				}
				processed = true;
				break;
			}
			// Shares the chosen row rather than the playing track; a row with no title or URI
			// falls back to the station name.
			case 4: {
				if (shareAllowed) {
					Intent sharingIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							String title = buildNowPlayingText(track);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, StationNames.getName(this,
										themeColor));
							}
							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
									show();
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (sharingIntent != null) startActivity(sharingIntent);
				}
				processed = true;
				break;
			}
			// Groups 14 and 15 both play the chosen track and log the play event.
			case 14:
			case 15: {
				playTrack(itemId);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio80331");
				processed = true;
				break;
			}
			// Pauses only when the service holds this playlist and the chosen row is its current
			// track; other rows are ignored.
			case 16: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent item16StopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(item16StopIntent);
					}
				}
				processed = true;
				break;
			}
			// Same check as pause, but sends the service's stop action.
			case 17: {
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						Intent item17StopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(item17StopIntent);
					}
				}
				processed = true;
				break;

			}
			// Resets the stored playback progress of the track to 0, stopping playback first when
			// it is the service's current track. The list is redrawn only if something changed;
			// without a cache service, a non-current row changes nothing.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean handled;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.stopPlayback();
						if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(itemId), 0);
						handled = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
							handled = true;
						} else handled = false;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				processed = true;
				break;

			}
			// Download then play: a PLAY intent for AudioService carrying track index, player
			// type, playlist id, manager prefix and title, plus a pending intent that reloads the
			// playlist, is wrapped in a pending intent and handed over with the download. Live
			// streams and items that are not downloadable are skipped.
			case 11: {
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(itemId);
					if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
						// Each pending intent gets a fresh request code, because Android reuses a
						// PendingIntent whose request code and intent match an existing one,
						// ignoring extras.
						int uniqueId = RequestCodes.next();
						Playlist selectedPlaylist = playlist;
						String selectedTitle = playItem.title;
						Intent playureInt = new Intent(
								"com.mivorio.dev396765.app377067.audio.action.PLAY", null, this,
								AudioService.class
						);
						playureInt.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", itemId);
						playureInt.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
						if (selectedPlaylist != null) playureInt.putExtra(
								"com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", selectedPlaylist.id);
						playureInt.putExtra(
								"com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
								Radio80331_PlaylistManager.getPrefsName()
						);
						if (selectedTitle != null && !selectedTitle.isEmpty()) {
							playureInt.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", selectedTitle);
						}
						Intent plaulistLoadIntent = Radio80331_PlaylistManager.
								createLoadIntent(this, "Radio80331_" + "playlist.json");
						playureInt.putExtra(
								"com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
								android.app.PendingIntent.getService(
										this, RequestCodes.next(), plaulistLoadIntent, 0
								)
						);
						android.app.PendingIntent autoplayIntent = android.app.PendingIntent.getService(
								this,
								uniqueId,
								playureInt,
								0
						);
						if (autoplayIntent != null) {
							// With a cache service connection the call goes direct; otherwise the
							// same request is sent as a DOWNLOAD intent with the autoplay extras.
							if (audioCacheService != null) audioCacheService.download(
									playItem.uri,
									false,
									true,
									autoplayIntent
							);
							else {
								Intent cacheIntent = new Intent(
										"com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
								);
								cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", playItem.uri);
								cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(cacheIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio80331");
						} else Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG
						).show();
					}
				}
				processed = true;
				break;
			}
			// Download without playback, through the connection or a DOWNLOAD intent with AUTOPLAY
			// false; live streams and items that are not downloadable are skipped.
			case 12: {
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(itemId);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
						if (audioCacheService != null) audioCacheService.startDownload(downloadItem.uri);
						else {
							Intent origIntent = new Intent(
									"com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							origIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", downloadItem.uri);
							origIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
							startService(origIntent);
						}
					}
				}
				processed = true;
				break;
			}
			// Cancelling needs the cache service connection; without it nothing happens.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					AudioItem cancelItem = playlist.getItem(itemId);
					if (cancelItem != null) audioCacheService.cancelDownload(cancelItem.uri);
				}
				processed = true;
				break;
			}
			// Removes the cached copy through the connection or a DELETE intent.
			case 19: {
				if (playlist != null) {
					AudioItem eraseItem = playlist.getItem(itemId);
					if (eraseItem != null) {
						if (audioCacheService != null) audioCacheService.delete(eraseItem.uri);
						else {
							Intent remIntent = new Intent(
									"com.mivorio.dev396765.app377067.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							remIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", eraseItem.uri);
							startService(remIntent);
						}
					}
				}
				processed = true;
				break;
			}
			// Storing the item before showDialog matters: onPrepareDialog reads pendingItem to
			// start the lookup.
			case 6: {
				if (playlist != null) {
					AudioItem track6 = playlist.getItem(itemId);
					if (track6 != null) {
						pendingItem = track6;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				processed = true;
				break;
			}
			default:
				processed = super.onContextItemSelected(item);
				break;
		} else processed = super.onContextItemSelected(item);
		return processed;
	}

	/**
	 * Records the request first so the permission callbacks can resume it. With storage permission
	 * granted, the tone is set at once and the request cleared; otherwise a rationale dialog or a
	 * direct request follows, using the tone code as request code.
	 */
	private void setToneWithPermission(int tone, int index) {
		pendingPermRequest = tone;
		pendingPermRequestType = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission
				.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (tone) {
				case SAVE_PERMISSION_RINGTONE_REQUEST: {
					setAsTone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case SAVE_PERMISSION_NOTIFICATION_SOUND_REQUEST: {
					setAsTone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case SAVE_PERMISSION_ALARM_SOUND_REQUEST: {
					setAsTone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermRequest = -1;
			pendingPermRequestType = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Asks for storage permission with the stored tone code,
										// so onRequestPermissionsResult can tell the type.
										String[] permissionArray = {
												Manifest.permission.WRITE_EXTERNAL_STORAGE};
										ActivityCompat.requestPermissions(
												Radio80331.this, permissionArray,
												pendingPermRequest
										);
										break;
									default:
										pendingPermRequest = -1;
										pendingPermRequestType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermRequestType = -1;
							}
						}
				);
			} else {
				String[] permissionArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
				ActivityCompat.requestPermissions(this, permissionArray, tone);
			}
		}
	}

	/**
	 * Uses the stored track index for whichever tone type was granted; the pending request is
	 * cleared after any outcome, denial included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case SAVE_PERMISSION_RINGTONE_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsTone(pendingPermRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SAVE_PERMISSION_NOTIFICATION_SOUND_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsTone(pendingPermRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SAVE_PERMISSION_ALARM_SOUND_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsTone(pendingPermRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermRequest = -1;
		pendingPermRequestType = -1;
	}

	/**
	 * Before API 23 writing system settings needs no runtime check, so it is treated as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
		return canWrite;
	}

	/**
	 * A device without a phone radio reports PHONE_TYPE_NONE; without a TelephonyManager the
	 * method returns true.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			boolean result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
			return result;
		}
		return true;
	}

	/**
	 * Request code for the system write-settings screen, kept apart from the tone codes 1 to 3.
	 */
	private static final int SAVE_WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * After returning from the settings screen, a granted permission reruns the whole tone flow,
	 * which then checks storage permission; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case SAVE_WRITE_SETTINGS_PERMISSION_REQUEST: {
				if (canWriteSettings()) {
					if (pendingPermRequest != -1 && pendingPermRequestType != -1) {
						setToneWithPermission(pendingPermRequest, pendingPermRequestType);
					}
				} else {
					pendingPermRequest = -1;
					pendingPermRequestType = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the request, then opens the system screen for this package where write-settings can
	 * be granted; the result arrives in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int tone, int index) {
		pendingPermRequest = tone;
		pendingPermRequestType = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
								startActivityForResult(intent, SAVE_WRITE_SETTINGS_PERMISSION_REQUEST);
								break;
							default:
								pendingPermRequest = -1;
								pendingPermRequestType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingPermRequestType = -1;
					}
				}
		);
	}

	/**
	 * The same click listener serves OK and Cancel; it tells them apart by the button id passed as
	 * which.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).setPositiveButton(R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private static boolean isExternalStorageMounted() {
		String externalStorageState = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);
		return mounted;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and for ringtones a phone radio. Only then is SetRingtoneService started with the
	 * item, the playlist folder and the tone type; each failed check shows its own message.
	 */
	private void setAsTone(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (track != null) {
					if (track.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setToneIntent = new Intent(this, SetRingtoneService.class);
						setToneIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", track);
						setToneIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setToneIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setToneIntent);
					}
				} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneName(type)), Toast
				.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used by this activity are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String getToneName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
		}
		String name = getString(resId);
		return name;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	private static String eventName() {
		String event = "Radio".toLowerCase() + "_event";
		return event;
	}

    @Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Radio80331_activity_title);
		return title;
	}

	/**
	 * Moves the playlist's current index first, then takes the item from the adapter; nothing
	 * happens without a service. Clearing trackTitleView makes updatePlaybackUi fetch the new
	 * title, and an unbound service is bound with the play intent.
	 */
	private void playTrack(int index) {
		if (playlist != null) playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem track = adapter != null ? adapter.getItem(index) : null;
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent plyIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				plyIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
				startService(plyIntent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(plyIntent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else updatePlaybackUi();
			}
		}
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot, not the intent; it
	 * is set before the service starts so the SAVE action finds it.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.mivorio.dev396765.app377067.Radio80331.PlaylistManager.action.SAVE", null,
				this, Radio80331_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80331_" + "playlist.json");
		Radio80331_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	// Hands the newly loaded playlist to the service, keeping its current track where possible.
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service's list matches the local list or is the same playlist as the
				// new one, the service's current track is carried over. Its stored
				// index is kept if it still points at the playing item. Otherwise the item is
				// looked up in the new list, first as an item and then by its URI.
				if (!servicePlaylist.matches(playlist)) {
					// When the service's list matches neither the local list nor the new one, the
					// method returns and leaves the service's playlist unchanged.
					if (!servicePlaylist.isSameAs(newPlaylist)) return;
				}
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
						audioService.getCurrentItem())) {
					AudioItem serverActualAudioTrack = audioService.getCurrentItem();
					if (serverActualAudioTrack != null) {
						index = newPlaylist.indexOf(serverActualAudioTrack);
						if (index == -1) {
							index = newPlaylist.indexOfUri(serverActualAudioTrack.uri);
						}
					} else index = -1;
				}
				// The carried index is applied only if valid in the new list, and the service's
				// playback state is copied into it.
				if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
				newPlaylist.playerState = audioService.getState();
			}
			// A service with no playlist simply receives the new one with no index carried over.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * True only when a cache service exists and a non-empty file name exists in its cache
	 * directory.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Compares with isSameAs, not by reference, so a reloaded copy of the same playlist still
	 * counts.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isIt = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) isIt = true;
		}
		return isIt;
	}

	/**
	 * Only 8-character strings made of digits are parsed; any other value, null included, is
	 * returned unchanged.
	 */
	private String cleanupYear(String year) {
		String cleanYear = null;
		if (year != null && year.length() == 8) {
			int y = 0;
			boolean valid = true;
			for (int i = 0; i < 8; ) {
				char c = year.charAt(i++);
				if (c < '0' || c > '9') {
					valid = false;
					break;
				} else y = y * 10 + c - '0';
			}
			if (!valid || y < 1900 || y > 2999) cleanYear = null;
			else {
				// Characters 4 and 5 are read as the month and 6 and 7 as the day; an out-of-range
				// pair falls back to the number alone.
				int month = (year.charAt(4) - '0') * 10 + year.charAt(5) - '0';
				int day = (year.charAt(6) - '0') * 10 + year.charAt(7) - '0';
				if (month < 1 || month > 12 || day < 1 || day > 31) {
					cleanYear = Integer.toString(y);
				} else {
					StringBuilder cal = new StringBuilder();
					switch (month) {
						case 1:
							cal.append(getString(R.string.month_january));
							break;
						case 2:
							cal.append(getString(R.string.month_february));
							break;
						case 3:
							cal.append(getString(R.string.month_march));
							break;
						case 4:
							cal.append(getString(R.string.month_april));
							break;
						case 5:
							cal.append(getString(R.string.month_may));
							break;
						case 6:
							cal.append(getString(R.string.month_june));
							break;
						case 7:
							cal.append(getString(R.string.month_july));
							break;
						case 8:
							cal.append(getString(R.string.month_august));
							break;
						case 9:
							cal.append(getString(R.string.month_september));
							break;
						case 10:
							cal.append(getString(R.string.month_october));
							break;
						case 11:
							cal.append(getString(R.string.month_november));
							break;
						case 12:
							cal.append(getString(R.string.month_december));
							break;
					}
					if (cal.length() > 0) {
						cal.append(" ");
						cal.append(Integer.toString(day));
						cal.append(", ");
						cal.append(Integer.toString(y));
						cleanYear = cal.toString();
					} else cleanYear = Integer.toString(y);
				}
			}
		} else cleanYear = year;
		return cleanYear;
	}

	@Override
	protected boolean isParentReachable() {
		boolean reachable = parentChecker.isReachable(this, "material");
		return reachable;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A background of -1 means no color, and the control bar keeps its look; the themeColor
	 * parameter shadows the field and goes to applyThemeColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int themeColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) controlLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(themeColor);
	}

	/**
	 * Fixed preferences file holding REPEAT_MODE and PLAYLIST_MODE.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio80331_activity_title);

		// The control bar comes from a ViewStub; with NO_ID as the inflated id the inflated layout
		// keeps its own root id, and the stub is hidden if nothing was inflated.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// The RecyclerView is used without a null check here and in later methods, so the layout
		// must contain it.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) themeColor = StationNames.getDefaultIndex(this);
		boolean isFirstRun;
		// isFirstRun becomes true only when the restored state had the info dialog open or a
		// lookup pending; that forces a max age of 0 for the playlist load below.
		if (savedInstanceState != null) {
			boolean showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showInfo;
			isFirstRun = showInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			isFirstRun = isFirstRun || pendingItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else isFirstRun = false;
		Intent activityIntent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreation after rotation does not
		// start the track again.
		if (activityIntent != null && savedInstanceState == null) {
			autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// If the manager is already loading, no second load is started; a fresh start only
		// recomputes the refresh flags, and the progress is shown while the manager is expanding.
		if (!Radio80331_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio80331_track_types,
					R.array.Radio80331_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 gives 86,400,000 ms, so a saved file up to a day old is
				// accepted; 0 is passed when restoring dialog state.
				long maxAge = !showingTrackInfo && !isFirstRun ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylistFile(maxAge);
			} else {
				// A playlist that is not expandable is built straight from the resource arrays and
				// shown at once, with no manager round trip.
				Playlist.PlaylistBuilder defaultPlaylistBuilder = new Playlist.PlaylistBuilder(
						this
				);
				defaultPlaylistBuilder.path = "Radio80331/radio_playlist_28";
				defaultPlaylistBuilder = defaultPlaylistBuilder.fromResources(
						this,
						R.array.Radio80331_track_files,
						R.array.Radio80331_track_titles,
						R.array.Radio80331_track_descriptions,
						R.array.Radio80331_track_types
				);
				defaultPlaylistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                defaultPlaylistBuilder.shuffleMode = getPlaylistMode();
                defaultPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				defaultPlaylistBuilder.id = this.getClass().getName();
				playlist = defaultPlaylistBuilder.build();
				setupList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio80331_track_types,
						R.array.Radio80331_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio80331_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys then control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// Colors are applied from the theme right away; onToolbarSwatchReady applies them again
		// once the toolbar colors are known.
		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * On return from the background, an expandable playlist follows the manager's stored status:
	 * EXPANDED starts a new expansion, SAVED reloads the file with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
        	AdManager.reset();
            PlaylistStatus status = Radio80331_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylistFile(24 * 60 * 60 * 1000L);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * The dialog's scroll offset is read from the live view, and only while the dialog shows; the
	 * other track info fields are saved as they are.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds with a START intent unless a binding is already done or pending, and registers each of
	 * the three local receivers once; onStop unregisters them and sets them to null, so the null
	 * checks allow registering again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent initIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this,
					AudioService.class);
			initIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
			bindService(initIntent, playbackConnection, BIND_AUTO_CREATE);
		}
        if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app377067.Radio80331.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio80331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio80331.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio80331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio80331.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		updatePlaybackUi();
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		Object retain = super.onRetainCustomNonConfigurationInstance();
		return retain;
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
	 * playlist's player state and current index, in this activity's own preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) firstVisible = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisible);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int lastIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastIndex);
			}
		}
	}

	/**
	 * Shuffle mode comes from the local playlist, then from the service, then defaults to
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		if (playlistMode == null) {
			if (playlist != null) playlistMode = playlist.shuffleMode;
			else if (audioService != null) playlistMode = audioService.getShuffleMode();
			else playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistMode;
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the scroll.
	 * Autoplay starts only if the service is stopped, or paused on another playlist (&& binds
	 * tighter than ||); the request is cleared either way.
	 */
	private void setupList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(
						Radio80331.this, Radio80331.this,
						Radio80331.this,
						playlist, R.layout.audio_list_row_radio80331
				));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			restoreListScroll();
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean startPlaying = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
					if (!startPlaying) {
					} else playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean startPlaying = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
					if (!startPlaying) {
					} else playTrack(0);
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying path, modes and id, and passes the
	 * resource array ids so the service builds the items. SAVE_AFTER_EXPANDING has the result
	 * saved, and the refresh progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio80331.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio80331_PlaylistManager.class);
		Playlist.PlaylistBuilder defaultPlaylistBuilder = new Playlist.PlaylistBuilder(this);
		defaultPlaylistBuilder.path = "Radio80331/radio_playlist_28";
		defaultPlaylistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		defaultPlaylistBuilder.shuffleMode = getPlaylistMode();
		defaultPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		defaultPlaylistBuilder.id = this.getClass().getName();
		Radio80331_PlaylistManager.setCurrentPlaylist(defaultPlaylistBuilder.build());
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio80331_track_files);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio80331_track_titles);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio80331_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio80331_track_types);
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80331_" + "playlist.json");
		intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so a later restore or refresh starts from
		// it.
		saveListState();
		retaining = false;
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, and unbinds even if the connection never completed. Receivers, blinking and the
	 * ticker stop; the time view is made visible again so it is not left hidden by a blink.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio80331_PlaylistManager.isSavingOrExpanding(this)) savePlaylistToFile();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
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

		if (blinkRunner != null) blinkRunner.stop();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunner);
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (seekBar != null) seekBar.removeCallbacks(progressRunner);

		trackTitleView = null;
		seekBar = null;
        hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so its result does not reach a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts its current index. Previous and next act
	 * on the service only when it plays this playlist; otherwise they just move the local index
	 * and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playPos = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", playPos);
					playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
					startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio80331");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the new state.
				Playlist.ShuffleMode currentMode = getPlaylistMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
					String label = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(newMode, label);
				} else {
					Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
					String label = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(newMode, label);
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// mode counts as OFF.
				Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentMode) {
					case OFF: {
						Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
						String label = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, label);
						break;
					}
					case ONE_TRACK: {
						Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
						String label = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, label);
						break;
					}
					case ALL_TRACKS: {
                        Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                        String label = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, label);
						break;
					}
					default:
						break;
				}
			}
		}

	}

	/**
	 * Each entry gets its action as group id and the row index as item id, which
	 * onContextItemSelected reads back. Track info is offered only for an existing item, and the
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, final int i) {
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem ai = playlist.getItem(i);
			if (ai != null) {
				contextMenu.setHeaderTitle(ai.title);
				contextMenu.add(AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO, i, 0,
						R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				contextMenu.add(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, i, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				contextMenu.add(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION, i, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				contextMenu.add(AUDIO_CONTEXT_MENU_GROUP_ALARM, i, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				contextMenu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, i, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) return;
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio80331");
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies manager results: LOADED and EXPANDED swap in the manager's current playlist,
	 * NOT_LOADED starts an expansion, and ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev396765.app377067.Radio80331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying is worked out before the playlist is replaced, because it compares
				// the service's list with the old local one; a service with no list also counts.
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					wasPlaying = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist received = Radio80331_PlaylistManager.getCurrentPlaylist();
				if (received != null) {
					playlist = received;
                    // Every load takes repeat from the saved REPEAT_MODE and shuffle from getPlaylistMode.
                    playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Sync comes before setupList, so the carried current index is in place before
					// the adapter and autoplay use it.
					syncWithService(playlist);

					setupList();

					// The loaded list, now with current modes and index, is saved back through the
					// manager.
					savePlaylistToFile();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
							AudioService.PlaybackState.Paused) {
						if (blinkRunner != null) blinkRunner.start();
					}
				}
			} else if ("com.mivorio.dev396765.app377067.Radio80331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
                // With no usable saved file, the list is rebuilt from resources.
                expandPlaylist();
			} else if ("com.mivorio.dev396765.app377067.Radio80331.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as a load but without saving, since the expansion was requested with
				// SAVE_AFTER_EXPANDING.
				boolean wasPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					wasPlaying = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist received = Radio80331_PlaylistManager.getCurrentPlaylist();
				if (received != null) {
					playlist = received;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					setupList();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev396765.app377067.Radio80331.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev396765.app377067.Radio80331.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is an enum name; only ERROR_EXPANDING has an effect, hiding the
				// refresh progress.
				String statusCode = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Every step reads through this reference, so it must be assigned before the task
		 * executes.
		 */
		Radio80331 radio;

		/**
		 * Returns true when any cache state changed. For each cached track, the cached flag is
		 * kept only while caching is enabled and the file exists, queued items restart when
		 * auto-download is on, and stale PLAYING or STREAMING states become STOPPED. The service's
		 * current track then gets PLAYING, STREAMING or PAUSED.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (radio.playlist != null && radio.audioCacheService != null) {
				boolean keepFiles = CachePrefs.isCacheEnabled();
				boolean keepQueued = CachePrefs.isAutoDownloadEnabled();
				boolean activeList = false;
				if (radio.audioService != null) {
					activeList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When this list is not the service's, AudioItem.empty() is compared instead
					// of the service's current item.
					AudioItem actualServiceTrack = activeList ? radio.audioService.getCurrentItem() : AudioItem.empty();
					int count = radio.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = radio.playlist.getItem(i);
						if (track == null) continue;
						String fromUri = track.uri;
						boolean isTrackOnService = track.isSameAs(actualServiceTrack);
						if (!radio.audioCacheService.isCached(fromUri)) {
						} else {
							CacheItem ci = radio.audioCacheService.getItem(fromUri);
							if (ci.cached) {
								if (!(keepFiles && radio.isCachedFilePresent(ci.fileName))) {
									radio.audioCacheService.setFileExists(fromUri, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepFiles && radio.isCachedFilePresent(ci.fileName))
									radio.audioCacheService.setFileExists(fromUri, true);
								else radio.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
								changed = true;
							}
							CacheItem.CacheState status = ci.state;
							if (keepQueued && status == CacheItem.CacheState.QUEUED) {
								if (track.isDownloadable()) {
									if (!track.type.isLiveStream()) {
										radio.audioCacheService.startDownload(track.uri);
									}
								}
							} else if (status == CacheItem.CacheState.PLAYING || status ==
									CacheItem.CacheState.STREAMING) {
								if (!activeList || !isTrackOnService) {
									radio.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// A current track that is neither playing nor paused is skipped without
						// counting as a change.
						if (activeList && isTrackOnService) {
							boolean streaming = radio.audioService.isPlaying();
							if (streaming) {
								boolean liveStream = radio.audioService.isStreaming();
								if (liveStream) radio.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
								else radio.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
							} else {
								boolean paused = radio.audioService.isPaused();
								if (paused) radio.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
								else continue;
							}
							changed = true;
						}
					}
				} else {
					changed = false;
					int count = radio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = radio.playlist.getItem(i);
						if (track != null) {
							String fromUri = track.uri;
							if (!radio.audioCacheService.isCached(fromUri)) {
							} else {
								CacheItem ci = radio.audioCacheService.getItem(fromUri);
								if (ci.cached) {
									if (keepFiles && radio.isCachedFilePresent(ci.fileName)) continue;
									radio.audioCacheService.setFileExists(fromUri, false);
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepFiles && radio.isCachedFilePresent(ci.fileName))
										radio.audioCacheService.setFileExists(fromUri, true);
									else radio.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
								} else continue;
								changed = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				if (radio.audioCacheService == null) ;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
				String stateCode = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
				// The state extra holds a PlaybackState name converted with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateCode);
				switch (state) {
					// Preparing shows the new title and the pause button, stops blinking and
					// resets the time to 0:00.
					case Preparing: {
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updateControls(true);
						if (currentTimeView != null && blinkRunner != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}
					case Playing: {
						updatePlaybackUi();
						updateControls(true);
						if (currentTimeView != null && blinkRunner != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// Paused shows the play button and starts the blinking time display.
					case Paused: {
						updateControls(false);
						if (blinkRunner != null) blinkRunner.start();
						break;
					}
					case Stopped: {
						// The seek bar is looked up here and nowhere else, so position updates
						// only reach it after a Stopped state.
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updateControls(false);
						if (currentTimeView != null && blinkRunner != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A title other than the no_track string is blanked when playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				// Each state change redraws the list so row states follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0, shown as the formatted start time.
					int pos = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String time = TimeFormatter.format(pos);
					setTimeText(time);
				} else {
					int pos = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					String time = TimeFormatter.format(pos);
					setTimeText(time);
				}
			} else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while the service is stopped, a new title is
				// blanked if the current one is anything other than no_track.
				if (newTitle == null || newTitle.length() == 0) newTitle = getString(
						R.string.no_track);
				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							newTitle = "";
						}
					}
				}
				setTrackTitle(newTitle);
			} else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
				// Playback errors replace the title text; a missing message leaves it unchanged.
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}

}
