/*
 * Shows a radio station's track list in a RecyclerView and drives playback by sending action
 * intents to a bound AudioService. Local broadcasts from that service keep the play and pause
 * buttons, the track title and the elapsed time in step. The playlist is built straight from
 * string-array resources, or, when it is expandable, a playlist manager service loads, expands and
 * saves it as a JSON file and reports back through PlaylistManagerReceiver. Per-track context menu
 * items cover track info dialogs, setting a ringtone, notification or alarm sound after permission
 * checks, sharing, and cache download, delete and reset. onStart binds the service and registers
 * the receivers and onStop undoes both, so audioService and the receivers are only wired up
 * between those two calls.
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
import android.content.res.Resources;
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

/**
 * Implements the button click listener and the adapter's item-click and context-menu callbacks, so
 * the adapter built in updateTrackList reports row taps and long presses back to this activity.
 */
public class Radio68791 extends MivorioActivity
                        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                                AudioListAdapter.ContextMenuListener {

  private static boolean firstRun = true;
  /**
   * Static, so every instance shares one checker; isParentReachable delegates to it.
   */
  private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

  private LocalBroadcastManager broadcastManager;
  /**
   * -1 means no station chosen yet; onCreate replaces it with StationNames' default index, which
   * share text falls back to when a track has nothing to describe.
   */
  int stationId = -1;
  /**
   * Together with pendingTrackIndex, this records which sound type (1 ringtone, 2 notification, 3
   * alarm) and which track are waiting while a permission prompt or the system settings screen is
   * open; -1 in both means nothing is pending, and every outcome resets them.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Overwritten from PodcastPreferences in each onStart, so this initial value only holds until
   * the first start.
   */
  private PlayerType playerType = PlayerType.STREAM;

  // Components
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * One Toast is kept and its text replaced, so quick successive messages update the shown toast
   * instead of stacking new ones.
   */
  private Toast toast = null;
  private int toolbarColor;
  /**
   * Default tint until applyThemeColor takes a colour from the toolbar theme or from
   * onToolbarSwatchReady; accentColor starts from the same value.
   */
  private int tintColor = 0xdfffffff;
  private int accentColor = tintColor; // may be different if themed toolbar used.
  /**
   * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
   * bindService is called, so onStart does not bind twice while a connection is still pending, and
   * onStop unbinds if either is set.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Set by cacheConnection; cacheService is null until that connection arrives, and every cache
   * action checks it and falls back to intents sent to AudioCacheService.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private Playlist playlist;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private String statusText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  // If any of these three is true, at least one ringtone menu item will appear.
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  // shareEnabled adds a Share item to the track context menu; shareInMenu keeps
  // the Share item in the options menu.
  private boolean shareEnabled = true;
  private boolean shareInMenu = true; // set to false to hide Share option in options menu

  // Uri of the last bad 7.html page.
  volatile String lastBadInfoHtml;

  /**
   * Flipped on each run of the blink runnable, so the time text alternates between visible and
   * invisible while playback is paused.
   */
  private boolean blinkVisible = false;
  /**
   * Created when the activity is constructed, so runnables posted to it (track info results,
   * fallbacks, errors) run on the main thread where dialogs and toasts may be touched.
   */
  private final Handler handler = new Handler();
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled and dropped in onStop so a reconciliation pass does not outlive the visible
   * activity.
   */
  private CacheSyncTask syncTask;
  // Track index to play as soon as the list and the service are available.
  private int autoPlayTrack = -1;
  // If this is true, play from the top of the list once it is available.
  private boolean autoPlayPending;
  /**
   * True when the track-type and file arrays describe a list that has to be expanded by the
   * playlist manager; saved in instance state and checked in onRestart and onStop to decide on
   * reloading and saving.
   */
  private boolean playlistExpandable;
  /**
   * Rotation of the default display at creation time.
   */
  private int displayRotation = -1;
  private boolean retainingInstance;

  /**
   * Remembers that the refresh spinner was asked for before the options menu existed;
   * onCreateOptionsMenu replays showRefreshAction when it finds this set.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set in onCreate when the playlist
   * is expandable.
   */
  private boolean needRefresh;
  /**
   * Null whenever the menu has no refresh item, and showRefreshAction and hideRefreshAction treat
   * null as "not created yet".
   */
  private MenuItem refreshItem;
  /**
   * Cleared when the cache service disconnects.
   */
  private LoadTask cacheTask;
  /**
   * The wrapped runnable only toggles visibility; BlinkController.start and stop are called when
   * playback pauses, resumes, stops or the activity stops, and onStop makes the time visible again
   * so it is not left hidden.
   */
  private BlinkController blinkRunner = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Refresh loop for the elapsed time: each run reads the service position, shows it, and re-posts
   * itself one second later only while the service reports playing, so the loop ends on its own
   * when playback stops. It posts to the seek bar when there is one and otherwise to the time
   * view, and onStop removes it from both.
   */
  private Runnable progressRunner = new Runnable() {
    @Override
    public final void run() {
      // Refresh the elapsed time once a second while playing.
      if (audioService != null) {
        // The two branches differ only in whether a seek bar receives the position and which view
        // schedules the next run.
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has no position to report, shown as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          // Re-posting only while playing keeps a single one-second chain alive; updateProgress
          // removes pending posts before starting a new chain.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        } else { // No seek bar
          // Same position handling as above, without a seek bar.
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(this, 1000);
          }
        }
      }
    }
  };
  // Keeper of the current track info data
  int trackInfoScroll;
  /**
   * These fields hold the text shown by the track info dialog; showTrackInfo or
   * TrackInfoMetadataListener fill them, onPrepareDialog reads them, and onSaveInstanceState and
   * onCreate carry them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while the info dialog should be open; cleared by its OK button or by cancelling it, and
   * used in onCreate to choose the playlist load age.
   */
  boolean showingTrackInfo;
  /**
   * The track whose info is being fetched; set before DLG_PROGRESS is shown, read in
   * onPrepareDialog to start the lookup, and cleared when a result, failure or cancel arrives.
   */
  AudioItem pendingItem;
  /**
   * The running lookup task, cancelled from the progress dialog's cancel listener and from
   * onDestroy.
   */
  TrackInfoTask infoTask;
  /**
   * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState, so it
   * is null until the info dialog has been created.
   */
  private View trackInfoView;

  /**
   * Builds share text as title, then the non-empty album, artist and year in brackets, then the
   * uri. For example, title "Song", album "A", no artist, year "1999" and uri "u" give "Song (A,
   * 1999) u". With no title the uri alone is used. A non-empty value is wrapped in the
   * listening_to string; otherwise an empty string is returned.
   */
  private String describeTrack(AudioItem track) {
    // Stays empty when the track is null or has neither a title nor a uri, which makes the method
    // return an empty string rather than a listening_to sentence.
    String trackInfo = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String album = track.album;
        String artist = track.artist;
        String year = track.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The bracket holds only the non-empty parts joined by ", ", e.g. album "A" and artist "B"
        // with no year give " (A, B)"; with none of the three no bracket is added.
        if (hasAlbum || hasArtist || hasYear) {
          String extra = " (";
          if (hasAlbum) {
            extra += album;
            if (hasArtist) {
              extra += ", " + artist;
            }
            if (hasYear) {
              extra += ", " + year;
            }
          } else if (hasArtist) {
            extra += artist;
            if (hasYear) {
              extra += ", " + year;
            }
          } else if (hasYear) {
            extra += year;
          }
          extra += ")";
          title += extra;
        }
        // The uri is appended only for remote tracks, so a local track with title "Song" and year
        // "1999" yields just "Song (1999)".
        if (track.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += track.uri;
        }
        trackInfo = title;
      } else {
        // With no title the uri is used whether or not the track is remote.
        String uri = track.uri;
        if (uri != null && uri.length() > 0) {
          trackInfo = track.uri;
        }
      }
    }
    // The caller treats an empty result as "nothing to describe" and substitutes the station name.
    return trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
  }
  /**
   * Second step of setting a sound: the code and index are stored first, because the grant answer
   * comes back later in onRequestPermissionsResult and only the stored index tells it which track
   * to use. When write-storage permission is missing it either explains first through
   * showChoiceDialog (when the system says a rationale should be shown) or requests directly; when
   * already granted it starts the ringtone service at once and clears the pending state.
   */
  private void ensureStorageThenSetRingtone(final int requestCode, final int index) {
    permissionRequestCode = requestCode;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showChoiceDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        // Uses the stored permissionRequestCode, which equals requestCode unless
                        // another request replaced it while the dialog was open.
                        ActivityCompat.requestPermissions(Radio68791.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                permissionRequestCode);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        // Declining or any other button clears the pending request, so a later
                        // settings or permission result cannot act on this track.
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                }, new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface d) {
                    // Cancelling with the back key or an outside touch clears the pending request
                    // the same way as the negative button.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                  }
                });
      } else {
        // The request code passed here is the sound type code, and onRequestPermissionsResult maps
        // it back to the RingtoneManager type.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
      }
    } else {
      // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other code
      // sets nothing.
      switch (requestCode) {
      case 1:
        startRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        startRingtoneService(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
   * accepted age in milliseconds; the outcome comes back through the PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcasts that PlaylistManagerReceiver handles, and a not-loaded answer
   * leads to expandPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    final Intent intent = new Intent(
            "com.mivorio.dev396765.app377067.Radio68791.PlaylistManager.action.LOAD",
            null,
            this, Radio68791_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
            "Radio68791_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
    startService(intent);
  }
  /**
   * Entry point for a finished info lookup, which may be called off the main thread; the dialog
   * work is posted to the handler. Clearing infoTask and pendingItem first marks the lookup as
   * done, so cancel and destroy paths no longer touch it.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed before the info dialog is shown, so the two never
          // appear together.
          removeDialog(DLG_PROGRESS);
          String useTitle = "";
          String useShoutcast = "";
          String useArtist = "";
          String useYear = "";
          String useAlbum = "";
          String useDescription = item.description;
          // No info, or the shared empty StreamInfo, shows just the item title with blank stream
          // statistics.
          if (info == null || info == StreamInfo.empty()) {
            useTitle = item.title;
          } else {
            String nl = System.getProperty("line.separator");
            // With a song title the dialog title is the item title, a blank line and the song,
            // e.g. "Station" and "Song" give "Station", then an empty line, then "Song"; an empty
            // song title leaves the item title alone.
            useTitle = item.title + (info.getSongTitle().length() > 0
                    ? nl + nl + info.getSongTitle() : "");
            // Any nonzero status value is shown as online.
            useShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + nl
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + nl
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + nl
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + nl
                    + getString(R.string.metadata_bitrate, info.bitrate);
          }
          // Artist, album and year are always blank on this path; only title, stream block and
          // description carry content.
          trackInfoTitle = useTitle;
          trackInfoShoutcast = useShoutcast;
          trackInfoArtist = useArtist;
          trackInfoAlbum = useAlbum;
          trackInfoYear = useYear;
          trackInfoDescription = useDescription;
          trackInfoScroll = 0;
          showingTrackInfo = true;
          showDialog(DLG_SONG_INFO);
          // The detail label depends on whether the uri differs from the last recorded bad page.
          Analytics.logDetail("Radio", "Show Track Info",
                  isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }
  /**
   * The mode is set on both the activity's list and the service's list, since they can be
   * different objects, then saved so getPlaybackMode reads it back on the next launch; commit
   * writes synchronously before returning.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode mode, final String showMessage) {
    Playlist list = playlist;
    if (list != null) {
      list.shuffleMode = mode;
    }
    // A null service or a service without a list is skipped.
    list = audioService != null? audioService.getPlaylist() : null;
    if (list != null) {
      list.shuffleMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    // The options menu passes null, so only the shuffle indicator button shows a toast.
    if (showMessage != null && showMessage.length() > 0) {
      showToast(showMessage);
    }
  }
  /**
   * Same steps as setPlaylistMode, except the service receives the mode through setRepeatMode
   * rather than a field write.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String showMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_KEY_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }
    if (showMessage != null && showMessage.length() > 0) {
      showToast(showMessage);
    }
  }
  /**
   * Both buttons share one listener, which tells them apart by the which argument; dismissing
   * without a button reaches only the cancel listener.
   */
  private void showChoiceDialog(String message,
                                DialogInterface.OnClickListener listener,
                                DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.ok, listener)
                                    .setNegativeButton(android.R.string.cancel, listener)
                                    .setOnCancelListener(cancelListener)
                                    .create().show();
  }
  /**
   * Pause is shown only when something plays and the service's list is this activity's list; in
   * every other case the play button shows, so playback from another screen never shows a pause
   * button here.
   */
  private void updatePlayControls(boolean playing) {
    boolean isMine = playing && isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isMine) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isMine) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Check whether the provided uri gives a page that we have not seen and already
  // attempted to parse unsuccessfully.
  private boolean isNewBadHtml(String uri) {
    // A null uri is never new; while no bad page is recorded (null), any non-null uri counts as
    // new.
    return uri != null && !uri.equals(lastBadInfoHtml);
  }

  /**
   * Drops the running lookup, as its result has arrived.
   */
  void resetTrackInfo() {
    infoTask = null;
    pendingItem = null;
  }

  /**
   * A new info dialog starts scrolled to the top.
   */
  void prepareTrackInfo() {
    trackInfoScroll = 0;
  }

  // True if the cache service knows a file for this uri and it exists on disk.
  private boolean isCacheFilePresent(String uri) {
    return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getLocalPath(uri)).exists();
  }
  /**
   * First step of setting a sound on devices where system settings are not yet writable: after
   * confirmation the system write-settings screen opens for this package, and its return lands in
   * onActivityResult under REQUEST_CODE_CHANGE_SETTINGS, which continues with
   * ensureStorageThenSetRingtone from the stored code and index.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int index) {
    permissionRequestCode = requestCode;
    pendingTrackIndex = index;
    showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    final Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    writeIntent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                    // Started for a result so onActivityResult can recheck canWriteSettings once
                    // the user returns.
                    startActivityForResult(writeIntent, REQUEST_CODE_CHANGE_SETTINGS);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    // Declining clears the pending request so a later return from settings does
                    // nothing.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface d) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
  }
  /**
   * Null or empty messages are ignored; the toast is created once with empty text and its text
   * replaced on each call.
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
  /**
   * Passing -1 means "take the tint from the toolbar theme": the theme's primary colour becomes
   * tintColor, and with no toolbar theme the previous tintColor is kept. accentColor is the
   * theme's secondary colour with tintColor as fallback. The tint is then applied to the play,
   * pause and stop buttons, the track title and the time text.
   */
  private void applyThemeColor(int newColor) {
    if (newColor == -1) {
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        newColor = tintColor;
      }
    } else {
      // Any value other than -1 is used directly, as onToolbarSwatchReady does with its foreground
      // colour.
      tintColor = newColor;
    }
    accentColor = tintColor;
    // The same toolbar theme attribute is read again for the accent, so without a toolbar theme
    // accentColor simply equals tintColor.
    int useAccentTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (useAccentTheme != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, useAccentTheme), tintColor);
    }
    // Tint the playback control buttons
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    // Colorize the track title
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    // Colorize the time text
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(tintColor);
    }
    // Colorize the stop button if we have one.
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Each added item stores the track index as its item id and the action as its group id;
   * onContextItemSelected reads both back.
   */
  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
    // An invalid index or missing playlist produces an empty menu with no header.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Track info is offered only when the row has an item; a null item still gets the sound
        // and share entries under a generic header.
        menu.add(MENU_GROUP_TRACK_INFO,
                index, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in startRingtoneService.
      if (ringtoneEnabled && isPhoneAvailable()) {
        menu.add(MENU_GROUP_RINGTONE,
                index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(MENU_GROUP_NOTIFICATION,
                index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(MENU_GROUP_ALARM,
                index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(MENU_GROUP_SHARE,
                index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Validates in this order: external storage mounted, a playlist, a valid item, not a live
   * stream, and for ringtones a phone; the first failure shows a long toast and returns. Otherwise
   * the item, the playlist folder and the RingtoneManager type go to SetRingtoneService, whose
   * answers arrive at SetRingtoneReceiver.
   */
  private void startRingtoneService(int index, int type) {
    // getRingtoneTypeLabel throws for any type other than alarm, notification or ringtone, so only
    // those three may reach the messages here.
    if (!isExternalStorageMounted()) {
      Toast
              .makeText(this,
                      getString(R.string.unable_to_set_no_external_storage,
                              getRingtoneTypeLabel(type)), Toast.LENGTH_LONG)
              .show();
      return;
    }
    if (playlist == null) {
      Toast
              .makeText(this,
                      R.string.error_no_playlist, Toast.LENGTH_LONG)
              .show();
      return;
    }
    AudioItem item = playlist.isValidIndex(index)? playlist.getItem(index) : null;
    if (item == null) {
      Toast
              .makeText(this,
                      R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
              .show();
      return;
    }
    // Live streams have no file to copy, so they are refused for every sound type.
    if (item.type.isLiveStream()) {
      Toast
              .makeText(this,
                      getString(R.string.unable_to_set_live_stream,
                              getRingtoneTypeLabel(type)), Toast.LENGTH_LONG)
              .show();
      return;
    }
    // Notification and alarm sounds are allowed without telephony; only the ringtone type needs a
    // phone.
    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast
              .makeText(this,
                      R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
              .show();
      return;
    }
    final Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev396765.app377067"
            + ".SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev396765.app377067"
            + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev396765.app377067"
            + ".SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }
  /**
   * The view is looked up lazily and cached; onStop keeps this reference, unlike the title and
   * seek bar.
   */
  private void setTimeText(String timeString) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }
  /**
   * Plays a track by index: the local cursor moves first, and the service is told to play only
   * when the adapter has an item there and a service reference exists. The playlist is handed to
   * the service before the play intent so the index refers to this list.
   */
  private void playTrack(final int index) {
    if (playlist != null) {
      // The cursor moves even if the service is missing, so the list still highlights the chosen
      // row.
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      // Player type 3 is the same value used in every play, pause and start intent sent from this
      // activity.
      audioService.playerType = 3;
      audioService.setAutoResume(false);
      final Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev396765.app377067"
              + ".extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes updateProgress refetch the now-playing text, since it
      // only sets the title when this reference is null.
      trackTitleView = null;
      // Without a live binding the progress update is left to onServiceConnected, which calls
      // updateProgress once the bind completes.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateProgress();
    }
  }
  /**
   * statusText keeps the last title so onSaveInstanceState can restore it and the receiver can
   * compare it with the no_track placeholder.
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
   * Maps a RingtoneManager type to its label string for error toasts.
   */
  private String getRingtoneTypeLabel(int type) {
    int id = 0;
    switch (type) {
    // Any type outside the three cases throws IllegalArgumentException before a string id is
    // chosen.
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    case RingtoneManager.TYPE_ALARM:
      id = R.string.alarm_sound;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      id = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_RINGTONE:
      id = R.string.ringtone;
      break;
    }
    return getString(id);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    final Resources resources = getResources();
    return resources.getString(R.string.Radio68791_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Reachability is delegated to the shared static checker.
   */
  @Override
  protected boolean isParentReachable() {
    return parentResolver.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Always yields "radio_event".
   */
  private static String getEventKey() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds a template playlist with the same path, id and modes as onCreate, publishes it through
   * the manager's static current playlist, then asks the manager to expand it from the four
   * resource arrays and save the result to the JSON file. The refresh spinner runs until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent(
            "com.mivorio.dev396765.app377067.Radio68791.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio68791_PlaylistManager.class);
    // The expand mode is AUTOMATIC and repeat OFF, while shuffle follows the saved preference
    // through getPlaybackMode.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Radio68791" + "/" + "radio_playlist_11";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaybackMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    // The class name acts as the playlist id, the same id the resource-built list in onCreate
    // uses.
    builder.id = this.getClass().getName();
    Radio68791_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio68791_track_files);
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio68791_track_titles);
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio68791_track_descriptions);
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio68791_track_types);
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
            "Radio68791_playlist.json");
    // Saving after expansion lets a later launch load the file instead of expanding again.
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
    startService(intent);
    showRefreshAction();
  }
  /**
   * Shows the current playlist, creating the adapter the first time and swapping the list
   * afterwards, then restores the scroll position. If the service is bound it also runs any
   * pending auto-play: a specific autoPlayTrack wins over autoPlayPending (play from the top).
   * Without a service both flags stay set for onServiceConnected.
   */
  private void updateTrackList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
              R.layout.audio_list_row_radio68791)
      );
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Scroll is restored after the list is set, so the saved index refers to the list being shown.
    restoreListScroll();
    if (playlist != null && audioService != null) {
      // Allow for auto-play
      if (autoPlayTrack >= 0) {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        // Don't change anything if currently playing or paused on same playlist.
        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
          // The condition reads "stopped, or paused on a different list", because && binds before
          // ||; a service paused on this same list keeps its paused track.
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        // Same guard as above, starting from index 0.
        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrack(0);
        }
      } else {
        // Neither auto-play flag set: autoPlayPending is not touched.
        return;
      }
      // Reached only after one of the auto-play branches, whether or not it played.
      autoPlayPending = false;
    }
  }

  /**
   * A named preferences file shared by every activity that uses the same name, unlike
   * getPreferences, which is private to this activity and holds the scroll position.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences(PREF_FILE_KEY, MODE_PRIVATE);
  }

  /**
   * Resolution order: the saved preference, then the current playlist's mode, then the service's
   * mode, and SEQUENTIAL when none of these exist.
   */
  private Playlist.ShuffleMode getPlaybackMode() {
    String savedMode = getAudioPreferences().getString(PREF_KEY_PLAYLIST_MODE, null);
    // Enum.valueOf throws IllegalArgumentException if the saved string names no ShuffleMode
    // constant.
    Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
   * Reads the activity-private scroll index saved by saveListScroll, 0 when none was saved.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int index = prefs.getInt(PREF_KEY_CURRENT_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveListScroll() {
    if (layoutManager != null) {
      // Uses the first fully visible row; when none is fully visible (NO_POSITION) 0 is stored.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PREF_KEY_CURRENT_INDEX, index);
          if (playlist != null) {
            // The player state name and current index are stored in the same commit as the scroll
            // index.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * "Active" means the service is playing from a list that isSameAs this activity's list; play
   * controls, receivers and prev/next use it to decide whether the service or the local cursor is
   * in charge.
   */
  private boolean isPlaylistActive() {
    return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before API 23 (Marshmallow) apps need no runtime grant to write system settings, so the check
   * only runs from that level on.
   */
  private boolean canWriteSettings() {
    boolean can = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      can = Settings.System.canWrite(this);
    }
    return can;
  }

  /**
   * A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE rules one
   * out.
   */
  private boolean isPhoneAvailable() {
    final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Only the exact MEDIA_MOUNTED state counts; read-only and other states return false.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * With the menu item present the spinner expands at once and the flag clears; otherwise the flag
   * is set so onCreateOptionsMenu expands it later.
   */
  private void showRefreshAction() {
    boolean started = true;
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      started = false;
    }
    progressWhenReady = started;
  }

  /**
   * Clearing the flag stops a later menu creation from reopening the spinner.
   */
  private void hideRefreshAction() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }
  /**
   * Refreshes title, elapsed time, progress loop and controls, but only when the service is
   * playing from this activity's list. Before the service has a track the time shows 0:00 and only
   * the buttons update.
   */
  private void updateProgress() {
    if (audioService != null && isPlaylistActive()) {
      final boolean ready = audioService.hasCurrentTrack();
      if (ready) {
        String titleToShow;

        // The title is fetched only when the cached view is null, which playTrack and onStop
        // arrange, so broadcast-driven titles are not overwritten on every call.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        titleToShow = position != -1 ? TimeFormatter.format(position) : "0:00";
        setTimeText(titleToShow);

        // Earlier posts are removed before a new one so at most one progressRunner chain ticks.
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(progressRunner);
          currentTimeView.postDelayed(progressRunner, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      // Runs in both branches, so controls follow the service even before a track is ready.
      updatePlayControls(audioService.isPlaying());
    }
  }

  /**
   * Hands the current list to the manager's static slot and asks it to write the JSON file; the
   * SAVED broadcast needs no action here.
   */
  private void savePlaylist() {
    final Intent intent = new Intent(
            "com.mivorio.dev396765.app377067.Radio68791.PlaylistManager.action.SAVE",
            null, this, Radio68791_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
            "Radio68791" + "_playlist.json");
    // The manager reads the list from this static slot, so it must be set before the SAVE intent
    // is sent.
    Radio68791_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hand the given playlist to the service, keeping its current track and state
  // when it replaces the list the service already has.
  private void syncServicePlaylist(Playlist newList) {
    if (audioService != null && newList != null) {
      // If the service has no list yet, the new list is handed over as it is.
      Playlist oldList = audioService.getPlaylist();
      if (oldList != null) {
        Playlist.ensureInitialized();
        // Callers in PlaylistManagerReceiver assign the new list to the playlist field before
        // calling, so both checks compare the service's list with the new list; if neither
        // matches, the service keeps its own list untouched.
        if (!oldList.matches((Object) playlist)) {
          if (!oldList.isSameAs(newList)) {
            return;
          }
        }
        // The old index is kept only if it still points at the service's current item; otherwise
        // that item is searched in the new list, first as an item and then by uri, e.g. a service
        // playing X at old index 2 with X at position 5 in the new list gives index 5.
        int index = oldList.getCurrentIndex();
        if (index == -1 || !AudioItem.areSame(oldList.getItem(index),
                audioService.getCurrentItem())) {
          AudioItem oldItem = audioService.getCurrentItem();
          if (oldItem != null) {
            index = newList.indexOf(oldItem);
            if (index == -1) {
              index = newList.indexOfUri(oldItem.uri);
            }
          } else {
            index = -1;
          }
        }
        // An index of -1 or past the end leaves the new list's own cursor alone.
        if (newList.isValidIndex(index)) {
          newList.setCurrentIndex(index);
        }
        // The player state is copied so rows show the right playing or paused indicator.
        newList.playerState = audioService.getState();
      }
      audioService.setPlaylist(newList);
      audioService.playerType = 3;
    }
  }

  @Override
  public final void onItemClick(int index) {
    // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    String eventKey = getEventKey();
    String title = getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio68791");
  }

  /**
   * Connection callbacks for AudioService; the binder is cast to ServiceBinder and the service is
   * read from its serviceRef.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {
      // Connection established.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
      // Both flags are true from here until onStop or a disconnect clears serviceBound.
      serviceBound = true;
      updateProgress();
      // A service already paused on this list starts the time blinking, matching the Paused
      // broadcast case.
      if (audioService != null && isPlaylistActive() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkRunner != null) {
          blinkRunner.start();
        }
      }
      // If the service has no list, it gets this one; if it holds an equivalent list, that
      // instance is adopted here so both sides share one object and cursor; a different non-empty
      // list is left alone.
      if (playlist != null && audioService != null) {
        // The service may have a list; if so, check it against ours and proceed accordingly.
        Playlist serviceList = audioService.getPlaylist();
        // An empty service list is replaced just like a missing one.
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoResume(false);
        } else if (playlist.isSameAs(serviceList)) {
          // Adopting the service's instance keeps its current index and state instead of this
          // activity's copy.
          playlist = serviceList;
          audioService.playerType = 3;
          audioService.setAutoResume(false);
          AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(serviceList);
          }
        }
        // Auto play if there is anything pending.
        if (autoPlayTrack >= 0) {
          // Unlike updateTrackList, auto-play here runs without checking whether the service is
          // stopped or paused.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }
    // Only serviceBound is cleared; bindRequested stays set, so onStart will not bind again until
    // onStop unbinds.
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // audioService keeps its last reference after a disconnect; onDestroy drops it.
      serviceBound = false;
    }
  };

  /**
   * Connection callbacks for AudioCacheService: on connect the shared cache file is set, then this
   * station's cache file is merged.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {
      // Connection established.
      cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheBound = true;
      cacheService.setCacheFile("audio_cache.dat");
      cacheService.mergeCacheFile("Radio68791_cache.dat");
    }
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // The running load task reference is dropped with the connection.
      cacheBound = false;
      cacheTask = null;
    }
  };
  /**
   * Dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
   */
  static final int DLG_PROGRESS = 3;
  static final int DLG_SONG_INFO = 2;
  /**
   * Must differ from the permission request codes 1 to 3 so the two kinds of result cannot be
   * confused.
   */
  static final int REQUEST_CODE_CHANGE_SETTINGS = 50;
  /**
   * Name of the shared preferences file that getAudioPreferences opens.
   */
  private static final String PREF_FILE_KEY = "com.mivorio.dev396765"
          + ".app377067.AudioActivity";
  private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
  private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
  /**
   * Key for the saved scroll index in the activity-private preferences.
   */
  private static final String PREF_KEY_CURRENT_INDEX = "listIndex";

  /**
   * Returning from the write-settings screen: the result code is ignored and canWriteSettings is
   * checked directly, since the system screen reports the grant only through that state.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_CODE_CHANGE_SETTINGS) {
      if (canWriteSettings()) {
        // Resumes the storage step only when both a sound type and a track are still pending.
        if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
          ensureStorageThenSetRingtone(permissionRequestCode, pendingTrackIndex);
        }
      } else {
        // Permission still missing, so the pending request is dropped.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    // super runs for every request code, including this one.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles the control buttons and the shuffle and repeat indicators by view id; a null view or
   * an unknown id does nothing.
   */
  @SuppressWarnings("ConstantConditions")
  @Override
  public void onClick(final View view) {
    if (view == null)
      return;
    switch (view.getId()) {
    default:
      break;
    case R.id.play:
      // Play hands over this list and asks the service to play the list's current index, or 0
      // without a list.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        final Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev396765.app377067"
                + ".extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev396765.app377067"
                + ".extra.PLAYER_TYPE", 3);
        startService(intent);
        String eventKey = getEventKey();
        String title = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68791");
      }
      break;
    // Pause and stop only send their actions and leave UI updates to the STATE_CHANGED broadcast.
    case R.id.pause:
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
        startService(intent);
      }
      break;
    case R.id.stop:
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
        startService(intent);
      }
      break;
    // When the service plays this list it moves tracks; otherwise only the local cursor moves and
    // the list is redrawn, without starting playback.
    case R.id.prev:
      if (isPlaylistActive()) {
        final Intent intent = new Intent(audioService.getPreviousAction(),
                null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        // The cursor moves without playing; the redraw shows the new current row.
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.next:
      if (isPlaylistActive()) {
        final Intent intent = new Intent(audioService.getNextAction(),
                null, this, audioService.getClass());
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
      break;
    // Toggles between the two modes starting from the resolved current mode.
    case R.id.indicator_shuffle:
      Playlist.ShuffleMode shuffleMode = getPlaybackMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
      }
      break;
    case R.id.indicator_repeat:
      // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; without a playlist the cycle
      // starts from OFF.
      Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch(repeatMode) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
      break;
    }
  }

  /**
   * Context menu group ids; each menu item's id carries the track index, and the group says which
   * action to take.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  /**
   * These groups have handlers in onContextItemSelected; onCreateItemContextMenu adds items only
   * for the ringtone, notification, alarm, share and track info groups.
   */
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_STREAM = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_RESET = 18;
  private static final int MENU_GROUP_DELETE = 19;

  /**
   * Dispatches a context menu choice by group, reading the track index from the item id. Every
   * handled group returns true even when its checks fail and nothing happens.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    final int actionId = item.getItemId();
    // An id of -1 carries no track index, so the item goes to the superclass.
    if (actionId == -1) {
      return super.onContextItemSelected(item);
    }
    switch(item.getGroupId()) {
      default:
        return super.onContextItemSelected(item);
      // Only pendingItem is set and the progress dialog shown; onPrepareDialog for DLG_PROGRESS
      // starts the actual lookup.
      case MENU_GROUP_TRACK_INFO:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(actionId);
          if (trackItem != null) {
            // pendingItem must be set before showDialog, because onPrepareDialog runs inside
            // showDialog and reads it.
            this.pendingItem = trackItem;
            showDialog(DLG_PROGRESS);
          }
        }
        break;
      // The three sound groups differ only in the code passed on (1, 2, 3); settings permission is
      // settled first, then storage permission.
      case MENU_GROUP_RINGTONE:
        if (ringtoneEnabled) {
          // With write-settings already allowed the storage step runs at once; otherwise the
          // settings screen comes first and its result continues the flow.
          if (canWriteSettings()) {
            ensureStorageThenSetRingtone(1, actionId);
          } else {
            requestWriteSettingsPermission(1, actionId);
          }
        }
        break;
      case MENU_GROUP_NOTIFICATION:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            ensureStorageThenSetRingtone(2, actionId);
          } else {
            requestWriteSettingsPermission(2, actionId);
          }
        }
        break;
      case MENU_GROUP_ALARM:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            ensureStorageThenSetRingtone(3, actionId);
          } else {
            requestWriteSettingsPermission(3, actionId);
          }
        }
        break;
      // Shares the chosen track's description, falling back to the station name when the track
      // yields no text; failures show a toast and nothing is shared.
      case MENU_GROUP_SHARE:
        if (shareEnabled) {
          // Share the selected audio item. If it has title info, share that as well.
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem track = playlist.getItem(actionId);
            if (track != null) {
              String trackInfo = describeTrack(track);
              // describeTrack returns empty text for a track without title and uri, which triggers
              // the station fallback.
              if (trackInfo.length() == 0) {
                trackInfo = getString(R.string.listening_to,
                        StationNames.getName(this, stationId));
              }
              shareIntent = new Intent(android.content.Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      // Download-and-play builds a PendingIntent that, once the cache finishes, starts
      // AudioService with this track's index, player type, playlist id, manager action prefix,
      // optional title and a nested PendingIntent that reloads the playlist file. Live streams and
      // non-downloadable tracks are skipped.
      case MENU_GROUP_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem track = playlist.getItem(actionId);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            // A PendingIntent with flags 0 matches an existing one by request code and intent
            // (extras do not count), so each of the two PendingIntents here takes its own value
            // from RequestCodes.next().
            int requestCode = RequestCodes.next();
            Playlist list = playlist;
            String trackTitle = track.title;
            final Intent playIntent = new Intent(
                    "com.mivorio.dev396765.app377067.audio.action.PLAY",
                    null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev396765.app377067"
                    + ".extra.TRACK_INDEX", actionId);
            playIntent.putExtra("com.mivorio.dev396765.app377067"
                    + ".extra.PLAYER_TYPE", 3);
            if (list != null) {
              playIntent.putExtra("com.mivorio.dev396765.app377067"
                      + ".extra.PLAYLIST_ID", list.id);
            }
            playIntent.putExtra("com.mivorio.dev396765.app377067"
                    + ".extra.PLAYLIST_MANAGER_PREFIX", Radio68791_PlaylistManager.getActionPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev396765.app377067"
                      + ".extra.TITLE", trackTitle);
            }
            // The load intent lets the play request reload this station's saved playlist file.
            Intent loadIntent = Radio68791_PlaylistManager.createLoadIntent(this,
                    "Radio68791_playlist.json");
            playIntent.putExtra("com.mivorio.dev396765.app377067"
                    + ".extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            // Wraps the play intent so the cache service can fire it later.
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                    playIntent, 0);
            if (autoplayIntent != null) {
              // With the cache service bound the download is requested directly; otherwise an
              // intent carries the uri, an AUTOPLAY flag of true and the play PendingIntent.
              if (cacheService != null) {
                cacheService.download(track.uri, false, true, autoplayIntent);
              } else {
                final Intent cacheIntent = new Intent(
                        "com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev396765.app377067"
                        + ".extra.FROM_URI", track.uri);
                cacheIntent.putExtra("com.mivorio.dev396765.app377067"
                        + ".extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev396765.app377067"
                        + ".extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(cacheIntent);
              }
              getEventKey();
              getActivityTitleForAnalytics();
              Analytics.logEvent("Radio", "Play", "Radio68791");
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Plain download with no auto-play, either through the bound cache service or a DOWNLOAD
      // intent with AUTOPLAY false.
      case MENU_GROUP_DOWNLOAD: {
        if (playlist != null) {
          AudioItem track = playlist.getItem(actionId);
          if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
            if (cacheService == null) {
              final Intent cacheIntent = new Intent(
                      "com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev396765.app377067"
                      + ".extra.FROM_URI", track.uri);
              cacheIntent.putExtra("com.mivorio.dev396765.app377067"
                      + ".extra.AUTOPLAY", false);
              startService(cacheIntent);
            } else {
              cacheService.startDownload(track.uri);
            }
          }
        }
      }
      break;
      // Cancelling needs a bound cache service; without one this does nothing.
      case MENU_GROUP_CANCEL_DOWNLOAD: {
        if (playlist != null) {
          if (cacheService != null) {
            AudioItem track = playlist.getItem(actionId);
            if (track != null) {
              cacheService.cancelDownload(track.uri);
            }
          }
        }
      }
      break;
      // Both play and stream entries go through playTrack with the row index.
      case MENU_GROUP_PLAY:
      case MENU_GROUP_STREAM:
        playTrack(actionId);
        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68791");
        break;
      // Pause and stop act only when the service plays this list and the chosen row is its current
      // track, so they never affect playback started elsewhere.
      case MENU_GROUP_PAUSE:
        if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(actionId)) {
          audioService.playerType = 3;
          audioService.setAutoResume(false);
          final Intent intent = new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case MENU_GROUP_STOP:
        if (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(actionId)) {
          audioService.playerType = 3;
          audioService.setAutoResume(false);
          final Intent intent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // Reset zeroes the saved playback progress for the row's uri; if that row is the service's
      // current track of this list, playback is stopped first. The list is redrawn only when
      // something changed.
      case MENU_GROUP_RESET:
        if (audioService != null && playlist != null) {
          boolean invalidate = false;
          // Without a cache service the current-track branch still stops playback, while the other
          // branch does nothing.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(actionId)) {
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            audioService.stopPlayback();
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(actionId), 0);
            }
            invalidate = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(actionId), 0);
            invalidate = true;
          }
          // The redraw lets the row drop its progress display.
          if (invalidate) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached file for the track through the bound service or through a DELETE
      // intent.
      case MENU_GROUP_DELETE:
        if (playlist != null) {
          AudioItem track = playlist.getItem(actionId);
          if (track != null) {
            if (cacheService == null) {
              final Intent cacheIntent = new Intent(
                      "com.mivorio.dev396765.app377067.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("com.mivorio.dev396765.app377067"
                      + ".extra.FROM_URI", track.uri);
              startService(cacheIntent);
            } else {
              cacheService.delete(track.uri);
            }
          }
        }
        break;
    }
    // Reached by every handled group.
    return true;
  }

  /**
   * Sets up the controls, list and colours, restores track-info and menu state from icicle, reads
   * launch auto-play, and starts the playlist: from the manager's saved file when expandable, from
   * resources otherwise, or waits when the manager is already busy.
   */
  @Override
  public void onCreate(final Bundle icicle) {
    super.onCreate(icicle);
    // Receivers are registered with this LocalBroadcastManager in onStart, so they only see
    // broadcasts sent inside this process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio68791_activity_title);
    // The stub exists only on first creation; a later findViewById for it returns null and the
    // inflation is skipped.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      // Inflate the correct layout.
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID the inflated layout keeps the root id defined in radio_controls instead of
      // taking a new one.
      stub.setInflatedId(View.NO_ID);
      // The controls must be inflated before the button lookups below, since the buttons live in
      // that layout.
      View stubbed = stub.inflate();
      if (stubbed == null) {
        // Layout inflation failed; handle that here.
        stub.setVisibility(View.GONE);
      }
    }

    // Set the playback control onClick listeners.
    if (playButton == null) {
      // Only play, pause and stop get listeners here; the remaining controls that onClick handles
      // are not wired in this method.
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
    // Set up the list view.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size tells RecyclerView that item changes do not resize the list itself.
    recyclerView.setHasFixedSize(true);

    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // stationId is only -1 on first creation, since onCreate does not restore it from icicle.
    if (stationId == -1) {
      stationId = StationNames.getDefaultIndex(this);
    }
    // True if track info was showing or being fetched when the state was saved.
    boolean trackInfoWanted;
    // These keys must match those written in onSaveInstanceState.
    if (icicle != null) {
      this.showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
      trackInfoWanted = this.showingTrackInfo;
      this.lastBadInfoHtml = icicle.getString("LastBad7Html");
      // A restored pendingItem means a lookup was in progress, which counts as wanting track info.
      this.pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null) {
        trackInfoWanted = true;
      }
      this.trackInfoTitle = icicle.getString("TrackInfoTitle");
      this.trackInfoAlbum = icicle.getString("TrackInfoAlbum");
      this.trackInfoArtist = icicle.getString("TrackInfoArtist");
      this.trackInfoYear = icicle.getString("TrackInfoYear");
      this.trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = icicle.getString("TrackInfoDescription");
      // Default 0 puts the info text at the top when no scroll was saved.
      this.trackInfoScroll = icicle.getInt("TrackInfoScrollY", 0);
      this.statusText = icicle.getString("StatusText");
      // Restoring the title text early means the control bar shows the last status before the
      // service reconnects.
      if (this.statusText != null) {
        setTrackTitle(statusText);
      }
      // Restored so the refresh spinner and menu item come back after rotation.
      this.progressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = icicle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
    } else {
      trackInfoWanted = false;
    }
    // Allow for requested autoplay at launch.
    Intent intent = getIntent();
    // Auto-play is read only on a fresh start, so recreating the activity does not start the track
    // again.
    if (intent != null && icicle == null) {
      // -1 means no track was requested.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Nothing in onCreate asks for playing from the top.
    autoPlayPending = false;
    // When the manager is already loading or expanding, its broadcast will deliver the list, so no
    // new request is made.
    if (!Radio68791_PlaylistManager.isLoadingOrExpanding(this)) {
          // Populate the list view dynamically.
          playlistExpandable = Playlist.isExpandable(this,
                  R.array.Radio68791_track_types,
                  R.array.Radio68791_track_files);
          // Expandable lists come from the saved JSON file through the manager, with results
          // handled by PlaylistManagerReceiver.
          if (playlistExpandable) {
            needRefresh = true;
            // 86400000 ms is 24 hours; when track info is showing or being fetched the age passed
            // is 0 instead.
            long maxAge = !showingTrackInfo && !trackInfoWanted ? 86400000L : 0L;
            loadPlaylist(maxAge);
          } else {
            // A list that needs no expansion is built straight from the four resource arrays and
            // shown at once.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Radio68791" + "/" + "radio_playlist_11";
            builder = builder.fromResources(this,
                    R.array.Radio68791_track_files,
                    R.array.Radio68791_track_titles,
                    R.array.Radio68791_track_descriptions,
                    R.array.Radio68791_track_types);
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = getPlaybackMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.id = this.getClass().getName();
            playlist = builder.build();
            updateTrackList();
          }
    } else {
      // On a fresh start needRefresh is derived here; after recreation the restored values are
      // kept.
      if (icicle == null) {
        // Same expandability test as the branch above.
        playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio68791_track_types,
                R.array.Radio68791_track_files);
        needRefresh = playlistExpandable;
      }
      // A running expansion keeps the spinner visible, replayed through progressWhenReady if the
      // menu does not exist yet.
      if (Radio68791_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Use the appropriate volume buttons.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load the content ad.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Record the current display rotation.
    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    // getRotation gives the display's rotation constant.
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 makes applyThemeColor take its colour from the toolbar theme.
    applyThemeColor(-1);
  }

  /**
   * Creates the managed dialogs: the track info dialog around an inflated view, and an
   * indeterminate progress dialog shown while info is fetched. Their contents and the lookup
   * itself are set in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
    case DLG_SONG_INFO:
      LayoutInflater inflater = LayoutInflater.from(this);
      // The view is stored so onPrepareDialog and onSaveInstanceState can reach its fields and
      // scroll view.
      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this)
              .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int which) {
                  // Closing the dialog clears the flag, so it is not saved as showing and not
                  // reopened after recreation.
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
    case DLG_PROGRESS:
      // Indeterminate because lookups report no progress.
      ProgressDialog progress = new ProgressDialog(this);
      dialog = progress;
      progress.setMessage(getString(R.string.getting_track_info));
      progress.setIndeterminate(true);
      // Cancelling stops the running lookup and removes the dialog; with no task it does nothing
      // more, as the dialog is already cancelled.
      progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            // removeDialog discards the managed instance rather than only hiding it.
            removeDialog(DLG_PROGRESS);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Inflates the options menu, keeps share as an always-visible action unless shareInMenu is off,
   * and keeps the refresh item only when needRefresh is set.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu theMenu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, theMenu);
    if (shareInMenu) {
      MenuItem item = theMenu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(
                  MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      theMenu.removeItem(R.id.share);
    }
    // refreshItem is only non-null after this runs with needRefresh set, which is what
    // showRefreshAction and hideRefreshAction check.
    if (needRefresh) {
      refreshItem = theMenu.findItem(R.id.refresh);
      // Replays a spinner request that came before the menu existed.
      if (progressWhenReady) {
        showRefreshAction();
      }
    } else {
      // Nulled with the removed item so later spinner calls only record the flag.
      refreshItem = null;
      theMenu.removeItem(R.id.refresh);
    }
    // The MivorioActivity overload gets the inflater and a flag as well as the menu.
    return super.onCreateOptionsMenu(inflater, theMenu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running lookup before the activity goes and drops the service reference.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    // The binding itself is undone in onStop, not here.
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles options menu items; items that set didAction return true without reaching super, while
   * the shuffle items leave it false so super.onOptionsItemSelected also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean didAction = false;
    switch (item.getItemId()) {
    // This item always reports that there is no current track.
    case R.id.goto_current_track:
      Toast.makeText(this,
              R.string.no_current_track, Toast.LENGTH_LONG).show();
      didAction = true;
      break;
    case R.id.refresh:
      {
        // The scroll position is saved before expanding so updateTrackList can restore it when the
        // new list arrives.
        saveListScroll();
        expandPlaylist();
        String eventKey = getEventKey();
        String title = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio68791");
        Analytics.logDetail("Radio", "Refresh", null);
        didAction = true;
      }
      break;
    // Repeat items require a playlist; without one they fall through to super.
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        didAction = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        didAction = true;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        didAction = true;
      }
      break;
    // Builds share text from the service when it has a track, otherwise from the list's current
    // item, and falls back to the station name; the share sheet is always started.
    case R.id.share:
      {
        // Share whatever we are listening to, taking metadata into account if available.
        String songText = "";
        if (audioService != null && audioService.hasCurrentTrack() ) {
          String nowPlaying = audioService.getNowPlayingText();
          // The no_track placeholder is not shared as a title.
          if (nowPlaying != null && nowPlaying.length() > 0 &&
                  !nowPlaying.equals(getString(R.string.no_track))) {
            songText = getString(R.string.listening_to, nowPlaying);
          }
          // A remote current item adds its uri, e.g. now playing "Song" with uri u gives the
          // listening_to sentence for "Song", a space, then u.
          AudioItem current = audioService.getCurrentItem();
          if (current != null && current.isRemote()) {
            if (songText.length() > 0) {
              songText += " ";
            }
            songText += current.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // describeTrack already wraps the text in listening_to, or returns empty text.
          songText = describeTrack(playlist.getCurrentItem());
        }
        String shareText = songText;
        // Empty text from both sources falls back to the station name.
        if (songText.length() == 0) {
          shareText = getString(R.string.listening_to, StationNames.getName(this, stationId));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
      }
      didAction = true;
      break;
    // The two shuffle items set the mode without a toast.
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    // Stop sends the stop action when the service is known and counts as handled either way.
    case R.id.stop:
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
        startService(intent);
      }
      didAction = true;
      break;
    }
    return didAction || super.onOptionsItemSelected(item);
  }

  /**
   * Pausing saves the list scroll and clears the retained-instance flag.
   */
  @Override
  public void onPause() {
    super.onPause();
    // Saving here, as well as before refresh, keeps the index for restoreListScroll in the next
    // onCreate.
    saveListScroll();
    retainingInstance = false;
  }

  /**
   * Runs on every showDialog: for the info dialog it fills the view from the trackInfo fields, and
   * for the progress dialog it starts the right lookup for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DLG_SONG_INFO) {
      // Without showingTrackInfo or before the view exists, the info dialog keeps its previous
      // contents.
      if (showingTrackInfo && trackInfoView != null) {
        // Update contents to match view state.
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        // An empty title shows the track_has_no_title text instead.
        if (textView != null) {
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                  trackInfoTitle : getString(R.string.track_has_no_title));
        }
        // Show/hide artist line
        View infoLabel = trackInfoView.findViewById(R.id.artist_heading);
        // Each section (artist, album, year, stream stats, description) has a heading, a divider
        // and a text view shown together when its value is non-empty and hidden together when it
        // is empty.
        View infoDivider = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (infoLabel != null) {
            infoLabel.setVisibility(View.VISIBLE);
          }
          if (infoDivider != null) {
            infoDivider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (infoLabel != null) {
            infoLabel.setVisibility(View.GONE);
          }
          if (infoDivider != null) {
            infoDivider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        // Show/hide album line
        infoLabel = trackInfoView.findViewById(R.id.album_heading);
        infoDivider = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (infoLabel != null) {
            infoLabel.setVisibility(View.VISIBLE);
          }
          if (infoDivider != null) {
            infoDivider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (infoLabel != null) {
            infoLabel.setVisibility(View.GONE);
          }
          if (infoDivider != null) {
            infoDivider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        // Show/hide year line
        infoLabel = trackInfoView.findViewById(R.id.year_heading);
        infoDivider = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (infoLabel != null) {
            infoLabel.setVisibility(View.VISIBLE);
          }
          if (infoDivider != null) {
            infoDivider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (infoLabel != null) {
            infoLabel.setVisibility(View.GONE);
          }
          if (infoDivider != null) {
            infoDivider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        // Show/hide ShoutCast line
        infoLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
        infoDivider = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (infoLabel != null) {
            infoLabel.setVisibility(View.VISIBLE);
          }
          if (infoDivider != null) {
            infoDivider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (infoLabel != null) {
            infoLabel.setVisibility(View.GONE);
          }
          if (infoDivider != null) {
            infoDivider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        // Show/hide description line
        infoLabel = trackInfoView.findViewById(R.id.description_heading);
        infoDivider = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        // The saved scroll is applied only when the description section is shown.
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (infoLabel != null) {
            infoLabel.setVisibility(View.VISIBLE);
          }
          if (infoDivider != null) {
            infoDivider.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // Allow for scroll position restoration.
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Scrolling is posted so it runs after the dialog lays out its content; scrolling
            // before layout would have no height to scroll in.
            if (scroll != null) {
              scroll.post(new Runnable() {
                @Override
                public void run() {
                  scroll.scrollTo(0, trackInfoScroll);
                }
              });
            }
          }
        } else {
          if (infoLabel != null) {
            infoLabel.setVisibility(View.GONE);
          }
          if (infoDivider != null) {
            infoDivider.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == DLG_PROGRESS) {
      // Chooses the lookup by item kind: live streams fetch stream info remotely, assets read
      // metadata from the packaged file, anything else reads metadata from its uri.
      AudioItem item= this.pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          String uriStr = item.uri;
          // A stream whose page failed last time skips the fetch and shows the dialog at once with
          // empty stream info.
          if (isNewBadHtml(uriStr)) {
            pendingItem = item;
            TrackDownloadListener listener = new TrackDownloadListener(this, item);
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
            infoTask = task;
            task.execute(uriStr);
          } else {
            // StreamInfo.empty() makes showTrackInfo show just the item title.
            showTrackInfo(item, StreamInfo.empty());
          }
        } else {
          this.pendingItem = item;
          TrackInfoMetadataListener callback = new TrackInfoMetadataListener(this, item);
          // Assets live under the playlist folder, e.g. folder "f" and uri "a.mp3" open "f/a.mp3";
          // an empty or missing folder uses the uri alone.
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            infoTask = task;
            try {
              String path = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }
              // openFd throws IOException when the asset cannot be opened, which leads to the
              // fallback below.
              task.execute(getAssets().openFd(path));
            } catch (IOException e) {
              // On failure the task and pending item are cleared before the fallback is posted, so
              // nothing looks like it is still running.
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                // The fallback is posted to the handler rather than run inline, so it runs after
                // the current dialog preparation finishes.
                handler.post(new TrackInfoFallback(this, item));
              }
            }
          } else {
            HtmlInfoTask task = new HtmlInfoTask(callback);
            infoTask = task;
            task.execute(item.uri);
          }
        }
      } else {
        // Without a pending item there is nothing to look up, so an error toast is posted and the
        // progress dialog removed.
        if (handler != null) {
          handler.post(new TrackInfoErrorRunnable(this));
        }
        Analytics.logDetail("Radio", "Show Track Info",
                "Error (AudioItem null)");
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Answers the storage permission request from ensureStorageThenSetRingtone: codes 1 to 3 map to
   * the three RingtoneManager types, and the pending request is cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    boolean granted;
    switch (requestCode) {
    case 1: // Set ringtone
      // An empty result array, as when the request is interrupted, counts as denied.
      granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      if (granted) {
        startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: // Set notification sound
      granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      if (granted) {
        startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: // Set alarm sound
      granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
      if (granted) {
        startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    // Codes this activity did not send go to the superclass.
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // Cleared after every code, including ones handed to super.
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * On returning to a stopped activity with an expandable list, the manager's saved status decides
   * whether to expand again or reload the saved file; other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    // Refresh the ad and resume any pending playlist work.
    if (playlistExpandable) {
      AdManager.reset();
      // Read from the manager, so it reflects work done while the activity was stopped.
      PlaylistStatus expandStatus = Radio68791_PlaylistManager.readStatus(this);
      if (expandStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (expandStatus == PlaylistStatus.SAVED) {
        // 1000 * 60 * 60 * 24 is 86,400,000 ms, the same one-day age onCreate uses, and fits in an
        // int.
        long oneDayAgo = 1000 * 60 * 60 * 24;
        loadPlaylist(oneDayAgo);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that the activity is being retained across a configuration change; onPause clears the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves everything onCreate restores; the key names must match there.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    // A non-null pendingItem is saved so onCreate can tell that a lookup was in progress.
    if (pendingItem != null) {
      state.putParcelable("GettingTrackInfo", pendingItem);
    }
    // Stored even when null, so a restored activity keeps the same bad-page record.
    state.putString("LastBad7Html", lastBadInfoHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is showing; otherwise the
    // last stored value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        this.trackInfoScroll = scroll.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScroll);
      }
    }
    // The info texts are saved even when no dialog is open, so a later showDialog after recreation
    // has content.
    state.putString("TrackInfoTitle", this.trackInfoTitle);
    state.putString("TrackInfoAlbum", this.trackInfoAlbum);
    state.putString("TrackInfoArtist", this.trackInfoArtist);
    state.putString("TrackInfoYear", this.trackInfoYear);
    state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    state.putString("TrackInfoDescription", this.trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    state.putBoolean("NeedRefreshAction", needRefresh);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    // Restored in onCreate into the title view.
    state.putString("StatusText", statusText);
  }

  /**
   * Binds AudioService and registers the three local receivers, then refreshes the progress
   * display; onStop undoes each step.
   */
  @Override
  public void onStart() {
    super.onStart();
    // The player type preference is read on every start, so changes made elsewhere take effect
    // when the activity returns.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to AudioService
    if (!serviceBound && !bindRequested) {
      // Set before binding so a second onStart before the connection arrives does not bind again.
      bindRequested = true;
      // BIND_AUTO_CREATE creates the service if it is not running; the START action and
      // PLAYER_TYPE extra travel with the bind intent.
      final Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.START",
              null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev396765.app377067"
              + ".extra.PLAYER_TYPE", 3);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only while its field is null, and onStop nulls them after
    // unregistering, so no receiver is registered twice.
    if (audioReceiver == null) {
      final IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
      // The DEFAULT category is part of the filter, so sent intents must carry it to match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    // Playlist manager results drive PlaylistManagerReceiver: loaded and expanded lists replace
    // the shown list, not-loaded triggers expansion, errors may hide the spinner.
    if (playlistReceiver == null) {
      final IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev396765.app377067.Radio68791.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev396765.app377067.Radio68791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev396765.app377067.Radio68791.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev396765.app377067.Radio68791.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev396765.app377067.Radio68791.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // If the service is not connected yet this does nothing; onServiceConnected runs it again.
    updateProgress();
  }

  /**
   * Stops all wiring started in onStart: saves an expandable list, cancels the sync task, unbinds,
   * unregisters receivers, stops the blink and progress loops, and drops cached views.
   */
  @Override
  public void onStop() {
    super.onStop();
    // Save the playlist if it was an expandable one
    if (playlistExpandable && !Radio68791_PlaylistManager.isSavingOrExpanding(this)) {
      // Skipped while the manager is saving or expanding, since that work writes the file itself.
      savePlaylist();
    }
    // Cancelling lets the background loop exit early through isCancelled.
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }
    // Unbinding also runs when the bind is still pending, so the next onStart can bind afresh.
    if (serviceBound || bindRequested) {
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // Each receiver is unregistered from the same LocalBroadcastManager it was registered with.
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
    // The time text is made visible after stopping the blink, so it is not left hidden mid-blink.
    if (blinkRunner != null) {
      blinkRunner.stop();
    }
    // Removing callbacks from both views ends any progressRunner chain, whichever view it was
    // posted to.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressRunner);
      currentTimeView.setVisibility(View.VISIBLE);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressRunner);
    }
    // Remove references to views (activity is stopped).
    trackTitleView = null;
    // Nulled views are looked up again when next used, and a null trackTitleView also makes
    // updateProgress refetch the title.
    seekBar = null;
    // Collapses the spinner and clears progressWhenReady; a later onRestart or onCreate decides
    // whether it comes back.
    hideRefreshAction();
  }

  /**
   * A background of -1 means no colour was found, leaving the controls' background unchanged; the
   * foreground colour, -1 included, goes to applyThemeColor.
   */
  @Override
  protected void onToolbarSwatchReady(int backColor, int foreColor) {
    if (backColor != -1) {
      toolbarColor = backColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    // A foreground of -1 makes applyThemeColor fall back to the toolbar theme colour.
    applyThemeColor(foreColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Sets the audio_main layout, which holds the controls stub, the list and the content ad area.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // Receiver for updates from the audio player service.
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Updates the control bar from AudioService broadcasts, ignoring all of them unless the
     * service is playing this activity's list.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about playback from another screen's list leave this screen untouched.
      if (!isPlaylistActive()) {
        return;
      }
      if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
        intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
        // The STATE extra holds the PlaybackState constant's name.
        switch (AudioService.PlaybackState.valueOf(stateString)) {
          // Preparing already shows the pause control and resets the time to 0:00 before playback
          // starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayControls(true);
            if (blinkRunner != null && currentTimeView != null) {
              blinkRunner.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          // Stopped resets seek bar and time, shows play, stops blinking, and blanks the title
          // unless it already shows the no_track text.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayControls(false);
            if (blinkRunner != null && currentTimeView != null) {
              blinkRunner.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // Keeping the placeholder avoids replacing "no track" with an empty title.
            if (statusText != null &&
                    !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing goes through updateProgress, which also restarts the one-second time loop.
          case Playing:
            updateProgress();
            // Start updating progress and playing indicators
            updatePlayControls(true);
            if (blinkRunner != null && currentTimeView != null) {
              blinkRunner.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          // Paused blinks the time until another state stops it.
          case Paused:
            updatePlayControls(false);
            if (blinkRunner != null) {
              blinkRunner.start();
            }
            break;
          default:
            break;
        }
        // Force updates to play indicator adapter if any.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Redrawn after every state change so row indicators follow the player.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
        // A missing position extra counts as 0.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes the no_track placeholder; a non-empty text while stopped is
        // blanked unless the title already shows the placeholder, matching the Stopped case.
        String text = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null &&
                audioService.getState() == AudioService.PlaybackState.Stopped &&
                statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do.
      } else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
        // Show an error message instead of the current track message
        String message = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
        // A null error message leaves the current title in place.
        if (message != null) {
          setTrackTitle(message);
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
      String action = intent.getAction();
      if (!"com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  /**
   * Background pass that reconciles each playlist item's cache record with the files on disk and,
   * when the service plays this list, with the player state; it returns whether any record changed
   * so onPostExecute can redraw the list.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * The activity whose playlist, cache service and audio service the task reads.
     */
    Radio68791 activity;

    /**
     * Runs off the main thread and calls the cache service from there; the loop checks isCancelled
     * before each item so onStop's cancel ends it early.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist list = activity.playlist;
      boolean updateList = false;
      // Without a bound cache service nothing is reconciled and false is returned.
      if (list != null && activity.cacheService != null) {
        // wifiOnly holds the auto-download setting, which decides whether queued items are started
        // again.
        boolean downloadEnabled = CachePrefs.isCacheEnabled();
        boolean wifiOnly = CachePrefs.isAutoDownloadEnabled();
        // With a service the pass also matches the current item's state to the player; the else
        // branch only checks files.
        if (activity.audioService != null) {
          boolean isThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When another list is playing, currentTrack is AudioItem.empty(), and isThisPlaylist is
          // false, so the player-state match below is skipped.
          AudioItem currentTrack = isThisPlaylist
                  ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          updateList = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean theCurrentItem = item.isSameAs(currentTrack);
              // Items without a cache record are left alone except for the player-state match.
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A cached entry stays cached only while caching is enabled and its file is on
                // disk.
                if (cacheItem.cached) {
                  // It's supposed to be kept, but is the file there?
                  if (!(downloadEnabled && activity.isCacheFilePresent(uri))) {
                    // Either caching is off or the file is gone, so the record is marked as having
                    // no file.
                    activity.cacheService.setFileExists(uri, false);
                    updateList = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A downloaded but uncached record becomes cached when its file is present, or
                  // is reset to NONE when it is not.
                  if (downloadEnabled && activity.isCacheFilePresent(uri)) {
                    activity.cacheService.setFileExists(uri, true);
                  } else {
                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  updateList = true;
                }
                // The state is read from the record fetched above.
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued downloadable, non-live items are queued again.
                if (wifiOnly && state == CacheItem.CacheState.QUEUED) {
                  // Only downloadable, non-live items are restarted.
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.cacheService.startDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING
                        || state == CacheItem.CacheState.STREAMING)
                        && (!isThisPlaylist || !theCurrentItem)) {
                  // Not the current selection any more.
                  activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  updateList = true;
                }
              }
              // Match the current item to the player state.
              if (isThisPlaylist && theCurrentItem) {
                // Playing maps to STREAMING or PLAYING by the service's streaming flag, paused
                // maps to PAUSED, and any other player state leaves the record alone through
                // continue.
                CacheItem.CacheState ensureStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    ensureStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    ensureStatus = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  ensureStatus = CacheItem.CacheState.PAUSED;
                }
                // Counts as a change even if the state was already the same.
                activity.cacheService.setState(uri, ensureStatus);
                updateList = true;
              }
            }
          }
        } else {
          // No audio service bound: only the cached and downloaded checks apply, with no
          // player-state matching.
          int size = activity.playlist.size();
          // Same file checks as above, without touching playback-related states.
          updateList = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A cached record with its file present and caching on needs no change; otherwise
                // it is marked fileless.
                if (cacheItem.cached) {
                  if (downloadEnabled && activity.isCacheFilePresent(uri)) {
                    continue;
                  }
                  activity.cacheService.setFileExists(uri, false);
                } else {
                  // Only DOWNLOADED records are checked in the uncached case.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (downloadEnabled && activity.isCacheFilePresent(uri)) {
                    activity.cacheService.setFileExists(uri, true);
                  } else {
                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                // Reached only when one of the records above was changed.
                updateList = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      // Boxed into a Boolean for onPostExecute.
      return updateList;
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the main thread after the pass and redraws the list only when something changed and
     * the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean refreshList = (Boolean) result;
      // Unboxes the Boolean result from doInBackground.
      if (!isCancelled() && refreshList && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  /**
   * Applies playlist manager results: a loaded or expanded list replaces the shown one while
   * keeping repeat and shuffle modes and the service's position; a not-loaded answer starts an
   * expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev396765.app377067.Radio68791.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action)) {
        // Computed before the field is replaced: false when there is no service or the service
        // plays a different list, true when the service has no list or an equivalent one.
        boolean sameList = true;
        if (audioService == null || audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSameAs(playlist)) {
          sameList = false;
        }
        // Repeat mode comes from the list being replaced and shuffle from preferences, so a reload
        // does not reset either.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();
        // The manager publishes its result in this static slot; a null result changes nothing.
        Playlist loaded = Radio68791_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          // A loaded list keeps the current repeat and shuffle modes. It is then synced to the
          // service, shown, and saved again.
          playlist = loaded;
          // The loaded list takes over the kept modes before the service sees it.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Runs before updateTrackList so the service's current index is already copied into the
          // list when rows are drawn.
          syncServicePlaylist(playlist);
          updateTrackList();
          // The loaded list is written back to the JSON file.
          savePlaylist();
          // Only a service already on this list receives the new instance, and sameList is only
          // true when audioService exists.
          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          // The paused-blink check repeats onServiceConnected's, since the list instance changed.
          updateProgress();
          if (audioService != null && isPlaylistActive() &&
                  audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkRunner != null) {
              blinkRunner.start();
            }
          }
        }
      } else if ("com.mivorio.dev396765.app377067.Radio68791.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        // We didn't have a saved list, so expand and create one.
        expandPlaylist();
      } else if ("com.mivorio.dev396765.app377067.Radio68791.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        // Same same-list rule as the loaded case, computed before the list is replaced.
        boolean sameList = true;
        if (audioService == null || audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSameAs(playlist)) {
          sameList = false;
        }
        // Modes carried over as in the loaded case.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();
        Playlist expanded = Radio68791_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          updateTrackList();
          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Called after any expansion reply, even when the manager returned no list.
        hideRefreshAction();
      } else if ("com.mivorio.dev396765.app377067.Radio68791.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {
        // Nothing to do.
      } else if ("com.mivorio.dev396765.app377067.Radio68791.PlaylistManager.broadcast.ERROR"
              .equals(action)) {
        // The STATUS extra names a PlaylistStatus constant; a missing extra is ignored.
        String statusName = intent.getStringExtra(
                "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Only ERROR_EXPANDING hides the spinner; other statuses change nothing.
          PlaylistStatus state = PlaylistStatus.valueOf(statusName);
          switch(state) {
            default:
              break;
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
          }
        }
      }
    }
  }

  /**
   * Posted to the handler when a track info lookup has nothing to work with; closes the progress
   * dialog and shows an error toast.
   */
  static final class TrackInfoErrorRunnable implements Runnable {

      /**
       * The activity whose dialog is removed and in which the toast is shown.
       */
      final Radio68791 owner;

      TrackInfoErrorRunnable(Radio68791 owner) {
          this.owner = owner;
      }

      @Override
  	public final void run() {
          // Removes the progress dialog before the toast, so it does not stay open behind the
          // error.
          owner.removeDialog(DLG_PROGRESS);

  		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  	}
  }

  /**
   * Null metadata still shows the dialog, with artist, album and year left blank. The fields are set
   * after resetTrackInfo, and the dialog is prepared after they are set.
   */
  static final class TrackInfoMetadataListener implements MetadataListener {
       /**
        * The activity that receives the metadata and shows the dialog, and the item that was
        * looked up.
        */
       final Radio68791 owner;
       final AudioItem audioItem;

      TrackInfoMetadataListener(Radio68791 owner, AudioItem audioItem) {
          this.owner = owner;
          this.audioItem = audioItem;
      }

      @Override
      public final void onMetadata(TrackMetadata metadata) {
          // The progress dialog goes first; resetTrackInfo then clears the task and pending item,
          // so cancel and destroy paths no longer see a running lookup.
          owner.removeDialog(DLG_PROGRESS);
          owner.resetTrackInfo();
          // The title always comes from the playlist item, not from the metadata.
          owner.trackInfoTitle = audioItem.title;
          if (metadata != null) {
              owner.trackInfoArtist = metadata.artist;
              owner.trackInfoAlbum = metadata.album;
              owner.trackInfoYear = metadata.year;
          } else {
              owner.trackInfoArtist = "";
              owner.trackInfoAlbum = "";
              owner.trackInfoYear = "";
          }

          // Metadata lookups carry no stream statistics, so that section is hidden.
          owner.trackInfoShoutcast = "";
          owner.trackInfoDescription = audioItem.description;

          // The flag must be true before showDialog, because onPrepareDialog only fills the view
          // while it is set.
          owner.showingTrackInfo = true;
          owner.prepareTrackInfo();
          owner.showDialog(DLG_SONG_INFO);

          Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
      }
  }
}
