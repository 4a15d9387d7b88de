/*
 * Runs a radio playlist screen: a RecyclerView of tracks, playback controls, and per-track actions
 * for sharing, downloading, showing track info and setting system sounds. Playback runs in a bound
 * AudioService, and downloads in AudioCacheService. The playlist comes from the PlaylistManager
 * service by loading a saved JSON file or by expanding resource arrays. The shared playlist field,
 * together with m() (true when the service holds that same playlist), decides which service
 * broadcasts and controls apply to this screen. onStart binds the service and registers the local
 * receivers; onStop saves the playlist, unbinds and unregisters them, so every callback assumes it
 * runs between those two.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for AudioListAdapter, which refreshList creates with this instance passed
 * for the listeners.
 */
public class Shoutcastradio_1602625826_6757cf9b5f extends MivorioActivity implements
        View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Request codes for WRITE_EXTERNAL_STORAGE. The same value is passed to requestWriteStorage,
     * stored in pendingPermRequest and switched on in onRequestPermissionsResult. Each maps to one
     * RingtoneManager type: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to TYPE_ALARM.
     */
    private static final int PERM_REQUEST_RINGTONE = 1;
    private static final int PERM_REQUEST_NOTIFICATION = 2;
    private static final int PERM_REQUEST_ALARM = 3;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds items with the action as group id and
     * the row position as item id, so onContextItemSelected reads the action from getGroupId and
     * the row from getItemId.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_SHOW_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_ALTERNATE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_STOP_AND_RESET = 18;
    private static final int MENU_DELETE_DOWNLOAD = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * sound request held in the pending fields.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Reconciles the cache service's per-URI entries with the files on disk and with what the
     * audio service is playing, off the main thread. It returns whether any entry changed, and
     * onPostExecute redraws the list only then. The activity field must be assigned before
     * execute, because doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Shoutcastradio_1602625826_6757cf9b5f activity;

        /**
         * Reads the activity's playlist, cache service and audio service from the background
         * thread; each path ends in the single Boolean returned at the end.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            // Set by every setState or setFileExists call below, so a pass that changes nothing
            // causes no redraw.
            boolean modified = false;

            // Both the playlist and the bound cache service are needed. Without either, nothing is
            // reconciled and the task reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When caching is off, groupLimitSatisfied is false for every item below, so each
                // cached entry is marked missing and each DOWNLOADED entry is reset to NONE,
                // whether or not its file is present.
                boolean limitToGroup = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                // With the audio service bound, the pass also syncs PLAYING, STREAMING and PAUSED
                // states; the else branch only checks files.
                if (activity.audioService != null) {
                    // True only when the service holds this screen's playlist; a different
                    // playlist in the service means no row here counts as current.
                    boolean playingInCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (playingInCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // isCurrent is only acted on together with playingInCurrentPlaylist, so
                        // the comparison against this empty item never changes the outcome.
                        currentItem = AudioItem.empty();
                    }

                    int numItems = activity.playlist.size();
                    // The loop also stops early on cancellation; onStop cancels the task, so a
                    // pass can end partway with only some entries updated.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Items with no cache entry skip file reconciliation but can still
                            // receive a playing state at the current-item check below.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem downloadItem = activity.audioCacheService.getItem(uri);
                                // A cached entry stays cached only when caching is on and its file
                                // still exists in the cache directory; otherwise it is flagged as
                                // missing.
                                if (downloadItem.cached) {
                                    boolean groupLimitSatisfied = (limitToGroup
                                            && activity.cachedFileExists(downloadItem.fileName));
                                    if (!groupLimitSatisfied) {
                                        activity.audioCacheService.setFileExists(uri, false);
                                        modified = true;
                                    }
                                } else if (downloadItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean groupLimitSatisfied = (limitToGroup
                                            && activity.cachedFileExists(downloadItem.fileName));
                                    if (groupLimitSatisfied) {
                                        activity.audioCacheService.setFileExists(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState curState = downloadItem.state;
                                // Queued entries start downloading only when auto-download is on,
                                // and only for downloadable items that are not live streams.
                                if (autoDownload && curState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }

                                } else if ((curState == CacheItem.CacheState.PLAYING)
                                        || (curState == CacheItem.CacheState.STREAMING)) {
                                    if (!playingInCurrentPlaylist || !isCurrent) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // The service's current item takes its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. When the service is
                            // stopped, its entry keeps whatever state it had.
                            if (playingInCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming = activity.audioService.isStreaming();
                                    CacheItem.CacheState newState = (isStreaming ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    activity.audioCacheService.setState(uri, newState);
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // not playing, just set the download state
                    int numItems = activity.playlist.size();
                    // Same file checks as above; with no bound audio service, playing states are
                    // left untouched.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem downloadItem = activity.audioCacheService.getItem(uri);
                                if (downloadItem.cached) {
                                    boolean groupLimitSatisfied = (limitToGroup
                                            && activity.cachedFileExists(downloadItem.fileName));
                                    if (!groupLimitSatisfied) {
                                        activity.audioCacheService.setFileExists(uri, false);
                                        modified = true;
                                    }
                                } else if (downloadItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean groupLimitSatisfied = (limitToGroup
                                            && activity.cachedFileExists(downloadItem.fileName));
                                    if (groupLimitSatisfied) {
                                        activity.audioCacheService.setFileExists(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Autoboxed to Boolean; onPostExecute unboxes it with a cast.
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground always returning a Boolean, which each path above
            // does.
            boolean modified = (Boolean) result;

            // notifyDataSetChanged redraws every row, since the pass does not record which rows
            // changed.
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Handles PlaylistManager results. loadPlaylist leads to PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; NOT_LOADED starts expandPlaylist, which leads to PLAYLIST_EXPANDED or
     * an ERROR broadcast carrying ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // serviceNeedsUpdate is true when the service has no playlist or holds the one
                // this screen is about to replace. It stays false when audioService is null, which
                // keeps the setPlaylist call below from running without a service.
                boolean serviceNeedsUpdate = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    serviceNeedsUpdate = (serviceList == null || serviceList.isSameAs(playlist));
                }

                // A loaded playlist always starts with the saved repeat mode and the shuffle mode
                // from currentShuffleMode, whatever the file stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // Read before the playlist field is replaced, so the mode comes from the old
                // playlist object, or from the service or SEQUENTIAL when there is none.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                // The manager keeps the current playlist in static state; expandPlaylist and
                // savePlaylist set it from this class.
                Playlist loadedPlaylist = Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylists runs before refreshList so the adapter receives a playlist
                    // already carrying the service's current index and player state. savePlaylist
                    // then writes that synced object back to the file.
                    syncPlaylists(playlist);
                    refreshList();
                    savePlaylist();

                    // The service is given the new object so it and this screen share one
                    // playlist, which m() requires.
                    if (serviceNeedsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshTrackDisplay();
                    // A paused track of this playlist makes the time label blink, as in the Paused
                    // broadcast case.
                    if (audioService != null && m()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no playlist was loaded, the list is rebuilt by expansion; the reply arrives
                // as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same reconciliation as PLAYLIST_LOADED, with two differences: it does not save,
                // because expandPlaylist asks the manager to save after expanding, and it does not
                // refresh the track display.
                boolean serviceNeedsUpdate = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    serviceNeedsUpdate = (serviceList == null || serviceList.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists(playlist);
                    refreshList();

                    if (serviceNeedsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager returned no playlist, so the refresh spinner always
                // stops once expansion finishes.
                endRefreshProgress();
            } else if ("com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws for any other
                // string. Only ERROR_EXPANDING stops the spinner, and other errors leave it
                // running.
                String statusCode = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            endRefreshProgress();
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
            if (!"com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, title and time label. Each broadcast is
     * ignored unless m() holds, so a service playing another screen's playlist does not change
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!m()) {
                return;
            }

            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                // The STATE extra must hold a PlaybackState name; a missing or unknown value makes
                // valueOf throw.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // The seek bar is looked up again here because onStop sets the cached
                        // reference to null.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Stopping the blink can leave the label hidden mid-cycle, so it is made
                        // visible again.
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A "no track" message is kept; any other title is cleared when playback
                        // stops.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button while the track is still preparing.
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    case Playing:
                        // refreshTrackDisplay restarts the once-per-second progress updates for
                        // the new state.
                        refreshTrackDisplay();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so each row's state indicator can follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                // The same position value drives both the seek bar progress and the formatted time
                // text. Without a seek bar, only the text changes.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the "no track" string. A non-empty text
                // arriving while the service is stopped becomes "" unless the title already shows
                // "no track". Example: stopped service, title "Song A", incoming "Song B" leaves
                // the title empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title in place.
                String msg = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    private static boolean ANALYTICS_ENABLED = true;

    /**
     * Package-private, so other classes in this package can read them. audioService is set when
     * the binding connects and cleared in onDestroy; playlist is replaced by the receivers and
     * onCreate.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    Playlist playlist;
    /**
     * serviceBound turns true when the connection is made; bindRequested turns true as soon as
     * bindService is called. Together they stop onStart and playTrackAt from binding twice and
     * tell onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private LoadTask infoLoader;
    private LocalBroadcastManager broadcastManager;
    /**
     * On connect, the playlist is reconciled with the service's. The service's own non-empty
     * playlist is adopted when it is the same as this screen's, so both share one object. A
     * service with no playlist, or an empty one, is given this one. A service holding a different
     * playlist keeps it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The reference from serviceRef.get() is checked below before use, since the later
            // steps guard against a null service.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshTrackDisplay();

            if (audioService != null && m()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSameAs(servicePlaylist)) {

                        // Adopting the service's object makes its current index and player state
                        // visible to this screen's adapter.
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // A track index from the launching intent plays once the service and playlist are
                // both present, then the request is cleared. Example: AutoPlayTrack 2 calls
                // playTrackAt(2) and resets autoPlayTrack to -1. If the playlist arrives after the
                // service, refreshList handles the request instead.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at the shared cache file and merges this screen's
     * own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Shoutcastradio_1602625826_6757cf9b5f_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * True only when a service is bound, this screen has a playlist, and the service holds the
     * same playlist. Broadcast handling, button state and prev/next routing all depend on it.
     */
    private boolean m() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes are stored here.
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
    }

    /**
     * False for a null or empty name or with no cache service; otherwise it checks only that the
     * file exists in the cache directory, not its contents.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Before API 23 write-settings access is granted at install time, so no check is needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE disables ringtone
     * items.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Hold a sound request across the rationale dialog, the permission prompt and the
     * write-settings screen; -1 means nothing is pending. The second field receives the row index
     * passed as ringtoneType, which setAsSound reads as the track index.
     */
    private int pendingPermRequest = -1;
    private int pendingPermRequestType = -1;
    /**
     * If storage permission is granted, it sets the sound at once and clears the pending request.
     * Otherwise it shows a rationale dialog when Android asks for one, or goes straight to the
     * system prompt. The prompt's answer arrives in onRequestPermissionsResult, which reads the
     * pending fields.
     */
    private void requestWriteStorage(int requestCode, int ringtoneType) {
        pendingPermRequest = requestCode;
        pendingPermRequestType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // The default case covers any button besides the two below; its position
                        // first in the switch does not change which case matches.
                        switch (i) {
                            default:
                                pendingPermRequest = -1;
                                pendingPermRequestType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored request code so onRequestPermissionsResult can
                                // map it back to the sound type.
                                ActivityCompat.requestPermissions(Shoutcastradio_1602625826_6757cf9b5f.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingPermRequest
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermRequestType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermRequest = -1;
                        pendingPermRequestType = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode
                );
            }
        } else {
            // Maps the request code to a RingtoneManager type. Example: PERM_REQUEST_NOTIFICATION
            // (2) sets the row's track as TYPE_NOTIFICATION.
            switch (requestCode) {
                case PERM_REQUEST_RINGTONE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERM_REQUEST_NOTIFICATION:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERM_REQUEST_ALARM:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermRequest = -1;
            pendingPermRequestType = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist; maxAge is in milliseconds.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.action.LOAD",
                null, this, Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1602625826_6757cf9b5f_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private PlayerType streamMode = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * One Toast instance is reused, so a new message replaces the text of the one on screen
     * instead of queuing behind it. Null or empty messages show nothing.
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
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Index into StationNames. -1 means unset, and onCreate replaces it with the default index;
     * the station name fills the share text when nothing else is available.
     */
    int themeColor = -1;
    /**
     * Both are overwritten by applyToolbarColor, which onCreate calls.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;

    /**
     * playlistExpandable means the track resources need expansion; it drives loading in onCreate,
     * reloads in onRestart and saving in onStop. needRefreshAction keeps the refresh item in the
     * menu.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set when progress is requested before the options menu exists; onCreateOptionsMenu reads it
     * and starts the spinner then.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * autoPlayTrack is a row index from the launch intent, -1 for none. autoPlayPending asks for
     * track 0 instead.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 takes the primary color from the toolbar theme; if that theme attribute is
     * absent, primaryColor keeps its previous value. The accent is derived from the primary color
     * through the same theme. Play, pause and stop icons, the title and the time label are tinted
     * with the primary color.
     */
    private void applyToolbarColor(int swatch) {
        if (swatch == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatch = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = swatch;
            }
        } else {
            primaryColor = swatch;
        }
        accentColor = primaryColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * The control strip gets the toolbar color unless it is -1. The text and icons are then tinted
     * from the population color, where -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarPopulationColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(toolbarPopulationColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad into the same container onCreate filled.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Each run flips the time label between visible and invisible. Because titleToggle starts
     * false, the first run hides it.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleToggle ? View.VISIBLE : View.INVISIBLE));
                titleToggle = !titleToggle;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1602625826_6757cf9b5f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored; any other tap plays that row and logs a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent(ANALYTICS_TYPE, "Play", "Shoutcastradio_1602625826_6757cf9b5f");
    }

    /**
     * Only valid rows get a menu. The header is the track title, or a generic title when the item
     * is null, and track info is offered only for a non-null item. Each optional entry is gated by
     * its flag, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 marks an item not added by the row menu and
        // goes to super.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            if (groupId == MENU_SHOW_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // Dialog 3 is the progress dialog; onPrepareDialog starts the lookup for
                        // trackInfoItem when it is shown.
                        showDialog(3);
                    }
                }
            } else {

                Intent intent = null;
                switch (groupId) {
                    case MENU_RINGTONE:
                        if (ringtoneAllowed) {
                            // Setting a system sound needs write-settings access first. If that is
                            // already granted, the storage permission step follows; otherwise the
                            // settings dialog is shown, and onActivityResult resumes the request
                            // on return.
                            if (canWriteSettings()) {
                                requestWriteStorage(PERM_REQUEST_RINGTONE, index);
                            } else {
                                showWriteSettingsDialog(PERM_REQUEST_RINGTONE, index);
                            }
                        }
                        break;

                    case MENU_NOTIFICATION:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestWriteStorage(PERM_REQUEST_NOTIFICATION, index);
                            } else {
                                showWriteSettingsDialog(PERM_REQUEST_NOTIFICATION, index);
                            }
                        }
                        break;

                    case MENU_ALARM:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestWriteStorage(PERM_REQUEST_ALARM, index);
                            } else {
                                showWriteSettingsDialog(PERM_REQUEST_ALARM, index);
                            }
                        }
                        break;

                    case MENU_SHARE:
                        if (shareAllowed) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);

                                if (audioItem != null) {
                                    String nowPlayingText = nowPlayingText(audioItem);
                                    // nowPlayingText returns "" only when the item has neither
                                    // title nor URI; the station name then fills the share text.
                                    if (nowPlayingText.length() == 0) {
                                        nowPlayingText = getString(R.string.listening_to,
                                                StationNames.getName(this, themeColor)
                                        );
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);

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

                    case MENU_DOWNLOAD_AND_PLAY:
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(index);

                            // Live streams and non-downloadable items are skipped without a
                            // message.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // A fresh request code per PendingIntent keeps this one from
                                // replacing an earlier one with the same intent, since Android
                                // matches PendingIntents by request code as well as intent.
                                final int requestCode = RequestCodes.next();

                                Playlist thisPlaylist = playlist;
                                String audioTitle = audioItem.title;
                                // The play intent is delivered after the download finishes. It
                                // names this row and this playlist's id, and carries a
                                // PendingIntent that reloads the playlist file, so the service can
                                // find the track when the activity is gone.
                                Intent playIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);

                                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);

                                if (thisPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID",
                                            thisPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
                                        Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager.getActionPrefix());

                                if (audioTitle != null && !audioTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", audioTitle);
                                }

                                Intent loadIntent = Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager.createLoadIntent(this,
                                        "Shoutcastradio_1602625826_6757cf9b5f_playlist.json");
                                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(),
                                                loadIntent, 0));

                                PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent,
                                        0);
                                if (pi != null) {
                                    // With the cache service bound, the download is requested
                                    // directly; otherwise it goes through an AUTOPLAY DOWNLOAD
                                    // intent carrying the same PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pi);

                                    } else {
                                        intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", pi);

                                        startService(intent);
                                    }

                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent(ANALYTICS_TYPE, "Play", "Shoutcastradio_1602625826_6757cf9b5f");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case MENU_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Same as download-and-play but without autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;

                    case MENU_CANCEL_DOWNLOAD:
                        // Cancelling needs a bound cache service; without one this action does
                        // nothing.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    case MENU_PLAY:
                    case MENU_PLAY_ALTERNATE:
                        playTrackAt(index);

                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent(ANALYTICS_TYPE, "Play", "Shoutcastradio_1602625826_6757cf9b5f");
                        break;

                    // Pause acts only when the row is the current index of the playlist the
                    // service holds; other rows are ignored.
                    case MENU_PAUSE:
                        if (audioService != null && playlist != null) {
                            boolean isMostRecent = playlist.isSameAs(audioService.getPlaylist());
                            if (isMostRecent && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    case MENU_STOP:
                        if (audioService != null && playlist != null) {
                            boolean isMostRecent = playlist.isSameAs(audioService.getPlaylist());
                            if (isMostRecent && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoResume(false);
                                intent = new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    // On the playing row this stops playback and zeroes its saved progress. On any
                    // other row it only zeroes progress, which needs the cache service. Rows are
                    // redrawn only when one of these happened.
                    case MENU_STOP_AND_RESET:
                        if (audioService != null && playlist != null) {
                            boolean modified = false;
                            boolean isMostRecent = playlist.isSameAs(audioService.getPlaylist());
                            if (isMostRecent && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoResume(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                                modified = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                modified = true;
                            }
                            if (modified) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case MENU_DELETE_DOWNLOAD:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.delete(audioItem.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                }
                            }
                        }

                        break;

                    default:
                        // Unknown groups return super's result directly and skip the return true
                        // below.
                        return super.onContextItemSelected(item);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    private String statusText;

    /**
     * statusText keeps the last text even when the view cannot be found. It is saved in
     * onSaveInstanceState and compared against "no track" by the broadcast handlers.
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
     * Set to null in playTrackAt and onStop; refreshTrackDisplay rewrites the title only while
     * this is null, so clearing it forces the next refresh to show the new track.
     */
    private TextView trackTitleView;

    /**
     * Filled by showTrackInfo or restored in onCreate, and read by onPrepareDialog each time
     * dialog 2 is shown; trackInfoScrollY is the dialog's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * A non-null trackInfoItem means a lookup is pending; it is saved under "GettingTrackInfo".
     * infoTask is the running lookup, cancelled by the progress dialog's cancel and by onDestroy.
     */
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;

    /**
     * True while the info dialog is open; its OK button and cancel clear it, and it is saved
     * across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Managed dialogs: showDialog builds each id once through this method and reuses it, with
     * onPrepareDialog running on every show. Id 2 is the info dialog and id 3 the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater lf = LayoutInflater.from(Shoutcastradio_1602625826_6757cf9b5f.this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = lf.inflate(R.layout.audio_track_info, null);

                Dialog dialog = new AlertDialog.Builder(this)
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
                        })
                        .create();

                return dialog;

            case 3:
                ProgressDialog dialog2 = new ProgressDialog(this);
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog so the next request
                        // builds a fresh one. With no lookup running, the dialog closes but stays
                        // cached.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog2;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For id 2 it fills the sections from the trackInfo fields. For id 3 it starts the lookup, so
     * every showDialog(3) both shows the spinner and starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Without an active info request, the dialog keeps whatever content it last had.
            if (showingTrackInfo && trackInfoView != null) {
                TextView ttext = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (ttext != null) {
                    String newText;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        newText = trackInfoTitle;
                    } else {
                        newText = getString(R.string.track_has_no_title);
                    }

                    ttext.setText(newText);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // A section's heading, divider and text appear together only when the value is
                // non-empty; otherwise all three are GONE. The album, year, status and description
                // sections below use the same rule.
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
                // trackInfoShoutcast holds the listener and bitrate status text that showTrackInfo
                // builds for live streams.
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; ScrollView
                            // clamps scrollTo to the content height, so scrolling earlier could
                            // land short.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;
            // With no item to look up, an error runnable is posted and the failure is logged.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Shoutcastradio_1602625826_6757cf9b5f_UnableToGetInfoRunnable(this));
                }
                Analytics.logEvent(ANALYTICS_TYPE, "Show Track Info", "Error (AudioItem null)");
                return;
            }

            // For live streams, remote info is fetched only when the URI differs from lastBadHtml.
            // Otherwise the dialog opens at once with the item's own title and description.
            if (audioItem.type.isLiveStream()) {
                if (isNewHtml(audioItem.uri)) {
                    trackInfoItem = audioItem;

                    RemoteTrackInfoTask task = new RemoteTrackInfoTask(new Shoutcastradio_1602625826_6757cf9b5f_TrackInfoDownloadListener(this, audioItem));
                    infoTask = task;
                    task.execute(audioItem.uri);

                } else {
                    showTrackInfo(audioItem, StreamInfo.empty());
                }
            } else {
                // Other items get metadata through a listener: assets via a file descriptor,
                // anything else through HtmlInfoTask with the URI.
                trackInfoItem = audioItem;

                MetadataListener changeListener = new Shoutcastradio_1602625826_6757cf9b5f_TrackInfoMetadataListener(this, audioItem);

                // Bundled assets are read through a file descriptor. When the playlist's audio
                // folder is set it becomes the path prefix: folder "audio" and uri "a.mp3" open
                // "audio/a.mp3". Without a loaded playlist no prefix is used.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(changeListener);
                    infoTask = assetTask;

                    try {
                        String fileName = audioItem.uri;
                        String audioFolder = (playlist != null ? playlist.folder : null);
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            fileName = audioFolder + "/" + fileName;
                        }

                        // openFd throws for missing assets and for assets stored compressed. The
                        // catch then clears the fetch and closes the progress dialog; the info
                        // dialog shows the item's own title and description.
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        assetTask.execute(afd);

                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Shoutcastradio_1602625826_6757cf9b5f_TrackInfoErrorRunnable(this, audioItem));
                        }
                    }

                } else {
                    HtmlInfoTask htmlTask = new HtmlInfoTask(changeListener);
                    infoTask = htmlTask;
                    htmlTask.execute(audioItem.uri);
                }
            }
        }
    }

    /**
     * Drops the running lookup, as its result has arrived.
     */
    void clearTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null address; otherwise true unless it equals lastBadHtml. Example: with
     * lastBadHtml null, any non-null address counts as new.
     */
    boolean isNewHtml(String address) {
        return (address != null && !address.equals(lastBadHtml));
    }
    /**
     * volatile, so a write from any thread is visible to readers on others; it is restored in
     * onCreate and saved in onSaveInstanceState.
     */
    volatile String lastBadHtml;
    /**
     * Callable from any thread. It clears the pending lookup at once, then posts the UI work to
     * the main-thread handler: close the progress dialog, build the title and status text, store
     * them in the trackInfo fields, and show dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3); // get rid of the "getting track info" dialog

                    String newTitle;
                    String newDescription;

                    // A null info, or the very StreamInfo.empty() instance, means no stream data:
                    // the title is the item's title and the status is empty.
                    if (info == null || info == StreamInfo.empty()) {
                        newTitle = audioItem.title;
                        newDescription = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        String trackTitle = audioItem.title;
                        String streamTitle = info.getSongTitle();

                        String title;
                        // A song title is added two line breaks below the track title. Example:
                        // "Station" and "Tune" give "Station", an empty line, then "Tune".
                        if (streamTitle.length() > 0) {
                            title = trackTitle + lineSep + lineSep + streamTitle;
                        } else {
                            title = trackTitle;
                        }
                        newTitle = title;

                        // Status lines: online or offline from status != 0, then current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        String status = "";
                        status = status + getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        status = status + lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        status = status + lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        status = status + lineSep + getString(R.string.metadata_max_listeners, info.maxListeners);
                        status = status + lineSep + getString(R.string.metadata_bitrate, info.bitrate);

                        newDescription = status;
                    }

                    trackInfoTitle = newTitle;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = newDescription;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // The label repeats the isNewHtml check on the item's URI.
                    Analytics.logEvent(ANALYTICS_TYPE, "Show Track Info",
                            isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }


    /**
     * Priority: this screen's playlist mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; NO_POSITION, as with an empty list, becomes 0. It also
     * saves the playlist's player state and current track, which can be -1. commit writes
     * synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playerState;
                        ed.putString("playerState", state.name());
                        int track = playlist.getCurrentIndex();
                        ed.putInt("currentTrack", track);
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Created during construction on the main thread, so posted runnables run there; showTrackInfo
     * relies on this to touch views.
     */
    private final Handler handler = new Handler();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Carries the service's current track into newPlaylist, then hands newPlaylist to the service.
     * If the service's list matches neither the current nor the new playlist, it returns before
     * touching the service. Both callers pass the playlist field itself, so the two comparisons
     * test the same object.
     */
    private void syncPlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                }
                // The service list's own index is kept when it still points at the playing item.
                // Otherwise the item is looked up in newPlaylist, first as an item and then by
                // URI. Example: index -1 and the playing URI at row 6 of newPlaylist gives 6.
                int index = serviceList.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                // An index not found leaves newPlaylist's current index unchanged, though it still
                // takes the service's player state.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's path, modes and id, then
     * asks it to expand the four resource arrays and save the result to the JSON file. The spinner
     * starts now and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Shoutcastradio_1602625826_6757cf9b5f/radio_playlist_34";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        // Repeat OFF here does not last; PlaylistManagerReceiver applies the saved repeat mode
        // when the expanded playlist arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Every playlist built in this class uses the class name as its id.
        builder.id = getClass().getName();
        Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1602625826_6757cf9b5f_track_files);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1602625826_6757cf9b5f_track_titles);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1602625826_6757cf9b5f_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1602625826_6757cf9b5f_track_types);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1602625826_6757cf9b5f_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        beginRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or swaps the playlist into the existing one, then restores
     * the scroll position. It then runs any pending autoplay, but only when the service is stopped
     * or is paused on another playlist, so a paused track of this same playlist is not restarted.
     * The request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1602625826_6757cf9b5f);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Marks the row current, gives the playlist to the service and starts the play action with
     * that index. If the service is not bound yet, it binds with the same intent. The item comes
     * from the adapter, so refreshList must have set one, and nothing starts while audioService is
     * null.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);

                startService(playIntent);

                // Cleared so refreshTrackDisplay rewrites the title for the new track.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshTrackDisplay();
                }
            }
        }
    }

    /**
     * Builds the share text from the item's fields. Title "Song", album "A", artist "B" and year
     * "1999" give "Song (A, B, 1999)". Missing fields are dropped along with their commas, and
     * remote items add a space and the URI. Without a title the URI alone is used, or an empty
     * string. A non-empty result is wrapped in the listening_to string.
     */
    private String nowPlayingText(final AudioItem audioItem) {
        String musicTitle;
        if (audioItem != null) {

            String trackTitle = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            if (trackTitle != null && trackTitle.length() > 0) {
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            } else {
                trackTitle = "";
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }

            musicTitle = trackTitle;
        } else {
            musicTitle = "";
        }

        return musicTitle.length() > 0 ? getString(R.string.listening_to, musicTitle) : musicTitle;
    }

    /**
     * Only for this screen's playlist in the service. A position of -1 shows 0:00. While playing,
     * the progress runner is removed and reposted one second out, so only one update chain runs.
     */
    private void refreshTrackDisplay() {
        if (audioService != null && m()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                String msg = (time != -1 ? TimeFormatter.format(time) : "0:00");
                setCurrentTimeText(msg);

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunner);
                    currentTimeView.postDelayed(progressRunner, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * rotation is recorded in onCreate. The four flags gate the context-menu entries and their
     * handlers; shareInActionBar keeps the share action visible in the toolbar.
     */
    private int rotation = -1;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInActionBar = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean titleToggle = false;

    private boolean retaining;

    /**
     * Builds the controls and list, restores dialog and status state, then either starts a
     * playlist load or builds the playlist directly from resources. Service binding and receiver
     * registration wait until onStart, so load results are picked up once the receiver is
     * registered.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1602625826_6757cf9b5f_activity_title);

        // The stub is inflated with radio_controls; setInflatedId(NO_ID) lets the inflated root
        // keep the id from its layout.
        ViewStub vsControls = (ViewStub) findViewById(R.id.music_controls);
        if (vsControls != null) {
            vsControls.setLayoutResource(R.layout.radio_controls);
            vsControls.setInflatedId(View.NO_ID);
            View controls = vsControls.inflate();
            if (controls == null) {
                vsControls.setVisibility(View.GONE);
            }
        }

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
        // The layout must contain this RecyclerView; it is used below without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A restored info dialog or a pending lookup both count as track info in progress,
            // which changes the playlist load age below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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

            // Assigns and tests in one step; a saved title is shown again right away.
            if ((statusText = savedInstanceState.getString("StatusText")) != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent i = getIntent();
        // The launch extras are read only on a fresh start, so recreation does not replay the
        // autoplay request.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, an expandable playlist loads from the saved
        // file and others are built directly from the four resource arrays. When it is loading,
        // the flags are recomputed on a fresh start and the spinner shows while expanding.
        if (!Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1602625826_6757cf9b5f_track_types,
                    R.array.Shoutcastradio_1602625826_6757cf9b5f_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean elapsed = !showingTrackInfo && !trackInfoPending;
                // DAY_IN_MILLIS is 86,400,000 ms; a pending or visible track-info dialog passes 0
                // instead.
                long maxAge = (elapsed ? DateUtils.DAY_IN_MILLIS : 0);
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Shoutcastradio_1602625826_6757cf9b5f/radio_playlist_34";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Shoutcastradio_1602625826_6757cf9b5f_track_files,
                        R.array.Shoutcastradio_1602625826_6757cf9b5f_track_titles,
                        R.array.Shoutcastradio_1602625826_6757cf9b5f_track_descriptions,
                        R.array.Shoutcastradio_1602625826_6757cf9b5f_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = currentShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Shoutcastradio_1602625826_6757cf9b5f_track_types,
                        R.array.Shoutcastradio_1602625826_6757cf9b5f_track_files);
            }
            boolean expanding = Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager.isExpanding(this);
            if (expanding) {
                beginRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarColor(-1);
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise it sets progressWhenReady so
     * onCreateOptionsMenu starts the spinner later.
     */
    private void beginRefreshProgress() {
        boolean wait = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            wait = false;
        }
        progressWhenReady = wait;
    }

    /**
     * Collapses the spinner if the menu exists and clears the deferred request in any case.
     */
    private void endRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The dialog's scroll offset is read live only while it is showing; otherwise the key is
     * absent and onCreate falls back to 0.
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

    /**
     * A grant sets the pending row as the sound type matching the code. Pending fields are cleared
     * afterward in every case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case PERM_REQUEST_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERM_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERM_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermRequestType = -1;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen. The return
     * lands in onActivityResult, which continues with requestWriteStorage when access was granted.
     */
    private void showWriteSettingsDialog(int requestCode, int ringtoneType) {
        pendingPermRequest = requestCode;
        pendingPermRequestType = ringtoneType;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    default:
                        pendingPermRequest = -1;
                        pendingPermRequestType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings screen for this app only.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermRequest = -1;
                        pendingPermRequestType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermRequest = -1;
                pendingPermRequestType = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant it receives.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Resumes only a complete pending request; a missing field means it was
                    // cleared, for example by cancel.
                    if (pendingPermRequest != -1 && pendingPermRequestType != -1) {
                        requestWriteStorage(pendingPermRequest, pendingPermRequestType);
                    }
                } else {
                    pendingPermRequest = -1;
                    pendingPermRequestType = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The share action is pinned to the toolbar with its icon or removed. The refresh item is kept
     * only when needRefreshAction is set, and a deferred spinner starts now that the item exists.
     * The result comes from a three-argument super overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                beginRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Cancels a running lookup and drops references; the service binding itself is released in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds to AudioService unless bound or already requested. It registers the three local
     * receivers, each only when its field is null, which onStop resets. It then refreshes the
     * display in case state changed while stopped.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            bindService(
                    new Intent("com.mivorio.dev396765.app377067.audio.action.START",
                            null,
                            this,
                            AudioService.class).putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
            );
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshTrackDisplay();
    }



    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * For expandable playlists it reacts to the manager's last status: EXPANDED runs the expansion
     * again, and SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so the list returns to the same rows on the next refreshList.
        saveListPosition();

        retaining = false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The manager's current playlist is set before the service starts, because the save action
     * works on that object.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.mivorio.dev396765.app377067.Shoutcastradio_1602625826_6757cf9b5f.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                "Shoutcastradio_1602625826_6757cf9b5f_playlist.json");

        Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync and
     * unbinds when bound or pending. It unregisters and nulls each receiver so onStart registers
     * fresh ones, stops the blink and progress updates with the label left visible, and drops
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Shoutcastradio_1602625826_6757cf9b5f_PlaylistManager.isSaving(this)) {
            savePlaylist();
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

        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunner);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        trackTitleView = null;
        seekBar = null;

        endRefreshProgress();
    }

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private static final String ANALYTICS_TYPE = "Radio";
    /**
     * Returns ANALYTICS_TYPE lower-cased with "_event" added: "Radio" gives "radio_event".
     */
    private static String analyticsEventName() {
        return ANALYTICS_TYPE.toLowerCase() + "_event";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        String shareText;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_TYPE, "Refresh", "Shoutcastradio_1602625826_6757cf9b5f");
                Analytics.logEvent(ANALYTICS_TYPE, "Refresh", null);

                consumed = true;
                break;

            // Always shows the no-current-track message without moving the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    consumed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    consumed = true;
                }
                break;

            // Prefers the service's now-playing text, wrapped in listening_to, with a remote
            // item's URI added after a space. Without a current track in the service, the
            // playlist's current item is used. If both give nothing, the station name fills the
            // text.
            case R.id.share:
                shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem playingTrack = audioService.getCurrentItem();
                    if (playingTrack != null && playingTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += playingTrack.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = nowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                consumed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                consumed = true;
                break;

            default:
                break;
        }

        if (consumed) {
            return true;
        }

        // Call super when handling other actions
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to this screen's playlist and the service's, which may be the same object,
     * then stores it under PLAYLIST_MODE. The toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service and to this screen's playlist, then stores it under
     * REPEAT_MODE, which PlaylistManagerReceiver reads when a playlist arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private CacheSyncTask cacheSyncTask;

    private void setCurrentTimeText(String msg) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(msg);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause appears only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrent = (playing && m());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        Intent playIntent;
        Intent playPauseIntent;
        Intent stopIntent;
        Intent intent;
        int id = view.getId();
        if (id == R.id.play) {

            // Plays the playlist's current row, or row 0 when there is no playlist; nothing
            // happens without a bound service.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                playIntent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());

                // which track should we play?
                int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }

                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);

                startService(playIntent);

                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent(ANALYTICS_TYPE, "Play", "Shoutcastradio_1602625826_6757cf9b5f");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                playPauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(playPauseIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }

        } else if (id == R.id.prev) {
            // When the service holds this playlist, prev and next go to the service. Otherwise
            // only the highlighted row moves locally and the list is redrawn.
            if (m()) {
                intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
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

        } else if (id == R.id.next) {

            if (m()) {
                intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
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
        } else if (id == R.id.indicator_shuffle) {

            // Toggles between the two shuffle modes and names the new one in a toast.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist the cycle starts
            // from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            switch (repeatMode) {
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

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and telephony for ringtones. Each failure shows a toast and stops. On success,
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int type) {
        String mediaState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(mediaState)) {
            int strID = R.string.unable_to_set_no_external_storage;
            String typeName = soundTypeName(type);
            Toast.makeText(this, getString(strID, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem track = null;
            if (playlist.isValidIndex(index)) {
                track = playlist.getItem(index);
            }
            if (track != null) {

                if (track.type.isLiveStream()) {
                    int strID = R.string.unable_to_set_live_stream;
                    String typeName = soundTypeName(type);
                    Toast.makeText(this, getString(strID, typeName), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent ringtone = new Intent(this, SetRingtoneService.class);
                ringtone.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", track);
                ringtone.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtone.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);

                startService(ringtone);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws for any type other than ringtone, notification or alarm; every caller in this class
     * passes one of those three.
     */
    private String soundTypeName(int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:      resId = R.string.ringtone;           break;
            case RingtoneManager.TYPE_NOTIFICATION:  resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:         resId = R.string.alarm_sound;        break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Updates the seek bar and time text from the service position and reposts itself one second
     * later while playing, so the chain stops when playback does. A position of -1 shows 0:00. The
     * repost goes through the seek bar when present, otherwise through the time label.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int sec;
                if (seekBar != null) {
                    sec = audioService.getPosition();
                    if (sec != -1) {
                        seekBar.setProgress(sec);

                        String timeText = TimeFormatter.format(sec);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(sec);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    sec = audioService.getPosition();
                    if (sec != -1) {

                        String timeText = TimeFormatter.format(sec);
                        setCurrentTimeText(timeText);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };
}
