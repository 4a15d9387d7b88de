/*
 * Shows a fixed set of radio streams in a list and drives a bound AudioService from it: the
 * activity builds or loads a Playlist, hands it to the service, and mirrors the service's playback
 * state in the play, pause, time and title views. Loading, expanding and saving the list run in
 * Radio68788_PlaylistManager, which reports back by local broadcast and through its static shared
 * playlist slot. The activity therefore fills that slot before each EXPAND or SAVE request and
 * reads it on each LOADED or EXPANDED broadcast. onStart binds the service and registers the local
 * receivers, and onStop undoes all of it, so service broadcasts reach this screen only while it is
 * started. Row context-menu actions either send intents to the audio, cache or ringtone services,
 * or open a two-step track info flow: a progress dialog whose preparation starts a lookup, then a
 * result dialog filled from the trackInfo fields.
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
 * Serves as the View.OnClickListener for the transport and mode controls, with one onClick that
 * switches on the view id. It is also the adapter's row-tap and row context-menu callback:
 * refreshList passes this activity to the adapter for both roles, and the adapter reports each row
 * by its track index.
 */
public class Radio68788 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered on the local broadcast manager in onStart and unregistered in onStop. Each action
     * is dropped unless the service holds a list that isSameAs this one, so playback started from
     * another screen cannot rewrite this screen's title, seek bar or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure we're related to this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state changed
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not the exact name of a
                // PlaybackState constant, so the service has to send one of the enum names.
                AudioService.PlaybackState pbState = AudioService.PlaybackState.valueOf(stateName);

                switch (pbState) {
                    // Preparing counts as playing for the buttons, so the pause button appears
                    // before any audio starts. The title is taken from the service, and the seek
                    // bar and time are reset to the start of the new item.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Ensure blink task's timer is reset.
                        if (blinkTask != null) {
                            // A paused state may have left the time view hidden mid-blink.
                            // Stopping the task and forcing VISIBLE keeps the time readable once
                            // playback moves on. The reset is skipped while the time view has not
                            // been looked up yet.
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here; the other
                        // branches only touch it when an earlier lookup already found it.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Ensure blink task's timer is reset.
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the track title is blanked, but a title that already shows
                        // the no_track message is left alone, so that message survives the stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateNowPlayingUi refreshes the time, posts the one-second progress
                        // poll and sets the buttons from the service; the explicit true that
                        // follows then keeps the pause button showing.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        // Ensure blink task's timer is reset.
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // While paused the play button returns and the blink task starts toggling
                        // the time view; the next Preparing, Stopped or Playing broadcast stops it
                        // and makes the time visible again.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state broadcast, including states that fall to default, rebinds all rows
                // so each row is drawn against the service's new state. recyclerView is used
                // without a null check here, so this relies on onCreate having found it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                // Playback position changed
                if (seekBar != null) {
                    // The position extra defaults to 0 and feeds both the seek bar progress and
                    // TimeFormatter, so both must use the same unit. The else branch still updates
                    // the time text when no seek bar is attached, for example after onStop cleared
                    // it.
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed
                String text = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track message. A real text is replaced
                // by an empty title when the service is stopped and the title does not already
                // show no_track, matching the Stopped branch above, so a stopped player shows no
                // stale track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                // The service's error text replaces the title; a broadcast without an
                // ERROR_MESSAGE extra changes nothing.
                String errmsg = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
                if (errmsg != null) {
                    setTrackTitle(errmsg);
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both take the new list from the
     * manager's static shared slot rather than from the intent, so the slot has to be filled
     * before the broadcast. NOT_LOADED falls back to building the list again from the resource
     * arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service is told about the new list
                // only if it has no list yet or is holding the old one, so a service playing some
                // other list is left alone.
                boolean notifyService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Every newly delivered list keeps the current repeat mode and takes the shuffle
                // mode from getPlaylistMode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null shared list means there is nothing to install: the modes read above are
                // discarded, and the current list, adapter and service stay as they were.
                Playlist newPlaylist = Radio68788_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and player state onto the new list before
                    // the adapter sees it, so the highlighted row matches what is actually
                    // playing.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is written back through the manager's SAVE action. The
                    // EXPANDED branch below does not save, because the expand request already
                    // carried SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        // playerType is set to 3 every time this class hands the service a list or
                        // starts play, and the same value goes into the PLAYER_TYPE extras.
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // Make sure the blink happens if appropriate for the new window instance.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) blinkTask.start();
                    }
                }
            } else if ("com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // try expanding the playlist again.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for LOADED, but without savePlaylist and without
                // updateNowPlayingUi.
                boolean notifyService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio68788_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (notifyService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the shared list is null, so the refresh spinner always stops once
                // an EXPANDED broadcast arrives.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that PlaylistStatus does not declare.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        // Only a failed expansion is handled: it stops the spinner that
                        // expandPlaylist started. Every other error status leaves the UI as it is.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. It is null until
     * the first connection, so every caller tests it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Null until cacheServiceConnection connects. While it is null, each cache action in
     * onContextItemSelected either falls back to a service intent or is skipped, and CacheSyncTask
     * does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * In-process broadcasts only; obtained in onCreate, before onStart registers the receivers on
     * it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private static boolean initialized = true;
    /**
     * The list the adapter shows. Broadcasts and onServiceConnected may replace it with another
     * object, and each time they do the adapter is pointed at the new one.
     */
    private Playlist playlist;
    /**
     * True while the track info result dialog should be on screen. onPrepareDialog fills that
     * dialog only when it is set, and dismissing or cancelling the dialog clears it.
     */
    boolean showingTrackInfo;
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Loaders and tasks
    private CacheSyncTask cacheSyncTask;
    private LoadTask trackInfoLoader;

    // Managed dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog id of the progress dialog; preparing it starts the lookup, which ends by
     * showing DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its fields, and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved in the bundle, reapplied after the description
     * is laid out, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * onPrepareDialog reads these info strings; a null or empty one hides its heading, divider
     * line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It is parcelled into the bundle, so a recreated
     * activity treats the lookup as pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose lookup failed with code -3 or -1. isNewBadHtml compares each
     * new live-stream lookup against it.
     */
    volatile String lastBadHtml;

    /**
     * When true, refreshList or onServiceConnected plays track 0 once both the list and the
     * service exist, then clears the flag.
     */
    private boolean autoPlayFirst;

    /**
     * Whether the list comes from the playlist manager rather than being built directly from the
     * resource arrays. It is saved in the bundle and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;

    /**
     * Records a spinner request made before the options menu exists. onCreateOptionsMenu replays
     * it, and stopRefreshAnimation clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set only when the list is expandable.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    private Toast toast = null;

    /**
     * Codes 1 to 3 serve both as pendingRequestCode values and as runtime permission request
     * codes, so onRequestPermissionsResult can map a grant back to the sound type. 50 marks the
     * return from the write-settings screen.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These flags decide which row context-menu items are added and whether a selected item acts.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind that is still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Last text given to setTrackTitle. It is kept even when no title view exists, saved in the
     * bundle, and compared against the no_track string by the receivers.
     */
    private String statusText;
    /**
     * Context-menu group ids: the group selects the action and the menu item id carries the track
     * index.
     */
    private static final int CONTEXT_MENU_CATEGORY_RINGTONE = 1;
    /**
     * Default tint for the controls; applyToolbarColor replaces it with the toolbar theme's
     * primary colour or with the colour it is given.
     */
    private int textColor = 0xdfffffff;
    private static final int CONTEXT_MENU_CATEGORY_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_CATEGORY_ALARM_TONE = 3;
    private static final int CONTEXT_MENU_CATEGORY_SHARE = 4;
    private static final int CONTEXT_MENU_CATEGORY_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CATEGORY_ENQUEUE_ASYNC = 11;
    private static final int CONTEXT_MENU_CATEGORY_ENQUEUE = 12;
    private static final int CONTEXT_MENU_CATEGORY_PUBLISH = 13;
    private static final int CONTEXT_MENU_CATEGORY_PLAY_NEXT = 14;
    private static final int CONTEXT_MENU_CATEGORY_PLAY = 15;
    private static final int CONTEXT_MENU_CATEGORY_PLAY_OR_PAUSE = 16;
    private static final int CONTEXT_MENU_CATEGORY_STOP = 17;
    private static final int CONTEXT_MENU_CATEGORY_CANCEL_PLAYBACK = 18;
    private static final int CONTEXT_MENU_CATEGORY_CLEAR_CACHE = 19;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;
    private boolean titleBlinkVisible;
    /**
     * Created on the thread that constructs the activity, which for an Android activity is the
     * main thread, so the runnables posted to it may touch views.
     */
    private final Handler handler = new Handler();
    // Toggles the time display while playback is paused.
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // titleBlinkVisible records what this run shows. Flipping it after each run makes
                // successive runs alternate between showing and hiding the time, at whatever pace
                // BlinkController calls it.
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Polls the service position and reschedules itself one second later only while the service
     * reports playing, so a pause or stop ends the loop by itself. A position of -1 means there is
     * none, and the text then reads 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    String text = TimeFormatter.format(pos);
                    setTimeText(text);
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    String text = TimeFormatter.format(pos);
                    setTimeText(text);
                } else {
                    setTimeText("0:00");
                }
                // Without a seek bar the next tick is queued on the time view instead.
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private int displayRotation = -1;
		
    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh launch; -1 means none.
     * refreshList or onServiceConnected consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Hold the chosen sound type and row while the write-settings screen or a permission dialog is
     * open. Both return to -1 after every outcome, and onActivityResult continues only when
     * neither is -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 until onCreate fills it from StationNames.getDefaultIndex. The share actions pass it to
     * StationNames.getName to get the fallback text.
     */
    int themeColor = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores the saved-instance fields, then chooses how the
     * playlist arrives. No list is given to the service here: the service is bound in onStart and
     * the lists are synced in onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68788_activity_title);
        // The controls come from radio_controls, inflated into the music_controls stub. NO_ID lets
        // the inflated root keep its own id, and the stub is hidden when inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button lookups run after the stub is inflated, so views it added can be found; each
        // found button reports to this activity's onClick.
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
        // audio_main must contain the recycler, since it is used without a check. Fixed size tells
        // the RecyclerView that item changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }
        boolean trackInfoPending;
        // Restores the info-dialog fields, the title and the spinner and refresh flags written by
        // onSaveInstanceState. A parcelled pendingTrackItem counts as a pending lookup even when
        // ShowingTrackInfo was false.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            // The restored title is pushed to the view at once; a null value leaves the layout's
            // own text.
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
        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // There are three start-up paths. An unloaded, expandable list is loaded by the manager
        // service and arrives by broadcast. An unloaded, fixed list is built here from resource
        // arrays. A list the manager is still loading or expanding only needs its flags and the
        // spinner.
        if (!Radio68788_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68788_track_types, R.array.Radio68788_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Loads through the manager with a maximum age of 86400000 ms (24 hours), or 0
                // when an info dialog is showing or pending; the manager decides what the age
                // means. The list arrives later through PlaylistManagerReceiver.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds its list with this same path, so both routes produce lists
                // with the same path.
                pb.path = "Radio68788/radio_playlist_8";
                Playlist.PlaylistBuilder trackBuilder = pb.fromResources(this, R.array.Radio68788_track_files,
                        R.array.Radio68788_track_titles, R.array.Radio68788_track_descriptions,
                        R.array.Radio68788_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The owner is the activity class name, set on every list this class builds.
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // The manager is busy, so no request is sent. On a fresh start the expandable and
            // refresh flags are computed here; after recreation they came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68788_track_types,
                        R.array.Radio68788_track_files);
            }
            // Only an expansion shows the spinner; a plain load in progress does not.
            if (Radio68788_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Tints the play, pause and stop icons and colours the title and time text. With -1 the colour
     * is the toolbar theme's primary colour. If the theme attribute resolves to 0, textColor keeps
     * its current value, which starts as 0xdfffffff.
     */
    private void applyToolbarColor(int statusColor) {
        if (statusColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                statusColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = statusColor;
            }
        } else {
            textColor = statusColor;
        }
        // secondaryColor falls back to textColor and is replaced by the theme's secondary colour
        // when a toolbar theme exists.
        secondaryColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        ImageView imageView;
        // SRC_IN keeps each icon's shape and paints it entirely in textColor.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(textColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(textColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks the manager to load the saved JSON list, passing maxAge in milliseconds. Success comes
     * back as PLAYLIST_LOADED and failure as PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     * The file name has to match the one used by expandPlaylist and savePlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.action.LOAD", null, this,
                Radio68788_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                "Radio68788_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return to a stopped activity the manager's stored status is read again. An EXPANDED list
     * is expanded again; a SAVED one is reloaded with a 24-hour age (24*60*60*1000 = 86400000 ms).
     * Any other status, or a fixed list, does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio68788_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Also clears the deferred flag, so a menu created later will not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * With no menu item yet, the request is remembered in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static final String getAnalyticsEvent() {
        String s = "Radio".toLowerCase() + "_event";
        return s;
    }

    /**
     * Rebuilds the list from the resource arrays through the manager. A list with this class's
     * path, modes and owner goes into the shared slot first, then the array ids and file name are
     * sent. SAVE_AFTER_EXPANDING makes the manager save the result, and a PLAYLIST_EXPANDED or
     * ERROR broadcast ends the spinner started at the end.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Radio68788_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.path = "Radio68788/radio_playlist_8";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        Radio68788_PlaylistManager.setSharedPlaylist(pb.build());
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68788_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68788_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68788_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68788_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68788_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The shared slot is filled before startService, so it already holds this list when the
     * request is queued. The slot is static, so the latest caller's list is the one that stays
     * there.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.action.SAVE", null, this,
                Radio68788_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68788_playlist.json");
        Radio68788_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Moves the service's position and state onto a newly delivered list, then hands that list to
     * the service. The service's old list is used only if it matches or isSameAs the new one;
     * otherwise the method returns and the service keeps its own list.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                // Both callers assign playlist = newPlaylist before calling, so this compares the
                // service's list with the new one.
                if (!oldPlaylist.matches((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                }
                // The old index is kept when it still points at the service's current item.
                // Otherwise the current item is searched for in the new list, first by identity
                // and then by URI. For example, if index 4 no longer holds the playing stream but
                // the new list has its URI at 2, index 2 becomes current. A result of -1 or out of
                // range changes nothing.
                int oldTrackIndex = oldPlaylist.getCurrentIndex();
                AudioItem oldTrack;
                if (oldTrackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem())) {
                    oldTrack = audioService.getCurrentItem();
                    if (oldTrack != null) {
                        oldTrackIndex = newPlaylist.indexOf(oldTrack);
                        if (oldTrackIndex == -1) {
                            oldTrackIndex = newPlaylist.indexOfUri(oldTrack.uri);
                        }
                    } else {
                        oldTrackIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(oldTrackIndex)) {
                    newPlaylist.setCurrentIndex(oldTrackIndex);
                }
                // Copy the playback state in any case.
                newPlaylist.playerState = audioService.getState();
            }

            // Also runs when the service had no list, so a connected service with no list receives
            // this one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Points the adapter at the current list, creating it on first use with this activity as tap
     * and menu listener. Then it scrolls to the saved row and handles a pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68788));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        

        // Restore the playlist view position
        restoreListPosition();

        // Auto-play needs both a list and a connected service; without them the request stays
        // pending for onServiceConnected.
        if (playlist == null || audioService == null) return;

        // Plays when the service is stopped, or when it is paused on another list, since && binds
        // tighter than ||. For example, autoPlayTrack 3 with the service paused on this same list
        // plays nothing, but the request is still cleared to -1.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayFirst = false;
    }

    /**
     * Preferences file where setShuffleMode and setRepeatMode store the mode names.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from the current list, else from the service, else it is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Scrolls to the row stored by saveListPosition in this activity's private preferences, or to
     * row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible and the layout manager
     * returns -1, together with the list's player state name and current index. It runs from
     * onPause and before a refresh, so restoreListPosition can return to the same row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the caller
                    // continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected and holds a list that isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
     * returns false, which hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True for a non-null URL that differs from lastBadHtml. A null URL gives false, so no lookup
     * runs and empty info is shown.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Drops the running lookup, as its result has arrived.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields from a stream lookup. The comparison with StreamInfo.empty() is by
     * reference, so only that exact instance counts as no data. With a song title, title "Jazz"
     * and song "Blue" become "Jazz", two line separators, then "Blue". The status text lists
     * online or offline, current and unique listeners, peak, maximum and bitrate, one item per
     * line.
     */
    private void setTrackInfoFields(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams carry no artist, album or year here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the lookup callback. The task fields are cleared at once, while the dialog swap
     * is posted to the handler so it runs there in one step: remove the progress dialog, fill the
     * fields, reset the scroll, then show the result.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFields(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The label records whether the stream's URI differs from the last one that
                    // failed.
                    Analytics.logDetail("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Writes the fields that onCreate reads back, so the keys here and there must match. The
     * scroll offset is read from the live dialog only while it is showing; otherwise the last
     * stored value is written.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause sets it
        // back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the "listening to" text for an item. A title gets the non-empty album, artist and
     * year in parentheses, separated by commas, and a remote item adds a space and its URI. For
     * example, title "Morning", artist "Ann", year "2001" and an empty album give "Morning (Ann,
     * 2001)". Without a title the URI alone is used. A null item gives the format with an empty
     * argument, which callers detect by comparison.
     */
    private String buildNowPlayingText(AudioItem item) {
    	String resultText = "";
    	if (item != null) {
    		String title = item.title;
    		if (title != null && title.length() > 0) {
	    		String album = item.album;
	    		String artist = item.artist;
	    		String year = item.year;
	    		boolean hasAlbum = album != null && album.length() > 0;
	    		boolean hasArtist = artist != null && artist.length() > 0;
	    		boolean hasYear = year != null && year.length() > 0;
			    if (hasAlbum || hasArtist || hasYear) {
			    	String aai = title + " (";
			    	boolean separate = false;
			    	if (hasAlbum) {
			    		aai += album;
			    		separate = true;
			    	}
			    	if (hasArtist) {
			    		if (separate) {
			    			aai += ", " + artist;
			    		} else {
			    			aai += artist;
			    			separate = true;
			    		}
			    	}
			    	if (hasYear) {
			    		if (separate)
			    			aai += ", " + year;
			    		else
			    			aai += year;
			    	}
			    	aai += ")";
			    	title = aai;
			    }
			    if (item.isRemote()) {
			    	if (title.length() > 0) {
			    		title += " ";
			    	}
			    	title += item.uri;
			    }
			    resultText = title;
    		} else {
    			String url = item.uri;
    			if (url != null && url.length() > 0) {
    				resultText = item.uri;
    			}
    		}
    	}
    	String niceText = getString(R.string.listening_to, resultText);
    	return niceText;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request first, so every later callback can find it. With the storage grant
     * already held, the sound is set at once; otherwise the system permission dialog is requested,
     * after an explanation dialog when Android asks for one. The request code is the sound type,
     * which onRequestPermissionsResult maps back.
     */
    private void requestStorageAndSetRingtone(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio68788.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // Any button other than the positive one abandons the request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String title = getString(R.string.file_save_permission_request);
                showConfirmDialog(title, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case REQUEST_WRITE_RINGTONE:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION_SOUND:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM_SOUND:
                    setMediaAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system screen that lets this package write settings. The
     * return lands in onActivityResult under REQUEST_WRITE_SETTINGS, which continues with the
     * storage step.
     */
    private void requestWriteSettingsAndSetRingtone(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface di) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String title = getString(R.string.write_settings_permission_request);
        showConfirmDialog(title, clickListener, cancelListener);
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * item is not a live stream and, for a ringtone only, the device has telephony. Each failure
     * shows a long toast; otherwise SetRingtoneService gets the item, the list's folder and the
     * RingtoneManager type.
     */
    private void setMediaAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than alarm, ringtone or
     * notification throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    /**
     * resultCode is not consulted; the write permission is checked directly. If a request is still
     * pending, the flow continues with the storage grant, and a refusal abandons it. The pending
     * fields are not in the bundle, so after recreation both are -1 and nothing happens.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code selects the sound type. Empty grantResults, as when the request is
     * interrupted, or a denial set nothing. The pending fields are cleared for every code,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Negative indices, such as a row without an adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68788");
    }

    /**
     * Adds one item per enabled action, each with the action as group id and the track index as
     * item id. Track info is offered only when the row has an item, and ringtone also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_CATEGORY_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_CATEGORY_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CONTEXT_MENU_CATEGORY_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CONTEXT_MENU_CATEGORY_ALARM_TONE, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_CATEGORY_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the action from the group id and the row from the item id; item id -1 goes to super.
     * Each action checks its enable flag again. Sound actions first get the write-settings grant,
     * then the storage grant.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int groupId = menuItem.getGroupId();
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem trackItem;
        switch (groupId) {
            case CONTEXT_MENU_CATEGORY_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(REQUEST_WRITE_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsAndSetRingtone(REQUEST_WRITE_RINGTONE, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_CATEGORY_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(REQUEST_WRITE_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsAndSetRingtone(REQUEST_WRITE_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_CATEGORY_ALARM_TONE:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetRingtone(REQUEST_WRITE_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsAndSetRingtone(REQUEST_WRITE_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_CATEGORY_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String nowPlayingText = buildNowPlayingText(trackItem);
                            // An empty now-playing text is replaced by the station name from
                            // StationNames, so the shared text always has content.
                            if (nowPlayingText.equals(getString(R.string.listening_to, ""))) {
                                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_CATEGORY_TRACK_INFO:
                if (playlist != null) {
                    trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        // onPrepareDialog for the progress dialog reads pendingTrackItem to start
                        // the lookup, so it must be set before showDialog.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_CATEGORY_ENQUEUE_ASYNC:
                if (playlist != null) {
                	final AudioItem item = playlist.getItem(trackIndex);
                	if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                		// Two request codes come from RequestCodes.next, one for the play
                		// PendingIntent and one for the manager load intent, so the two
                		// PendingIntents stay distinct.
                		final int requestId = RequestCodes.next();
                		final Playlist currentPlaylist = playlist;
		                final String fileTitle = item.title;
                		// This PLAY intent is not started now. Wrapped in a PendingIntent, it goes
                		// to the cache service to be fired after the download, carrying the track,
                		// the list id, the manager prefix and a PendingIntent that reloads the
                		// list.
                		final Intent playIntent = new Intent(
		                "com.mivorio.dev396765.app377067.audio.action.PLAY", null, this,
		                AudioService.class);
		                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", trackIndex);
		                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
		                if (currentPlaylist != null)
		                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", currentPlaylist.id);
		                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", Radio68788_PlaylistManager.getPrefix());
		                if (fileTitle != null && !fileTitle.isEmpty()) {
		                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", fileTitle);
		                }
		                Intent loadIntent = Radio68788_PlaylistManager.createLoadIntent(this, "Radio68788_playlist.json");
		                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
		                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                		final PendingIntent afterLoadIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                		if (afterLoadIntent != null) {
                    		// A bound cache service is called directly; otherwise a DOWNLOAD
                    		// intent with AUTOPLAY true carries the same PendingIntent.
                    		if (audioCacheService != null) {
                    			audioCacheService.download(item.uri, false, true, afterLoadIntent);
			                } else {
			                		Intent enqueueIntent = new Intent(
			                				"com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
			                		enqueueIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", item.uri);
                                    enqueueIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                    enqueueIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", afterLoadIntent);
                                    startService(enqueueIntent);
			                }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio68788");
    					} else {
                            // Reached when PendingIntent.getService returns null.
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
    					}
					}
                }
            	break;
            case CONTEXT_MENU_CATEGORY_ENQUEUE:
                if (playlist != null) {
                	AudioItem item = playlist.getItem(trackIndex);
                	// Downloads without playing; only downloadable, non-live items qualify.
                	if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                		if (audioCacheService == null) {
			                Intent enqueueIntent = new Intent(
			                "com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(),
                            AudioCacheService.class);
			                enqueueIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", item.uri);
                            enqueueIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                            startService(enqueueIntent);
			            } else {
			                audioCacheService.startDownload(item.uri);
			            }
					}
                }
            	break;
            case CONTEXT_MENU_CATEGORY_PUBLISH:
                // Cancelling a download needs a bound cache service. There is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                	AudioItem item = playlist.getItem(trackIndex);
                	if (item != null) {
			            audioCacheService.cancelDownload(item.uri);
			        }
				}
            	break;
            case CONTEXT_MENU_CATEGORY_CLEAR_CACHE:
                if (playlist != null) {
                	AudioItem item = playlist.getItem(trackIndex);
                	if (item != null) {
		                // Deletes the item's cached copy, through the bound service or else
		                // through a DELETE intent.
		                if (audioCacheService == null) {
			                Intent enqueueIntent = new Intent(
			                "com.mivorio.dev396765.app377067.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
			                enqueueIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", item.uri);
			                startService(enqueueIntent);
			            } else {
			                audioCacheService.delete(item.uri);
			            }
			        }
				}
            	break;
            // PLAY_NEXT shares the PLAY handling and plays the row at once.
            case CONTEXT_MENU_CATEGORY_PLAY_NEXT:
            case CONTEXT_MENU_CATEGORY_PLAY:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio68788");
                break;

            case CONTEXT_MENU_CATEGORY_PLAY_OR_PAUSE: {
                // Acts only when the row is the service's current track on this list; any other
                // row does nothing. Auto-resume is turned off before the pause is sent.
                boolean isCurrentTrack = audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                if (isCurrentTrack) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    final Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
            case CONTEXT_MENU_CATEGORY_STOP: {
                // Same guard as pause; only the current track can be stopped from its row.
                boolean isCurrentTrack = audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                if (isCurrentTrack) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            case CONTEXT_MENU_CATEGORY_CANCEL_PLAYBACK: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Cancelling the current track stops playback and clears the cached flag.
                    // For any other row, only the cached flag is cleared, and only when the cache
                    // service is bound.
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setFileExists(playlist.getUri(trackIndex), false);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setFileExists(playlist.getUri(trackIndex), false);
                        changed = true;
                    }
                    // Rows are redrawn only when playback or a cache flag changed.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Pins share as an action when there is room, or removes it. The refresh item stays only for
     * an expandable list and is kept for the spinner calls; a spinner deferred by
     * startRefreshAnimation starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handled items return true. The shuffle items leave handled false, so after changing the mode
     * they also reach super; the repeat items act only when a list exists.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        boolean handled = false;
        String eventText = null;
        switch (item.getItemId()) {
            case R.id.stop:
                // Stop is sent to the service whatever list it is playing.
                if (audioService != null) {
                    final Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, null);
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                }
                break;
            case R.id.refresh:
                // Saves the visible row first, so refreshList can scroll back to it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio","Refresh","Radio68788");
                handled = true;
                eventText = null;
                Analytics.logDetail("Radio", "Refresh", eventText);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // With no current service track, the text comes from this list's current item.
            // Otherwise it is the service's now-playing text, unless that is empty or no_track,
            // with the URI appended for remote items. An empty result, such as a stopped local
            // track, falls back to the station name.
            case R.id.share:
            	String nowPlayingText = "";
            	if (audioService == null || !audioService.hasCurrentTrack()) {
            		if (playlist != null) {
                		int trackIndex = playlist.getCurrentIndex();
                		if (trackIndex != -1) {
	                    	AudioItem trackItem = playlist.getCurrentItem();
                            nowPlayingText = buildNowPlayingText(trackItem);
	                    }
                	}
            	} else {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                    	nowPlayingText = getString(R.string.listening_to, text);
                    }
            		AudioItem trackItem = audioService.getCurrentItem();
            		if (trackItem != null && trackItem.isRemote()) {
            			if (nowPlayingText.length() > 0)
            				nowPlayingText += " ";
            			nowPlayingText += trackItem.uri;
		            }
                }
                if (nowPlayingText.length() == 0 || nowPlayingText.equals(getString(R.string.listening_to, "")))
                	nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and list state each time the activity leaves the foreground.
     */
    public void onPause() {
        super.onPause();
        // Save the playlist view position and state
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Binds the audio service with BIND_AUTO_CREATE, which creates it if needed, and registers the
     * audio, ringtone and playlist manager receivers. Each registration is guarded by a null
     * check, so a repeated onStart does not register twice. updateNowPlayingUi does nothing until
     * the service connects, and onServiceConnected calls it again.
     */
    @SuppressWarnings("deprecation")
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            // bindRequested is set before bindService, so another onStart before the connection
            // arrives does not bind a second time.
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Register receiver for audio service
        if (audioServiceReceiver == null) {
            IntentFilter audioIntentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
        }

        // Register receiver for ringtone
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
        }

        // Register receiver for playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.broadcast.PLAYLIST_LOADED");
            ringtoneIntentFilter
                    .addAction("com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            ringtoneIntentFilter
                    .addAction("com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.broadcast.PLAYLIST_SAVED");
            ringtoneIntentFilter
                    .addAction("com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            ringtoneIntentFilter
                    .addAction("com.mivorio.dev396765.app377067.Radio68788.PlaylistManager.broadcast.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, ringtoneIntentFilter);
        }

        updateNowPlayingUi();
    }

    /**
     * Undoes onStart: saves an expandable list, cancels cache sync, unbinds, unregisters the
     * receivers, stops the blink and the poll, and drops view references so they are looked up
     * fresh.
     */
    public void onStop() {
        super.onStop();
        // An expandable list is saved before the activity leaves the screen, unless the manager is
        // already saving or expanding.
        if (playlistExpandable) {
            if (!Radio68788_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers.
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

        // The blink and the position poll start again from onServiceConnected after onStart binds.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cleared so the next updateNowPlayingUi rewrites the title and the Stopped branch looks
        // up the seek bar again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a running lookup so it does not call into a destroyed activity, and drops the
     * service reference.
     */
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Sets the mode on this list and on the service's list, then stores its name under
     * PLAYLIST_MODE; a null or empty toast shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service gets the mode through its setter and the list through its field; the name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The framework calls this once per id until removeDialog; later showDialog calls reuse the
     * dialog and only call onPrepareDialog. The info layout is inflated on each creation and kept
     * in trackInfoView.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                        		trackInfoView = LayoutInflater.from(this)
                            .inflate(R.layout.audio_track_info, null);
		                        dialog = new android.support.v7.app.AlertDialog.Builder(this)
		                        		.setTitle(R.string.track_info_dialog_title)
		                        		.setView(trackInfoView)
		                        		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								                            @Override
								                            public void onClick(DialogInterface dialogInterface, int i) {
								                                // Closing the dialog clears the flag, so a recreated
								                                // activity does not show it again.
								                                showingTrackInfo = false;
								                            }
								                        })
		                        		.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        }).create();
                	}
                    break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels an in-flight lookup,
                                // forgets the item and removes the dialog, so the next request
                                // builds a new one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the fields into views; for the
     * progress dialog it starts the lookup, so each show starts one lookup.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled unless showingTrackInfo is set.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                // Title
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string.
                    String title = (trackInfoTitle != null && trackInfoTitle
                            .length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View categoryView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (categoryView != null)
                        categoryView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (categoryView != null)
                        categoryView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // Album
                categoryView = trackInfoView
                        .findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (categoryView != null)
                        categoryView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (categoryView != null)
                        categoryView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // Year
                categoryView = trackInfoView
                        .findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (categoryView != null)
                        categoryView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (categoryView != null)
                        categoryView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // Shoutcast
                categoryView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (categoryView != null)
                        categoryView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (categoryView != null)
                        categoryView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // Description
                categoryView = trackInfoView
                        .findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (categoryView != null)
                        categoryView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it applies after the new text is laid out.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (categoryView != null)
                        categoryView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
            break;
            case DIALOG_GETTING_TRACK_INFO:
                {
                    // For live streams, a new URL starts a remote stream lookup, and a URL that
                    // failed last time shows empty info at once. Other items are read through the
                    // asset manager when they are assets, and through HtmlInfoTask otherwise.
                    final AudioItem item = pendingTrackItem;
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            if (isNewBadHtml(item.uri)) {
                                pendingTrackItem = item;
                                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(
                                        new TrackDownloadListener(this, item));
                                trackInfoTask = remoteTask;
                                remoteTask.execute(item.uri);
                            } else {
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        } else {
                            pendingTrackItem = item;
                            MetadataListener listener = new TrackInfoMetadataListener(this, item);
                            if (item.isAsset()) {
                                AssetInfoTask assetTask = new AssetInfoTask(listener);
                                trackInfoTask = assetTask;
                                try {
                                    // Asset paths are relative to the list's folder: folder
                                    // "radio" and uri "a.mp3" open "radio/a.mp3". A null or empty
                                    // folder leaves the uri unchanged.
                                    String subPath = item.uri;
                                    if (playlist != null && playlist.folder != null
                                            && !"".equals(playlist.folder)) {
                                        subPath = playlist.folder + "/" + subPath;
                                    }
                                    AssetFileDescriptor aFD = getAssets().openFd(
                                            subPath);
                                    assetTask.execute(aFD);
                                } catch (IOException ioe) {
                                    // If the asset cannot be opened, the task is dropped and the
                                    // error runnable shows the title and description only.
                                    ioe.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new TrackInfoErrorRunnable(this, item));
                                    }
                                }
                            } else {
                                HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
                                trackInfoTask = htmlTask;
                                htmlTask.execute(item.uri);
                            }
                        }
                    } else {
                        // With no pending item, an error message is posted instead of a lookup.
                        if (handler != null) {
                            handler.post(new UnableToGetInfoRunnable(this));
                        }
                        Analytics.logDetail("Radio",
                                "Show Track Info",
                                "Error (AudioItem null)");
                    }
                }
                break;
        }
    }

    @Override
    protected boolean isParentReachable() {
        boolean isReachable = activityHelper.isReachable(this, "material");
        return isReachable;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String classes[] = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68788_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the control strip by view id. Play hands this list to the service and starts it at
     * the current index, or at 0 with no list. Prev and next go to the service when it holds this
     * list; otherwise they only move this list's cursor and redraw the rows.
     */
    public void onClick(View v) {
        if (v == null)
            return;
        final int id = v.getId();

        if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

            		getAnalyticsEvent();
            		getActivityTitleForAnalytics();
            		Analytics.logEvent("Radio","Play","Radio68788");
                }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                final Intent prevIntent = new Intent(
                        audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                return;
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent nextIntent = new Intent(
                        audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist.ShuffleMode newMode;
            String msg;
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a confirming toast.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            } else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(newMode, msg);
            return;
        } else if (id == R.id.indicator_repeat) {
            String msg;
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, msg);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, msg);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, msg);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * A status colour other than -1 paints the control strip. The text colour then goes to
     * applyToolbarColor, where -1 means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int statusColor, int textColor) {
        if (statusColor != -1) {
            toolbarColor = statusColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * statusText is updated even when the title view cannot be found, so the bundle still saves
     * the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Acts only while the service holds this list. The title is written only when trackTitleView
     * is null, which playTrack and onStop force, so a new track or a restart refreshes it. A
     * one-second poll is posted while the service is playing.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    String text = TimeFormatter.format(pos);
                    setTimeText(text);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressRunnable, 1000);
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService != null ? audioService.isPlaying() : false);
        }
    }

    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when playing and the service holds this list; otherwise play
     * shows. For example, passing true while another list plays still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisList = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets this list's index first, then takes the item from the adapter; with no adapter or no
     * item nothing plays. Without a service only the index changes. If the service is not bound
     * yet, it binds with the play intent and onServiceConnected refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(trackIndex);
        if (item == null)
            return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * On connect it keeps the service, refreshes the UI and starts the blink when paused on this
     * list, then syncs the lists. A service with no list gets this one; a service already holding
     * an isSameAs list gives its own object back, so both share one instance; a different list is
     * left alone. A pending auto-play runs last.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder, whose serviceRef yields the service or
            // null.
            ServiceBinder ubinder = (ServiceBinder) binder;
            audioService = (AudioService) ubinder.serviceRef.get();

            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) blinkTask.start();
            }

            // Sync the playlist with any changes in the shared service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // no track in the radio player, but list exists
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // the service already holds this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Names the shared cache file, then merges this list's cache file into it, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder ubinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) ubinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio68788_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Reuses one Toast, so quick taps replace its text instead of stacking toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Reconciles the cache records with the files on disk for every track, off the main thread;
     * the activity field must be set before execute. With a service it also starts queued
     * auto-downloads, moves stale PLAYING or STREAMING tracks to STOPPED and marks the current
     * track. The Boolean result says whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68788 activity;

        @Override
        protected final Object doInBackground(Object params[]) {
            boolean itemsChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isSdCardPresent = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another list, rows are compared with
                    // AudioItem.empty(), so no row counts as the displayed track.
                    AudioItem playlistItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        // Cancellation is checked per track, so the cancel from onStop ends the
                        // loop early.
                        if (isCancelled())
                            break;
                        AudioItem playlistTrack = activity.playlist.getItem(i);
                        if (playlistTrack != null) {
                            String uri = playlistTrack.uri;
                            final boolean trackDisplayed = playlistTrack.isSameAs(playlistItem);
                            final AudioCacheService acs = activity.audioCacheService;
                            if (acs.hasItem(uri)) {
                                CacheItem item = acs.getItem(uri);
                                // A cached flag whose file is gone loses the flag; so does one
                                // whose cache is disabled or has no file name.
                                if (item.cached) {
                                    // Validate the cached item and make sure it is still eligible.
                                    boolean canCache = isSdCardPresent && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0;
                                    boolean cacheExists = false;
                                    if (canCache) {
                                        File audioFile = new File(activity.audioCacheService.getLocalPath(uri));
                                        cacheExists = audioFile.exists();
                                    } else {
                                        cacheExists = false;
                                    }
                                    if (!cacheExists) {
                                        // Clear the cached flag.
                                        activity.audioCacheService.setFileExists(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item without the flag gets it when its file
                                    // exists, or is reset to NONE; either way the rows change.
                                    boolean canCache = isSdCardPresent && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0;
                                    boolean cacheExists = false;
                                    if (canCache) {
                                        File audioFile = new File(activity.audioCacheService.getLocalPath(uri));
                                        cacheExists = audioFile.exists();
                                    }
                                    if (cacheExists) {
                                        // Set the cached flag.
                                        activity.audioCacheService.setFileExists(uri, true);
                                    } else {
                                        // Wipe us from the track cache.
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued tracks download only with auto-download on, and only when
                                // they are downloadable and not live.
                                if (autoCache &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (playlistTrack.isDownloadable() && !playlistTrack.type.isLiveStream()) {
                                        acs.startDownload(uri);
                                    }
                                } else {
                                    // A track still marked PLAYING or STREAMING that is not the
                                    // service's current track on this list is set to STOPPED.
                                    final boolean trackActive =
                                            state == CacheItem.CacheState.PLAYING
                                                    || state == CacheItem.CacheState.STREAMING;
                                    if (trackActive)
                                    {
                                        if (!samePlaylist || !trackDisplayed) {
                                            acs.setState(uri, CacheItem.CacheState.STOPPED);
                                            itemsChanged = true;
                                        }
                                    }
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (samePlaylist && trackDisplayed) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playback state changes.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem playlistTrack = activity.playlist.getItem(i);
                        if (playlistTrack != null) {
                            String uri = playlistTrack.uri;
                            final AudioCacheService acs = activity.audioCacheService;
                            if (acs.hasItem(uri)) {
                                CacheItem item = acs.getItem(uri);
                                if (item.cached) {
                                    // Validate the cached item and make sure it is still eligible.
                                    boolean canCache = isSdCardPresent && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0;
                                    boolean cacheExists = false;
                                    if (canCache) {
                                        File audioFile = new File(activity.audioCacheService.getLocalPath(uri));
                                        cacheExists = audioFile.exists();
                                    } else {
                                        cacheExists = false;
                                    }
                                    if (!cacheExists) {
                                        // Clear the cached flag.
                                        activity.audioCacheService.setFileExists(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canCache = isSdCardPresent && activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0;
                                    boolean cacheExists = false;
                                    if (canCache) {
                                        File audioFile = new File(activity.audioCacheService.getLocalPath(uri));
                                        cacheExists = audioFile.exists();
                                    }
                                    if (cacheExists) {
                                        // Set the cached flag.
                                        activity.audioCacheService.setFileExists(uri, true);
                                    } else {
                                        // Wipe us from the track cache.
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when the task was not cancelled and something changed.
            boolean itemsChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Connects a remote stream lookup for one item to the activity.
     */
    static final class TrackDownloadListener implements RemoteTrackInfoTask.Callback {
    	final Radio68788 radio;
    	final AudioItem item;

    	TrackDownloadListener(Radio68788 radio, AudioItem item) {
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void onStreamInfo(StreamInfo result) {
    		// showTrackInfo replaces the progress dialog with the result.
    		radio.showTrackInfo(item, result);
    	}

    	@Override
    	public final void onError(String html, int ex) {
    		// Keep the stream whose 7.html was bad for these error codes
    		if (ex == -3 || ex == -1) {
    			// The next lookup whose item URI equals this value shows empty stream info without
    			// a request.
    			radio.lastBadHtml = html;
    		}
    	}
    }

    /**
     * Posted when an asset cannot be opened: shows the info dialog with the title and description
     * only.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
    	final Radio68788 radio;
    	final AudioItem item;

    	TrackInfoErrorRunnable(Radio68788 radio, AudioItem item) {
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void run() {
    		// Same order as a successful lookup: remove the progress dialog, clear the task, reset
    		// the scroll, fill the fields, then show the result.
    		radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		radio.resetTrackInfo();
    		radio.prepareTrackInfo();
    		radio.trackInfoTitle = item.title;
    		radio.trackInfoArtist = "";
    		radio.trackInfoAlbum = "";
    		radio.trackInfoYear = "";
    		radio.trackInfoShoutcast = "";
    		radio.trackInfoDescription = item.description;
    		radio.showingTrackInfo = true;
    		radio.showDialog(DIALOG_TRACK_INFO);
    		Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    	}
    }

    /**
     * Receives metadata for one asset or HTML item and shows it.
     */
    static final class TrackInfoMetadataListener implements MetadataListener {
    	final Radio68788 radio;
    	final AudioItem item;

    	TrackInfoMetadataListener(Radio68788 radio, AudioItem item) {
    		this.radio = radio;
    		this.item = item;
    	}

    	@Override
    	public final void onMetadata(TrackMetadata info) {
    		radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
    		radio.resetTrackInfo();
    		radio.trackInfoTitle = item.title;
    		if (info != null) {
    			// Artist, album and year come from the metadata; null metadata leaves them empty,
    			// so onPrepareDialog hides those sections.
    			radio.trackInfoArtist = info.artist;
    			radio.trackInfoAlbum = info.album;
    			radio.trackInfoYear = info.year;
    		} else {
    			radio.trackInfoArtist = "";
    			radio.trackInfoAlbum = "";
    			radio.trackInfoYear = "";
    		}
    		radio.trackInfoShoutcast = "";
    		radio.trackInfoDescription = item.description;
    		// All fields are filled before showDialog, whose onPrepareDialog shows the new values.
    		radio.showingTrackInfo = true;
    		radio.prepareTrackInfo();
    		radio.showDialog(DIALOG_TRACK_INFO);
    		Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
    	}
    }
}
