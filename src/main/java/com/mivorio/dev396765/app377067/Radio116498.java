/*
 * Shows one radio station's track list, keeps it in step with a bound AudioService, and routes
 * user actions to that service, to Radio116498_PlaylistManager and to AudioCacheService. The
 * playlist is loaded from a JSON file or expanded from resource arrays by the manager service, and
 * it comes back as a local broadcast that PlaylistManagerReceiver adopts and passes to the audio
 * service through setPlaylistState. AudioServiceReceiver turns playback broadcasts into the title,
 * time text, seek bar and play/pause buttons, but only while the service holds this activity's
 * list. The track-info dialog, the ringtone permission flow and the cache actions all hang off the
 * row context menu. onCreate builds the views and starts the playlist; onStart binds the service
 * and registers the receivers; onStop saves, unbinds and unregisters them again.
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

/**
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * row-context-menu callback, so all user input ends up in this class. The field playlist is the
 * list the adapter draws, and it may be the very object the service plays, after
 * onServiceConnected adopts the service's instance.
 */
public class Radio116498 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Ids for the managed (deprecated) dialog API. The loading dialog is shown first, its
     * onPrepareDialog starts the fetch, and when the fetch ends it is removed and the info dialog
     * is shown with the fetched fields.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Its onPrepareDialog branch reads trackInfoItem, so that field must be set before showDialog
     * is called with this id.
     */
    private static final int LOADING_TRACK_INFO_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. The runtime
     * permission requests reuse the sound type (1, 2 or 3) as their request code instead, so this
     * value has to stay outside that range.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Current playlist
    private Playlist playlist;
    // Views
    private ImageButton playButton;
    /**
     * The three control buttons are looked up lazily wherever they are used, and each time only
     * when still null.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * onStop sets this to null, so each use either checks for null or looks the view up again.
     */
    private SeekBar seekBar;
    /**
     * onStop and playTrack set this to null. The next setTrackTitle then looks it up again, and a
     * null value makes updatePlaybackUi refresh the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Shows the playback position as formatted by TimeFormatter. BlinkController toggles its
     * visibility while playback is paused.
     */
    private TextView timeCurrentView;
    // Permission requests
    private int permissionRequestCode = -1;
    /**
     * -1 means no track is waiting. onActivityResult resumes the request only when both fields are
     * set.
     */
    private int pendingTrackIndex = -1;
    // Track info dialog
    volatile String lastBadHtml;
    /**
     * Scroll offset of the info dialog's ScrollView. It is captured in onSaveInstanceState and
     * applied by a posted scrollTo in onPrepareDialog, so the dialog reopens where the user left
     * it.
     */
    int trackInfoScrollY;
    /**
     * True from the moment the info dialog is requested until its OK button or cancel clears it.
     * onPrepareDialog fills the view only while it is true, and onCreate uses it to decide whether
     * a cached playlist may be reused.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The running info fetch. It is cancelled when the loading dialog is cancelled or the activity
     * is destroyed, and cleared when the fetch reports back.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Item whose info is being fetched. A non-null value after recreation means a fetch was
     * interrupted, so onCreate treats track info as pending.
     */
    AudioItem trackInfoItem;
    /**
     * These strings are the content of the info dialog. showTrackInfo (live streams) or
     * onLoadingComplete (tagged files) fill them, and onPrepareDialog hides each section whose
     * string is null or empty. They are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Stored status text
    private String statusText;

    /**
     * Created once and then reused, so a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask cacheLoadTask;
    /**
     * Overwritten by applyThemeColors, which onCreate calls with -1 before any of these values is
     * read.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarSwatchColor;
    // Audio service binding
    private AudioService audioService;
    /**
     * serviceBound is set on connect and cleared on disconnect and in onStop. bindingInProgress
     * stops onStart from binding twice before the connection arrives, and both flags decide
     * whether onStop must unbind.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    // Menus
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the share item is pinned to the action bar in onCreateOptionsMenu; otherwise it
     * is removed from the menu.
     */
    private boolean shareActionShown = true;
    // Playback duration progress indicator
    private boolean blinkVisible = false;
    /**
     * Created on the main thread when the activity is constructed. Callbacks from the info tasks
     * post their dialog work through it so that work runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and set to null in onStop, so each one is registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Whether the playlist is built by the manager (load or expand) rather than straight from
     * resources. It decides the refresh action, the save in onStop and the reload in onRestart,
     * and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true at the moment the list and service meet, track 0 is started. refreshList and
     * onServiceConnected clear it once it has been handled.
     */
    private boolean refreshPending;
    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;
    private int lastRotation = -1;
    /**
     * Track to start automatically, taken from the launch intent extra "AutoPlayTrack" on a fresh
     * start only. Whichever of refreshList or onServiceConnected first sees both a playlist and a
     * service consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh item only after the menu is created and only when the refresh action is
     * needed. Until then startRefreshProgress records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    // Audio cache service
    private AudioCacheService cacheService;
    private boolean cacheBound;
    // Cache sync task
    private CacheSyncTask cacheSyncTask;
    // Whether to start progress when ready
    private boolean startProgressWhenReady;
    // Whether to show refresh action
    private boolean needRefreshAction;
    /**
     * -1 until onCreate replaces it with StationNames.getDefaultIndex. It names the station in
     * share text when no track label can be built.
     */
    int stationId = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Asks the manager service to load the saved JSON list. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter
     * starts an expand. maxAgeMillis limits how old the file may be: 86400000 is 24 × 60 × 60 ×
     * 1000 ms, one day, while 0 forces a fresh build.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.action.LOAD", null,
                Radio116498.this, Radio116498_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio116498_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the info fields for a live stream and opens the info dialog. It may be called from the
     * remote task's callback, so the loader and item references are dropped at once, and
     * everything that touches dialogs or views is posted to the handler to run on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public void run() {
                    //noinspection deprecation
                    removeDialog(LOADING_TRACK_INFO_DIALOG);
                    String shoutcastInfo;

                    // Without stream info, only the item title and description show, and the empty
                    // shoutcast string makes onPrepareDialog hide that section.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        // A status of 0 reads as offline; any other value reads as online.
                        String status = getString(info.status == 0 ?
                                R.string.metadata_status_offline :
                                R.string.metadata_status_online);
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune". An empty song title leaves just "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + separator + separator + info.getSongTitle() :
                                item.title;

                        // Five lines joined by the platform separator: online/offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        shoutcastInfo = status + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Live streams have no tags, so these are emptied to stop an earlier file's
                    // artist, album or year from appearing in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always opens scrolled to the top; only a restored one uses a
                    // saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    //noinspection deprecation
                    showDialog(TRACK_INFO_DIALOG);
                    // Logs whether this URI differs from the last one whose status lookup failed.
                    if (isNotLastBadHtml(item.uri)) {
                        Analytics.logDetail("Radio", "Show Track Info",
                                "Valid 7.html");
                    } else {
                        Analytics.logDetail("Radio", "Show Track Info",
                                "Invalid 7.html");
                    }
                }

            });
        }
    }

    /**
     * Writes the shuffle mode to the activity's list, to the service's list (which may be the same
     * object) and to the shared preferences, so getPlaybackOrder returns it from now on. The menu
     * passes a null message, so no toast is shown; the indicator button passes one.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String message) {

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
        // Preferences from getAudioPreferences are shared by name, so the mode saved here is the
        // one read by every activity that opens the same file.
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Same three-step write as setPlaybackOrder, except that the service is told through
     * setRepeatMode instead of a field on its playlist. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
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
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void setPlaylistState(Playlist newPlaylist) {
        // With no service playlist, the new list is handed over as it is, with no index carry-over
        // or state copy.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // If the service's list fails both matches against the activity's list and
                // isSameAs against the new one, it is a different list altogether, and the method
                // returns without handing anything over. Otherwise the current index is carried
                // over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                }
                // The service's own index is kept when it still points at the item the service is
                // playing; otherwise the item is searched in the new list, first as an item and
                // then by URI. Example: the service plays item X at index 4, the reloaded list has
                // X at index 2, so index 2 becomes current. When X is in neither form, or no item
                // is current, the index stays -1 and the new list keeps its own current index.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state into the list so rows and saveListState see
                // it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every place that hands a list to the service also sets playerType to 3, the same
            // value sent as the PLAYER_TYPE extra.
            audioService.playerType = 3;
        }
    }

    /**
     * Updates the player controls from playback broadcasts. Broadcasts are ignored entirely while
     * the service is playing some other list, so another station's playback never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure the song in question is currently playing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the extra is missing or names no known state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                // A new track is starting: the title comes from the service, the pause button is
                // shown, the blink stops with the time made visible, and the position resets to
                // 0:00.
                case Preparing:
                    if (audioService != null) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // The seek bar is looked up again because onStop sets it to null. The title is
                // cleared unless it already shows the no_track text, so that message survives a
                // stop.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // updatePlaybackUi also schedules progressUpdater, so the time text starts ticking
                // once per second.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused playback shows the play button and blinks the time text until another
                // state stops the blinker.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                default:
                    break;
                }
                // Redraws every row so the adapter can mark the current track's new state;
                // recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches format the SEEK_POSITION extra into the time text; only the seek
                // bar branch also moves the bar.
                if (seekBar != null) {
                    int position;
                    position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {    // Streaming
                    int position;
                    position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the no_track string. While the service is stopped,
                // any other text is blanked unless the title already shows no_track, matching what
                // the Stopped case leaves.
                String text = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place.
                String text = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
            if ("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Receives the manager's results. LOADED and EXPANDED adopt the manager's current playlist,
     * NOT_LOADED falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING
     * only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced. It is true when the service has no list
                // yet or holds the old version of this one, and then the service is switched to
                // the new object below.
                boolean listsEqual = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The saved repeat and shuffle modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedList = Radio116498_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // refreshList may start the pending auto-play track, so the service must
                    // receive the list and its carried index first.
                    setPlaylistState(playlist);
                    refreshList();
                    // Writes the list back to the JSON file. savePlaylist also makes this list the
                    // manager's current one.
                    savePlaylist();
                    if (listsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file (missing or older than the allowed age) means the list is
                // built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean listsEqual = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedList = Radio116498_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistState(playlist);
                    // No save here, because expandPlaylist already asked the manager to save after
                    // expanding.
                    refreshList();
                    if (listsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returned no list, so the spinner never stays on after
                // an expand finishes.
                stopRefreshProgress();
            } else if ("com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Show list of tracks
     */
    private void refreshList() {
        // Creates the adapter on the first call and afterwards only swaps its playlist, then
        // restores the saved scroll position. With both a list and a service available, a pending
        // auto-play index plays only if the service is stopped, or paused on a different list, so
        // playback already running is never interrupted; the index is cleared either way. Without
        // a service, the pending index stays for onServiceConnected to handle.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio116498);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean listsEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !listsEqual)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (refreshPending) {
                boolean listsEqual = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !listsEqual)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so refreshPending needs no reset.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. Before the menu
     * exists, the request is recorded and onCreateOptionsMenu starts it.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a spinner stopped before the menu exists never appears.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the values that are displayed while playing
     */
    private void updatePlaybackUi() {
        // Make sure this is about this activity only
        if (audioService == null || !isPlayingCurrentPlaylist()) return;

        if (audioService.hasCurrentTrack()) {
            // playTrack sets the title view to null, so this branch fills in the new track's title
            // from the service after a track change.
            if (trackTitleView == null) {
                String text = audioService.getNowPlayingText();
                setTrackTitle(text);
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            // Schedule updates of the time display
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The gate that keeps this screen's controls from reflecting or steering another playlist in
     * the service. It is false whenever either side is null.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }
        return playlist.isSameAs(audioService.getPlaylist());
    }

    // Used by playback progress blinker
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Media player service connection
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder and adopts it. When the service has no list or an
        // empty one, it gets this activity's list. When it holds the same list, the activity
        // adopts the service's instance, so both edit one object and the adapter draws it. A
        // different non-empty list is left alone. Then any pending auto-play or refresh starts a
        // track.
        public void onServiceConnected(ComponentName className, IBinder obj) {
            audioService = (AudioService)((ServiceBinder)obj).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshList, this path plays the pending track whatever the service is
                // doing.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

    };

    /**
     * Cache service connection
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at the shared cache file and merges this station's own cache
        // file into it.
        public void onServiceConnected(ComponentName className, IBinder obj) {
            cacheService = (AudioCacheService)((ServiceBinder)obj).serviceRef.get();
            cacheBound = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio116498_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoadTask = null;
        }

    };

    /**
     * Refreshes the seek bar and time text from the service, then reposts itself with a one-second
     * delay while the service is playing. It is posted on whichever view is present, and onStop
     * removes it from both views, so it stops when the activity is hidden. A position of -1 shows
     * as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get the current position...
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        // ...and set the progress of the progress bar and numeric readout
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    // If the song is running...
                    if (audioService.isPlaying()) {
                        // ...schedule another update
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // ...schedule another update
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Shows either the play or the pause button.
     * See {@link #updatePlaybackUi()}.
     * @param playing  true if playback is active
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause is shown only when playback is active
        // and the service holds this list, so another station's playback leaves the play button
        // showing here.
        boolean showAsPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showAsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showAsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts; a read-only or missing volume returns false, and
     * setAsSound then refuses.
     */
    private static boolean isExternalStorageMounted() {
        // Is external storage mounted?
        String state = Environment.getExternalStorageState();
        //noinspection SimplifiableIfStatement
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Records the text first, so it is saved with the instance state even when the view cannot be
     * found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * A null or empty message is ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio116498.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Opened with MODE_PRIVATE under a fixed name, so any activity in this app that opens the same
     * name shares these modes.
     */
    private SharedPreferences getAudioPreferences() {
        // PLAYLIST_MODE and REPEAT_MODE are stored here.
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing manager
     * counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From API 23 (M), writing system sound settings needs the user's grant, which
     * Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Always return true for older versions.
            return true;
        }
    }

    /**
     * Checks that a cached file exists on disk.
     */
    private boolean cacheFileExists(String path) {
        // False for a null or empty path or an unbound cache service; otherwise it checks the
        // local path the service maps the URI to.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getLocalPath(path)).exists();
    }

    /**
     * Records the request first, so every later branch can finish it. With storage permission
     * already granted, the sound is set at once and the pending fields are cleared. Otherwise
     * permission is requested with the type as the request code, so onRequestPermissionsResult can
     * map cases 1–3 back to the sound type. When the system suggests a rationale, the dialog comes
     * first.
     */
    private void handleSetRingtone(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // Permission has already been granted
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        } else {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    // Both buttons share this listener and are told apart by the which argument;
                    // anything other than positive drops the pending request.
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestCode still holds the sound type recorded by
                                // handleSetRingtone, so it becomes the request code.
                                ActivityCompat.requestPermissions(Radio116498.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    // Back or an outside tap ends the flow the same way as the negative button.
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                };
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void requestWriteSettings(int type, int trackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }

        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * One listener serves both buttons; setOnCancelListener covers dismissal without a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Used for showing the result of {@link #REQUEST_CODE_WRITE_SETTINGS}.
     * @param requestCode The request code originally supplied to startActivityForResult().
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: the user allows writing for a notification sound on track 5, so
        // canWriteSettings is now true and handleSetRingtone(2, 5) runs the storage-permission
        // step next. If the user does not allow it, the pending request is dropped. Other request
        // codes only reach super.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    handleSetRingtone(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called to process permission request results
     * @param requestCode The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Cases 1–3 match the types used as request codes in handleSetRingtone and map them to
        // ringtone, notification and alarm. Every outcome, denied or unknown included, clears the
        // pending fields afterwards.
        switch (requestCode) {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. setAsSound is only reached
     * with the three RingtoneManager types handled here, so the exception is not hit through the
     * calls in this class.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the layout that onCreate also fills.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keeps the share item pinned to the action bar when shareActionShown is true, and the refresh
     * item only for expandable playlists. A spinner requested before the menu existed is started
     * here, now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int drawableId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(drawableId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflater and menu on to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Called when a menu item is selected.
     * @param item The menu item that was selected. This value cannot be null.
     * @return Return false to allow normal menu processing to proceed, true to consume it here.
     * @see #onCreateOptionsMenu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(mode, null);
                break;
            }
            // Saves the scroll position, then rebuilds the list from resources through the
            // manager; the spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio116498");
                Analytics.logDetail("Radio", "Refresh", null);
                result = true;
                break;
            // Share text, in order of preference: the service's now-playing text wrapped in
            // listening_to plus the URI of a remote current item; else the label of the list's
            // current item; else listening_to with the station name. Example: now playing "Tune"
            // from a remote URI u gives the listening_to text for "Tune", a space, then u.
            case R.id.share:
                result = true;
                String title = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    title = buildTrackLabel(audioItem);
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, StationNames.getName(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);
                break;
            // Always shows the no_current_track message.
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(Radio116498.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                result = true;
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Radio116498.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Return true to show ads, false to not show ads
     * @return True to show ads, false to not show ads
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this list to the service and starts it at the list's current index, or 0 without
     * a list. Prev and next drive the service when it plays this list; otherwise they move only
     * the local selection and redraw, without starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            // The service is given this list even if it was playing another one, so Play always
            // switches to this station's list.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            Radio116498.this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio116498");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            Radio116498.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Radio116498.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            Radio116498.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio116498.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                            Radio116498.this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio116498.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Toggles between sequential and shuffle using the effective current mode and confirms
            // with a toast.
            case R.id.indicator_shuffle:
                if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, reading the list's mode, or the saved
                // one when no list exists.
                Playlist.RepeatMode mode = playlist != null ?
                        playlist.repeatMode : getSavedRepeatMode();
                switch (mode) {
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
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 stores the row's item and opens the loading dialog; that dialog's
        // onPrepareDialog starts the fetch.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    //noinspection deprecation
                    showDialog(LOADING_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1–3 map to sound types 1–3. The write-settings grant is checked first, and
            // without it the request goes through requestWriteSettings before the
            // storage-permission step.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSetRingtone(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSetRingtone(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSetRingtone(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            // Shares one row's label, or the station name when the label is empty, with toasts for
            // a missing item or list.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String label = buildTrackLabel(audioItem);
                            String text = label.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, stationId))
                                    : label;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download-and-play is skipped for live streams and non-downloadable items. A play
            // intent for AudioService, carrying the track index, playlist id, manager action
            // prefix, title and a PendingIntent to reload the JSON list, is wrapped in a
            // PendingIntent and given to the cache download to fire when it finishes. The two
            // PendingIntents each take their own code from RequestCodes.next, so they do not match
            // and replace each other.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                        if (currentList != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID",
                                    currentList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio116498_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio116498_PlaylistManager.createLoadIntent(this,
                                "Radio116498_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // The bound cache service gets the call directly; otherwise an
                            // explicit DOWNLOAD intent starts the service with the same URI and
                            // autoplay intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio116498");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Same filter as download-and-play, but with autoplay off and no play intent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row's track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio116498");
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Rewinds the row. The current track is stopped first; any track has its saved
                // cache progress set to 0 when the cache service is bound, and rows redraw only
                // when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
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
                // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.delete(audioItem.uri);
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
     * Rebuilds the list through the manager's EXPAND action using this station's resource arrays,
     * the effective shuffle mode and repeat OFF, and shows the spinner. The result returns as
     * PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio116498_PlaylistManager.class);
        // The template playlist must reach the manager through setCurrentPlaylist before the service
        // starts, because the track data comes from the resource arrays in the extras. The
        // expanded list is saved to the same JSON file that loadPlaylist reads.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio116498/radio_playlist_31";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio116498_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio116498_track_files);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio116498_track_titles);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio116498_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio116498_track_types);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio116498_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Sets this list as the manager's current one before the SAVE service starts, since the intent
     * names only the file. The resulting PLAYLIST_SAVED broadcast takes no action.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.action.SAVE", null,
                Radio116498.this, Radio116498_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio116498_playlist.json");
        Radio116498_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio116498_activity_title);
    }

    @Override
    public void onPause() {
        // Saves scroll and playback position on every pause, so onRestart or the next onCreate can
        // restore them.
        super.onPause();
        saveListState();
        configChanging = false;
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) stored as 0, along with the
     * list's player state name and current index, in this activity's private preferences. Nothing
     * is written before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Defaults to the top row when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable lists are refreshed when the activity comes back from stopped. An EXPANDED
     * status rebuilds from resources, SAVED reloads a file up to a day old, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio116498_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Marks that the activity is being retained for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it shows. Otherwise the stored
     * trackInfoScrollY value is not written, and a restore falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds with the START action and the player type extra unless a bind is done or pending, then
     * registers the three local receivers. localBroadcastManager comes from onCreate, which runs
     * first. The final updatePlaybackUi redraws from whatever service reference is current, before
     * the new connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter;
        playerMode = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio116498.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is still saving or expanding it, cancels the
     * cache sync, unbinds, unregisters all three receivers, stops the blinker and progress updates
     * with the time made visible again, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio116498_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Shut down connection to audio service
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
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

        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Setting these to null makes the next updates look the views up again after the activity
        // restarts.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch so it does not post into a destroyed activity; the
        // service reference is dropped here rather than on disconnect.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no primary swatch, and the controls keep their background. applyThemeColors
        // handles an accent of -1 itself.
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * With an accent of -1, the colour comes from the primary colour of the toolbar_theme
     * attribute, when that resolves; otherwise the accent is used. The secondary colour is then
     * derived from the theme, but only the primary value tints the play, pause and stop icons and
     * the title and time texts.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int attrib = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrib != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrib));
            }
        } else {
            toolbarColor = accentColor;
        }
        toolbarAccentColor = toolbarColor;
        int attrib = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrib != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrib), toolbarColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(toolbarColor);
        }

        TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(toolbarColor);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the broadcast manager is needed by onStart, the controls stub must
        // be inflated before the buttons are looked up, and the RecyclerView and layout manager
        // must exist before refreshList or restoreScrollPosition runs.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set toolbar title
        setToolbarTitle(R.string.Radio116498_activity_title);

        // Include the common player controls layout:
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Inflates radio_controls in place of the stub; if inflation yields nothing, the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            // After inflate, the View returned will be the inflated layout,
            // not the ViewStub.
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
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // stationId is still -1 on each new instance, so the default station is always looked up
        // here.
        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }
        // Whether track info was showing or being fetched before the restart
        boolean trackInfoPending;
        // Restores the info dialog fields, status text, spinner request and expandable flag. A
        // saved trackInfoItem means a fetch was interrupted, which also counts as track info
        // pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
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
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Read only on a fresh start, so a rotation does not start the auto-play track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // While the manager is not loading or expanding, an expandable list is loaded from its JSON
        // file and expanded if that fails, while a fixed list is built straight from the resource
        // arrays. While it is, the expandable flag is recomputed only on a fresh start, because
        // saved state already restored it.
        if (!Radio116498_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio116498_track_types, R.array.Radio116498_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a cached playlist up to a day old unless track info has to be restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A fixed list is built from the resource arrays here and drawn at once; it never
                // goes through the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio116498/radio_playlist_31";
                builder = builder.fromResources(this, R.array.Radio116498_track_files,
                        R.array.Radio116498_track_titles, R.array.Radio116498_track_descriptions,
                        R.array.Radio116498_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio116498_track_types,
                        R.array.Radio116498_track_files);
            }
            // An expand already running keeps its spinner after recreation.
            if (Radio116498_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume adjusts media volume (not ringer volume)
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load any ads
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stores the current display rotation.
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Called to create dialog
     * @param id  id to specify which dialog to create
     * @return dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
                break;
            case LOADING_TRACK_INFO_DIALOG:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Only a running loader leads to cancel and removal; with no loader, the
                    // dialog is just dismissed by the cancel itself.
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            //noinspection deprecation
                            removeDialog(LOADING_TRACK_INFO_DIALOG);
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
     * Called to prepare dialog before showing
     * @param id  id to specify which dialog to prepare
     * @param dialog dialog to prepare
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show. For the info dialog it fills five sections (artist, album, year,
        // shoutcast block, description) and shows each heading, line and text only when its string
        // is non-empty; the title falls back to track_has_no_title. For the loading dialog it
        // starts the fetch for trackInfoItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog's layout pass, when
                                // the content height is known and scrollTo can reach the saved
                                // offset.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case LOADING_TRACK_INFO_DIALOG:
                if (trackInfoItem != null) {
                    final AudioItem info = trackInfoItem;
                    // Live streams use RemoteTrackInfoTask unless their URI already failed as
                    // lastBadHtml, in which case the empty info is shown at once without a network
                    // call.
                    if (info.type.isLiveStream()) {
                        if (isNotLastBadHtml(info.uri)) {
                            trackInfoItem = info;
                            RemoteTrackInfoTask.Callback loadListener = new RemoteTrackInfoTask.Callback() {

                                // A failed lookup only closes the progress dialog; no info dialog
                                // follows.
                                public void onError(final String url, int errorCode) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {

                                            public void run() {
                                                //noinspection deprecation
                                                removeDialog(LOADING_TRACK_INFO_DIALOG);
                                            }

                                        });
                                    }
                                    // Only errors of the 7.html page itself (no or bad status line)
                                    // record the URI. The UI work above is posted to the handler,
                                    // while this write happens directly; lastBadHtml is volatile so
                                    // the main thread sees it.
                                    if (errorCode == RemoteTrackInfoTask.ERROR_NO_STATUS || errorCode == RemoteTrackInfoTask.ERROR_BAD_STATUS) {
                                        lastBadHtml = info.uri;
                                    }
                                }

                                public void onStreamInfo(StreamInfo streamInfo) {
                                    showTrackInfo(info, streamInfo);
                                }

                            };
                            RemoteTrackInfoTask remoteLoader = new RemoteTrackInfoTask(loadListener);
                            trackInfoLoader = remoteLoader;
                            remoteLoader.execute(new String[]{info.uri});
                        } else {
                            showTrackInfo(info, StreamInfo.empty());
                        }
                    } else {
                        // Files and assets are read for tags. Assets go to AssetInfoTask through
                        // an asset file descriptor, and everything else goes to HtmlInfoTask by
                        // URI; both report to the same listener.
                        trackInfoItem = info;
                        MetadataListener loadListener = new MetadataListener() {

                            // A null result means the tags could not be read.
                            public void onMetadata(TrackMetadata tagInfo) {
                                if (tagInfo == null) {
                                    onLoadingError(null);
                                } else {
                                    onLoadingComplete(info, tagInfo);
                                }
                            }

                            // Closes the progress dialog and, when a message exists, shows it in
                            // the title line.
                            public void onLoadingError(final String message) {
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        public void run() {
                                            //noinspection deprecation
                                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                                            if (message != null) {
                                                setTrackTitle(message);
                                            }
                                        }

                                    });
                                }
                                Analytics.logDetail("Radio", "Show Track Info",
                                        "Error: " + message);
                            }

                            // References are cleared at once. The fields are assigned inside the
                            // posted runnable, so the dialog always reads them on the main thread
                            // after they are set.
                            public void onLoadingComplete(final AudioItem loadedItem, final TrackMetadata tagInfo) {
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        public void run() {
                                            //noinspection deprecation
                                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                                            trackInfoTitle = loadedItem.title;
                                            trackInfoAlbum = tagInfo.album;
                                            trackInfoArtist = tagInfo.artist;
                                            trackInfoYear = tagInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = loadedItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            //noinspection deprecation
                                            showDialog(TRACK_INFO_DIALOG);
                                        }

                                    });
                                    // Logged only when the handler exists, after the dialog work
                                    // has been posted.
                                    Analytics.logDetail("Radio", "Show Track Info", null);
                                }
                            }

                        };
                        String filename;
                        if (info.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(loadListener);
                            trackInfoLoader = assetTask;
                            try {
                                filename = info.uri;
                                // Example: a playlist folder "music" and asset URI "a.mp3" open
                                // "music/a.mp3"; a null or empty folder opens the URI as it is.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            //noinspection deprecation
                                            removeDialog(LOADING_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlInfoTask htmlTask = new HtmlInfoTask(loadListener);
                            trackInfoLoader = htmlTask;
                            htmlTask.execute(new String[]{info.uri});
                        }
                    }
                } else {
                    // No item to fetch, as when the dialog is prepared again without a stored
                    // item, so the progress dialog is closed and the case is logged.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                //noinspection deprecation
                                removeDialog(LOADING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                    Analytics.logDetail("Radio", "Show Track Info",
                            "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    /**
     * A null URI counts as bad, so it is never sent to the remote lookup.
     */
    private boolean isNotLastBadHtml(String urlString) {
        return urlString != null && !urlString.equals(lastBadHtml);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activities come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getEventPrefix() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio116498");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action as the group id and the row position as the item id, which
        // onContextItemSelected decodes. Track info is offered only for a non-null item, and the
        // ringtone entry also needs phone service.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Selects the index in the list, then looks the item up through the adapter, which shows the
     * same list. With an item and a service, the list is handed over and a play intent with the
     * index is sent. A missing adapter or item changes only the selection. When not yet bound, the
     * play intent is reused to bind, so onServiceConnected finishes the UI update.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        Radio116498.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Set to null so updatePlaybackUi takes the new title from the service instead of
                // keeping the old one.
                trackTitleView = null;

                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }

    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and for ringtones a phone service. Each failure shows a toast and stops; otherwise
     * SetRingtoneService gets the item, playlist folder and type.
     */
    private void setAsSound(final int trackIndex, final int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(Radio116498.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item == null) {
                Toast.makeText(Radio116498.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(Radio116498.this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Radio116498.this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent serviceIntent = new Intent(Radio116498.this, SetRingtoneService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
        } else {
            Toast.makeText(Radio116498.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with the service's
     * playback, in the background. The activity field must be set before execute. It returns true
     * when any entry changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio116498 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean updated = false;
            if (activity.playlist == null || activity.cacheService == null) {
                return updated;
            }

            // Both values are read once per run, so a preference change mid-run takes effect on
            // the next sync.
            boolean backgroundCachingEnabled = CachePrefs.isCacheEnabled();
            boolean cachingAllEnabled = CachePrefs.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean listsEqual = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem serviceItem;
                // When the service plays another list, no row here can match the service's current
                // item.
                if (listsEqual) {
                    serviceItem = activity.audioService.getCurrentItem();
                } else {
                    serviceItem = AudioItem.empty();
                }

                int size = activity.playlist.size();
                // Checks isCancelled on each pass, so the cancel in onStop ends the walk early.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isServiceItem = item.isSameAs(serviceItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A cached entry whose file is gone, or whose background caching
                                // is off, is marked as having no file.
                                if (!(backgroundCachingEnabled && activity.cacheFileExists(uri))) {
                                    activity.cacheService.setFileExists(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (backgroundCachingEnabled && activity.cacheFileExists(uri)) {
                                    activity.cacheService.setFileExists(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With automatic download on, queued downloadable non-stream items
                            // start downloading.
                            if (cachingAllEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) && !(listsEqual && isServiceItem)) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The service's current row reflects its real state: STREAMING or PLAYING
                        // while playing, PAUSED when paused; a stopped service leaves it
                        // unchanged.
                        if (listsEqual && isServiceItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service, only the file checks run; playback states are left as they
                // are.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (!(backgroundCachingEnabled && activity.cacheFileExists(uri))) {
                                    activity.cacheService.setFileExists(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (backgroundCachingEnabled && activity.cacheFileExists(uri)) {
                                    activity.cacheService.setFileExists(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object output) {
            // The result from doInBackground is always a Boolean.
            Boolean input = (Boolean)output;
            if (isCancelled()) {
                return;
            }
            if (input && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * Null when no mode has been saved; Enum.valueOf throws on a stored name that matches no
     * constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getAudioPreferences();
        String name = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        return name != null ? Playlist.ShuffleMode.valueOf(name) : null;
    }

    /**
     * Falls back to OFF when nothing has been saved.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getAudioPreferences();
        String name = settings != null ? settings.getString("REPEAT_MODE", null) : null;
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * Resolves the effective shuffle mode: the saved preference first, then the current list's
     * mode, then the service's, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * Builds the share text for a track
     */
    private String buildTrackLabel(AudioItem item) {
        // An empty title falls back to the URI, without details. Example: title "Song", album
        // "Best", year "1999" gives "Song (Best, 1999)", and a remote item also gets a space and
        // its URI. The result is wrapped in the listening_to string, or empty without title and URI.
        String title = "";
        if (item != null) {
            // Build the label
            // "[title] ([album], [artist], [year])"
            title = item.title;
            // Only the URI stands in when the title is empty; album, artist, year and the remote
            // suffix are skipped in that branch.
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                } else {
                    // Use empty title
                    title = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title = title + ")";
                }
                // A remote item gets its URI appended after a space, so the shared text points at
                // the stream itself.
                if (item.isRemote()) {
                    title = (title.length() > 0 ? title + " " : title) + item.uri;
                }
            }
        }
        // An empty result stays empty, so callers can fall back to the station name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

}
