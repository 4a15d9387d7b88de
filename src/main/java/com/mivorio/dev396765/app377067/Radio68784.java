/*
 * An Android screen for a radio playlist. It builds or loads a Playlist, shows it in a
 * RecyclerView, and drives a bound AudioService and AudioCacheService by sending them action
 * intents while listening to their local broadcasts. Loading, expanding and saving go through
 * Radio68784_PlaylistManager, which passes the playlist through a static slot and replies with
 * broadcasts; PlaylistManagerReceiver turns those replies into field updates and service syncs.
 * AudioServiceReceiver and the progress and blink runnables keep the title, time and buttons in
 * step, but only while the service holds a playlist that isSameAs this activity's. Binding and
 * receivers are set up in onStart and torn down in onStop, and context-menu groups route to track
 * info, ringtone, share, cache and playback actions.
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

public class Radio68784 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Receives the audio service's local broadcasts and mirrors them onto the title, seek bar,
     * time text and play/pause buttons. It is registered in onStart and removed in onStop, so it
     * only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service's playlist isSameAs this activity's
            // playlist, so playback from another playlist never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that matches no
                // PlaybackState constant, and throws NullPointerException when the STATE extra is
                // missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting. The title is taken from the service, the pause
                    // button is shown, any blink is stopped and the progress goes back to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // resetProgress looks up the seek bar if it is not cached yet, so this
                        // branch still zeroes the bar after onStop has cleared the field.
                        resetProgress();
                        updateControls(false);
                        stopTimeBlink();
                        // The title is blanked only when it is not already the no-track string, so
                        // a "no track" message stays on screen after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // syncPlaybackUi also posts the one-second progress poll, because the
                        // service is now playing.
                        syncPlaybackUi();
                        updateControls(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updateControls(false);
                        // The time text keeps blinking until a later Preparing, Stopped or Playing
                        // broadcast calls stopTimeBlink.
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Every row is rebound after each state change. This relies on recyclerView having
                // been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                // When the seek bar is known, both the bar and the time text follow the position.
                // Otherwise only the text is updated. A missing extra gives position 0.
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
                // Worked cases: null or empty text shows the no-track string. Non-empty text while
                // the service is Stopped, with a title other than no-track, becomes an empty
                // title. In every other case the text is shown as sent.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // TRACK_CHANGED is in the filter but has no branch here. Only ERROR changes the UI, by
            // showing its message as the title, and a null message leaves the title as it is.
            if (!"com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles replies to the LOAD, EXPAND and SAVE requests sent to Radio68784_PlaylistManager.
     * The playlist itself is passed through the manager's static getCurrentPlaylist, not through
     * the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sync is computed before the field is replaced. It is true when a service is
                // bound and that service either holds no playlist or holds one that isSameAs the
                // old playlist. Example: when the service plays another screen's playlist, sync is
                // false and the loaded playlist is not pushed to it.
                boolean sync = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // On every load, repeat is kept from the previous playlist and shuffle is taken
                // from currentShuffleMode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // The manager hands over the loaded playlist through its static current-playlist
                // slot. A null there leaves every field and the service untouched.
                Playlist playlist = Radio68784_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio68784.this.playlist = playlist;
                    Radio68784.this.playlist.repeatMode = repeatMode;
                    Radio68784.this.playlist.shuffleMode = shuffleMode;
                    // This call must come after the field is set, because applyPlaylistToService
                    // compares the service's playlist against this field.
                    applyPlaylistToService(Radio68784.this.playlist);
                    refreshAdapter();
                    // A freshly loaded playlist is written back at once. The EXPANDED branch below
                    // does not save, because the expand request already asks the manager to save
                    // after expanding.
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(Radio68784.this.playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    // After a reload while paused the blink is restarted here, because
                    // syncPlaybackUi only updates the text and the buttons.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be used, so the playlist is rebuilt from the resource
                // arrays through an expand request.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, without the save and the UI sync.
                boolean sync = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Radio68784_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio68784.this.playlist = playlist;
                    Radio68784.this.playlist.repeatMode = repeatMode;
                    Radio68784.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Radio68784.this.playlist);
                    refreshAdapter();
                    if (sync) {
                        audioService.setPlaylist(Radio68784.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner is collapsed whether or not a playlist came back.
                hideRefreshAction();
            } else if (!"com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. For ERROR, only the ERROR_EXPANDING status
                // changes the UI, by stopping the refresh spinner. valueOf throws for a status
                // name that matches no constant.
                String statusStr = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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

        /**
         * Hands newPlaylist to the service and carries over the service's current index and player
         * state. If the service holds a playlist that neither matches nor isSameAs the new one,
         * the method returns and the service keeps its own playlist. If the service holds no
         * playlist, the new one is set as it is.
         */
        private void applyPlaylistToService(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null) {
                    Playlist.ensureInitialized();
                    // Inside this method, playlist is the activity field, which the caller has
                    // just set to newPlaylist.
                    if (!oldPlaylist.matches(playlist)) {
                        if (!oldPlaylist.isSameAs(newPlaylist)) {
                            return;
                        }
                    }
                    // The old index is kept when it still points at the item the service is
                    // playing. Otherwise the service's current item is looked up in the new
                    // playlist, first with indexOf and then by uri. Example: old index -1 and a
                    // playing item with uri u found at position 4 by uri gives a current index of
                    // 4.
                    int currentIndex = oldPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or any index outside the new playlist, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                    // The playback state is copied so that saveScroll later stores it with the
                    // playlist.
                    newPlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist track with the
     * files on disk and with what the audio service is doing. It returns Boolean true when any
     * record was changed. owner must be assigned before execute, because every step reads owner's
     * fields.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio68784 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            // Without a cache service nothing is checked and false is returned.
            if (playlist != null && owner.audioCacheService != null) {
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service is playing another playlist, currentItem is
                    // AudioItem.empty(), so no track here counts as the current one.
                    boolean playlistMatches = playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = playlistMatches ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel(true) ends it between
                    // tracks.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String source = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (owner.audioCacheService.hasItem(source)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(source);
                                if (cacheItem.cached) {
                                    // A record marked cached loses that mark when caching is off
                                    // or its file is gone. Example: caching enabled but the file
                                    // deleted gives setFileExists(source, false).
                                    if (!(cachingEnabled && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setFileExists(source, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setFileExists(source, true);
                                    } else {
                                        owner.audioCacheService.setState(source, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued tracks are started only when auto-download is on and the
                                // track is downloadable and not a live stream. A PLAYING or
                                // STREAMING record on a track that is not the service's current
                                // one is set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatches || !isCurrent)) {
                                    owner.audioCacheService.setState(source, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's record is set from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. In any other service
                            // state the record is left as it is.
                            if (playlistMatches && isCurrent) {
                                CacheItem.CacheState currentState;
                                if (owner.audioService.isPlaying()) {
                                    currentState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    currentState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setState(source, currentState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run. Queue and playback states
                    // are not touched.
                    int trackCount = playlist.size();
                    for (int j = 0; j < trackCount && !isCancelled(); j++) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            String source = item.uri;
                            if (owner.audioCacheService.hasItem(source)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(source);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setFileExists(source, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setFileExists(source, true);
                                    } else {
                                        owner.audioCacheService.setState(source, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is unboxed, and the rows are redrawn only when the task was not cancelled
            // and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    private static boolean enabledByDefault = true;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Content view of the track-info dialog. It is inflated in onCreateDialog(2) and filled in
     * onPrepareDialog(2).
     */
    private View trackInfoView;
    /**
     * Text and scroll offset for the track-info dialog. fillTrackInfo fills them,
     * onSaveInstanceState saves them and onCreate reads them back, so the dialog keeps its content
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null only while a lookup is pending, and it is
     * saved so onCreate can tell that a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri that isNewHtml rejects. A live stream whose uri equals this value skips the remote
     * lookup. volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * When true, track 0 is played once both the service and the playlist are ready. The flag is
     * cleared after an attempt.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    /**
     * Whether the options menu keeps the refresh item. It is set only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh spinner was requested before the menu item existed. onCreateOptionsMenu
     * then expands it.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * Index passed to StationNames. It stays -1 until onCreate fills in the default.
     */
    int themeColor = -1;
    private int toolbarColor;

    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's instance
     * when the two are the same playlist.
     */
    private Playlist playlist;
    /**
     * Last title set through setTrackTitle. The receivers compare it with the no-track string, and
     * it is saved across recreation.
     */
    private String statusText;
    private boolean playlistExpandable;
    /**
     * Track index from the launching intent, or -1 for none. It takes priority over
     * autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * The ringtone function (1, 2 or 3) and the track position waiting on a permission. Both go
     * back to -1 when the flow finishes or is refused.
     */
    private int pendingPermRequest = -1;
    private int pendingPermRequestType = -1;

    private LoadTask infoLoader;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    boolean showingTrackInfo;
    private Toast toast;
    private int rotation;

    /**
     * Tint that applyThemeColor gives to play, pause, stop and the title and time text.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * While these are false, the matching context-menu entries are not added and selecting their
     * groups does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates the context-menu share entry, and shareActionVisible keeps the toolbar
     * share item.
     */
    private boolean shareAllowed = true;
    private boolean shareActionVisible = true;

    /**
     * These views are looked up lazily by the setters. onStop and playTrack clear some of them so
     * that the next call looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * bindRequested stops onStart from binding twice while a connection is pending. onStop unbinds
     * when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Phase flag for the blink runnable.
     */
    private boolean titleToggle = false;

    /**
     * Created in the constructor, so it posts to the thread that constructs the activity.
     */
    private final Handler handler;
    private BlinkController blinkRunner;
    private CacheSyncTask cacheSyncTask;
    private Runnable progressRunner;
    private ServiceConnection cacheConnection;
    private ServiceConnection serviceConnection;

    /**
     * Builds the service connections and runnables that the later callbacks share. No views exist
     * yet, so each runnable reads the view fields when it runs.
     */
    public Radio68784() {
        this.handler = new Handler();
        this.toast = null;
        this.rotation = -1;
        this.streamMode = PlayerType.STREAM;
        this.autoPlayTrack = -1;
        this.titleToggle = false;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to ServiceBinder, and the service is taken from its
                // reference, which may yield null.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                syncPlaybackUi();
                if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
                // If the service holds a non-empty playlist that isSameAs ours, the activity
                // adopts the service's instance so both share the index and state. A different
                // non-empty playlist is left in place. An empty or missing one is replaced by
                // ours.
                if (playlist != null && audioService != null) {
                    Playlist oldSrvPl = audioService.getPlaylist();
                    if (oldSrvPl != null && oldSrvPl.size() != 0) {
                        if (playlist.isSameAs(oldSrvPl)) {
                            playlist = oldSrvPl;
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(oldSrvPl);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    }
                    // A track requested by the launching intent plays first and clears both
                    // autoplay flags. Otherwise a pending autoplay starts track 0.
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
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared. audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                // The shared cache file is set first, so the activity's own cache file is then
                // merged into it.
                audioCacheService.setCacheFile("audio_cache.dat");
                audioCacheService.mergeCacheFile("Radio68784_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                infoLoader = null;
            }
        };
        // Each run shows the time text when titleToggle is true and hides it otherwise, then flips
        // the flag. BlinkController decides how often it runs.
        this.blinkRunner = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleToggle ? View.VISIBLE : View.INVISIBLE);
                    titleToggle = !titleToggle;
                }
            }
        });
        // Polls the service position and shows it on the seek bar and the time text. It reposts
        // itself one second later only while the service is playing, so a pause or stop ends the
        // loop. A position of -1 shows 0:00 and is still passed to the seek bar.
        this.progressRunner = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    int pos;
                    if (seekBar != null) {
                        pos = audioService.getPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressRunner, 1000);
                        }
                        return;
                    }
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through currentTimeView.
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunner, 1000);
                    }
                }
            }
        };
    }

    /**
     * The playlist is published through the manager's static slot before the service starts,
     * because the SAVE intent carries only the file name. The reply arrives as PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.action.SAVE", null, this, Radio68784_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68784_playlist.json");
        Radio68784_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMS is passed on with
     * the request.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.action.LOAD", null, this, Radio68784_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68784_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Lower-cases the fixed prefix, which gives "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist template (path, expand mode, shuffle and repeat modes, owner class)
     * through the static slot. It then sends the resource arrays that hold the track files,
     * titles, descriptions and types for the manager to expand. The refresh spinner is shown until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68784_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.path = "Radio68784/radio_playlist_4";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = currentShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        Radio68784_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68784_track_files);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68784_track_titles);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68784_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68784_track_types);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68784_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist.
     * Then it restores the saved scroll position.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68784));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        // Pending autoplay runs only when the service is stopped, or paused on another playlist,
        // so playback that is already going is not interrupted. autoPlayTrack is cleared after any
        // attempt, and autoPlayPending is cleared as well unless neither flag was set.
        if (playlist != null && audioService != null) {
            boolean isSamePlaylist;
            boolean isStopped;
            if (autoPlayTrack >= 0) {
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Both buttons report through positiveClickListener, which tells them apart by its which
     * argument. Back or a tap outside the dialog goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, positiveClickListener).setNegativeButton(android.R.string.cancel, positiveClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then calls setAsRingtone at once if write-storage is already granted (0
     * is PERMISSION_GRANTED), or asks for it. Functions 1, 2 and 3 map to ringtone types 1, 2 and
     * 4. The second argument is passed to setAsRingtone as the track index.
     */
    private void withStoragePermission(int function, int ringtoneType) {
        pendingPermRequest = function;
        pendingPermRequestType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale is due, the system request is made only after the user confirms.
            // The request code is the function, so onRequestPermissionsResult can choose the type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE. Any
                        // answer other than positive clears the pending request.
                        switch (which) {
                            case -2:
                                pendingPermRequest = -1;
                                pendingPermRequestType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio68784.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermRequest);
                                return;
                            default:
                                pendingPermRequest = -1;
                                pendingPermRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermRequestType = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes straight to the system, and the pending values
            // stay set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, function);
            return;
        }
        switch (function) {
            case 1:
                setAsRingtone(ringtoneType, 1);
                break;
            case 2:
                setAsRingtone(ringtoneType, 2);
                break;
            case 3:
                setAsRingtone(ringtoneType, 4);
                break;
            default:
                break;
        }
        // Reached only when the permission was already held, after the action has run.
        pendingPermRequest = -1;
        pendingPermRequestType = -1;
    }

    /**
     * Applies the mode to both the activity's and the service's playlist objects, and stores it
     * under PLAYLIST_MODE with a synchronous commit. A toast is shown only for a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through its setter. The activity's playlist is updated as well, so
     * the repeat cycle in onClick reads the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller asks for it and
     * the service is playing this playlist. The buttons are found lazily, and a missing pause
     * button ends the method after play has been updated.
     */
    private void updateControls(boolean showPauseButton) {
        boolean currentTrackPlaying = showPauseButton && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (currentTrackPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (currentTrackPlaying) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68784_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, the
     * layout manager is set before refreshAdapter can run, and saved state is read before the code
     * decides how to load the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68784_activity_title);
        // The controls come from radio_controls through this stub. With View.NO_ID the
        // inflated root keeps its own id.
        ViewStub topBar = (ViewStub) findViewById(R.id.music_controls);
        if (topBar != null) {
            topBar.setLayoutResource(R.layout.radio_controls);
            topBar.setInflatedId(View.NO_ID);
            if (topBar.inflate() == null) {
                topBar.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop all route to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Replaces the -1 placeholder with the default station index.
        if (this.themeColor == -1) {
            this.themeColor = StationNames.getDefaultIndex(this);
        }
        boolean showTrackInfo = false;
        // Restores the dialog contents and flags written by onSaveInstanceState. A saved
        // trackInfoItem means a lookup was in progress.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so a recreation does not play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading, the activity waits for its broadcast instead of
        // sending a new request. A fresh start still works out whether the playlist can expand.
        if (Radio68784_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68784_track_types, R.array.Radio68784_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio68784_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // When the manager is not loading, an expandable playlist is requested from it. Any
            // other playlist is built straight from the resource arrays and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68784_track_types, R.array.Radio68784_track_files);
            if (this.playlistExpandable) {
                long maxAgeMS;
                this.needRefreshAction = true;
                // While a track-info dialog is showing or being restored, the age limit passed is
                // 0.
                if (this.showingTrackInfo || showTrackInfo) {
                    maxAgeMS = 0;
                } else {
                    // Reload playlist after a day
                    maxAgeMS = 1000 * 60 * 60 * 24;
                }
                loadPlaylist(maxAgeMS);
            } else {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.path = "Radio68784/radio_playlist_4";
                Playlist.PlaylistBuilder builder = pb.fromResources(this, R.array.Radio68784_track_files, R.array.Radio68784_track_titles, R.array.Radio68784_track_descriptions, R.array.Radio68784_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                refreshAdapter();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is read once, at creation.
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColor take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info box and dialog 3 is the spinner shown while info is fetched.
        // Dismissing either one clears its state.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the lookup and removes the dialog, so the
                        // next showDialog(3) builds it fresh.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is kept as a toolbar action with its icon, or removed.
        if (this.shareActionVisible) {
            MenuItem shareMI = menu.findItem(R.id.share);
            if (shareMI != null) {
                shareMI.setShowAsAction(2);
                if (shareMI != null) {
                    shareMI.setShowAsAction(2);
                    shareMI.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A reference to the refresh item is kept only when a refresh action is wanted. A spinner
        // requested earlier is started now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
        // -1 means no swatch is available. In that case only the theme color is reapplied, using
        // fallbackColor.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(fallbackColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Items not handled here are passed to the base class.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so refreshAdapter can
                // restore it.
                saveScroll();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio68784");
                Analytics.logDetail("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items are handled only when a playlist exists.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Builds the text from the service's now-playing text plus a remote item's uri, or
                // from the playlist's current item when the service has no current track. Example:
                // title X on remote item u gives listening_to(X), a space, then u. An empty text,
                // or the bare listening_to(""), falls back to the station name.
                String str = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        str = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currItem = this.audioService.getCurrentItem();
                    if (currItem != null && currItem.isRemote()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    str = describeItem(this.playlist.getCurrentItem());
                }
                if (str.length() == 0 || str.equals(getString(R.string.listening_to, ""))) {
                    str = getString(R.string.listening_to, StationNames.getName(this, this.themeColor));
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", str);
                startActivity(sendIntent);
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
                // Stop is sent to the service as an intent rather than a direct call.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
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
     * Called when a lookup finishes. The lookup fields are cleared at once. Then, through the
     * handler, the spinner is removed, the fields are filled and dialog 2 is shown scrolled to the
     * top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo sinfo) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio68784.this.removeDialog(3);
                    fillTrackInfo(item, sinfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio68784.this.showDialog(2);
                    // The analytics detail records whether the uri differs from lastBadHtml.
                    Analytics.logDetail("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With stream info, the title gets the song on a new line after a blank line, and the
     * Shoutcast section lists status, listeners, peak, maximum and bitrate. Without stream info
     * only the item title and description are kept. Artist, album and year are always cleared.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo sinfo) {
        String shoutcastDesc;
        if (sinfo != null && sinfo != StreamInfo.empty()) {
            String cr = System.getProperty("line.separator");
            trackInfoTitle = sinfo.getSongTitle().length() > 0 ? item.title + cr + cr + sinfo.getSongTitle() : item.title;
            // A non-zero status is shown as online and zero as offline.
            shoutcastDesc = new StringBuilder()
                    .append(getString(sinfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(cr)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(sinfo.currentListeners), Integer.valueOf(sinfo.uniqueListeners))).append(cr)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(sinfo.peakListeners))).append(cr)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(sinfo.maxListeners))).append(cr)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(sinfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastDesc = "";
        }
        trackInfoShoutcast = shoutcastDesc;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Returns false for a null uri and for a uri equal to lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Drops the finished lookup and its item, so a saved state does not restart it.
     */
    void clearTrackInfo() {
        this.infoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks for the file inside the
     * service's cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Example: title Song, album A, no artist and year 1999 gives "Song (A, 1999)", and a remote
     * item then adds a space and its uri. With no title the uri alone is used. With neither, the
     * result is listening_to(""), which callers replace with the station name.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (!(item == null || item.title == null || item.title.length() <= 0)) {
            result = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                result = result + " (";
                if (hasAlbum) {
                    result = result + album;
                    if (hasArtist) {
                        result = result + ", " + artist;
                    }
                } else if (hasArtist) {
                    result = result + artist;
                }
                if (hasYear) {
                    result = result + (hasAlbum || hasArtist ? ", " : "") + year;
                }
                result = result + ")";
            }
            if (item.isRemote()) {
                if (result.length() > 0) {
                    result = result + " ";
                }
                result = result + item.uri;
            }
        } else if (item != null) {
            String url = item.uri;
            if (url != null && url.length() > 0) {
                result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Runs before each showing. Dialog 2 is refilled from the fields every time, and dialog 3
     * starts a new lookup every time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The artist, album, year, Shoutcast and description sections are each hidden
                // (heading, line and text) when their field is null or empty.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    View heading;
                    View line;
                    TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                    }
                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(this.trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the text is laid out. Only
                        // the description branch restores trackInfoScrollY.
                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // There are three kinds of lookup. Live streams use RemoteTrackInfoTask unless
                // their uri is the last bad one. Assets are read through a file descriptor.
                // Everything else uses HtmlInfoTask on the uri. Each task is stored in infoTask so
                // that a cancel or onDestroy can stop it.
                final AudioItem trackGetInfoItem = this.trackInfoItem;
                if (trackGetInfoItem != null) {
                    if (trackGetInfoItem.type.isLiveStream()) {
                        if (isNewHtml(trackGetInfoItem.uri)) {
                            this.trackInfoItem = trackGetInfoItem;
                            RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new Radio68784_TrackInfoDownloadListener(this, trackGetInfoItem));
                            this.infoTask = streamTask;
                            streamTask.execute(new String[]{trackGetInfoItem.uri});
                            return;
                        }
                        // A uri already known to be bad shows the dialog without stream details.
                        showTrackInfo(trackGetInfoItem, StreamInfo.empty());
                        return;
                    }
                    this.trackInfoItem = trackGetInfoItem;
                    MetadataListener callback = new Radio68784_TrackInfoMetadataListener(this, trackGetInfoItem);
                    if (trackGetInfoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        this.infoTask = assetTask;
                        try {
                            String srcUri = trackGetInfoItem.uri;
                            // The playlist may still be loading here. With folder "music" and uri "one.mp3"
                            // the asset path is "music/one.mp3".
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                srcUri = folder + "/" + srcUri;
                            }
                            // openFd throws IOException when no uncompressed asset exists at that
                            // path. The catch then clears the lookup and posts an error runnable.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(srcUri)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio68784_TrackInfoErrorRunnable(this, trackGetInfoItem));
                            }
                            return;
                        }
                    }
                    HtmlInfoTask fileTask = new HtmlInfoTask(callback);
                    this.infoTask = fileTask;
                    fileTask.execute(new String[]{trackGetInfoItem.uri});
                    return;
                }
                // With no item to look up, the spinner is replaced by an error dialog on the
                // handler's thread.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            trackInfoItem = null;
                            android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(Radio68784.this).setTitle(R.string.dialog_error_title).setMessage(R.string.error_get_track_info_failed);
                            b.setPositiveButton(R.string.ok, null);
                            b.create().show();
                        }
                    });
                }
                Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the ringtone functions from withStoragePermission, and a
        // grantResults[0] of 0 is a grant. The pending values are cleared afterwards in every
        // case, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingPermRequestType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingPermRequestType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.pendingPermRequestType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermRequest = -1;
        this.pendingPermRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Acts on the manager's last recorded status on return: EXPANDED triggers a new expand,
        // and SAVED a load with a one-day limit (86400000 ms).
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus playlistStatus = Radio68784_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
    public void onPause() {
        super.onPause();
        // The list position is stored whenever the activity leaves the foreground.
        saveScroll();
        this.retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys must match the ones onCreate reads.
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The info dialog's scroll offset is captured only while it is showing. Otherwise the last
        // stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read from preferences on each start.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // The bind stays requested until onServiceConnected. Flag 1 is Context.BIND_AUTO_CREATE,
        // so binding also creates the service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            bindService(startIntent, this.serviceConnection, 1);
        }
        // Each receiver is registered only after onStop has removed the previous one, so repeated
        // starts do not register it twice.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev396765.app377067.Radio68784.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Covers a service that was already connected before this start.
        syncPlaybackUi();
    }

    /**
     * The playlist is saved unless the manager is expanding. The cache sync is cancelled, the
     * service is unbound and all three receivers are removed.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped during an expand, because the expand request saves its own result.
        if (this.playlistExpandable && !Radio68784_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // bindRequested is included so that a bind still in progress is also undone.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The blink and the progress poll start again from onServiceConnected after onStart binds.
        stopTimeBlink();
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunner);
        }
        // Clearing these makes the next setTrackTitle and resetProgress look the views up again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so that it does not report to a destroyed activity.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * phone hardware for ringtone type 1. Each failure shows its own toast. The work itself goes
     * to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        AudioItem item = null;
        if (isStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps 1, 2 and 4 to their names. Any other value throws IllegalArgumentException, so callers
     * must pass only these.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int tmp;
        switch (ringtoneType) {
            case 1:
                tmp = R.string.ringtone;
                break;
            case 2:
                tmp = R.string.notification_sound;
                break;
            case 4:
                tmp = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(tmp);
    }

    /**
     * statusText is updated even when no title view exists, so the title survives until a view is
     * found or the state is saved.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the playlist index before the service receives the playlist, then starts the play
     * action with that index. The item comes from the adapter, so nothing happens until
     * refreshAdapter has created it.
     */
    private void playTrack(int which) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(which);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(which);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", which);
            startService(intent);
            // Cleared because syncPlaybackUi sets the title only when this view is null.
            this.trackTitleView = null;
            if (this.serviceBound) {
                syncPlaybackUi();
            } else {
                this.bindRequested = true;
                // When the service is not bound yet, the same play intent is used to bind.
                bindService(intent, this.serviceConnection, 1);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position means no row, so the click is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68784");
    }

    private void syncPlaybackUi() {
        // Works only when the service is playing this playlist. A position of -1 shows 0:00, and
        // the poll is started only while playing.
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is taken from the service only when no title view is cached, which
                // playTrack and onStop arrange.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int pos = this.audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (this.audioService.isPlaying()) {
                    if (this.currentTimeView != null) {
                        this.currentTimeView.postDelayed(this.progressRunner, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * Leaves the time text visible whatever phase the blink stopped in. Nothing happens until the
     * time view has been found.
     */
    private void stopTimeBlink() {
        if (this.blinkRunner != null && this.currentTimeView != null) {
            this.blinkRunner.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (this.blinkRunner != null) {
            this.blinkRunner.start();
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private static boolean isStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager) getSystemService("phone");
        // 0 is TelephonyManager.PHONE_TYPE_NONE. A missing manager counts as having telephony.
        return mgr == null || mgr.getPhoneType() != 0;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult continues the flow from there.
     */
    private void withSettingsPermission(int type, int request_type) {
        this.pendingPermRequest = type;
        this.pendingPermRequestType = request_type;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingPermRequest = -1;
                        pendingPermRequestType = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermRequest = -1;
                        pendingPermRequestType = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermRequestType = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before API 23 the check is skipped and writing is assumed to be allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen with permission, the stored request continues into
        // withStoragePermission. Without permission the request is dropped.
        if (requestCode == 50 && canWriteSettings()) {
            if (!(this.pendingPermRequest == -1 || this.pendingPermRequestType == -1)) {
                withStoragePermission(this.pendingPermRequest, this.pendingPermRequestType);
            }
        } else if (requestCode == 50) {
            this.pendingPermRequest = -1;
            this.pendingPermRequestType = -1;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        // Pushes the playlist and plays its current index, or index 0 when there
                        // is no playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        eventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio68784");
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    // When the service is playing this playlist, previous and next go to the
                    // service. Otherwise they only move the local index and redraw the rows.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE based on currentShuffleMode, and
                    // shows a toast for the new mode.
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
                    // playlist it starts from OFF.
                    switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track position, which
     * onContextItemSelected reads back. The info entry is added only for a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int which) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(which)) {
                AudioItem item = this.playlist.getItem(which);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, which, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneAllowed && hasTelephony()) {
                    menu.add(1, which, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationAllowed) {
                    menu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmAllowed) {
                    menu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareAllowed) {
                    menu.add(4, which, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Every handled group returns true even when its checks end with nothing done. Unknown groups,
     * and an item id of -1, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        AudioItem audioItem;
        Intent cacheIntent;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm go through the write-settings step first when
                // it is needed, then the storage step.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            withStoragePermission(1, position);
                            break;
                        } else {
                            withSettingsPermission(1, position);
                            break;
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            withStoragePermission(2, position);
                            break;
                        } else {
                            withSettingsPermission(2, position);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            withStoragePermission(3, position);
                            break;
                        } else {
                            withSettingsPermission(3, position);
                            break;
                        }
                    }
                    break;
                case 4:
                    // The share text comes from describeItem, with the station name used when the
                    // item has neither title nor uri.
                    if (this.shareAllowed) {
                        shareIntent = null;
                        int err = 0;
                        if (this.playlist != null) {
                            AudioItem curr = this.playlist.getItem(position);
                            if (curr != null) {
                                String title = describeItem(curr);
                                if (title.equals(getString(R.string.listening_to, ""))) {
                                    title = getString(R.string.listening_to, StationNames.getName(this, this.themeColor));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", title);
                            } else {
                                err = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            err = R.string.error_no_playlist;
                        }
                        if (shareIntent == null) {
                            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                            break;
                        } else {
                            startActivity(shareIntent);
                            break;
                        }
                    }
                    break;
                case 6:
                    // Stores the item and shows the spinner. onPrepareDialog(3) then starts the
                    // lookup.
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.trackInfoItem = audioItem;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                case 11:
                    // Downloads the track and asks the cache to start playback when it finishes.
                    // It does this through a PendingIntent for the audio service's PLAY action,
                    // carrying the index, playlist id, manager prefix, title and a pending load
                    // intent. Each PendingIntent gets its own code from RequestCodes.next(), so
                    // they do not replace each other.
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (!(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())) {
                            int autoPlayRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String trackTitle = audioItem.title;
                            Intent autoPlayServiceIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
                            autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", Radio68784_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio68784_PlaylistManager.createLoadIntent(this, "Radio68784_playlist.json");
                            autoPlayServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayServiceIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // Uses the bound cache service directly when there is one.
                                // Otherwise it starts the service with a DOWNLOAD intent carrying
                                // the same data.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    cacheIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(cacheIntent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio68784");
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }
                    break;
                case 12:
                    // Starts a download without autoplay, under the same downloadable and not-live
                    // checks.
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService == null) {
                                cacheIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                break;
                            }
                            this.audioCacheService.startDownload(audioItem.uri);
                            break;
                        }
                    }
                    break;
                case 13:
                    // Cancelling works only through a bound cache service.
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            break;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio68784");
                    break;
                case 16:
                    // Pause and stop (16, 17) act only when this position is the current track of
                    // the service's playlist.
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            shareIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(shareIntent);
                            break;
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            shareIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(shareIntent);
                            break;
                        }
                    }
                    break;
                case 18:
                    // Resets the track's saved progress to 0, stopping playback first if it is the
                    // current track. The rows are redrawn when anything changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean needsUiRefresh = false;
                        boolean isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isPlaying) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            needsUiRefresh = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            needsUiRefresh = true;
                        }
                        if (needsUiRefresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when the service is not bound.
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete(audioItem.uri);
                                break;
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                                break;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Precedence: the activity playlist's mode first, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Shared file for the shuffle and repeat modes. saveScroll uses the activity's own preferences
     * instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressWhenReady so that onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction() {
        boolean startProgress = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgress = false;
        }
        this.progressWhenReady = startProgress;
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row, with -1 (none visible) stored as 0. With a playlist it
     * also stores the player state and the current index.
     */
    private void saveScroll() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScroll() {
        // Scrolls to the stored row, or to row 0 when nothing was stored.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A value of -1 takes the primary color from the toolbar theme, and if that theme attribute is
     * missing, primaryColor keeps its previous value. The secondary color is derived from
     * primaryColor the same way. Play, pause, stop and the title and time text are tinted with
     * primaryColor.
     */
    private void applyThemeColor(int c) {
        if (c == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                c = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                this.primaryColor = c;
            }
        } else {
            this.primaryColor = c;
        }
        this.accentColor = this.primaryColor;
        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), this.primaryColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reuses one Toast object and updates its text for each new non-empty message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
}
