/*
 * Runs a radio track list screen: a RecyclerView of the playlist, play, pause and stop buttons,
 * and a bound AudioService whose local broadcasts AudioServiceReceiver turns into title, time and
 * button changes. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved through Radio68800_PlaylistManager, whose broadcasts replace the
 * playlist field. Context menu actions set sounds behind permission prompts, share, manage cache
 * downloads, or fetch track info shown through dialog 3 and then dialog 2. onStart binds and
 * registers three receivers; onStop undoes both and drops lazily found views.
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

public class Radio68800 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
   private static boolean firstRun = true;
   /**
    * Static, so every instance of the screen shares one checker for the reachability test in
    * isParentReachable.
    */
   private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
   /**
    * Last primary swatch color from onToolbarSwatchReady, used as the background of the music
    * controls.
    */
   private int swatchColor;
   /**
    * Text last passed to setTitleText. It is saved as StatusText, and the service receiver
    * compares it with R.string.no_track when deciding whether to blank the title.
    */
   private String statusText;
   /**
    * Set in audioConnection.onServiceConnected and cleared only in onDestroy. It stays null until
    * the first bind completes, which is why nearly every playback action checks it first.
    */
   private AudioService audioService;
   /**
    * Non-null exactly while registered: created and registered in onStart, then unregistered and
    * set to null in onStop. The same holds for ringtoneReceiver and playlistReceiver.
    */
   private AudioServiceReceiver audioReceiver;
   /**
    * Tracks the cache service connection; only cacheConnection sets and clears it.
    */
   private boolean cacheBound;
   /**
    * Bound cache service. When it is null, the download, download-and-play and delete actions fall
    * back to starting AudioCacheService with an intent.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Fetched first in onCreate, because onStart registers and onStop unregisters every receiver
    * through it.
    */
   private LocalBroadcastManager broadcastManager;
   /**
    * Cancelled and dropped in onStop, so a running pass stops at its next isCancelled check and
    * skips its redraw.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
    * onSaveInstanceState reads its scroll position.
    */
   private View trackInfoView;
   /**
    * Vertical scroll of the info dialog's ScrollView. It is saved only while the dialog shows and
    * reset to 0 for each new result.
    */
   int trackInfoScrollY;
   /**
    * These six strings are what dialog 2 shows: fillTrackInfo writes them, onPrepareDialog reads
    * them, and they are saved and restored so the dialog survives recreation. A null or empty
    * value hides that section.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info is being fetched. It is non-null from the context-menu choice until
    * showTrackInfo, clearTrackInfo, a cancel or an asset error clears it, and it is saved as a
    * Parcelable so recreation resumes the lookup.
    */
   AudioItem pendingTrackItem;
   TrackInfoTask trackInfoTask;
   /**
    * Volatile, so a value written on another thread is seen by the UI thread. A live stream whose
    * uri equals it is not fetched again.
    */
   volatile String lastBadHtml;
   /**
    * True when the resource arrays describe a playlist that Radio68800_PlaylistManager must
    * expand. It chooses the load, save and refresh paths in onCreate, onRestart and onStop.
    */
   private boolean playlistExpandable;
   /**
    * When set, the first track plays once the list and the service are both ready; it is cleared
    * after one attempt.
    */
   private boolean autoPlayFirst;
   private boolean retainingInstance;
   protected RecyclerView trackList;
   protected LinearLayoutManager layoutManager;
   /**
    * Refresh menu item, kept only while needRefresh is set. Null means the action view cannot be
    * expanded yet.
    */
   private MenuItem refreshItem;
   /**
    * A refresh animation that was requested before the menu item existed. onCreateOptionsMenu
    * starts it, and it is saved as StartProgressWhenActionReady.
    */
   private boolean refreshAnimating;
   /**
    * Whether the refresh menu item is kept; it is set for expandable playlists.
    */
   private boolean needRefresh;
   /**
    * True while dialog 2 is up; the dialog's OK and cancel handlers clear it.
    */
   boolean showingTrackInfo;
   /**
    * Playlist shown in the list. PlaylistManagerReceiver replaces it on load or expand, and
    * onServiceConnected replaces it with the service's instance when the service already holds the
    * same playlist.
    */
   private Playlist playlist;
   private LoadTask loadTask;
   private SeekBar seekBar;
   private TextView timeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * Holds -1 until onCreate asks StationNames for a default index. The name at that index fills
    * the share text when no track text exists.
    */
   int noTrackNameRes = -1;
   /**
    * Sound request in flight across the permission prompts: 1 ringtone, 2 notification, 3 alarm,
    * -1 none. pendingItemId holds the list position, and both are reset once the request finishes
    * or is declined.
    */
   private int pendingRequestCode = -1;
   private int pendingItemId = -1;
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast reused by showToast, so each new message replaces the text of the same toast.
    */
   private Toast toast = null;
   /**
    * Tint for the control icons and texts; applyColors replaces it with the theme or swatch color.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * serviceBound is set once the connection is up, and bindRequested as soon as bindService is
    * called. Either being true stops onStart from binding again and makes onStop unbind.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * These flags decide which items onCreateItemContextMenu adds and which groups
    * onContextItemSelected acts on. shareActionAllowed controls the toolbar share item.
    */
   private boolean ringtoneAllowed = false;
   private boolean notificationAllowed = false;
   private boolean alarmAllowed = false;
   private boolean shareAllowed = true;
   private boolean shareActionAllowed = true;
   /**
    * Phase of the paused-time blink: each blinker tick shows or hides timeView and then flips this
    * flag.
    */
   private boolean blinkOn = false;
   /**
    * Created with the activity, so posted work runs on the thread that constructed it, which for
    * an activity is the main thread.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation read in onCreate; it is -1 until then.
    */
   private int displayRotation = -1;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. refreshTrackList
    * or onServiceConnected consumes it, whichever first finds both the playlist and the service.
    */
   private int autoPlayTrack = -1;
   private BlinkController blinker;
   private Runnable progressUpdater;

   /**
    * The two runnables are built here because they refer to instance fields: blinker toggles the
    * time text, and progressUpdater keeps the seek bar and time in step with the service.
    */
   public Radio68800()
   {
      // BlinkController runs this on each tick. It does nothing until timeView has been looked up.
      this.blinker = new BlinkController(new Runnable() {
         @Override
         public final void run() {
            if(Radio68800.this.timeView != null) {
               if(Radio68800.this.blinkOn) {
                  Radio68800.this.timeView.setVisibility(View.VISIBLE);
               } else {
                  Radio68800.this.timeView.setVisibility(View.INVISIBLE);
               }

               Radio68800.this.blinkOn = !Radio68800.this.blinkOn;
            }

         }
      });
      // Polls the service position and reposts itself every 1000 ms only while the service reports
      // playing, so the loop ends by itself on pause or stop. It posts through seekBar when
      // present, otherwise through timeView.
      this.progressUpdater = new Runnable() {
         @Override
         public final void run() {
            if(Radio68800.this.audioService != null) {
               if(Radio68800.this.seekBar != null) {
                  int position = Radio68800.this.audioService.getPosition();
                  // A position of -1 from the service is shown as 0:00 instead of being formatted.
                  if(position != -1) {
                     Radio68800.this.seekBar.setProgress(position);
                     Radio68800.this.setTimeText(TimeFormatter.format(position));
                  } else {
                     Radio68800.this.seekBar.setProgress(position);
                     Radio68800.this.setTimeText("0:00");
                  }

                  if(Radio68800.this.audioService.isPlaying()) {
                     Radio68800.this.seekBar.postDelayed(Radio68800.this.progressUpdater, 1000L);
                  }
               } else {
                  int position1 = Radio68800.this.audioService.getPosition();
                  if(position1 != -1) {
                     Radio68800.this.setTimeText(TimeFormatter.format(position1));
                  } else {
                     Radio68800.this.setTimeText("0:00");
                  }

                  if(Radio68800.this.audioService.isPlaying()) {
                     Radio68800.this.timeView.postDelayed(Radio68800.this.progressUpdater, 1000L);
                  }
               }

            }
         }
      };
   }

   /**
    * Builds the share text. For example, title "Song", album "A", artist "B", year "1999" gives
    * "Song (A, B, 1999)", and with only the year it gives "Song (1999)". A stream URL item adds a
    * space and the uri. With no title the uri alone is used, and with neither the result is an
    * empty string.
    */
   private String getNowPlayingText(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasAlbum || hasArtist || hasYear) {
               String details = title + " (";
               if(hasAlbum) {
                  String withAlbum = details + album;
                  details = hasArtist ? withAlbum + ", " + artist : withAlbum;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(!hasArtist) {
                  if(hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + artist;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      // The text goes through the listening_to format string. An empty text stays empty, so
      // callers such as the share branch of onContextItemSelected can detect it and use a station
      // name instead.
      return text.length() > 0 ? getString(R.string.listening_to, new Object[]{text}) : "";
   }

   /**
    * Null never counts as new, and neither does a uri equal to lastBadHtml. showTrackInfo uses the
    * same test to label its analytics detail.
    */
   private boolean isNewBadHtml(String htmlUrl) {
      return htmlUrl != null && !htmlUrl.equals(this.lastBadHtml);
   }

   /**
    * A track counts as cached only if the cache service is bound, the uri is non-empty and the
    * file exists at the path the service returns for it.
    */
   private boolean isCachedFile(String fileName) {
      return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getLocalPath(fileName)).exists();
   }

   /**
    * Scrolls to the index that saveListPosition stored under listIndex, or to 0 when none was
    * saved. It does nothing before the layout manager exists.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(0);
      if(prefs != null) {
         int index = prefs.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(index);
         }
      }

   }

   /**
    * Stores the first fully visible row under listIndex, plus the playlist's player state name and
    * current index. It runs in onPause and before a refresh, so the list returns to the same row
    * afterwards; commit writes synchronously.
    */
   private void saveListPosition() {
      if(this.layoutManager != null) {
         int offset = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 means no row is fully visible, for instance in an empty list, and is stored as 0.
         if(offset == -1) {
            offset = 0;
         }

         SharedPreferences prefs = this.getPreferences(0);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", offset);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }

         }
      }
   }

   private static String getEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * The shuffle mode comes from the activity's playlist first, then from the service, and is
    * SEQUENTIAL when neither exists.
    */
   private Playlist.ShuffleMode getPlayMode() {
      Playlist.ShuffleMode mode = null;
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Writes the mode to both the activity's playlist and the service's playlist, which may be
    * different objects, and persists it as PLAYLIST_MODE in the audio preferences. A null or empty
    * message, as the options menu passes, shows no toast. mode must be non-null, because
    * mode.name() is called on it.
    */
   private void setPlayMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }

      SharedPreferences prefs = this.getAudioPreferences();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Works like setPlayMode, except that the service takes the mode through setRepeatMode and the
    * value is persisted as REPEAT_MODE.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      SharedPreferences prefs = this.getAudioPreferences();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * Ignores null or empty messages. The toast is created on first use and then reused.
    */
   private void showToast(String message) {
      if(message != null && message.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }

   }

   /**
    * True only when both references exist and the service holds a playlist that isSameAs this one.
    * AudioServiceReceiver handles nothing unless it holds, and most control updates depend on it.
    */
   private boolean isPlayingPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * Below API 23 write-settings access needs no runtime grant, so this returns true; from 23 on,
    * Settings.System.canWrite decides.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
   }

   /**
    * A missing TelephonyManager counts as telephony present. Otherwise phone type 0,
    * PHONE_TYPE_NONE, means none, which hides the ringtone menu item and blocks setting a
    * ringtone.
    */
   private boolean hasTelephony() {
      TelephonyManager phoneManager = (TelephonyManager)this.getSystemService("phone");
      return phoneManager == null || phoneManager.getPhoneType() != 0;
   }

   /**
    * Compares the external storage state with "mounted", the value of MEDIA_MOUNTED;
    * setTrackAsSound refuses to run otherwise.
    */
   private static boolean isStorageMounted() {
      return "mounted".equals(Environment.getExternalStorageState());
   }

   /**
    * With a refresh item, expands its action view now and clears the pending flag. Without one, it
    * sets refreshAnimating so that onCreateOptionsMenu starts the animation once the item exists.
    */
   private void startRefreshAnimation() {
      boolean anim = true;
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         anim = false;
      }

      this.refreshAnimating = anim;
   }

   /**
    * Collapses the action view if present and always clears the pending flag, so a later menu
    * creation does not restart the animation.
    */
   private void stopRefreshAnimation() {
      if(this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.refreshAnimating = false;
   }

   private void startBlinking() {
      if(this.blinker != null) {
         this.blinker.start();
      }

   }

   /**
    * Leaves the time visible after stopping. It needs timeView, so before that view is looked up
    * the blinker is not stopped here.
    */
   private void stopBlinking() {
      if(this.blinker != null && this.timeView != null) {
         this.blinker.stop();
         this.timeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Looks the seek bar up on first use, then sets both the bar and the time text to zero.
    */
   private void resetProgress() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setTimeText("0:00");
   }

   /**
    * Does nothing unless the service is playing this playlist. The title is refreshed only when
    * titleView is null, which playTrack and onStop arrange by clearing it; setTitleText then looks
    * the view up again. While playing, the progress loop starts after 1000 ms.
    */
   private void updatePlaybackUi() {
      if(this.audioService != null && this.isPlayingPlaylist()) {
         if(this.audioService.hasCurrentTrack()) {
            if(this.titleView == null) {
               this.setTitleText(this.audioService.getNowPlayingText());
            }

            int position = this.audioService.getPosition();
            this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if(this.audioService.isPlaying() && this.timeView != null) {
               this.timeView.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            this.setTimeText("0:00");
         }

         this.updateControlButtons(this.audioService.isPlaying());
      }

   }

   /**
    * Shows exactly one of play and pause: pause only when playing is true and the service plays
    * this playlist, play otherwise. Both buttons are looked up on first use.
    */
   private void updateControlButtons(boolean playing) {
      boolean showPause = playing && this.isPlayingPlaylist();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Asks Radio68800_PlaylistManager to expand the playlist from the four resource arrays and save
    * the result to Radio68800_playlist.json. The playlist description goes into the manager's
    * static current slot, which PlaylistManagerReceiver reads back with getCurrentPlaylist when
    * PLAYLIST_EXPANDED arrives. The refresh animation runs until that broadcast or an
    * ERROR_EXPANDING status.
    */
   private void refreshPlaylist() {
      Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68800.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio68800_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.path = "Radio68800/radio_playlist_18";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = this.getPlayMode();
      // Repeat is OFF here, but the receiver copies the activity's current repeat mode onto the
      // expanded playlist.
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.id = this.getClass().getName();
      Radio68800_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68800_track_files);
      intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68800_track_titles);
      intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68800_track_descriptions);
      intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68800_track_types);
      intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68800_playlist.json");
      intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.startRefreshAnimation();
   }

   /**
    * Binds the current playlist to the list, creating the adapter on the first call, scrolls back
    * to the saved row, then handles any pending auto-play. Auto-play needs both the playlist and
    * the service; if the service is not connected yet, onServiceConnected runs the same request.
    */
   private void refreshTrackList() {
      if(this.trackList != null) {
         if(this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio68800));
         } else {
            AudioListAdapter adapter = (AudioListAdapter)this.trackList.getAdapter();
            if(adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         this.restoreListPosition();
         if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
               boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
               // An auto-play request only starts a track when the service is stopped, or is
               // paused on a different playlist. A service already playing is never
               // interrupted.
               if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrack(this.autoPlayTrack);
               }

               // The request is dropped after one attempt, even when the service was busy and
               // nothing played.
               this.autoPlayTrack = -1;
            } else {
               if(!this.autoPlayFirst) {
                  return;
               }

               boolean samePlaylist1 = this.playlist.isSameAs(this.audioService.getPlaylist());
               if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist1) {
                  this.playTrack(0);
               }
            }

            this.autoPlayFirst = false;
         }
      }

   }

   /**
    * Records the text in statusText even when the view cannot be found, so it is still saved with
    * the instance state.
    */
   private void setTitleText(String text) {
      this.statusText = text;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(text);
      }

   }

   /**
    * Looks the time view up on first use; the blinker and the progress loop then reuse the cached
    * view.
    */
   private void setTimeText(String text) {
      if(this.timeView == null) {
         this.timeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.timeView != null) {
         this.timeView.setText(text);
      }

   }

   /**
    * Selects trackIndex, hands this playlist to the service and sends the play action with
    * TRACK_INDEX. The track comes from the adapter, so trackList must exist. Without a track or a
    * service, only the playlist index changes.
    */
   private void playTrack(int trackIndex) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(trackIndex);
      }

      AudioListAdapter adapter = (AudioListAdapter)this.trackList.getAdapter();
      AudioItem track = adapter != null?adapter.getItem(trackIndex):null;
      if(track != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.playerType = 3;
         // Auto-resume is turned off before the play intent is sent. The track then starts from
         // the play action rather than from an earlier paused state.
         this.audioService.setAutoResume(false);
         Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
         playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", trackIndex);
         this.startService(playIntent);
         // Clearing titleView makes the next updatePlaybackUi write the service's now-playing
         // text.
         this.titleView = null;
         // On a first play before the connection is up, binding with the play intent and flag 1
         // (BIND_AUTO_CREATE) and setting bindRequested keep onStart from binding a second time;
         // onServiceConnected then refreshes the UI.
         if(!this.serviceBound) {
            this.bindRequested = true;
            this.bindService(playIntent, this.audioConnection, 1);
         } else {
            this.updatePlaybackUi();
         }
      }
   }

   /**
    * Maps 1, 2 and 4 to the ringtone, notification and alarm names, the same codes setTrackAsSound
    * passes on as RINGTONE_TYPE. Any other value, including 3, throws IllegalArgumentException.
    */
   private String getSoundTypeName(int type) {
      int soundRes;
      switch(type) {
      case 1:
         soundRes = R.string.ringtone;
         break;
      case 2:
         soundRes = R.string.notification_sound;
         break;
      case 3:
      default:
         throw new IllegalArgumentException("Invalid type: " + type);
      case 4:
         soundRes = R.string.alarm_sound;
      }

      return this.getString(soundRes);
   }

   /**
    * Puts this playlist into the manager's static slot before starting the SAVE action, which
    * writes Radio68800_playlist.json.
    */
   private void savePlaylistFile() {
      Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68800.PlaylistManager.action.SAVE", (Uri)null, this, Radio68800_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68800_playlist.json");
      Radio68800_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   /**
    * Asks the manager to load Radio68800_playlist.json, passing maxAgeMsec as MAX_AGE_MILLISECS.
    * The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the
    * receiver expand the playlist afresh.
    */
   private void loadPlaylist(long maxAgeMsec) {
      Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68800.PlaylistManager.action.LOAD", (Uri)null, this, Radio68800_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68800_playlist.json");
      intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);
      this.startService(intent);
   }

   // Hands the given playlist to the audio service, keeping the service's current track selected in it.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.ensureInitialized();
            // When the service holds a playlist that is neither this activity's nor the same as the
            // new one, the service keeps its own and nothing is handed over.
            if(!servicePlaylist.matches((Object)this.playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }
            }

            // For example, the service playlist's index is 3, but its item 3 is not the item the
            // service is playing; if that item sits at 5 in newPlaylist, index 5 is used. The
            // lookup tries indexOf first and then the item's uri, and an invalid result leaves
            // newPlaylist's own index alone.
            int currentIndex = servicePlaylist.getCurrentIndex();
            if(currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
               AudioItem currentItem = this.audioService.getCurrentItem();
               if(currentItem != null) {
                  currentIndex = newPlaylist.indexOf(currentItem);
                  if(currentIndex == -1) {
                     currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                  }
               } else {
                  currentIndex = -1;
               }
            }

            if(newPlaylist.isValidIndex(currentIndex)) {
               newPlaylist.setCurrentIndex(currentIndex);
            }

            // The new playlist takes the service's playback state, so both sides agree after the
            // swap.
            newPlaylist.playerState = this.audioService.getState();
         }

         // When the service held no playlist, the new one is handed over directly.
         this.audioService.setPlaylist(newPlaylist);
         this.audioService.playerType = 3;
      }

   }

   /**
    * Checks in turn for mounted external storage, a playlist, a valid index, an item that is not a
    * live stream, and telephony when setting a ringtone; each failure shows a long toast. On
    * success, SetRingtoneService gets the item, the playlist folder and the type.
    */
   private void setTrackAsSound(int itemId, int type) {
      if(isStorageMounted()) {
         if(this.playlist != null) {
            AudioItem track;
            if(this.playlist.isValidIndex(itemId)) {
               track = this.playlist.getItem(itemId);
            } else {
               track = null;
            }

            if(track != null) {
               if(track.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                  return;
               }

               if(!this.hasTelephony() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", track);
               intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         String message = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)});
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      }

   }

   /**
    * Stores the request so it survives the permission round trip. Without WRITE_EXTERNAL_STORAGE
    * it either shows a rationale dialog first or asks directly, and the answer arrives in
    * onRequestPermissionsResult. With the permission it maps request code 3 to type 4, as
    * getSoundTypeName expects, runs the request and clears the pending values.
    */
   private void setSoundWithPermission(int requestCode, int id) {
      this.pendingRequestCode = requestCode;
      this.pendingItemId = id;
      // 0 is PERMISSION_GRANTED.
      if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                  // -1 is BUTTON_POSITIVE; any other button clears the pending request.
                  case -1:
                     ActivityCompat.requestPermissions(Radio68800.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio68800.this.pendingRequestCode);
                     return;
                  default:
                     Radio68800.this.pendingRequestCode = -1;
                     Radio68800.this.pendingItemId = -1;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Radio68800.this.pendingRequestCode = -1;
                  Radio68800.this.pendingItemId = -1;
               }
            });
         } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
         }
      } else {
         switch(requestCode) {
         case 1:
            this.setTrackAsSound(id, 1);
            break;
         case 2:
            this.setTrackAsSound(id, 2);
            break;
         case 3:
            this.setTrackAsSound(id, 4);
         }

         this.pendingRequestCode = -1;
         this.pendingItemId = -1;
      }

   }

   /**
    * Both buttons share clickListener, so callers tell them apart by the which value. The cancel
    * listener covers dismissing the dialog with back or an outside tap.
    */
   private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
      builder.setMessage(message);
      builder.setPositiveButton(R.string.ok, clickListener);
      builder.setNegativeButton(android.R.string.cancel, clickListener);
      builder.setOnCancelListener(cancelListener);
      builder.create().show();
   }

   /**
    * On OK, opens the system write-settings screen for this package with request code 50.
    * onActivityResult then resumes the stored request through setSoundWithPermission if the
    * permission is now granted.
    */
   private void requestWriteSettings(int requestCode, int id) {
      this.pendingRequestCode = requestCode;
      this.pendingItemId = id;
      this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case -1:
               Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
               settingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
               Radio68800.this.startActivityForResult(settingsIntent, 50);
               return;
            default:
               Radio68800.this.pendingRequestCode = -1;
               Radio68800.this.pendingItemId = -1;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Radio68800.this.pendingRequestCode = -1;
            Radio68800.this.pendingItemId = -1;
         }
      });
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Private preference file shared by setPlayMode and setRepeatMode.
    */
   private SharedPreferences getAudioPreferences() {
      return this.getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Negative positions are ignored; any other position plays that row and logs a Play event.
    */
   @Override
   public final void onItemClick(int position) {
      if(position >= 0) {
         this.playTrack(position);
         getEventName();
         this.getActivityTitleForAnalytics();
         Analytics.logEvent("Radio", "Play", "Radio68800");
      }

   }

   /**
    * Each item's group id names the action, and its item id carries the list position, which
    * onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm
    * and 4 share; the ringtone item also needs telephony.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      if(this.playlist != null && this.playlist.isValidIndex(position)) {
         AudioItem track = this.playlist.getItem(position);
         if(track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else {
            // A null item still gets a generic header and the allowed sound and share actions.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneAllowed && this.hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Radio68800_activity_title);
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
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request 50 is the write-settings screen opened by requestWriteSettings. If the permission is
    * now held and a request is pending, it continues to the storage permission step; otherwise the
    * pending request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSettings()) {
            if(this.pendingRequestCode != -1 && this.pendingItemId != -1) {
               this.setSoundWithPermission(this.pendingRequestCode, this.pendingItemId);
            }
         } else {
            this.pendingRequestCode = -1;
            this.pendingItemId = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Dispatches the control buttons. Play hands this playlist to the service and plays its current
    * index, or 0 without a playlist. Previous and next go through the service only while it plays
    * this playlist; otherwise they just move the playlist's index and redraw the list.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.playerType = 3;
               Intent playIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
               int position = 0;
               if(this.playlist != null) {
                  position = this.playlist.getCurrentIndex();
               }

               playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
               playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
               this.startService(playIntent);
               getEventName();
               this.getActivityTitleForAnalytics();
               Analytics.logEvent("Radio", "Play", "Radio68800");
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               Intent intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               Intent intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(intent);
            }
         } else if(id == R.id.prev) {
            if(this.isPlayingPlaylist()) {
               Intent intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(intent);
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isPlayingPlaylist()) {
               Intent intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
               this.startService(intent);
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            if(this.getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setPlayMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it reads
            // as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeat = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeat) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Item id -1 carries no position and goes to the superclass. Handled groups return true even
    * when a null check skips the action, and unknown groups fall back to super.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int itemId = item.getItemId();
      if(itemId == -1) {
         return super.onContextItemSelected(item);
      }

      int group = item.getGroupId();
      switch(group) {
      case 1:
         // Each sound request first needs write-settings access and then storage permission;
         // request code 1, 2 or 3 is carried through both prompts.
         if(this.ringtoneAllowed) {
            if(this.canWriteSettings()) {
               this.setSoundWithPermission(1, itemId);
            } else {
               this.requestWriteSettings(1, itemId);
            }
         }
         break;
      case 2:
         if(this.notificationAllowed) {
            if(this.canWriteSettings()) {
               this.setSoundWithPermission(2, itemId);
            } else {
               this.requestWriteSettings(2, itemId);
            }
         }
         break;
      case 3:
         if(this.alarmAllowed) {
            if(this.canWriteSettings()) {
               this.setSoundWithPermission(3, itemId);
            } else {
               this.requestWriteSettings(3, itemId);
            }
         }
         break;
      case 4:
         if(this.shareAllowed) {
            Intent shareIntent = null;
            String message;
            if(this.playlist != null) {
               AudioItem track = this.playlist.getItem(itemId);
               if(track != null) {
                  shareIntent = new Intent("android.intent.action.SEND");
                  shareIntent.setType("text/plain");
                  // An empty share text, such as for an item with neither title nor uri, is
                  // replaced by the station name from noTrackNameRes.
                  if("".equals(message = this.getNowPlayingText(track))) {
                     String trackName = StationNames.getName(this, this.noTrackNameRes);
                     message = this.getString(R.string.listening_to, new Object[]{trackName});
                  }

                  shareIntent.putExtra("android.intent.extra.TEXT", message);
               } else {
                  message = this.getString(R.string.error_could_not_get_selected_item);
                  Toast.makeText(this, message, Toast.LENGTH_LONG).show();
               }
            } else {
               message = this.getString(R.string.error_no_playlist);
               Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

            if(shareIntent != null) {
               this.startActivity(shareIntent);
            }
         }
         break;
      // Starts the info lookup: pendingTrackItem is stored, dialog 3 is shown, and onPrepareDialog
      // then starts the fetch.
      case 6:
         if(this.playlist != null) {
            AudioItem track = this.playlist.getItem(itemId);
            if(track != null) {
               this.pendingTrackItem = track;
               this.showDialog(3);
            }
         }
         break;
      // Download-then-play for a remote track that is not a live stream. The play intent carries
      // the track index, player type 3, the playlist id, the manager prefix, the title and a
      // PendingIntent that loads the saved playlist file; it is then wrapped as a PendingIntent
      // and handed to the cache download as its autoplay action.
      case 11:
         if(this.playlist != null) {
            AudioItem track = this.playlist.getItem(itemId);
            if(track != null && track.isRemote() && !track.type.isLiveStream()) {
               // Distinct request codes from RequestCodes.next keep the two PendingIntents apart,
               // since PendingIntent matching ignores extras.
               int playRequestCode = RequestCodes.next();
               Playlist currentPlaylist = this.playlist;
               String title = track.title;
               Intent playIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", (Uri)null, this, AudioService.class);
               playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", itemId);
               playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
               if(currentPlaylist != null) {
                  playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", currentPlaylist.id);
               }

               playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", Radio68800_PlaylistManager.getPrefix());
               if(title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
               }

               Intent loadIntent = Radio68800_PlaylistManager.createLoadIntent(this, "Radio68800_playlist.json");
               playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
               PendingIntent playPending = PendingIntent.getService(this, playRequestCode, playIntent, 0);
               if(playPending != null) {
                  // Without a bound cache service, the same request goes out as a DOWNLOAD intent
                  // with AUTOPLAY set to true.
                  if(this.cacheService != null) {
                     this.cacheService.download(track.uri, false, true, playPending);
                  } else {
                     Intent downloadIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", track.uri);
                     downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", playPending);
                     this.startService(downloadIntent);
                  }

                  getEventName();
                  this.getActivityTitleForAnalytics();
                  Analytics.logEvent("Radio", "Play", "Radio68800");
               } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         }
         break;
      // Download only, with autoplay off; live streams and local items are skipped.
      case 12:
         if(this.playlist != null) {
            AudioItem track = this.playlist.getItem(itemId);
            if(track != null && track.isRemote() && !track.type.isLiveStream()) {
               if(this.cacheService != null) {
                  this.cacheService.startDownload(track.uri);
               } else {
                  Intent downloadIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", track.uri);
                  downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                  this.startService(downloadIntent);
               }
            }
         }
         break;
      // Cancelling needs the bound cache service; this group has no intent fallback.
      case 13:
         if(this.playlist != null && this.cacheService != null) {
            AudioItem track = this.playlist.getItem(itemId);
            if(track != null) {
               this.cacheService.cancelDownload(track.uri);
            }
         }
         break;
      case 14:
      case 15:
         this.playTrack(itemId);
         getEventName();
         this.getActivityTitleForAnalytics();
         Analytics.logEvent("Radio", "Play", "Radio68800");
         break;
      case 16:
         // Pause and stop apply only to the current track of the playlist the service is playing.
         if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(pauseIntent);
         }
         break;
      case 17:
         if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(stopIntent);
         }
         break;
      // Resets the saved progress to 0. For the current track of the playlist being played,
      // playback is stopped first; for any other track only the cache progress changes, and only
      // when the cache service is bound.
      case 18:
         if(this.audioService != null && this.playlist != null) {
            boolean changed = false;
            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.playerType = 3;
               this.audioService.setAutoResume(false);
               this.audioService.stopPlayback();
               if(this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
               }

               changed = true;
            } else if(this.cacheService != null) {
               this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
               changed = true;
            }

            if(changed) {
               RecyclerView.Adapter adapter = this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;
      // Deletes the cached copy of the item through the bound service, or with a DELETE intent
      // when the service is not bound.
      case 19:
         if(this.playlist != null) {
            AudioItem track = this.playlist.getItem(itemId);
            if(track != null) {
               if(this.cacheService != null) {
                  this.cacheService.delete(track.uri);
               } else {
                  Intent deleteIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", track.uri);
                  this.startService(deleteIntent);
               }
            }
         }
         break;
      default:
         return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Order matters here: broadcastManager is fetched first for onStart, the controls stub is
    * inflated before the buttons are looked up, and the list is set up before anything calls
    * refreshTrackList.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Radio68800_activity_title);
      // The controls layout is swapped into the stub before inflation, and a failed inflate hides
      // the stub.
      ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
      if(stub != null) {
         stub.setLayoutResource(R.layout.radio_controls);
         // An inflated id of View.NO_ID keeps the id set in the inflated layout, which the
         // later R.id.music_controls lookup depends on.
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if(inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      if(this.stopButton == null) {
         this.stopButton = (ImageButton)this.findViewById(R.id.stop);
      }

      if(this.stopButton != null) {
         this.stopButton.setOnClickListener(this);
      }

      // The layout must contain R.id.recycler, because playTrack, onClick and the receivers call
      // getAdapter on trackList without a null check.
      this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
      this.trackList.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.trackList.setLayoutManager(this.layoutManager);
      // noTrackNameRes may already be set; only -1 picks the default.
      if(this.noTrackNameRes == -1) {
         this.noTrackNameRes = StationNames.getDefaultIndex(this);
      }

      boolean showInfo;
      // Restores the info-dialog fields, the title text and the refresh flags. A saved
      // pendingTrackItem means a lookup was running, so showInfo is forced to true.
      if(savedInstanceState != null) {
         showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = showInfo;
         this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
         this.pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if(this.pendingTrackItem != null) {
            showInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if(this.statusText != null) {
            this.setTitleText(this.statusText);
         }

         this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         showInfo = false;
      }

      Intent startIntent = this.getIntent();
      // Intent extras are read only on a fresh start, so recreation does not replay an auto-play
      // request.
      if(startIntent != null && savedInstanceState == null) {
         this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
         startIntent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayFirst = false;
      // When the manager is not already loading, an expandable playlist is loaded asynchronously
      // with a limit of 86400000 ms, which is 24 hours, or 0 while an info dialog is open or
      // pending. A plain playlist is built from the resource arrays at once and shown.
      if(!Radio68800_PlaylistManager.isLoading(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68800_track_types, R.array.Radio68800_track_files);
         if(this.playlistExpandable) {
            this.needRefresh = true;
            this.loadPlaylist(!this.showingTrackInfo && !showInfo ? 86400000L : 0L);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Radio68800/radio_playlist_18";
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68800_track_files, R.array.Radio68800_track_titles, R.array.Radio68800_track_descriptions, R.array.Radio68800_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = this.getPlayMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.id = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.refreshTrackList();
         }
      } else {
         // A load is already running, as after recreation. The flags are computed only on a fresh
         // start, since otherwise they came from the saved state, and the refresh animation
         // resumes if the manager is expanding.
         if(savedInstanceState == null) {
            this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68800_track_types, R.array.Radio68800_track_files);
         }

         if(Radio68800_PlaylistManager.isExpanding(this)) {
            this.startRefreshAnimation();
         }
      }

      // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
      this.setVolumeControlStream(3);
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
      if(display != null) {
         this.displayRotation = display.getRotation();
      }

      // -1 tells applyColors to take the color from the toolbar theme.
      this.applyColors(-1);
   }

   /**
    * Dialog 2 shows the track info from trackInfoView; dialog 3 is the progress spinner shown
    * during a lookup.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
               // OK and cancel both clear showingTrackInfo, so a later save no longer records the
               // dialog as open.
               Radio68800.this.showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               Radio68800.this.showingTrackInfo = false;
            }
         }).create();
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         // Cancelling the spinner cancels the running lookup with interruption and removes dialog
         // 3 so it is built afresh next time; with no task it only closes.
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
               if(Radio68800.this.trackInfoTask != null) {
                  Radio68800.this.trackInfoTask.cancel(true);
                  Radio68800.this.trackInfoTask = null;
                  Radio68800.this.pendingTrackItem = null;
                  Radio68800.this.removeDialog(3);
               }

            }
         });
         return progressDialog;
      default:
         return super.onCreateDialog(id);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      // The share item is pinned to the toolbar with flag 2, SHOW_AS_ACTION_ALWAYS, or removed
      // when sharing from the toolbar is off.
      if(this.shareActionAllowed) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(2);
            if(shareItem != null) {
               shareItem.setShowAsAction(2);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept only for expandable playlists, and an animation requested before
      // the menu existed starts here.
      if(this.needRefresh) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if(this.refreshAnimating) {
            this.startRefreshAnimation();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy() {
      if(this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.pendingTrackItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      // Saving the position first lets refreshTrackList scroll back to the same row after
      // expansion.
      case R.id.refresh:
         this.saveListPosition();
         this.refreshPlaylist();
         getEventName();
         this.getActivityTitleForAnalytics();
         Analytics.logEvent("Radio", "Refresh", "Radio68800");
         Analytics.logDetail("Radio", "Refresh", (String)null);
         handled = true;
         break;
      case R.id.share:
         // The share text prefers the service's now-playing text, skipping the no_track
         // placeholder, and appends a space and the uri for a remote item. Otherwise it uses the
         // playlist's current item, and as a last resort the default station name.
         String title = "";
         if(this.audioService != null && this.audioService.hasCurrentTrack()) {
            String trackName = this.audioService.getNowPlayingText();
            if(trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track))) {
               title = this.getString(R.string.listening_to, new Object[]{trackName});
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isRemote()) {
               if(title.length() > 0) {
                  title = title + " ";
               }

               title = title + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            title = this.getNowPlayingText(this.playlist.getCurrentItem());
         }

         if(title.length() == 0) {
            title = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.noTrackNameRes)});
         }

         Intent shareIntent = new Intent("android.intent.action.SEND");
         shareIntent.setType("text/plain");
         shareIntent.putExtra("android.intent.extra.TEXT", title);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
            this.startService(stopIntent);
         }

         handled = true;
         break;
      case R.id.shuffle_mode_on:
         this.setPlayMode(Playlist.ShuffleMode.SHUFFLE, (String)null);
         break;
      case R.id.shuffle_mode_off:
         this.setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, (String)null);
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
            handled = true;
         }
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
            handled = true;
         }
      }

      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause() {
      // Saves the list row, player state and current index each time the screen leaves the
      // foreground.
      super.onPause();
      this.saveListPosition();
      this.retainingInstance = false;
   }

   /**
    * Called each time dialog 2 or 3 is shown. For 2 it copies the six trackInfo fields into the
    * view, hiding the heading, rule and text of any empty section. For 3 it starts the lookup for
    * pendingTrackItem; since onCreate restores that item, a lookup cut off by recreation starts
    * again when the dialog is prepared again.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
               // An empty or null title shows track_has_no_title.
               textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionTextView != null) {
                  descriptionTextView.setText(this.trackInfoDescription);
                  descriptionTextView.setVisibility(View.VISIBLE);
                  // The scroll is posted so that it runs after the new description text has been
                  // laid out.
                  final ScrollView sv = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(sv != null) {
                     sv.post(new Runnable() {
                        @Override
                        public final void run() {
                           sv.scrollTo(0, Radio68800.this.trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionTextView != null) {
                  descriptionTextView.setVisibility(View.GONE);
               }
            }
         }
      } else if(id == 3) {
         final AudioItem item = this.pendingTrackItem;
         if(item != null) {
            if(item.type.isLiveStream()) {
               // A stream whose uri equals the last one recorded in lastBadHtml is not fetched
               // again. The dialog is filled at once with StreamInfo.empty().
               if(this.isNewBadHtml(item.uri)) {
                  this.pendingTrackItem = item;
                  RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Radio68800_TrackInfoDownloadListener(this, item));
                  this.trackInfoTask = task;
                  task.execute(new String[]{item.uri});
               } else {
                  this.showTrackInfo(item, StreamInfo.empty());
               }
            } else {
               this.pendingTrackItem = item;
               MetadataListener fileListener = new Radio68800_TrackInfoMetadataListener(this, item);
               // Assets are opened as a file descriptor under the playlist folder, so folder
               // "radio" and uri "a.mp3" give "radio/a.mp3". Other items that are not live streams
               // are read by HtmlInfoTask from their uri.
               if(item.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                  this.trackInfoTask = assetTask;

                  try {
                     String uri = item.uri;
                     String folder = this.playlist != null ? this.playlist.folder : null;
                     String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                     assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  } catch (IOException e) {
                     // The lookup state is cleared before the error runnable is posted.
                     e.printStackTrace();
                     this.trackInfoTask = null;
                     this.pendingTrackItem = null;
                     if(this.handler != null) {
                        this.handler.post(new Radio68800_TrackInfoErrorRunnable(this, item));
                     }
                  }
               } else {
                  HtmlInfoTask htmlTask = new HtmlInfoTask(fileListener);
                  this.trackInfoTask = htmlTask;
                  htmlTask.execute(new String[]{item.uri});
               }
            }
         } else {
            // Without a pending item there is nothing to look up, so the progress dialog is closed
            // with a toast and the failure is logged.
            if(this.handler != null) {
               this.handler.post(new Radio68800_UnableToGetInfoRunnable(this));
            }

            Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
         }
      }

   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Codes 1, 2 and 3 map to types 1, 2 and 4, as in setSoundWithPermission. An empty
    * grantResults, which a cancelled request can produce, counts as denial, and the pending values
    * are cleared afterwards in every case.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setTrackAsSound(this.pendingItemId, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setTrackAsSound(this.pendingItemId, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == 0) {
            this.setTrackAsSound(this.pendingItemId, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      this.pendingRequestCode = -1;
      this.pendingItemId = -1;
   }

   /**
    * For an expandable playlist the manager's status decides: EXPANDED runs the expansion again,
    * SAVED reloads the file with the 24-hour limit, and any other status leaves it alone.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdManager.reset();
         PlaylistStatus status = Radio68800_PlaylistManager.getStatus(this);
         if(status == PlaylistStatus.EXPANDED) {
            this.refreshPlaylist();
         } else if(status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Keys match the ones onCreate reads. The dialog scroll is captured only while dialog 2 is
    * showing; otherwise the key is absent and onCreate reads 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
      }

      outState.putString("LastBad7Html", this.lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View sv = this.trackInfoView.findViewById(R.id.scrollview);
         if(sv != null) {
            this.trackInfoScrollY = sv.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
      outState.putBoolean("NeedRefreshAction", this.needRefresh);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds to AudioService with the START action and player type 3 unless a bind is pending or up,
    * and registers the three local receivers. Each receiver is created only when null, matching
    * onStop, which unregisters and clears them. updatePlaybackUi then refreshes from whatever
    * service reference is held.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent startIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", (Uri)null, this, AudioService.class);
         startIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
         this.bindService(startIntent, this.audioConnection, 1);
      }

      if(this.audioReceiver == null) {
         IntentFilter stateFilter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
         stateFilter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
         stateFilter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
         stateFilter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
         stateFilter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
         stateFilter.addCategory("android.intent.category.DEFAULT");
         this.audioReceiver = new AudioServiceReceiver();
         if(this.audioReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioReceiver, stateFilter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app377067.Radio68800.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.mivorio.dev396765.app377067.Radio68800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.mivorio.dev396765.app377067.Radio68800.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.mivorio.dev396765.app377067.Radio68800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.mivorio.dev396765.app377067.Radio68800.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
         }
      }

      this.updatePlaybackUi();
   }

   /**
    * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
    * pass, unbinds, unregisters the receivers and drops the cached title and seek bar views so
    * they are looked up again.
    */
   @Override
   public void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Radio68800_PlaylistManager.isSaving(this)) {
         this.savePlaylistFile();
      }

      if(this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // The service is unbound when a bind was requested or the connection came up. The flags are
      // cleared so onStart rebinds.
      if(this.serviceBound || this.bindRequested) {
         this.unbindService(this.audioConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }

      if(this.audioReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioReceiver);
         this.audioReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      this.titleView = null;
      this.seekBar = null;
      // The blink and the progress loop start again when the service connects on the next onStart.
      this.stopBlinking();
      if(this.timeView != null) {
         // Ends the progress loop, which would otherwise keep reposting itself through timeView
         // while the service plays.
         this.timeView.removeCallbacks(this.progressUpdater);
      }

      this.stopRefreshAnimation();
   }

   /**
    * A primary value of -1 means no swatch, and the controls' background is left as it is. The
    * secondary value is what applyColors uses to tint the icons and texts.
    */
   @Override
   protected void onToolbarSwatchReady(int colorPrimary, int colorSecondary) {
      if(colorPrimary != -1) {
         this.swatchColor = colorPrimary;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.swatchColor);
         }
      }

      this.applyColors(colorSecondary);
   }

   /**
    * With -1, takes the primary color of the toolbar theme; with no toolbar theme, primaryColor
    * keeps its current value. The play, pause and stop icons are tinted with SRC_IN, which keeps
    * each icon's shape but replaces its color, and the title and time texts take the same color.
    */
   private void applyColors(int primaryColorValue) {
      if(primaryColorValue == -1) {
         int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if(themeResId != 0) {
            primaryColorValue = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            this.primaryColor = primaryColorValue;
         }
      } else {
         this.primaryColor = primaryColorValue;
      }

      this.secondaryColor = this.primaryColor;
      int toolbarThemeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(toolbarThemeRes != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), this.primaryColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
      if(trackTitle != null) {
         trackTitle.setTextColor(this.primaryColor);
      }

      TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
      if(timeCurrent != null) {
         timeCurrent.setTextColor(this.primaryColor);
      }

      ImageView stopView = (ImageView)this.findViewById(R.id.stop);
      if(stopView != null) {
         stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

   }

   /**
    * Empty and without a super call, so the superclass's handling does not run.
    */
   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * On connect, takes the service from the binder, marks it bound, refreshes the UI and starts
    * blinking if this playlist is paused, then reconciles the playlists and runs any pending
    * auto-play.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Radio68800.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         Radio68800.this.serviceBound = true;
         Radio68800.this.updatePlaybackUi();
         if(Radio68800.this.audioService != null && Radio68800.this.isPlayingPlaylist() && Radio68800.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            Radio68800.this.startBlinking();
         }

         if(Radio68800.this.playlist != null && Radio68800.this.audioService != null) {
            Playlist playlistFromService = Radio68800.this.audioService.getPlaylist();
            // If the service holds a non-empty playlist that isSameAs this one, the activity
            // adopts the service's object, so both share one current index and state, and points
            // the adapter at it. If the service has no playlist or an empty one, this playlist is
            // handed over. A different non-empty playlist in the service is left in place.
            if(playlistFromService != null && playlistFromService.size() != 0) {
               if(Radio68800.this.playlist.isSameAs(playlistFromService)) {
                  Radio68800.this.playlist = playlistFromService;
                  Radio68800.this.audioService.playerType = 3;
                  Radio68800.this.audioService.setAutoResume(false);
                  AudioListAdapter adapter = (AudioListAdapter)Radio68800.this.trackList.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(playlistFromService);
                  }
               }
            } else {
               Radio68800.this.audioService.setPlaylist(Radio68800.this.playlist);
               Radio68800.this.audioService.playerType = 3;
               Radio68800.this.audioService.setAutoResume(false);
            }

            if(Radio68800.this.autoPlayTrack >= 0) {
               Radio68800.this.playTrack(Radio68800.this.autoPlayTrack);
               Radio68800.this.autoPlayTrack = -1;
               Radio68800.this.autoPlayFirst = false;
            } else if(Radio68800.this.autoPlayFirst) {
               Radio68800.this.playTrack(0);
               Radio68800.this.autoPlayFirst = false;
            }
         }

      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Radio68800.this.serviceBound = false;
      }
   };
   /**
    * On connect, sets the shared cache file and merges this screen's own cache file into it.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         Radio68800.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         Radio68800.this.cacheBound = true;
         Radio68800.this.cacheService.setCacheFile("audio_cache.dat");
         Radio68800.this.cacheService.mergeCacheFile("Radio68800_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Radio68800.this.cacheBound = false;
         Radio68800.this.loadTask = null;
      }
   };

   /**
    * Clears the lookup state at once, then posts the dialog work to the main-thread handler, so a
    * caller on any thread ends up updating the dialogs there. The spinner is removed before dialog
    * 2 is filled and shown with its scroll at the top. onPrepareDialog calls this directly for a
    * stream whose uri matches lastBadHtml.
    */
   void showTrackInfo(final AudioItem item, final StreamInfo info) {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
      if(this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Radio68800.this.removeDialog(3);
               Radio68800.this.fillTrackInfo(item, info);
               Radio68800.this.trackInfoScrollY = 0;
               Radio68800.this.showingTrackInfo = true;
               Radio68800.this.showDialog(2);
               Analytics.logDetail("Radio", "Show Track Info", Radio68800.this.isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
            }
         });
      }

   }

   /**
    * Drops the running lookup, as its result has arrived.
    */
   void clearTrackInfo() {
      this.trackInfoTask = null;
      this.pendingTrackItem = null;
   }

   /**
    * A new info dialog starts scrolled to the top.
    */
   void prepareTrackInfoDialog() {
      this.trackInfoScrollY = 0;
   }

   /**
    * Writes the six fields that onPrepareDialog copies into dialog 2.
    */
   private void fillTrackInfo(AudioItem item, StreamInfo info) {
      String shoutcast;
      // StreamInfo.empty() is the marker for no metadata. In that case the title is the track title
      // alone and the stream status section stays empty, so onPrepareDialog hides it.
      if(info != null && info != StreamInfo.empty()) {
         String separator = System.getProperty("line.separator");
         // With a song title, the title becomes the track title, a blank line, then the song
         // title. The platform line separator is used twice.
         this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
         // status 0 is shown as offline; any other value is shown as online.
         shoutcast = new StringBuilder()
               .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
               .append(this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(separator)
               .append(this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).append(separator)
               .append(this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).append(separator)
               .append(this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)})).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcast = "";
      }

      this.trackInfoShoutcast = shoutcast;
      // Artist, album and year are set to empty, so their sections are hidden in a stream's info
      // dialog.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action) && "com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action)) {
            ;
         }

      }
   }

   /**
    * Handles the manager's results. LOADED and EXPANDED both replace the playlist with the
    * manager's current one, keep the activity's repeat and shuffle modes, sync the service and
    * redraw the list. LOADED also saves the file and restarts blinking if playback is paused, and
    * EXPANDED stops the refresh animation. NOT_LOADED falls back to expansion.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean updateService = true;
         if("com.mivorio.dev396765.app377067.Radio68800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // updateService is false when there is no service or the service plays another
            // playlist; a service with no playlist is updated.
            if(Radio68800.this.audioService == null || Radio68800.this.audioService.getPlaylist() != null && !Radio68800.this.audioService.getPlaylist().isSameAs(Radio68800.this.playlist)) {
               updateService = false;
            }

            // The modes are read before the playlist field is replaced, since afterwards
            // getPlayMode would read them from the new playlist.
            Playlist.RepeatMode repeatMode = Radio68800.this.playlist != null ? Radio68800.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Radio68800.this.getPlayMode();
            Playlist loadedPlaylist = Radio68800_PlaylistManager.getCurrentPlaylist();
            if(loadedPlaylist != null) {
               Radio68800.this.playlist = loadedPlaylist;
               // A loaded playlist keeps the current repeat mode and takes the shuffle mode from
               // getPlayMode, whatever was stored with it.
               Radio68800.this.playlist.repeatMode = repeatMode;
               Radio68800.this.playlist.shuffleMode = shuffleMode;
               Radio68800.this.syncServicePlaylist(Radio68800.this.playlist);
               Radio68800.this.refreshTrackList();
               Radio68800.this.savePlaylistFile();
               if(updateService) {
                  Radio68800.this.audioService.setPlaylist(Radio68800.this.playlist);
                  Radio68800.this.audioService.playerType = 3;
               }

               Radio68800.this.updatePlaybackUi();
               if(Radio68800.this.audioService != null && Radio68800.this.isPlayingPlaylist() && Radio68800.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                  Radio68800.this.startBlinking();
               }
            }

         } else if("com.mivorio.dev396765.app377067.Radio68800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Radio68800.this.refreshPlaylist();
         } else if("com.mivorio.dev396765.app377067.Radio68800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(Radio68800.this.audioService == null || Radio68800.this.audioService.getPlaylist() != null && !Radio68800.this.audioService.getPlaylist().isSameAs(Radio68800.this.playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = Radio68800.this.playlist != null ? Radio68800.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = Radio68800.this.getPlayMode();
            Playlist expandedPlaylist = Radio68800_PlaylistManager.getCurrentPlaylist();
            if(expandedPlaylist != null) {
               Radio68800.this.playlist = expandedPlaylist;
               Radio68800.this.playlist.repeatMode = repeatMode;
               Radio68800.this.playlist.shuffleMode = shuffleMode;
               Radio68800.this.syncServicePlaylist(Radio68800.this.playlist);
               Radio68800.this.refreshTrackList();
               if(updateService) {
                  Radio68800.this.audioService.setPlaylist(Radio68800.this.playlist);
                  Radio68800.this.audioService.playerType = 3;
               }
            }

            // Stopped even when the manager returned no playlist.
            Radio68800.this.stopRefreshAnimation();
         } else if(!"com.mivorio.dev396765.app377067.Radio68800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev396765.app377067.Radio68800.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
            if(statusString != null) {
               // valueOf throws IllegalArgumentException for a name that PlaylistStatus does not
               // define. Only ERROR_EXPANDING changes anything, by stopping the animation.
               PlaylistStatus statusValue = PlaylistStatus.valueOf(statusString);
               switch(statusValue) {
               case ERROR_EXPANDING:
                  Radio68800.this.stopRefreshAnimation();
                  break;
               default:
                  break;
               }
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
    * Applies the service's local broadcasts to the controls, but only while the service plays this
    * playlist, so updates about another playlist are ignored.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(Radio68800.this.isPlayingPlaylist()) {
            if("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
               String state = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
               intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
               switch(AudioService.PlaybackState.valueOf(state)) {
               // Preparing shows the new title and the pause button at 0:00. Stopped resets the
               // progress and shows play, blanking the title unless it already reads no_track.
               // Playing restarts the progress loop, and Paused shows play and blinks the time.
               case Preparing:
                  if(Radio68800.this.audioService != null) {
                     Radio68800.this.setTitleText(Radio68800.this.audioService.getNowPlayingText());
                  }

                  Radio68800.this.updateControlButtons(true);
                  Radio68800.this.stopBlinking();
                  if(Radio68800.this.seekBar != null) {
                     Radio68800.this.seekBar.setProgress(0);
                  }

                  Radio68800.this.setTimeText("0:00");
                  break;
               case Stopped:
                  Radio68800.this.resetProgress();
                  Radio68800.this.updateControlButtons(false);
                  Radio68800.this.stopBlinking();
                  if(Radio68800.this.statusText != null && !Radio68800.this.statusText.equals(Radio68800.this.getString(R.string.no_track))) {
                     Radio68800.this.setTitleText("");
                  }
                  break;
               case Playing:
                  Radio68800.this.updatePlaybackUi();
                  Radio68800.this.updateControlButtons(true);
                  Radio68800.this.stopBlinking();
                  break;
               case Paused:
                  Radio68800.this.updateControlButtons(false);
                  Radio68800.this.startBlinking();
                  break;
               default:
                  break;
               }

               // The list is redrawn after every state change so the rows can reflect the new
               // state.
               RecyclerView.Adapter adapter = Radio68800.this.trackList.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else if("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
               if(Radio68800.this.seekBar != null) {
                  int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                  Radio68800.this.seekBar.setProgress(position);
                  Radio68800.this.setTimeText(TimeFormatter.format(position));
               } else {
                  int position1 = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                  Radio68800.this.setTimeText(TimeFormatter.format(position1));
               }
            } else if("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               // An empty or null text becomes no_track. A non-empty text that arrives while the
               // service is stopped is blanked, unless the title already shows no_track.
               String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
               if(nowPlaying != null && nowPlaying.length() != 0) {
                  if(Radio68800.this.audioService != null && Radio68800.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio68800.this.statusText != null && !Radio68800.this.statusText.equals(Radio68800.this.getString(R.string.no_track))) {
                     nowPlaying = "";
                  }
               } else {
                  nowPlaying = Radio68800.this.getString(R.string.no_track);
               }

               Radio68800.this.setTitleText(nowPlaying);
            } else if("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
               // A null message leaves the title as it was.
               String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
               if(errorMessage != null) {
                  Radio68800.this.setTitleText(errorMessage);
               }
            }

         }
      }
   }

   // Brings the cache service's per-track states in line with the playlist and the current playback.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Owning activity, read for its playlist and services. It has to be assigned before execute,
       * because no constructor sets it.
       */
      Radio68800 radio;

      /**
       * For each playlist item the cache service knows, a cached flag is cleared when caching is
       * off or the file is gone, and a DOWNLOADED entry gets the flag if its file exists or drops
       * to NONE otherwise. With the audio service bound, it also starts queued downloads when
       * auto-download is on, turns PLAYING or STREAMING entries other than the current track into
       * STOPPED, and marks the current track STREAMING, PLAYING or PAUSED. The result tells
       * whether anything was written.
       */
      @Override
      protected final Object doInBackground(Object ... params) {
         Playlist currentPlaylist = this.radio.playlist;
         boolean changed = false;
         if(currentPlaylist != null && this.radio.cacheService != null) {
            boolean cachingEnabled = CachePrefs.isCacheEnabled();
            boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
            if(this.radio.audioService != null) {
               boolean playingPlaylist = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
               // When the service plays another playlist, AudioItem.empty() is compared in place
               // of the service's item, and any PLAYING or STREAMING entry is set to STOPPED.
               AudioItem currentItem = playingPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
               int count = this.radio.playlist.size();
               changed = false;

               // The loop checks isCancelled on each pass, so the cancel in onStop ends it early.
               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.radio.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     boolean isCurrent = item.isSameAs(currentItem);
                     if(this.radio.cacheService.hasItem(uri)) {
                        CacheItem entry = this.radio.cacheService.getItem(uri);
                        if(entry.cached) {
                           if(!(cachingEnabled && this.radio.isCachedFile(uri))) {
                              this.radio.cacheService.setFileExists(uri, false);
                              changed = true;
                           }
                        } else if(entry.state == CacheItem.CacheState.DOWNLOADED) {
                           if(cachingEnabled && this.radio.isCachedFile(uri)) {
                              this.radio.cacheService.setFileExists(uri, true);
                           } else {
                              this.radio.cacheService.setState(uri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState state = entry.state;
                        if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                           if(item.isRemote() && !item.type.isLiveStream()) {
                              this.radio.cacheService.startDownload(item.uri);
                           }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !isCurrent)) {
                           this.radio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     if(playingPlaylist && isCurrent) {
                        CacheItem.CacheState newState;
                        if(this.radio.audioService.isPlaying()) {
                           if(this.radio.audioService.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           } else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        } else {
                           // A current track that is neither playing nor paused keeps its cache
                           // state.
                           if(!this.radio.audioService.isPaused()) {
                              continue;
                           }

                           newState = CacheItem.CacheState.PAUSED;
                        }

                        this.radio.cacheService.setState(uri, newState);
                        changed = true;
                     }
                  }
               }
            } else {
               int count = this.radio.playlist.size();
               changed = false;

               for(int i = 0; i < count && !this.isCancelled(); ++i) {
                  AudioItem item = this.radio.playlist.getItem(i);
                  if(item != null) {
                     String uri = item.uri;
                     if(this.radio.cacheService.hasItem(uri)) {
                        CacheItem entry = this.radio.cacheService.getItem(uri);
                        if(entry.cached) {
                           if(cachingEnabled && this.radio.isCachedFile(uri)) {
                              continue;
                           }

                           this.radio.cacheService.setFileExists(uri, false);
                        } else {
                           if(entry.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if(cachingEnabled && this.radio.isCachedFile(uri)) {
                              this.radio.cacheService.setFileExists(uri, true);
                           } else {
                              this.radio.cacheService.setState(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(this.radio.playlist != null) {
            AudioCacheService service = this.radio.cacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * Redraws the list only when the pass changed something, was not cancelled and the list
       * still exists.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if(!this.isCancelled() && changed && this.radio.trackList != null) {
            RecyclerView.Adapter adapter = this.radio.trackList.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
