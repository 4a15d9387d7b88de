/*
 * Runs a radio station list screen. It builds or loads a Playlist of stations, shows it in a
 * RecyclerView, and controls playback by sending started Intents to an AudioService that it also
 * binds to. Downloads go through an AudioCacheService: the code calls it directly when
 * cacheService is connected and otherwise sends it Intents. onStart binds the service and
 * registers three local broadcast receivers; onServiceConnected then reconciles this screen's
 * playlist with the service's and serves any pending auto-play; onStop unbinds, unregisters and
 * stops the time-display loops. Playlist loads and expansions go through
 * Radio68786_PlaylistManager, which answers by broadcast and hands the new Playlist back through a
 * static slot. Context-menu actions use fields to carry their pending state between dialogs,
 * permission callbacks and onActivityResult.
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

/**
 * Acts as its own click listener for the player buttons and as the item-click and context-menu
 * listener for the list rows. All three routes lead back into this Activity's playlist and service
 * fields.
 */
public class Radio68786 extends MivorioActivity 
    implements  View.OnClickListener, 
                AudioListAdapter.ItemClickListener, 
                AudioListAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    // Checks whether the parent Activity of this class can be reached.
    // It only needs to be instantiated once per class, so it's static
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    
    // Member Variables
    
    // Shares broadcasts between this Activity and its associated services
    private LocalBroadcastManager broadcastManager;
    
    // Synchronizes the cache states of the playlist items with the
    // AudioService and the AudioCacheService
    private CacheSyncTask cacheSyncTask;
    
    // The following members are used with the track info dialog
    private View trackInfoView;
    /**
     * Vertical offset of the track info dialog's ScrollView. onSaveInstanceState reads it from the
     * live view, onCreate restores it, and onPrepareDialog scrolls back to it after layout.
     * showTrackInfo resets it to 0 so that each newly shown dialog starts at the top.
     */
    int trackInfoScrollY;
    /**
     * These dialog strings are filled by fillTrackInfo, or cleared in onPrepareDialog's null-item
     * path. They are saved and restored across recreation. onPrepareDialog reads them and hides
     * each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream status text that fillTrackInfo builds from a StreamInfo. It is empty when
     * no info is available, which hides that dialog section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and saved as a Parcelable,
     * so a recreated Activity treats track info as active. It is cleared when the result is shown,
     * when the asset cannot be opened, or when the fetch is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background fetch started by onPrepareDialog for dialog 3. The progress dialog's cancel
     * listener and onDestroy cancel it through this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI by isNewBadHtml. When the two match, onPrepareDialog skips
     * the remote fetch and shows the dialog with empty stream info. The value is carried across
     * recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment showTrackInfo posts dialog 2 until that dialog's OK button or cancel.
     * onPrepareDialog fills the view only while it is set. onCreate also uses it to choose the age
     * passed to loadPlaylist.
     */
    boolean showingTrackInfo;
    
    // audioService is set once the AudioService has been bound
    private AudioService audioService;
    
    /**
     * Set when cacheConnection connects. The context menu and CacheSyncTask call it directly when
     * it is present, and several context actions fall back to started Intents when it is null.
     */
    private AudioCacheService cacheService;
    
    // The cache service will be bound or unbound independently 
    // of the audio service, so separate states are used.
    private boolean cacheServiceBound;

    /**
     * The Activity's own Playlist. onServiceConnected can replace it with the service's instance
     * when the two match by isSameAs, and PlaylistManagerReceiver replaces it with each loaded or
     * expanded list. For that reason, methods read the field each time rather than keeping a copy.
     */
    private Playlist playlist;
    
    private LoadTask trackInfoLoader;
        
    // An AudioServiceReceiver will be notified when the AudioService
    // plays, stops, or otherwise changes the state of playback.
    private AudioServiceReceiver audioServiceReceiver;
    
    // A SetRingtoneReceiver receives broadcast Intents from the 
    // SetRingtoneService.
    private SetRingtoneReceiver setRingtoneReceiver;
    
    // A PlaylistManagerReceiver receives broadcast Intents from a 
    // PlaylistManager
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    // A SeekBar shows the progress towards completion of a music track
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText. The blink ticks toggle its visibility, it carries
     * the one-second progress posts, and onStop removes progressUpdater from it.
     */
    private TextView currentTimeView;
    
    // This TextView shows the title of the current track, or otherwise
    // reflects the current status of the playlist
    private TextView trackTitleView;
    
    /**
     * Set in onCreate. playTrack, onClick and the receivers call getAdapter on it without a null
     * test, so those paths need onCreate to have run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Play and pause take turns: updatePlayPauseButtons shows one and hides the other. All three
     * buttons send their clicks to onClick.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item. Until then,
     * startRefreshAnimation records its request in refreshProgressActive instead.
     */
    private MenuItem refreshMenuItem;
        
    // The following members are used to manage the Ringtone
    // permission handling code
    private int pendingPermissionRequest = -1;
    /**
     * Holds the ringtone request code (1 ringtone, 2 notification, 3 alarm) and the playlist
     * index. They persist across the rationale dialog, the system permission prompt and the
     * write-settings screen. -1 in both means nothing is pending, and each cancel or finish path
     * resets both.
     */
    private int pendingPermissionTrack = -1;

    // Other member variables
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept apart from the view. It survives recreation, and the
     * Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with R.string.no_track.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    
    /**
     * serviceBound becomes true in onServiceConnected. serviceBindPending is set before the
     * bindService calls in onStart and playTrack. onStop unbinds when either flag is set and
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false; // If true, indicates bindService() has been called but not completed
    
    // Context menu options
    private boolean showRingtoneOption = false;
    /**
     * These flags decide which items onCreateItemContextMenu adds, and onContextItemSelected tests
     * them again before acting.
     */
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    /**
     * Read by onCreateOptionsMenu to pin the share item to the toolbar or remove it.
     */
    private boolean showShareAction = true;
    
    /**
     * The blink tick shows or hides the time according to this value and then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when Playlist.isExpandable reports that the track resources need expansion. In that
     * case the playlist comes from the PlaylistManager and its file, is refreshed or reloaded in
     * onRestart, and is saved in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean refreshProgressActive; // If true, start progress when refresh button ready
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Row index taken from the AutoPlayTrack extra on a fresh launch. Whichever of
     * onServiceConnected or refreshAdapter first sees both a playlist and the service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for playback from row 0 under the same conditions as autoPlayTrack. The auto-play
     * checks clear it each time they run.
     */
    private boolean autoPlayPending;

    /**
     * Index passed to StationNames. onCreate fills it from getDefaultIndex while it is still -1,
     * and the share paths use it to name a station when the item yields no text.
     */
    int selectedAutoPlayIndex =  -1;

    /**
     * Background colour last given to the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tint for the control buttons and the title and time text. applyToolbarTheme replaces both
     * colour fields from the toolbar theme or from the swatch colour.
     */
    private int themeColor = -536870913;
    private int themeColorDark = -536870913;

    /**
     * Created with the Activity on the main thread, so the runnables it posts run on the UI
     * thread. The track info result and error paths change dialogs through it.
     */
    private final Handler uiHandler = new Handler();

    // Connection to the AudioService
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs once bindService completes. It takes the service from the binder, refreshes the
        // controls, and starts blinking if this playlist is paused. It then reconciles playlists:
        // a non-empty service playlist that matches this one replaces the Activity's copy, an
        // empty or absent one receives the Activity's playlist, and a non-matching one is left
        // alone. Any pending auto-play runs last.
        @Override
        public final void onServiceConnected (ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            
            updatePlaybackUi();
            
            // A paused service starts no progress loop in updatePlaybackUi, so the blinking time
            // marks the pause instead.
            if ((null != audioService) && isPlayingThisPlaylist() 
                 && AudioService.PlaybackState.Paused == audioService.getState()) {
                startBlinking();
            }
            
            // Synchronize the playlist object
            if ((null != playlist) && (null != audioService)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((null != servicePlaylist) && (0 != servicePlaylist.size())) {
                    // Adopting the service's instance makes both sides hold one object. Index and
                    // state changes the service makes then show in the list without copying, and
                    // the adapter is pointed at the same object.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // These are the same playlist, so keep them in sync
                        playlist = servicePlaylist;
                        // Every hand-over of this playlist to the service in this class sets
                        // playerType to 3; this path, like playTrack, also turns auto resume off.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        // Tell the list adapter about the newest version of the Playlist
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView
                                .getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks, so it takes this list. A later play request then
                    // resolves row indexes against the rows shown here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                
                // If autoPlayTrack is set, start playing that track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Android calls this only when the service connection is lost, not on unbindService. Only
        // the bound flag is cleared here; audioService keeps its value.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    // Connection to the AudioCacheService, handled separately from the
    // AudioService connection.
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at the shared cache file and then merges this screen's own
        // cache file into it. Both calls run each time the connection is made.
        @Override
        public final void onServiceConnected (ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio68786_cache.dat");
        }

        // Clears the bound flag and trackInfoLoader; cacheService keeps its reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };
                                        
    // Blinks the current time while playback is paused
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        // Successive ticks alternate. Starting from false, the first tick hides the time and the
        // second shows it again. BlinkController decides when ticks happen.
        @Override
        public final void run() {
            if (null != currentTimeView) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    
    // The progressUpdater reports the current position within
    // the current track, and advances the slider.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Before the service connects there is nothing to report, and no further tick is
            // posted.
            if (null == audioService) return;

            // With no seek bar, only the time text changes and the next tick is posted on
            // currentTimeView. Otherwise the seek bar also takes the position and carries the next
            // post.
            if (null == seekBar) {
                int currentPosition = audioService.getPosition();
                // getPosition returns -1 when no position is known, and the text then shows 0:00.
                if (-1 != currentPosition) {
                    String currentTimeStr =
                            TimeFormatter.format(currentPosition);
                    setCurrentTimeText(currentTimeStr);
                } else {
                    setCurrentTimeText("0:00");
                }
                // The loop ends on its own once the service stops playing. updatePlaybackUi starts
                // it and onStop removes it.
                if (audioService.isPlaying()) {
                    // Update again in 1 second while the track is still playing
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                int currentPosition = audioService.getPosition();
                seekBar.setProgress(currentPosition);

                if (-1 != currentPosition) {
                    String currentTimeStr =
                            TimeFormatter.format(currentPosition);
                    setCurrentTimeText(currentTimeStr);
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Update again in 1 second while the track is still playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    /**
     * Builds the share text for one item: R.string.listening_to filled with the station name, any
     * program details (the item's artist, album and year) in parentheses, and the URI when it is
     * remote. A null item, or one with no title and no URI, fills the string with an empty name.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String currentlyPlaying = "";
        if (null != audioItem) {
            String stationName = audioItem.title;
            if ((null != stationName) && (stationName.length() > 0)) {
                String programTitle = audioItem.artist;
                String programSubtitle = audioItem.album;
                String programDescription = audioItem.year;
                
                // An empty string counts as absent, the same as null.
                boolean hasProgramTitle = (null != programTitle) && (programTitle.length() > 0); 
                boolean hasProgramSubtitle = (null != programSubtitle) && (programSubtitle.length() > 0); 
                boolean hasProgramDescription = (null != programDescription) && (programDescription.length() > 0); 

                if (hasProgramTitle || hasProgramSubtitle || hasProgramDescription) {
                    // Append the program details in parentheses,
                    // e.g. "Station (Artist, Album, Year)"
                    String details = stationName + " (";
                    // Parts are joined with a comma and a space, skipping empty ones. For example,
                    // title Station One with no artist, album Live and year 1999 gives Station One
                    // (Live, 1999).
                    if (hasProgramTitle) {
                        details += programTitle;
                        if (hasProgramSubtitle) {
                            details += ", " + programSubtitle;
                        }
                        if (hasProgramDescription) {
                            details += ", " + programDescription;
                        }
                    } else if (!hasProgramSubtitle) {
                        // Neither artist nor album is present here, so the year stands alone, for
                        // example Station (1999). With all three absent the outer test is false
                        // and no parentheses are added.
                        if (hasProgramDescription) {
                            details += programDescription;
                        }
                    } else {
                        // No artist but an album: the album comes first, then the year after a
                        // comma, for example Station (Live, 1999).
                        details += programSubtitle;
                        if (hasProgramDescription) {
                            details += ", " + programDescription;
                        }
                    }
                    stationName = details + ")";
                } 
                
                // stationName is non-empty in this branch, so a remote item always gets a space
                // before its URI.
                if (audioItem.isRemote()) {
                    // Append the item's URI
                    currentlyPlaying = (stationName.length() > 0 ? stationName + " " : stationName)
                            + audioItem.uri;
                } else {
                    currentlyPlaying = stationName;
                }
            } else {
                // No station name, but we may have a URI
                String uri = audioItem.uri;
                // Without a title, the URI alone is used, whether or not the item is remote.
                if ((null != uri) && (uri.length() > 0)) {
                    currentlyPlaying = audioItem.uri;
                }
            }
        }
        
        // Even an empty name yields the formatted prefix. Callers detect that case by comparing
        // the result with getString(R.string.listening_to, "").
        return getString(R.string.listening_to, currentlyPlaying);
    }
    
    /**
     * Below API 23 there is no separate write-settings grant, so the method returns true. From API
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }
    
    /**
     * Stores the request and row first, so every later path can use or clear them. Without storage
     * permission it either shows a rationale or asks directly, passing the request code (1, 2 or
     * 3) to requestPermissions so onRequestPermissionsResult can tell which sound was asked for.
     * With the permission already held, it sets the sound at once and clears the pending pair.
     */
    private void requestRingtonePermissionAndSet(int ringtoneType, 
                                                 int itemIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTrack = itemIndex;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PackageManager.PERMISSION_GRANTED != result) {
            // shouldShowRequestPermissionRationale returns true after an earlier denial, so the
            // explanation comes before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show permission rationale
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // showPermissionDialog attaches this listener to both buttons, so the
                            // button id decides between asking and giving up.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Trigger permission request
                                    ActivityCompat.requestPermissions(Radio68786.this, 
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel pending item
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancel pending item
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            } else {
                // Trigger permission request
                ActivityCompat.requestPermissions(this, 
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                        ringtoneType);
            }
        } else {
            // We have permission, so set the ringtone
            switch (ringtoneType) {
            // Request codes map to ringtone types: 1 to 1, 2 to 2, and 3 to 4, the alarm type that
            // getRingtoneTypeName accepts. An unknown code sets nothing but still clears the
            // pending pair below.
            case 1:
                // pendingPermissionTrack equals itemIndex here, because it was stored at the top
                // of the method.
                setAsRingtone(pendingPermissionTrack, 1);
                break;
            case 2:
                setAsRingtone(pendingPermissionTrack, 2);
                break;
            case 3:
                setAsRingtone(pendingPermissionTrack, 4);
                break;
            }
    
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Always explains first, because WRITE_SETTINGS cannot be requested through requestPermissions
     * and is granted on a system settings screen. The pending pair is kept for onActivityResult,
     * which resumes the flow when that screen returns with request code 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, 
                                                int itemIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTrack = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open the system settings to grant the permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // A package: URI opens the settings page for that one package, so it
                            // has to name this application's id.
                            intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                            // 50 is the request code that onActivityResult checks.
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel pending item
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancel pending item
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Starts the PlaylistManager service to read Radio68786_playlist.json, passing the maximum age
     * the caller accepts. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles. Callers pass 86400000 ms (one day) or 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Ask the PlaylistManager to load the playlist
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.action.LOAD",
                null,
                this,
                Radio68786_PlaylistManager.class);
        
        loadPlaylistIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                "Radio68786_playlist.json");
                        
        loadPlaylistIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                maxAgeMilliseconds); 
        
        startService(loadPlaylistIntent);
    }
    
    private void showToast(String message) {
        // If the message is an empty string, don't toast it
        if ((null != message)
                && (message.length() > 0)) {
            // Created once with empty text. Later calls only set the text and show it again.
            if (null == toast) {
                toast = Toast.makeText(Radio68786.this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * Completion path for track info. It drops the task and item references at once, then posts to
     * uiHandler to swap progress dialog 3 for info dialog 2 and log the result.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (null != uiHandler) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog instead of only hiding it,
                    // so it is not kept with the Activity's saved dialog state.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    // Reset before showDialog, so onPrepareDialog scrolls the new dialog to the
                    // top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The detail label is chosen by isNewBadHtml for the item's URI.
                    Analytics.logDetail("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Turns the item and optional stream info into the dialog strings. Without info the title is
     * the item title alone and the stream section is empty. With info, the song title follows a
     * blank line and the stream section lists status, listeners, peak, maximum and bitrate, one
     * per line. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        // The identity test against StreamInfo.empty() matches the value that onPrepareDialog
        // passes for a live stream whose URI equals lastBadHtml.
        if ((null == info) || (info == StreamInfo.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String nl = System
                    .getProperty("line.separator");
            // For example, title Jazz FM and song title Blue in Green give Jazz FM, two line
            // separators, then Blue in Green. An empty song title leaves just Jazz FM.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + nl + nl + info.getSongTitle()
                    : item.title;
            // A status of 0 shows the offline string; any other value shows online.
            trackInfoShoutcast = getString(info.status == 0 ? R.string.metadata_status_offline
                    : R.string.metadata_status_online)
                    + nl;
            // Current and unique listener counts share one formatted line.
            trackInfoShoutcast += getString(
                    R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + nl;
            trackInfoShoutcast += getString(
                    R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + nl;
            trackInfoShoutcast += getString(
                    R.string.metadata_max_listeners,
                    info.maxListeners)
                    + nl;
            trackInfoShoutcast += getString(
                    R.string.metadata_bitrate,
                    info.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    
    /**
     * True for a non-null URL that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
        boolean result = (null != url) && !url.equals(lastBadHtml);
        return result;
    }

    /**
     * Drops the finished fetch and its item, so a configuration change does not restart it.
     */
    void releaseCurrentTrackInfoTasks() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Checks only that a file of that name exists in the cache directory. The result is false
     * before the cache service connects and for a null or empty name.
     */
    private boolean isCachedFileValid(String fileName) {
        return (null != cacheService)
                && (null != fileName)
                && (fileName.length() > 0)
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Attaches an AudioListAdapter on first use, or gives the existing one the current playlist,
     * then restores the saved scroll row. When both a playlist and the service exist, it also
     * serves pending auto-play. Playback starts only if the service is stopped, or is paused on a
     * different playlist, so a track already playing or paused from this list is not restarted.
     */
    private void refreshAdapter() {
        if (null == recyclerView) {
            return;
        }
        
        // Attach a new adapter if there is none
        if (null == recyclerView.getAdapter()) {
            int layoutResId = R.layout.audio_list_row_radio68786;
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    layoutResId));
        } else {
            // Otherwise, just update the adapter's data
            AudioListAdapter adapter = (AudioListAdapter) recyclerView
                    .getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position if there was one in effect
        restoreScrollPosition();

        // If we have a playlist and audio service ...
        if ((null != playlist) && (null != audioService)) {
            // If autoplay is active, start the track from the passed-in position
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService
                        .getPlaylist();
                boolean isPlayingThisPlaylist = playlist
                        .isSameAs(servicePlaylist);

                // For example: stopped means play; paused on another list means switch to this
                // one; paused on this list, or playing anything, means no change.
                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                     !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Consumed even when those conditions block playback, so the request is not
                // retried on a later refresh.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService
                        .getPlaylist();
                boolean isPlayingThisPlaylist = playlist
                        .isSameAs(servicePlaylist);

                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                     !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared whenever both playlist and service exist, whichever branch ran.
            autoPlayPending = false;
        }
    }
    
    /**
     * Applies the mode to the Activity's playlist and to the service's playlist, which may be the
     * same object. It then stores the mode under PLAYLIST_MODE in the audio preferences and toasts
     * the message if one is given; the options menu passes null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String onMessage) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
        }
        
        // Also update the playlist if the service is running
        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService
                    .getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
                
        SharedPreferences prefs = getAudioPreferences();
        if (null != prefs) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (null != prefsEdit) {
                prefsEdit.putString("PLAYLIST_MODE", 
                                    shuffleMode.name());
                // commit writes the file synchronously before returning.
                prefsEdit.commit();
            }
        }
        
        // Show message if any
        if ((null != onMessage) 
                && (onMessage.length() > 0)) {
            showToast(onMessage);
        }
    }

    /**
     * Works like setShuffleMode, except the service is told through setRepeatMode and the value is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, 
                               String onMessage) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        
        SharedPreferences prefs = getAudioPreferences();
        if(null != prefs) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (null != prefsEdit) {
                prefsEdit.putString("REPEAT_MODE",
                        repeatMode.name());
                prefsEdit.commit();
            }
        }
        
        // Show message if any
        if ((null != onMessage) 
                && (onMessage.length() > 0)) {
            showToast(onMessage);
        }
    }
    
    /**
     * The same click listener serves both buttons, so it has to switch on the button id. Back or a
     * touch outside the dialog reaches the cancel listener instead.
     */
    private void showPermissionDialog(final String rationale,
                                      final DialogInterface.OnClickListener onClickListener,
                                      final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
            
    /**
     * The preference file is named after an AudioActivity class rather than this one, so the
     * shuffle and repeat settings are read and written in that shared file.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
        return preferences;
    }

    /**
     * Shows pause only while the service plays this playlist; playback of another list leaves play
     * visible here. Views are looked up lazily and skipped when absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Prefers the Activity's playlist, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }

    /**
     * Reads the row saved by saveScrollPosition from this Activity's own preferences, defaulting
     * to 0, and scrolls the list there.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            listIndex = prefs.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Stores the first fully visible row, turning -1 (no fully visible row, for example an empty
     * list) into 0. When a playlist exists it also stores the player state and current index.
     * Nothing is written before the layout manager exists.
     */
    private void saveScrollPosition() {
        int listIndex = 0;
        if (null != layoutManager) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == listIndex) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        // Save playlist state
                        editor.putString("playerState", 
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns radio_event. The calls in this class discard the result.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    /**
     * setAsRingtone refuses to continue unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())); 
    }
    
    /**
     * If the refresh item exists, its action view expands now. Otherwise the request is kept in
     * refreshProgressActive, and onCreateOptionsMenu starts it once the item is created, as when
     * onCreate begins an expansion before the menu is built.
     */
    private void startRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            refreshProgressActive = true;
        }
    }
    
    /**
     * Collapses the action view when there is one, and always clears the deferred request so a
     * later menu build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    private void startBlinking() {
        if (null != blinkTask) {
            blinkTask.start();
        }
    }

    /**
     * Acts only once currentTimeView exists. It leaves the time visible, so a stop during the
     * hidden phase does not leave it blank.
     */
    private void stopBlinking() {
        if ((null != blinkTask) && (null != currentTimeView)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar lazily, zeroes it if found, and resets the time text in either case.
     */
    private void resetSeekBar() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    /**
     * True only when both are present and the service's playlist matches by isSameAs, which
     * need not mean the same object.
     */
    private boolean isPlayingThisPlaylist() {
        // Abort if no audio service
        if ((null == audioService) 
         || (null == playlist)) {
            return false;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSameAs(servicePlaylist);
    }

    /**
     * Does nothing unless the service exists and holds this playlist. With a current track it
     * shows the position, 0:00 when unknown, and starts the one-second progress loop while
     * playing. The title is taken from the service only while trackTitleView is null; playTrack
     * and onStop set it to null.
     */
    private void updatePlaybackUi() {
        // Abort if no audio service or we're not playing this playlist
        if ((null == audioService)
         || !isPlayingThisPlaylist()) {
            return;
        }
        
        if (audioService.hasCurrentTrack()) {
            if (null == trackTitleView) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getPosition();
            if (-1 != currentPosition) {
                String currentTimeStr = TimeFormatter.format(currentPosition);
                setCurrentTimeText(currentTimeStr);
            } else {
                setCurrentTimeText("0:00");
            }

            // Only schedule progress updates if we're playing
            if (audioService.isPlaying()
                && (null != currentTimeView)) {
                // The first tick comes after one second, and progressUpdater reposts itself while
                // playback continues.
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }
        
        // Enable or disable play and pause buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist goes to the PlaylistManager through its static setCurrentPlaylist before the
     * SAVE service starts, so the Intent carries only the file name.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.action.SAVE",
                null,
                this,
                Radio68786_PlaylistManager.class);
        
        savePlaylistIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                "Radio68786_playlist.json");
                        
        // Set up the playlist to be saved
        Radio68786_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the service with save instruction
        startService(savePlaylistIntent);
    }
    
    private void setCurrentTimeText(String time) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text is still saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the playlist's current index, then checks for an adapter row at that position and a
     * connected service. When both exist it gives the service this playlist and starts the play
     * action with the row index. It binds if not yet bound, or else refreshes the controls at
     * once. Without a service, only the index moves.
     */
    private void playTrack(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (null != adapter) {
            audioItem = adapter.getItem(position);
        }
        if ((null != audioItem) && (null != audioService)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra(
                    "com.mivorio.dev396765.app377067.extra.TRACK_INDEX",
                    position);
            
            // Start the AudioService
            startService(playIntent);
            
            // Clearing the cached title view lets updatePlaybackUi take the title from the service
            // again.
            trackTitleView = null;
            // The play Intent doubles as the bind Intent, and onServiceConnected updates the UI
            // when binding completes.
            if (!serviceBound) {
                // If we're not bound to the service, bind to it
                serviceBindPending = true;
                bindService(playIntent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                // We're already bound to the service, so update the
                // playback UI elements
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks, in order: mounted storage, a playlist, a valid row with an item, not a live stream,
     * and a voice-capable phone for type 1. Each failure toasts and returns. On success, the item,
     * the playlist folder and the type go to SetRingtoneService. getRingtoneTypeName throws for
     * types other than 1, 2 and 4, so only those may reach the error toasts.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (null == playlist) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (null == audioItem) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            // A live stream can't be used as a ringtone
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasVoiceTelephony() && (1 == ringtoneType)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(ringtoneIntent);
    }
    
    /**
     * Maps ringtone types 1, 2 and 4 to their display strings. These are the values that
     * requestRingtonePermissionAndSet and onRequestPermissionsResult pass on.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
        case 1:
            resId = R.string.ringtone;
            break;
        case 2:
            resId = R.string.notification_sound;
            break;
        case 4:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: "+String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    private boolean hasVoiceTelephony() {
        TelephonyManager telephonyManager = 
            (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as voice capable; false comes only from a reported
        // PHONE_TYPE_NONE.
        return (null == telephonyManager)
                || (TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType());
    }

    // Brings the service's playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((null == audioService) || (null == newPlaylist)) {
            return;
        }
        // With no service playlist, the block is skipped and the new playlist is installed as it
        // is.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (null != servicePlaylist) {
            Playlist.ensureInitialized();
            // Unless the service already holds the activity's playlist, it must hold a version of
            // the same playlist, or it is left alone.
            if (!servicePlaylist.matches((Object) playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
            }
            // The service's index is kept only while the item at that index is the one the service
            // is playing. Otherwise the playing item is looked up in the new playlist, first by
            // item and then by URI.
            int logicalIndex = servicePlaylist.getCurrentIndex();
            if ((-1 == logicalIndex)
                    || !AudioItem.areSame(servicePlaylist.getItem(logicalIndex),
                            audioService.getCurrentItem())) {
                // Find the playing track in the new playlist
                AudioItem nowPlayingItem = audioService.getCurrentItem();
                if (null != nowPlayingItem) {
                    logicalIndex = newPlaylist.indexOf(nowPlayingItem);
                    if (-1 == logicalIndex) {
                        logicalIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                    }
                } else {
                    // With no playing item, -1 goes to isValidIndex, which decides whether the new
                    // playlist's index changes.
                    logicalIndex = -1;
                }
            }
            // Example: the service's index is 2, but it is playing an item that now sits at row 4
            // of the new list, so the new playlist's current index becomes 4.
            if (newPlaylist.isValidIndex(logicalIndex)) {
                newPlaylist.setCurrentIndex(logicalIndex);
            }
            // Get the state from the service
            newPlaylist.playerState = audioService.getState();
        }
        // The two early returns above are the only paths that leave the service's playlist as it
        // was.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other row plays.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        // Both results are discarded; the event is logged with fixed labels.
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68786");
    }

    /**
     * Each item uses the row position as its item id and the group id as its action, and
     * onContextItemSelected reads both back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * Nothing is added for an invalid row, and the info entry needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((null != playlist) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a voice-capable phone, and setAsRingtone repeats that
            // test for type 1.
            if (showRingtoneOption && hasVoiceTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68786_activity_title);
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
        // The superclass receives the class names listed in the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker, with this Activity and a fixed key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen, request code 50. The result code is not
     * read; canWriteSettings checks the grant directly. If it was granted and a request is
     * pending, the storage permission step follows; otherwise the pending pair is dropped. Every
     * code still reaches the superclass afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (50 == requestCode) {
            if (canWriteSettings()) {
                if ((-1 != pendingPermissionRequest) && 
                    (-1 != pendingPermissionTrack)) {
                    // Get write permission if we need it
                    requestRingtonePermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Play, pause and stop are started Intents that need a connected service. Previous and next
     * steer playback when the service is playing this list, and otherwise only move the list's
     * selection. The shuffle and repeat indicators cycle the modes and toast the new state.
     */
    @Override
    public void onClick(View view) {
        if (null == view) return;
        
        int id = view.getId();
        if (R.id.play == id) {
            if (null != audioService) {
                // Play hands the service this Activity's playlist even if it was playing another
                // list. It resumes at the playlist's current index, or 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int currentTrack = 0;
                if (null != playlist) {
                    currentTrack = playlist.getCurrentIndex();
                }
                playIntent
                        .putExtra(
                                "com.mivorio.dev396765.app377067.extra.TRACK_INDEX",
                                currentTrack);
                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                                        
                // Start the AudioService
                startService(playIntent);
                                
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio68786");
            }
        } else if (R.id.pause == id) {
            if (null != audioService) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }

        } else if (R.id.stop == id) {
            if (null != audioService) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
            
        } else if (R.id.prev == id) {
            // Either send a command to the AudioService to move the
            // current playback, or move the selection in the playlist
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

            // When this list is not playing, only the selection moves and the list redraws;
            // nothing starts playing.
            if (isPlayingThisPlaylist) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (null != playlist) {
                // Move backward one track in the playlist
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio68786.this, 
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (R.id.next == id) {
            // Either send a command to the AudioService to move the
            // current playback, or move the selection in the playlist
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

            if (isPlayingThisPlaylist) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (null != playlist) {
                // Move forward one track in the playlist
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio68786.this, 
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (R.id.indicator_shuffle == id) {
            // Toggle shuffle mode
            Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            String newShuffleModeMessage = null;
            // The toggle goes from SEQUENTIAL to SHUFFLE, and from any other mode back to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                newShuffleModeMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                newShuffleModeMessage = getString(R.string.audio_shuffle_is_off);
            }

            setShuffleMode(newShuffleMode, newShuffleModeMessage);            
        } else if (R.id.indicator_repeat == id) {
            // Rotate through available repeat modes
            Playlist.RepeatMode currentRepeatMode = (null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the starting
            // mode reads as OFF, so a tap sets ONE_TRACK on the service and in the preferences.
            switch (currentRepeatMode) {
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

    /**
     * The item id carries the row and the group id the action, as set by onCreateItemContextMenu.
     * Groups 11 to 19 cover play after download, download, cancel download, play, pause or stop,
     * position reset and download deletion. An id of -1 or an unknown group goes to the
     * superclass; every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (-1 == position) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        
        if (6 == groupId) {
            // Track info
            if (null != playlist) {
                AudioItem audioItem = playlist.getItem(position);
                if (null != audioItem) {
                    pendingTrackInfoItem = audioItem;
                    // Dialog 3 is the progress dialog. Its onPrepareDialog starts the fetch for
                    // pendingTrackInfoItem.
                    showDialog(3);
                }
            }
        } else if (1 == groupId) {
            // Ringtone
            if (showRingtoneOption) {
                // Write-settings is checked first. The storage permission step runs only after
                // that grant, either here through requestRingtonePermissionAndSet or later through
                // onActivityResult.
                if (canWriteSettings()) {
                    requestRingtonePermissionAndSet(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
        } else if (2 == groupId) {
            // Notification sound
            if (showNotificationOption) {
                if (canWriteSettings()) {
                    requestRingtonePermissionAndSet(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
        } else if (3 == groupId) {
            // Alarm sound
            if (showAlarmOption) {
                if (canWriteSettings()) {
                    // The alarm option uses request code 3, which becomes ringtone type 4 when the
                    // sound is set.
                    requestRingtonePermissionAndSet(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
        } else if (4 == groupId) {
            // Share
            if (showShareOption) {  
                Intent shareIntent = null;
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (null != audioItem) {
                        String nowPlaying = buildNowPlayingText(audioItem);

                        // When the item gives no title or URI, the share text names the station
                        // from StationNames at selectedAutoPlayIndex.
                        if ((0 == nowPlaying.length())
                                || nowPlaying.equals(getString(R.string.listening_to, ""))) {
                            nowPlaying = getString(R.string.listening_to, 
                                    StationNames.getName(this, selectedAutoPlayIndex));
                        }
                        
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }                
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                
                if (null != shareIntent) {
                    startActivity(shareIntent);
                }
            }
        } else if (11 == groupId) {
            // Download the item and play it once it is cached
            if (null != playlist) {
                AudioItem audioItem = playlist.getItem(position); 
                if ((null != audioItem)
                        && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                    // Separate fresh request codes keep the play and load PendingIntents apart;
                    // PendingIntent.getService with an equal Intent and the same code would return
                    // the existing one.
                    int playRequestCode = RequestCodes.next();
                    Playlist fromPlaylist = playlist; 
                    String title = audioItem.title;
                    
                    // The play Intent identifies the playlist by its id and the manager's key
                    // prefix rather than carrying the Playlist object, and it carries the row,
                    // player type and title as extras.
                    Intent playIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX",
                            position);
                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 
                            3);
                    if (null != fromPlaylist) {
                        playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID",
                                            fromPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio68786_PlaylistManager.getPrefsKeyPrefix());
                    if ((null != title) && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE",
                                title);
                    }

                    // Lets the AudioService load the playlist before
                    // playing the downloaded item
                    Intent loadPlaylistIntent =
                        Radio68786_PlaylistManager.createLoadIntent(this, "Radio68786_playlist.json");
                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                    RequestCodes.next(),
                                    loadPlaylistIntent,
                                    0));
                    PendingIntent playPending = PendingIntent.getService(this, 
                            playRequestCode,
                            playIntent,
                            0);
        
                    // Alert the user if this fails
                    if (null == playPending) {
                        Toast.makeText(this, 
                                R.string.error_unable_to_start_audio_service, 
                                Toast.LENGTH_LONG).show();
                    } else {
                        // With a connected cache service, the download and its play PendingIntent
                        // go to it directly. Otherwise the same request travels as a DOWNLOAD
                        // Intent with the autoplay flag and the PendingIntent as extras.
                        if (null != cacheService) {
                            cacheService.download(audioItem.uri,
                                    false,
                                    true,
                                    playPending);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT",
                                                    playPending);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio68786");
                    }
                }
            }
        } else if (12 == groupId) {
            // Download
            if (null != playlist) {
                AudioItem audioItem = playlist.getItem(position); 
                if ((null != audioItem)
                        && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                    // Same pattern as above, but with no PendingIntent, so nothing plays when the
                    // download finishes.
                    if (null != cacheService) {
                        cacheService.startDownload(audioItem.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY",
                                false);     // Don't start when done downloading
                        startService(downloadIntent);
                    }
                }
            }
        } else if (13 == groupId) {
            // Cancel download
            if ((null != playlist) && (null != cacheService)) {
                AudioItem audioItem = playlist.getItem(position); 
                if (null != audioItem) {
                    cacheService.cancelDownload(audioItem.uri);
                }
            }
        } else if ((14 == groupId) || (15 == groupId)) {
            // Play
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio68786");
        } else if ((16 == groupId) || (17 == groupId)) {
            // Pause or stop the track if it is the one playing
            if ((null != audioService)
                && (null != playlist)
                && playlist.isSameAs(audioService.getPlaylist())
                && playlist.isCurrentIndex(position)) {
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent playIntent = null;
                if (16 == groupId) {
                    playIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                } else {
                    playIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                }
                startService(playIntent);
            }
        } else if (18 == groupId) {
            // Resets the row's saved position in the cache service to 0, stopping playback first
            // if this row is the one playing. changed stays false when there is no cache service
            // and the row is not playing, so the list is not redrawn.
            boolean changed = false;
            if ((null != audioService)
                    && (null != playlist)) {
                boolean isPlayingThisTrack = playlist
                        .isSameAs(audioService.getPlaylist()) && playlist
                        .isCurrentIndex(position);
                if (isPlayingThisTrack) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    audioService.stopPlayback();
                    if (null != cacheService) {
                        cacheService.setProgress(playlist
                                .getUri(position), 0);
                    }
                    changed = true;
                } else if (null != cacheService) {
                    cacheService.setProgress(playlist
                            .getUri(position), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }                
        } else if (19 == groupId) {
            // Delete the downloaded file
            if (null != playlist) {
                AudioItem audioItem = playlist.getItem(position); 
                // Deletion goes to the cache service directly, or as a DELETE Intent when it is
                // not connected.
                if (null != audioItem) {
                    if (null != cacheService) {
                        cacheService.delete(audioItem.uri);
                    } else {
                        Intent removeIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                        removeIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI",
                                audioItem.uri);
                        startService(removeIntent);
                    }
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        
        return true;
    }

    /**
     * The order matters. The controls stub is inflated before the buttons are looked up, the
     * RecyclerView and layout manager exist before any refreshAdapter call, and saved state is
     * read before the playlist source is chosen, because the track info flags set the age passed
     * to loadPlaylist. A non-expandable playlist is built from resources and shown at once; an
     * expandable one waits for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);        

        setToolbarTitle(R.string.Radio68786_activity_title);
        
        // Inflate the player controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != viewStub) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID, so the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (null == view) {
                viewStub.setVisibility(View.GONE);
            } 
        }
        
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }
        
        // Create a list view for the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
                
        // Only -1 is replaced, so a value set earlier is kept.
        if (-1 == selectedAutoPlayIndex) {
            selectedAutoPlayIndex = StationNames.getDefaultIndex(this);
        }
        
        // True if the track info dialog is showing or being prepared
        boolean trackInfoActive = false; 

        // If we're restoring from a saved state ...
        if (null != savedInstanceState) {
            // Restores what onSaveInstanceState wrote. A saved pending item marks track info as
            // active even when the dialog itself was not yet showing.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrackInfoItem) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = 
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the last title text back before the service reconnects.
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startupIntent = getIntent();
        // Auto-play is read only on a fresh start, so recreation after a rotation does not start
        // the track again.
        if ((null != startupIntent) && (null == savedInstanceState)) {
            autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
            startupIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is neither loading nor expanding, this Activity starts the work itself.
        if (!Radio68786_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio68786_track_types,
                    R.array.Radio68786_track_files);
    
            if (playlistExpandable) {
                needRefreshAction = true;
                // Only accept a cached playlist of any age while track info is in progress
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // Not expandable. Build it directly from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio68786/radio_playlist_6";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Radio68786_track_files,
                        R.array.Radio68786_track_titles,
                        R.array.Radio68786_track_descriptions,
                        R.array.Radio68786_track_types);
                // These builder settings match the ones refreshPlaylist uses, so both paths
                // produce a playlist with the same id and modes.
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                
                // Create the adapter now if it doesn't have one
                refreshAdapter();
            }
        } else {
            // Playlist manager is loading or expanding; its broadcast
            // will set up the list.
            if (null == savedInstanceState) {
                // On a fresh start the flags are computed here; on recreation they were already
                // read from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio68786_track_types,
                        R.array.Radio68786_track_files);
            }
            // Only an expansion shows the refresh animation; a load does not.
            if (Radio68786_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Volume keys determine the stream on which we play audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its colour from the toolbar theme.
        applyToolbarTheme(-1);
    }
    
    /**
     * With -1, the toolbar theme's primary colour becomes themeColor when the theme attribute
     * resolves; otherwise themeColor keeps its value. Any other argument is used as the colour
     * directly. The theme's secondary colour, computed with themeColor as fallback, becomes
     * themeColorDark. themeColor then tints the three buttons and the title and time text.
     */
    private void applyToolbarTheme(int tc) {
        if (-1 == tc) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, 
                    R.attr.toolbar_theme);
            if (0 != toolbarThemeResId) {
                tc = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                this.themeColor = tc;
            }
        } else {
            this.themeColor = tc;
        }
        this.themeColorDark = this.themeColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, 
                R.attr.toolbar_theme);
        if (0 != toolbarThemeResId) {
            this.themeColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
                    this.themeColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (null != view) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (null != view) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (null != trackTitle) {
            trackTitle.setTextColor(themeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (null != time) {
            time.setTextColor(themeColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (null != view) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
                                                int toolbarTextColor) {
        // A toolbarColor of -1 leaves the controls' background unchanged. The text colour is
        // passed on, and -1 there makes applyToolbarTheme fall back to the theme colour.
        if (-1 != toolbarColor) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(toolbarTextColor);
    }
    
    /**
     * Builds dialog 2, the track info view with an OK button, and dialog 3, an indeterminate
     * progress dialog whose cancel stops the fetch. Both ways of closing dialog 2 clear
     * showingTrackInfo, so onPrepareDialog and the saved state stop treating it as open.
     */
    @Override
    protected Dialog onCreateDialog(int whichDialog) {
        Dialog dialog;
        switch(whichDialog) {
        case 2:
            // Track info
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface
                                        dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void
                    onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case 3:
            // Acquiring track info
            ProgressDialog pgDialog = new ProgressDialog(this);
            dialog = pgDialog;
            pgDialog.setMessage(getString(R.string.getting_track_info));
            pgDialog.setIndeterminate(true);
            pgDialog.setOnCancelListener(new
                    DialogInterface.OnCancelListener() {
                @Override
                public final void
                onCancel(DialogInterface dialogInterface) {
                    // Stop the background task if it's running
                    if (null != trackInfoTask)
                    {
                        // cancel(true) lets AsyncTask interrupt the thread while it runs. The task
                        // state is cleared and the dialog removed only when a task was present.
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(whichDialog);
            break;
        }
        return dialog;
    }

    /**
     * Keeps or removes the share and refresh items, and starts any refresh animation that was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Add the share menu item if necessary
        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // Cache the refresh MenuItem so we can animate it later
        if (needRefreshAction) {
            // The item is cached here because startRefreshAnimation and stopRefreshAnimation act
            // on it long after the menu is built.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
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
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }
    
    /**
     * Cancels any running track info fetch, drops the pending item and clears the service
     * reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }        
        pendingTrackInfoItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }
                    
    /**
     * Share prefers the service's now-playing text, skipping it when empty or equal to no_track,
     * and adds a remote item's URI. Without a service track it builds the text from the playlist's
     * current item. If both yield nothing, it names the default station.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (R.id.share == id) {
            String nowPlaying = "";

            if ((null != audioService) && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if ((null != trackTitle) 
                     && (trackTitle.length() > 0)
                     && (!trackTitle.equals(getString(R.string.no_track)))) {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                // For example, the text Jazz FM and a remote item with URI u give the listening_to
                // string for Jazz FM, a space, then u.
                if ((null != audioItem) && audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if ((null != playlist) && (-1 != playlist.getCurrentIndex())) {
                // Get the currently-playing information from the Activity's playlist.
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem()); 
            }
            
            // If we didn't get any currently-playing data ...
            if ((nowPlaying.length() == 0)
                    || nowPlaying.equals(getString(R.string.listening_to, ""))) {
                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, selectedAutoPlayIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            
            handled = true;
        } else if (R.id.shuffle_mode_off == id) {
            // The shuffle items leave handled false, so the superclass also receives them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (R.id.shuffle_mode_on == id) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (R.id.repeat_mode_off == id) {
            // The repeat items count as handled only when a playlist exists.
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (R.id.repeat_mode_single == id) {
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (R.id.repeat_mode_all == id) {
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (R.id.refresh == id) {
            // Save the current scroll position
            saveScrollPosition();

            // Refresh the playlist
            refreshPlaylist();
            // Record the analytics
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio68786");
            Analytics.logDetail("Radio", "Refresh", null);
            
            handled = true;
        } else if (R.id.stop == id) {
            if (null != audioService) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
            
            handled = true;
        } else if (R.id.goto_current_track == id) {
            // Only reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            
            handled = true;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }
        
    /**
     * Saves the scroll row and playlist state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save the current scroll position
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showDialog. For dialog 2 it fills the info view from the fields, hiding
     * each empty section. For dialog 3 it starts a fetch for pendingTrackInfoItem: a remote task
     * for live streams whose URI differs from lastBadHtml, an asset task for bundled assets, and
     * an HTML task for everything else. The listener objects receive the results.
     */
    @Override
    protected void onPrepareDialog(int whichDialog, Dialog dialog) {
        super.onPrepareDialog(whichDialog, dialog);
        switch (whichDialog) {
        case 2:
            // Track info
            if (showingTrackInfo && null != trackInfoView) {
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (null != titleView) {
                    titleView
                            .setText((null != trackInfoTitle)
                                    && (trackInfoTitle.length() > 0) ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }

                // Hide empty fields
                View lineView = null;
                TextView textView = null;
                // The five sections follow the same rule: heading, divider and text are GONE for
                // null or empty text, and VISIBLE with the text set otherwise.
                View headingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                lineView = trackInfoView
                        .findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if ((null == trackInfoArtist) || (trackInfoArtist.length() <= 0)) {
                    if (null != headingView) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (null != headingView) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.album_heading);
                lineView = trackInfoView
                        .findViewById(R.id.album_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if ((null == trackInfoAlbum) || (trackInfoAlbum.length() <= 0)) {
                    if (null != headingView) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (null != headingView) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.year_heading);
                lineView = trackInfoView
                        .findViewById(R.id.year_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if ((null == trackInfoYear) || (trackInfoYear.length() <= 0)) {
                    if (null != headingView) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (null != headingView) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((null == trackInfoShoutcast) || (trackInfoShoutcast.length() <= 0)) {
                    if (null != headingView) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (null != headingView) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView
                        .findViewById(R.id.description_heading);
                lineView = trackInfoView
                        .findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((null == trackInfoDescription) || (trackInfoDescription.length() <= 0)) {
                    if (null != headingView) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (null != headingView) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (null != lineView) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout; scrolling before the text
                        // is measured could be clamped to the old height. It is restored only when
                        // a description is present.
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
        case 3:
            // Acquiring track info
            final AudioItem audioItem = pendingTrackInfoItem;
            if (null != audioItem) {
                // Live streams query their stream metadata, unless their URI equals lastBadHtml;
                // then the dialog shows at once with empty stream info.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(new Radio68786_TrackInfoDownloadListener(this, audioItem));
                        trackInfoTask = remoteTrackInfoTask;
                        // Get the metadata for this URI
                        remoteTrackInfoTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    MetadataListener afterExecuteListener = new Radio68786_TrackInfoMetadataListener(this, audioItem);
                    // Assets are opened under the playlist folder when one is set, for example
                    // folder music and URI a.mp3 give music/a.mp3.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(afterExecuteListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fn = audioItem.uri;
                            String folder = (null != playlist) ? playlist.folder : null;
                            if ((null != folder) && (!"".equals(folder))) {
                                fn = folder + "/" + fn;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fn);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            // A failed open clears the task state and posts the error runnable
                            // instead of starting a task.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (null != uiHandler) {
                                uiHandler.post(new Radio68786_TrackInfoErrorRunnable(this, audioItem));
                            }
                        }
                    } else {
                        HtmlInfoTask htmlInfoTask = new HtmlInfoTask(afterExecuteListener);
                        trackInfoTask = htmlInfoTask;
                        htmlInfoTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no item, the progress dialog is swapped for an info dialog with every field
                // cleared. The title then shows the track_has_no_title text.
                if (null != uiHandler) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            trackInfoTitle = "";
                            trackInfoShoutcast = "";
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
                Analytics.logDetail("Radio",
                        "Show Track Info",
                        "Error (AudioItem null)");
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The request code is the ringtone request code (1, 2 or 3) that was passed to
     * requestPermissions; it maps to types 1, 2 and 4 as in requestRingtonePermissionAndSet. An
     * empty result array, which Android returns when the request is interrupted, counts as a
     * denial. The pending pair is cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
                                           String[] permissions, 
                                           int[] grantResults) {
        // Determine which permission we've been granted
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0)
                    && (PackageManager.PERMISSION_GRANTED == grantResults[0])) {
                setAsRingtone(pendingPermissionTrack, 1);
            }
            break;
        case 2:
            if ((grantResults.length > 0)
                    && (PackageManager.PERMISSION_GRANTED == grantResults[0])) {
                setAsRingtone(pendingPermissionTrack, 2);
            }
            break;
        case 3:
            if ((grantResults.length > 0)
                    && (PackageManager.PERMISSION_GRANTED == grantResults[0])) {
                setAsRingtone(pendingPermissionTrack, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For an expandable playlist, a return from the stopped state refreshes it if the manager
     * reports EXPANDED, or reloads it with a one-day age limit if the status is SAVED. Other
     * statuses leave it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio68786_PlaylistManager.getStatus(this);
            if (PlaylistStatus.EXPANDED == playlistStatus) {
                refreshPlaylist(); 
            } else if (PlaylistStatus.SAVED == playlistStatus) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Hands the manager a playlist built with only this screen's id and modes, then starts EXPAND
     * with the resource array ids and file name and asks for a save afterwards. PLAYLIST_EXPANDED
     * stops the animation started here, as does an ERROR whose status is ERROR_EXPANDING.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.action.EXPAND",
                                    null,
                                    this.getApplicationContext(),
                                    Radio68786_PlaylistManager.class);
        
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio68786/radio_playlist_6";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio68786_PlaylistManager.setCurrentPlaylist(builder.build());
        
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio68786_track_files);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio68786_track_titles);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio68786_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio68786_track_types);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", 
                        "Radio68786_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                        true);
        startService(intent);
        startRefreshAnimation();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {        
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key that onCreate reads back. The scroll offset is read from the view only
        // while the dialog is showing; otherwise TrackInfoScrollY is not written and onCreate uses
        // 0.
        super.onSaveInstanceState(outState);
        
        if (null != pendingTrackInfoItem) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (null != trackInfoView)) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState
                .putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the AudioService with a START Intent unless a bind has completed or is pending. It
     * registers each local receiver that is not yet registered and refreshes the controls from
     * whatever service state is known. onStop unregisters and nulls each receiver, so the next
     * onStart registers them again.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // Cache the current player type
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to (start) the AudioService. 
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev396765.app377067.audio.action.START", 
                    null,
                    this,
                    AudioService.class);
            startIntent.putExtra(
                    "com.mivorio.dev396765.app377067.extra.PLAYER_TYPE",
                    3);
            bindService(startIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        
        // Listen for broadcasts from the AudioService
        if ((null == audioServiceReceiver)) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        // Listen for broadcasts from the SetRingtoneService
        if ((null == setRingtoneReceiver)) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        // Listen for broadcasts from the PlaylistManager
        if ((null == playlistManagerReceiver)) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }
        
        // Before the service connects this returns at once; onServiceConnected calls it again.
        updatePlaybackUi();
    }
    
    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds, unregisters the receivers and stops the time-display loops.
     * View references are dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist if it is expandable and not already being saved
        if (playlistExpandable
              && !Radio68786_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService runs whenever a bind was requested, even one still pending, so the
        // connection is released.
        if (serviceBound || serviceBindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinking and the progress loop start again from onServiceConnected after onStart
        // binds.
        stopBlinking();
        if (null != currentTimeView) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        
        // Clear any UI elements we've been holding references to
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    // A SetRingtoneReceiver accepts status broadcasts from
    // the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // A PlaylistManagerReceiver handles status change broadcasts from the
    // PlaylistManager. 
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both replace the Activity's playlist with the manager's, carry over
         * the current repeat and shuffle modes, align the service's playlist and redraw. LOADED
         * also saves the result and refreshes the controls. NOT_LOADED falls back to an expansion,
         * and an ERROR with status ERROR_EXPANDING ends the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take over the new playlist
                boolean isPlayingNewPlaylist = true;
                // Decided before the playlist is replaced. It is true only when a service exists
                // and either has no playlist or holds one matching the outgoing Activity playlist.
                if ((null == audioService)
                        || ((null != audioService.getPlaylist())
                            && !audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingNewPlaylist = false;
                }
                
                // The modes are read from the outgoing playlist before it is replaced, falling
                // back to OFF and to getPlaylistMode.
                Playlist.RepeatMode repeatMode = (null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the loaded playlist over through a static field, not the
                // Intent. Repeat and shuffle modes are reapplied on every load.
                Playlist newPlaylist = Radio68786_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist runs before refreshAdapter, so the new list already has
                    // the service's current index when it is drawn.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    // Save the newly-synced playlist
                    savePlaylist();

                    // A service that held the old list, or none, is pointed at the new one.
                    if (isPlayingNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    updatePlaybackUi();
                    if ((null != audioService)
                            && isPlayingThisPlaylist()
                            && (AudioService.PlaybackState.Paused == audioService.getState()) ) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the list is rebuilt by expansion.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service should take over the new playlist
                boolean isPlayingNewPlaylist = true;
                if ((null == audioService)
                        || ((null != audioService.getPlaylist())
                            && !audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingNewPlaylist = false;
                }
                
                Playlist.RepeatMode repeatMode = (null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio68786_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    
                    if (isPlayingNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app377067.Radio68786.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws IllegalArgumentException for a name that PlaylistStatus does
                    // not define.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    // An AudioServiceReceiver accepts status change broadcasts from 
    // an AudioService and updates the player controls accordingly.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service is not playing this playlist, so playback from
         * another list leaves these controls alone. STATE_CHANGED drives the buttons, the blinking
         * and the title. POSITION_CHANGED moves the time, NOW_PLAYING_TEXT_CHANGED sets the title,
         * and ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
                // A missing STATE extra, or an unknown name, makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    if (null != audioService) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Preparing shows the pause button, as playing does, and resets the time to
                    // 0:00.
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (null != seekBar) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // On stop the title is cleared, unless it already reads no_track.
                    if ((null != statusText)
                      && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }                    
                
                // Every state change redraws the whole list, so the row indicators follow the new
                // state.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                // Without a seek bar, only the time text follows the position.
                if (null == seekBar) {
                    int positionMilliseconds = 
                            intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    String currentTimeStr = TimeFormatter.format(positionMilliseconds);
                    setCurrentTimeText(currentTimeStr);
                    return;
                }
                
                int positionMilliseconds = 
                        intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                seekBar.setProgress(positionMilliseconds);

                String mediaTimeStr = TimeFormatter.format(positionMilliseconds);
                setCurrentTimeText(mediaTimeStr);
            } else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = 
                        intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
                // For example, an empty text shows no_track. A non-empty one arriving while the
                // service is stopped becomes empty, unless the title already reads no_track.
                if ((null == nowPlayingText)
                    || (0 == nowPlayingText.length())) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((null != audioService)
                     && (AudioService.PlaybackState.Stopped == audioService.getState())) {
                        if ((null != statusText)
                         && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } 
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Synchronizes the cache states of the playlist items with the
    // AudioService and the AudioCacheService
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Read throughout doInBackground without a null test, so it has to be assigned before
         * execute.
         */
        Radio68786 activity;

        /**
         * Walks the playlist on a background thread and corrects each known cache entry against
         * the disk. A cached entry whose file is missing, or whose caching is off, is marked
         * absent; a DOWNLOADED entry is marked present or reset to NONE. With the audio service it
         * also starts queued downloads, clears PLAYING or STREAMING from other items, and marks
         * the playing item. The result tells onPostExecute whether to redraw.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if ((null != currentPlaylist) && (null != activity.cacheService)) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

                if (null != activity.audioService) {
                    boolean isCurrentPlaylist = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());

                    // Get the AudioItem for the current track
                    AudioItem nowPlayingItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    
                    // isCancelled is checked on each row, so the cancel in onStop ends the walk
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item) continue;
                        
                        String uri = item.uri;
                        boolean isNowPlaying = item.isSameAs(nowPlayingItem);
                        
                        // If the cache service knows this track, update its state
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A cached entry stays cached only while caching is enabled and
                                // its file exists.
                                if (!(cacheEnabled && activity.isCachedFileValid(cacheItem.fileName))) {
                                    // Clear it out
                                    activity.cacheService.setFileExists(uri, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
                                    activity.cacheService.setFileExists(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }
                            
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are started only when auto-download is on, and only if
                            // they are downloadable and not live streams.
                            if (autoDownloadEnabled
                                && (CacheItem.CacheState.QUEUED == state)) {
                                // It's queued. Start it.
                                if (item.isDownloadable()
                                    && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if (((CacheItem.CacheState.PLAYING == state)
                                    || (CacheItem.CacheState.STREAMING == state))
                                    && (!isCurrentPlaylist || !isNowPlaying)) {
                                // Item is not the current one, so stop it
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                // A stale PLAYING or STREAMING mark on any item other than the one
                                // now playing becomes STOPPED.
                                dataChanged = true;
                            }
                        }
                        
                        // If it's the current item, reflect what the player is doing
                        if (isCurrentPlaylist && isNowPlaying) {
                            CacheItem.CacheState newState;
                            // The playing item becomes STREAMING or PLAYING according to the
                            // player, and PAUSED when paused.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    // A stopped player leaves the item's state untouched, and the
                                    // continue skips dataChanged as well.
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setState(uri, newState);
                            dataChanged = true;
                        }
                    }
                } else {
                    // No audio service, so only update items whose
                    // cached files have changed.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null == item) continue;
                        
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // Without the audio service, only file existence is reconciled;
                                // valid cached entries and entries in any state other than
                                // DOWNLOADED are skipped.
                                if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setFileExists(uri, false);
                            } else {
                                if (CacheItem.CacheState.DOWNLOADED != cacheItem.state) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileValid(cacheItem.fileName)) {
                                    activity.cacheService.setFileExists(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            } else if (null != activity.playlist) {
                AudioCacheService service = activity.cacheService;
            }
            
            return dataChanged;                        
        }
        
        @Override
        protected void onPostExecute(Boolean dataChanged) {
            // Runs on the UI thread. The list is redrawn only if something changed and the task
            // was not cancelled.
            if (!isCancelled() && dataChanged && (null != activity.recyclerView)) {
                RecyclerView.Adapter adapter = 
                    activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected void onCancelled() {
        }
    }
}
