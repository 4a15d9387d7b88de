/*
 * Runs a radio screen that lists a playlist of tracks, binds to AudioService for playback, and
 * mirrors the service's state in play, pause and stop buttons, a blinking time label and a track
 * title. The playlist is built straight from resource arrays, or, when it is expandable,
 * Radio68787_PlaylistManager loads, expands and saves it as a started service and answers with
 * local broadcasts that PlaylistManagerReceiver applies. Track context menus lead to setting a
 * ringtone, notification or alarm sound, sharing, cache downloads and a track info dialog filled
 * by a background lookup. For the sound actions, pendingRequestCode and pendingItemPosition carry
 * the user's choice across the permission round trips. onStart binds the service and registers the
 * receivers, and onStop undoes both. The info dialog and refresh state survive recreation through
 * the saved instance bundle.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio68787
  extends MivorioActivity
  implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener
{
  private static boolean initialized = true;
  /**
   * Static, so all instances share one checker; isParentReachable asks it with the string
   * "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Background colour taken from onToolbarSwatchReady and painted behind the music controls
   * layout.
   */
  private int swatchColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
   * "StatusText" and compared with the no_track string by the broadcast receiver.
   */
  private String statusText;
  /**
   * Null until audioConnection connects and set back to null in onDestroy, so callers test it
   * before each use.
   */
  private AudioService audioService;
  private Radio68787.AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Filled by cacheConnection; when it is null, the download and delete menu actions send
   * started-service intents to AudioCacheService instead of calling it.
   */
  private AudioCacheService cacheService;
  private Radio68787.SetRingtoneReceiver ringtoneReceiver;
  private Radio68787.PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop so that a running reconciliation does not outlive the visible
   * screen.
   */
  private Radio68787.CacheSyncTask cacheSyncTask;
  /**
   * Inflated by onCreateDialog(2) and read later by onPrepareDialog and onSaveInstanceState to
   * fill and measure the info dialog.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the info dialog; it is saved across recreation, reset to 0 for each new
   * dialog, and reapplied after layout by onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The six trackInfo texts below feed the info dialog; onPrepareDialog hides a whole section
   * (heading, line and text) when its string is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info lookup is running, set before showDialog(3); it is stored as the parcelable
   * "GettingTrackInfo", so a recreated activity knows a lookup was under way.
   */
  AudioItem infoItem;
  /**
   * Running background lookup; cancelling the progress dialog and onDestroy both cancel it and set
   * it to null.
   */
  TrackInfoTask infoTask;
  /**
   * Volatile, so a value written from another thread is seen by the UI thread; isNewHtml treats a
   * uri equal to it as one to skip for remote lookup.
   */
  volatile String lastBadHtml;
  /**
   * When true, the playlist comes from the playlist manager, is saved in onStop and is reloaded or
   * expanded again in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 starts as soon as both the playlist and the service are present; each such
   * attempt clears it.
   */
  private boolean autoPlayPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean configRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item that shows the progress animation; null before the menu exists or when
   * the refresh item was removed.
   */
  private MenuItem refreshItem;
  /**
   * Records that a refresh animation was requested before refreshItem existed, so
   * onCreateOptionsMenu can start it; it is saved in the bundle too.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
   * expandable.
   */
  private boolean refreshNeeded;
  /**
   * True while the info dialog is on screen; both dialog buttons and cancel clear it, so a
   * recreated activity does not reopen a closed dialog.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private LoadTask infoLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * The -1 default is replaced in onCreate by StationNames.getDefaultIndex; share actions pass the
   * value to StationNames.getName when no track text is available.
   */
  int accentColor = -1;
  /**
   * The two pending fields hold -1 when no sound request is outstanding; otherwise they hold the
   * request code (1 to 3) and the list position waiting on a permission result.
   */
  private int pendingRequestCode = -1;
  private int pendingItemPosition = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast is created lazily and reused, so a new message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * Both colours are overwritten by applyTheme, which onCreate calls with -1 to pick them up from
   * the toolbar theme.
   */
  private int toolbarColor = -536870913;
  private int toolbarTintColor = -536870913;
  /**
   * audioBound follows the connection callbacks, while bindRequested is set when bindService is
   * called; onStart binds only when both are false, and onStop unbinds when either is true, so a
   * binding still in flight is released as well.
   */
  private boolean audioBound = false;
  private boolean bindRequested = false;
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * Phase of the blink: when true the next tick shows the time label, when false it hides it.
   */
  private boolean blinkOn = false;
  /**
   * Built with the no-argument constructor while the activity is constructed, so it posts to the
   * main thread; showTrackInfo and the lookup errors use it to touch views from background
   * callbacks.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index taken from the "AutoPlayTrack" extra on a fresh start; it is played once both the
   * service and the playlist are ready, and then reset to -1.
   */
  private int autoPlayIndex = -1;
  /**
   * Connects this screen to AudioService and decides which playlist object the two of them share
   * once the binding is up.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service, which is fetched with get() and may come
      // back null.
      Radio68787.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      Radio68787.this.audioBound = true;
      Radio68787.this.updateFromService();
      // A paused track on this playlist makes the time label blink straight away, without waiting
      // for a state broadcast.
      if (Radio68787.this.audioService != null && Radio68787.this.isPlayingThisPlaylist()
          && Radio68787.this.audioService.getState() == AudioService.PlaybackState.Paused)
      {
        Radio68787.this.startBlinking();
      }
      if (Radio68787.this.playlist != null && Radio68787.this.audioService != null)
      {
        Playlist servicePlaylist = Radio68787.this.audioService.getPlaylist();
        // A service holding a non-empty playlist is adopted only when it is the same playlist; a
        // service holding a different non-empty playlist is left alone, while a null or empty one
        // receives ours.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (Radio68787.this.playlist.isSameAs(servicePlaylist))
          {
            // After this, the activity and the service point at one object, so the current index
            // and player state the service moves are what the list shows.
            Radio68787.this.playlist = servicePlaylist;
            Radio68787.this.audioService.playerType = 3;
            Radio68787.this.audioService.setAutoResume(false);
            AudioListAdapter adapter = (AudioListAdapter) Radio68787.this.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Radio68787.this.audioService.setPlaylist(Radio68787.this.playlist);
          Radio68787.this.audioService.playerType = 3;
          Radio68787.this.audioService.setAutoResume(false);
        }
        // An explicit autoplay index wins over autoPlayPending, and both are cleared, so a track
        // starts once per connection at most.
        if (Radio68787.this.autoPlayIndex >= 0)
        {
          Radio68787.this.playTrack(Radio68787.this.autoPlayIndex);
          Radio68787.this.autoPlayIndex = -1;
          Radio68787.this.autoPlayPending = false;
          return;
        }
        if (Radio68787.this.autoPlayPending)
        {
          Radio68787.this.playTrack(0);
          Radio68787.this.autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Radio68787.this.audioBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Radio68787.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      Radio68787.this.cacheBound = true;
      // Opens the shared cache file, then merges in this screen's own cache file.
      Radio68787.this.cacheService.setCacheFile("audio_cache.dat");
      Radio68787.this.cacheService.mergeCacheFile("Radio68787_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Radio68787.this.cacheBound = false;
      // Dropping infoLoader on disconnect keeps a loader from being used after its cache service
      // is gone.
      Radio68787.this.infoLoader = null;
    }
  };
  // Toggles the current time label on and off while playback is paused
  private BlinkController blinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio68787.this.currentTimeView != null)
      {
        TextView view;
        int visibility;
        // A value of 0 (VISIBLE) shows the label and 4 (INVISIBLE) hides it but keeps its space,
        // so the controls do not shift; the flag is flipped for the next tick.
        if (Radio68787.this.blinkOn)
        {
          view = Radio68787.this.currentTimeView;
          visibility = 0;
        }
        else
        {
          view = Radio68787.this.currentTimeView;
          visibility = 4;
        }
        view.setVisibility(visibility);
        Radio68787.this.blinkOn = !Radio68787.this.blinkOn;
      }
    }
  });
  /**
   * Refreshes the seek bar and time label from the service and posts itself again one second later
   * while the service is playing, so the loop ends on its own once playback stops.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio68787.this.audioService != null)
      {
        if (Radio68787.this.seekBar != null)
        {
          int position = Radio68787.this.audioService.getPosition();
          // A position of -1 means the service has none, so the label shows "0:00".
          if (position != -1)
          {
            Radio68787.this.seekBar.setProgress(position);
            Radio68787.this.setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            Radio68787.this.seekBar.setProgress(position);
            Radio68787.this.setCurrentTime("0:00");
          }
          // The reschedule goes through the seek bar's post queue in this branch and through the
          // time label's queue in the branch without a seek bar.
          if (Radio68787.this.audioService.isPlaying())
          {
            Radio68787.this.seekBar.postDelayed(Radio68787.this.progressUpdater, 1000L);
          }
          return;
        }
        int position = Radio68787.this.audioService.getPosition();
        if (position != -1)
        {
          Radio68787.this.setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          Radio68787.this.setCurrentTime("0:00");
        }
        if (Radio68787.this.audioService.isPlaying())
        {
          Radio68787.this.currentTimeView.postDelayed(Radio68787.this.progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share text for one item: the title, then whichever of artist, album and year are
   * non-empty in brackets, then the uri for remote items, all passed through the listening_to
   * string.
   */
  private String describeTrack(AudioItem item)
  {
    // A null item, or one with neither a title nor a uri, yields listening_to with an empty
    // argument, which share callers compare against to fall back to the station name.
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Examples: title "Song" with artist "A" and year "Y" but no album gives "Song (A, Y)";
        // with only album "L" it gives "Song (L)"; with none of the three it stays "Song".
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear)
            {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // For a remote item the uri follows the title after one space; a local item uses the title
        // alone.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        // With no title, the uri alone stands in when it is non-empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Starts or resumes setting a sound for list position `position`; request codes 1, 2 and 3 map
   * to sound types 1, 2 and 4 for setRingtone.
   */
  private void setAsSound(int requestCode, int position)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemPosition = position;
    // The pending fields are stored before the storage check, so the rationale dialog and
    // onRequestPermissionsResult can finish the request later.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When a rationale is due, the permission is asked for only after the user accepts the
      // explanation dialog.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // -1 is the positive button; the request reuses the stored code so that
            // onRequestPermissionsResult knows which sound type was chosen.
            case -1:
              ActivityCompat.requestPermissions(Radio68787.this,
                  new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio68787.this.pendingRequestCode);
              return;
            default:
              Radio68787.this.pendingRequestCode = -1;
              Radio68787.this.pendingItemPosition = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Radio68787.this.pendingRequestCode = -1;
            Radio68787.this.pendingItemPosition = -1;
          }
        });
        return;
      }
      // Without a rationale the permission is requested at once; the result arrives in
      // onRequestPermissionsResult with the same code.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Permission already held: the sound is set now and the pending state is cleared.
    switch (requestCode)
    {
    case 1:
      setRingtone(position, 1);
      break;
    case 2:
      setRingtone(position, 2);
      break;
    case 3:
      setRingtone(position, 4);
      break;
    default:
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemPosition = -1;
  }

  /**
   * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds as
   * the MAX_AGE_MILLISECS extra; the answer comes back as a broadcast handled by
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68787.PlaylistManager.action.LOAD", null, this,
        Radio68787_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68787_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Ends a lookup and shows its result: infoTask and infoItem are cleared at once, and the dialog
   * work is posted to the main-thread handler so that callers on other threads can use it.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    infoTask = null;
    infoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed rather than dismissed, so the next lookup gets a
          // freshly built one from onCreateDialog.
          Radio68787.this.removeDialog(3);
          Radio68787.this.fillTrackInfo(item, info);
          Radio68787.this.trackInfoScrollY = 0;
          Radio68787.this.showingTrackInfo = true;
          Radio68787.this.showDialog(2);
          Analytics.logDetail("Radio", "Show Track Info",
              Radio68787.this.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Applies a shuffle mode to the activity playlist and to the service's playlist, then stores its
   * name under "PLAYLIST_MODE", where getPlaylistMode reads it first next time.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the mode is on disk before any toast appears.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Same pattern as setPlaylistMode for repeat, except that the service receives the mode through
   * setRepeatMode and not through its playlist; it is stored under "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Fills the info dialog fields for one item from optional stream statistics; the artist, album
   * and year are always set empty here, so those sections stay hidden.
   */
  private void fillTrackInfo(AudioItem item, StreamInfo info)
  {
    String shoutcast;
    // StreamInfo.empty() counts as no information, just like null.
    if (info != null && info != StreamInfo.empty())
    {
      String separator = System.getProperty("line.separator");
      // A non-empty song title goes below the item title after a blank line, for example
      // "Station", "", "Now Song"; an empty song title leaves the item title alone.
      trackInfoTitle = info.getSongTitle().length() > 0
          ? item.title + separator + separator + info.getSongTitle() : item.title;
      // Five lines: online or offline according to whether status is non-zero, current and unique
      // listeners, peak, maximum and bitrate, joined with the platform line separator.
      shoutcast = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
              Integer.valueOf(info.uniqueListeners)))
          .append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
          .append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
          .toString();
    }
    else
    {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
  {
    // The positive and negative buttons share one listener, which tells them apart by `which` (-1
    // for positive); back or an outside tap goes to cancelListener.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when playback is on and the service is on this screen's playlist;
   * otherwise the play button shows, so another screen's playback never looks like ours.
   */
  private void updatePlayButtons(boolean playing)
  {
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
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
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private boolean cachedFileExists(String fileName)
  {
    // False when no cache service is bound or the name is null or empty; otherwise it checks for
    // the file inside the service's cache directory.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getCacheDirectory(), fileName).exists();
  }

  private boolean isNewHtml(String url)
  {
    // False for a null url or for the url stored in lastBadHtml; onPrepareDialog uses this to
    // choose between a remote lookup and empty info.
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Drops the running lookup, as its result has arrived.
   */
  void hideLoadingIndicator()
  {
    infoTask = null;
    infoItem = null;
  }

  /**
   * A new info dialog starts scrolled to the top.
   */
  void resetTrackInfoViews()
  {
    trackInfoScrollY = 0;
  }

  /**
   * Explains and then opens the system screen that grants write-settings access to this package,
   * using request code 50; onActivityResult picks the stored choice up again afterwards.
   */
  private void requestWriteSettings(int requestCode, int position)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemPosition = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1:
          // The screen is started for a result so that onActivityResult runs when the user
          // returns, whether or not access was granted.
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
          Radio68787.this.startActivityForResult(intent, 50);
          return;
        default:
          Radio68787.this.pendingRequestCode = -1;
          Radio68787.this.pendingItemPosition = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Radio68787.this.pendingRequestCode = -1;
        Radio68787.this.pendingItemPosition = -1;
      }
    });
  }

  // Hands a freshly loaded playlist to the service, keeping the track it is currently on
  private void syncServicePlaylist(Playlist loaded)
  {
    if (audioService != null && loaded != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureInitialized();
        // The index repair runs when the service is on this.playlist or on the same playlist as
        // the loaded one. If it matches neither, the method returns and the service keeps its own
        // playlist.
        if (!servicePlaylist.matches((Object) playlist))
        {
          if (!servicePlaylist.isSameAs(loaded))
          {
            return;
          }
        }
        // The service's own index is kept when the item at that index is still the one playing;
        // otherwise the playing item is looked up in the loaded playlist, first as an item and
        // then by uri.
        int index = servicePlaylist.getCurrentIndex();
        // Example: the service is at index 3, but the item it plays now sits at index 5 of the
        // loaded list, so the search finds 5 and the loaded list is moved there.
        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
        {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null)
          {
            index = loaded.indexOf(currentItem);
            if (index == -1)
            {
              index = loaded.indexOfUri(currentItem.uri);
            }
          }
          else
          {
            index = -1;
          }
        }
        // An index of -1 (nothing playing, or not found) leaves the loaded playlist's own index
        // untouched.
        if (loaded.isValidIndex(index))
        {
          loaded.setCurrentIndex(index);
        }
        // The service's player state is copied, so the new object reports the same playing or
        // paused state as before.
        loaded.playerState = audioService.getState();
      }
      // This runs even when the service had no playlist at all, handing it the loaded one.
      audioService.setPlaylist(loaded);
      audioService.playerType = 3;
    }
  }

  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      // The Toast is built once with empty text and then given each message, so back-to-back calls
      // replace the text instead of stacking toasts.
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

  /**
   * Picks the control tint: -1 means read the primary colour of the toolbar theme, and any other
   * value is used as given; it then tints the play, pause and stop icons and colours the title and
   * time texts.
   */
  private void applyTheme(int color)
  {
    // When the colour is -1 and the theme attribute is missing (id 0), toolbarColor keeps its
    // previous value.
    if (color == -1)
    {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        toolbarColor = color;
      }
    }
    else
    {
      toolbarColor = color;
    }
    // The tint colour defaults to the control colour and is replaced by the theme's secondary
    // colour when the theme exists.
    toolbarTintColor = toolbarColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      toolbarTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
    {
      play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
    {
      pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView) findViewById(R.id.track_title);
    if (title != null)
    {
      title.setTextColor(toolbarColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null)
    {
      currentTime.setTextColor(toolbarColor);
    }
    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null)
    {
      stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks run in order: storage mounted, playlist present, valid position, not a live stream,
   * telephony for ringtones. Each failure shows its own long toast; on success
   * the work goes to SetRingtoneService.
   */
  private void setRingtone(int position, int type)
  {
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(position))
        {
          item = playlist.getItem(position);
        }
        else
        {
          item = null;
        }
        if (item != null)
        {
          // Live streams are refused before anything is sent to the service, with a message naming
          // the sound type.
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only the ringtone type (1) needs telephony; notification and alarm sounds go ahead on
          // devices without a phone.
          if (!hasTelephony() && type == 1)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // SetRingtoneService receives the item, the playlist folder and the type; its results
          // come back as broadcasts to SetRingtoneReceiver.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Looks the time label up lazily and silently skips the update while the layout has no such
   * view.
   */
  private void setCurrentTime(String time)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }

  /**
   * Starts a given track through the service, provided the adapter has an item at that index and
   * the service is bound.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      // The activity playlist is moved to the index even when the later checks stop the playback.
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoResume(false);
      // The track goes to the service as the TRACK_INDEX extra of a started-service intent using
      // the service's own play action.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next updateFromService read the new now-playing
      // text, since that method sets the title only when this view is null.
      trackTitleView = null;
      // When not yet bound, the same intent is used to bind, and onServiceConnected then calls
      // updateFromService.
      if (!audioBound)
      {
        bindRequested = true;
        bindService(intent, audioConnection, 1);
        return;
      }
      updateFromService();
    }
  }

  private void setTrackTitle(String title)
  {
    // statusText is stored before the view lookup, so it is saved across recreation even when no
    // title view exists.
    statusText = title;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  /**
   * Turns a sound type into its display name: 1 is the ringtone, 2 the notification sound and 4
   * the alarm sound; any other value throws IllegalArgumentException.
   */
  private String getSoundTypeName(int type)
  {
    int resId;
    if (type != 4)
    {
      switch (type)
      {
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private static String getEventName()
  {
    // Returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
   * afterwards; the refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
   * arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68787.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio68787_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Radio68787/radio_playlist_7";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    // The template playlist travels through the manager's static shared slot, not through the
    // intent, so it has to be set before startService.
    Radio68787_PlaylistManager.setSharedPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio68787_track_files);
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio68787_track_titles);
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio68787_track_descriptions);
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio68787_track_types);
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68787_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Shows the current playlist in the list and then carries out any pending autoplay.
   */
  private void updateList()
  {
    if (recyclerView == null)
    {
      return;
    }
    // The first call creates the adapter with this activity as its listeners; later calls only
    // swap the playlist in, keeping the adapter and its scroll state.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68787));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null)
    {
      if (autoPlayIndex >= 0)
      {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Autoplay runs only when the service is stopped, or paused on another playlist; && binds
        // tighter than ||, so a service paused on this same playlist is left paused.
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
        {
          playTrack(autoPlayIndex);
        }
        // The index is cleared even when nothing was played, so it is tried once only.
        autoPlayIndex = -1;
      }
      else
      {
        // Without a pending autoplay the method returns here, leaving autoPlayPending as it was.
        if (!autoPlayPending)
        {
          return;
        }
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
        {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Finds the shuffle mode: the saved preference first, then the activity playlist, then the
   * service, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    // Enum valueOf throws IllegalArgumentException for a stored name that matches no constant.
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      // getPreferences(0) is the activity's private preference file; a missing "listIndex" scrolls
      // to 0.
      int position = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      // The first fully visible row is saved; -1, which means no row is fully visible, is stored
      // as 0.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
      {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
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

  private void stopBlinking()
  {
    // The label is made visible again because the blinker may have stopped while it was hidden.
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private boolean isPlayingThisPlaylist()
  {
    // True only while the service is bound and its playlist isSameAs this screen's playlist,
    // whatever the playback state.
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Before API 23 there is no runtime grant for writing system settings, so the check passes.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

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
    setCurrentTime("0:00");
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // A phone type of 0 (PHONE_TYPE_NONE) means no telephony; a missing TelephonyManager counts as
    // having it.
    return telephonyManager == null || telephonyManager.getPhoneType() != 0;
  }

  private static boolean isExternalStorageMounted()
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  private void startRefreshAnimation()
  {
    boolean pending;
    // Before the options menu exists there is nothing to animate, so the request is remembered and
    // onCreateOptionsMenu starts it later.
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    progressWhenReady = pending;
  }

  private void stopRefreshAnimation()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  private void startBlinking()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  private void updateFromService()
  {
    // Does nothing unless the service is on this playlist, so another screen's playback never
    // writes over these controls.
    if (audioService != null && isPlayingThisPlaylist())
    {
      if (audioService.hasCurrentTrack())
      {
        // The title is pulled from the service only while no title view is cached, which happens
        // after playTrack or onStop clears it.
        if (trackTitleView == null)
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
        // This starts the one-second progress loop, which ends once the service stops playing.
        if (audioService.isPlaying() && currentTimeView != null)
        {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        setCurrentTime("0:00");
      }
      updatePlayButtons(audioService.isPlaying());
    }
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68787.PlaylistManager.action.SAVE", null, this,
        Radio68787_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68787_playlist.json");
    // The manager reads the playlist from its static shared slot, so the slot is filled before the
    // SAVE intent starts.
    Radio68787_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  @Override
  public final void onItemClick(int position)
  {
    // A negative position, such as a row that no longer has a place in the adapter, is ignored.
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio68787");
  }

  /**
   * Builds a track's context menu: the group id names the action (6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share) and the item id carries the list position for
   * onContextItemSelected.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // The info entry is offered only when the position resolves to a non-null item.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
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
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio68787_activity_title);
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
    // 50 is the request code that requestWriteSettings uses for the system settings screen.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingItemPosition != -1)
        {
          setAsSound(pendingRequestCode, pendingItemPosition);
        }
      }
      else
      {
        // Access was not granted, so the stored choice is dropped.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
      }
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
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // The play button gives the service this playlist and restarts at the playlist's current
          // index, or 0 when there is no playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Radio", "Play", "Radio68787");
          return;
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return;
        }
      }
      else
      {
        if (id == R.id.prev)
        {
          // When the service plays this playlist, previous and next are passed on to it; otherwise
          // only the local cursor moves and the list is redrawn.
          if (isPlayingThisPlaylist())
          {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.next)
        {
          if (isPlayingThisPlaylist())
          {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            return;
          }
          if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
            return;
          }
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        if (id == R.id.indicator_shuffle)
        {
          // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode that getPlaylistMode
          // reports.
          if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
          {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            return;
          }
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          return;
        }
        if (id == R.id.indicator_repeat)
        {
          // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
          // cycle starts from OFF.
          Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          switch (mode)
          {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            return;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
          }
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // An item id of -1 carries no list position, so such items go to the base class.
    if (itemId == -1)
    {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Group 6 opens the progress dialog; its onPrepareDialog starts the lookup for the item stored
    // in infoItem.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          infoItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    case 1:
      if (ringtoneEnabled)
      {
        // With write-settings access the sound is set at once; without it, requestWriteSettings
        // explains and opens the system screen first.
        if (canWriteSettings())
        {
          setAsSound(1, itemId);
          break;
        }
        requestWriteSettings(1, itemId);
      }
      break;
    case 2:
      if (notificationEnabled)
      {
        if (canWriteSettings())
        {
          setAsSound(2, itemId);
          break;
        }
        requestWriteSettings(2, itemId);
      }
      break;
    case 3:
      if (alarmEnabled)
      {
        if (canWriteSettings())
        {
          setAsSound(3, itemId);
          break;
        }
        requestWriteSettings(3, itemId);
      }
      break;
    case 4:
      if (shareEnabled)
      {
        Intent intent = null;
        if (this.playlist != null)
        {
          AudioItem selected = this.playlist.getItem(itemId);
          if (selected != null)
          {
            String text = describeTrack(selected);
            // If describeTrack produced only the empty listening_to text, the station name from
            // StationNames is shared instead.
            String shareText = text.equals(getString(R.string.listening_to, ""))
                ? getString(R.string.listening_to, StationNames.getName(this, this.accentColor)) : text;
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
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
        if (intent != null)
        {
          startActivity(intent);
        }
      }
      break;
    case 11:
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
        {
          // Two separate request codes keep the play and load PendingIntents from matching each
          // other or earlier ones, because a PendingIntent with the same request code and intent
          // would be reused.
          int requestCode = RequestCodes.next();
          Playlist current = this.playlist;
          String title = selected.title;
          Intent playIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, this,
              AudioService.class);
          playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
          if (current != null)
          {
            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", current.id);
          }
          playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
              Radio68787_PlaylistManager.getPrefix());
          if (title != null && !title.isEmpty())
          {
            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
          }
          // The playlist load intent travels inside the play intent as a PendingIntent, so the
          // download can later trigger a playlist load as well as playback.
          Intent loadIntent = Radio68787_PlaylistManager.createLoadIntent(this, "Radio68787_playlist.json");
          playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (service != null)
          {
            // A bound cache service downloads directly; otherwise a started DOWNLOAD intent with
            // AUTOPLAY true carries the same play PendingIntent.
            if (cacheService != null)
            {
              cacheService.download(selected.uri, false, true, service);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", service);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio68787");
            break;
          }
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
      }
      break;
    case 12:
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
        {
          // Group 12 downloads without playing; it is allowed only for downloadable items that are
          // not live streams.
          if (cacheService == null)
          {
            Intent downloadIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", selected.uri);
            downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
            startService(downloadIntent);
            break;
          }
          cacheService.startDownload(selected.uri);
        }
      }
      break;
    case 13:
      // Cancelling a download needs the bound cache service; without it this action does nothing.
      if (this.playlist != null && cacheService != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          cacheService.cancelDownload(selected.uri);
        }
      }
      break;
    case 14:
    case 15:
      playTrack(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Play", "Radio68787");
      break;
    case 16:
      // Pause (16) and stop (17) act only when the chosen row is the current item of the playlist
      // the service is on.
      if (audioService != null && this.playlist != null
          && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
      {
        audioService.playerType = 3;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
    case 17:
      if (audioService != null && this.playlist != null
          && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
      {
        audioService.playerType = 3;
        audioService.setAutoResume(false);
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
    case 18:
      if (audioService != null && this.playlist != null)
      {
        boolean changed = false;
        // Group 18 resets the saved progress of the track to 0, stopping it first when it is the
        // current item being played.
        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        {
          audioService.playerType = 3;
          audioService.setAutoResume(false);
          audioService.stopPlayback();
          if (cacheService != null)
          {
            cacheService.setProgress(this.playlist.getUri(itemId), 0);
          }
          changed = true;
        }
        else if (cacheService != null)
        {
          // When the track is not current, resetting needs the bound cache service; otherwise
          // nothing changes and the list is not redrawn.
          cacheService.setProgress(this.playlist.getUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19:
      // Group 19 deletes the cached file, through the bound service or through a DELETE intent.
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          if (cacheService == null)
          {
            Intent deleteIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", selected.uri);
            startService(deleteIntent);
            break;
          }
          cacheService.delete(selected.uri);
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio68787_activity_title);
    // The controls are inflated from the stub before the button lookups below, so that ids from
    // that layout can be found.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID, so the inflated controls keep the id from their own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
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
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The station index is set before any share action can read it.
    if (accentColor == -1)
    {
      accentColor = StationNames.getDefaultIndex(this);
    }
    boolean gettingTrackInfo;
    // gettingTrackInfo ends up true when the info dialog was showing or a lookup was under way at
    // the time the state was saved.
    if (bundle != null)
    {
      gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = bundle.getString("LastBad7Html");
      infoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (infoItem != null)
      {
        // A saved infoItem means a lookup was interrupted, so the playlist load below uses a
        // maximum age of 0.
        gettingTrackInfo = true;
      }
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      gettingTrackInfo = false;
    }
    Intent intent = getIntent();
    // Autoplay is read only on a fresh start, so a rotation does not start the track again.
    if (intent != null && bundle == null)
    {
      autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // When the manager is already loading, no second load starts, and the broadcast it sends will
    // bring the playlist.
    if (!Radio68787_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio68787_track_types, R.array.Radio68787_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        // Normally the saved playlist may be up to 86,400,000 ms (24 hours) old; while info is
        // showing or being fetched, 0 is passed.
        loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist is built right here from the resource arrays and shown without
        // going through the manager.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68787/radio_playlist_7";
        Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio68787_track_files,
            R.array.Radio68787_track_titles, R.array.Radio68787_track_descriptions, R.array.Radio68787_track_types);
        trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        trackBuilder.shuffleMode = getPlaylistMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        updateList();
      }
    }
    else
    {
      // On recreation the expandability comes from the bundle; only a fresh start computes it
      // again.
      if (bundle == null)
      {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68787_track_types,
            R.array.Radio68787_track_files);
      }
      if (Radio68787_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust playback volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
    // -1 makes applyTheme take the colours from the toolbar theme until onToolbarSwatchReady
    // supplies a swatch.
    applyTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    // Id 2 is the track info dialog; its contents are filled each time by onPrepareDialog.
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
              // Closing by either button or by cancel clears showingTrackInfo, so a recreated
              // activity does not reopen the dialog.
              Radio68787.this.showingTrackInfo = false;
            }
          }).setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
              Radio68787.this.showingTrackInfo = false;
            }
          }).create();
      break;
    // Id 3 is the indeterminate progress dialog shown while a lookup runs.
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling stops the running task and removes the dialog, so the next request builds a
          // new one.
          if (Radio68787.this.infoTask != null)
          {
            Radio68787.this.infoTask.cancel(true);
            Radio68787.this.infoTask = null;
            Radio68787.this.infoItem = null;
            Radio68787.this.removeDialog(3);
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
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share in the toolbar.
    if (showShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable playlists; a pending animation request is
    // carried out now that the item exists.
    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // The lookup is cancelled so it does not deliver results to a destroyed activity.
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    infoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // The scroll position is saved before expanding, so updateList can restore it when the new
    // playlist arrives.
    case R.id.refresh:
      saveListPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Radio", "Refresh", "Radio68787");
      Analytics.logDetail("Radio", "Refresh", null);
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // Share text prefers the service's now-playing text plus the uri of a remote item; otherwise
    // it describes the playlist's current item; with neither, it uses the station name.
    case R.id.share:
      String text = "";
      if (audioService != null && audioService.hasCurrentTrack())
      {
        String nowPlaying = audioService.getNowPlayingText();
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
        {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote())
        {
          if (text.length() > 0)
          {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1)
      {
        text = describeTrack(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 || text.equals(getString(R.string.listening_to, ""))
          ? getString(R.string.listening_to, StationNames.getName(this, accentColor)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    // The shuffle items return false after setting the mode, so the base class also receives them.
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    // The list position is saved on every pause, and restoreListPosition reads it back when the
    // list is filled.
    saveListPosition();
    configRetained = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // For the info dialog, each section's heading, line and text are shown together or hidden
    // together, according to whether its string is empty.
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
              ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text is laid out; scrolling before
            // that could land short of the saved offset.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Radio68787.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // For the progress dialog, the kind of item decides the lookup, and each path ends in
      // showTrackInfo or an error runnable.
      final AudioItem item = infoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A live stream whose uri equals lastBadHtml skips the remote lookup and shows empty
          // stream info right away.
          if (isNewHtml(item.uri))
          {
            infoItem = item;
            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Radio68787_TrackInfoDownloadListener(this, item));
            infoTask = remoteTask;
            remoteTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        infoItem = item;
        MetadataListener fileCallback = new Radio68787_TrackInfoMetadataListener(this, item);
        // An asset is opened from the packaged assets under the playlist folder, for example
        // folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; an empty or null folder uses the
        // uri alone.
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
          infoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = playlist != null ? playlist.folder : null;
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            infoTask = null;
            infoItem = null;
            // When the asset cannot be opened, the lookup state is cleared and the error message
            // is posted to the main thread.
            if (handler != null)
            {
              handler.post(new Radio68787_TrackInfoErrorRunnable(this, item));
            }
            return;
          }
        }
        // Items that are neither live streams nor assets go to HtmlInfoTask with their uri.
        HtmlInfoTask htmlTask = new HtmlInfoTask(fileCallback);
        infoTask = htmlTask;
        htmlTask.execute(new String[] { item.uri });
        return;
      }
      // With no item to look up, an error runnable is posted and the failure is logged.
      if (handler != null)
      {
        handler.post(new Radio68787_UnableToGetInfoRunnable(this));
      }
      Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      // Request codes 1 to 3 match setAsSound; an empty result array, which comes from an
      // interrupted request, sets nothing.
      if (grantResults.length > 0 && grantResults[0] == 0)
      {
        setRingtone(this.pendingItemPosition, 1);
      }
      break;
    case 2:
      if (grantResults.length > 0 && grantResults[0] == 0)
      {
        setRingtone(this.pendingItemPosition, 2);
      }
      break;
    case 3:
      if (grantResults.length > 0 && grantResults[0] == 0)
      {
        setRingtone(this.pendingItemPosition, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending choice is cleared whatever the outcome, so a later result cannot reuse it.
    this.pendingRequestCode = -1;
    this.pendingItemPosition = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.reset();
      // The manager's stored status decides what to do: EXPANDED runs a new expansion, SAVED
      // reloads with a 24-hour maximum age, and other statuses do nothing.
      PlaylistStatus status = Radio68787_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (infoItem != null)
    {
      bundle.putParcelable("GettingTrackInfo", infoItem);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog just before saving, so a rotation reopens it
    // at the same place.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    bundle.putBoolean("NeedRefreshAction", refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // The START intent is used for binding and carries player type 3 as an extra.
    if (!audioBound && !bindRequested)
    {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, 1);
    }
    // Each receiver is registered once per start, through LocalBroadcastManager, so it gets only
    // broadcasts sent inside this app process.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new Radio68787.AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new Radio68787.SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev396765.app377067.Radio68787.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev396765.app377067.Radio68787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev396765.app377067.Radio68787.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev396765.app377067.Radio68787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev396765.app377067.Radio68787.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new Radio68787.PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // If the binding is already up, this refreshes the controls at once instead of waiting for a
    // broadcast.
    updateFromService();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // The expandable playlist is saved unless the manager is busy saving or expanding it.
    if (playlistExpandable && !Radio68787_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding here pairs with the bind in onStart or playTrack, and clears both flags so the
    // next onStart binds again.
    if (audioBound || bindRequested)
    {
      unbindService(audioConnection);
      audioBound = false;
      bindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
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
    // The blinking and the progress updater start again from onServiceConnected after onStart
    // binds.
    stopBlinking();
    if (currentTimeView != null)
    {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    // Dropping the cached views makes the next updateFromService fetch the title again and look up
    // the seek bar afresh.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor)
  {
    // A swatch of -1 means none is available, so the background keeps its current colour; the text
    // colour is still applied.
    if (swatch != -1)
    {
      swatchColor = swatch;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(swatchColor);
      }
    }
    applyTheme(textColor);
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
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
   * one, a failed load leads to an expansion, and an expansion error stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean shareWithService = true;
      if ("com.mivorio.dev396765.app377067.Radio68787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Checked against the old playlist before it is replaced: the service gets the new
        // playlist only when it is bound and holds no playlist or the same one.
        if (Radio68787.this.audioService == null || Radio68787.this.audioService.getPlaylist() != null
            && !Radio68787.this.audioService.getPlaylist().isSameAs(Radio68787.this.playlist))
        {
          shareWithService = false;
        }
        Playlist.RepeatMode repeatMode = Radio68787.this.playlist != null
            ? Radio68787.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio68787.this.getPlaylistMode();
        // The manager hands the playlist over through its static shared slot.
        Playlist loaded = Radio68787_PlaylistManager.getSharedPlaylist();
        if (loaded != null)
        {
          Radio68787.this.playlist = loaded;
          // Repeat is kept from the previous playlist and shuffle comes from getPlaylistMode,
          // whatever the file stored.
          Radio68787.this.playlist.repeatMode = repeatMode;
          Radio68787.this.playlist.shuffleMode = shuffleMode;
          // The order matters: the service's current track is carried into the new object before
          // the list redraws and the playlist is saved.
          Radio68787.this.syncServicePlaylist(Radio68787.this.playlist);
          Radio68787.this.updateList();
          Radio68787.this.savePlaylist();
          if (shareWithService)
          {
            Radio68787.this.audioService.setPlaylist(Radio68787.this.playlist);
            Radio68787.this.audioService.playerType = 3;
          }
          Radio68787.this.updateFromService();
          if (Radio68787.this.audioService != null && Radio68787.this.isPlayingThisPlaylist()
              && Radio68787.this.audioService.getState() == AudioService.PlaybackState.Paused)
          {
            Radio68787.this.startBlinking();
          }
        }
        return;
      }
      // A playlist that could not be loaded is rebuilt from the resource arrays.
      if ("com.mivorio.dev396765.app377067.Radio68787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Radio68787.this.expandPlaylist();
        return;
      }
      // Same as the loaded case, but without saving; the expansion itself was already started with
      // SAVE_AFTER_EXPANDING.
      if ("com.mivorio.dev396765.app377067.Radio68787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (Radio68787.this.audioService == null || Radio68787.this.audioService.getPlaylist() != null
            && !Radio68787.this.audioService.getPlaylist().isSameAs(Radio68787.this.playlist))
        {
          shareWithService = false;
        }
        Playlist.RepeatMode repeatMode = Radio68787.this.playlist != null
            ? Radio68787.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = Radio68787.this.getPlaylistMode();
        Playlist loaded = Radio68787_PlaylistManager.getSharedPlaylist();
        if (loaded != null)
        {
          Radio68787.this.playlist = loaded;
          Radio68787.this.playlist.repeatMode = repeatMode;
          Radio68787.this.playlist.shuffleMode = shuffleMode;
          Radio68787.this.syncServicePlaylist(Radio68787.this.playlist);
          Radio68787.this.updateList();
          if (shareWithService)
          {
            Radio68787.this.audioService.setPlaylist(Radio68787.this.playlist);
            Radio68787.this.audioService.playerType = 3;
          }
        }
        Radio68787.this.stopRefreshAnimation();
        return;
      }
      if (!"com.mivorio.dev396765.app377067.Radio68787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev396765.app377067.Radio68787.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // Enum valueOf throws IllegalArgumentException for an unknown status name.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING:
            Radio68787.this.stopRefreshAnimation();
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
    }
  }

  /**
   * Mirrors AudioService broadcasts in the controls, ignoring every broadcast while the service is
   * not on this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Radio68787.this.isPlayingThisPlaylist())
      {
        return;
      }
      if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
        intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
        // Preparing resets the progress and shows pause; Stopped resets everything and clears a
        // real title; Playing pulls fresh data; Paused shows play and starts the blinking.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        case Preparing:
          if (Radio68787.this.audioService != null)
          {
            Radio68787.this.setTrackTitle(Radio68787.this.audioService.getNowPlayingText());
          }
          Radio68787.this.updatePlayButtons(true);
          Radio68787.this.stopBlinking();
          if (Radio68787.this.seekBar != null)
          {
            Radio68787.this.seekBar.setProgress(0);
          }
          Radio68787.this.setCurrentTime("0:00");
          break;
        case Stopped:
          Radio68787.this.resetProgress();
          Radio68787.this.updatePlayButtons(false);
          Radio68787.this.stopBlinking();
          // The title is cleared only when it holds real text, so the no_track placeholder stays.
          if (Radio68787.this.statusText != null
              && !Radio68787.this.statusText.equals(Radio68787.this.getString(R.string.no_track)))
          {
            Radio68787.this.setTrackTitle("");
          }
          break;
        case Playing:
          Radio68787.this.updateFromService();
          Radio68787.this.updatePlayButtons(true);
          Radio68787.this.stopBlinking();
          break;
        case Paused:
          Radio68787.this.updatePlayButtons(false);
          Radio68787.this.startBlinking();
          break;
        default:
          break;
        }
        // The list is redrawn after each state change so that rows can show the new playback
        // state.
        RecyclerView.Adapter adapter = Radio68787.this.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Radio68787.this.seekBar != null)
        {
          // A missing SEEK_POSITION extra reads as 0, which shows "0:00".
          int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
          Radio68787.this.seekBar.setProgress(position);
          Radio68787.this.setCurrentTime(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
        Radio68787.this.setCurrentTime(TimeFormatter.format(position));
        return;
      }
      if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track placeholder; a non-empty text arriving while the
        // service is stopped and a real title is showing becomes blank.
        if (nowPlaying != null && nowPlaying.length() != 0)
        {
          if (Radio68787.this.audioService != null
              && Radio68787.this.audioService.getState() == AudioService.PlaybackState.Stopped
              && Radio68787.this.statusText != null
              && !Radio68787.this.statusText.equals(Radio68787.this.getString(R.string.no_track)))
          {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = Radio68787.this.getString(R.string.no_track);
        }
        Radio68787.this.setTrackTitle(nowPlaying);
        return;
      }
      // TRACK_CHANGED is accepted by the filter but changes nothing here; ERROR puts its message,
      // when present, in the title.
      if (!"com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
        if (errorMessage != null)
        {
          Radio68787.this.setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Reconciles the cache service's per-track state with the files on disk and the player
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be set before execute, since doInBackground reads the playlist and both services
     * through it.
     */
    Radio68787 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.cacheService != null)
      {
        // The two cache preferences are read once per run and used for every item.
        boolean storageAvailable = CachePrefs.isCacheEnabled();
        boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
        if (activity.audioService != null)
        {
          // samePlaylist decides whether the service's current item belongs to this list at all.
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service is on another playlist, AudioItem.empty() is used so that no item
          // counts as current.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // An item flagged as cached whose file is gone, or whose cache is turned off, is
                // flagged as missing.
                if (cacheItem.cached)
                {
                  if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                  {
                    activity.cacheService.setFileExists(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // An item marked DOWNLOADED but not flagged as cached is flagged when its file
                  // exists and is reset to NONE when it does not.
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.cacheService.setFileExists(uri, true);
                  }
                  else
                  {
                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only when automatic download is on, and only for
                // downloadable items that are not live streams.
                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    activity.cacheService.startDownload(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!samePlaylist || !isCurrent))
                {
                  // A PLAYING or STREAMING mark on any item other than the service's current one
                  // is replaced with STOPPED.
                  activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item takes its state from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; a stopped service leaves the state unchanged.
              if (samePlaylist && isCurrent)
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = activity.cacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused())
                  {
                    continue;
                  }
                  service = activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a bound audio service, only the cached-file flags are reconciled; playback
          // states are left as they are.
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; index < count && !isCancelled(); index++)
          {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached)
                {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                  {
                    continue;
                  }
                  activity.cacheService.setFileExists(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                  {
                    activity.cacheService.setFileExists(uri, true);
                  }
                  else
                  {
                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      // The value is boxed to a Boolean, true when any item's cache state was changed.
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // The list is redrawn only for a run that changed something and was not cancelled, and only
      // while the list view exists.
      if (!isCancelled() && changed && activity.recyclerView != null)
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
