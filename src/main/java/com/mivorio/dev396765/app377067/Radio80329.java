/*
 * Shows a radio playlist as a list with play, pause and stop controls and drives playback through
 * a bound AudioService, while cache work goes to an AudioCacheService instance when one is held or
 * to intents otherwise. An expandable playlist is loaded or expanded by
 * Radio80329_PlaylistManager, which answers with local broadcasts and hands the result over
 * through a static slot; any other playlist is built at once from string-array resources. onStart
 * binds the player service and registers three local receivers, and onStop undoes both, so UI
 * updates only arrive while the activity is started. Player broadcasts update the title, seek bar,
 * time text and play/pause buttons, but only while the service holds this activity's playlist.
 * Context-menu choices are dispatched by group id, with the playlist index carried in the item id.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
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

public class Radio80329 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Ids of the two managed dialogs. GETTING_TRACK is the progress dialog, and preparing it
     * starts the info lookup. TRACK_INFO shows the lookup's result and is filled from the
     * trackInfo fields each time it is prepared.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK = 3;

    /**
     * Context-menu group ids, which onContextItemSelected switches on while the item id carries
     * the playlist index. The first three also serve as runtime-permission request codes, so
     * onRequestPermissionsResult maps groups 1, 2 and 3 back to sound types 1, 2 and 4.
     */
    private static final int CTXM_CATEGORY_RINGTONE = 1;
    private static final int CTXM_CATEGORY_NOTIFICATION = 2;
    private static final int CTXM_CATEGORY_ALARM = 3;
    private static final int CTXM_CATEGORY_SHARE = 4;
    private static final int CTXM_CATEGORY_INFO = 6;
    private static final int CTXM_CATEGORY_DOWNLOAD_AND_PLAY = 11;
    private static final int CTXM_CATEGORY_DOWNLOAD = 12;
    private static final int CTXM_CATEGORY_CANCEL_DOWNLOAD = 13;
    private static final int CTXM_CATEGORY_PLAY = 14;
    private static final int CTXM_CATEGORY_PLAY_ALT = 15;
    private static final int CTXM_CATEGORY_PAUSE = 16;
    private static final int CTXM_CATEGORY_STOP = 17;
    private static final int CTXM_CATEGORY_DELETE_FILE = 18;
    private static final int CTXM_CATEGORY_DELETE = 19;

    /**
     * File names passed on by this activity. The playlist name goes to every manager load, save
     * and expand intent. The two cache names go to the cache service on connect: the cache file is
     * set first, and then the info file is merged into it.
     */
    private static final String AUDIO_FILENAME = "Radio80329_playlist.json";
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    private static final String AUDIO_CACHE_INFO_FILENAME = "Radio80329_cache.dat";
    /**
     * Bundle keys written by onSaveInstanceState. onCreate reads the same values back with literal
     * strings, and the pending-lookup item uses a literal key in both places, so renaming a key
     * means changing both methods.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Path given to both the playlist built from resources and the shell handed to the manager
     * before an expansion, so both kinds of playlist carry the same path.
     */
    private static final String DEFAULT_PLAYLIST = "Radio80329/radio_playlist_26";

    private static boolean firstRunFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity and keeps its state
     * across recreation; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarSwatchColor;

    /**
     * The playlist this screen shows. PlaylistManagerReceiver replaces it whenever a load or
     * expansion arrives. onServiceConnected can also swap in the service's own instance when the
     * two are the same list, so that both sides then share one object.
     */
    private Playlist playlist;
    private LoadTask cacheStateTask;
    /**
     * Last text given to setTrackTitle. It is saved with the instance state so the title survives
     * recreation, and the Stopped and now-playing handlers compare it with the no_track string.
     */
    private String statusText;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills its
     * children, and onSaveInstanceState reads the scroll offset from its scroll view.
     */
    private View trackInfoView;
    /**
     * Contents of the info dialog. showTrackInfo fills them and sets artist, album and year to
     * empty strings; onSaveInstanceState and onCreate carry them across recreation, and
     * onPrepareDialog reads them. An empty or null value hides that section of the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set by the info menu choice and cleared when a
     * result arrives or the wait is cancelled. It is saved with the instance state, so a recreated
     * progress dialog can start the lookup again.
     */
    AudioItem pendingAudioItem;
    /**
     * Running lookup task. Cancelling the progress dialog or destroying the activity cancels it,
     * and the result path clears the reference.
     */
    TrackInfoTask trackInfoLoader;

    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item when the menu keeps one, else null. With null, showRefreshSpinner can only
     * record its request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu existed. onCreateOptionsMenu shows it
     * once the refresh item is found, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set for expandable playlists and restored
     * from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should show content. Its OK and cancel handlers clear it, and
     * onCreate uses it to choose the maximum playlist age.
     */
    boolean showingTrackInfo;
    /**
     * Compared with an item uri by isNewBadHtml. A live stream whose uri equals it gets empty
     * stream info without any lookup. Being volatile, a write from another thread becomes visible
     * to the main thread.
     */
    volatile String mLastBad7Html;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Context-menu group and playlist index of a sound request that is waiting on a permission. -1
     * in both means nothing is pending. Every dialog, result and callback path sets both back to
     * -1 once it is done.
     */
    private int permissionRequestCode;
    private int pendingSoundType;
    /**
     * One reused Toast; see showToast.
     */
    private Toast toast;
    /**
     * Tint colors for the controls, recomputed by applyToolbarColors.
     */
    private int primaryColor;
    private int accentColor;
    /**
     * serviceBound follows the connection callbacks. bindRequested stops onStart and playTrack
     * from binding again while a bind is in flight, and onStop unbinds when either is set and then
     * clears both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Gates on the context-menu entries and on their handling in onContextItemSelected. The
     * constructor turns sharing on and the three sound types off.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;

    /**
     * Decides in onCreateOptionsMenu whether the share item is forced onto the action bar or
     * removed.
     */
    private boolean showShareAction;
    /**
     * Visibility phase of the blinking time text; the blink runnable flips it on each tick.
     */
    private boolean blinkState;
    /**
     * Created with no looper argument during construction, so it posts to the main thread's queue;
     * showTrackInfo and the error runnables use it to reach the UI.
     */
    private final Handler handler = new Handler();
    private int displayRotation;
    /**
     * Index from the AutoPlayTrack launch extra, or -1 for none. Whichever of onServiceConnected
     * and refreshPlaylistAdapter first sees both the playlist and the service uses it and resets
     * it to -1.
     */
    private int autoPlayTrack;
    private AudioCacheService mAudioCacheService;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private ServiceConnection audioServiceConnection;
    /**
     * Index passed to StationNames for the fallback share text; it stays -1 until onCreate takes
     * the default index.
     */
    int mColorIndex;
    private PlayerType streamType;
    private ServiceConnection mAudioCacheServiceConnection;
    private BlinkController blinker;
    /**
     * Self-rescheduling poll that copies the player position into the seek bar and time text once
     * a second.
     */
    private Runnable progressUpdater;
    /**
     * When true and no autoPlayTrack is set, index 0 is started once both the playlist and the
     * service are present. It is cleared together with autoPlayTrack.
     */
    private boolean mAutoPlayPending;

    /**
     * Sets the field defaults and builds the service connections and runnables. They capture this
     * activity, so they are ready before any lifecycle callback binds or posts them.
     */
    public Radio80329() {
        mColorIndex = -1;
        permissionRequestCode = -1;
        pendingSoundType = -1;
        streamType = PlayerType.STREAM;
        toast = null;
        primaryColor = -536870913;
        accentColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneEnabled = false;
        notificationSoundEnabled = false;
        alarmSoundEnabled = false;
        shareEnabled = true;
        showShareAction = true;
        blinkState = false;
        displayRotation = -1;
        autoPlayTrack = -1;
        audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder iBinder)
            {
                // The service comes from the binder's serviceRef field, and the null checks below
                // allow for get() yielding nothing.
                ServiceBinder sb = (ServiceBinder)iBinder;
                audioService = (AudioService)sb.serviceRef.get();
                serviceBound = true;
                // The controls are refreshed before the playlist is reconciled, so buttons and
                // time already match a session that is running when the activity appears.
                updatePlaybackUi();
                // A paused session of this playlist is shown by blinking the elapsed time.
                if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
                // Reconciles the two playlists. An empty service takes this activity's playlist.
                // If the service already holds the same list, the activity adopts the service's
                // instance so both share one current index and state. A different list in the
                // service is left untouched.
                if (playlist != null && audioService != null)
                {
                    Playlist playlist1 = audioService.getPlaylist();
                    if (playlist1 == null || playlist1.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    } else
                    if (playlist.isSameAs(playlist1))
                    {
                        // Adopting the service's object and repointing the adapter lets the rows
                        // mark the track the service is actually on.
                        playlist = playlist1;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist1);
                        }
                    }
                    // An explicit index wins over mAutoPlayPending and clears both. For example,
                    // AutoPlayTrack 2 plays index 2, and index 0 is not started as well.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        mAutoPlayPending = false;
                        return;
                    }
                    if (mAutoPlayPending)
                    {
                        playTrack(0);
                        mAutoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flag is cleared; audioService keeps its last reference, and
                // bindRequested stays as it was.
                serviceBound = false;
            }
        };
        mAudioCacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName cn, IBinder binder) {
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                mAudioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
                cacheServiceBound = true;
                // The cache file is set before the info file is merged, so the merge goes into the
                // file just named.
                mAudioCacheService.setCacheFile(AUDIO_CACHE_FILENAME);
                mAudioCacheService.mergeCacheFile(AUDIO_CACHE_INFO_FILENAME);
            }

            @Override
            public final void onServiceDisconnected(ComponentName cn) {
                // Both the flag and the cache-state task reference are dropped with the
                // connection.
                cacheServiceBound = false;
                cacheStateTask = null;
            }
        };
        // Makes the elapsed time blink while playback is paused.
        blinker = new BlinkController(new Runnable() {

            @Override
            public final void run()
            {
                // Each tick flips the time text between VISIBLE (0) and INVISIBLE (4); INVISIBLE
                // keeps its space, so the controls do not shift. Starting from blinkState false,
                // the first tick hides the text and the second shows it again.
                if (currentTimeView != null)
                {
                    TextView textView;
                    int i;
                    if (blinkState)
                    {
                        textView = currentTimeView;
                        i = 0;
                    } else
                    {
                        textView = currentTimeView;
                        i = 4;
                    }
                    textView.setVisibility(i);
                    blinkState = !blinkState;
                }
            }

        });
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                // Each run reads the position again and posts itself after 1000 ms only while the
                // service reports playing, so the poll stops by itself after a pause or stop. A
                // position of -1 shows "0:00".
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int i = audioService.getPosition();
                        if (i != -1)
                        {
                            seekBar.setProgress(i);
                            setTimeText(TimeFormatter.format(i));
                        } else
                        {
                            seekBar.setProgress(i);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            // With a seek bar the next run is posted on it; the branch below uses
                            // the time view instead.
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else
                    {
                        // Without a seek bar only the time text is updated, and the next run goes
                        // on currentTimeView.
                        int i = audioService.getPosition();
                        if (i != -1)
                        {
                            setTimeText(TimeFormatter.format(i));
                        } else
                        {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }

        };
    }

    /**
     * Builds the share text for an item. The parts that are present go in brackets after the
     * title, in the order album, artist, year. Title "T", artist "B", year "1999" and no album
     * give "T (B, 1999)"; with album "A" as well the result is "T (A, B, 1999)". Shareable items
     * get a space and their uri appended. Without a title the uri alone is used, and with neither
     * an empty string is returned.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String stTitle = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String text;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (audioItem.isRemote()) {
                    // text always starts with a title of non-zero length here, so a space always
                    // separates it from the uri.
                    stTitle = (text.length() > 0 ? text + " " : text) + audioItem.uri;
                } else {
                    stTitle = text;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    stTitle = audioItem.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format. An empty result is returned as ""
        // so callers can test its length and fall back to the station name.
        return stTitle.length() > 0 ? getString(R.string.listening_to, new Object[]{stTitle}) : "";
    }

    /**
     * Resumes or starts a sound request behind the storage permission. The request is stored first
     * so a later callback can finish it. Without WRITE_EXTERNAL_STORAGE the method asks for it,
     * showing a rationale first when one is due, and returns. With the grant already held it sets
     * the sound at once and clears the pending request. requestCode is a context-menu group from 1
     * to 3, and it also serves as the permission request code.
     */
    private void ensureStoragePermissionThenSet(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingSoundType = itemIndex;
        // checkSelfPermission returns PERMISSION_GRANTED (0) when granted, so any other value
        // leads to a request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale is due, the confirm dialog explains first. Only its positive button
            // (-1, BUTTON_POSITIVE) goes on to the system prompt; the negative button (-2), any
            // other button and a cancel all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                default:
                                    permissionRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;

                                case -1:
                                    // The stored permissionRequestCode becomes the request code,
                                    // so onRequestPermissionsResult knows which sound type was
                                    // asked for.
                                    ActivityCompat.requestPermissions(Radio80329.this, new String[] {
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                    }, permissionRequestCode);
                                    break;

                                case -2:
                                    permissionRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialoginterface)
                            {
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
                // The pending fields stay set after this return; the permission result callback
                // uses them and then clears them.
                return;
            }
            // No rationale is due, so the system prompt appears straight away with the group as
            // its request code.
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, requestCode);
            return;
        }
        // Ringtone types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
        switch (requestCode) {
            case CTXM_CATEGORY_RINGTONE:
                setRingtoneOrSound(itemIndex, 1);
                break;
            case CTXM_CATEGORY_NOTIFICATION:
                setRingtoneOrSound(itemIndex, 2);
                break;
            case CTXM_CATEGORY_ALARM:
                setRingtoneOrSound(itemIndex, 4);
                break;
            default:
                break;
        }
        // Cleared after the direct path, so a later onActivityResult cannot replay the same
        // request.
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing l as
     * MAX_AGE_MILLISECS. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver expand instead. onCreate passes 86400000 (24
     * hours) normally and 0 when the info dialog was showing or its lookup pending; onRestart
     * passes 86400000.
     */
    private void loadPlaylist(long l) {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.action.LOAD", null,
                this, Radio80329_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        startService(intent);
    }

    /**
     * Called by the lookup listeners with the item and its stream info. The lookup state is
     * cleared at once, and all dialog work is posted to handler, so it runs on the main thread
     * from whichever thread calls in.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoLoader = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK);
                    // A null result, or one that is the same object as StreamInfo.empty(), leaves
                    // the stream section blank and the title plain.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title, the dialog title becomes the item title, two line
                        // separators and then the song, so "Station" and "Song" appear with a
                        // blank line between them.
                        if (streamInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines joined by the platform separator: online or offline (a
                        // non-zero status counts as online), current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(lineSeparator)
                                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners))).append(lineSeparator)
                                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners))).append(lineSeparator)
                                .append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
                    } else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh dialog starts scrolled to the top, and showingTrackInfo lets
                    // onPrepareDialog fill the views.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The logged detail depends on whether isNewBadHtml holds for the item's uri.
                    Analytics.logDetail("Radio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }

            });
        }
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, which may be separate
     * objects, so both orders stay the same. It then stores the enum name under PLAYLIST_MODE with
     * a synchronous commit. The message is toasted only when non-empty, so the menu items pass
     * null to stay quiet.
     */
    private void applyPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat counterpart of applyPlaylistMode. The service gets the mode through setRepeatMode
     * rather than through its playlist, and the mode is stored under REPEAT_MODE.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument: -1 for
     * the positive OK button and -2 for the negative cancel button. A back press or outside tap
     * reaches the cancel listener instead.
     */
    private void showConfirmDialog(String s,
            DialogInterface.OnClickListener onclicklistener,
            DialogInterface.OnCancelListener oncancellistener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when flag is true and the service holds
     * this activity's playlist. The buttons are looked up
     * lazily because they live in the inflated controls stub.
     */
    private void updatePlayPauseButtons(boolean flag) {
        // Pause is shown only when flag is true and the service holds this playlist; in every
        // other case play is shown. The two buttons never show together.
        boolean flag_1 = false;
        if (flag && isPlaylistActive()) {
            flag_1 = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (flag_1) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (flag_1) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a cache service is held, the name is non-empty, and a file of that name
     * exists in the service's cache directory. A null or empty name returns false before the file
     * system is touched.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return mAudioCacheService != null && fileName != null && fileName.length() > 0
                && new File(mAudioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Drops the running lookup, as its result has arrived.
     */
    void resetTrackInfo() {
        trackInfoLoader = null;
        pendingAudioItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True for any non-null uri that differs from mLastBad7Html, so with that field null every
     * non-null uri counts as new. A null uri returns false.
     */
    private boolean isNewBadHtml(String s) {
        return s != null && !s.equals(mLastBad7Html);
    }

    /**
     * Stores the pending request and explains it in a confirm dialog. Its positive button opens
     * the system screen for managing this package's write-settings access, and the result returns
     * to onActivityResult under request code 50; any other choice drops the request.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingSoundType = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        default:
                            permissionRequestCode = -1;
                            pendingSoundType = -1;
                            break;

                        case -1:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                            startActivityForResult(intent, 50);
                            break;

                        case -2:
                            permissionRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        permissionRequestCode = -1;
                        pendingSoundType = -1;
                    }
                }

        );
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service's current
     * track. The hand-over goes ahead when the service holds no playlist, or when its playlist
     * matches this activity's playlist or is the same as the new one; for any other list the
     * method returns and the service is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.ensureInitialized();
                if (!currentPlaylist.matches((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                }
                // The service playlist's index is trusted only when its item is the one the
                // service is playing. Otherwise the playing item is searched for in the new list,
                // first as an item and then by uri; for example, if indexOf gives -1 and
                // indexOfUri finds the uri at 4, index 4 becomes current.
                int currentPlayerTrack = currentPlaylist.getCurrentIndex();
                if (currentPlayerTrack == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentPlayerTrack), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        currentPlayerTrack = newPlaylist.indexOf(audioItem);
                        if (currentPlayerTrack == -1) {
                            currentPlayerTrack = newPlaylist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        currentPlayerTrack = -1;
                    }
                }
                // An index of -1, or one outside the new list, leaves the new list's own current
                // index in place.
                if (newPlaylist.isValidIndex(currentPlayerTrack)) {
                    newPlaylist.setCurrentIndex(currentPlayerTrack);
                }
                // The service's playback state is copied into the new list before the service
                // takes it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queueing behind
     * it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Made once with empty text and the short duration; later calls only change the text
            // and show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Takes a primary color, or -1 to read one from the toolbar theme, and tints the play, pause
     * and stop icons and the title and time text with it. With -1 and no toolbar theme, the
     * previous primaryColor is kept. accentColor starts equal to the primary and becomes the
     * theme's secondary color when a toolbar theme exists.
     */
    private void applyToolbarColors(int i)
    {
        if (i == -1)
        {
            int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (j != 0)
            {
                i = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, j));
                primaryColor = i;
            }
        } else
        {
            primaryColor = i;
        }
        int k = primaryColor;
        accentColor = k;
        int l = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (l != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, l), k);
        }
        ImageView imageview = (ImageView)findViewById(R.id.play);
        if (imageview != null)
        {
            // SRC_IN keeps each icon's shape and paints it fully in the primary color.
            imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView)findViewById(R.id.pause);
        if (imageview != null)
        {
            imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textview = (TextView)findViewById(R.id.track_title);
        if (textview != null)
        {
            textview.setTextColor(primaryColor);
        }
        TextView textview1 = (TextView)findViewById(R.id.time_current);
        if (textview1 != null)
        {
            textview1.setTextColor(primaryColor);
        }
        imageview = (ImageView)findViewById(R.id.stop);
        if (imageview != null)
        {
            imageview.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands an item to SetRingtoneService to become the ringtone, notification sound or alarm
     * sound; sound_type is 1, 2 or 4, as in getSoundTypeName. It refuses when external storage is
     * not mounted, for live streams, and for ringtones on devices without telephony.
     */
    private void setRingtoneOrSound(int id, int sound_type) {
        AudioItem audioItem = null;
        // External storage is checked first, so an unmounted card is reported even for a stream or
        // an invalid index.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getSoundTypeName(sound_type) }), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            if (playlist.isValidIndex(id)) {
                audioItem = playlist.getItem(id);
            }
            if (audioItem != null) {
                // A live stream cannot become a sound, and the toast names the sound type that was
                // requested.
                boolean isShoutCast = audioItem.type.isLiveStream();
                if (isShoutCast) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getSoundTypeName(sound_type) }), Toast.LENGTH_LONG).show();
                } else {
                    boolean setRingtone = true;
                    // Only ringtones need telephony; notification and alarm sounds go ahead on a
                    // device without a phone.
                    if (!hasTelephony() && sound_type == 1) {
                        setRingtone = false;
                    }
                    if (!setRingtone) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the playlist folder and the numeric sound
                        // type.
                        intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", sound_type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily. Before the controls exist the text is simply dropped, which
     * onStart and the broadcasts make up for later.
     */
    private void setTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Makes index id current, hands this playlist to the service and starts the service's play
     * action with TRACK_INDEX set to id. The item is taken from the adapter, so before an adapter
     * exists nothing is sent. When the service is not bound yet, the same intent is used to bind
     * it; otherwise the controls are refreshed at once.
     */
    private void playTrack(int id) {
        if (playlist != null) {
            playlist.setCurrentIndex(id);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(id) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", id);
            startService(intent);
            // Dropping the title view reference makes updatePlaybackUi read the now-playing text
            // again, because it only sets the title when that reference is null.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is absent, so saved state and later comparisons
     * always see the latest title.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Valid sound types are 1, 2 and 4; any other value throws IllegalArgumentException, so
     * callers must pass sound types rather than the context-menu groups, where the alarm group is
     * 3.
     */
    private String getSoundTypeName(int i) {
        switch (i) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + String.valueOf(i));
    }

    /**
     * Returns "radio_event", since "Radio" lower-cased is "radio".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts a playlist shell (path, modes and owner, with repeat OFF) into the manager's static
     * slot, then asks the manager to expand it from the four track resource arrays and save the
     * result to the playlist file. The refresh spinner shows until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives, and the receiver then brings back the activity's repeat and
     * shuffle modes.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio80329_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = DEFAULT_PLAYLIST;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getCurrentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio80329_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio80329_track_files);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio80329_track_titles);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio80329_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio80329_track_types);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, restores the saved scroll
     * position and then runs any pending auto-play. Playback starts only if the service is
     * stopped, or paused on a different playlist, so reopening the screen over a paused session
     * does not restart it. Once the playlist and service both exist, the pending request is used
     * up either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context, item-click listener and context-menu listener,
            // together with the row layout.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio80329));
        } else
        {
            AudioListAdapter audiolistadapter = (AudioListAdapter)recyclerView.getAdapter();
            if (audiolistadapter != null)
            {
                audiolistadapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameOrCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameOrCurrentTrack))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else
            {
                if (!mAutoPlayPending)
                {
                    return;
                }
                boolean sameOrCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameOrCurrentTrack))
                {
                    playTrack(0);
                }
            }
            mAutoPlayPending = false;
        }
    }

    /**
     * Named preferences, so any component that opens the same name shares the shuffle and repeat
     * settings, unlike getPreferences, which belongs to this activity alone.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode from this playlist first, then from the service, and SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getCurrentPlaylistMode() {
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
     * Reads listIndex from this activity's own preferences; 0 when nothing was saved yet.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the manager returns
     * -1, together with the playlist's player state and current index. It is called on pause and
     * before a refresh, so a reload can scroll back to the same place.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                if (playlist != null) {
                    edit.putString("playerState", playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Needs both the blinker and the time view. After stopping, the text is forced visible, so
     * blinking can never leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True when the service holds a playlist that isSameAs this one. The control updates and every
     * AudioServiceReceiver action depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needs no grant the user can withdraw, so it always
     * counts as allowed.
     */
    private boolean canWriteSettings() {
        return android.os.Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Looks up the seek bar lazily, sets it to 0 and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means the device
     * has no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, the only state accepted here.
     */
    private static boolean isExternalStorageMounted()
    {
        String s = Environment.getExternalStorageState();
        return "mounted".equals(s);
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without an item,
     * startProgressWhenReady records the request so onCreateOptionsMenu can honour it.
     */
    private void showRefreshSpinner()
    {
        boolean flag = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            flag = false;
        }
        startProgressWhenReady = flag;
    }

    /**
     * Also clears startProgressWhenReady, so a menu built later does not start the spinner again.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Brings the title, time, progress poll and play/pause buttons in line with the service, but
     * only while it holds this playlist; otherwise the controls keep what they show. The title is
     * set only when trackTitleView is null, which playTrack and onStop arrange.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaylistActive())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int i = audioService.getPosition();
                setTimeText(i != -1 ? TimeFormatter.format(i) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // The poll is removed before it is posted again, so repeated calls leave a
                    // single pending run instead of stacking several.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist goes into the manager's static slot before the save intent starts, because the
     * manager takes it from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.action.SAVE", null,
                this, Radio80329_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        Radio80329_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int i) {
        // Negative indexes are ignored, so only real rows start playback.
        if (i < 0) {
            return;
        }
        playTrack(i);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio80329");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int id)
    {
        // Offers info for any valid row, then sound and share entries gated by the enabled flags;
        // the ringtone entry also needs telephony. Each entry's item id is the playlist index,
        // which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(id))
        {
            AudioItem audioitem = playlist.getItem(id);
            if (audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(CTXM_CATEGORY_INFO, id, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                contextmenu.add(CTXM_CATEGORY_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                contextmenu.add(CTXM_CATEGORY_NOTIFICATION, id, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                contextmenu.add(CTXM_CATEGORY_ALARM, id, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                contextmenu.add(CTXM_CATEGORY_SHARE, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio80329_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request code 50 is the write-settings screen started by requestSettingsPermission. If
        // access is granted now and a request is still pending, the storage step follows;
        // otherwise the pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingSoundType != -1)
                {
                    ensureStoragePermissionThenSet(permissionRequestCode, pendingSoundType);
                }
            } else
            {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons by view id. Play first hands the playlist to the service and
     * sends the current index, or 0 without a playlist. Pause and stop only send the service's
     * actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int clicked_view_id = view.getId();
            if (clicked_view_id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio80329");
                }
                return;
            }
            if (clicked_view_id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (clicked_view_id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (clicked_view_id == R.id.prev) {
                // Previous and next go through the service only while it holds this playlist;
                // otherwise they just move the list's own current index and redraw the rows.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (clicked_view_id == R.id.next)
            {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                return;
            }
            if (clicked_view_id == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on and toggles back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            if (clicked_view_id == R.id.indicator_repeat) {
                // Each tap advances OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist
                // the cycle starts from OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int i = item.getItemId();
        // An item id of -1 carries no playlist index, so such items go straight to the superclass.
        if (i == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Info only records the item and opens the progress dialog; the lookup itself starts when
        // onPrepareDialog prepares that dialog.
        if (groupId == CTXM_CATEGORY_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(i);
                if (audioItem != null) {
                    pendingAudioItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK);
                }
            }
            return true;
        }
        switch (groupId) {
            // Each sound entry first makes sure settings may be written and then that storage may
            // be written; only then does setRingtoneOrSound run, possibly after one or two user
            // prompts.
            case CTXM_CATEGORY_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(CTXM_CATEGORY_RINGTONE, i);
                    } else {
                        requestSettingsPermission(CTXM_CATEGORY_RINGTONE, i);
                    }
                }
                break;
            case CTXM_CATEGORY_NOTIFICATION:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(CTXM_CATEGORY_NOTIFICATION, i);
                    } else {
                        requestSettingsPermission(CTXM_CATEGORY_NOTIFICATION, i);
                    }
                }
                break;
            case CTXM_CATEGORY_ALARM:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(CTXM_CATEGORY_ALARM, i);
                    } else {
                        requestSettingsPermission(CTXM_CATEGORY_ALARM, i);
                    }
                }
                break;

            case CTXM_CATEGORY_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    int messageRes = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                // An item with neither title nor uri falls back to the station
                                // name for mColorIndex.
                                text = getString(R.string.listening_to, new Object[]{StationNames.getName(this, mColorIndex)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            messageRes = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageRes = R.string.error_no_playlist;
                    }
                    if (intent == null) {
                        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
                    } else {
                        startActivity(intent);
                    }
                }
                break;
            case CTXM_CATEGORY_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    // Builds a play intent for this index and playlist and wraps it in a
                    // PendingIntent that is handed to the download as its autoplay intent. A
                    // second PendingIntent carries the manager's load intent in
                    // PLAYLIST_LOAD_INTENT. Each takes its own request code from
                    // RequestCodes.next(). Live streams and items that are not downloadable get no
                    // action.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio80329_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio80329_PlaylistManager.createLoadIntent(this, AUDIO_FILENAME);
                        playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With a cache service instance the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent to
                            // AudioCacheService with AUTOPLAY true.
                            if (mAudioCacheService != null) {
                                mAudioCacheService.download(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio80329");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CTXM_CATEGORY_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A plain download without autoplay, sent by intent when no service
                        // instance is held.
                        if (mAudioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            mAudioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case CTXM_CATEGORY_CANCEL_DOWNLOAD:
                // Cancelling needs the service instance; with none, the choice has no effect.
                if (playlist != null && mAudioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        mAudioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CTXM_CATEGORY_PLAY:
            case CTXM_CATEGORY_PLAY_ALT:
                playTrack(i);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio80329");
                break;
            case CTXM_CATEGORY_PAUSE:
                // Pause and stop act only when the row is the current index of the service's
                // playlist, so a long press on another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            case CTXM_CATEGORY_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                break;
            case CTXM_CATEGORY_DELETE_FILE:
                // When the row is the one playing, playback stops first; the cache progress for
                // the uri is then set to 0 when a cache service is held. The list redraws only
                // when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setProgress(playlist.getUri(i), 0);
                        }
                        changed = true;
                    } else if (mAudioCacheService != null) {
                        mAudioCacheService.setProgress(playlist.getUri(i), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CTXM_CATEGORY_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        // Deletion goes to the cache service directly when held, or as a DELETE
                        // intent otherwise.
                        if (mAudioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            mAudioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Group ids this screen does not handle go to the superclass.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio80329_activity_title);
        // The controls layout is inflated into the stub before the buttons are looked up. With
        // inflated id View.NO_ID, the inflated view keeps the id from its own layout.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden instead.
            if (viewstub.inflate() == null)
            {
                viewstub.setVisibility(View.GONE);
            }
        }
        // The buttons come from the inflated controls, so these lookups must follow the stub
        // inflation above.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (mColorIndex == -1)
        {
            mColorIndex = StationNames.getDefaultIndex(this);
        }
        // needConfirm becomes true when the info dialog was showing or a lookup was pending;
        // either one makes the playlist load below use a maximum age of 0.
        boolean needConfirm = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            needConfirm = showingTrackInfo;
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            // Restoring the pending item lets the re-shown progress dialog's onPrepareDialog
            // restart the lookup.
            pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null)
            {
                needConfirm = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not start playback
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        mAutoPlayPending = false;
        // While the manager is already loading or expanding, this activity only waits for its
        // broadcast, showing the spinner during an expansion, instead of starting another load.
        if (!Radio80329_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable playlist is loaded from file and, when no usable file exists, expanded
            // by the receiver; any other playlist is built at once from the four resource arrays
            // and bound.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio80329_track_types, R.array.Radio80329_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !needConfirm ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.path = DEFAULT_PLAYLIST;
                Playlist.PlaylistBuilder playlistbuilder2 = playlistbuilder.fromResources(this, R.array.Radio80329_track_files, R.array.Radio80329_track_titles, R.array.Radio80329_track_descriptions, R.array.Radio80329_track_types);
                playlistbuilder2.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistbuilder2.shuffleMode = getCurrentPlaylistMode();
                playlistbuilder2.repeatMode = Playlist.RepeatMode.OFF;
                playlistbuilder2.ownerClassName = getClass().getName();
                playlist = playlistbuilder2.build();
                refreshPlaylistAdapter();
            }
        } else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio80329_track_types, R.array.Radio80329_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio80329_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs; their content is set in onPrepareDialog, which runs every
     * time one is shown, including on restore.
     */
    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog obj;
        switch (i)
        {
        default:
            obj = super.onCreateDialog(i);
            break;

        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // OK and cancel both clear showingTrackInfo, so a recreated activity does not show the
            // dialog again.
            obj = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int j)
                {
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }

            }).create();
            break;

        case DIALOG_GETTING_TRACK:
            ProgressDialog dialog1 = new ProgressDialog(this);
            obj = dialog1;
            dialog1.setMessage(getString(R.string.getting_track_info));
            dialog1.setIndeterminate(true);
            // Cancelling stops the running lookup and clears its state; removeDialog discards the
            // dialog so the next showDialog builds and prepares a fresh one.
            dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    if (trackInfoLoader != null)
                    {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                        pendingAudioItem = null;
                        removeDialog(DIALOG_GETTING_TRACK);
                    }
                }

            }
            );
            break;
        }
        return obj;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share always sits on the action bar.
                menuitem.setShowAsAction(2);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while needed, and a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshSpinner();
            }
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the lookup keeps it from posting into a destroyed activity.
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        Intent intent;
        boolean itemHandled = false;
        switch (menuItem.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio80329");
                Analytics.logDetail("Radio", "Refresh", null);
                itemHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // Without a current track in the service, the list's current item provides the
                // text. Otherwise the service's now-playing text is used unless it is empty or the
                // no_track string, and a remote item's uri is appended after a space. Empty text
                // in any case falls back to the station name.
                if (audioService == null || !audioService.hasCurrentTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(audioItem);
                    }
                } else {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[]{nowPlayingText});
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        text = text + ((text.length() > 0) ? " " : "") + audioItem.uri;
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[]{StationNames.getName(this, mColorIndex)});
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                itemHandled = true;
                break;
            // The shuffle items leave itemHandled false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyPlaylistMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                itemHandled = true;
                break;
            default:
                break;
        }

        return itemHandled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause means the next restoreScrollPosition sees the latest row even if the
        // process is ended.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills each section and hides its heading, rule and text when the value
     * is empty. For the progress dialog, starts the lookup for pendingAudioItem: live streams use
     * RemoteTrackInfoTask unless isNewBadHtml is false for their uri, assets are read from the
     * asset file, and other items use HtmlInfoTask.
     */
    @Override
    protected void onPrepareDialog(final int i, Dialog dialog) {
        super.onPrepareDialog(i, dialog);
        if (i == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    String trackTitle;
                    // A blank title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle = trackInfoTitle;
                    } else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    trackInfoTitleView.setText(trackTitle);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a post, after layout, when the text's
                        // height is known and scrollTo can reach it.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // Returning here skips the hiding branch, since the description section is
                        // shown.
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
                return;
            }
        } else if (i == DIALOG_GETTING_TRACK) {
            final AudioItem ai = pendingAudioItem;
            if (ai != null) {
                // A live stream whose uri equals mLastBad7Html gets empty info at once; any other
                // uri starts a remote lookup.
                if (ai.type.isLiveStream()) {
                    if (isNewBadHtml(ai.uri)) {
                        pendingAudioItem = ai;
                        RemoteTrackInfoTask shoutcastInfoTask = new RemoteTrackInfoTask(new Radio80329_TrackInfoDownloadListener(this, ai));
                        trackInfoLoader = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{ai.uri});
                        return;
                    }
                    showTrackInfo(ai, StreamInfo.empty());
                    return;
                }
                pendingAudioItem = ai;
                MetadataListener tcl = new Radio80329_TrackInfoMetadataListener(this, ai);
                // The asset path is folder + "/" + uri, or the uri alone when there is no folder;
                // folder "radio" and uri "a.mp3" give "radio/a.mp3".
                if (ai.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(tcl);
                    trackInfoLoader = assetInfoTask;
                    try {
                        String file = ai.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + file : file;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Radio80329_TrackInfoErrorRunnable(this, ai));
                        }
                        return;
                    }
                }
                HtmlInfoTask htmlInfoTask = new HtmlInfoTask(tcl);
                trackInfoLoader = htmlInfoTask;
                htmlInfoTask.execute(new String[]{ai.uri});
                return;
            }
            // With no pending item, for instance after restoring without one, an error runnable is
            // posted and the failure logged.
            if (handler != null) {
                handler.post(new Radio80329_UnableToGetInfoRunnable(this));
            }
            Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are context-menu groups 1 to 3, mapped to sound types 1, 2 and 4; only a first
     * result of PERMISSION_GRANTED goes on. The pending request is cleared in every case,
     * including unrelated codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CTXM_CATEGORY_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingSoundType, 1);
                }
                break;
            case CTXM_CATEGORY_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingSoundType, 2);
                }
                break;
            case CTXM_CATEGORY_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingSoundType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable playlists: an EXPANDED status expands again and a SAVED status
        // reloads with a 24-hour maximum age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio80329_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
     * is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, mLastBad7Html);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds AudioService with a START intent unless bound or already
     * binding (flag 1 is BIND_AUTO_CREATE), and registers each of the three receivers once. onStop
     * undoes every one of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // When the service is already bound, the controls match it before any broadcast arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is busy saving or expanding.
        if (playlistExpandable && !Radio80329_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also ends a bind that is still in flight, and clearing both flags lets the
        // next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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
        stopBlinking();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // The cached views are dropped, so the next use looks them up again and updatePlaybackUi
        // sets the title afresh.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
        // A swatch of -1 means none, and the controls keep their background; fallbackColor, which
        // may be -1, always goes to applyToolbarColors.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout llAudioControls = (LinearLayout)findViewById(R.id.music_controls);
            if (llAudioControls != null) {
                llAudioControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColors(fallbackColor);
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
            // Receives the ringtone service's success and error broadcasts; it only tests the
            // action.
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to manager results. LOADED and EXPANDED swap in the new playlist from the static
     * slot, keeping the activity's repeat and shuffle modes. NOT_LOADED falls back to expanding,
     * and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService stays true only when the service has no playlist or the same one,
                // so a session playing a different list is not replaced; a null service also turns
                // it off.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();
                // The manager hands the result over through a static slot, not through broadcast
                // extras. On every load, the current repeat and shuffle modes are reapplied.
                Playlist newPlaylist = Radio80329_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter refresh, so auto-play inside
                    // refreshPlaylistAdapter finds the new list in the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Only the LOADED path saves again at once.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getCurrentPlaylistMode();
                Playlist newPlaylist = Radio80329_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
                return;
            }
            if (!"com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app377067.Radio80329.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // PlaylistStatus.valueOf throws on a name that is not one of its constants.
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts while the service holds another playlist are ignored, so playback started
            // elsewhere leaves these controls alone.
            if (!isPlaylistActive()) return;
            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears the title unless it already reads no_track.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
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
                // Every state change redraws the rows so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, non-empty text is blanked unless the
                // title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services doInBackground reads on the worker thread.
         */
        Radio80329 activity;

        @Override
        protected final Object doInBackground(Object aobj[]) {
            Playlist currentPlaylist = activity.playlist;
            boolean flag = false;
            if (currentPlaylist != null && activity.mAudioCacheService != null) {
                boolean autoCache = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // The playing item is only looked for when the service holds this playlist;
                    // otherwise AudioItem.empty() stands in, and it matches no row.
                    boolean flag2 = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = flag2 ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    flag = false;
                    for (int j = 0; j < count && !isCancelled(); j++)
                    {
                        AudioItem audioitem1 = activity.playlist.getItem(j);
                        if (audioitem1 != null)
                        {
                            String s2 = audioitem1.uri;
                            boolean flag4 = audioitem1.isSameAs(currentAudioItem);
                            if (activity.mAudioCacheService.hasItem(s2))
                            {
                                CacheItem cacheitem = activity.mAudioCacheService.getItem(s2);
                                // An entry marked cached is flagged as having no file when caching
                                // is off or its file is gone.
                                if (cacheitem.cached)
                                {
                                    if (!(autoCache && activity.isCachedFileAvailable(cacheitem.fileName)))
                                    {
                                        activity.mAudioCacheService.setFileExists(s2, false);
                                        flag = true;
                                    }
                                } else
                                if (cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (autoCache && activity.isCachedFileAvailable(cacheitem.fileName))
                                    {
                                        activity.mAudioCacheService.setFileExists(s2, true);
                                    } else
                                    {
                                        activity.mAudioCacheService.setState(s2, CacheItem.CacheState.NONE);
                                    }
                                    flag = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // QUEUED entries start downloading when auto-download is on.
                                // PLAYING or STREAMING entries that are not the service's current
                                // item become STOPPED.
                                if (autoDownload && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioitem1.isDownloadable() && !audioitem1.type.isLiveStream())
                                    {
                                        activity.mAudioCacheService.startDownload(audioitem1.uri);
                                    }
                                } else
                                if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!flag2 || !flag4))
                                {
                                    activity.mAudioCacheService.setState(s2, CacheItem.CacheState.STOPPED);
                                    flag = true;
                                }
                            }
                            // The current item's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; any other player state leaves it
                            // alone.
                            if (flag2 && flag4)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.mAudioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = activity.mAudioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.mAudioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(s2, newState);
                                flag = true;
                            }
                        }
                    }

                } else
                {
                    // Without a player only file existence is reconciled, with the same rules as
                    // above.
                    int k = activity.playlist.size();
                    flag = false;
                    for (int l = 0; l < k && !isCancelled(); l++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(l);
                        if (audioitem == null)
                        {
                            continue;
                        }
                        String s = audioitem.uri;
                        if (activity.mAudioCacheService.hasItem(s))
                        {
                            CacheItem cacheitem1 = activity.mAudioCacheService.getItem(s);
                            if (cacheitem1.cached)
                            {
                                if (autoCache && activity.isCachedFileAvailable(cacheitem1.fileName))
                                {
                                    continue;
                                }
                                activity.mAudioCacheService.setFileExists(s, false);
                            } else
                            {
                                if (cacheitem1.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (autoCache && activity.isCachedFileAvailable(cacheitem1.fileName))
                                {
                                    activity.mAudioCacheService.setFileExists(s, true);
                                } else
                                {
                                    activity.mAudioCacheService.setState(s, CacheItem.CacheState.NONE);
                                }
                            }
                            flag = true;
                        }
                    }

                }
            } else
            if (activity.playlist != null)
            {
                AudioCacheService audiocacheservice = activity.mAudioCacheService;
            }
            return flag;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // The cast relies on doInBackground returning its boolean flag as a Boolean; a
            // cancelled task skips the redraw.
            Boolean boolean1 = (Boolean)obj;
            if (!isCancelled() && boolean1 && activity.recyclerView != null)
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
