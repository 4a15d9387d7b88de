/*
 * Shows a radio station list in a RecyclerView and controls playback through a bound AudioService,
 * sending it play, pause, stop, next and previous intents and mirroring its state from local
 * broadcasts. The playlist is built straight from resource arrays or, when those arrays call for
 * expansion, is loaded, expanded and saved by Radio68793_PlaylistManager; the manager's broadcasts
 * replace the shared playlist field, which is then reconciled with the service and pushed into the
 * adapter. Item context menus reach AudioCacheService for downloads, deletes and progress resets,
 * and SetRingtoneService for sound assignment after a chain of permission checks. Binding and
 * receiver registration happen in onStart and are undone in onStop. Track info lookups run as
 * tasks behind a managed progress dialog, and their state is carried across recreation in the
 * saved bundle.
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

public class Radio68793 extends MivorioActivity implements
    View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener
{
  /**
   * Created in onCreate; layoutManager is also the source and target of the saved first-visible
   * row in saveListPosition and restoreListPosition.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Station index used for the share fallback text; -1 means not yet chosen, and onCreate then
   * takes StationNames.getDefaultIndex.
   */
  int themeColor = -1;
  private LoadTask infoLoader;
  /**
   * Set only by cacheServiceConnection. While it is null, download and delete requests are sent to
   * AudioCacheService as intents instead, and cancel and progress-reset requests do nothing.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private CacheSyncTask cacheSyncTask;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Context group (ringtone, notification or alarm) waiting on a permission;
   * pendingPermRequestType holds the list position of the item, not a type. Both are -1 when
   * nothing is pending and are reset after every outcome.
   */
  private int pendingPermRequest = -1;
  private int pendingPermRequestType = -1;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType streamMode = PlayerType.STREAM;
  /**
   * One reused Toast, so quick mode toggles replace the shown text instead of queuing several
   * toasts.
   */
  private Toast toast = null;
  private int toolbarColor;
  private ImageButton playButton, pauseButton, stopButton;
  /**
   * Overwritten by applyThemeColor; the initial value remains only when no toolbar theme is found.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  /**
   * bindRequested is set before bindService returns, so a second onStart does not bind again while
   * the connection is pending; onStop unbinds when either flag is set.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
   * checks them again before acting.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped on each blink tick so the time view alternates between visible and invisible.
   */
  private boolean titleToggle = false;
  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * Created with the activity on the main thread, so posted runnables touch dialogs and views on
   * that thread.
   */
  private final Handler handler = new Handler();

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  private AudioService audioService;
  private Playlist playlist;
  private AudioServiceReceiver audioReceiver;
  private LocalBroadcastManager broadcastManager;
  private View trackInfoView;
  /**
   * True when the resource track types need expansion by the playlist manager; it selects the
   * load, reload and save paths in onCreate, onRestart and onStop.
   */
  private boolean playlistExpandable;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retaining;
  /**
   * Whether the options menu keeps its refresh item; saved and restored across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Records that a refresh animation was requested before the menu item existed, so
   * onCreateOptionsMenu can start it once the menu is built.
   */
  private boolean progressWhenReady;
  private MenuItem refreshMenuItem;
  private int rotation = -1;
  /**
   * autoPlayTrack comes from the launch intent (-1 for none) and wins over autoPlayPending, which
   * would play track 0. Both are consumed once, either when the service connects or in
   * refreshAdapter.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;
  /**
   * Uri compared by isNewBadHtml: a live stream whose uri equals this value skips the remote
   * lookup and shows empty stream info. It is kept across recreation.
   */
  volatile String lastBadHtml;
  /**
   * Last text given to setTrackTitle; saved so the title survives recreation.
   */
  private String statusText;
  /**
   * Contents of the track info dialog, filled by fillTrackInfo and stored in the bundle so the
   * dialog can be refilled after recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  /**
   * The running info lookup; it is cancelled when the progress dialog is cancelled and in
   * onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Item whose info is being fetched. A non-null value restored from the bundle makes onCreate
   * treat track info as being restored, and the progress dialog's prepare step starts the lookup
   * again.
   */
  AudioItem pendingItem;

  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The service is taken from the binder's serviceRef, which can yield null, so every later
      // use checks audioService first.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
      serviceBound = true;

      // Controls are refreshed from the service state before the playlists are reconciled, so the
      // buttons and time reflect playback as soon as the service connects.
      updatePlaybackUi();

      // A service that is paused on this playlist starts the blinking time display right away.
      if (audioService != null  &&  isPlayingCurrentPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkRunner != null) {
            blinkRunner.start();
          }
        }
      }

      // Reconciles playlists. A service with no playlist or an empty one takes ours. One holding
      // an equivalent playlist keeps it, and the activity and adapter adopt that instance so both
      // share the current index and state. Any other playlist stays with the service untouched.
      if (playlist != null  &&  audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist == null  ||  audioServicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoResume(false);
        }
        else if (playlist.isSameAs(audioServicePlaylist)) {
          playlist = audioServicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoResume(false);

          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(audioServicePlaylist);
          }
        }

        // Pending autoplay runs here, after both the playlist and service exist. A specific track
        // wins over the plain pending flag, which plays track 0; both flags are cleared so it
        // happens only once.
        if (autoPlayTrack >= 0)
        {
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
    public void onServiceDisconnected(ComponentName componentName) {
      // audioService is kept here; only the bound flag changes.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheBound = true;

      // The cache file is set before the merge, so the records from the activity's own cache file
      // are merged into audio_cache.dat.
      audioCacheService.setCacheFile("audio_cache.dat");
      audioCacheService.mergeCacheFile("Radio68793_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      infoLoader = null;
    }
  };

  /**
   * The runnable only flips visibility; BlinkController decides when it runs, and start and stop
   * are called when playback pauses, resumes or stops.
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

  /**
   * Shows the playback position every 1000 ms while playing. Each run reads the position again,
   * and -1 shows "0:00". It reposts itself only while the service reports playing, so the loop
   * ends on its own once playback stops. When seekBar is absent it posts through currentTimeView.
   */
  private Runnable progressRunner = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) seekBar.postDelayed(progressRunner, 1000);
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) currentTimeView.postDelayed(progressRunner, 1000);
        }
      }
    }
  };

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      // Play hands our playlist to the service and starts it at the playlist's current index, or 0
      // when there is no playlist. Player type 3 goes both on the service field and in the intent.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int position = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
          intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio68793");
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          Playlist radioPlaylist = playlist;
          if (radioPlaylist != null) {
            radioPlaylist.previous();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          Playlist radioPlaylist = playlist;
          if (radioPlaylist != null) {
            radioPlaylist.next(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
          case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
          case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
          default: break;
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio68793_activity_title);

    // The controls stub is replaced by radio_controls; if inflation yields null the stub is hidden
    // instead.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) stub.setVisibility(View.GONE);
    }

    // Each button is looked up once and routed to onClick; setPlayingState later swaps the
    // visibility of the play and pause buttons.
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = StationNames.getDefaultIndex(this);
    }

    // True when a track info dialog was showing or a lookup was pending; this makes the playlist
    // load below use a max age of 0 instead of one day.
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean(STATE_TRACKINFO_SHOWING);
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);

      pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACKINFO_ITEM);
      if (pendingItem != null) restoringTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);

      trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLLY, 0);

      statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
      // Restores the title text before any playlist or service state arrives.
      if (statusText != null) setTrackTitle(statusText);

      progressWhenReady = savedInstanceState.getBoolean(STATE_KEEP_PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    // Launch extras are read only on a fresh start, so recreation does not replay the autoplay
    // track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
      intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }

    autoPlayPending = false;

    // When the manager is idle, an expandable playlist is requested from the manager's saved file,
    // and a plain one is built right away from the resource arrays. When the manager is already
    // loading or expanding, the playlist arrives later through PlaylistManagerReceiver, and only
    // the flags and animation are set here.
    if (!Radio68793_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio68793_track_types, R.array.Radio68793_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // one day, unless track info is being restored
        startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else {
        // The resource-built playlist uses the same path, expand mode, shuffle source and owner as
        // expandPlaylist, so both paths yield comparable playlists.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68793/radio_playlist_13";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68793_track_files, R.array.Radio68793_track_titles, R.array.Radio68793_track_descriptions, R.array.Radio68793_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();

        refreshAdapter();
      }
    }
    else {
      // On recreation the flags were already restored from the bundle, so they are recomputed only
      // on a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio68793_track_types, R.array.Radio68793_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Radio68793_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 asks applyThemeColor for the theme's primary color until onToolbarSwatchReady supplies
    // toolbar colors.
    applyThemeColor(-1);
  }

  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  private static final String STATE_TRACKINFO_SHOWING = "ShowingTrackInfo";
  private static final String STATE_TRACKINFO_ITEM = "GettingTrackInfo";
  private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
  private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
  private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
  private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
  private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
  private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
  private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String STATE_KEEP_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String STATE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
  private static final String STATE_STATUS_TEXT = "StatusText";
  private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
  private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    // Share is pinned as an always-visible action with its own icon, or it is removed when sharing
    // is off.
    if (shareMenuEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for expandable playlists. Its reference is stored for the
    // animation, and an animation requested before the menu existed starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) startRefreshAnimation();
    } else {
      refreshMenuItem = null;

      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * handled = true skips super. The shuffle items leave it false, so their return value comes from
   * super.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    Playlist radioPlaylist;

    switch (item.getItemId()) {
      // Always reports that there is no current track.
      case R.id.goto_current_track:
        handled = true;
        String message = getString(R.string.no_current_track);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        radioPlaylist = playlist;
        if (radioPlaylist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;

      case R.id.repeat_mode_single:
        radioPlaylist = playlist;
        if (radioPlaylist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;

      case R.id.repeat_mode_all:
        radioPlaylist = playlist;
        if (radioPlaylist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;

      // The list position is saved first because the expanded playlist goes through
      // refreshAdapter, which scrolls back to the saved row.
      case R.id.refresh:
        handled = true;
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio68793");
        Analytics.logDetail("Radio", "Refresh", null);
        break;

      // Text sources in order: the service's now-playing text (ignoring the no_track string) with
      // the remote uri appended; then the local playlist's current item through
      // getListeningToText; and last the station name. For example, now-playing "Song" on a remote
      // item gives the listening_to text for "Song", then a space and the uri.
      case R.id.share:
        handled = true;
        String listeningToText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String trackTitle = audioService.getNowPlayingText();
          if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
            listeningToText = getString(R.string.listening_to, trackTitle);
          }

          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null  &&  item1.isRemote()) {
            if (listeningToText.length() > 0) listeningToText += " ";
            listeningToText = listeningToText + item1.uri;
          }
        }
        else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
          listeningToText = getListeningToText(playlist.getCurrentItem());
        }

        if (listeningToText.length() == 0) {
          listeningToText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);

        startActivity(shareIntent);
        break;

      case R.id.stop:
        handled = true;
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Builds "Title (Album, Artist, Year) uri" and leaves out empty parts. Example: title "Song",
   * artist "Band", year "1999" and no album give "Song (Band, 1999)". Without a title, the uri
   * alone is used. A non-empty result is passed through R.string.listening_to; an empty one is
   * returned as is.
   */
  private String getListeningToText(AudioItem audioItem) {
    String text = "";

    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null  &&  title.length() > 0) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;

        boolean hasAlbum = album != null  &&  album.length() > 0;
        boolean hasArtist = artist != null  &&  artist.length() > 0;
        boolean hasYear = year != null  &&  year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          title = title + " (";
          if (hasAlbum) {
            title = title + album;
            if (hasArtist) {
              title = title + ", " + artist;
            }
            if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasArtist) {
            title = title + artist;
            if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasYear) {
            title = title + year;
          }

          title = title + ")";
        }

        // For remote items the uri follows the parenthesis, e.g. "Song (Band) " plus the uri.
        if (audioItem.isRemote()) {
          if (title.length() > 0) title += " ";
          title += audioItem.uri;
        }

        text = title;
      }
      else {
        String uri = audioItem.uri;
        if (uri != null  &&  uri.length() > 0) {
          text = audioItem.uri;
        }
      }
    }

    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) return;

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio68793");
  }

  /**
   * Group ids also act as permission request codes for ringtone, notification and alarm (1 to 3),
   * so onRequestPermissionsResult can map a code back to a sound type. The menu item id carries
   * the list position.
   */
  private static final int CONTEXT_GROUP_RINGTONE = 1;
  private static final int CONTEXT_GROUP_NOTIFICATION = 2;
  private static final int CONTEXT_GROUP_ALARM = 3;
  private static final int CONTEXT_GROUP_SHARE = 4;
  private static final int CONTEXT_GROUP_INFO = 6;
  private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_GROUP_DOWNLOAD = 12;
  private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_GROUP_PLAY = 14;
  private static final int CONTEXT_GROUP_STREAM = 15;
  private static final int CONTEXT_GROUP_PAUSE = 16;
  private static final int CONTEXT_GROUP_STOP = 17;
  private static final int CONTEXT_GROUP_CLEAR_CACHE = 18;
  private static final int CONTEXT_GROUP_DELETE = 19;

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The menu is built only for a valid index. The header uses the item title, and track info is
    // offered only when the item exists.
    if (playlist != null  &&  playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);

        menu.add(CONTEXT_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs telephony hardware, as reported by hasPhone.
      if (ringtoneAllowed  &&  hasPhone()) {
        menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationAllowed) {
        menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmAllowed) {
        menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareAllowed) {
        menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the list position; -1 belongs to a menu item not built here, so it goes to
    // super.
    int position = menuItem.getItemId();
    if (position == -1) return super.onContextItemSelected(menuItem);

    Intent intent;
    switch (menuItem.getGroupId()) {
      // For ringtone, notification and alarm, the system write-settings permission is checked
      // first and storage permission second; both requests resume through stored pending values.
      case CONTEXT_GROUP_RINGTONE:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            checkStoragePermissionAndSet(CONTEXT_GROUP_RINGTONE, position);
          } else {
            requestWriteSettingsThenSet(CONTEXT_GROUP_RINGTONE, position);
          }
        }
        break;

      case CONTEXT_GROUP_NOTIFICATION:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            checkStoragePermissionAndSet(CONTEXT_GROUP_NOTIFICATION, position);
          } else {
            requestWriteSettingsThenSet(CONTEXT_GROUP_NOTIFICATION, position);
          }
        }
        break;

      case CONTEXT_GROUP_ALARM:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            checkStoragePermissionAndSet(CONTEXT_GROUP_ALARM, position);
          } else {
            requestWriteSettingsThenSet(CONTEXT_GROUP_ALARM, position);
          }
        }
        break;

      case CONTEXT_GROUP_SHARE:
        if (shareAllowed) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String listeningToText = getListeningToText(audioItem);
              if (listeningToText.length() == 0) {
                listeningToText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
            } else {
              String message = getString(R.string.error_could_not_get_selected_item);
              Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
          } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      // Only downloadable, non-live items qualify. A PendingIntent that plays the track through
      // AudioService is handed to the cache service to fire after the download. It carries the
      // playlist id, manager prefix, title and a nested PendingIntent that reloads the playlist
      // file. Two separate RequestCodes.next values keep the two PendingIntents apart.
      case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null  &&  audioItem.isDownloadable()  &&  !audioItem.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            Playlist radioPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            if (radioPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", radioPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", Radio68793_PlaylistManager.getKeyPrefix());
            if (title != null  &&  !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
            }
            Intent loadIntent = Radio68793_PlaylistManager.createLoadIntent(this, "Radio68793_playlist.json");
            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null) {
              // With a cache service reference the download is started directly; otherwise an
              // intent with the same uri and autoplay data starts AudioCacheService.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
              } else {
                intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(intent);
              }

              getEventName();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio68793");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      // Same filter as download-and-play, but no autoplay intent is sent.
      case CONTEXT_GROUP_DOWNLOAD:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null  &&  audioItem.isDownloadable()  &&  !audioItem.type.isLiveStream()) {
            if (audioCacheService == null) {
              intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              audioCacheService.startDownload(audioItem.uri);
            }
          }
        }
        break;

      case CONTEXT_GROUP_CANCEL_DOWNLOAD:
        // Cancel has no intent fallback, so it needs a cache service reference.
        if (playlist != null  &&  audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case CONTEXT_GROUP_PLAY:
      case CONTEXT_GROUP_STREAM:
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68793");
        break;

      // Pause and stop act only when the position is the current track of the playlist the service
      // is playing, so other rows cannot pause unrelated playback.
      case CONTEXT_GROUP_PAUSE:
        if (audioService != null  &&  playlist != null  &&
            playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoResume(false);
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case CONTEXT_GROUP_STOP:
        if (audioService != null  &&  playlist != null  &&
            playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoResume(false);
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case CONTEXT_GROUP_CLEAR_CACHE:
        if (audioService != null  &&  playlist != null) {
          boolean changed = false;
          // A currently playing item is stopped before its saved progress is reset. Nothing happens
          // at all unless the audio service is bound.
          if (playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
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
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;

      // Deletion goes to the cache service directly when a reference exists, otherwise through a
      // DELETE intent.
      case CONTEXT_GROUP_DELETE:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService == null) {
              intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
              startService(intent);
            } else {
              audioCacheService.delete(audioItem.uri);
            }
          }
        }
        break;

      // Stores the item and shows the progress dialog; onPrepareDialog starts the actual lookup
      // from pendingItem.
      case CONTEXT_GROUP_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            pendingItem = audioItem;
            showDialog(DIALOG_GETTING_TRACKINFO);
          }
        }
        break;

      default:
        return super.onContextItemSelected(menuItem);
    }
    // Every recognized group reports handled, even when its checks let nothing happen.
    return true;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The item is saved only while a lookup is pending; its presence on restore restarts the
    // lookup.
    if (pendingItem != null) outState.putParcelable(STATE_TRACKINFO_ITEM, pendingItem);

    outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

    outState.putBoolean(STATE_TRACKINFO_SHOWING, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no value
    // is stored and restore falls back to 0.
    if (showingTrackInfo  &&  trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(STATE_TRACKINFO_SCROLLY, trackInfoScrollY);
      }
    }
    outState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
    outState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
    outState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
    outState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
    outState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);

    outState.putBoolean(STATE_KEEP_PROGRESS_WHEN_READY, progressWhenReady);
    outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(STATE_STATUS_TEXT, statusText);
  }

  /**
   * Managed dialog ids for the progress spinner and the result dialog.
   */
  private static final int DIALOG_GETTING_TRACKINFO = 3;
  private static final int DIALOG_TRACKINFO = 2;

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACKINFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll offset.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              // Dismissing by OK or cancel clears showingTrackInfo, so the dialog is not restored
              // after recreation.
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case DIALOG_GETTING_TRACKINFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling stops the running task and drops the pending item. Removing the dialog
            // makes the next showDialog build a new one. The cleanup runs only while a task is
            // set.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;

              removeDialog(DIALOG_GETTING_TRACKINFO);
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

  /**
   * Managed dialogs are prepared on every showDialog, including when the framework shows them
   * again after recreation, so the lookup starts from the restored pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_GETTING_TRACKINFO:
        AudioItem audioItem = pendingItem;
        if (audioItem != null) {
          // Live streams get a remote status lookup unless their uri matches lastBadHtml, in which
          // case the dialog shows at once with empty stream info.
          if (audioItem.type.isLiveStream()) {
            if (isNewBadHtml(audioItem.uri)) {
              pendingItem = audioItem;
              RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Radio68793_TrackInfoDownloadListener(this, audioItem));
              trackInfoTask = remoteTask;
              remoteTask.execute(new String[]{audioItem.uri});
            }
            else {
              showTrackInfo(audioItem, StreamInfo.empty());
            }
          } else {
            pendingItem = audioItem;
            MetadataListener callback = new Radio68793_TrackInfoMetadataListener(this, audioItem);
            // Asset items are opened from the app assets. The playlist folder is prepended when it
            // is not empty, e.g. folder "radio" and uri "a.mp3" open "radio/a.mp3".
            if (audioItem.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              trackInfoTask = assetTask;
              try {
                String filePath = audioItem.uri;
                String dir = playlist != null ? playlist.folder : null;
                if (dir != null  &&  !"".equals(dir)) {
                  filePath = dir + "/" + filePath;
                }
                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
              } catch (IOException e) {
                e.printStackTrace();

                trackInfoTask = null;
                pendingItem = null;

                // Posted rather than called, so it runs after showDialog has finished showing the
                // dialog that is still being prepared here.
                if (handler != null) {
                  handler.post(new Radio68793_TrackInfoErrorRunnable(this, audioItem));
                }
              }
            }
            else {
              // Other items are looked up by uri with HtmlInfoTask.
              HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
              trackInfoTask = htmlTask;
              htmlTask.execute(new String[]{audioItem.uri});
            }
          }
        }
        else {
          // With no item there is nothing to fetch, so an error runnable is posted and the failure
          // is logged.
          if (handler != null) {
            handler.post(new Radio68793_UnableToGetInfoRunnable(this));
          }
          Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
        }
        break;

      case DIALOG_TRACKINFO:
        if (showingTrackInfo  &&  trackInfoView != null) {
          String nullableString;

          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            // An empty title falls back to the track_has_no_title text.
            nullableString = trackInfoTitle;
            if (nullableString != null  &&  nullableString.length() > 0) {
              titleText.setText(nullableString);
            }
            else {
              titleText.setText(R.string.track_has_no_title);
            }
          }

          // Each section (heading, divider line and text) is shown only when its value is
          // non-empty and hidden with GONE otherwise, so empty fields take no space.
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if( albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // Scrolling is posted so it runs after layout, when the description's height is
              // known; it restores the saved offset.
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
          }
          else {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
          }
        }
        break;
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio68793_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private static boolean firstRun = true;

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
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
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained for a configuration change; onPause clears the
    // mark.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onDestroy() {
    // A lookup still running is cancelled so its listener does not act after the activity is gone.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Drops the running lookup, as its result has arrived.
   */
  void resetTrackInfo() {
    trackInfoTask = null;
    pendingItem = null;
  }

  /**
   * A new info dialog starts scrolled to the top.
   */
  void prepareTrackInfo() {
    trackInfoScrollY = 0;
  }

  /**
   * Clears the lookup state at once and posts the dialog swap to the handler: the progress dialog
   * is removed, the fields are filled and the result dialog is shown from the top. The log label
   * reports whether the uri differs from lastBadHtml.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    trackInfoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACKINFO);
          fillTrackInfo(item, streamInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACKINFO);
          Analytics.logDetail("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
    String shoutcastInfo;
    // Stream details are used only for real, non-empty info. The title gets the current song after
    // a blank line, and the status block lists online or offline, current and unique listeners,
    // peak, max and bitrate, one per line. A status of 0 counts as offline.
    if (streamInfo != null  &&  streamInfo != StreamInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = streamInfo.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : item.title;
      shoutcastInfo = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
          getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + lineSeparator +
          getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + lineSeparator +
          getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + lineSeparator +
          getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
    }
    else {
      trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    trackInfoShoutcast = shoutcastInfo;
    // Artist, album and year are always emptied, so those dialog sections stay hidden.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  @Override
  public void onPause() {
    super.onPause();

    // The list position is saved on every pause, so returning to the screen restores the same
    // first row.
    saveListPosition();

    retaining = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // For expandable playlists the manager's saved status decides the reload: EXPANDED expands
    // again from resources, SAVED loads the file with a one-day max age, and any other status does
    // nothing.
    if (playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Radio68793_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();

    // The player type preference is read again each time the screen starts.
    streamMode = PodcastPreferences.getPlayerType(this);

    // Binds with the START action and player type 3. BIND_AUTO_CREATE creates the service if
    // needed, and the result arrives in serviceConnection.
    if (!serviceBound  &&  !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when none exists, and onStop unregisters it and
    // clears the field, so registration never doubles up.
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

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.Radio68793.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev396765.app377067.Radio68793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev396765.app377067.Radio68793.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev396765.app377067.Radio68793.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev396765.app377067.Radio68793.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Refreshes the controls from a service that is still bound from before.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Expandable playlists are saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable  &&  !Radio68793_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds when bound or when a bind is still pending, then clears both flags so the next
    // onStart binds again.
    if (serviceBound  ||  bindRequested) {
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

    // Blinking and progress ticks stop, and the time view is left visible, so a stopped screen
    // never stays hidden mid-blink.
    if (blinkRunner != null) {
      blinkRunner.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressRunner);
      currentTimeView.setVisibility(View.VISIBLE);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressRunner);
    }

    // The cached title and seek views are dropped so they are looked up again; a null title view
    // also lets updatePlaybackUi set the title again.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
   * the saved row. A pending autoplay starts only when the service is stopped, or paused on a
   * different playlist, so it never interrupts playback of this one; it is cleared either way.
   */
  private void refreshAdapter() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio68793));
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null  &&  audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !samePlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * The repeat and shuffle modes share this file.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Order: the local playlist's mode, then the service's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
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

  /**
   * The mode is set on both the local playlist and the service's playlist, then stored by enum
   * name under PLAYLIST_MODE with a synchronous commit. A null or empty message shows no toast, as
   * for the options-menu items.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null  &&  message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The repeat mode goes to the service through setRepeatMode and to the local playlist field,
   * then is stored under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null  &&  message.length() > 0) {
      showToast(message);
    }
  }

  private void showToast(String message) {
    if (message != null  &&  message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Reconciles cache records for each playlist item with the files on disk and with playback
   * state, and returns a Boolean that tells whether any record changed. The radio field must be
   * set before execute, since doInBackground reads it immediately. The loops stop early once the
   * task is cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio68793 radio;

    @Override
    protected Object doInBackground(Object... params) {
      Playlist radioPlaylist = radio.playlist;
      boolean changed = false;

      if (radioPlaylist != null  &&  radio.audioCacheService != null) {
        boolean cacheEnabled = CachePrefs.isCacheEnabled();
        boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();

        if (radio.audioService != null) {
          boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
          // Only a service playing this playlist has a meaningful current item; otherwise the
          // empty item is used, which no real entry matches.
          AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

          int count = radio.playlist.size();
          for (int i = 0; i < count  &&  !isCancelled(); i++) {
            AudioItem audioItem = radio.playlist.getItem(i);
            if (audioItem == null) continue;

            String uri = audioItem.uri;
            boolean isCurrentItem = audioItem.isSameAs(currentItem);

            if (radio.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = radio.audioCacheService.getItem(uri);

              // A cached record whose file is gone, or whose cache is disabled, is marked as
              // missing. A DOWNLOADED record not yet marked cached is marked present if its file
              // exists, or reset to NONE if not.
              if (cacheItem.cached) {
                if (!(cacheEnabled  &&  radio.cachedFileExists(cacheItem.fileName))) {
                  radio.audioCacheService.setFileExists(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (cacheEnabled  &&  radio.cachedFileExists(cacheItem.fileName)) {
                  radio.audioCacheService.setFileExists(uri, true);
                } else {
                  radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              CacheItem.CacheState cacheState = cacheItem.state;
              // Queued downloads restart only when auto-download is on. Records left in PLAYING or
              // STREAMING for anything but the current item are set to STOPPED.
              if (queueEnabled  &&  cacheState == CacheItem.CacheState.QUEUED) {
                if (audioItem.isDownloadable()  &&  !audioItem.type.isLiveStream()) {
                  radio.audioCacheService.startDownload(audioItem.uri);
                }
              }
              else if ((cacheState == CacheItem.CacheState.PLAYING  ||  cacheState == CacheItem.CacheState.STREAMING)  &&
                  (!samePlaylist  ||  !isCurrentItem)) {
                radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // The current item's record follows the service: STREAMING or PLAYING while playing,
            // PAUSED while paused, and unchanged otherwise.
            if (samePlaylist  &&  isCurrentItem) {
              if (radio.audioService.isPlaying()) {
                if (radio.audioService.isStreaming()) {
                  radio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                } else {
                  radio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              } else if (radio.audioService.isPaused()) {
                radio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
        else {
          // Without a service, only the file checks run, and records that already agree with the
          // disk are skipped.
          int count = radio.playlist.size();
          for (int i = 0; i < count  &&  !isCancelled(); i++) {
            AudioItem audioItem = radio.playlist.getItem(i);
            if (audioItem == null) continue;

            String uri = audioItem.uri;
            if (radio.audioCacheService.hasItem(uri)) {
              CacheItem cacheItem = radio.audioCacheService.getItem(uri);

              if (cacheItem.cached) {
                if (cacheEnabled  &&  radio.cachedFileExists(cacheItem.fileName)) {
                  continue;
                }
                radio.audioCacheService.setFileExists(uri, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (cacheEnabled  &&  radio.cachedFileExists(cacheItem.fileName)) {
                  radio.audioCacheService.setFileExists(uri, true);
                } else {
                  radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }
      else if (radio.playlist != null) {
        AudioCacheService cacheService = radio.audioCacheService;
      }

      return changed;
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // The list is redrawn only when a record changed and the task was not cancelled.
      if (!isCancelled()  &&  changed  &&  radio.recyclerView != null) {
        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * False for a missing cache service or an empty file name; otherwise it checks for the file
   * inside the cache directory.
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null  &&  fileName != null  &&  fileName.length() > 0  &&
        new File(audioCacheService.getCacheDirectory(), fileName).exists();
  }

  private void restoreListPosition() {
    // getPreferences stores per activity, so this position is separate from other screens; it
    // defaults to row 0.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // NO_POSITION, returned when no row is completely visible, is stored as 0. The playlist's
      // player state and current index are saved alongside.
      int completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (completelyVisiblePosition == RecyclerView.NO_POSITION) completelyVisiblePosition = 0;

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", completelyVisiblePosition);

          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  private void playTrack(int position) {
    if (playlist != null) {
      // The index is set before the service gets the playlist, and it is set even when the adapter
      // has no item at that position.
      playlist.setCurrentIndex(position);
    }

    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
    if (audioItem == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoResume(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
      startService(intent);

      // Clearing the title view lets updatePlaybackUi show the new track's title.
      trackTitleView = null;

      // The play intent doubles as the bind intent when the service is not yet bound; otherwise
      // the controls refresh at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackUi();
      }
    }
  }

  private boolean isPlayingCurrentPlaylist() {
    return audioService != null  &&  playlist != null  &&  playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Passes a newly loaded playlist to the service while keeping its place. Unless the service
   * playlist matches the current one or is the same as the new one, the service keeps its own
   * playlist and nothing changes. Otherwise the service's index is reused when it still points at
   * the service's current item. If not, that item is searched in the new list, first by identity
   * and then by uri, e.g. index -1 with the playing uri at row 2 gives 2.
   */
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null  &&  newPlaylist != null) {
      Playlist audioPlaylist = audioService.getPlaylist();
      if (audioPlaylist != null) {
        Playlist.ensureInitialized();
        if (!audioPlaylist.matches(playlist)) {
          if (!audioPlaylist.isSameAs(newPlaylist)) {
            return;
          }
        }

        int selectedIndex = audioPlaylist.getCurrentIndex();
        if (selectedIndex == -1  ||
            !AudioItem.areSame(audioPlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
          AudioItem serviceItem = audioService.getCurrentItem();
          if (serviceItem != null) {
            selectedIndex = newPlaylist.indexOf(serviceItem);
            if (selectedIndex == -1) selectedIndex = newPlaylist.indexOfUri(serviceItem.uri);
          } else {
            selectedIndex = -1;
          }
        }

        if (newPlaylist.isValidIndex(selectedIndex)) {
          newPlaylist.setCurrentIndex(selectedIndex);
        }

        // The player state is copied before the new playlist replaces the old one in the service.
        newPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Stores the pending request first so the later callbacks know which item and sound type to use.
   * Without the storage permission, a rationale dialog precedes the request if one is due; the
   * request code is the group id. With the permission, the sound is set at once and the pending
   * values are cleared.
   */
  private void checkStoragePermissionAndSet(int groupId, int position) {
    pendingPermRequest = groupId;
    pendingPermRequestType = position;

    int response = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (response != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio68793.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermRequest);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermRequest = -1;
                pendingPermRequestType = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermRequest = -1;
            pendingPermRequestType = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, groupId);
      }
    }
    else {
      switch (groupId) {
        case CONTEXT_GROUP_RINGTONE:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case CONTEXT_GROUP_NOTIFICATION:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case CONTEXT_GROUP_ALARM:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingPermRequest = -1;
      pendingPermRequestType = -1;
    }
  }

  private void setAsSound(int position, int type) {
    // Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
    // telephony for ringtones. The first failure shows a toast and stops.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhone()  &&  type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
          // type; its results come back to SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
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
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        // Only the three RingtoneManager types are named; any other value is rejected.
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }
    return getString(resId);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case CONTEXT_GROUP_RINGTONE:
        // The list position comes from pendingPermRequestType, stored before the request. An empty
        // grantResults, which a cancelled request can give, counts as denied.
        if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermRequestType, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case CONTEXT_GROUP_NOTIFICATION:
        if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermRequestType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case CONTEXT_GROUP_ALARM:
        if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingPermRequestType, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Pending values are cleared after every result, granted or not.
    pendingPermRequest = -1;
    pendingPermRequestType = -1;
  }

  private boolean canWriteSettings() {
    boolean hasWriteSettings = true;
    // Before API 23 no runtime check exists, so the permission counts as held.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      hasWriteSettings = Settings.System.canWrite(this);
    }
    return hasWriteSettings;
  }

  /**
   * Stores the pending request, then asks for confirmation. OK opens the system write-settings
   * screen for this package, and the flow continues in onActivityResult; cancel or dismissal
   * clears the pending values.
   */
  private void requestWriteSettingsThenSet(final int groupId, final int position) {
    pendingPermRequest = groupId;
    pendingPermRequestType = position;

    DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
            startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermRequest = -1;
            pendingPermRequestType = -1;
            break;
        }
      }
    };

    DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermRequest = -1;
        pendingPermRequestType = -1;
      }
    };

    showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
  }

  /**
   * Kept apart from the context group ids so the two request types cannot be mixed up.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The result is judged by asking canWriteSettings again, not by resultCode. If it is granted
    // and a request is still pending, the flow moves on to the storage permission.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermRequest != -1  &&  pendingPermRequestType != -1) {
          checkStoragePermissionAndSet(pendingPermRequest, pendingPermRequestType);
        }
      }
      else {
        pendingPermRequest = -1;
        pendingPermRequestType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasPhone() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A device without a TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, such as
    // a device without telephony, returns false.
    return telephonyManager == null  ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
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
      if (!"com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Whether the service was on our playlist (or had none) is worked out before the field is
      // replaced, since afterwards the comparison would see the new instance.
      if ("com.mivorio.dev396765.app377067.Radio68793.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean playingCurrentPlaylist = audioService != null  &&
            (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSameAs(playlist));

        // Every loaded playlist keeps the current repeat mode and gets the mode from
        // getShuffleMode, whatever the saved file held.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Radio68793_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {

          // The loaded playlist is synced with the service, shown and saved back to the manager.
          // The service gets it only if it was playing our playlist, and a paused state restarts
          // the blink.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithServicePlaylist(playlist);

          refreshAdapter();
          savePlaylist();

          if (playingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          if (audioService != null  &&  isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkRunner != null) {
                blinkRunner.start();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev396765.app377067.Radio68793.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from resources.
        expandPlaylist();
      }
      else if ("com.mivorio.dev396765.app377067.Radio68793.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same as the loaded case but without saving here, since expandPlaylist asked the manager
        // to save after expanding; the refresh animation ends either way.
        boolean playingCurrentPlaylist = audioService != null  &&
            (audioService.getPlaylist() == null  ||  audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Radio68793_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {

          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncWithServicePlaylist(playlist);

          refreshAdapter();

          if (playingCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev396765.app377067.Radio68793.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev396765.app377067.Radio68793.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra is parsed as a PlaylistStatus name, and only ERROR_EXPANDING ends the
        // refresh animation.
        String statusName = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          if (status == PlaylistStatus.ERROR_EXPANDING) {
            stopRefreshAnimation();
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts are ignored unless the service is playing this playlist, so another screen's
      // playback does not change these controls.
      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
        intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        switch (state) {
          // Stopped resets the seek bar and time, shows play, stops blinking and clears the title
          // unless it already shows the no_track text.
          case Stopped:
            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            setPlayingState(false);
            if (blinkRunner != null  &&  currentTimeView != null) {
              blinkRunner.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // Playing refreshes the UI, shows pause and stops blinking; Paused shows play and starts
          // blinking.
          case Playing:
            updatePlaybackUi();
            setPlayingState(true);
            if (blinkRunner != null  &&  currentTimeView != null) {
              blinkRunner.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          case Paused:
            setPlayingState(false);
            if (blinkRunner != null) {
              blinkRunner.start();
            }
            break;

          // Preparing shows the service's now-playing text and resets position displays to zero.
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            setPlayingState(true);
            if (blinkRunner != null  &&  currentTimeView != null) {
              blinkRunner.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTimeText("0:00");
            break;

          default:
            break;
        }

        // The list is redrawn after any state change so row indicators follow playback.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra counts as 0 and is shown as a formatted time.
          int seekPos = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        } else {
          int seekPos = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        }
      }
      else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string. A real text received while stopped is blanked
        // when the title shows something other than no_track, so a stopped player does not show
        // stale track text.
        if (nowPlayingText == null  ||  nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null  &&
            audioService.getState() == AudioService.PlaybackState.Stopped  &&
            statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
        // Service errors replace the title text.
        String message = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * The manager loads the saved playlist file only if it is newer than maxAge milliseconds;
   * onCreate passes 0 while track info is being restored.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent serviceIntent = new Intent("com.mivorio.dev396765.app377067.Radio68793.PlaylistManager.action.LOAD", null, this, Radio68793_PlaylistManager.class);
    serviceIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68793_playlist.json");
    serviceIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(serviceIntent);
  }

  /**
   * Seeds the manager with an empty playlist built like the one in onCreate, then passes the
   * resource array ids so the manager can expand it and save it to the same file. The refresh
   * animation runs until an EXPANDED or ERROR_EXPANDING broadcast arrives.
   */
  private void expandPlaylist() {
    Intent serviceIntent = new Intent("com.mivorio.dev396765.app377067.Radio68793.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio68793_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Radio68793/radio_playlist_13";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio68793_PlaylistManager.setCurrentPlaylist(builder.build());

    serviceIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68793_track_files);
    serviceIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68793_track_titles);
    serviceIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68793_track_descriptions);
    serviceIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68793_track_types);
    serviceIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68793_playlist.json");
    serviceIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(serviceIntent);

    startRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarStartColor, int toolbarEndColor) {
    // A start color of -1 leaves the controls background unchanged; the end color always goes to
    // applyThemeColor.
    if (toolbarStartColor != -1) {
      toolbarColor = toolbarStartColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColor(toolbarEndColor);
  }

  private void applyThemeColor(int toolbarEndColor) {
    // -1 falls back to the toolbar theme's primary color; if no theme is found, the current
    // primaryColor stays.
    if (toolbarEndColor == -1) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        toolbarEndColor = primaryColor;
      }
    }
    else {
      primaryColor = toolbarEndColor;
    }

    accentColor = primaryColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
    }

    // The play, pause and stop icons plus the title and time text all take the primary color.
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }

    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(primaryColor);
    }

    ImageView stop = (ImageView)findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

  }

  private void updatePlaybackUi() {
    // Acts only while the service plays this playlist. The title is set only when the view
    // reference is cleared, and pending progress ticks are removed before one is posted 1000 ms
    // later, so only one tick loop runs.
    if (audioService != null  &&  isPlayingCurrentPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()  &&  currentTimeView != null) {
          currentTimeView.removeCallbacks(progressRunner);
          currentTimeView.postDelayed(progressRunner, 1000);
        }
      }
      else {
        setCurrentTimeText("0:00");
      }

      setPlayingState(audioService.isPlaying());
    }
  }

  private void savePlaylist() {
    Intent serviceIntent = new Intent("com.mivorio.dev396765.app377067.Radio68793.PlaylistManager.action.SAVE", null, this, Radio68793_PlaylistManager.class);
    serviceIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68793_playlist.json");

    // The playlist is handed over before the SAVE intent is sent, so the manager finds it when the
    // intent arrives.
    Radio68793_PlaylistManager.setCurrentPlaylist(playlist);
    startService(serviceIntent);
  }

  private void startRefreshAnimation() {
    boolean refreshed = true;
    // When the menu item exists its action view expands and no deferred start is needed; otherwise
    // progressWhenReady asks onCreateOptionsMenu to start the animation later.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshed = false;
    }
    progressWhenReady = refreshed;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument; back or
   * outside taps go to the cancel listener.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener onClick,
                                 DialogInterface.OnCancelListener onCancel) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(R.string.ok, onClick)
        .setNegativeButton(android.R.string.cancel, onClick)
        .setOnCancelListener(onCancel)
        .create()
        .show();
  }

  private boolean isNewBadHtml(String uri) {
    // False for a null uri or one equal to lastBadHtml.
    return uri != null  &&  !uri.equals(lastBadHtml);
  }

  private SeekBar seekBar;

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  private void setPlayingState(boolean playing) {
    // The pause button is shown only when playing and the service is on this playlist; otherwise
    // play is shown.
    playing = playing && isPlayingCurrentPlaylist();

    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTrackTitle(String text) {
    // statusText is recorded even when the view is missing, so the text is still saved and
    // restored.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
}
