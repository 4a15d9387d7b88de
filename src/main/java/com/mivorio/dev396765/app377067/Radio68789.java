/*
 * Shows a list of radio stations and lets the user play, pause, stop and step through them,
 * sending each playback command as an Intent to AudioService, which it binds in onStart and
 * unbinds in onStop. The station list comes either straight from resource arrays or, when
 * Playlist.isExpandable says so, from a JSON file that Radio68789_PlaylistManager loads, expands
 * and saves in the background. The manager reports back through local broadcasts, which
 * PlaylistManagerReceiver handles. AudioServiceReceiver turns service broadcasts into title, time
 * and button updates, but only while the service plays this screen's playlist. The context menu
 * leads to track info lookups, sharing, cache downloads through AudioCacheService, and setting a
 * track as a system sound after permission checks. The playlist is shared between the activity and
 * the bound service, so most changes to it are pushed to the service with setPlaylist.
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
 * Radio station list with playback controls. Playback itself is done by AudioService.
 */
public class Radio68789 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean firstRun = true;


    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet resolved. onCreate fills it with the default station index.
     */
    int defaultIconRes = -1;
    /** The receiver for setting ringtone/notification/alarm. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** The request code for one of the write permissions. */
    private int permissionRequestCode = -1;
    /** The item id for one of the write permissions. */
    private int permissionItemId = -1;
    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Created in onCreate. onStart registers the three receivers on it and onStop unregisters
     * them, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /** The task which syncs cache state with service state. */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset. It stays null until that dialog is first
     * created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState saves it and
     * onPrepareDialog reapplies it with a posted scrollTo. showTrackInfo and prepareTrackInfo
     * reset it to 0, so a new dialog starts at the top.
     */
    int trackInfoScrollY;
    /**
     * This and the next five fields hold the texts shown by dialog 2. onPrepareDialog hides the
     * heading, line and text of each optional field that is null or empty. All six survive
     * recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /** The track whose info is currently being fetched. */
    AudioItem pendingTrack;
    /** The task fetching the track info. */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose 7.html data was judged invalid. isNewBadHtml compares against
     * it so the remote lookup is not repeated for that URL. Because the field is volatile, a write
     * from any thread is visible to later reads on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager's JSON file rather than straight from
     * resources. It decides whether onRestart reloads the playlist and onStop saves it.
     */
    private boolean playlistExpandable;
    /** When set, track 0 is played once the playlist and the audio service are ready. */
    private boolean playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    /**
     * Found in onCreate. Several methods call getAdapter on it directly, so it must be set before
     * any of them run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to save and restore the first fully visible row through the activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, kept only while needRefreshAction is true. When it is
     * null, showRefreshAction records startProgressWhenReady instead of expanding the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh progress should appear once the menu exists. onCreateOptionsMenu
     * replays it, and hideRefreshAction clears it.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen. Its OK button and its cancel clear the flag,
     * and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. onServiceConnected may swap it for the service's instance, and
     * PlaylistManagerReceiver for the manager's loaded one.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private LoadTask trackInfoLoader;
    /**
     * Looked up lazily in the Stopped branch of AudioServiceReceiver and cleared in onStop. While
     * it is null, progressUpdater and the POSITION_CHANGED handler update only the time text.
     */
    private SeekBar seekBar;
    /**
     * Looked up lazily by setCurrentTimeText. The title blinker toggles its visibility, and onStop
     * makes it visible again.
     */
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTrackTitle. onStop and playTrack set it to null, which makes the next
     * updatePlaybackDisplay rewrite the title from the service.
     */
    private TextView trackTitleView;
    /**
     * This and the pause and stop buttons are found in onCreate. Play and pause are looked up
     * again on demand in updatePlayPauseButtons, and only one of the two is visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Background colour for the controls, taken from onToolbarSwatchReady unless that passes -1.
     */
    private int toolbarColor;
    /** Reused so that a new message replaces the previous one instead of queueing up. */
    private Toast toast;
    /** The primary app color to use for icons. */
    private int primaryColor = -536870913;
    /** Color derived from the toolbar theme and the primary color. */
    private int secondaryColor = -536870913;
    /** True if the service is bound, false otherwise. */
    private boolean serviceBound;
    /** True if bindService was called, false otherwise. */
    private boolean bindRequested;
    /** The receiver for play-related broadcasts. */
    private AudioServiceReceiver audioServiceReceiver;
    /** The receiver for playlist state changes. */
    private PlaylistManagerReceiver playlistReceiver;
    /** The text last shown as the track title. */
    private String statusText;
    /**
     * The bound service, taken from the binder in onServiceConnected and cleared in onDestroy. It
     * is null until binding completes, so most uses check it first.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection comes up. While it is null, the cache actions send their
     * request to AudioCacheService as a started Intent instead of a direct call.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /** Which of the context menu actions are offered. */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; otherwise it
     * removes the item.
     */
    private boolean shareInToolbar = true;

    /**
     * Visibility the blinker gives the time view on its next tick: true means the view turns
     * visible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it touch
     * views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of a fresh launch; -1 means none.
     * onServiceConnected or refreshPlaylistView acts on it once both a playlist and the service
     * are present, and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Passed to bindService in onStart and playTrack. On connect it draws the controls, lines up
     * the activity's and the service's playlists, and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The checks below treat a null result from the binder reference as no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Draws title, time and buttons at once instead of waiting for the first broadcast.
            updatePlaybackDisplay();
            // If the service is paused on this playlist, the time starts blinking here rather than
            // waiting for a STATE_CHANGED broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) titleBlinker.start();
            }

            // Make sure that the service and activity use the same playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that does not match is left alone, and the activity
                // keeps its own list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When both describe the same list, the activity takes the service's instance
                    // so the current index and state are shared, and the adapter is pointed at it
                    // as well.
                    if (playlist.matches(servicePlaylist)) {
                        // The playlists match, so use the one from the service.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A missing or empty service playlist is replaced by the activity's own, so
                    // later play commands act on this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // A requested auto-play track wins over playFirstPending. Both are cleared so
                // refreshPlaylistView does not start them a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is named before this activity's own file is merged into it.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio68789_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The loader is dropped together with the connection.
            trackInfoLoader = null;
        }
    };

    /** Toggles the visibility of the current time while paused. */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // If the time view is not found yet, the tick changes nothing and the toggle keeps its
            // state.
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after each tick alternates the view. Starting from false, three ticks
                // give invisible, visible, invisible.
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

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
        // Parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68789_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private SharedPreferences getPlayerPreferences() {
        // Shuffle and repeat modes are stored in this fixed preferences file, so any screen using
        // the same name reads the same modes.
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the one requestWriteSettingsPermission uses when it opens the system
        // write-settings screen. The result code is ignored; only whether the permission now holds
        // matters.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The user chose to grant the permission. Do what we were trying to do.
                if (permissionRequestCode != -1 && permissionItemId != -1) {
                    saveWithStoragePermission(permissionRequestCode, permissionItemId);
                }
            } else {
                // If the permission was refused, the pending action is forgotten so a later grant
                // does not replay it.
                permissionRequestCode = -1;
                permissionItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The activity's playlist is handed to the service before each play, so the
                    // index sent below refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    // Without a playlist the service is asked for track 0.
                    if (playlist != null) index = playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio68789");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, the service moves the track. Otherwise only
                // the local selection moves, and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL turns into SHUFFLE, and any other mode turns into
                // SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it
                // counts as OFF, so the first tap selects ONE_TRACK, which is still stored in the
                // preferences and sent to the service.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68789_activity_title);

        // The controls stub is replaced by the radio layout. With NO_ID as inflated id, the
        // inflated root keeps the id its own layout gives it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already held, and is then wired to onClick.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // None of the items will change size.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Resolved only once. The value picks the station name used in share text when nothing
        // better is available.
        if (defaultIconRes == -1) defaultIconRes = StationNames.getDefaultIndex(this);

        // This local flag also turns true when a lookup was in progress, while the field keeps the
        // saved dialog state. Both feed the max-age choice below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A track whose info was still being fetched survives recreation; it is what dialog 3
            // looks up when prepared.
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear= savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the title text shown before recreation.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play extra, so a rotation does not start playback
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // While the manager is already loading or expanding, no new load starts here. The receiver
        // registered in onStart handles what the manager broadcasts.
        if (!Radio68789_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68789_track_types, R.array.Radio68789_track_files);
            if (playlistExpandable) {
                // A saved file up to one day old is accepted: 86400000 ms is 24 × 60 × 60 × 1000.
                // When the info dialog was showing or a lookup was pending, the maximum age drops
                // to 0.
                long maxAge = (!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L;
                needRefreshAction = true;
                loadPlaylistFile(maxAge);
            } else {
                // A playlist that is not expandable is built at once from the four resource arrays
                // and shown right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id string that expandPlaylist gives its playlist.
                builder.id = "Radio68789/radio_playlist_9";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio68789_track_files,
                        R.array.Radio68789_track_titles,
                        R.array.Radio68789_track_descriptions,
                        R.array.Radio68789_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Playlist and service are both still null here, so getPlaylistMode gives the
                // saved preference, or SEQUENTIAL if none is stored.
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio68789_track_types, R.array.Radio68789_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh progress while an expansion runs. With no menu yet, this only sets
            // startProgressWhenReady.
            if (Radio68789_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to derive the icon colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int what) {
        Dialog retVal = null;
        switch (what) {
            // Dialog 2 shows track info. Its view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState, and both ways of closing it clear showingTrackInfo.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retVal = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            // Dialog 3 is the indeterminate wait shown while a lookup runs. Cancelling it stops
            // the task and removes the dialog, so it is created afresh next time.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            // The dialog is removed only when a task existed to cancel.
                            removeDialog(3);
                        }
                    }
                });
                retVal = dialog;
                break;
            }
            default:
                retVal = super.onCreateDialog(what);
                break;
        }
        return retVal;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with an icon, or removed when shareInToolbar is
        // false.
        if (shareInToolbar) {
            MenuItem shareItemMini = menu.findItem(R.id.share);
            if (shareItemMini != null) {
                shareItemMini.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItemMini != null) {
                    shareItemMini.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItemMini.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Without a refresh action the item is removed and refreshMenuItem is nulled, so showing
        // or hiding the progress leaves the menu alone.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress requested before the menu existed is shown now.
            if (startProgressWhenReady) {
                showRefreshAction();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action. -1 means no
        // track, and the superclass handles it.
        int adapterIndex = item.getItemId();
        if (adapterIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 set a system sound. Write-settings permission is checked first. If
                // held, saveWithStoragePermission checks storage next; if not, the user is sent to
                // the settings screen, and onActivityResult resumes the action.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(1, adapterIndex);
                    } else {
                        requestWriteSettingsPermission(1, adapterIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(2, adapterIndex);
                    } else {
                        requestWriteSettingsPermission(2, adapterIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveWithStoragePermission(3, adapterIndex);
                    } else {
                        requestWriteSettingsPermission(3, adapterIndex);
                    }
                }
                break;
            case 4: {
                if (shareAllowed) {
                    // Group 4 shares one track. When buildNowPlayingText gives an empty string,
                    // listening_to with the default station name is used instead.
                    String text = null;
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(adapterIndex);
                        if (item1 != null) {
                            text = buildNowPlayingText(item1);
                            if (text.length() == 0) {
                                String appName = getString(R.string.listening_to, StationNames.getName(this, defaultIconRes));
                                text = appName;
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 6: {
                // Group 6 stores the track and opens dialog 3, whose onPrepareDialog starts the
                // lookup.
                if (playlist == null) break;
                AudioItem item1 = playlist.getItem(adapterIndex);
                if (item1 != null) {
                    pendingTrack = item1;
                    showDialog(3);
                }
                break;
            }
            case 11: {
                if (playlist == null) break;
                AudioItem item1 = playlist.getItem(adapterIndex);
                // Group 11 only acts on downloadable tracks that are not live streams. The
                // download request carries a pending play intent for the chosen index.
                if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                    // Each pending intent gets its own request code from RequestCodes, so it does
                    // not replace another pending intent whose intent data is equal.
                    int requestCode = RequestCodes.next();
                    Playlist playlist = this.playlist;
                    String title = item1.title;

                    Intent playIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", adapterIndex);
                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                    if (playlist != null) playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", playlist.id);

                    // The play intent also carries the manager prefix and a pending intent that
                    // starts loading Radio68789_playlist.json.
                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", Radio68789_PlaylistManager.getPackagePrefix());
                    if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);

                    Intent loadIntent = Radio68789_PlaylistManager.createLoadIntent(this, "Radio68789_playlist.json");
                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    // A null pending intent is reported as a failure to start the audio service,
                    // and nothing is downloaded.
                    PendingIntent playIntent1 = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playIntent1 == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    } else {
                        // With a bound cache service the download is requested directly; otherwise
                        // the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri, false, true, playIntent1);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", playIntent1);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio68789");
                    }
                }
                break;
            }
            // Group 12 downloads a track without playing it. It uses the bound service if present,
            // or else a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (playlist == null) break;
                AudioItem item1 = playlist.getItem(adapterIndex);
                if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                    Intent intent = null;
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", item1.uri);
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                    } else {
                        audioCacheService.startDownload(item1.uri);
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the action is skipped.
                if (playlist == null || audioCacheService == null) break;
                AudioItem item1 = playlist.getItem(adapterIndex);
                if (item1 != null) audioCacheService.cancelDownload(item1.uri);
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrack(adapterIndex);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio68789");
                break;
            // Pause, and stop below, act only when the service plays this list and the chosen row
            // is its current track.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Group 18 stops playback if the chosen track is current, and resets its stored
            // progress to 0 when the cache service is bound. Otherwise it only resets progress,
            // which again needs the cache service. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterIndex);
                    boolean updateUI = false;
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(adapterIndex), 0);
                        }
                        updateUI = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(adapterIndex), 0);
                        updateUI = true;
                    }
                    if (updateUI) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Group 19 deletes the cached copy, directly when the cache service is bound or
            // through a DELETE intent otherwise.
            case 19: {
                if (playlist == null) break;
                AudioItem item1 = playlist.getItem(adapterIndex);
                if (item1 != null) {
                    Intent intent = null;
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", item1.uri);
                    } else {
                        audioCacheService.delete(item1.uri);
                    }
                    if (intent != null) {
                        startService(intent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Each handled group returns true, even when its checks skipped the action.
        return true;
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and dropped together with its track before the activity
        // goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consume = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // The service's now-playing text is used when it has a track, but never the
                // NO_TRACK placeholder. A live stream adds its URL after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream()) {
                            if (text.length() > 0) text += " ";
                            text += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                // An empty result falls back to listening_to with the default station name, so the
                // share text is never empty.
                if (text.length() == 0) {
                    String appName = getString(R.string.listening_to, StationNames.getName(this, defaultIconRes));
                    text = appName;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                consume = true;
                break;
            }
            // This item always answers with a fixed message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consume = true;
                break;
            // The shuffle items leave consume false, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items are consumed only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    consume = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    consume = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    consume = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.refresh:
                consume = true;
                // The row is saved before expansion replaces the list data; refreshPlaylistView
                // restores it afterwards.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio68789");
                Analytics.logDetail("Radio", "Refresh", null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consume = true;
                break;
            default:
                break;
        }
        return consume || super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row and the playlist state each time the screen leaves the
        // foreground.
        saveScrollPosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int what, Dialog dialog) {
        super.onPrepareDialog(what, dialog);
        switch (what) {
            case 2: {
                // Fills the info view only while showingTrackInfo is set. For each optional field
                // below, an empty value hides its heading, line and text together.
                if (!showingTrackInfo || trackInfoView == null) break;
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Restore the scroll position once the layout is done.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                break;
            }
            case 3: {
                // Starts the lookup for pendingTrack and picks the task by track type: remote
                // stream data, asset metadata, or HTML by URL.
                final AudioItem track = pendingTrack;
                if (track != null) {
                    // A live stream fetches remote data unless its URL equals lastBadHtml; in that
                    // case an empty StreamInfo is shown at once.
                    if (track.type.isLiveStream()) {
                        if (isNewBadHtml(track.uri)) {
                            pendingTrack = track;
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Radio68789_TrackInfoDownloadListener(this, track));
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{track.uri});
                        } else {
                            showTrackInfo(track, StreamInfo.empty());
                        }
                        break;
                    }
                    pendingTrack = track;
                    MetadataListener callback = new Radio68789_TrackInfoMetadataListener(this, track);
                    // An asset track is opened relative to the playlist folder. For example,
                    // folder radio and uri a.mp3 give radio/a.mp3, while a null or empty folder
                    // uses the uri alone.
                    if (track.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Radio68789_TrackInfoErrorRunnable(this, track));
                            }
                        }
                        break;
                    }
                    // Any other track is looked up by its URL with HtmlInfoTask.
                    HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
                    trackInfoTask = htmlTask;
                    htmlTask.execute(new String[]{track.uri});
                    break;
                }
                // Reached only when pendingTrack is null: an error runnable is posted and the
                // failure is logged.
                if (handler != null) {
                    handler.post(new Radio68789_UnableToGetInfoRunnable(this));
                }
                Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ones saveWithStoragePermission passes. On a grant, the stored track
        // is set as the matching sound, and both stored values are reset whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the screen returns from stopped, an expandable playlist is refreshed by the
        // manager's saved status. EXPANDED expands again, and SAVED reloads a file up to one day
        // old.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio68789_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending track is stored only when one exists, so a restored null means no lookup was
        // in progress.
        if (pendingTrack != null) bundle.putParcelable("GettingTrackInfo", pendingTrack);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info view exists and shows; otherwise
        // restoring reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind from starting before the connection callback sets
        // serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if its field is null. onStop unregisters
        // and nulls all three, so each start and stop pair stays balanced.
        if (audioServiceReceiver == null) {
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the controls from the service if it is already bound.
        updatePlaybackDisplay();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio68789_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when bound or when a bind is still pending, and clears both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Stops the blinker and the one-second updater, and leaves the time visible.
        if (titleBlinker != null) titleBlinker.stop();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        // The views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        // -1 means no toolbar colour, and the controls keep their background. The primary colour
        // is passed on in every case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColor(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout set here must contain the ids that onCreate looks up, such as recycler,
        // music_controls and contentAdLayout.
        setContentView(R.layout.audio_main);
    }

    /**
     * True when the bound service's playlist matches this one. The receivers and controls use it
     * to ignore playback started from other screens.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the share text, for example title Song, album Live and artist Band give Song (Live,
     * Band). A stream adds a space and its URL. Without a title only the URL is used, and a
     * non-empty result is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String audioTitle = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle == null || trackTitle.length() == 0) {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    audioTitle = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // A year follows album or artist after a comma. For example, title Song with only
                // year 1999 gives Song (1999).
                if (hasAlbum || hasArtist || hasYear) {
                    audioTitle = trackTitle + " (";
                    if (hasAlbum) {
                        audioTitle += album;
                        if (hasArtist) audioTitle += ", " + artist;
                        if (hasYear) audioTitle += ", " + year;
                    } else if (hasArtist) {
                        audioTitle += artist;
                        if (hasYear) audioTitle += ", " + year;
                    } else if (hasYear) {
                        audioTitle += year;
                    }
                    audioTitle += ")";
                } else {
                    audioTitle = trackTitle;
                }
                if (audioItem.type.isLiveStream()) {
                    if (audioTitle.length() > 0) audioTitle += " ";
                    audioTitle += audioItem.uri;
                }
            }
        }
        return audioTitle.length() > 0 ? getString(R.string.listening_to, audioTitle) : "";
    }

    private void saveWithStoragePermission(int what, int stableIndex) {
        // The action and track are stored first, because a permission result arrives later in
        // onRequestPermissionsResult, which reads them back.
        permissionRequestCode = what;
        permissionItemId = stableIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted. Explain first if the system asks us to.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is permissionRequestCode, which holds
                                        // the same value as what.
                                        ActivityCompat.requestPermissions(Radio68789.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        what);
            }
        } else {
            // The permission is already granted.
            switch (what) {
                case 1:
                    setAsSound(stableIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(stableIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(stableIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    private void loadPlaylistFile(long maxAgeMilliSecs) {
        // Asks the manager to load Radio68789_playlist.json if it is no older than
        // maxAgeMilliSecs. PlaylistManagerReceiver handles the LOADED broadcast by taking the
        // list, and NOT_LOADED by expanding.
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.action.LOAD",
                null, this, Radio68789_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                "Radio68789_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /** Closes the progress dialog and shows the track info dialog for the given item. */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The lookup state is cleared at once, but the dialog work is posted to the handler so it
        // runs on the main thread.
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String title = null;
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by reference. A real StreamInfo adds the song
                    // after a blank line when one is known, and builds the stream status as one
                    // fact per line.
                    if (info != null && info != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // The status reads online for any non-zero status value.
                        shoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newLine +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newLine +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newLine +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // Logs whether the URL differs from lastBadHtml.
                    Analytics.logDetail("Radio", "Show Track Info",
                            isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to both playlists and to the preferences, so getPlaylistMode finds it even
        // when there is no playlist or service.
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /** True if this app may write the system settings. */
    private boolean canWriteSettings() {
        boolean allowed = true;
        // Below API 23 there is no runtime check for writing settings, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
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
     * One listener serves both OK and Cancel, so it tells the buttons apart by the which value; a
     * back press goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel).create().show();
    }

    /**
     * Unlike shuffle, the service gets the repeat mode through its own setter instead of a
     * playlist field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and while the service plays this list; in every other
        // case play shows.
        boolean playingThis = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Drops the running lookup, as its result has arrived. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** A new info dialog starts scrolled to the top. */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** True if the given track URL differs from the last one with invalid 7.html data. */
    private boolean isNewBadHtml(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadHtml);
    }

    /** True if the cache service has a file for the given cache path. */
    private boolean isCachedFile(String path) {
        // A null or empty path, or an unbound cache service, gives false without touching the
        // disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Null and empty messages are ignored. One Toast is created lazily and reused
            // afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void requestWriteSettingsPermission(int what, int stableIndex) {
        // Stores the action as saveWithStoragePermission does. On OK it opens the system
        // write-settings screen for this package with code 50, so onActivityResult can resume the
        // action.
        permissionRequestCode = what;
        permissionItemId = stableIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent managerIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                managerIntent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                                startActivityForResult(managerIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                });
    }

    private void applyThemeColor(int secondaryColor) {
        // Without a given color, derive one from the toolbar theme.
        if (secondaryColor == -1) {
            // Theme id 0 means no toolbar theme, and then primaryColor keeps its earlier value.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                secondaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = secondaryColor;
            }
        } else {
            this.primaryColor = secondaryColor;
        }
        // Here primaryColor is the field, because the parameter is named secondaryColor. The
        // secondary colour starts equal to the primary and is refined by the theme when one
        // exists.
        this.secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Play, pause, stop, title and time take the primary colour. SRC_IN keeps each icon's
        // shape and replaces its colour.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) title.setTextColor(this.primaryColor);
        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) time.setTextColor(this.primaryColor);
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means no telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(int stableIndex, int type) {
        // The checks run in order: storage mounted, playlist present, valid index and item, not a
        // live stream, and a phone for ringtones. Each failure shows its own toast; passing sends
        // item, folder and type to SetRingtoneService.
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(stableIndex)) audioItem = playlist.getItem(stableIndex);
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", audioItem);
                            i.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean wasSet = Environment.MEDIA_MOUNTED.equals(state);
        return wasSet;
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set first so the service starts from it.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        // The item comes from the adapter. Without an adapter, item or service nothing plays,
        // although the playlist index has already moved.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the view makes updatePlaybackDisplay write the new track's title.
            trackTitleView = null;
            // If not yet bound, binding with the same play intent lets onServiceConnected draw the
            // display once the service arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackDisplay();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing, so the text can still be saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private String getSoundTypeLabel(int type) {
        String label = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are valid; any other type throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return label;
    }

    @Override
    public final void onItemClick(int stableIndex) {
        // Negative indexes from the adapter are ignored.
        if (stableIndex < 0) return;
        playTrack(stableIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68789");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int stableIndex) {
        // The group ids here are the ones onContextItemSelected switches on, and the item id is
        // the track index. Info is offered only for an existing item, and the ringtone entry only
        // on a phone.
        if (playlist != null && playlist.isValidIndex(stableIndex)) {
            AudioItem item = playlist.getItem(stableIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, stableIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(1, stableIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, stableIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, stableIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)  menu.add(4, stableIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Runs in the background to bring the cache service's record of each playlist entry in line
     * with the files on disk and with what the service is playing; onPostExecute redraws the list
     * when anything changed. It reads the activity's fields directly, so activity must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68789 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean allowCaching = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist plays, the empty item is used so that no entry counts
                    // as playing.
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioPath = audioItem.uri;
                            boolean playing = audioItem.isSameAs(current);
                            if (activity.audioCacheService.isCached(audioPath)) {
                                CacheItem item = activity.audioCacheService.getItem(audioPath);
                                // An entry marked cached loses the mark if caching is off or its
                                // file is gone. A DOWNLOADED entry gets the mark if caching is on
                                // and the file exists; otherwise its state drops to NONE.
                                if (item.cached) {
                                    if (!allowCaching || !activity.isCachedFile(item.fileName)) {
                                        activity.audioCacheService.setFileExists(audioPath, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && activity.isCachedFile(item.fileName)) {
                                        activity.audioCacheService.setFileExists(audioPath, true);
                                    } else {
                                        activity.audioCacheService.setState(audioPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued entries start downloading when auto download is on. A
                                // PLAYING or STREAMING mark on any entry that is not the current
                                // one turns into STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThis || !playing) {
                                        activity.audioCacheService.setState(audioPath, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current entry mirrors the service: STREAMING or PLAYING while
                            // playing, and PAUSED while paused. In any other state it is skipped.
                            if (playingThis && playing) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(audioPath, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioPath = audioItem.uri;
                            if (activity.audioCacheService.isCached(audioPath)) {
                                CacheItem item = activity.audioCacheService.getItem(audioPath);
                                if (item.cached) {
                                    if (!allowCaching || !activity.isCachedFile(item.fileName)) {
                                        activity.audioCacheService.setFileExists(audioPath, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && activity.isCachedFile(item.fileName)) {
                                        activity.audioCacheService.setFileExists(audioPath, true);
                                    } else {
                                        activity.audioCacheService.setState(audioPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task does not redraw; otherwise the list redraws only when something
            // changed.
            boolean changed = ((Boolean)result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static String getEventName() {
        // Lower-casing Radio gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Hands the manager a playlist built from only this screen's id and modes, plus the four
        // resource array ids, and asks it to save the result to the JSON file. The refresh
        // progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio68789_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio68789/radio_playlist_9";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The playlist goes through a static slot on the manager, not the intent, so it must be
        // set before the service starts.
        Radio68789_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68789_track_files);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68789_track_titles);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68789_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68789_track_types);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68789_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        // Creates the adapter on the first call and later only swaps its playlist, then restores
        // the saved row.
        if (recyclerView == null) return;
        AudioListAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68789);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or when it is paused on a
                // different playlist. A pause on this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending play-first request there is nothing more to do, and
                // playFirstPending stays as it is.
                if (!playFirstPending) return;
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /** Brings a newly loaded playlist in line with the playlist the service is using. */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Returns early and leaves the service's playlist alone when it matches neither
                // the current playlist nor the new one.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                }
                // The service's index is kept while it still points at the service's current item.
                // Otherwise the current item is searched in the new list, first as an item and
                // then by URI, which gives -1 if absent.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // An invalid index such as -1 leaves the new list's own index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist; then the new list is set without
            // copying an index or state.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Priority order: the activity's playlist, then the service, then the PLAYLIST_MODE
        // preference, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                String saved = getPlayerPreferences().getString("PLAYLIST_MODE", null);
                mode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition() {
        // These preferences belong to this activity alone, and row 0 is used if none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            int stableIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as when no row is fully visible, is stored as 0.
            if (stableIndex == RecyclerView.NO_POSITION) stableIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", stableIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.action.SAVE",
                null, this, Radio68789_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                "Radio68789_playlist.json");
        // The manager takes the playlist from its static slot, so the slot must be set before the
        // service starts.
        Radio68789_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void hideRefreshAction() {
        // Collapsing the action view ends the progress, and the deferred request is cleared too.
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void showRefreshAction() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            // With the menu present the progress shows now; otherwise it waits for
            // onCreateOptionsMenu.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    private void updatePlaybackDisplay() {
        // Does nothing unless the bound service plays this playlist.
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasCurrentTrack()) {
                    // The title is fetched only when no title view is held, which playTrack and
                    // onStop arrange by nulling it.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String current = "0:00";
                    if (position != -1) {
                        // Position -1 means unknown and shows 0:00; a known position is formatted
                        // by TimeFormatter.
                        current = TimeFormatter.format(position);
                    }
                    setCurrentTimeText(current);

                    // While playing, the one-second updater is restarted. Removing it first keeps
                    // only one chain running.
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /** Updates the seek bar and the current time every second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                SeekBar seekBar = Radio68789.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // It reposts itself every 1000 ms only while playing, so a pause or stop ends
                    // the chain.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the chain runs on the time view instead.
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives the playback broadcasts of AudioService. Broadcasts are ignored
     * unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is null or names no PlaybackState.
                AudioService.PlaybackState s = AudioService.PlaybackState.valueOf(state);
                switch (s) {
                    // Preparing shows the new title, shows the pause button, stops blinking and
                    // resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackDisplay();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinker, which switches the time view on and off.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) titleBlinker.start();
                        break;
                    // Stopped resets the seek bar and time, shows play, stops blinking, and clears
                    // the title unless it shows the NO_TRACK text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // A NO_TRACK text stays in place.
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes from SEEK_POSITION and is 0 if the extra is absent.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
                // An empty text shows NO_TRACK. While the service is stopped, any other text
                // clears the title unless the title already shows NO_TRACK.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            // While stopped, clear the title unless it shows the NO_TRACK text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one changes nothing.
                String error = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * A loaded or expanded playlist replaces the current one and keeps its repeat and shuffle
     * modes. A file that could not be loaded is answered with expandPlaylist, and an expansion
     * error hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // important is true when the service exists and has either no playlist or one
                // matching the old playlist; only then is the new list forced onto it afterwards.
                boolean important = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)));
                // The modes are read before the playlist is replaced, so the user's choices carry
                // over to the new list.
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio68789_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is saved back right away. An expanded one is not, because
                    // expandPlaylist already asked the manager to save after expanding.
                    savePlaylist();
                    if (important) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackDisplay();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused service on this list makes the time blink again, as in
                        // onServiceConnected.
                        if (titleBlinker != null) titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean important = !(audioService == null
                        || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist newPlaylist = Radio68789_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (important) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The progress is hidden even when the manager had no playlist to hand over.
                hideRefreshAction();
            } else if ("com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app377067.Radio68789.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that names no PlaylistStatus.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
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
}
