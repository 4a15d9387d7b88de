/*
 * Shows a radio station list in a RecyclerView and drives playback through a bound AudioService,
 * keeping the play and pause buttons, title, elapsed time and seek bar in step with the service's
 * local broadcasts. The playlist is built from resource arrays at once, or, when it is expandable,
 * obtained from Radio68792_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and
 * answers with broadcasts that replace the list and hand it to the service. onStart binds the
 * service and registers the three receivers, and onStop saves, unbinds and unregisters them, so
 * service broadcasts reach these controls only while the activity is started. Row context menu
 * actions set ringtones through a chain of permission requests, share, cache files or show track
 * info in managed dialogs fed by background lookups. Shuffle and repeat modes are written to both
 * the local and the service copy of the list and stored in shared preferences.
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
import android.graphics.Color;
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
 * Implements the adapter's click and context menu callbacks itself, so a row tap arrives in
 * onItemClick and a row's menu is built in onCreateItemContextMenu, whose group and item ids
 * onContextItemSelected decodes.
 */
public class Radio68792 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list the adapter shows; onServiceConnected may replace it with the service's own object
     * when both are the same list, so later changes to it also reach the service.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle; saved as StatusText, and compared with the no_track
     * string to decide whether a stop or a new text blanks the title.
     */
    private String statusText;
    /**
     * True when the resource track types need expansion by the manager; it makes onCreate load
     * through the manager instead of building directly, onStop save, and onRestart reload or
     * re-expand.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Keeps the refresh item in the options menu; set whenever the list is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists; onCreateOptionsMenu then expands the
     * refresh item's action view.
     */
    private boolean startProgressWhenReady;
    /**
     * While a permission request is open, pendingRequestCode holds the context menu group 1 to 3
     * (ringtone, notification, alarm) and pendingRequestType the adapter position; -1 in both
     * means nothing is pending.
     */
    private int pendingRequestCode = -1, pendingRequestType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When set, track 0 is played once both the list and the service exist; onCreate clears it.
     */
    private boolean autoPlayPending;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;

    // UI elements that may need to be updated
    private ImageButton playButton, pauseButton, stopButton;
    private TextView currentTimeView, trackTitleView;
    private SeekBar seekBar;
    private LoadTask loadTask;
    private View trackInfoView;

    /**
     * Last swatch color from onToolbarSwatchReady, also painted as the background of the player
     * controls.
     */
    private int toolbarColor;

    // Track Info dialog
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog; onPrepareDialog hides every section whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being looked up; onPrepareDialog reads it when the progress dialog is
     * shown, and it is saved so a recreated activity still knows a lookup was open.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose info lookup failed; volatile so a value written on another
     * thread is seen by isDifferentFromLastBad on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; saved and restored,
     * and it decides whether the dialog's scroll offset is saved.
     */
    boolean showingTrackInfo;

    // For default toolbar theme
    private int primaryColor = 0xdfffffff;
    /**
     * Start values for applyToolbarTheme; primaryColor keeps its value when white is passed and no
     * toolbar theme is found.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound is set by onServiceConnected; bindingRequested marks a bindService call not yet
     * undone, so onStart and playTrack do not bind twice and onStop unbinds even before the
     * connection arrives.
     */
    private boolean serviceBound;
    private boolean bindingRequested;
    /**
     * Gate the matching context menu entries; this class never reassigns them, so as declared only
     * the share entry of these four is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the share action in the options menu and shows it on the bar at all times.
     */
    private boolean shareMenuAllowed = true;
    /**
     * Blink phase for progressBlinker: true while the elapsed time is hidden, so the next tick
     * shows it again.
     */
    private boolean toastShown;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * Color.WHITE is -1 as an int, so onCreate's check for -1 replaces this with
     * StationNames.getDefaultIndex, the value later passed to StationNames.getName for share text.
     */
    int defaultColor = Color.WHITE;
    private static ParentChecker parentChecker = new ParentChecker();
    private static boolean initialized = true;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 for none; whichever of
     * onServiceConnected or refreshList first sees both a list and a service plays it and resets
     * it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Managed dialog ids for showDialog: the info dialog and the indeterminate progress shown
     * while info is fetched.
     */
    final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_GET_TRACK_INFO = 3;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the cast relies on this
            // connection being bound only to AudioService.
            ServiceBinder b = (ServiceBinder)service;
            audioService = (AudioService)b.serviceRef.get();
            serviceBound = true;

            // Runs before the list hand-over below, so it updates the controls only when the
            // service already holds this list.
            updateNowPlayingUi();
            // A paused track of this list blinks its elapsed time, as the Paused broadcast case
            // does.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Three cases: the service has no list, so ours is given to it; it has the same list,
            // so its object is adopted and both share current index and state; or it holds another
            // list, which is left alone so that playback goes on.
            if ((playlist != null) && (audioService != null)) {
                Playlist p = audioService.getPlaylist();
                if ((p == null) || (p.size() == 0)) {
                    // Push our list to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(p)) {
                    // Use the service's copy of the list
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // A pending track from the launch intent wins over autoPlayPending; unlike
                // refreshList, this path plays without checking the service's state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder b = (ServiceBinder)service;
            cacheService = (AudioCacheService)b.serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first, and this activity's own file is then merged
            // into it.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio68792_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Handles the service's local broadcasts; every one is ignored while the service plays a list
     * other than this one, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name outside PlaybackState and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);
                switch (state) {
                    // While a track prepares the pause button shows, any blinking stops with the
                    // time left visible, and progress restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((progressBlinker != null) && (currentTimeView != null)) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((progressBlinker != null) && (currentTimeView != null)) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text, which
                        // stays.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // A pause brings back the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Playing:
                        // updateNowPlayingUi restarts the one-second progress updater while the
                        // service plays.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if ((progressBlinker != null) && (currentTimeView != null)) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }

                // Each state change redraws all rows so the current track's row shows its new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is shown on the seek bar, when one is set,
                // and always as text.
                int position;

                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a real text arriving while the service is stopped
                // and a title is on screen blanks the title instead.
                String text = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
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
     * Receives the manager's results: LOADED and EXPANDED replace the list, NOT_LOADED falls back
     * to expansion, and ERROR ends the refresh action. PLAYLIST_SAVED is in the filter registered
     * in onStart but has no branch here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.Radio68792.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service is given the new list only if
                // it exists and either has no list or has the same list as the old one, so a
                // different list it is playing stays.
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                // A loaded list keeps the current repeat mode and takes the shuffle mode from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded list arrives through the manager's static current playlist, not in
                // the broadcast.
                Playlist loaded = Radio68792_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and player state over to the new list
                    // when the service is on this list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved back with the repeat and shuffle modes just
                    // applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app377067.Radio68792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing saved could be loaded the list is built by expansion instead, which
                // ends with an EXPANDED broadcast.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app377067.Radio68792.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }
                // Same hand-over as for LOADED, except the list is not saved here, because the
                // expand request asked the manager to save it.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio68792_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh action is collapsed even when no list came back.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev396765.app377067.Radio68792.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws for a status name outside PlaylistStatus; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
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
     * Each tick flips the elapsed time between visible and invisible using toastShown as the
     * phase; callers of stop() set the time visible again, since a blink can end with it hidden.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (toastShown) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                toastShown = !toastShown;
            }
        }
    });

    /**
     * Created with the activity on the UI thread, so its posts run on that thread's looper;
     * showTrackInfo and the dialog error runnables rely on this.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes seek bar and time from getPosition and re-posts itself every 1000 ms while the
     * service plays, so the chain ends by itself once playback stops. A position of -1 shows 0:00.
     * It posts on the seek bar when there is one and on the time view otherwise, so onStop removes
     * it from both.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Needs both a service and a list; isSameAs decides whether the service's list is this one.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) ? true : false;
    }

    // Brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns early, leaving the service untouched, when its list neither matches the current
        // list nor is the same as the new one; when the service has no list at all the new one is
        // simply set.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                }
                // The service's own index is kept if its slot still holds the service's current
                // item; otherwise that item is searched in the new list, first as an item and then
                // by URI. Example: a service index of -1 with the current item at position 3 of
                // the new list gives 3.
                int index = servicePlaylist.getCurrentIndex();
                if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(current.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1 or out of range leaves the new list's own current index
                // unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                // Copying the player state lets saveListPosition store whether this list was
                // playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Names the RingtoneManager type for warning messages; setRingtone passes the RingtoneManager
     * constant, and any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                nameID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameID = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameID);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; closing the
     * dialog without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request code 50 ties the settings screen's return to onActivityResult, which resumes the
     * pending ringtone action once settings may be written; declining or cancelling drops the
     * pending action.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int adapterPosition) {
        pendingRequestCode = ringtoneType;
        pendingRequestType = adapterPosition;
        String title = getString(R.string.write_settings_permission_request);
        showConfirmDialog(title,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Second step of the ringtone chain, run once settings may be written: it asks for storage
     * permission when needed, with the menu group as request code so onRequestPermissionsResult
     * can map it back, and otherwise sets the sound at once. Example: group 3 with permission held
     * calls setRingtone(position, TYPE_ALARM) and clears the pending fields.
     */
    private void setRingtoneWithPermission(int ringtoneType, int adapterPosition) {
        pendingRequestCode = ringtoneType;
        pendingRequestType = adapterPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first only when the user has refused before; its OK
            // button asks again with pendingRequestCode, which still equals ringtoneType.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String title = getString(R.string.file_save_permission_request);
                showConfirmDialog(title,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which){
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio68792.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            } else {
                // The pending fields stay set on this path; onRequestPermissionsResult reads the
                // position from them and then clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            switch (ringtoneType) {
                case 1:
                    setRingtone(adapterPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(adapterPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(adapterPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * The mode goes onto the local list, the service's list (which may be the same object) and the
     * shared preferences file; commit writes synchronously, so the next getPlaylistMode reads the
     * new value.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * A stored name wins; without one the local list's mode is used, then the service's, then
     * SEQUENTIAL. A stored name outside ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences3();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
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
     * Unlike setPlaylistMode, the service is updated through its own setRepeatMode; REPEAT_MODE is
     * written to the same preferences file as PLAYLIST_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Looks the view up lazily, as the field is null before first use and after onStop clears
     * related views; with no view the text is dropped.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no view is found, so it is saved and restored in any case.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The pause button shows only when play is requested and the service is on this list,
     * otherwise the play button shows. Example: a Playing broadcast for this list hides play and
     * shows pause.
     */
    private void updatePlayPauseButtons(boolean play) {
        play = play && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Marks the track as current and sends the service a play intent with its index; nothing
     * starts without an adapter item and a service. Nulling trackTitleView makes
     * updateNowPlayingUi fetch the title again, and when the service is not bound, binding follows
     * and onServiceConnected refreshes the controls.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(track) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            // Action and class both come from the service object, so the intent goes to that same
            // service.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", track);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                bindingRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Returns at once when the service is on another list. The title is set only when
     * trackTitleView is null, which is the case after playTrack or onStop cleared it.
     */
    private void updateNowPlayingUi() {
        if ((audioService == null) || !isPlayingThisPlaylist()) {
            return;
        }
        int position;
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            position = audioService.getPosition();
            String currentTime = ((position != -1) ? TimeFormatter.format(position) : "0:00");
            setTimeText(currentTime);
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing first keeps a single updater chain; a second post would add a
                    // second chain ticking alongside it.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores dialog and menu state, then obtains the playlist:
        // directly from resources, or through the manager when the list is expandable and no
        // manager work is already running.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68792_activity_title);

        // Inflates radio_controls into the stub; with NO_ID the inflated view keeps the id from
        // its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub's inflation and get this activity as their
        // click handler.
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultIndex(this);
        }

        // True if the track info dialog is showing or its info is being fetched
        boolean trackInfoPending;
        // Restores the dialog texts and menu flags written by onSaveInstanceState; a saved
        // pendingItem counts as pending info even when the dialog was not showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
        // The launch extra is read only on a fresh start, so a recreated activity does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Radio68792_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68792_track_types, R.array.Radio68792_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; while the info dialog shows or its info is pending, a
                // max age of 0 is passed instead.
                startPlaylistLoad((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Path, modes and id are the same as in expandPlaylist, so lists from both paths
                // carry the same id.
                builder.path = "Radio68792/radio_playlist_12";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio68792_track_files,
                        R.array.Radio68792_track_titles, R.array.Radio68792_track_descriptions,
                        R.array.Radio68792_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68792_track_types,
                        R.array.Radio68792_track_files);
            }
            if (Radio68792_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 equals Color.WHITE, so the colors come from the toolbar theme until
        // onToolbarSwatchReady passes a color.
        applyToolbarTheme(-1);
    }

    /**
     * Play, pause and stop do nothing until the service is connected; prev and next fall back to
     * moving the list's own position when the service plays something else.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if ((id == R.id.play) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The current index is sent, or 0 when there is no list.
            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            startService(playIntent);

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio68792");
        }
        else if ((id == R.id.pause) && (audioService != null)) {
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
        }
        else if ((id == R.id.stop) && (audioService != null)) {
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Not playing - prev moves the current position rather than playing a track
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Not playing - next moves the current position rather than playing a track
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            String message;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            setPlaylistMode(mode, message);
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a list it starts from
            // OFF, so the first tap asks for ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String message;
            switch (mode) {
                case OFF:
                    message = getString(R.string.repeating_current_song);
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    mode = Playlist.RepeatMode.OFF;
                    break;
                default:
                    return;
            }
            setRepeatMode(mode, message);
        }
    }

    /**
     * One Toast is reused with its text replaced, so quick taps update the shown message instead
     * of queueing new ones.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuAllowed) {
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
        // The refresh item is kept only for expandable lists; an expansion requested before the
        // menu existed is carried out now that refreshMenuItem is set.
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
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked handled, including both shuffle entries and the repeat entries without
        // a list, are also passed to the superclass.
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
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
            // The scroll position is saved before re-expanding, so refreshList scrolls the rebuilt
            // list back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio68792");
                Analytics.logDetail("Radio", "Refresh", null);
                handled = true;
                break;
            // Text priority: the service's current track (its title through listening_to, plus the
            // URI for a remote item), then the list's current item through buildTrackTitle, then
            // the station name. A remote current item without a title gives the bare URI.
            case R.id.share:
                String text = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    // Also add the current item's URL, if it has one
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        String trackUri = currentItem.uri;
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += trackUri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem selectedItem = playlist.getCurrentItem();
                    text = buildTrackTitle(selectedItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the adapter position and the group is the action, as set in
        // onCreateItemContextMenu; -1 carries no position.
        int position = item.getItemId();
        // Each handled group returns true, even when its guard skipped the action; a -1 item id or
        // an unknown group goes to the superclass.
        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Groups 1 to 3 act only when their flag allows it, and first need permission to
                // write settings; without it a confirmation leads to the settings screen and the
                // action resumes in onActivityResult.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Without a list or a row an error toast appears instead of the share sheet.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                String text = buildTrackTitle(item2);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNames.getName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Downloads the row's file and has the cache service start playback when done;
                // only remote rows that are not live streams qualify.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if ((item2 != null) && item2.isRemote() && !item2.type.isLiveStream()) {
                            // Two separate RequestCodes values keep the play and load
                            // PendingIntents apart, since PendingIntents whose intents differ only
                            // in extras are treated as the same one.
                            int notificationID = RequestCodes.next();
                            Playlist p = this.playlist;
                            String trackTitle = item2.title;

                            // The play intent carries the track index, player type, list id,
                            // manager prefix and a pending LOAD of the saved list file, and
                            // reaches AudioService only when the download finishes.
                            Intent playIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio68792_PlaylistManager.getActionPrefix());

                            if ((trackTitle != null) && (!trackTitle.isEmpty())) {
                                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Radio68792_PlaylistManager.createLoadIntent(this, "Radio68792_playlist.json");
                            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    notificationID, playIntent, 0);

                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts it with the same autoplay intent.
                                if (cacheService != null) {
                                    // Download the file in the background before auto-playing
                                    cacheService.download(item2.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio68792");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download without playback, again only for remote rows that are not live streams.
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if ((item2 != null) && (item2.isRemote() && (!item2.type.isLiveStream()))) {
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Without a bound cache service this does nothing, whereas group 19 falls back to
                // a DELETE intent.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String uri = item2.uri;
                            cacheService.delete(uri);
                        }
                    }
                    break;
                case 14:
                // Both groups simply play the row.
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio68792");
                    break;
                // Pause and stop act only when the row is the current track of the very list the
                // service holds.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist)) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(servicePlaylist)) {
                            if (playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoResume(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean delete = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // The playing track is stopped before its saved progress is reset.
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            delete = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                delete = true;
                            }
                        }
                        // The list is redrawn only when a reset was issued; without a bound cache
                        // service nothing happens for tracks that are not playing.
                        if (delete) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.delete(item2.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Stores the row and opens the progress dialog; onPrepareDialog then starts the
                // lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            pendingItem = item2;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The list travels through setCurrentPlaylist rather than the intent, so it is set before the
     * service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68792.PlaylistManager.action.SAVE", null, this,
                Radio68792_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68792_playlist.json");
        Radio68792_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a list built only from path, id and modes, then asks it to expand the
     * resource arrays and save the result to the list file. The refresh action stays expanded
     * until the EXPANDED broadcast or an ERROR_EXPANDING status collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68792.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio68792_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68792/radio_playlist_12";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio68792_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68792_track_files);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68792_track_titles);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68792_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68792_track_types);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68792_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The manager answers with a LOADED or NOT_LOADED broadcast; maxAge goes in its
     * MAX_AGE_MILLISECS extra.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68792.PlaylistManager.action.LOAD", null, this,
                Radio68792_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68792_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then restores the
     * scroll position. A pending autoplay is consumed here once the service is known, but plays
     * only if the service is stopped or paused on another list, so playback of this list is not
     * restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68792);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Autoplay if nothing is playing, or if another list is paused
                if (audioService.isStopped() || (audioService.isPaused() && (!isSamePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!isSamePlaylist))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * A named file, unlike getPreferences, whose file belongs to this activity; the modes are kept
     * here and the list position there.
     */
    private SharedPreferences getPreferences3() {
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to the top row.
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // -1, when no row is fully visible or the list is empty, is stored as 0.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }
        SharedPreferences prefs;
        SharedPreferences.Editor editor;
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    // The list's player state and current index are stored next to the scroll
                    // position.
                    editor.putString("playerState", playlist.playerState.name());
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", currentTrack);
                }
                editor.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68792_activity_title);
    }

    /**
     * Reconciles the cache service's entries for every row with the files on disk and with the
     * service's playback state, in the background, reaching the activity through its activity
     * field. onPostExecute redraws the list only if something changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68792 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast holds.
            boolean changes = (Boolean)result;
            if ((!isCancelled()) && (changes) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changes = false;
            if ((activity.playlist == null) || (activity.cacheService == null)) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            } else {
                // fileExists can be true only while isCacheEnabled() is true, so with it false
                // every cached entry is marked as missing and every DOWNLOADED one reset to NONE.
                boolean deleteIfMissing = CachePrefs.isCacheEnabled();
                boolean requeue = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked per row, so cancel in onStop ends the loop between
                    // rows.
                    for (int i = 0, n = activity.playlist.size(); (i < n) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = deleteIfMissing && (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getLocalPath(uri)).exists();
                                    if (!fileExists) {
                                        // The file is gone, so remove it from the cache
                                        activity.cacheService.setFileExists(uri, false);
                                        changes = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = deleteIfMissing && (activity.cacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                new File(activity.cacheService.getLocalPath(uri)).exists();
                                        if (fileExists) {
                                            activity.cacheService.setFileExists(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changes = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED remote rows that are not live
                                // streams are started again; otherwise PLAYING or STREAMING marks
                                // left on rows other than the current track become STOPPED.
                                if (requeue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else {
                                    if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                        if (samePlaylist && isCurrentTrack) {
                                            // Playback state handled below
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                            changes = true;
                                        }
                                    }
                                }
                            }
                            // The current track of this list is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused, and is left alone when stopped.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changes = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        changes = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // No audio service - only check the cached files
                    for (int i = 0, n = activity.playlist.size(); (i < n) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean fileExists = deleteIfMissing && (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.cacheService.getLocalPath(uri)).exists();
                                    if (!fileExists) {
                                        // The file is gone, so remove it from the cache
                                        activity.cacheService.setFileExists(uri, false);
                                        changes = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = deleteIfMissing && (activity.cacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                new File(activity.cacheService.getLocalPath(uri)).exists();
                                        if (fileExists) {
                                            activity.cacheService.setFileExists(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changes = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changes);
        }
    }

    /**
     * If the menu does not exist yet, the request is remembered in startProgressWhenReady and
     * carried out by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a remembered request, so a later menu creation does not expand the item.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Clears the lookup state at once and posts the rest to handler, so the dialog calls run on
     * the UI thread whichever thread calls this. Artist, album and year are cleared, so
     * onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds it anew.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // A null or empty StreamInfo shows only the item title, and an empty stream
                    // text hides that section.
                    if ((info != null) && (info != StreamInfo.empty())) {
                        String shoutcastDescription;
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle();
                        // Example: item title Station and song title Tune give Station, two line
                        // breaks, then Tune; an empty song title gives just Station.
                        if (trackInfoTitle.length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline, any other value as online.
                        String status = (info.status != 0) ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        shoutcastDescription = status + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcastDescription;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    String eventLabel;
                    // The lookup's onError stores the URI before calling here, so a failed fetch
                    // logs "Invalid 7.html".
                    if (isDifferentFromLastBad(item.uri)) {
                        eventLabel = "Valid 7.html";
                    } else {
                        eventLabel = "Invalid 7.html";
                    }
                    Analytics.logDetail("Radio", "Show Track Info", eventLabel);
                }
            });
        }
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
     * A null URI counts as the last bad one. Example: lastBadHtml equal to the row's URI gives
     * false, so onPrepareDialog skips the network lookup and shows empty info.
     */
    private boolean isDifferentFromLastBad(String uri) {
        boolean isDifferent;
        if (uri != null) {
            isDifferent = !uri.equals(lastBadHtml);
        } else {
            isDifferent = false;
        }
        return isDifferent;
    }

    /**
     * Lowercases Radio and appends _event, giving radio_event.
     */
    private static String getEventName() {
        String sanitized = "Radio";
        sanitized = sanitized.toLowerCase();
        return sanitized + "_" + "event";
    }

    /**
     * Checks in order that external storage is mounted, a list and a valid row exist, the row is
     * not a live stream, and the device has telephony for the ringtone type; each failure shows a
     * toast. The work goes to SetRingtoneService, whose result actions SetRingtoneReceiver is
     * registered for.
     */
    private void setRingtone(int adapterPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {

                if (playlist.isValidIndex(adapterPosition)) {
                    item = playlist.getItem(adapterPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String warning = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        String warning = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String warning = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, warning, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Binds the service once per start, with bindingRequested covering the time before
     * onServiceConnected, and registers each receiver only if onStop has nulled it. The final
     * refresh covers a service reference kept from before.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindingRequested)) {
            bindingRequested = true;
            Intent i = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app377067.Radio68792.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio68792.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio68792.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio68792.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio68792.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// This is for ads that get delayed loading
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    /**
     * Only for expandable lists: an EXPANDED status triggers a fresh expansion, a SAVED status a
     * load of a file up to one day old, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio68792_PlaylistManager.getStatus(this);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that state is being retained across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so restoreListPosition finds it on any
        // return.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * An expandable list is saved first unless the manager is already saving or expanding it,
     * then the sync task is cancelled, the service unbound and the receivers unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Radio68792_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still waiting for its connection; both flags are cleared so
        // onStart binds again. audioService keeps its reference until onDestroy.
        if (serviceBound || bindingRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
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

        // The blink may have left the time hidden, so it is made visible, and the updater is
        // removed from both views because it posts on either.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The views are found again on next use, and the null trackTitleView makes
        // updateNowPlayingUi set the title again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup and drops the pending row and the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match the reads in onCreate. The scroll offset is written only while the info
        // dialog shows, so otherwise onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68792");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // A swatch of -1, equal to Color.WHITE, is ignored; the theme is then applied from the
        // toolbarColor parameter, which hides the field of the same name.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;

            LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(toolbarColor);
    }

    /**
     * White means no color given: the toolbar theme's primary color is used, or the previous
     * primaryColor when there is no theme. secondaryColor defaults to primaryColor and is taken
     * from the theme when there is one. Play, pause and stop are tinted with SRC_IN, which keeps
     * each icon's shape and paints it in primaryColor; title and time use it as text color.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == Color.WHITE) {
            // No color given: take it from the toolbar theme
            int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeID));
                primaryColor = toolbarColor;
            }
        }
        else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;

        int themeID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeID), primaryColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
     * them on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater l = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // texts and its ScrollView.
                trackInfoView = l.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both ways of closing clear showingTrackInfo, so the dialog is
                                // not saved as open.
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
            case DIALOG_GET_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the lookup and removes the dialog, so the next request builds
                // a fresh one and runs onPrepareDialog again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream data, description) shows its heading, line and
        // text only when its value is non-empty.
        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String trackTitle;
                    // An empty or null title shows track_has_no_title.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        trackTitle = trackInfoTitle;
                    } else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    title.setText(trackTitle);
                }


                View headingView, lineView;
                TextView artistText;
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        String artist = trackInfoArtist;
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }


                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        String album = trackInfoAlbum;
                        albumText.setText(album);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }


                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        String year = trackInfoYear;
                        yearText.setText(year);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }


                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        String shoutcast = trackInfoShoutcast;
                        shoutcastText.setText(shoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }


                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        String description = trackInfoDescription;
                        descriptionText.setText(description);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted so the saved offset is applied after the dialog lays out its
                        // text; the scroll is restored only when a description is shown.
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
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Live streams go to RemoteTrackInfoTask unless their URI failed last time, in which
            // case empty info is shown at once; assets go to AssetInfoTask and other rows to
            // HtmlInfoTask, both with a metadata listener.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingItem = item;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Radio68792_TrackInfoDownloadListener(this, item));
                        if (task != null) {
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }

                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    MetadataListener listener = new Radio68792_TrackInfoMetadataListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        if (task != null) {
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                // Example: folder radio and URI a.mp3 open radio/a.mp3 from the
                                // assets; without a folder the URI is used as it is.
                                String dirName = (playlist != null) ? playlist.folder : null;
                                if ((dirName != null) && (!"".equals(dirName))) {
                                    uri = dirName + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                // Posted so that it runs after showDialog has finished with this
                                // dialog.
                                if (handler != null) {
                                    handler.post(new Radio68792_TrackInfoErrorRunnable(this, item));
                                }
                            }
                        }
                    } else {
                        HtmlInfoTask task = new HtmlInfoTask(listener);
                        if (task != null) {
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
            }
            else {
                // Posted for the same reason when no item is pending.
                if (handler != null) {
                    handler.post(new Radio68792_UnableToGetInfoRunnable(this));
                }
                Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)", followed
     * by a space and the URI when the item is a URL. Without a title the URI alone is used, and
     * a non-empty result goes through listening_to.
     */
    private String buildTrackTitle(AudioItem item) {
        String text = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            text = item.title;
            boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
            boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
            boolean hasYear = (item.year != null) && (item.year.length() > 0);
            // Artist, album and year appear in that order, comma separated, inside one pair of
            // parentheses, and missing ones are skipped.
            if (hasArtist || hasAlbum || hasYear) {
                text += " (";
                if (hasArtist) {
                    text += item.artist;
                    if (hasAlbum) {
                        text += ", " + item.album;
                    }
                    if (hasYear) {
                        text += ", " + item.year;
                    }
                }
                else if (hasAlbum) {
                    text += item.album;
                    if (hasYear) {
                        text += ", " + item.year;
                    }
                }
                else if (hasYear) {
                    text += item.year;
                }
                text += ")";
            }
            if (item.isRemote()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        }
        else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            text = item.uri;
        }
        // An empty result is returned as it is, so callers can substitute the station name.
        text = (text.length() > 0) ? getString(R.string.listening_to, text) : "";
        return text;
    }

    /**
     * Before API 23 writing settings needs no separate grant, so this is always true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Without a TelephonyManager the device counts as having telephony; only PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String perms[], int[] grantResults) {
        // The request code is the context menu group passed as ringtoneType: 1 ringtone, 2
        // notification, 3 alarm, each set only on a grant, with pendingRequestType supplying the
        // row. The pending fields are cleared for every code.
        switch (requestCode) {
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, perms, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write settings screen; once writing is allowed the stored
        // action runs again, and it may still ask for storage permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Item id carries the row position and group the action, matching what
        // onContextItemSelected decodes; a null row gets a generic header and no track info entry.
        // The ringtone entry also needs telephony.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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
}
