/*
 * Runs a radio playlist screen: it shows the station list in a RecyclerView, drives playback
 * through a bound AudioService, and keeps cache records in step through a bound AudioCacheService.
 * The list is either built directly from resource arrays or, when those arrays need expanding,
 * loaded, expanded and saved by the Radio80330_PlaylistManager service. That service answers
 * through local broadcasts handled by PlaylistManagerReceiver, and player broadcasts reach
 * AudioServiceReceiver. The activity's playlist and audioService fields are the shared state
 * almost every path reads, and isCurrentPlaylist decides whether player events touch this screen
 * at all. onStart binds the player and registers the receivers, and onStop undoes both. Long-press
 * menus add track info dialogs, sharing, setting a track as a ringtone, notification or alarm
 * sound behind two permission prompts, and cache download or delete actions.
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
 * Acts as its own click listener for the control bar buttons and as the adapter's item-click and
 * context-menu listener; refreshList passes this activity in all three roles when it builds the
 * AudioListAdapter.
 */
public class Radio80330 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the control bar from the audio service's local broadcasts. It is registered in
     * onStart and unregistered in onStop, so nothing arrives while the screen is stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless this screen's list is the one the service is
            // playing, so playback started from another screen never moves this seek bar or title.
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for a name that isn't a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so the service must always send a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is starting: the title comes from the service, pause replaces
                    // play, any paused-time blink stops with the time left visible, and the seek
                    // bar and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updateNowPlaying also posts progressUpdater, which then advances the time
                    // once a second for as long as the service reports it is playing.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused, the time text blinks; each tick of blinker's runnable flips
                    // currentTimeView between visible and invisible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // seekBar is looked up again here because onStop sets the field to null,
                        // and a Stopped broadcast can be the first event after a restart.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared after a stop unless it already reads the no-track
                        // string, which is kept so the user still sees why nothing is shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Every row is redrawn after any state change so per-row play markers follow the
                // player; the other broadcasts leave the list alone.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent; the time text is updated even
                // before the seek bar is found.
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
                // Missing or empty text shows the no-track string. Otherwise, while the service is
                // stopped and the title isn't already the no-track string, the title is cleared
                // instead, matching what the Stopped case does.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-URI records with the files on disk
     * and with the player's current item, returning TRUE when any record changed so onPostExecute
     * redraws the list. It reaches the playlist and both services through its activity field, and
     * onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio80330 activity;

        @Override
        protected final void onPostExecute(Object x0) {
            Boolean status = (Boolean) x0;
            // A cancelled task skips the redraw even if records were changed before cancellation.
            if (!isCancelled()) {
                if (status && activity.recycler != null) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] x0) {
            boolean dirty = false;
            // With no playlist or no bound cache service nothing is checked and the result is
            // FALSE.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheIsActive = CachePrefs.isCacheEnabled();
                boolean streamingIsActive = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // The player's item only counts when the player is on this same list;
                    // otherwise AudioItem.empty() is compared against each row instead.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // isCancelled is tested before each item, so cancel(true) from onStop ends the
                    // pass between items rather than mid-record.
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean onScreen = item.isSameAs(playerItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached keeps that mark only while caching is
                                // enabled and its file still exists in the cache directory;
                                // otherwise it is marked as not existing and the list becomes
                                // dirty.
                                if (cacheItem.cached) {
                                    if (!(cacheIsActive && Radio80330.isCachedFile(activity, cacheItem.fileName))) {
                                        activity.audioCacheService.setFileExists(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded items are hidden or reset depending on the cache settings.
                                    if (cacheIsActive && Radio80330.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setFileExists(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    // Both outcomes for a DOWNLOADED record change it, so the list
                                    // is marked dirty either way.
                                    dirty = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED record starts downloading if its
                                // item can be downloaded and isn't a live stream; a PLAYING or
                                // STREAMING record whose item the player isn't using on this list
                                // drops to STOPPED.
                                if (streamingIsActive && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !onScreen)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            if (sameList && onScreen) {
                                // Mirror the player's state for the item it is using.
                                CacheItem.CacheState cacheState;
                                // The player's own item takes STREAMING or PLAYING while playing,
                                // depending on isStreaming, and PAUSED while paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A player that is neither playing nor paused leaves the
                                    // record alone, and this item doesn't mark the list dirty.
                                    continue;
                                }
                                activity.audioCacheService.setState(uri, cacheState);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the on-disk checks run; no record is moved to
                    // a player state.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // A cached record whose file is still present is skipped
                                    // without marking the list dirty.
                                    if (cacheIsActive && Radio80330.isCachedFile(activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFileExists(uri, false);
                                } else {
                                    // Records that are neither cached nor DOWNLOADED are left as
                                    // they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // Downloaded items are hidden or reset depending on the cache settings.
                                    if (cacheIsActive && Radio80330.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setFileExists(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return Boolean.valueOf(dirty);
        }
    }

    /**
     * Handles the playlist manager's replies to loadPlaylist and expandPlaylist; the list itself
     * is not in the broadcast but is read from Radio80330_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev396765.app377067.Radio80330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, since it compares the service's list with
                // the old one; true also when the service has no list yet.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Repeat comes from the saved REPEAT_MODE, and shuffle from getPlaylistMode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // A null list leaves the screen's current list, adapter and service untouched.
                Playlist loadedPlaylist = Radio80330_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncWithService carries the player's current index and state into the loaded
                    // list and gives it to the service, before the adapter is pointed at it.
                    syncWithService(playlist);

                    refreshList();

                    // The loaded list, now carrying the saved shuffle and repeat modes, is written
                    // back through the manager.
                    savePlaylist();

                    // The service is given the list again and told player type 3 when it had been
                    // on this list or had none.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // The paused-time blink is restarted here because the Paused broadcast may
                    // have come while the lists didn't match and been dropped by
                    // isCurrentPlaylist.
                    if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app377067.Radio80330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so a fresh list is built and sent off for
                // expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app377067.Radio80330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case but without savePlaylist, because expandPlaylist's
                // request already asks the manager to save after expanding.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio80330_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshList();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh indicator is hidden whether or not a list came back.
                hideRefreshing();
            } else if ("com.mivorio.dev396765.app377067.Radio80330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app377067.Radio80330.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status not in PlaylistStatus; only ERROR_EXPANDING is
                    // acted on, by hiding the refresh indicator that expandPlaylist showed.
                    PlaylistStatus listStatus = PlaylistStatus.valueOf(status);
                    switch (listStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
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


    /**
     * Builds share text for an item as listening_to with the title and its details. Example: title
     * T, album A, artist R and year Y give T (A, R, Y); artist and year alone give T (R, Y); none
     * of them gives just T. A web URL item also gets a space and its URI appended. Without a title
     * the URI is used alone, and with neither the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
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
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title = title + audioItem.uri;
                }
                nowPlaying = title;
            } else {
                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // The built text fills the listening_to format string; an empty build returns an empty
        // string so callers can fall back to the station name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Sets a track as ringtone (requestCode 1), notification sound (2) or alarm sound (3) once
     * write-external-storage is granted. The soundType argument carries the track index chosen in
     * the context menu: it is stored in pendingSoundType and passed as setItemAsSound's first
     * parameter, while requestCode picks the RingtoneManager type. Without the permission, the
     * pending pair waits for onRequestPermissionsResult, which uses the same code.
     */
    private void requestStorageAndSetSound(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setItemAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSound(soundType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after use so a later onActivityResult finds no leftover request.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        } else {
            // When Android reports that the user refused before, an explanation comes first; OK
            // requests the permission with pendingRequestCode, while Cancel, any other button or a
            // back press clear the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio80330.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            } else {
                // The permission request reuses the set-as-sound code (1 to 3), so
                // onRequestPermissionsResult can tell which sound type was wanted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * -1 until onCreate fills it from StationNames.getDefaultIndex. It is passed to
     * StationNames.getName for the fallback share text.
     */
    int defaultColor = -1;

    private static boolean firstRun = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * pendingRequestCode (1 to 3) and pendingSoundType (the track index) keep a set-as-sound
     * request alive across the storage and write-settings prompts; -1 means none is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    private PlayerType playerPreference = PlayerType.STREAM;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private boolean shareMenuVisible = true;
    /**
     * These flags gate both the context-menu entries added in onCreateItemContextMenu and their
     * handling in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * The list this screen shows; replaced by onCreate or PlaylistManagerReceiver, and compared
     * with the service's list by isCurrentPlaylist.
     */
    private Playlist playlist;
    /**
     * Set when the player binding connects and cleared in onDestroy, so every use checks it for
     * null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Connects the screen to the player: stores the service, refreshes the control bar, reconciles
     * which list instance is in use, and runs any auto-play request that was waiting for the
     * service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The service comes out of the binder's serviceRef; the checks below allow for it
            // being null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service already has a non-empty list equal to this one, the screen adopts the
            // service's instance so both share one current index, and the adapter is switched to
            // it; an empty or missing service list is replaced by this screen's list.
            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                if (playing != null && playing.size() != 0) {
                    if (playlist.isSameAs(playing)) {
                        playlist = playing;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // A track asked for by the launching intent's AutoPlayTrack extra is played once
                // the service exists, and both auto-play flags are cleared so refreshList won't
                // start it a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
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
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Stores the cache service when it connects, points it at its shared cache file and then
     * merges this screen's own cache file; disconnecting clears cacheBound and dialogTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio80330_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            dialogTask = null;
        }
    };
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private LoadTask dialogTask;

    /**
     * Created once by showToast and reused, so each new message replaces the text of the same
     * Toast.
     */
    private Toast toast = null;
    /**
     * Both colors start at the same fixed value and are overwritten by applyToolbarColors in
     * onCreate and again when the toolbar swatch arrives.
     */
    private int currentColor = -0x20000001;
    private int accentColor = -0x20000001;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;
    private boolean serviceBoundOnStart = false;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand; then
     * the list is loaded, saved and refreshed through that service, and onRestart and onStop act
     * on it.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshing runs before the menu exists; onCreateOptionsMenu starts the
     * indicator once refreshItem is available.
     */
    private boolean refreshProgressPending;
    /**
     * Each run of this runnable flips currentTimeView's visibility; after blinker.stop() callers
     * set the view back to VISIBLE because the last flip may have left it hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;
    /**
     * Views looked up lazily through findViewById; onStop clears trackTitleView and seekBar so
     * they are found again, and a null trackTitleView also makes updateNowPlaying rewrite the
     * title.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views safely.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set as soon as bindService is called, so onStart doesn't bind twice before the connection
     * arrives and onStop unbinds even if it never connected.
     */
    private boolean bindRequested = false;
    private MenuItem refreshItem;
    private int displayRotation = -1;
    /**
     * -1 means no specific track waits to be played; autoPlayPending asks for track 0 instead.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Content of the track info dialog (id 2), filled by setTrackInfo, kept in the saved instance
     * state and copied into the views by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item whose track info is being fetched for the track info dialog.
    AudioItem pendingItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's URI by isDifferentFromLastBad; a match skips the remote lookup
     * and shows the dialog with empty stream info. Saved with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be on screen; onPrepareDialog fills it only when set, and
     * its OK or cancel clears it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Last text given to setTrackTitle; compared with the no-track string and saved across
     * recreation.
     */
    private String statusText;
    private int swatchColor;


    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or missing storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * From API 23 (M) changing system settings needs the user's approval, checked with
     * Settings.System.canWrite; earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE can't ring for calls, so the ringtone option is hidden or
     * refused; a missing TelephonyManager is treated as a phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With -1 the color comes from the toolbar theme's primary color and stays unchanged if the
     * theme attribute is missing; any other value is used as given. accentColor is taken from the
     * theme's secondary color, with currentColor passed along, and the play, pause and stop icons
     * plus the title and time text are tinted with currentColor.
     */
    private void applyToolbarColors(int color) {
        if (color != -1) {
            currentColor = color;
        } else {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                currentColor = color;
            }
        }

        accentColor = currentColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), currentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(currentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int textColor, int detailTextColor) {
        if (textColor != -1) {
            swatchColor = textColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(detailTextColor);
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view isn't found yet, so the saved state and the
        // comparisons in the receiver still see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Refreshes the control bar from the service, but only while this screen's list is the one
     * being played. The title is rewritten only when trackTitleView is null, which happens after
     * playTrack or onStop cleared it; a position of -1 shows 0:00.
     */
    private void updateNowPlaying() {
        if (audioService == null) {
            return;
        }

        if (!isCurrentPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying() && currentTimeView != null) {
                // Starts the once-a-second progressUpdater, which reschedules itself while the
                // service keeps playing.
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        // Runs even when the service has no current track, so the buttons still follow isPlaying.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Any other list always shows play, so the buttons never claim this list is playing when
        // the service plays something else.
        playing = playing && isCurrentPlaylist();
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
     * Polls the service's position each second and reposts itself only while it is playing, so it
     * stops on its own after a pause or stop; onStop also removes it from both views it may be
     * posted on.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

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
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Selects the track in the list, hands the list to the service and starts the service with its
     * play action and the track index. startService comes before bindService, so the service keeps
     * running after onStop unbinds; when not yet bound, the control bar is refreshed by
     * onServiceConnected instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        // Nothing is sent when the adapter has no item at that index or the service isn't
        // connected, although the list's index has already moved.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            final Intent playService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playService.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);

            startService(playService);

            // Clearing the cached title view makes the next updateNowPlaying rewrite the title for
            // the new track.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playService, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Registers a fresh, unexpanded list as the manager's current playlist, then asks the manager
     * service to expand it from the four resource arrays and save it to the JSON file. The answer
     * comes back as PLAYLIST_EXPANDED or ERROR to PlaylistManagerReceiver, which hides the refresh
     * indicator shown here.
     */
    private void expandPlaylist() {
        final Intent expandIntent
                = new Intent("com.mivorio.dev396765.app377067.Radio80330.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio80330_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio80330/radio_playlist_27";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // Repeat is left OFF here; the receiver applies the saved REPEAT_MODE when the expanded
        // list comes back.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio80330_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio80330_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio80330_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio80330_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio80330_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80330_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshing();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio80330.PlaylistManager.action.SAVE", null, this, Radio80330_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80330_playlist.json");
        // The manager saves its current playlist, so this screen's list is set there before the
        // SAVE request is started.
        Radio80330_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON list, passing maxAge in milliseconds; the result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio80330.PlaylistManager.action.LOAD", null, this, Radio80330_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80330_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Finishes a lookup: it clears the running lookup and, on the main thread, swaps the progress
     * dialog (3) for the info dialog (2), filled from the item and stream data, starting at the
     * top. The analytics detail depends on whether the item's URI differs from lastBadHtml.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logDetail("Radio", "Show Track Info",
                            isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        // Compared by identity with StreamInfo.empty(), so only that exact instance counts as
        // having no stream data.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A song title is put under the station title after a blank line: station T and song S
            // give T, two line separators, then S; without a song only T is used.
            trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? item.title + separator + separator + streamInfo.getSongTitle()
                    : item.title;
            // The statistics block holds online or offline status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, one per line.
            shoutcast = new StringBuilder()
                    .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(streamInfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(streamInfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blank here, so onPrepareDialog hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Drops the running lookup, as its result has arrived.
     */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Callers pass an item URI; null counts as not different, so a missing URI never triggers a
     * remote lookup.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static boolean isCachedFile(Radio80330 activity, String fileName) {
        // True only when the cache service is bound, the name is non-empty, and the file exists in
        // the service's cache directory.
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Gives newPlaylist to the player, first copying the player's position and state into it when
     * the lists correspond. If the service has no list, the new list is handed over with nothing
     * copied; if the lists don't correspond, the method returns without handing it over.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // Unless the player's list is a different list from both this screen's current list
                // and the new one, the player's position is carried into the new list. The
                // player's own index is used if it still points at the player's item. Otherwise
                // the item is looked up by equality, then by URI. An index of -1 or one out of
                // range leaves the new list's index alone.
                if (!current.matches((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                }
                int index = current.getCurrentIndex();
                // Example: with the player's list at index 2 and that entry still being the
                // player's item, the new list gets index 2; if the entry moved, the item X is
                // searched for, say found at 5 by equality or else by URI, giving 5; if neither
                // search finds it, index stays -1.
                if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                // The player's state is copied even when no index could be matched.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener yesNoListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; a back
        // press goes to cancelListener instead.
        Dialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * Asks for write-settings access before a sound can be set. OK opens the system write-settings
     * screen for this app with request code 50, where onActivityResult resumes the stored request;
     * Cancel or back clear it.
     */
    private void requestWriteSettingsPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            // Created once with empty text and reused by later calls.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Applies the shuffle mode to both this screen's list and the service's list and stores it
     * under PLAYLIST_MODE, which getPlaylistMode reads first; commit writes synchronously.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String showMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    /**
     * Repeat mode reaches the service through setRepeatMode, while the shuffle mode above is
     * written straight into the service's list; both are stored in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (showMessage != null && showMessage.length() > 0) {
            showToast(showMessage);
        }
    }

    private SharedPreferences getPrefs() {
        // Preferences file for shuffle and repeat modes; it is separate from getPreferences, which
        // holds this screen's list position.
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, that the item isn't a live
     * stream, and a phone for ringtones, showing a long toast on the first failure. The work
     * itself goes to SetRingtoneService along with the item, the list folder and the type.
     */
    private void setItemAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                }
            } else {
                Toast.makeText(Radio80330.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio80330.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Row saved by saveListState under listIndex; 0 when nothing was saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * player state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * Priority: saved PLAYLIST_MODE, then this screen's list, then the service, then SEQUENTIAL. A
     * saved name that isn't a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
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
     * Gate for most control bar updates: needs a connected service and a list equal to the one the
     * service holds.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view; before the menu exists it only sets
     * refreshProgressPending, which onCreateOptionsMenu acts on.
     */
    private void showRefreshing() {
        boolean pending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        refreshProgressPending = pending;
    }

    private void hideRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also clears the pending flag so a later menu creation doesn't restart the indicator.
        refreshProgressPending = false;
    }

    private static String getEventKey() {
        // Lower-cases the prefix and appends _event, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventKey();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio80330");
    }

    /**
     * Menu group ids encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and each item id carries the track index, which onContextItemSelected reads back.
     * Track info is offered only for an existing item, and the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio80330_activity_title);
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen; the result code is ignored and
        // canWriteSettings is checked directly, resuming the stored request when access was given.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingSoundType != -1) {
                        requestStorageAndSetSound(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Starts or resumes the service on this screen's list at its current index, or 0 without a
        // list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                startService(playServiceIntent);

                getEventKey();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio80330");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseServiceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopServiceIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays another list, only this screen's selection moves and the rows
            // are redrawn; nothing starts playing.
            if (isCurrentPlaylist()) {
                Intent playServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playServiceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                final Intent playServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playServiceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches back
            // to SEQUENTIAL.
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, using this list's mode or OFF
            // without a list.
            Playlist.RepeatMode repeatMode = playlist != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 marks an item not
        // added there.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog(3) then starts the
            // lookup for pendingItem.
            case 6:
                if (this.playlist != null) {
                    AudioItem selectedItem = this.playlist.getItem(index);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            // Uses the item's share text, falling back to listening_to with the name StationNames
            // gives for defaultColor when the item yields none.
            case 4:
                if (shareAllowed) {
                    String sharedText = "";
                    Intent sharingIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            sharedText = buildNowPlayingText(audioItem);
                            if (sharedText.length() == 0) {
                                String appName = StationNames.getName(this, defaultColor);
                                sharedText = getString(R.string.listening_to, appName);
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;

            // Without write-settings access the user is first sent to grant it, and the same code
            // and index resume in onActivityResult; groups 2 and 3 follow the same pattern.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            // Groups 11 to 19 are playback and cache actions on the row; any other group goes to
            // super.
            default:
                Intent playerService;

                Intent intent = null;
                boolean trackPlayed = false;
                switch (item.getGroupId()) {
                    case 14:
                    case 15:
                        playTrack(index);
                        trackPlayed = true;
                        break;

                    // Pause here, and stop in group 17, act only when this list is the service's
                    // list and index is its current track.
                    case 16:
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            playerService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playerService);
                        }
                        break;

                    case 17:
                        if (audioService != null && this.playlist != null
                                && this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            playerService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playerService);
                        }
                        break;

                    // Resets the item's saved progress to 0, stopping playback first when it is
                    // the track being played; the rows are redrawn only if something changed.
                    case 18:
                        {
                            boolean dirty = false;
                            if (audioService != null && this.playlist != null) {
                                if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoResume(false);
                                    audioService.stopPlayback();

                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress(this.playlist.getUri(index), 0);
                                    }

                                    dirty = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setProgress(this.playlist.getUri(index), 0);

                                    dirty = true;
                                }

                                if (dirty) {
                                    RecyclerView.Adapter adapter = recycler.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                        break;

                    // Queues a download through the bound cache service, or without a binding
                    // builds a DOWNLOAD intent with AUTOPLAY false that is started after the
                    // switch.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem queuedAudioItem = this.playlist.getItem(index);
                            if (queuedAudioItem != null && queuedAudioItem.isDownloadable() && !queuedAudioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent(
                                            "com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", queuedAudioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                                } else {
                                    audioCacheService.startDownload(queuedAudioItem.uri);
                                }
                            }
                        }
                        break;

                    // Downloads then plays: a PLAY intent for this track and list, plus a
                    // PendingIntent to reload the saved playlist, are wrapped so the cache service
                    // can fire the play after the download. Each PendingIntent gets its own code
                    // from RequestCodes.next, since with flag 0 an existing matching PendingIntent
                    // would be returned instead.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem queuedAudioItem = this.playlist.getItem(index);
                            if (queuedAudioItem != null && queuedAudioItem.isDownloadable() && !queuedAudioItem.type.isLiveStream()) {
                                int playReqId = RequestCodes.next();
                                Playlist playlist = this.playlist;

                                String title = queuedAudioItem.title;

                                Intent intent1 = new Intent(
                                        "com.mivorio.dev396765.app377067.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);

                                intent1.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
                                intent1.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    intent1.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent1.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", Radio80330_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    intent1.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio80330_PlaylistManager.createLoadIntent(this, "Radio80330_playlist.json");
                                intent1.putExtra(
                                        "com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(
                                                this,
                                                RequestCodes.next(),
                                                loadIntent,
                                                0)
                                );

                                PendingIntent pendingPlayIntent =
                                        PendingIntent.getService(this, playReqId, intent1, 0);

                                if (pendingPlayIntent != null) {
                                    // A bound cache service takes the play intent directly;
                                    // otherwise AudioCacheService is started with a DOWNLOAD
                                    // intent carrying AUTOPLAY true and the same PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(queuedAudioItem.uri, false, true, pendingPlayIntent);
                                    } else {
                                        intent1 = new Intent(
                                                "com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        intent1.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", queuedAudioItem.uri);
                                        intent1.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);

                                        intent1.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                                        startService(intent1);
                                    }
                                    trackPlayed = true;
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent started after the switch.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem cachedAudioItem = this.playlist.getItem(index);
                            if (cachedAudioItem != null) {
                                if (audioCacheService == null) {
                                    intent = new Intent(
                                            "com.mivorio.dev396765.app377067.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", cachedAudioItem.uri);
                                } else {
                                    audioCacheService.delete(cachedAudioItem.uri);
                                }
                            }
                        }
                        break;

                    // Cancelling a download needs a bound cache service; without one nothing
                    // happens.
                    case 13:
                        if (this.playlist != null && audioCacheService != null) {
                            AudioItem cachedAudioItem = this.playlist.getItem(index);
                            if (cachedAudioItem != null) {
                                audioCacheService.cancelDownload(cachedAudioItem.uri);
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }

                // Only set by the unbound branches of groups 12 and 19.
                if (intent != null) {
                    startService(intent);
                }

                // Play analytics are logged only for groups 11, 14 and 15.
                if (trackPlayed) {
                    getEventKey();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio80330");
                }
        }

        // Every handled group reports the event as consumed, even when its guard skipped the
        // action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio80330_activity_title);

        // Inflates the radio control bar into the stub; if inflation returns nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id the inflated layout already has.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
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

        // The list view must exist in audio_main, as it is used without a null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = StationNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo = false;
        // A pending lookup saved under GettingTrackInfo also counts as restoring track info, which
        // changes the load age chosen below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play extras are read only on first creation, so a rotation doesn't restart the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // While the manager is still loading, its broadcast will bring the list, so none is built
        // here.
        if (Radio80330_PlaylistManager.isBusyLoading(this)) {
            // Playlist is already managed. We may need to refresh it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio80330_track_types, R.array.Radio80330_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio80330_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        } else {
            // A list that needs no expansion is built straight from the four resource arrays and
            // shown at once, with no manager round trip.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio80330_track_types, R.array.Radio80330_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio80330/radio_playlist_27";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this,
                                R.array.Radio80330_track_files,
                                R.array.Radio80330_track_titles,
                                R.array.Radio80330_track_descriptions,
                                R.array.Radio80330_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            } else {
                needRefreshAction = true;
                // On a normal start maxAge is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; when a
                // track info dialog or lookup is being restored it is 0.
                long maxAge = 0;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAge);
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout moPubContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, moPubContentLayout);

        WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the list in; then restores
     * the scroll position and runs a pending auto-play, which onServiceConnected runs instead when
     * the service connects later.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio80330));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                // If we are stopped or we're on another list, start playing the
                // requested track.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                // If we are stopped or we're on another list, start playing
                // the first track.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and clears showingTrackInfo on OK or
     * cancel; 3 is an indeterminate progress dialog whose cancel stops the running lookup and
     * discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is forced onto the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (shareMenuVisible) {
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

        // The refresh item is kept only for expandable lists, and an indicator requested before
        // the menu existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout moPubContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, moPubContentLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running lookup so its result can't reach a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * showBack true marks the item as handled; otherwise super decides.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean showBack = false;

        int itemId = item.getItemId();
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            showBack = true;
        } else if (itemId == R.id.refresh) {
            // Expand the playlist.
            saveListState();
            expandPlaylist();

            getEventKey();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio80330");

            String title = null;

            Analytics.logDetail("Radio", "Refresh", title);

            showBack = true;
        } else if (itemId == R.id.repeat_mode_all) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                showBack = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                showBack = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                showBack = true;
            }
        } else if (itemId == R.id.share) {
            // Share the current item if there is one playing, or otherwise just
            // default text about listening to us.
            String sharedText = "";
            // The service's text is used unless it is the no-track string, and a remote item
            // appends its URI after a space. Example: text S with remote URI U gives listening_to
            // with S, a space, then U.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    sharedText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (sharedText.length() > 0) {
                        sharedText += ' ';
                    }
                    sharedText = sharedText + audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                sharedText = buildNowPlayingText(audioItem);
            }

            if (sharedText.length() == 0) {
                String appName = StationNames.getName(this, defaultColor);
                sharedText = getString(R.string.listening_to, appName);
            }

            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, sharedText);

            startActivity(intent);

            showBack = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle items leave showBack false, so super also sees them after the mode is
            // set.
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffleMode, null);
            showBack = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffleMode, null);
            showBack = false;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                final Intent stopServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopServiceIntent);
            }
            showBack = true;
        }
        return showBack || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and player index on every pause, so restoreListScroll has a
        // value after any return.
        saveListState();

        retained = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // pendingSoundType holds the track index here, and the code picks the sound type;
                // the pending pair is cleared afterwards whether or not access was granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For a managed list, re-reads the manager's saved status: EXPANDED asks for a fresh
        // expansion, and SAVED reloads with a one-day limit of 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio80330_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Handled in onCreate.
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Returns early unless the info dialog should be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // Each section below (title, artist, album, year, stream statistics, description)
                // shows its heading, divider and text only when its value is non-empty, and hides
                // all three otherwise.
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for a new dialog or the saved offset after
                            // recreation.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // Starts the lookup that fits the item: no item posts an error runnable; a live stream
            // fetches remote stream info unless its URI equals lastBadHtml, which shows empty info
            // directly; an asset reads the asset file; anything else gets an HTML lookup. The
            // listener objects receive this activity and the item.
            case 3:
                if (pendingItem == null) {
                    if (handler != null) {
                        handler.post(new Radio80330_UnableToGetInfoRunnable(this));
                    }
                    Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
                } else if (pendingItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(pendingItem.uri)) {
                        final AudioItem theItem = pendingItem;

                        pendingItem = theItem;
                        RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new Radio80330_TrackInfoDownloadListener(this, theItem));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{theItem.uri});
                    } else {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    final AudioItem theItem = pendingItem;

                    pendingItem = theItem;

                    MetadataListener callback = new Radio80330_TrackInfoMetadataListener(this, theItem);

                    if (theItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;

                        try {
                            String uri = theItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Example: folder radio and URI a.mp3 give radio/a.mp3.
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio80330_TrackInfoErrorRunnable(this, theItem));
                            }
                        }
                    } else {
                        HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
                        infoTask = htmlTask;
                        htmlTask.execute(new String[]{theItem.uri});
                    }
                }
                break;
        }
    }

    /**
     * Writes the keys onCreate reads back; the scroll offset is taken from the live dialog only
     * while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player preference is read again on each start.
        playerPreference = PodcastPreferences.getPlayerType(this);

        // Binds to AudioService with a START action and player type 3 unless bound or already
        // requested; BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev396765.app377067.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; onStop unregisters it and nulls the field,
        // allowing the next start to register it again.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.Radio80330.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio80330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio80330.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio80330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio80330.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Fills the control bar at once if the service is already connected; otherwise
        // onServiceConnected does it.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A managed list is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio80330_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even if the connection never arrived, since bindService was called, and resets
        // both flags so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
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

        if (blinker != null) {
            blinker.stop();
        }
        // Stops the progress loop on the time view and leaves the time visible after the blink
        // stopped.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshing();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause clears it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
