/*
 * Runs a radio station screen that lists a playlist, drives play, pause and stop through a bound
 * AudioService, and offers per-row track info, sharing, ringtone setting and cache actions. The
 * playlist is either built straight from resource arrays or, when expandable, loaded, expanded and
 * saved by Radio80327_PlaylistManager. The manager's results come back as local broadcasts, which
 * replace the playlist and hand it to the service. onStart binds the service and registers three
 * receivers, and onStop undoes both and saves the playlist, so service calls and broadcasts are
 * live only between the two. The playlist, the service reference and the pending track-info lookup
 * are shared state, read and written by the callbacks, receivers and dialogs.
 */
package com.mivorio.dev396765.app377067;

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

/**
 * Listens for clicks on its own control buttons. It is also the item-click and context-menu
 * listener for the AudioListAdapter that refreshPlaylistView creates, so row taps and long presses
 * come back into this class.
 */
public class Radio80327 extends MivorioActivity
                       implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                                  AudioListAdapter.ContextMenuListener {
   /**
    * Station index used for the share fallback text. A value of -1 means none has been chosen yet,
    * and onCreate then takes StationNames' default for this context.
    */
   int themeIndex = -1;

   /**
    * Action code and playlist index waiting on a permission grant: 1 is ringtone, 2 is
    * notification and 3 is alarm. A value of -1 in both means nothing is pending.
    * pendingRingtoneType holds the track index, because onContextItemSelected passes the index in
    * that argument slot.
    */
   private int pendingRequestCode = -1;
   private int pendingRingtoneType = -1;
   /**
    * Read from PodcastPreferences on each start. The service and its intents get the fixed player
    * type 3 wherever this class sets one.
    */
   private PlayerType playerType = PlayerType.STREAM;

   private int toolbarColor;

   /**
    * Playlist file name handed to the manager for load, save and expand, and used for the load
    * intent packed into the cache-and-play request.
    */
   private static final String FILE_PLAYLIST = "Radio80327_playlist.json";
   private static final String FILE_CACHE = "audio_cache.dat";
   private static final String FILE_CACHE_NEW = "Radio80327_cache.dat";
   /**
    * Last text put in the title view. It is saved and restored across recreation, so the title
    * survives a rotation even before the service reconnects.
    */
   private String statusText;

   /**
    * Set in onServiceConnected and cleared in onDestroy. It is null until the first bind
    * completes, so each use checks it first.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;
   private boolean cacheBound;

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   private TrackCacheSyncTask trackCacheTask;

   private Playlist playlist;
   private LoadTask trackInfoFetcher;
   private Toast toast = null;

   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose info lookup is requested or running. onPrepareDialog reads it for dialog 3, and it
    * is saved under GettingTrackInfo so the lookup can resume after recreation.
    */
   AudioItem pendingItem;
   /**
    * Running info lookup task. Cancelling the progress dialog stops it, onDestroy cancels it, and
    * clearTrackInfo or showTrackInfo drop it once a result is in.
    */
   TrackInfoTask trackInfoLoader;
   /**
    * URL whose info page was marked bad. Live streams with this URL skip the remote lookup and
    * show only the item's own text. It is restored from the saved state.
    */
   volatile String lastBadHtml;

   private int primaryColor = -536870913;
   private int accentColor = -536870913;

   /**
    * serviceBound is true while connected. bindingRequested is set as soon as bindService is
    * called, so a second onStart does not bind again and onStop still unbinds before the
    * connection has arrived.
    */
   private boolean serviceBound = false;
   private boolean bindingRequested = false;

   /**
    * True when the resource arrays describe a playlist that the manager must expand. It chooses
    * between the manager route and the direct resource build, and whether onStop and onRestart
    * talk to the manager.
    */
   private boolean playlistExpandable;
   /**
    * Asks for track 0 to play once both the playlist and the service are ready. onCreate resets it
    * to false, and it is cleared once used.
    */
   private boolean autoPlayPending;
   /**
    * These gate both the context menu entries and their actions for ringtone, notification sound,
    * alarm sound and share.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareMenuAllowed = true;
   private boolean retainingInstance;

   private SeekBar progressBar;
   /**
    * Flips on each blink tick to alternate the time text between visible and invisible.
    */
   private boolean blinkVisible = false;
   /**
    * Created along with the activity on the main thread, so the runnables posted to it run there
    * and may touch views.
    */
   private final Handler handler = new Handler();

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh item kept from the options menu so the spinner can be started or stopped later. It is
    * null until the menu exists, and also when the refresh item was removed.
    */
   private MenuItem refreshMenuItem;
   /**
    * Set when the refresh spinner is wanted before the menu exists. onCreateOptionsMenu then
    * starts the spinner.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
    */
   private boolean needRefreshAction;
   private int displayRotation = -1;
   /**
    * True while the info dialog should be up. It is saved, so the dialog state comes back after
    * recreation, and in onCreate it forces a playlist load with max age 0.
    */
   boolean showingTrackInfo;

   private static boolean enabled = true;
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

   /**
    * Track index from the launch intent's AutoPlayTrack extra. It is played once the service
    * connects or the playlist view refreshes, whichever has both pieces ready first. A value of -1
    * means none.
    */
   private int autoPlayTrack = -1;

   private TextView titleText;
   private TextView timeText;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * Keeps the activity and the service's playlist in step on connect. It adopts the service's
    * playlist when the two match, gives the service ours when it has none, then runs any pending
    * auto-play.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         // The binder exposes the service through serviceRef. The cast expects the ServiceBinder
         // that AudioService returns.
         audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
         serviceBound = true;
         isTimeDisplayEnabled();
         // Syncs title, time and buttons now that the service can be queried, since broadcasts
         // sent before binding were missed.
         updatePlaybackState();
         // A paused service on our playlist at connect time gets the same blinking that the Paused
         // broadcast would start.
         if (audioService != null && isServicePlayingThisPlaylist()
             && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         if (playlist != null && audioService != null) {
            Playlist serviceList = audioService.getPlaylist();
            // A non-empty service playlist that is the same as ours replaces our copy, so the list
            // shows the service's index and state. An empty or missing one is given our playlist
            // instead. A different non-empty playlist is left alone.
            if (serviceList != null && serviceList.size() != 0) {
               if (playlist.isSameAs(serviceList)) {
                  playlist = serviceList;
                  audioService.playerType = 3;
                  audioService.setAutoResume(isPlayingThisPlaylistValue());
                  isPlayingThisPlaylistValue();
                  // The adapter must get the adopted list too, or rows would keep drawing from the
                  // replaced copy.
                  AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(serviceList);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoResume(isPlayingThisPlaylistValue());
            }
            isPlayingThisPlaylistValue();

            // Start playback requested from a notification or by auto play.
            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
               // Returning here keeps autoPlayPending from also starting track 0 over the track
               // that was asked for.
               return;
            }
            // Track 0 plays only when no specific track was asked for. The flag is cleared so a
            // later reconnect does not restart playback.
            if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         // Only the flag is cleared. audioService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName componentName, IBinder binder) {
         // Both cache file names are set as soon as the service connects: FILE_CACHE as the cache
         // file and FILE_CACHE_NEW merged into it.
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheBound = true;
         cacheService.setCacheFile(FILE_CACHE);
         cacheService.mergeCacheFile(FILE_CACHE_NEW);
         isPlayingThisPlaylistValue();
      }

      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         cacheBound = false;
         trackInfoFetcher = null;
         isPlayingThisPlaylistValue();
      }
   };

   /**
    * Toggles the time text each time BlinkController runs it, which gives the paused blink.
    * stopBlinking stops it and restores full visibility.
    */
   private BlinkController blinkHolder = new BlinkController(new Runnable() {
      @Override
      public void run() {
         if (timeText != null) {
            timeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Updates the seek bar and time once, then reposts itself every 1000 ms while the service is
    * playing, so the ticking ends by itself when playback stops or pauses. With no seek bar, only
    * the time text is updated, and that view carries the repost.
    */
   private Runnable progressTicker = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (progressBar != null) {
               int pos = audioService.getPosition();
               // -1 means the service has no position, and the time then reads 0:00.
               if (pos != -1) {
                  progressBar.setProgress(pos);
                  setTimeText(TimeFormatter.format(pos));
               }
               else {
                  progressBar.setProgress(pos);
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  progressBar.postDelayed(this, 1000);
               }
            }
            else {
               isTimeDisplayEnabled();
               int pos = audioService.getPosition();
               if (pos != -1) {
                  setTimeText(TimeFormatter.format(pos));
               }
               else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  timeText.postDelayed(this, 1000);
               }
            }
         }
      }
   };

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio80327_activity_title);
   }

   /**
    * Gives radio_event: the text Radio lower-cased to radio, followed by _event.
    */
   private static String analyticsEventName() {
      String eventName = "Radio".toLowerCase() + "_event";
      return eventName;
   }

   private static boolean isPlaybackListEnabled() {
      return false;
   }

   private static boolean isTimeDisplayEnabled() {
      return true;
   }

   private static boolean isNowPlayingTextEnabled() {
      return true;
   }

   private static boolean isPlayingThisPlaylistValue() {
      return false;
   }

   /**
    * Inflates the controls, wires the buttons and list, restores saved state, reads auto-play from
    * a fresh launch intent, starts the playlist load or build, loads the content ad, reads the
    * rotation and applies the theme colors.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio80327_activity_title);

      // The radio controls layout is inflated into the music_controls stub. If inflation yields no
      // view, the stub is hidden.
      ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
      if (musicControls != null) {
         musicControls.setLayoutResource(R.layout.radio_controls);
         musicControls.setInflatedId(View.NO_ID);
         View inflated = musicControls.inflate();
         if (inflated == null) {
            musicControls.setVisibility(View.GONE);
         }
      }

      // Each button is looked up once and then reused. A button missing from the layout is just
      // left unwired.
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
      // The list's own size does not depend on its rows, so row changes do not relayout the
      // RecyclerView itself.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (themeIndex == -1) {
         themeIndex = StationNames.getDefaultIndex(this);
      }

      // True when a track-info lookup was pending at save time. Like showingTrackInfo, it forces a
      // load with max age 0 below.
      boolean startedFromExternalLink;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         // The key keeps the spelling LastBad7Html, which onSaveInstanceState writes as well.
         // Changing one of them without the other would lose the value.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         startedFromExternalLink = pendingItem != null;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         // A missing scroll position defaults to 0, the top of the info dialog.
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTitleText(statusText);
         }

         // These flags bring back the refresh spinner request and the menu state that
         // onCreateOptionsMenu reads.
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         startedFromExternalLink = false;
      }

      Intent intent = getIntent();
      // Auto-play comes only from a fresh launch. After recreation the intent is not read again,
      // so a rotation does not restart a track.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;
      // When the manager is not busy, an expandable playlist is loaded from FILE_PLAYLIST through
      // the manager. A plain one is built here from the resource arrays and shown at once.
      if (!Radio80327_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this,
                                        R.array.Radio80327_track_types, R.array.Radio80327_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int before widening
            // to long. A max age of 0 is passed instead when the info dialog was showing or a
            // lookup was pending.
            long timeOneDay = (1000 * 60 * 60 * 24);
            long maxAge = (showingTrackInfo || startedFromExternalLink) ? 0 : timeOneDay;
            loadPlaylist(maxAge);
         }
         else {
            // Builds with the same path, expand mode, repeat mode and id that expandPlaylist uses,
            // together with the stored shuffle order.
            Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
            b.path = "Radio80327/radio_playlist_24";
            Playlist.PlaylistBuilder resourceBuilder = b.fromResources(this,
                R.array.Radio80327_track_files,
                R.array.Radio80327_track_titles,
                R.array.Radio80327_track_descriptions,
                R.array.Radio80327_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getPlaylistOrder();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            // The class name serves as the playlist id, which the cache-and-play request sends as
            // PLAYLIST_ID.
            resourceBuilder.id = getClass().getName();
            playlist = resourceBuilder.build();
            refreshPlaylistView();
         }
      }
      else {
         // While the manager is already loading, its result arrives later by broadcast. On a fresh
         // start only the expandable flag and menu need are worked out here, and a running
         // expansion shows the spinner.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                                           R.array.Radio80327_track_types, R.array.Radio80327_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Radio80327_PlaylistManager.isExpanding(this)) {
            showRefreshAction();
         }
      }

      // Volume keys act on the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load ad.
      LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, layoutContainer);

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 asks applyToolbarColor to take the primary color from the toolbar theme.
      applyToolbarColor(-1);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, layoutContainer);
   }

   /**
    * Builds the share text for one item. Extra fields go in brackets after the title, in the order
    * album, artist, year; for example, title "Song", artist "Band" and year "2001" give "Song
    * (Band, 2001)". A shareable URL follows after a space. With no title only the URL is used, and
    * with neither an empty string is returned.
    */
   private String describeNowPlaying(AudioItem item) {
      String name = "";
      if (item != null) {
         String title = item.title;
         if (title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            if (hasAlbum || hasArtist || hasYear) {
               title += " (";
               if (hasAlbum) {
                  title += album;
                  if (hasArtist) {
                     title += ", " + artist;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               }
               else if (hasArtist) {
                  title += artist;
                  if (hasYear) {
                     title += ", " + year;
                  }
               }
               else if (hasYear) {
                  title += year;
               }
               title += ")";
            }
            name = title;

            if (item.isRemote()) {
               if (name.length() > 0) {
                  name += " ";
               }
               name += item.uri;
            }
         }
         else {
            String url = item.uri;
            if (url != null && url.length() > 0) {
               name = item.uri;
            }
         }
      }
      // The assembled text is wrapped in the listening_to string. An empty result stays empty, so
      // callers can fall back to the station name.
      name = name.length() > 0 ? getString(R.string.listening_to, name) : "";
      return name;
   }

   /**
    * Binds the service and registers the receivers, which onStop undoes, so broadcasts are handled
    * only while the activity is started.
    */
   @Override
   public void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);

      // The flag pair keeps a second onStart from binding while the first bind is still pending.
      if (!serviceBound && !bindingRequested) {
         bindingRequested = true;
         // The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates
         // the service if it is not running.
         Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this,
                                    AudioService.class);
         intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
         bindService(intent, audioConnection, BIND_AUTO_CREATE);
      }

      // Each receiver is registered once and nulled in onStop, so the null check prevents a double
      // registration across start and stop.
      if (audioServiceReceiver == null) {
         // Player broadcasts covering state, now-playing text, position, track change and errors,
         // all routed to AudioServiceReceiver.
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

      // Playlist manager results for load, failed load, save, expansion and errors, routed to
      // PlaylistManagerReceiver.
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter(
                  "com.mivorio.dev396765.app377067.Radio80327.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev396765.app377067.Radio80327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev396765.app377067.Radio80327.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev396765.app377067.Radio80327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev396765.app377067.Radio80327.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Catches up on playback changes made while stopped, if the service is already connected.
      updatePlaybackState();
   }

   @Override
   public void onStop() {
      super.onStop();

      // An expandable playlist is saved on each stop unless the manager is already writing it, so
      // the next load can read it back.
      if (playlistExpandable && !Radio80327_PlaylistManager.isSaving(this)) {
         savePlaylistToFile();
      }

      if (trackCacheTask != null) {
         trackCacheTask.cancel(true);
         trackCacheTask = null;
      }

      // Unbinding is needed even when only the request was made, because bindService registered
      // the connection at once.
      if (serviceBound || bindingRequested) {
         unbindService(audioConnection);
         serviceBound = false;
         bindingRequested = false;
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
      // The blink and the ticker are stopped so that no posted runnable touches views while the
      // activity is stopped.
      stopBlinking();
      if (timeText != null) {
         timeText.removeCallbacks(progressTicker);
      }

      // These are nulled so they are looked up again on the next start. A null titleText also lets
      // updatePlaybackState rewrite the title.
      titleText = null;
      progressBar = null;

      // Collapses the spinner and clears startProgressWhenReady, so a new menu does not restart it
      // by itself.
      hideRefreshAction();
   }

   @Override
   public void onPause() {
      super.onPause();

      // The first visible row is stored on each pause so restoreListPosition can scroll back to
      // it.
      saveListPosition();
      retainingInstance = false;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   protected void onRestart() {
      super.onRestart();
      if (playlistExpandable) {
         AdManager.reset();
         PlaylistStatus status = Radio80327_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The pending lookup item is stored so the info request can be picked up after recreation.
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read only while the dialog is up. Otherwise no key is written, and
      // onCreate then restores 0.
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

   @Override
   public void onDestroy() {
      // The running lookup is cancelled so its result is not delivered to a destroyed activity.
      if (trackInfoLoader != null) {
         trackInfoLoader.cancel(true);
         trackInfoLoader = null;
      }
      pendingItem = null;

      audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onUserLeaveHint() {}

   /**
    * -1 means no swatch color, so only a real color repaints the controls bar. The primary color
    * is applied either way.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarSwatchColor, int primaryColor) {
      if (toolbarSwatchColor != -1) {
         toolbarColor = toolbarSwatchColor;
         LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControlLayout != null) {
            musicControlLayout.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColor(primaryColor);
   }

   /**
    * With -1, the primary color comes from the toolbar theme attribute, and if that attribute is
    * absent the previous primaryColor stays. The accent starts as the primary and is replaced by
    * the theme's secondary color when a theme exists. The primary then tints play, pause and stop,
    * and colors the title and time text.
    */
   private void applyToolbarColor(int primaryColor) {
      if (primaryColor == -1) {
         int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            this.primaryColor = primaryColor;
         }
      }
      else {
         this.primaryColor = primaryColor;
      }
      accentColor = this.primaryColor;

      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);
      if (imageView != null) {
         // SRC_IN keeps each icon's shape and replaces its color with the primary color.
         imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.primaryColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.primaryColor);
      }

      imageView = (ImageView) findViewById(R.id.stop);
      if (imageView != null) {
         imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   public void onClick(View v) {
      if (v == null) {
         return;
      }

      int controlId = v.getId();
      // Play hands the whole playlist to the service and asks it to start at the playlist's
      // current index, or at 0 when there is no playlist.
      if (controlId == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            startService(intent);
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio80327");
         }
      }
      else if (controlId == R.id.pause) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (controlId == R.id.stop) {
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
      }
      else if (controlId == R.id.next) {
         // When the service holds this playlist, the service advances. Otherwise only the local
         // cursor moves, and the list is redrawn to mark the new row.
         if (isServicePlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (controlId == R.id.prev) {
         // Same split as next: the service steps back if it holds this playlist, otherwise the
         // local cursor does.
         if (isServicePlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            startService(intent);
         }
         else if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else if (controlId == R.id.indicator_shuffle) {
         // Toggles between sequential and shuffled order, with a toast naming the new state.
         if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
                             getString(R.string.audio_shuffle_is_on));
         }
         else {
            setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
                             getString(R.string.audio_shuffle_is_off));
         }
      }
      else if (controlId == R.id.indicator_repeat) {
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null playlist counts as OFF,
         // so the first tap then sets ONE_TRACK.
         switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
            case OFF: {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                             getString(R.string.repeating_current_song));
               break;
            }
            case ONE_TRACK: {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                             getString(R.string.repeating_all_songs));
               break;
            }
            case ALL_TRACKS: {
               setRepeatMode(Playlist.RepeatMode.OFF,
                             getString(R.string.repeat_is_off));
               break;
            }
            default:
               break;
         }
      }
   }

   @Override
   public void onItemClick(int index) {
      // Negative indexes are ignored.
      if (index < 0) {
         return;
      }

      playTrack(index);

      analyticsEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio80327");
   }

   @Override public void onCreateItemContextMenu(ContextMenu menu, int index) {
      // Nothing is added for a missing playlist or an invalid index. The track info entry also
      // needs a real item at that index.
      if (playlist == null || !playlist.isValidIndex(index)) {
         return;
      }

      AudioItem item = playlist.getItem(index);
      if (item != null) {
         menu.setHeaderTitle(item.title);

         menu.add(6, index, 0,
                  R.string.audio_context_menu_track_info);
      }
      else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also needs a device that hasTelephony reports as having a phone type.
      if (ringtoneAllowed && hasTelephony()) {
         menu.add(1, index, 0,
                  R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
         menu.add(2, index, 0,
                  R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
         menu.add(3, index, 0,
                  R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
         menu.add(4, index, 0,
                  R.string.audio_context_menu_share);
      }
   }

   /**
    * Each menu item carries the playlist index as its item id and the action as its group id, as
    * set in onCreateItemContextMenu. An item id of -1 is not a track row and goes to the
    * superclass.
    */
   @Override public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();
      if (index == -1) {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId()) {
         case 6: {
            // Track info
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  // The item is kept in pendingItem because dialog 3's onPrepareDialog reads it to
                  // start the lookup.
                  pendingItem = audioItem;
                  showDialog(3);
               }
            }
            break;
         }
         case 1: {
            // Ringtone, notification and alarm first need permission to write system settings.
            // Without it the user is sent to the settings screen, and onActivityResult resumes the
            // action. The second argument carries the playlist index.
            if (ringtoneAllowed) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(1, index);
               }
               else {
                  requestWriteSettingsPermission(1, index);
               }
            }
            break;
         }
         case 2: {
            if (notificationAllowed) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(2, index);
               }
               else {
                  requestWriteSettingsPermission(2, index);
               }
            }
            break;
         }
         case 3: {
            if (alarmAllowed) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(3, index);
               }
               else {
                  requestWriteSettingsPermission(3, index);
               }
            }
            break;
         }
         case 4: {
            if (shareAllowed) {
               Intent sendIntent = null;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {
                     String name = describeNowPlaying(audioItem);
                     // Sharing falls back to the station name when the item gives no text.
                     if (name.length() == 0) {
                        name = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                     }

                     sendIntent = new Intent();
                     sendIntent.setAction(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, name);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (sendIntent != null) {
                  startActivity(sendIntent);
               }
            }
            break;
         }
         case 11: {
            // Download into the cache and play when done.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               // Only downloadable items that are not live streams can be cached.
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Intent.filterEquals ignores extras. Without a fresh request code from
                  // RequestCodes.next(), a later play intent for another track would reuse the
                  // earlier PendingIntent and its extras, so each PendingIntent gets its own code.
                  int requestCode = RequestCodes.next();
                  Intent playIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, this,
                                                 AudioService.class);
                  playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
                  playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                  if (playlist != null) {
                     playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", playlist.id);
                  }
                  playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
                                      Radio80327_PlaylistManager.getPrefix());
                  String title = audioItem.title;
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
                  }
                  // Packs a PendingIntent that loads FILE_PLAYLIST through the manager into the
                  // play intent.
                  Intent loadIntent = Radio80327_PlaylistManager.createLoadIntent(this, FILE_PLAYLIST);
                  playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
                                      PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                  PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (playPendingIntent != null) {
                     // A bound cache service gets the download with the play PendingIntent to fire
                     // when done. Otherwise the same request goes out as a DOWNLOAD intent with
                     // AUTOPLAY set to true.
                     if (cacheService != null) {
                        cacheService.download(audioItem.uri, false, true, playPendingIntent);
                     }
                     else {
                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                                           null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT",
                                                playPendingIntent);
                        startService(downloadIntent);
                     }
                     analyticsEventName();
                     getActivityTitleForAnalytics();
                     Analytics.logEvent("Radio", "Play", "Radio80327");
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         }
         case 12: {
            // Queue for download.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Queues without autoplay, directly when the cache service is bound, or
                  // otherwise through a DOWNLOAD intent with AUTOPLAY set to false.
                  if (cacheService != null) {
                     cacheService.startDownload(audioItem.uri);
                  }
                  else {
                     Intent downloadIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                     downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }
            break;
         }
         case 13: {
            // Cancelling needs the bound cache service, because there is no intent route for it
            // here.
            if (playlist != null && cacheService != null) {
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  cacheService.cancelDownload(audioItem.uri);
               }
            }
            break;
         }
         // Both ids play the row and log the same event as a row tap.
         case 14:
         case 15: {
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio80327");
            break;
         }
         case 16: {
            // Pause acts only on the row the service is currently on in this playlist, and turns
            // auto-resume off first.
            if (audioService != null && playlist != null) {
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.playerType = 3;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         }
         case 17: {
            // Stop has the same guard as pause: the service must hold this playlist with this row
            // current.
            if (audioService != null && playlist != null) {
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                  audioService.playerType = 3;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         }
         case 18: {
            // Resetting the current row stops playback and zeroes its saved progress in the cache.
            // For any other row only the progress is zeroed, which needs the bound cache service.
            // Either way the list is redrawn.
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
               }
               else if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(index), 0);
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
               AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  // Deletes the cached copy directly when the cache service is bound, otherwise
                  // through a DELETE intent.
                  if (cacheService != null) {
                     cacheService.delete(audioItem.uri);
                  }
                  else {
                     Intent deleteIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE",
                                                      null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                     startService(deleteIntent);
                  }
               }
            }
            break;
         }
         default: {
            return super.onContextItemSelected(item);
         }
      }
      // Every handled group returns true, even when its guard skipped the action.
      return true;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      // When sharing is allowed, the share item always shows as an action with the share icon.
      // Otherwise it is removed.
      if (shareMenuAllowed) {
         MenuItem shareMenuItem = menu.findItem(R.id.share);
         if (shareMenuItem != null) {
            shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareMenuItem != null) {
               shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only when needRefreshAction is set. A spinner requested before
      // the menu existed starts now.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshAction();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      boolean handled = super.onCreateOptionsMenu(inflater, menu, true);
      return handled;
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      boolean handled = super.onPrepareOptionsMenu(menu);
      return handled;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
      case R.id.stop:
         if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
         }
         handled = true;
         break;
      case R.id.refresh:
         // The list position is saved before expanding so the refreshed list can scroll back to
         // it.
         saveListPosition();
         expandPlaylist();

         analyticsEventName();
         getActivityTitleForAnalytics();
         Analytics.logEvent("Radio", "Refresh", "Radio80327");
         Analytics.logDetail("Radio", "Refresh", null);
         handled = true;
         break;
      // This screen always answers with the no-current-track toast.
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.share:
         // Share what you're listening to.
         String name = "";
         // Prefers the service's now-playing text, skipping the no_track placeholder, and adds the
         // item's URI for remote items. Otherwise the playlist's current item is described.
         if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
               name = getString(R.string.listening_to, title);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isRemote()) {
               if (name.length() > 0) {
                  name += " ";
               }
               name += audioItem.uri;
            }
         }
         else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            name = describeNowPlaying(audioItem);
         }
         if (name.length() == 0) {
            // Nothing is playing, so share the station name.
            name = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
         }
         Intent sendIntent = new Intent();
         sendIntent.setAction(Intent.ACTION_SEND);
         sendIntent.setType("text/plain");
         sendIntent.putExtra(Intent.EXTRA_TEXT, name);
         startActivity(sendIntent);
         handled = true;
         break;
      // The shuffle items leave handled false, so the superclass also sees them.
      case R.id.shuffle_mode_off:
         setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
         break;
      case R.id.shuffle_mode_on:
         setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
         break;
      case R.id.repeat_mode_off:
         // With no playlist, the repeat items also go on to the superclass.
         if (playlist == null) {
            break;
         }
         setRepeatMode(Playlist.RepeatMode.OFF, null);
         handled = true;
         break;
      case R.id.repeat_mode_single:
         if (playlist == null) {
            break;
         }
         setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if (playlist == null) {
            break;
         }
         setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
         handled = true;
         break;
      default:
         handled = false;
         break;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;

      switch (id) {
         // Dialog 3 shows while a track info lookup runs.
         case 3: {
            // Waiting for track info.
            ProgressDialog loadingDialog = new ProgressDialog(this);
            dialog = loadingDialog;
            loadingDialog.setMessage(getString(R.string.getting_track_info));
            loadingDialog.setIndeterminate(true);
            // Cancelling stops the lookup and removes the dialog, so the next showDialog(3) builds
            // and prepares a fresh one. With no loader running, cancelling does nothing more.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoLoader != null) {
                     trackInfoLoader.cancel(true);
                     trackInfoLoader = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;
         }
         case 2: {
            // Track info.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            AlertDialog.Builder b = new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
                          .setView(trackInfoView)
               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // Closing with OK or by cancelling clears showingTrackInfo, so the dialog is
                     // not brought back after recreation.
                     showingTrackInfo = false;
                  }
               })
                          .setOnCancelListener(new DialogInterface.OnCancelListener() {
                             @Override
                             public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                             }
                          })
               ;
            dialog = b.create();
            break;
         }
         default: {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      TextView textView;

      switch (id) {
         // Chooses a loader by source. Live streams fetch stream info unless their URL matches
         // lastBadHtml. Assets are read from the APK through a file descriptor. Everything else
         // goes to HtmlInfoTask. Every path ends by closing this dialog.
         case 3: {
            final AudioItem item = pendingItem;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  if (isNewTrackInfoHtml(item.uri)) {
                     pendingItem = item;
                     RemoteTrackInfoTask loader = new RemoteTrackInfoTask(new Radio80327_TrackInfoDownloadListener(this, item));
                     trackInfoLoader = loader;
                     loader.execute(new String[]{ item.uri });
                  }
                  else {
                     // StreamInfo.empty() makes showTrackInfo use only the item's title, with the
                     // stream lines left empty.
                     showTrackInfo(item, StreamInfo.empty());
                  }
               }
               else {
                  pendingItem = item;
                  MetadataListener listener = new Radio80327_TrackInfoMetadataListener(this, item);
                  if (item.isAsset()) {
                     AssetInfoTask loader = new AssetInfoTask(listener);
                     trackInfoLoader = loader;
                     try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // A non-empty playlist folder prefixes the asset path: folder radio and
                        // URI a.mp3 open radio/a.mp3.
                        if (folder != null && !("".equals(folder))) {
                           url = folder + "/" + url;
                        }
                        // openFd throws IOException for a missing asset or one stored compressed
                        // in the package.
                        AssetFileDescriptor afd = getAssets().openFd(url);
                        loader.execute(new AssetFileDescriptor[]{ afd });
                     }
                     catch (IOException e) {
                        e.printStackTrace();
                        // On failure the lookup state is cleared and the error message is posted
                        // through handler.
                        trackInfoLoader = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new Radio80327_TrackInfoErrorRunnable(this, item));
                        }
                     }
                  }
                  else {
                     HtmlInfoTask loader = new HtmlInfoTask(listener);
                     trackInfoLoader = loader;
                     loader.execute(new String[]{ item.uri });
                  }
               }
            }
            else {
               // With no pending item, an error message is posted and the case is logged.
               if (handler != null) {
                  handler.post(new Radio80327_UnableToGetInfoRunnable(this));
               }
               Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
            }
            break;
         }
         case 2: {
            // Fills the info view from the trackInfo fields. Each optional field shows its
            // heading, line and text together when it has text, and hides all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
               textView = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  // An empty or missing title shows the track_has_no_title string.
                  textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                   trackInfoTitle : getString(R.string.track_has_no_title));
               }
               View headingView = trackInfoView.findViewById(R.id.artist_heading);
               View lineView = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               headingView = trackInfoView.findViewById(R.id.album_heading);
               lineView = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               headingView = trackInfoView.findViewById(R.id.year_heading);
               lineView = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.description_heading);
               lineView = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);
                     // The saved offset is applied in a post, so it runs after the new text has
                     // been laid out and there is content to scroll to.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         }
      }
   }

   /**
    * Needs WRITE_EXTERNAL_STORAGE. The pair is stored first so the permission callback or the
    * rationale dialog can finish the action later. requestCode is the action code 1, 2 or 3, and
    * ringtoneType carries the playlist index.
    */
   private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
      pendingRequestCode = requestCode;
      pendingRingtoneType = ringtoneType;
      if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
         // Permission is not granted.
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When Android wants a rationale, the user confirms first. OK requests the permission
            // with the stored code, and Cancel or dismissing clears the pending pair.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                       case DialogInterface.BUTTON_POSITIVE: {
                                          // User accepted the rationale.
                                          ActivityCompat.requestPermissions(Radio80327.this,
                                                                            new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                                            pendingRequestCode);
                                          break;
                                       }
                                       case DialogInterface.BUTTON_NEGATIVE:
                                       default: {
                                          pendingRequestCode = -1;
                                          pendingRingtoneType = -1;
                                          break;
                                       }
                                    }
                                 }
                              },
                              new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface arg0) {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                 }
                              });
         }
         else {
            // Request the permission.
            ActivityCompat.requestPermissions(this,
                                              new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestCode);
         }
      }
      else {
         // With permission held, action codes 1, 2 and 3 become ringtone types 1, 2 and 4, the
         // values ringtoneTypeLabel knows. For example, code 3 sets the track at the stored index
         // as type 4.
         switch (requestCode) {
            case 1: {
               setRingtoneOfType(ringtoneType, 1);
               break;
            }
            case 2: {
               setRingtoneOfType(ringtoneType, 2);
               break;
            }
            case 3: {
               setRingtoneOfType(ringtoneType, 4);
               break;
            }
         }
         // The pending pair is cleared once used, so a later callback cannot repeat the action.
         pendingRequestCode = -1;
         pendingRingtoneType = -1;
      }
   }

   /**
    * Asks before sending the user to the system screen that grants write-settings access to this
    * package. The result returns to onActivityResult with request code 50, where the stored pair
    * resumes the action. Cancel or dismissing clears the pair.
    */
   private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
      pendingRequestCode = requestCode;
      pendingRingtoneType = ringtoneType;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                              switch (which) {
                                 case DialogInterface.BUTTON_POSITIVE: {
                                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                    intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                                    startActivityForResult(intent, 50);
                                    break;
                                 }
                                 case DialogInterface.BUTTON_NEGATIVE:
                                 default: {
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                 }
                              }
                           }
                        },
                        new DialogInterface.OnCancelListener() {
                           @Override
                           public void onCancel(DialogInterface arg0) {
                              pendingRequestCode = -1;
                              pendingRingtoneType = -1;
                           }
                        });
   }

   /**
    * Request codes match action codes, so a grant for code 3 sets the stored index as type 4. The
    * pair is cleared after any result, granted or not, including codes passed to the superclass.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOfType(pendingRingtoneType, 1);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOfType(pendingRingtoneType, 2);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneOfType(pendingRingtoneType, 4);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }
      pendingRequestCode = -1;
      pendingRingtoneType = -1;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // 50 is the code that requestWriteSettingsPermission used. If settings can now be written
      // and an action is pending, setRingtoneWithPermission runs it, and that step still checks
      // the storage permission.
      if (requestCode == 50) {
         // Returned from the write settings screen.
         if (canWriteSettings()) {
            if (pendingRequestCode != -1 &&
                pendingRingtoneType != -1) {
               setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
            }
         }
         else {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, intent);
   }

   private boolean canWriteSettings() {
      // Settings.System.canWrite exists from API 23. Earlier versions have no runtime grant for
      // this, so true is returned.
      if (Build.VERSION.SDK_INT >= 23) {
         return Settings.System.canWrite(this);
      }
      else {
         return true;
      }
   }

   private boolean hasTelephony() {
      boolean hasTelephony = false;
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A device with no TelephonyManager is treated as having telephony. Otherwise any phone type
      // other than PHONE_TYPE_NONE counts.
      if (tm != null) {
         hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
      }
      else {
         hasTelephony = true;
      }
      return hasTelephony;
   }

   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Validates before handing the work to SetRingtoneService: storage must be mounted, the
    * playlist present, the index valid and the item not a live stream, and type 1 needs telephony.
    * Each failure shows a toast instead. itemIndex is the playlist index, and ringtoneType is 1, 2
    * or 4.
    */
   private void setRingtoneOfType(int itemIndex, int ringtoneType) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem audioItem = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  Toast.makeText(this,
                                 getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)),
                                 Toast.LENGTH_LONG).show();
                  return;
               }

               if (!hasTelephony() && ringtoneType == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
               setRingtoneIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", audioItem);
               setRingtoneIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER",
                                          playlist.folder);
               setRingtoneIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE",
                                          ringtoneType);
               startService(setRingtoneIntent);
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
         Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps 1, 2 and 4 to the ringtone, notification sound and alarm sound labels used in toasts.
    * Any other value throws IllegalArgumentException.
    */
   private String ringtoneTypeLabel(int ringtoneType) {
      int resId = 0;
      switch (ringtoneType) {
         case 1: {
            resId = R.string.ringtone;
            break;
         }
         case 2: {
            resId = R.string.notification_sound;
            break;
         }
         case 4: {
            resId = R.string.alarm_sound;
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }
      return getString(resId);
   }

   /**
    * OK and Cancel share one click listener, which tells them apart by which. Dismissing without a
    * button goes to cancelListener.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
      AlertDialog.Builder builder =
                  new AlertDialog.Builder(this)
                                                     .setMessage(message)
                                                     .setPositiveButton(R.string.ok, clickListener)
                                                     .setNegativeButton(android.R.string.cancel, clickListener)
                                                     .setOnCancelListener(cancelListener);
      builder.create().show();
   }

   /**
    * Moves the playlist cursor, then starts the service on that index. The item comes from the
    * adapter, so nothing plays when the list has no adapter or no row at that index. Nothing plays
    * either before the service has connected.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
      if (audioItem != null) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleText makes updatePlaybackState look the view up again and write the
            // new now-playing text.
            titleText = null;

            if (serviceBound) {
               updatePlaybackState();
            }
            else {
               // If the connection is not marked bound, the play intent is used to bind again, and
               // onServiceConnected finishes the update.
               bindingRequested = true;
               bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
         }
      }
   }

   /**
    * Asks the manager to load FILE_PLAYLIST with maxAgeMillis as its max age. The answer comes
    * back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
    * starts an expansion.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent loadIntent = new Intent("com.mivorio.dev396765.app377067.Radio80327.PlaylistManager.action.LOAD",
                                     null, this, Radio80327_PlaylistManager.class);
      loadIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
      loadIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /**
    * The manager reads the playlist set through setCurrentPlaylist, so it must be set before the
    * SAVE intent is sent.
    */
   private void savePlaylistToFile() {
      Intent saveIntent = new Intent("com.mivorio.dev396765.app377067.Radio80327.PlaylistManager.action.SAVE",
                                     null, this, Radio80327_PlaylistManager.class);
      saveIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
      Radio80327_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Most UI updates and every player broadcast are gated on this check: the service exists, we
    * have a playlist, and the service holds the same one.
    */
   private boolean isServicePlayingThisPlaylist() {
      return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
   }

   /**
    * Brings title, time, play and pause buttons and the ticker up to date, but only while the
    * service holds our playlist. The title is written only when titleText is null, which onStop
    * and playTrack arrange.
    */
   private void updatePlaybackState() {
      if (audioService != null) {
         if (isServicePlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
               if (titleText == null) {
                  setTitleText(audioService.getNowPlayingText());
               }

               int pos = audioService.getPosition();
               if (pos != -1) {
                  setTimeText(TimeFormatter.format(pos));
               } else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying() && timeText != null) {
                  // Removing the ticker first keeps a single ticker chain, however often this
                  // runs.
                  timeText.removeCallbacks(progressTicker);
                  timeText.postDelayed(progressTicker, 1000);
               }
            } else {
               setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
         }
      }
   }

   /**
    * Starts a full expansion. The manager gets a template playlist built like the resource one,
    * the four resource arrays, the file name and a request to save afterwards. The spinner shows
    * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.mivorio.dev396765.app377067.Radio80327.PlaylistManager.action.EXPAND",
                                       null, getApplicationContext(), Radio80327_PlaylistManager.class);
      Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
      b.path = "Radio80327/radio_playlist_24";
      b.expandMode = Playlist.ExpandMode.AUTOMATIC;
      b.shuffleMode = getPlaylistOrder();
      b.repeatMode = Playlist.RepeatMode.OFF;
      b.id = getClass().getName();
      Radio80327_PlaylistManager.setCurrentPlaylist(b.build());
      expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID",
                            R.array.Radio80327_track_files);
      expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID",
                            R.array.Radio80327_track_titles);
      expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            R.array.Radio80327_track_descriptions);
      expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            R.array.Radio80327_track_types);
      expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
      expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);

      showRefreshAction();
   }

   /**
    * A stored PLAYLIST_MODE wins. valueOf needs a ShuffleMode constant name, which
    * setPlaylistOrder writes with name(). Without a stored mode, the playlist's order is used,
    * then the service's, then SEQUENTIAL.
    */
   private Playlist.ShuffleMode getPlaylistOrder() {
      String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
      Playlist.ShuffleMode shuffleMode = (storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null);
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Creates the adapter the first time and afterwards just swaps its playlist. It then restores
    * the scroll position and runs any pending auto-play.
    */
   private void refreshPlaylistView() {
      if (recyclerView == null) {
         return;
      }

      int folderItemLayoutId = R.layout.audio_list_row_radio80327;
      if (recyclerView.getAdapter() == null) {
         AudioListAdapter adapter = new AudioListAdapter(this, this, this,
                                                       playlist, folderItemLayoutId);
         recyclerView.setAdapter(adapter);
      }
      else {
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreListPosition();

      // Auto-play needs both a playlist and a service; otherwise the flags wait for
      // onServiceConnected. It starts only when the service is stopped, or paused on another
      // playlist, so this list's playback is not restarted. autoPlayTrack is used once either way.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (!autoPlayPending) {
            // With nothing pending the method ends here, and autoPlayPending stays false.
            return;
         }
         else {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }

   /**
    * Hands a newly loaded playlist to the service without losing its place. If the service holds a
    * different playlist altogether, nothing changes. Otherwise its current index is reused while
    * it still points at the playing item.
    * Otherwise the playing item is looked up in the new list, first as an item and then by URL. An
    * index of -1, or one outside the new list, leaves the new list's index as it is. The service's
    * playback state is copied over whenever the service has a playlist.
    */
   private void setCurrentPlaylistAndRefresh(Playlist newPlaylist) {
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         // A service with no playlist simply receives the new one below.
         if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
            }
            // Carry the service's current track over to the new playlist.
            int index = servicePlaylist.getCurrentIndex();
            // Example: if the service list's index 4 still holds the playing item, 4 carries over.
            // If it holds another item, that item is searched for in the new list, then by URI.
            // Not finding it gives -1, and the new list keeps its own index.
            if (index == -1
                || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null) {
                  index = newPlaylist.indexOf(currentItem);
                  if (index == -1) {
                     index = newPlaylist.indexOfUri(currentItem.uri);
                  }
               }
               else {
                  index = -1;
               }
            }
            if (newPlaylist.isValidIndex(index)) {
               newPlaylist.setCurrentIndex(index);
            }
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * True only with a bound cache service, a non-empty name and that file present in the cache
    * directory.
    */
   private boolean cachedFileExists(String fileName) {
      return cacheService != null && fileName != null && fileName.length() > 0
             && new File(cacheService.getCacheDirectory(), fileName).exists();
   }

   // Brings the cache entries of the playlist in line with the files on disk and the player state.
   final class TrackCacheSyncTask extends AsyncTask<Object, Object, Object> {
      /**
       * Must point at the activity before execute, because every step reads through it.
       */
      Radio80327 radio;

      /**
       * Walks every playlist item, stopping early when cancelled, and returns whether any cache
       * entry changed.
       */
      @Override
      protected Object doInBackground(Object[] params) {
         boolean changed = false;

         if (radio.playlist != null && radio.cacheService != null) {
            // With disk checking off, every cached flag is cleared and every DOWNLOADED entry
            // falls back to NONE, because both file tests require checkFilesOnDisk.
            boolean checkFilesOnDisk = CachePrefs.isCacheEnabled();
            boolean isCachingAllowed = CachePrefs.isAutoDownloadEnabled();
            if (radio.audioService != null) {
               AudioItem currentItem = null;
               // When the service plays another list, no item here can be current.
               // AudioItem.empty() is then used as the current item, and isCurrentItemInThisList
               // keeps the current-item checks false.
               boolean isCurrentItemInThisList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
               if (isCurrentItemInThisList) {
                  currentItem = radio.audioService.getCurrentItem();
               }
               else {
                  currentItem = AudioItem.empty();
               }
               int trackCount = radio.playlist.size();
               for (int i = 0; i < trackCount; i++) {
                  if (isCancelled()) {
                     break;
                  }
                  AudioItem item = radio.playlist.getItem(i);
                  if (item != null) {
                     String key = item.uri;
                     boolean isCurrentItem = item.isSameAs(currentItem);
                     if (radio.cacheService.hasItem(key)) {
                        CacheItem cacheItem = radio.cacheService.getItem(key);
                        if (cacheItem.cached) {
                           if (!(checkFilesOnDisk && radio.cachedFileExists(cacheItem.fileName))) {
                              // The cache record says there is a file, but there is none.
                              radio.cacheService.setFileExists(key, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // A DOWNLOADED entry not flagged as cached gets the flag back if its
                           // file exists. Otherwise it resets to NONE.
                           if (checkFilesOnDisk && radio.cachedFileExists(cacheItem.fileName)) {
                              radio.cacheService.setFileExists(key, true);
                           }
                           else {
                              radio.cacheService.setState(key, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries start downloading when auto-download is on, but only for
                        // downloadable items that are not live streams.
                        if (isCachingAllowed && state == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() && !item.type.isLiveStream()) {
                              radio.cacheService.startDownload(item.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING ||
                                  state == CacheItem.CacheState.STREAMING)
                                 && (!isCurrentItemInThisList || !isCurrentItem)) {
                           // Marked as playing, but it is not the track being played.
                           radio.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // The current item's entry follows the player: STREAMING or PLAYING while
                     // playing, and PAUSED while paused. Any other player state leaves the entry
                     // as it is.
                     if (isCurrentItemInThisList && isCurrentItem) {
                        if (radio.audioService.isPlaying()) {
                           radio.cacheService.setState(key,
                                                (radio.audioService.isStreaming() ?
                                                 CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                           changed = true;
                        }
                        else if (radio.audioService.isPaused()) {
                           radio.cacheService.setState(key, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without the audio service, only the file checks run, and play states are left
               // untouched.
               int trackCount = radio.playlist.size();
               for (int i = 0; i < trackCount; i++) {
                  if (isCancelled()) {
                     break;
                  }
                  AudioItem item = radio.playlist.getItem(i);
                  if (item != null) {
                     String key = item.uri;
                     if (radio.cacheService.hasItem(key)) {
                        CacheItem cacheItem = radio.cacheService.getItem(key);
                        if (cacheItem.cached) {
                           if (!(checkFilesOnDisk && radio.cachedFileExists(cacheItem.fileName))) {
                              radio.cacheService.setFileExists(key, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (checkFilesOnDisk && radio.cachedFileExists(cacheItem.fileName)) {
                              radio.cacheService.setFileExists(key, true);
                           }
                           else {
                              radio.cacheService.setState(key, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         else if (radio.playlist != null) {
            AudioCacheService service = radio.cacheService;
         }
         return changed;
      }

      @Override
      protected void onCancelled() {
      }

      /**
       * The list is redrawn only when an entry changed and the task was not cancelled.
       */
      @Override
      protected void onPostExecute(Object result) {
         if (!isCancelled()) {
            boolean refresh = (Boolean) result;
            if (refresh && radio.recyclerView != null) {
               RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }

   /**
    * The play button shows when not playing and the pause button when playing. Playing counts only
    * while the service holds our playlist. The stop button is not touched.
    */
   private void updatePlayPauseButtons(boolean playing) {
      playing = playing && isServicePlayingThisPlaylist();

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playing) {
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
         if (playing) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * statusText keeps the text even when the view is missing, so it can still be saved and
    * restored.
    */
   private void setTitleText(String s) {
      statusText = s;
      if (titleText == null) {
         titleText = (TextView) findViewById(R.id.track_title);
      }
      if (titleText != null) {
         titleText.setText(s);
      }
   }

   private void setTimeText(String s) {
      if (timeText == null) {
         timeText = (TextView) findViewById(R.id.time_current);
      }
      if (timeText != null) {
         timeText.setText(s);
      }
   }

   /**
    * Zeroes the seek bar, looking it up if needed, and sets the time to 0:00.
    */
   private void resetProgress() {
      if (progressBar == null) {
         progressBar = (SeekBar) findViewById(R.id.seekbar);
      }
      if (progressBar != null) {
         progressBar.setProgress(0);
      }
      setTimeText("0:00");
   }

   private void startBlinking() {
      if (blinkHolder != null) {
         blinkHolder.start();
      }
   }

   /**
    * Visibility is forced back on, since the blink may have left the time hidden. Nothing is
    * stopped if the time view was never found.
    */
   private void stopBlinking() {
      if (blinkHolder != null && timeText != null) {
         blinkHolder.stop();
         timeText.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Expands the refresh action view if the menu item exists. Otherwise startProgressWhenReady
    * asks onCreateOptionsMenu to do it later.
    */
   private void showRefreshAction() {
      boolean deferred = true;
      if (refreshMenuItem != null) {
         deferred = false;
         MenuItemCompat.expandActionView(refreshMenuItem);
      }
      else {
         deferred = true;
      }
      startProgressWhenReady = deferred;
   }

   private void hideRefreshAction() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      startProgressWhenReady = false;
   }

   /**
    * Drops the running lookup, as its result has arrived.
    */
   void clearTrackInfo() {
      trackInfoLoader = null;
      pendingItem = null;
   }

   /**
    * A new info dialog starts scrolled to the top.
    */
   void resetDialogState() {
      trackInfoScrollY = 0;
   }

   /**
    * False for a null URL. True for any URL other than the last bad one, including when none is
    * stored.
    */
   private boolean isNewTrackInfoHtml(String url) {
      return url != null && !url.equals(lastBadHtml);
   }

   /**
    * Called when a lookup ends. The lookup state is cleared at once and the dialog work is posted
    * to handler. That work closes dialog 3, fills the trackInfo fields, empties artist, album and
    * year so their rows hide, resets the scroll and shows dialog 2.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
      trackInfoLoader = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);

               // Compared by identity with StreamInfo.empty(), so only that instance counts as
               // having no info.
               if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                  String lineBreak = java.lang.System.getProperty("line.separator");
                  // With a song title, the dialog title gets two line breaks and then the song.
                  // For example, Station and Tune give Station, a blank line, then Tune.
                  if (streamInfo.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + lineBreak + lineBreak + streamInfo.getSongTitle();
                  }
                  else {
                     trackInfoTitle = item.title;
                  }
                  // Builds five lines: online or offline depending on a non-zero status, then
                  // current and unique listeners, peak, maximum and bitrate, each from its format
                  // string.
                  trackInfoShoutcast = getString((streamInfo.status != 0) ?
                                                 R.string.metadata_status_online :
                                                 R.string.metadata_status_offline)
                                       + lineBreak
                                       + getString(R.string.metadata_current_listeners,
                                                   streamInfo.currentListeners, streamInfo.uniqueListeners)
                                       + lineBreak
                                       + getString(R.string.metadata_peak_listeners,
                                                   streamInfo.peakListeners)
                                       + lineBreak
                                       + getString(R.string.metadata_max_listeners,
                                                   streamInfo.maxListeners)
                                       + lineBreak
                                       + getString(R.string.metadata_bitrate,
                                                   streamInfo.bitrate)
                  ;
               }
               else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);

               Analytics.logDetail("Radio", "Show Track Info",
                                         (isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
            }
         });
      }
   }

   /**
    * Applies the order to our playlist and to the service's, stores its name under PLAYLIST_MODE
    * for getPlaylistOrder, and shows the toast if one is given.
    */
   private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String toastText) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
      }

      // This local shadows the field, so from here on playlist means the service's playlist.
      Playlist playlist = (audioService != null ? audioService.getPlaylist() : null);
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
      }

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so the value is stored before the method returns.
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * Follows the same pattern as setPlaylistOrder, with REPEAT_MODE as the key. The service is
    * told through setRepeatMode.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * One Toast is reused, so quick taps replace its message instead of queuing separate toasts.
    */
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
    * Shared file for the playlist modes. The list position lives in getPreferences instead, a
    * separate file private to this activity.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Scrolls to the stored first row, or to 0 when none is stored.
    */
   private void restoreListPosition() {
      // Restore the list position, if there is one.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int lastFirstListItemIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(lastFirstListItemIndex);
         }
      }
   }

   /**
    * Stores the first fully visible row, or 0 when no row is fully visible, together with the
    * playlist's player state and current index.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisibleItem == RecyclerView.NO_POSITION) {
            // No items.  Just default to position 0.
            firstVisibleItem = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         // Store list position.
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", firstVisibleItem);
               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context c, Intent i) {
         isPlayingThisPlaylistValue();
      }
   }

   /**
    * Turns player broadcasts into UI updates, but only while the service holds our playlist.
    * Broadcasts about any other playlist are dropped.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isServicePlayingThisPlaylist()) {
            // The notification is about a track that isn't from our playlist, so ignore it.
         }
         else if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
            intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
            // valueOf throws if the state extra is missing or is not a PlaybackState name.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
            switch (playbackState) {
               case Stopped: {
                  resetProgress();
                  updatePlayPauseButtons(false);
                  stopBlinking();

                  // On stop, the title is cleared unless it already shows the no_track text.
                  if (statusText != null &&
                      !statusText.equals(getString(R.string.no_track))) {
                     setTitleText("");
                  }
                  break;
               }
               case Preparing: {
                  if (audioService != null) {
                     setTitleText(audioService.getNowPlayingText());
                  }

                  // The pause button shows during preparation, before sound starts.
                  updatePlayPauseButtons(true);
                  stopBlinking();

                  if (progressBar != null) {
                     progressBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
               }
               case Paused: {
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               }
               // Playing restarts the ticker through updatePlaybackState and ends any blink.
               case Playing: {
                  isPlaybackListEnabled();
                  isTimeDisplayEnabled();
                  updatePlaybackState();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               }
               default:
                  break;
            }
            // The list is redrawn after each state change so rows reflect the new state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
            if (progressBar != null) {
               // Without SEEK_POSITION, the position is 0.
               int pos = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
               progressBar.setProgress(pos);
               setTimeText(TimeFormatter.format(pos));
            }
            else {
               isTimeDisplayEnabled();
               int pos = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(pos));
            }
         }
         else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            isNowPlayingTextEnabled();
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the no_track string. While stopped, any other text is replaced
            // by an empty title, unless the title already shows no_track.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track))) {
               nowPlayingText = "";
            }
            setTitleText(nowPlayingText);
         }
         else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
            // The error message replaces the title. A missing message changes nothing.
            if (errorMessage != null) {
               setTitleText(errorMessage);
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Applies the manager's results. A loaded or expanded playlist replaces ours, a failed load
    * starts an expansion, and an expansion error stops the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(final Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev396765.app377067.Radio80327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Checked before replacement: the service counts as playing this list when it has no
            // playlist or holds the same one as ours, and it then gets the new one.
            boolean isPlaying = (audioService != null) &&
                                (audioService.getPlaylist() == null
                                 || audioService.getPlaylist().isSameAs(playlist));
            // A loaded playlist keeps the current repeat mode and takes the stored shuffle order.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

            // The manager passes the playlist through getCurrentPlaylist rather than in the
            // intent.
            Playlist newPlaylist = Radio80327_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               setCurrentPlaylistAndRefresh(playlist);
               refreshPlaylistView();
               savePlaylistToFile();

               if (isPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               isPlaybackListEnabled();
               isTimeDisplayEnabled();
               updatePlaybackState();

               // Same paused-blink check as on connect.
               if (audioService != null && isServicePlayingThisPlaylist()
                   && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
               isPlayingThisPlaylistValue();
            }
         }
         else if ("com.mivorio.dev396765.app377067.Radio80327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                  .equals(action)) {
            // A failed load falls back to expanding from the resources, and that expansion saves
            // its result.
            expandPlaylist();
         }
         else if ("com.mivorio.dev396765.app377067.Radio80327.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                  .equals(action)) {
            // Follows the same steps as a load, but without saving here, since the expand request
            // asked the manager to save. The spinner is hidden whether or not a playlist came
            // back.
            boolean isPlaying = (audioService != null) &&
                                (audioService.getPlaylist() == null
                                 || audioService.getPlaylist().isSameAs(playlist));
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
            Playlist newPlaylist = Radio80327_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               setCurrentPlaylistAndRefresh(playlist);
               refreshPlaylistView();

               if (isPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               isPlayingThisPlaylistValue();
            }
            hideRefreshAction();
         }
         else if ("com.mivorio.dev396765.app377067.Radio80327.PlaylistManager.broadcast.PLAYLIST_SAVED"
                  .equals(action)) {
         }
         else if ("com.mivorio.dev396765.app377067.Radio80327.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // valueOf needs a PlaylistStatus name. Only ERROR_EXPANDING has an effect, which is
               // to hide the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
}
