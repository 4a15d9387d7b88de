/*
 * Shows a list of radio stations in a RecyclerView, drives a bound AudioService through play,
 * pause, stop, previous and next intents, and mirrors the service's state in the play controls,
 * the title text and the elapsed-time text. The list is either built straight from four resource
 * arrays or, when those arrays describe an expandable list, loaded, expanded and saved by
 * Radio68802_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes reach AudioServiceReceiver the same way. onStart binds
 * the service and registers the receivers, and onStop unbinds and unregisters them again, so the
 * two calls must stay paired. A per-row context menu leads to track info dialogs filled by
 * background lookups, to sharing, to cache downloads, and to setting a ringtone, notification or
 * alarm sound after a write-settings and storage permission round trip.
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
 * Receives its own button clicks through onClick, row taps through onItemClick and row context
 * menu requests through onCreateItemContextMenu, all as callbacks from the views and the
 * AudioListAdapter built in refreshList.
 */
public class Radio68802 extends MivorioActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Permission request codes that also serve as context menu group ids, so one value names both
     * the menu action and the matching onRequestPermissionsResult case; they must stay distinct
     * from the CONTEXT_MENU_ group ids below.
     */
    private static final int RINGTONE_PERM_REQUEST = 1;
    private static final int NOTIFICATION_PERM_REQUEST = 2;
    private static final int ALARM_PERM_REQUEST = 3;
    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; they share numbers
     * with the request codes above, which is harmless because dialog ids and request codes are
     * separate id spaces.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * waiting ringtone request.
     */
    private static final int SETTINGS_REQUEST = 50;

    /**
     * Delay in milliseconds between elapsed-time polls, as passed to postDelayed by progressRunner
     * and syncPlaybackUi.
     */
    private static final int REFRESH_INTERVAL = 1000;

    // player type handed to the audio service
    private static final int RADIO_PLAYER_TYPE = 3;

    /**
     * Context menu group ids; onContextItemSelected switches on the group id, while the item id of
     * each entry carries the adapter position of the row.
     */
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CACHE_STOP = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_NOW = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_CACHE_PRIORITY = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    /**
     * Keys in the shared AUDIO_PREFS file; the modes are stored by enum name so that valueOf can
     * read them back.
     */
    private static final String PREF_SHUFFLE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT = "REPEAT_MODE";
    /**
     * Written by saveListState into the activity's own preferences from getPreferences, not into
     * the AUDIO_PREFS file.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Name of the preferences file that getPrefs opens; shuffle and repeat modes live here.
     */
    private static final String AUDIO_PREFS = "com.mivorio.dev396765.app377067.AudioActivity";

    /**
     * Key for the first fully visible row, written by saveListState and read by restoreListIndex.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String APP_NAME = "Radio";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each saved field must
     * be read under the same key it was written with.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_REQUEST_BAD_7HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_PROGRESS_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Extras of the launching intent, read in onCreate only on a fresh start.
     */
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Id given to every playlist built here, both the one built from resources and the one handed
     * to the playlist manager before expanding.
     */
    private static final String PLAYLIST_KEY = "Radio68802/radio_playlist_20";
    /**
     * File the playlist manager loads from and saves to; every load, expand and save intent sent
     * from here carries it.
     */
    private static final String PLAYLIST_FILENAME = "Radio68802_playlist.json";

    /**
     * Extra names and actions read by the audio and cache services; the strings must match what
     * those services look for, or the values are lost.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev396765.app377067.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev396765.app377067.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev396765.app377067.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev396765.app377067.extra.AUTOPLAY";
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";

    /**
     * Local broadcast actions sent by the audio service, registered in onStart for
     * AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app377067.broadcast.ERROR";

    /**
     * Result actions from the ringtone service, registered in onStart for SetRingtoneReceiver.
     */
    private static final String RINGTONE_SET = "com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.mivorio.dev396765.app377067.SetRingtoneService.ERROR";

    /**
     * Result actions from the playlist manager, registered in onStart for PlaylistManagerReceiver.
     */
    private static final String PLAYLIST_LOADED = "com.mivorio.dev396765.app377067.Radio68802.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app377067.Radio68802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.mivorio.dev396765.app377067.Radio68802.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev396765.app377067.Radio68802.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.mivorio.dev396765.app377067.Radio68802.PlaylistManager.broadcast.ERROR";

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * Toolbar background colour from onToolbarSwatchReady, also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text written by setTitleText; saved in the bundle and compared with the no_track string
     * when playback stops.
     */
    private String statusText;
    /**
     * Set when the service connection arrives and cleared in onDestroy; callers test it for null
     * before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Cache service state. While audioCacheService is null, the cache menu actions start
     * AudioCacheService with intents instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache states with the player; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are filled before showDialog, copied into the views
     * by onPrepareDialog and carried across recreation in the bundle; a null or empty value hides
     * its whole section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a lookup is running or about to start. It
     * is saved as a parcelable, and onCreate treats a restored one as a pending lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item uri by isNewHtml; when they are equal, a live stream skips the remote
     * lookup and shows empty stream info. Volatile, so a write from any thread is seen by later
     * reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe an expandable list; the list then comes from
     * the playlist manager and onStop saves it back.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first row once both the list and the service are ready; cleared once
     * acted on.
     */
    private boolean autoPlayPending;
    private boolean retaining;

    /**
     * The station list; its layout manager is what saveListState reads and restoreListIndex
     * scrolls.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item from the options menu; null until the menu is created, and null again when the
     * menu drops the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so onCreateOptionsMenu can show the
     * progress once the item is there; saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable lists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be up; its OK and cancel handlers clear it, and
     * onPrepareDialog fills nothing unless it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's station list. When the service holds a list describing the same stations,
     * this field is switched to the service's instance, so index and player state changes are
     * shared.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask infoLoader;
    /**
     * Progress bar; looked up in the Stopped state and cleared in onStop. While null, position
     * updates only change the time text.
     */
    private SeekBar seekBar;
    /**
     * Elapsed-time text, looked up on first use by setTimeText and also shown and hidden by
     * blinkRunner.
     */
    private TextView currentTimeView;
    /**
     * Cached title view. Setting it to null makes the next syncPlaybackUi look it up again and
     * write the service's now playing text.
     */
    private TextView trackTitleView;

    /**
     * Buttons looked up on first use; play and pause take turns, only one of them visible at a
     * time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Station index from StationNames, -1 until onCreate fills it; used for the fallback share
     * text.
     */
    int themeColor = -1;
    /**
     * Request code and adapter position of a ringtone action waiting on a permission or settings
     * round trip; -1 means nothing is pending, and the paths that end a request reset both.
     */
    private int pendingPermRequest = -1;
    private int pendingPermRequestType = -1;

    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the visible text rather than
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Colours for the controls: primaryColor tints the buttons and texts in applyToolbarColor, and
     * accentColor is derived from it through the toolbar theme.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * serviceBound follows the connection; bindRequested marks that bindService was already
     * called, so onStart does not bind twice, and onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting; showShareAction decides whether the options menu keeps its
     * share item.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Visibility phase of the blink; flipped on every blink tick.
     */
    private boolean titleToggle = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; showTrackInfo and the error paths post their dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none; used once, either on
     * service connection or in refreshList, and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service after bindService. It syncs the UI, settles which playlist
     * instance the service and the activity share, and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the steps below test audioService for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The UI is synced first, so the screen matches the service before the playlist checks
            // run.
            syncPlaybackUi();

            // A service that is paused on this activity's list starts the blinking time text.
            if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist service_playlist = audioService.getPlaylist();
                // A non-empty service list describing the same stations is adopted, so both sides
                // share one object; a different non-empty list is left alone and the service keeps
                // playing it.
                if ((service_playlist != null) && (service_playlist.size() != 0)) {
                    if (playlist.isSameAs(service_playlist)) {
                        playlist = service_playlist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoResume(false);
                        // The adapter is moved to the adopted instance so the rows show the
                        // service's current track.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, is given this activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoResume(false);
                }
                // An autoplay row from the launching intent wins over autoPlayPending, and both
                // are cleared so the request fires only once.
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

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    //
    //	Cache service connection
    //
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // With the flag and reference set, the cache menu actions call the service directly
            // instead of sending intents.
            cacheBound = true;

            // The service is pointed at audio_cache.dat and then mergeCacheFile is called with
            // this activity's own cache file.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio68802_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    // toggles the elapsed time view while playback is paused
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility, so two ticks make one blink; the Preparing, Stopped and
            // Playing states and onStop stop the blink and set the text visible so it is not left
            // hidden.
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
     * Polls the service position and reposts itself every REFRESH_INTERVAL while the service
     * reports playing; once playback ends it stops reposting until syncPlaybackUi posts it again.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar gets that value and the text
                    // reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next poll is posted only while playing, so a stopped or paused player
                    // leaves no pending poll.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, REFRESH_INTERVAL);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, with the same -1 rule.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunner, REFRESH_INTERVAL);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, whichever of artist, album and year exist
     * are added in brackets, comma-separated, and a remote item gets its uri appended; without a
     * title the uri alone is used. Example: title Song, no artist, album Hits, year 1999 and a
     * remote uri u give Song (Hits, 1999) u, which is then wrapped in the listening_to string.
     */
    private String formatNowPlaying(AudioItem playlist_item) {
        String playing = "";
        if (playlist_item != null) {
            String title = playlist_item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = playlist_item.artist;
                String album = playlist_item.album;
                String year = playlist_item.year;
                boolean has_artist = (artist != null) && (artist.length() > 0);
                boolean has_album = (album != null) && (album.length() > 0);
                boolean has_year = (year != null) && (year.length() > 0);

                // Brackets are added only when at least one of the three is present.
                if (has_artist || has_album || has_year) {
                    String meta_info = title + " (";
                    if (has_artist) {
                        meta_info += artist;
                        if (has_album) {
                            meta_info += ", " + album;
                        }
                        if (has_year) {
                            meta_info += ", " + year;
                        }
                    } else if (has_album) {
                        meta_info += album;
                        if (has_year) {
                            meta_info += ", " + year;
                        }
                    } else if (has_year) {
                        meta_info += year;
                    }
                    title = meta_info + ")";
                }
                // A remote item's uri follows the title after one space.
                if (playlist_item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += playlist_item.uri;
                }
                playing = title;
            } else {
                // Without a title the uri alone is used, with no brackets and nothing appended.
                title = playlist_item.uri;
                if ((title != null) && (title.length() > 0)) {
                    playing = playlist_item.uri;
                }
            }
        }
        // A non-empty text is wrapped in the listening_to string. A null item, or one with neither
        // title nor uri, gives "".
        return (playing.length() > 0) ? getString(R.string.listening_to, playing) : "";
    }

    /**
     * Storage step of the ringtone flow, reached once write-settings access is held. The code and
     * row are stored first because the permission answer arrives later in
     * onRequestPermissionsResult, which takes the row from pendingPermRequestType.
     */
    private void requestRingtoneStorage(int request_code, int adapter_position) {

        pendingPermRequest = request_code;
        pendingPermRequestType = adapter_position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user sees an explanation and
            // the real request is made only on OK; cancel or back clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request code is used, so the answer lands in
                                        // the matching onRequestPermissionsResult case.
                                        ActivityCompat.requestPermissions(Radio68802.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                        break;
                                    // Any button other than OK counts as a refusal and clears the
                                    // pending request.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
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
                        });
                return;
            }
            // No rationale is needed, so the request is made directly and finishes in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request_code);
            return;
        }
        // The permission is already held: the request code maps to the sound type and the sound is
        // set now; any other code does nothing. The pending values are cleared either way.
        switch (request_code) {
            case RINGTONE_PERM_REQUEST:
                setRingtone(adapter_position, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_PERM_REQUEST:
                setRingtone(adapter_position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_PERM_REQUEST:
                setRingtone(adapter_position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermRequest = -1;
        pendingPermRequestType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved list file; the answer comes back as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or PLAYLIST_ERROR. The age limit travels as the
     * MAX_AGE_MILLISECS extra.
     */
    private void requestPlaylistLoad(long max_age_millisecs) {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68802.PlaylistManager.action.LOAD",
                null,
                this,
                Radio68802_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        startService(intent);
    }

    /**
     * Ends a stream lookup and shows its result. The work is posted to the handler so dialog and
     * field changes run there whatever thread delivers the callback. The lookup fields are cleared
     * at once, so a cancel of the progress dialog after this point has nothing to cancel.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {

        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String metadata_shoutcast;
                    // A null result, or the object StreamInfo.empty() returns, compared by
                    // reference, gives only the item title and no stream section.
                    if ((result != null) && (result != StreamInfo.empty())) {
                        String line_sep = System.getProperty("line.separator");

                        // Example: for title "Jazz FM" and song "Live", the title becomes
                        // "Jazz FM", two line separators, then "Live". Listener counts and bitrate
                        // fill the separate stream section.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + line_sep + line_sep + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The status line reads online for a nonzero status, followed by current
                        // and unique listeners, peak, maximum and bitrate, each on its own line.
                        metadata_shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line_sep
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + line_sep
                                + getString(R.string.metadata_peak_listeners, result.peakListeners) + line_sep
                                + getString(R.string.metadata_max_listeners, result.maxListeners) + line_sep
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metadata_shoutcast = "";
                    }
                    trackInfoShoutcast = metadata_shoutcast;
                    // Stream lookups have no artist, album or year, so those sections are blanked
                    // to hide values left from an earlier dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only when it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // Records whether the uri differed from lastBadHtml.
                    Analytics.logDetail(APP_NAME, "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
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
     * Applies a shuffle mode to the activity list, to the service's list, which may be the same
     * object, and to the stored preference, then toasts when text is given. Example: tapping the
     * shuffle indicator while the mode is SEQUENTIAL passes SHUFFLE with the shuffle-on text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String toast_text) {

        if (playlist != null) {
            playlist.shuffleMode = shuffle_mode;
        }

        Playlist service_playlist = null;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        }
        if (service_playlist != null) {
            service_playlist.shuffleMode = shuffle_mode;
        }

        SharedPreferences app_prefs = getPrefs();
        if (app_prefs != null) {
            SharedPreferences.Editor editor = app_prefs.edit();
            if (editor != null) {
                // Stored by name so getShuffleMode can read it back with valueOf; commit writes
                // before returning.
                editor.putString(PREF_SHUFFLE, shuffle_mode.name());
                editor.commit();
            }
        }

        if ((toast_text != null) && (toast_text.length() > 0)) {
            showToast(toast_text);
        }
    }

    /**
     * The service gets the repeat mode through its own setter rather than through its list, then
     * the activity list and the preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String toast_text) {

        if (audioService != null) {
            audioService.setRepeatMode(repeat_mode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat_mode;
        }

        SharedPreferences app_prefs = getPrefs();
        if (app_prefs != null) {
            SharedPreferences.Editor editor = app_prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT, repeat_mode.name());
                editor.commit();
            }
        }

        if ((toast_text != null) && (toast_text.length() > 0)) {
            showToast(toast_text);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers a dismissal by back.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancel_listener
    ) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel_listener)
                .create()
                .show();
    }

    /**
     * Pause shows only when the service is playing and its list is this activity's; otherwise play
     * shows. Example: the service playing another screen's list leaves play visible here. The
     * buttons are looked up on first use.
     */
    private void updatePlayControls(boolean is_playing) {

        boolean show_pause = false;
        if (is_playing && isCurrentPlaylistPlaying()) {
            show_pause = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show_pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show_pause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service and a non-empty file name that exists in the cache
     * directory; names are taken relative to that directory.
     */
    private boolean isCachedFile(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Write-settings step of the ringtone flow: explains the need and on OK opens the system
     * screen for this package. The result returns to onActivityResult under SETTINGS_REQUEST,
     * which continues with the stored code and row.
     */
    private void requestWriteSettings(int request_code, int adapter_position) {
        pendingPermRequest = request_code;
        pendingPermRequestType = adapter_position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri picks this app's entry on that screen.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                                startActivityForResult(intent, SETTINGS_REQUEST);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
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
                });
    }

    // hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist new_playlist) {
        // Leaves the service alone when its current list matches neither the activity's list nor
        // the new one. Otherwise the new list takes over the service's current row and player
        // state before being handed over. Example: a service on an item that the new list holds at
        // index 5 makes index 5 current in the new list.
        if ((audioService != null) && (new_playlist != null)) {
            Playlist songs = audioService.getPlaylist();
            if (songs != null) {
                Playlist.ensureInitialized();
                // The first test uses the playlist field and the second the new list; when the
                // field already holds the new list, as in PlaylistManagerReceiver, both tests use
                // it.
                if (!songs.matches(playlist)) {
                    if (!songs.isSameAs(new_playlist)) {
                        return;
                    }
                }
                int currentIndex = songs.getCurrentIndex();
                // The service's own index is kept only when it points at the item the service
                // reports as current; otherwise that item is searched in the new list, first as an
                // item and then by uri.
                if ((currentIndex == -1) || !AudioItem.areSame(songs.getItem(currentIndex), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        currentIndex = new_playlist.indexOf(audioItem);
                        if (currentIndex == -1) {
                            currentIndex = new_playlist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index of -1 or out of range leaves the new list's own current row unchanged.
                if (new_playlist.isValidIndex(currentIndex)) {
                    new_playlist.setCurrentIndex(currentIndex);
                }
                new_playlist.playerState = audioService.getState();
            }
            // A service with no list at all simply receives the new one.
            audioService.setPlaylist(new_playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * Makes the toast once and reuses it; null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Tints the play, pause and stop icons and the title and time texts. A colour of -1 asks for
     * the toolbar theme's primary colour; as an int, -1 is also opaque white, so a white
     * foreground takes the theme path too. Without a toolbar theme attribute, primaryColor keeps
     * its previous value.
     */
    private void applyToolbarColor(int color) {

        if (color == -1) {
            int theme_res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme_res != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme_res));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // accentColor falls back to primaryColor when there is no toolbar theme.
        accentColor = primaryColor;
        int theme_res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme_res != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme_res), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the row holds an item, the
     * item is not a live stream and, for the ringtone type, the device has a phone; each failure
     * shows its own long toast. On success SetRingtoneService receives the item, the list folder
     * and the sound type.
     */
    private void setRingtone(int adapter_position, int ringtone_type) {

        if (hasExternalStorage()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(adapter_position)) {
                    item = playlist.getItem(adapter_position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneName(ringtone_type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && (ringtone_type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneName(ringtone_type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up once and keeps it; a missing view makes this do nothing.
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
     * Plays the row at the given position: marks it current in the activity list, hands the list
     * to the service and sends the play intent with the row index. If the service is not bound
     * yet, the same intent is used to bind and the UI syncs on connection; otherwise the UI syncs
     * now.
     */
    public void playTrack(int adapter_position) {
        if (playlist != null) {
            playlist.setCurrentIndex(adapter_position);
        }

        // The item is taken from the adapter; with no item or no service nothing is sent, though
        // the activity list's current row has already moved.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem song = (adapter != null) ? adapter.getItem(adapter_position) : null;
        if ((song != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, adapter_position);
            startService(intent);

            // Clearing the cached title view makes syncPlaybackUi fetch and show the new now
            // playing text.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text still reaches the saved
     * state.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneName(int which_name) {
        int name_id;
        switch (which_name) {
            case RingtoneManager.TYPE_RINGTONE:
                name_id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name_id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                name_id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(which_name));
        }
        return getString(name_id);
    }

    /**
     * Gives the app name in lower case plus _event, which here is radio_event.
     */
    private static String buildEventName() {
        return APP_NAME.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the four track resource arrays and save
     * it afterwards. The manager first receives a playlist built with only this list's id, modes
     * and owner class. The refresh progress then shows until PLAYLIST_EXPANDED or an expansion
     * error arrives.
     */
    private void requestExpandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68802.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio68802_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        // Repeat starts OFF on the new list; PlaylistManagerReceiver copies the activity's repeat
        // mode back on when the result arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio68802_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68802_track_files);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68802_track_titles);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68802_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68802_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the list to the adapter, making the adapter on first use, scrolls back to the saved
     * row, and then handles any autoplay request once both the list and the service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68802));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean is_same_list = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped, or it is paused on a
                // different playlist. The request is cleared either way, so it cannot fire again
                // later.
                if (audioService.isStopped() || (audioService.isPaused() && !is_same_list)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without either autoplay request there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean is_same_list = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !is_same_list)) {
                    // autoPlayPending plays the first row under the same conditions as an explicit
                    // row.
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Every shared audio setting goes through this one private preferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_PREFS, MODE_PRIVATE);
    }

    /**
     * A saved preference wins, then the activity list's mode, then the service's, then SEQUENTIAL.
     * A stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle_mode = null;
        SharedPreferences app_prefs = getPrefs();
        String saved_mode = (app_prefs != null) ? app_prefs.getString(PREF_SHUFFLE, null) : null;
        if (saved_mode != null) {
            shuffle_mode = Playlist.ShuffleMode.valueOf(saved_mode);
        }

        if (shuffle_mode == null) {
            if (playlist != null) {
                shuffle_mode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle_mode = audioService.getShuffleMode();
            } else {
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle_mode;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none is saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when no row is fully visible and the layout manager
     * gives -1, plus the list's player state and current row, all in the activity's own
     * preferences.
     */
    private void saveListState() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(KEY_LIST_INDEX, index);
                    if (playlist != null) {
                        edit.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service's list describes the same stations as this activity's list; most UI
     * updates depend on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 no special grant is needed, so the answer there is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhone() {
        TelephonyManager phone_manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (phone_manager == null) || (phone_manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs external storage mounted for reading and writing.
     */
    private static boolean hasExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item into its progress view when the menu exists; otherwise keeps the
     * request in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Pulls the title, elapsed time and button state from the service, but only while the service
     * plays this activity's list. The title is written only when the title view is not cached yet,
     * and the progress poll starts only while playing.
     */
    private void syncPlaybackUi() {
        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressRunner, REFRESH_INTERVAL);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Hands the current list to the playlist manager and asks it to write the list file;
     * PLAYLIST_SAVED reports completion.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68802.PlaylistManager.action.SAVE",
                null,
                this,
                Radio68802_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Radio68802_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Plays the tapped row; negative positions, such as a row no longer in the adapter, are
     * ignored.
     */
    @Override
    public void onItemClick(int view_position) {

        if (view_position < 0) {
            return;
        }

        playTrack(view_position);
        buildEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(APP_NAME, "Play", "Radio68802");
    }

    /**
     * Builds a row's context menu: each entry's group id names the action and its item id is the
     * row position. Nothing is added for an invalid position, and a row without an item gets the
     * generic header and no track info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int adapter_position) {

        if ((playlist != null) && playlist.isValidIndex(adapter_position)) {
            AudioItem item = playlist.getItem(adapter_position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, adapter_position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, the same check that setRingtone makes.
            if (ringtoneAllowed && hasPhone()) {
                contextMenu.add(RINGTONE_PERM_REQUEST, adapter_position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(NOTIFICATION_PERM_REQUEST, adapter_position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(ALARM_PERM_REQUEST, adapter_position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(CONTEXT_MENU_SHARE, adapter_position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68802_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a granted access resumes a waiting ringtone
     * request at the storage step; no access drops the request.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        if (request == SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ((pendingPermRequest != -1) && (pendingPermRequestType != -1)) {
                    requestRingtoneStorage(pendingPermRequest, pendingPermRequestType);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermRequestType = -1;
            }
        }

        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }
        int id = v.getId();
        switch (id) {
            case R.id.play:
                // Play hands the list to the service and resumes the list's current row, or row 0
                // without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = RADIO_PLAYER_TYPE;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);

                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent(APP_NAME, "Play", "Radio68802");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Previous and next go to the service when it plays this list; otherwise they only
            // move the activity list's current row and redraw.
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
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
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            case R.id.indicator_shuffle:
                // The toggle starts from getShuffleMode, so the stored preference decides which
                // way it flips.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a list it
                // counts as OFF.
                Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
                break;
        }
    }

    /**
     * Dispatches a chosen context menu entry by group id; unknown groups and the -1 item id go to
     * the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // Context menu entries carry the adapter position as their item id and the action as their
        // group id, as set in onCreateItemContextMenu.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int group_id = menuItem.getGroupId();
        // Track info only stores the item and shows the progress dialog; onPrepareDialog then
        // starts the lookup.
        if (group_id == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingItem = item;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return true;
        }

        switch (group_id) {
            // Ringtone, notification and alarm entries check write-settings access first; without
            // it the settings round trip runs before the storage step.
            case RINGTONE_PERM_REQUEST:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneStorage(RINGTONE_PERM_REQUEST, position);
                    } else {
                        requestWriteSettings(RINGTONE_PERM_REQUEST, position);
                    }
                }
                break;
            case NOTIFICATION_PERM_REQUEST:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneStorage(NOTIFICATION_PERM_REQUEST, position);
                    } else {
                        requestWriteSettings(NOTIFICATION_PERM_REQUEST, position);
                    }
                }
                break;
            case ALARM_PERM_REQUEST:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtoneStorage(ALARM_PERM_REQUEST, position);
                    } else {
                        requestWriteSettings(ALARM_PERM_REQUEST, position);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String msg = formatNowPlaying(item);
                            // formatNowPlaying gives empty text for an item with neither title nor
                            // uri; the station name is used then.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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
            // Downloads the item into the cache and lets the cache service start playback
            // afterwards through a pending intent for AudioService carrying the row index, the
            // playlist id, the manager prefix and a pending load intent for the list file. Only
            // downloadable, non-live items qualify.
            case CONTEXT_MENU_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes, so the
                        // two built here do not replace each other.
                        int request_code = RequestCodes.next();
                        Playlist playlistToPlay = playlist;
                        String title = item.title;

                        Intent playService = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY",
                                null, this, AudioService.class);
                        playService.putExtra(EXTRA_TRACK_INDEX, position);
                        playService.putExtra(EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);
                        if (playlistToPlay != null) {
                            playService.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        playService.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", Radio68802_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            playService.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio68802_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playService.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplay_intent = PendingIntent.getService(this, request_code, playService, 0);
                        if (autoplay_intent != null) {
                            // With a bound cache service the download starts directly; otherwise
                            // an intent starts the service with the same uri and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoplay_intent);
                            } else {
                                Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra(EXTRA_FROM_URI, item.uri);
                                downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", autoplay_intent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent(APP_NAME, "Play", "Radio68802");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download without playback, sent to the bound service when there is one, else
            // by intent.
            case CONTEXT_MENU_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.startDownload(item.uri);
                        }
                    }
                }
                break;
            // Stopping a download needs the bound cache service; without it nothing happens.
            case CONTEXT_MENU_CACHE_STOP:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_NOW:
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(APP_NAME, "Play", "Radio68802");
                break;
            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only on the row that is current in the service's list.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_MENU_CACHE_PRIORITY:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // When the chosen row is the track now playing, playback is cleared before its
                    // cache progress is set to 0. Otherwise only the progress changes, and only
                    // with a bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // The list is redrawn only when a progress was actually set.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service or, when unbound, by a DELETE
            // intent.
            case CONTEXT_MENU_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.delete(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved dialog and menu state,
     * and then gets the playlist either straight from resources or through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68802_activity_title);

        // The control bar is a ViewStub that gets the radio controls layout before it inflates.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID, so the inflated controls keep the id given in their own
            // layout.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons exist only after the stub inflates, so they are looked up afterwards.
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

        // Fills the station index when it is still unset.
        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        boolean track_info_pending;
        // A showing dialog or a pending lookup from the earlier instance marks track info as
        // pending, which makes the later load request pass an age limit of 0.
        if (savedInstanceState != null) {
            track_info_pending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = track_info_pending;
            lastBadHtml = savedInstanceState.getString(KEY_REQUEST_BAD_7HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                track_info_pending = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // The restored status text goes straight into the title view.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            track_info_pending = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation such as a rotation does
        // not play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When no earlier instance left a load or expansion running, the list is requested or
        // built now; otherwise its result arrives later as a broadcast.
        if (!Radio68802_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68802_track_types, R.array.Radio68802_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // one day, or no caching while track info is being shown
                requestPlaylistLoad(!showingTrackInfo && !track_info_pending ? 86400000L : 0L);
            } else {
                // A list that is not expandable is built straight from the four resource arrays
                // and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_KEY;
                builder = builder.fromResources(
                        this,
                        R.array.Radio68802_track_files,
                        R.array.Radio68802_track_titles,
                        R.array.Radio68802_track_descriptions,
                        R.array.Radio68802_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start during a running manager job the expandable flag is recomputed;
            // after recreation it came from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68802_track_types, R.array.Radio68802_track_files);
            }

            // A running expansion shows the refresh progress, deferred until the menu exists when
            // needed.
            if (Radio68802_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the toolbar theme colours until onToolbarSwatchReady supplies others.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs; their contents are set in onPrepareDialog before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // OK and cancel both clear showingTrackInfo, so state saved
                                // afterwards no longer asks for the dialog.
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
            case TRACK_INFO_PROGRESS_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next show builds a new one; with no task nothing happens.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps the share action when allowed and keeps the refresh item only when needRefreshAction
     * is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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
            // A refresh requested before the menu existed is shown now.
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Loads the content ad again after the base class's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here go on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first, then the list is rebuilt from resources.
            case R.id.refresh:
                saveListState();
                requestExpandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(APP_NAME, "Refresh", "Radio68802");
                Analytics.logDetail(APP_NAME, "Refresh", null);
                handled = true;
                break;
            // Repeat menu items need a list; without one they go on to the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // The share text prefers the service's now playing text, skipped when it equals
                // the no_track string, and appends a remote item's uri; without a current service
                // track it uses the activity list's current row; empty text falls back to the
                // station name.
                String shareText = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String meta_info = audioService.getNowPlayingText();
                    if ((meta_info != null) && (meta_info.length() > 0) && !meta_info.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, meta_info);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = formatNowPlaying(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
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

    /**
     * Saves the scroll position and player state whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog it copies the stored fields
     * into the views; for the progress dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider line and text show only for a non-empty value;
                // the same pattern repeats for album, year, stream statistics and description.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // A live stream uses the remote lookup unless its uri equals lastBadHtml, in which
            // case empty stream info is shown without a lookup.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoDownloadListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                // Other items read metadata: assets through a file descriptor, anything else
                // through HtmlInfoTask with the uri.
                pendingItem = item;
                MetadataListener listener = new TrackInfoMetadataListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // The asset path is folder/uri when the list has a non-empty folder; for
                        // example folder music and uri a.mp3 give music/a.mp3.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the task and pending item are cleared
                        // and the progress dialog is removed. The track info dialog then shows
                        // the item's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                }
                HtmlInfoTask task = new HtmlInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after a restore without one, the progress dialog
            // is removed with a toast, and the case is recorded in analytics.
            if (handler != null) {
                handler.post(new TrackInfoFailedRunnable(this));
            }
            Analytics.logDetail(APP_NAME, "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage step. The row comes from pendingPermRequestType, stored before the
     * request; a grant sets the matching sound type, a refusal or an empty result does nothing,
     * and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grant_results) {
        switch (request_code) {
            case RINGTONE_PERM_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if ((grant_results.length > 0)
                        && (grant_results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERM_REQUEST:
                if ((grant_results.length > 0)
                        && (grant_results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERM_REQUEST:
                if ((grant_results.length > 0)
                        && (grant_results[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(request_code, permissions, grant_results);
                break;
        }
        pendingPermRequest = -1;
        pendingPermRequestType = -1;
    }

    /**
     * On return from stopped with an expandable list, an EXPANDED status rebuilds the list from
     * resources, a SAVED status reloads the file with the one-day limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio68802_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the lookup and dialog state for onCreate. The scroll offset is written only while the
     * dialog shows, and onCreate reads 0 when it is absent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_REQUEST_BAD_7HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_PROGRESS_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service unless a bind is already outstanding, registers the three local
     * receivers and syncs the UI. Each receiver is made only when its field is null, matching
     * onStop, which unregisters it and sets the field back to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent carries the START action and the radio player type; BIND_AUTO_CREATE
            // creates the service when it is not running.
            Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, RADIO_PLAYER_TYPE);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops the cache
     * pass, unbinds, unregisters the receivers and halts the blink and the progress poll.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio68802_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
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

        // Cached views are dropped, so the next start looks them up again and rewrites the title.
        trackTitleView = null;
        seekBar = null;

        // The blink and the progress polling start again when the service connects on the next
        // onStart.
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressRunner);
        }

        // Also drops any deferred refresh progress request.
        hideRefreshAction();
    }

    /**
     * Receives toolbar colours: a background other than -1 colours the control bar, and the
     * foreground tints the controls through applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int background_color, int foreground_color) {
        if (background_color != -1) {
            toolbarColor = background_color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foreground_color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (RINGTONE_SET.equals(action)) {

            } else if (RINGTONE_ERROR.equals(action)) {

            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the activity's list,
     * keeps the activity's repeat and shuffle modes and takes over the service's current row
     * through syncServicePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED.equals(action)) {

                // wasService is true when the service exists and holds either no list or one
                // describing the same stations as the old activity list; such a service is handed
                // the new list afterwards.
                boolean wasService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    wasService = false;
                }

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist new_playlist = Radio68802_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {

                    playlist = new_playlist;
                    // A loaded list keeps the current repeat and shuffle modes, whatever was saved
                    // in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is written back to its file at once; an expanded one is saved
                    // by the manager, as the expand intent asks.
                    savePlaylistToFile();

                    if (wasService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    // A service paused on this list restarts the blink, as on service connection.
                    syncPlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {

                // No usable file, so the list is built again from the resource arrays.
                requestExpandPlaylist();

            } else if (PLAYLIST_EXPANDED.equals(action)) {

                boolean wasService = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    wasService = false;
                }

                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist new_playlist = Radio68802_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {

                    playlist = new_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();

                    if (wasService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }

                hideRefreshAction();

            } else if (PLAYLIST_SAVED.equals(action)) {

            } else if (PLAYLIST_ERROR.equals(action)) {

                String statusCodeString = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (statusCodeString != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // hides the refresh progress.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusCodeString);
                    switch (statusCode) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the controls; every broadcast is ignored while the
     * service plays a list other than this activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must name a PlaybackState constant for valueOf to accept it.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows pause at once, resets the progress to 0:00 and shows the
                    // service's title.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if ((blinkRunner != null) && (currentTimeView != null)) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the progress, shows play and blanks the title unless it
                    // already reads the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if ((blinkRunner != null) && (currentTimeView != null)) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing syncs from the service again, which also restarts the progress poll.
                    case Playing:
                        syncPlaybackUi();
                        updatePlayControls(true);
                        if ((blinkRunner != null) && (currentTimeView != null)) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the row indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // The position extra defaults to 0 when absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped, any other text becomes
                // blank when the title does not already read no_track.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTitleText(title);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {

            } else if (BROADCAST_ERROR.equals(action)) {

                // An error message replaces the title text.
                String errorMsg = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTitleText(errorMsg);
                }
            }
        }
    }

    // brings the cache state of each playlist item in line with the player and the cache settings
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose list and services are read; it must be set before the task runs, as
         * doInBackground reads it without a null check.
         */
        Radio68802 activity;

        /**
         * Returns, as a Boolean, whether any cache entry changed. With a list and a bound cache
         * service it walks the rows until cancelled; without the audio service only the file flags
         * are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean updated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean keep_downloads = CachePrefs.isCacheEnabled();
                boolean auto_download = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean is_current_playlist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audio_item = is_current_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, playlist_size = activity.playlist.size(); (i < playlist_size) && !isCancelled(); ++i) {

                        AudioItem song = activity.playlist.getItem(i);
                        if (song == null) continue;
                        String uri = song.uri;
                        boolean is_current_track = song.isSameAs(audio_item);

                        // For items known to the cache: a cached entry whose file is gone, or any
                        // cached entry while keeping downloads is off, is marked missing; a
                        // DOWNLOADED entry not marked cached is marked present when its file
                        // exists and downloads are kept, and reset to NONE otherwise.
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem info = activity.audioCacheService.getItem(uri);

                            if (info.cached) {
                                if (!(keep_downloads && activity.isCachedFile(info.fileName))) {
                                    activity.audioCacheService.setFileExists(uri, false);
                                    updated = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keep_downloads && activity.isCachedFile(info.fileName)) {
                                    activity.audioCacheService.setFileExists(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState state = info.state;
                            // Queued items start downloading when auto-download is on; a PLAYING
                            // or STREAMING entry that is not the service's current track becomes
                            // STOPPED.
                            if (auto_download && (state == CacheItem.CacheState.QUEUED)) {
                                if (song.isDownloadable() && !song.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(song.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!is_current_playlist || !is_current_track)) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current track's cache state follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and no change while neither.
                        if (is_current_playlist && is_current_track) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without the audio service only the file flags are reconciled, by the same
                    // rules as above.
                    for (int i = 0, playlist_size = activity.playlist.size(); (i < playlist_size) && !isCancelled(); ++i) {
                        AudioItem song = activity.playlist.getItem(i);
                        if (song == null) continue;
                        String uri = song.uri;
                        if (activity.audioCacheService.isCached(uri)) {
                            CacheItem info = activity.audioCacheService.getItem(uri);
                            if (info.cached) {
                                if (keep_downloads && activity.isCachedFile(info.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setFileExists(uri, false);
                            } else {
                                if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keep_downloads && activity.isCachedFile(info.fileName)) {
                                    activity.audioCacheService.setFileExists(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Receives a remote stream lookup's outcome for one item and hands it to the activity.
	 */
	static final class TrackInfoDownloadListener implements RemoteTrackInfoTask.Callback
	{
		final Radio68802 radio;
		private final AudioItem item;
		TrackInfoDownloadListener(Radio68802 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onStreamInfo(StreamInfo data)
		{
			// showTrackInfo posts the dialog work to the activity's handler.
			radio.showTrackInfo(item, data);
		}
	
		/**
		 * The stored message is what isNewHtml later compares with item uris.
		 */
		@Override
		public final void onError(String errorMesg, int errorType)
		{
			// Only error types -1 and -3 keep the stream's uri in lastBadHtml; all other errors are
			// ignored.
			if (errorType == -1 || errorType == -3)
			{
				radio.lastBadHtml = errorMesg;
			}
		}
	}

	/**
	 * Posted when an asset cannot be opened; shows the info dialog with the item's own title and
	 * description and blank metadata sections.
	 */
	static final class TrackInfoErrorRunnable implements Runnable
	{
		final Radio68802 radio;
		private final AudioItem item;
		TrackInfoErrorRunnable(Radio68802 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void run()
		{
			radio.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
			radio.resetTrackInfo();
			radio.prepareTrackInfo();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.showingTrackInfo = true;
			radio.showDialog(TRACK_INFO_DIALOG);
			Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");            	
		}
	}

	/**
	 * Receives metadata from an asset or HTML lookup and shows the info dialog with it.
	 */
	static final class TrackInfoMetadataListener implements MetadataListener
	{
		final Radio68802 radio;
		private final AudioItem item;
		TrackInfoMetadataListener(Radio68802 radio, AudioItem item)
		{
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onMetadata(TrackMetadata meta)
		{
			// The finished lookup is dropped first. Null metadata blanks artist, album and year so
			// nothing from an earlier track remains.
			radio.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
			radio.resetTrackInfo();
			radio.trackInfoTitle = item.title;
			if (meta != null)
			{
				radio.trackInfoArtist = meta.artist;
				radio.trackInfoAlbum= meta.album;
				radio.trackInfoYear = meta.year;
			}
			else
			{
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum= "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.showingTrackInfo = true;
			// The fields are filled before dialog 2 is prepared and shown.
			radio.prepareTrackInfo();
			radio.showDialog(TRACK_INFO_DIALOG);
			Analytics.logDetail("Radio", "Show Track Info", "MediaMetadata");
		}
	}
}
