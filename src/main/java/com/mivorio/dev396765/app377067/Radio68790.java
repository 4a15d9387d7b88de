/*
 * Runs the radio list screen: it shows a Playlist in a RecyclerView, binds to AudioService from
 * onStart to onStop, and drives playback by starting that service with play, pause, stop, next and
 * previous intents. The playlist is either built at once from resource arrays or, when expandable,
 * requested from Radio68790_PlaylistManager through load, expand and save intents. Replies come
 * back as local broadcasts, and the playlist itself passes through the manager's static
 * last-playlist slot. Player broadcasts update the title, timer and buttons only while the service
 * holds this screen's playlist. Long-pressing a row offers track info, sharing and sound-setting
 * actions, and the sound actions sit behind a permission chain.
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

/**
 * Holds the screen's Playlist and the bound AudioService in fields that every handler reads, and
 * most handlers check both for null. The service reference is only set between onServiceConnected
 * and onDestroy, and the playlist may still be loading. The screen is its own click listener for
 * the transport buttons and the adapter's item-click and context-menu listener, so list rows call
 * back into onItemClick and onCreateItemContextMenu with their positions.
 */
public class Radio68790 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Name of the private SharedPreferences file where setShuffleMode and setRepeatMode store the
     * chosen mode names under PLAYLIST_MODE and REPEAT_MODE. List scroll state goes to the
     * activity's getPreferences file instead.
     */
    private static final String PREFS = "com.mivorio.dev396765.app377067.AudioActivity";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * ACTIVITY_TITLE is the category of every Analytics.logEvent call here and the analytics
     * activity type; BUTTON_PRESSED and REFRESH_PRESSED are the actions and ACTIVITY_ID the label.
     */
    private static final String ACTIVITY_TITLE = "Radio";
    private static final String BUTTON_PRESSED = "Play";
    private static final String REFRESH_PRESSED = "Refresh";
    private static final String ACTIVITY_ID = "Radio68790";

    /**
     * Lower-cases the title and appends a suffix: "Radio" becomes "radio", giving "radio_event".
     */
    private static String getEventName() {
        StringBuilder sb = new StringBuilder();
        sb.append(ACTIVITY_TITLE.toLowerCase());
        sb.append("_event");
        return sb.toString();
    }

    /**
     * Applies the mode to the service and to the local playlist separately, because the service
     * may hold a different Playlist object. It then stores the enum name with commit, which writes
     * synchronously. Menu choices pass a null message and show no toast; the repeat indicator
     * passes one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The list shown on screen. Manager broadcasts replace it wholesale, and so does the service's
     * own instance when the service already holds an equal playlist, so that both share one
     * current index.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;

    /**
     * Despite its name, this holds the index that StationNames.getName turns into the station name
     * for share text. -1 means not yet set, and onCreate replaces it with
     * StationNames.getDefaultIndex.
     */
    int themeColor = -1;
    private boolean shareOptionEnabled = true;

    private static boolean firstRun = true;
    private int rotation = -1;
    private Toast toast = null;
    /**
     * When true, track 0 is played once both the service and the playlist are present;
     * onServiceConnected and refreshList clear it after that one attempt. onCreate sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Set when bindService has been called, so onStart does not bind a second time before the
     * connection arrives. onStop unbinds when either this or serviceBound is set and then clears
     * both.
     */
    private boolean bindRequested = false;
    /**
     * Track position asked for by the launching intent's "AutoPlayTrack" extra, or -1 for none. It
     * is read only on a fresh create, so recreation does not replay it, and it takes precedence
     * over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand
     * rather than one built in place. It decides whether onStop saves the playlist and whether
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Gates for the context menu's sound and share entries. Nothing here reassigns them, so with
     * these values only the track info and share entries are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Whether the options menu keeps its refresh item. It is set from the expandable flag and
     * survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item while the menu exists and keeps it, otherwise null. When null, refresh
     * progress is remembered in progressWhenReady instead of shown.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu was built. onCreateOptionsMenu
     * starts the progress once refreshMenuItem exists, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Pending sound-setting request while permissions are asked. pendingPermRequest holds the
     * action code (1 ringtone, 2 notification, 3 alarm), which also serves as the permission
     * request code, and pendingPermRequestType holds the list position. Both are -1 when nothing
     * is pending.
     */
    private int pendingPermRequest = -1;
    private int pendingPermRequestType = -1;

    /**
     * Colours for the control strip. applyThemeColor replaces the two control colours from the
     * toolbar theme or swatch, and onToolbarSwatchReady sets the background.
     */
    private int controlsBackgroundColor;
    private int controlColor = -536870913;
    private int controlSecondaryColor = -536870913;
    /**
     * Player type reread from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    /**
     * Local broadcast manager and the three receivers it holds. Each receiver is created and
     * registered in onStart only if its field is null, and unregistered and nulled in onStop. A
     * start after a stop therefore registers a fresh receiver, and none is registered twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Reacts to the playlist manager's replies. A loaded or expanded playlist replaces the local
     * one, keeps the current repeat and shuffle modes, takes the player's index and state, and is
     * pushed into the list. A failed load triggers an expand, and an expand error only ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // sameAsPlayer is computed before playlist is replaced, so it compares the service's
            // playlist with the old local one. It is false when there is no service and true when
            // the service holds no playlist, so a player with nothing loaded adopts the new list.
            if ("com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameAsPlayer = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    sameAsPlayer = (current == null || current.isSameAs(playlist));
                }
                // The repeat and shuffle modes carry over from the current setting.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager passes the playlist through a static slot rather than the intent; an
                // empty slot leaves the screen unchanged.
                Playlist newPlaylist = Radio68790_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // This runs after the field is replaced, so the matches check inside
                    // syncPlayerPlaylist against this.playlist compares the service's playlist
                    // with the new one.
                    syncPlayerPlaylist(playlist);

                    refreshList();

                    // Only the loaded case writes the file back here; the expanded case relies on
                    // the SAVE_AFTER_EXPANDING flag its request carried.
                    savePlaylistFile();

                    // sameAsPlayer is true only when audioService was non-null above, so the
                    // service exists here. Every hand-off to the service in this screen sets
                    // player type 3.
                    if (sameAsPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // If the player is paused on this playlist, the timer is set blinking, as the
                    // Paused broadcast also does.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A load that found no usable file falls back to expanding the playlist from
                // resources, which also starts the refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sameAsPlayer = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    sameAsPlayer = (current == null || current.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist newPlaylist = Radio68790_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    refreshList();

                    if (sameAsPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist came back, so the progress started by
                // expandPlaylist ends on this reply.
                stopRefreshProgress();
            } else if ("com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name, and PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING has
                // an effect, ending the refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private boolean serviceBound = false;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy. onServiceDisconnected
     * clears only serviceBound and leaves this reference in place.
     */
    private AudioService audioService;
    /**
     * On connect it refreshes the now-playing area and resumes blinking if the player is paused on
     * this playlist. It then reconciles playlists: an empty player receives this one, and a player
     * holding an equal one lends its instance to the screen and adapter, so index and state come
     * from the player. A player holding a different, non-empty playlist is left alone. Finally any
     * pending autoplay runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // If get() returns null, audioService stays null and the later steps are skipped by
            // their null checks.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    AudioListAdapter adptr = (AudioListAdapter) recyclerView.getAdapter();
                    if (adptr != null) {
                        adptr.setPlaylist(newPlaylist);
                    }
                }

                // An explicit track wins over autoPlayPending. Both are consumed here, so a later
                // refreshList does not play again. Nothing plays while playlist is still null,
                // which leaves the request for refreshList.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;    // one time only
                    autoPlayPending = false;    // will play this track anyway
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * On connect it points the cache service at the shared cache file and then merges this
     * screen's own file into it, in that order. Disconnecting also drops infoLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio68790_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Analytics uses the localised title from resources, while the activity type is the fixed
     * ACTIVITY_TITLE.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68790_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TITLE;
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
     * Reachability is decided by the shared static parentChecker for this activity under the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The layout must hold the music_controls stub, the recycler and contentAdLayout that onCreate
     * looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * After the base class's delayed load, the content ad is loaded into contentAdLayout, as
     * onCreate also does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any track-info lookup with interruption and drops the item and service references
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A swatch of -1 means none, so the control strip keeps its colour; the text colour, -1
     * included, goes to applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            controlsBackgroundColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Works out controlColor and controlSecondaryColor, then tints the play, pause and stop icons
     * and the title and time texts with controlColor. A colour of -1 means use the toolbar theme's
     * primary colour, and if the theme attribute resolves to 0, controlColor keeps its previous
     * value. The secondary colour is derived from controlColor through the theme and falls back to
     * controlColor itself.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        controlSecondaryColor = controlColor;
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            controlSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), controlColor);
        }
        // SRC_IN keeps each icon's shape and replaces its colour with controlColor.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use and updating it
     * afterwards, restores the saved scroll, then handles any pending autoplay. A requested track,
     * or track 0, is played only if the player is stopped or paused on a different playlist, so
     * playback already under way is not interrupted. For example, with autoPlayTrack 3 and the
     * player paused on this same playlist, nothing plays, and autoPlayTrack still drops to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68790));
        } else {
            AudioListAdapter adptr = (AudioListAdapter) recyclerView.getAdapter();
            if (adptr != null) {
                adptr.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                AudioService service = this.audioService;
                boolean sameAsPlayer = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped()
                        || (service.isPaused() && !sameAsPlayer)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns before touching autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                AudioService service = this.audioService;
                boolean sameAsPlayer = playlist.isSameAs(service.getPlaylist());
                if (service.isStopped()
                        || (service.isPaused() && !sameAsPlayer)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Per-app preferences file named PREFS, separate from the activity's getPreferences file that
     * holds list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what is needed to rebuild the track-info dialog and the refresh state, and onCreate
     * reads the same keys back. The dialog's scroll offset is taken from the live scroll view only
     * while the dialog is showing. A non-null trackInfoItem means a lookup was under way.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68790_activity_title);

        // The control strip is a stub inflated with radio_controls; if inflation yields nothing,
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID, so the inflated controls keep the id given in their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only while its field is still null, and each one found routes
        // its clicks to onClick.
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

        // setHasFixedSize tells the RecyclerView that item changes do not change its own size, so
        // updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fills the station index only while it is still the -1 marker.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        boolean getInfoTaskRunning = false;
        // Restores the dialog and refresh state written by onSaveInstanceState. A saved
        // GettingTrackInfo item means a lookup was running, which can make the playlist load below
        // ask for a maximum age of zero. A saved status text is put straight back into the title
        // view.
        if (savedInstanceState != null) {
            boolean wasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowing;
            String lastBad = savedInstanceState.getString("LastBad7Html");
            lastBadHtml = lastBad;

            AudioItem gettingInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            getInfoTaskRunning = (gettingInfo != null);
            trackInfoItem = gettingInfo;
            String trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoTitle = trackTitle;
            String album = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoAlbum = album;
            String artist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoArtist = artist;
            String year = savedInstanceState.getString("TrackInfoYear");
            trackInfoYear = year;
            String shoutcastInfo = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoShoutcast = shoutcastInfo;
            String description = savedInstanceState.getString("TrackInfoDescription");
            trackInfoDescription = description;
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String status = savedInstanceState.getString("StatusText");
            statusText = status;
            if (status != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras are read only on a fresh create, so a recreated screen does not replay the
        // autoplay track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from it, and any other
        // playlist is built at once from the resource arrays and shown. When the manager is
        // already busy, no new request is sent and its reply broadcast brings the playlist.
        if (!Radio68790_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio68790_track_types, R.array.Radio68790_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age in milliseconds: 0 while the info dialog is shown or a lookup was
                // running, otherwise 86400 * 1000 = 86,400,000, which is one day.
                long age = (showingTrackInfo || getInfoTaskRunning) ? 0 : 86400 * 1000L;
                startPlaylistLoad(age);
            } else {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistBuilder loaderBuilder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds with the same path, expand mode and owner class name.
                loaderBuilder.path = "Radio68790/radio_playlist_10";
                Playlist.PlaylistBuilder builder = loaderBuilder.fromResources(this,
                        R.array.Radio68790_track_files,
                        R.array.Radio68790_track_titles,
                        R.array.Radio68790_track_descriptions,
                        R.array.Radio68790_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = repeatMode;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The expandable flag is recomputed only on a fresh create; after recreation the saved
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio68790_track_types, R.array.Radio68790_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expand is running, its progress is shown, or deferred through
            // progressWhenReady until the menu exists.
            if (Radio68790_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Initial tint from the toolbar theme, before any swatch arrives.
        applyThemeColor(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause so that restoreListScroll can return to it.
        saveListState();

        retaining = false;
    }

    /**
     * Stores the first fully visible row, the playlist's player state name and its current index
     * in the activity's own preferences. When no row is fully visible,
     * findFirstCompletelyVisibleItemPosition gives -1 and 0 is stored instead. commit writes
     * synchronously before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Scrolls to the stored row, or to row 0 when nothing has been stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the radio menu. Share is kept as an always-shown action with its icon or removed,
     * and refresh is kept or removed by needRefreshAction. When refresh is kept and progress was
     * requested earlier, the progress starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Returns true for the items it fully handles. The repeat items count as handled only when a
     * playlist exists, and anything not handled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first so the refreshed list can scroll back to it
                // when refreshList runs on the reply.
                saveListState();
                expandPlaylist();

                String eventName = getEventName();
                String resId = getActivityTitleForAnalytics();
                // Refresh is logged twice, once with the activity id as label and once with none.
                Analytics.logEvent(ACTIVITY_TITLE, REFRESH_PRESSED, ACTIVITY_ID);
                Analytics.logEvent(ACTIVITY_TITLE, REFRESH_PRESSED, null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the player when it has a track, else from the local
                // playlist's current item, and falls back to the station name. For example, a
                // player showing "Song" on a remote item gives the listening_to text for "Song",
                // then a space and the item's uri. A now-playing text equal to no_track is not
                // used, but a remote uri is still appended.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0
                            && !s.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, s);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    // An index of -1 means no current item, which leaves the text empty for the
                    // fallback.
                    if (index != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            StationNames.getName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the screen's playlist to the service first, then asks it to play the
        // playlist's current index with player type 3.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                String eventName = getEventName();
                String resId = getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_TITLE, BUTTON_PRESSED, ACTIVITY_ID);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
            // state.
            Playlist.ShuffleMode shuffleMode = currentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no
            // playlist it starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
     * Reads the shuffle mode from the local playlist first, then from the service, and uses
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, then stores the mode name and toasts when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist srvcPlaylist;
        if (audioService != null) {
            srvcPlaylist = audioService.getPlaylist();
        } else {
            srvcPlaylist = null;
        }
        if (srvcPlaylist != null) {
            srvcPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Negative positions, such as RecyclerView's no-position value -1, are ignored; any other
     * position plays that track and logs a play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String resId = getActivityTitleForAnalytics();
        Analytics.logEvent(ACTIVITY_TITLE, BUTTON_PRESSED, ACTIVITY_ID);
    }

    /**
     * Builds the long-press menu for a row. Each entry uses the row position as its item id and
     * the action as its group id: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share; onContextItemSelected decodes the pair. The ringtone entry also needs a telephony
     * radio. An invalid position or a missing playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                contextMenu.setHeaderTitle(trackItem.title);

                // Track info is offered only when the row has an item.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position, set by onCreateItemContextMenu, and the group id chooses
        // the action. Id -1 is passed on to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 first make sure the app may write system settings, then go through the
        // storage permission step, which finally calls setAsRingtone with the matching type.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        withStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        withStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        withStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                // Share uses the row's own item, not the current track, with the station name as
                // fallback.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, themeColor));
                            }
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

            case 11:
                // Group 11 downloads the item and plays it when done. It builds a play intent for
                // this position and playlist, then wraps that intent and a playlist load intent in
                // PendingIntents. The play PendingIntent goes to the cache service directly when
                // bound, or through a DOWNLOAD intent with AUTOPLAY otherwise. Live streams and
                // non-downloadable items are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Request codes come from RequestCodes.next(), one for the play
                        // PendingIntent and one for the nested load PendingIntent.
                        int requestCode = RequestCodes.next();
                        String text = audioItem.title;
                        Intent svcIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null,
                                this, AudioService.class);
                        svcIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
                        svcIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            svcIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        svcIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio68790_PlaylistManager.getPrefsName());
                        if (text != null && !text.isEmpty()) {
                            svcIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", text);
                        }
                        Intent loaderIntent = Radio68790_PlaylistManager.createLoadIntent(
                                this, "Radio68790_playlist.json");
                        svcIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loaderIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode,
                                svcIntent, 0);
                        if (pendingPlay != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        pendingPlay);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT",
                                        pendingPlay);
                                startService(cacheIntent);
                            }
                            String eventName = getEventName();
                            String resId = getActivityTitleForAnalytics();
                            Analytics.logEvent(ACTIVITY_TITLE, BUTTON_PRESSED, ACTIVITY_ID);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Group 12 downloads without playing, through the bound cache service or a
                // DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        Intent cacheIntent = null;
                        if (audioCacheService == null) {
                            cacheIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                        if (cacheIntent != null) {
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 13:
                // Group 13 cancels a download only when the cache service is bound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row, as a tap does.
                playTrack(position);
                String eventName = getEventName();
                String resId = getActivityTitleForAnalytics();
                Analytics.logEvent(ACTIVITY_TITLE, BUTTON_PRESSED, ACTIVITY_ID);
                break;
            case 16:
                // Pause and stop act only when the row is the current track of this same playlist
                // in the player; otherwise nothing happens.
                if (audioService != null && playlist != null) {
                    boolean sameAsPlayer = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        sameAsPlayer = true;
                    }
                    if (sameAsPlayer) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean sameAsPlayer = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        sameAsPlayer = true;
                    }
                    if (sameAsPlayer) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent stopIntent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Group 18 resets the row's stored progress to 0, stopping playback first if the
                // row is the one playing. Without a bound cache service only the stop happens, and
                // the list is still redrawn in that case.
                if (audioService != null && playlist != null) {
                    boolean sameAsPlayer = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        sameAsPlayer = true;
                    }
                    boolean refreshList = false;
                    if (sameAsPlayer) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Group 19 deletes the cached copy, through the bound service or a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        Intent cacheIntent = null;
                        if (audioCacheService == null) {
                            cacheIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI",
                                    audioItem.uri);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                        if (cacheIntent != null) {
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            case 6:
                // Track info stores the item and shows the progress dialog; onPrepareDialog starts
                // the lookup for it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)", followed by " " and
     * the uri when sharing is allowed. With no title, the uri alone is used. A non-empty result is
     * wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackInfoText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Parts are joined with ", " in artist, album, year order. For example, no artist
                // with album "B" and year "2001" gives "Song (B, 2001)", and a year alone gives
                // "Song (1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Only remote items get their uri appended; local tracks are shared by name.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                trackInfoText = title;
            } else {
                // With an empty title even a local item's uri is used. If the uri is empty too,
                // the text stays empty and the method returns "" rather than a wrapped string.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    trackInfoText = audioItem.uri;
                }
            }
        }
        return trackInfoText.length() > 0 ? getString(R.string.listening_to, trackInfoText) : "";
    }

    /**
     * Each run flips the time view between visible and invisible, so successive runs make it
     * blink; restoreTimeView stops it and forces the view visible.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleToggle) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleToggle = !titleToggle;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position, showing "0:00" when the
     * position is -1. It schedules itself again after 1000 ms only while the service is playing,
     * so the chain ends by itself on pause or stop. It posts on the seek bar when there is one and
     * otherwise on the time view, and onStop removes it from both.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunner, 1000L);
                }
            }
        }
    };
    private LoadTask infoLoader;

    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private boolean titleToggle = false;
    /**
     * Bound to the looper of the thread that creates the activity, the main thread, so dialog and
     * view work posted from lookup callbacks runs there.
     */
    private final Handler handler = new Handler();

    /**
     * True whenever the service's playlist isSameAs this screen's, whether or not it is playing,
     * and false when either is missing. Most service-driven updates are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean sameAsCurrent = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            sameAsCurrent = playlist.isSameAs(servicePlaylist);
        }
        return sameAsCurrent;
    }

    /**
     * Refreshes the title, time and play/pause buttons from the service, but only when it holds
     * this playlist. The title is taken from the service only when trackTitleView is null, which
     * playTrack and onStop arrange; otherwise broadcasts keep it current. While playing, the
     * progress tick is removed and reposted so that only one chain runs.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String time = "0:00";
            int position = audioService.getPosition();
            if (position != -1) {
                time = TimeFormatter.format(position);
            }

            setTimeText(time);
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunner);
                    currentTimeView.postDelayed(progressRunner, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Looks up the time view on first use, so calls made before the controls exist do nothing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Also records the text in statusText, which onSaveInstanceState keeps and the audio receiver
     * compares against no_track.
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

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Stops the blink and leaves the time visible, so it is not stuck hidden halfway through a
     * blink.
     */
    private void restoreTimeView() {
        if (blinkRunner == null || currentTimeView == null) {
            return;
        }

        blinkRunner.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void startBlink() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Shows exactly one of play and pause: pause only while the service plays this screen's
     * playlist, play otherwise.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast, so quick repeated taps replace the text instead of queueing several
     * toasts.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the action codes passed by withStoragePermission. On a
        // grant, the sound is set for the position stored in pendingPermRequestType. The pending
        // pair is cleared in every case, denial included.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermRequest = -1;
        pendingPermRequestType = -1;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Reports a phone radio unless TelephonyManager says PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having one.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * Names the sound type for messages; any type other than alarm, notification or ringtone
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks, in order, that external storage is mounted, that the playlist and index give an
     * item, that the item is not a live stream, and, for ringtones, that the device has a phone
     * radio. Each failure shows a toast and stops. Otherwise SetRingtoneService receives the item,
     * the playlist's folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", audioItem);
                ringtoneIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                ringtoneIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist's cursor to the position even when playback cannot start, then plays
     * through the service using the row's adapter item. With no item or no service it stops after
     * moving the cursor. If not yet bound, it binds with the same play intent; otherwise the
     * now-playing area is refreshed at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adptr = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adptr != null ? adptr.getItem(position) : null;
        if (audioItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoResume(false);
        Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
        startService(playIntent);

        // Clearing the title view makes updateNowPlaying take the title from the service again.
        trackTitleView = null;

        if (!serviceBound) {
            bindRequested = true;
            bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            updateNowPlaying();
        }
    }

    /**
     * Binds to AudioService once per start with a START intent carrying player type 3, and
     * registers the three receivers. The now-playing area is then refreshed, which needs
     * audioService to be set already.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onStop() {
        // Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds,
        // unregisters the receivers, and stops the blink and the progress ticks. It also forgets
        // the title and seek bar views so they are looked up again.
        super.onStop();

        // An expandable list is written out before the screen goes away, unless the manager is
        // already saving or expanding it.
        if (playlistExpandable
                && !Radio68790_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if the connection has not arrived yet, since bindService was already
        // called.
        if (serviceBound || bindRequested) {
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

        restoreTimeView();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunner);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunner);
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Back from the background, an expandable playlist is refreshed by the manager's stored
     * status: EXPANDED re-expands, SAVED reloads with a one-day maximum age, and other states do
     * nothing. 86400 * 1000 is int arithmetic giving 86,400,000, which fits in an int before
     * widening to long.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio68790_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long age = 86400 * 1000;
                startPlaylistLoad(age);
            }
        }
    }

    /**
     * Asks the manager to load the JSON playlist file, passing the maximum age in milliseconds;
     * the reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.action.LOAD",
                null, this, Radio68790_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                "Radio68790_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Asks the manager to expand the playlist from the resource arrays and save it afterwards. A
     * fresh template playlist, with repeat OFF and the current shuffle mode, is placed in the
     * manager's static slot before the service starts. The refresh progress then begins.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio68790_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68790/radio_playlist_10";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio68790_PlaylistManager.setLastPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio68790_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio68790_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio68790_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio68790_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                "Radio68790_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Expands the refresh item's action view as progress, or remembers the request in
     * progressWhenReady until the menu is built.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item if present and clears any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Ids for showDialog: the info dialog and the lookup progress dialog.
     */
    private static final int DIALOG_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Item whose info lookup is running. It is non-null only while a lookup is in flight and is
     * saved so a recreated screen knows one was under way.
     */
    AudioItem trackInfoItem;

    TrackInfoTask trackInfoTask;
    /**
     * A uri recorded here is not looked up again as a live stream, because isNewBadHtml is false
     * for it.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is shown; cleared by its OK button or by cancel.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    private View trackInfoView;

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll. Cancelling the
     * progress dialog cancels the lookup and removes the dialog, so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PROGRESS:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
        // Fills the info dialog each time it is shown, and starts the lookup when the progress
        // dialog is shown.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_INFO:
                // Each section (artist, album, year, stream status and description) shows its
                // heading, rule and text only when its value is non-empty; otherwise all three are
                // GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView infoTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (infoTitle != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            infoTitle.setText(trackInfoTitle);
                        } else {
                            infoTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out the
                                // new text; an earlier scroll would have no content height to move
                                // into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // Picks the lookup by item kind. Live streams use RemoteTrackInfoTask, unless the
                // uri is the one in lastBadHtml, in which case empty stream info is shown at once.
                // Assets use AssetInfoTask on an asset file descriptor, and other items use
                // HtmlInfoTask on the uri. Each task reports to a listener bound to the item.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            RemoteTrackInfoTask runTask =
                                    new RemoteTrackInfoTask(new Radio68790_TrackInfoDownloadListener(this, audioItem));
                            trackInfoTask = runTask;
                            runTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        final MetadataListener taskTarget = new Radio68790_TrackInfoMetadataListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask runTask = new AssetInfoTask(taskTarget);
                            trackInfoTask = runTask;
                            try {
                                AssetFileDescriptor afd = null;
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset path example: folder "radio" and uri "a.mp3" give
                                // "radio/a.mp3"; a null or empty folder leaves "a.mp3".
                                String resPath = uri;
                                if (folder != null && !"".equals(folder)) {
                                    resPath = folder + "/" + uri;
                                }
                                afd = getAssets().openFd(resPath);
                                runTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A missing asset clears the lookup state and posts an error
                                // runnable instead of starting a task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio68790_TrackInfoErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            HtmlInfoTask runTask = new HtmlInfoTask(taskTarget);
                            trackInfoTask = runTask;
                            runTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to look up, so an error runnable is posted
                    // and the case logged.
                    if (handler != null) {
                        handler.post(new Radio68790_UnableToGetInfoRunnable(this));
                    }
                    Analytics.logEvent(ACTIVITY_TITLE, "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    /**
     * Called when a lookup ends. The task state is cleared at once, while the dialog swap is
     * posted to the handler so it runs on the main thread. There the progress dialog is removed,
     * the fields are filled, the scroll is reset to the top and the info dialog is shown. The uri
     * is logged as "Valid 7.html" unless it equals lastBadHtml.
     */
    void showTrackInfo(final AudioItem boundItem, final StreamInfo result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(boundItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_INFO);
                    String uri = boundItem.uri;
                    String category = null;
                    if (isNewBadHtml(uri)) {
                        category = "Valid 7.html";
                    } else {
                        category = "Invalid 7.html";
                    }
                    Analytics.logEvent(ACTIVITY_TITLE, "Show Track Info", category);
                }
            });
        }

    }

    /**
     * Drops the running lookup, as its result has arrived.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null uri and for the one recorded in lastBadHtml.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Sets the dialog fields from the item and the stream result. Without a result, the title is
     * the item's and the stream section is empty. Otherwise the song title follows the item title
     * after a blank line, and the stream section lists status, listeners, peak, maximum and
     * bitrate, one per line; a status of 0 reads as offline. Artist, album and year are always
     * emptied, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo result) {
        if (result == null || result == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + nl + nl + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            String shoutcast = getString((result.status != 0)
                    ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + nl;
            shoutcast += getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners) + nl;
            shoutcast += getString(R.string.metadata_peak_listeners,
                    result.peakListeners) + nl;
            shoutcast += getString(R.string.metadata_max_listeners,
                    result.maxListeners) + nl;
            shoutcast += getString(R.string.metadata_bitrate,
                    result.bitrate);
            trackInfoShoutcast = shoutcast;
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and that file exists in the
     * cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    private CacheSyncTask cacheSyncTask;
    /**
     * Background pass that reconciles the cache record of every playlist item with the files on
     * disk and, when a player is bound, with the player. It returns whether any record changed,
     * and onPostExecute redraws the list only if one did and the task was not cancelled. The loops
     * check isCancelled on every item, so a cancel from onStop ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The screen whose fields the task reads; it must be set before the task runs.
         */
        Radio68790 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateList = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the player holds another playlist, currentItem is AudioItem.empty(), so
                    // no row counts as current.
                    boolean playlistMatch = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem =
                            playlistMatch ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (owner.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A record marked cached whose file is gone, or whose caching is
                                // disabled, is flagged as missing. A DOWNLOADED record not marked
                                // cached is either flagged present or reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setFileExists(url, false);
                                        updateList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setFileExists(url, true);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updateList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when auto-download is on. A
                                // record still saying PLAYING or STREAMING for a row that is not
                                // the current track is set to STOPPED.
                                if (queueEnabled
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatch || !isCurrent)) {
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // The current row takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (playlistMatch && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateList = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run. Records with nothing to change
                    // are skipped by continue, so updateList is set only when a record was
                    // rewritten.
                    int playlistSize = owner.playlist.size();
                    for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setFileExists(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setFileExists(url, true);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updateList = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return updateList;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateList = (Boolean) result;
            if (!this.isCancelled() && updateList && owner.recyclerView != null) {
                RecyclerView.Adapter listAdapter = owner.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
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
     * Handles the player's broadcasts, all ignored unless the service holds this screen's
     * playlist. State changes set the title, buttons, blink and seek bar and then redraw the rows;
     * position changes move the seek bar and time; text changes set the title; errors show their
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState name. Preparing resets the time to "0:00",
                // Stopped clears it and the title, Playing refreshes everything, and Paused starts
                // the blink.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        restoreTimeView();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        restoreTimeView();
                        // The title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        restoreTimeView();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty one becomes blank while the player
                // is stopped and the title is not already no_track, so old text does not reappear
                // after a stop.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument;
     * dismissing with back calls the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener action,
                                   DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Stores the action code and position. Without storage permission it asks for it, first
     * through a rationale dialog when Android suggests one, using the action code as request code
     * so onRequestPermissionsResult can resume. With permission it sets the sound at once and
     * clears the pending pair. For example, code 2 for position 5 ends in setAsRingtone(5,
     * TYPE_NOTIFICATION).
     */
    private void withStoragePermission(int permType, int value) {
        pendingPermRequest = permType;
        pendingPermRequestType = value;

        int permissionCheck =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermRequest = -1;
                                        pendingPermRequestType = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio68790.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermRequestType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permType);
            }
        } else {
            switch (permType) {
                case 1:
                    setAsRingtone(value, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(value, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(value, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermRequestType = -1;
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no write-settings grant, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50. The pending pair waits for onActivityResult, and any other answer clears
     * it.
     */
    private void requestWriteSettings(int permType, int value) {
        pendingPermRequest = permType;
        pendingPermRequestType = value;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manageIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                                startActivityForResult(manageIntent, 50);
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingPermRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermRequestType = -1;
                    }
                }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission continues to the storage
        // step with the stored pair, and a refusal clears the pair. All results still reach the
        // superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1
                        && pendingPermRequestType != -1) {
                    withStoragePermission(pendingPermRequest, pendingPermRequestType);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks the instance as retained across a configuration change; the base class's retained
     * object is returned as is.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        Object retained = super.onRetainCustomNonConfigurationInstance();
        return retained;
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app377067.Radio68790.PlaylistManager.action.SAVE",
                null, this, Radio68790_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                "Radio68790_playlist.json");
        // The static slot is filled before the SAVE intent is started.
        Radio68790_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the loaded playlist to the player, keeping its current track and state when the player already holds it.
    private void syncPlayerPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist extractedPlaylist = audioService.getPlaylist();
            if (extractedPlaylist != null) {
                Playlist.ensureInitialized();
                // The hand-over is skipped when the player's playlist neither matches the screen's
                // field nor isSameAs the loaded one, which leaves an unrelated player untouched.
                if (!extractedPlaylist.matches((Object) this.playlist)) {
                    boolean sameAsLoaded = extractedPlaylist.isSameAs(playlist);
                    if (!sameAsLoaded) {
                        return;
                    }
                }
                // The player's index is kept when the item there is the player's current item.
                // Otherwise the current item is searched for in the loaded playlist, first as an
                // item and then by uri. For example, if the player's index does not point at its
                // current item and that item's uri sits at 2 in the loaded list, the index becomes
                // 2.
                int index = extractedPlaylist.getCurrentIndex();
                boolean foundCurrent =
                        index != -1 && AudioItem.areSame(extractedPlaylist.getItem(index),
                                audioService.getCurrentItem());
                if (!foundCurrent) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1) {
                            index = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index not valid for the loaded playlist, -1 included, leaves its cursor where
                // it was; the player state is copied either way.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
                playlist.playerState = audioService.getState();
            }

            // Also reached when the player had no playlist, which then receives this one.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }
}
