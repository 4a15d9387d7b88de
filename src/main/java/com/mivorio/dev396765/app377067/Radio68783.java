/*
 * Shows a list of radio stations and drives their playback through a bound AudioService. Local
 * broadcasts from the service keep the list rows, the title text, the elapsed time and the play
 * and pause buttons in step with it. The station list is built directly from resource arrays, or,
 * when those resources are expandable, loaded, expanded and saved as JSON by a playlist manager
 * service whose results come back through PlaylistManagerReceiver. onStart binds the service and
 * registers three receivers, and onStop undoes both. onServiceConnected reconciles this screen's
 * playlist with the service's before any pending auto-play starts. Context menu actions set tracks
 * as system sounds behind storage and write-settings prompts, share station text, manage cache
 * entries, and open a track info dialog that background tasks fill.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.mivorio.dev396765.app377067.Playlist.AdvanceReason;
import com.mivorio.dev396765.app377067.Playlist.ExpandMode;
import com.mivorio.dev396765.app377067.Playlist.PlaylistBuilder;
import com.mivorio.dev396765.app377067.Playlist.RepeatMode;
import com.mivorio.dev396765.app377067.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The radio activity: a list of stations with playback controls.
 */
public class Radio68783 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ContextMenuListener, AudioListAdapter.ItemClickListener {
    /**
     * Looked up in onCreate without a null check. The broadcast handlers, playTrack and the
     * context menu call getAdapter on it directly, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by saveListPosition and restoreListPosition, which read and restore the first fully
     * visible row through it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Static, so every instance of this screen shares the one checker created in the static block
     * below. isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker;
    /**
     * -1 means no station index has been chosen yet. onCreate replaces it with
     * StationNames.getDefaultIndex, and both share paths pass it to StationNames.getName for their
     * fallback text.
     */
    int themeColor = -1;
    /**
     * Cached lookup of R.id.track_title. onStop and playTrack set it to null, which makes
     * updatePlaybackUi take the title from the service again and makes setTrackTitle look the view
     * up afresh.
     */
    private TextView trackTitleView;
    /**
     * Used to pass results from a permission request to the proper method for
     * the specific permission.
     */
    private int pendingPermRequest = -1;
    /**
     * The position of the item that a pending permission request is for.
     */
    private int pendingPermRequestType = -1;
    /**
     * Current requested playback mode.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so quick taps on shuffle or repeat replace the shown
     * message instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * primaryColor and accentColor start at the same fixed ARGB value. applyThemeColor overwrites
     * them: onCreate calls it with -1, and it is called again once the toolbar swatch is ready.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    private static boolean firstRun = true;

    static {
        // Runs once when the class is loaded, before any instance exists.
        parentChecker = new MivorioActivity.ParentChecker();
    }

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every playback
     * action tests it for null and either does nothing or falls back to acting on the local
     * playlist while it is unset.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. onStop also clears
     * bindRequested, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    /**
     * On connection, the UI is refreshed, any paused-state blink is restarted, the activity's
     * playlist and the service's playlist are reconciled, and then any auto-play request from the
     * launching intent is carried out.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The checks below allow for the binder's reference giving null, in which case only
            // the UI refresh runs and updatePlaybackUi returns at once.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // When the service is paused on this same playlist, the elapsed time starts flashing
            // again, just as a Paused broadcast would make it.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    // If the service has no list, or an empty one, it takes this screen's list. If
                    // it already holds an equal list, this screen adopts the service's instance,
                    // so the current index and player state are shared objects. A service playing
                    // some other list is left untouched.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        // 3 is the same player type value that every play intent from this screen
                        // sends as PLAYER_TYPE.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            // The adapter is pointed at the service's instance so that row
                            // highlighting follows the object the service actually advances.
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // An explicit track from the AutoPlayTrack extra wins over autoPlayPending,
                    // which plays row 0. Both are cleared so that a later rebind does not replay.
                    // For example, a launch with AutoPlayTrack=2 plays row 2 once, and
                    // autoPlayTrack returns to -1.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0); // Play the first track.
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference is kept until onDestroy, so
            // null checks on it still pass after a disconnect.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * When connected, the cache service gets its shared cache file set first, and then this
     * screen's own cache file is merged into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio68783_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Also drops infoLoader on disconnect.
            infoLoader = null;
        }
    };
    /**
     * When this is null, the cache menu actions fall back to starting AudioCacheService with an
     * action intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop so that a sync started for this screen does not finish
     * against a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Each run flips the elapsed-time view between visible and invisible, which makes the time
     * flash while playback is paused. It is started on Paused and stopped on Playing, Stopped,
     * Preparing and in onStop. Every stop is followed by forcing the view visible, because the
     * last toggle may have left it hidden.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = titleToggle ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                titleToggle = !titleToggle;
            }
        }
    });
    /**
     * The visibility the next blink tick applies. It flips after each tick.
     */
    private boolean titleToggle = false;
    private TextView currentTimeView;
    /**
     * Reads the service position, shows it, and reposts itself 1000 ms later only while the
     * service reports playing. The loop therefore ends by itself once playback pauses or stops. A
     * position of -1 means none is known, and the time shows "0:00".
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String posStr = TimeFormatter.format(pos);
                        setCurrentTimeText(posStr);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String posStr = TimeFormatter.format(pos);
                        setCurrentTimeText(posStr);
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

    /**
     * Handles the service's local broadcasts. Every broadcast is ignored unless the service is
     * playing this screen's playlist, so playback of another list never changes this UI.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return; // The service isn't for the current playlist.
            }
            // Each playback state sets the buttons and the blink. After the switch the whole list
            // is redrawn so that row indicators follow the new state.
            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState constant
                // name, so senders must put PlaybackState.name() there.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Playing stops the blink and leaves the time visible. The pause button shows
                    // because updateControls(true) also confirms that this playlist is current.
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        if (currentTimeView != null && blinkRunner != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updateControls(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    // The seek bar is looked up again because onStop sets it to null. Progress and
                    // time return to zero. A title showing the no-track text stays; any other
                    // title is blanked.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControls(false);
                        if (currentTimeView != null && blinkRunner != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text at once, shows the pause
                    // button, and resets progress, since the new track starts from zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (currentTimeView != null && blinkRunner != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                int pos;
                if (seekBar != null) {
                    pos = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    pos = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        track = "";
                    }
                }
                setTrackTitle(track);
            } else if (!"com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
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
     * Reacts to the playlist manager's broadcasts. The loaded or expanded list is read from
     * Radio68783_PlaylistManager.getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist field is replaced, since isSameAs must compare
                // against the old list. A service with no playlist counts as free to take the new
                // one.
                boolean playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Loaded playlists keep the current repeat mode and get the mode from
                // getPlaylistMode, whatever was stored with them.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                // A null result leaves the current list and the UI unchanged. Otherwise the new
                // list takes over the modes, is handed to the service with its current item
                // carried across by setPlaylistFromExpansion, is redrawn, and is written back
                // through savePlaylistToFile.
                Playlist newPlaylist = Radio68783_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromExpansion(playlist);
                    refreshList();
                    savePlaylistToFile();
                    // A service that was playing the old list, or had none, is pointed at the new
                    // list even if setPlaylistFromExpansion did not already do so.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from resources. The result comes
                // back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like PLAYLIST_LOADED, but nothing is saved here, because expandPlaylist
                // asks the manager to save after expanding. The refresh spinner is hidden even
                // when no list came back.
                boolean playlistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio68783_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromExpansion(playlist);
                    refreshList();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS carries a PlaylistStatus name, and valueOf throws on any other string.
                // Only ERROR_EXPANDING is acted on, by hiding the refresh spinner.
                String statusStr = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                PlaylistStatus status;
                if (statusStr != null) {
                    status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Maps the RINGTONE_* values 1, 2 and 4 to the label used in toast messages; any other value
     * throws. setTrackAsSound turns the alarm code 3 into RINGTONE_ALARM (4) before calling
     * setRingtoneFromTrack, so a 3 never reaches this method.
     */
    private String getRingtoneTypeName(int tag) {
        int stringId;
        switch (tag) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(tag));
        }
        return getString(stringId);
    }

    /**
     * Row index from the AutoPlayTrack extra on a fresh start, or -1 for none. refreshList or
     * onServiceConnected uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Returns the generic event name for Analytics logging.
     *
     * @return The event name, based on the base name for the code.
     */
    private static String getEventName() {
        // Lower-cases the literal and appends the suffix, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private LoadTask infoLoader;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. Any other row is
     * played and logged as a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return; // No valid item
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68783");
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker, with the key "material", whether the parent screen can
        // be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    public String[] getParentClassNamesArray() {
        // The parent screen class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The manager takes the list from its static slot, not from the intent, so setCurrentPlaylist
     * has to run before startService. The file name matches the one used by the load and expand
     * requests.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.action.SAVE", null, this, Radio68783_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68783_playlist.json");
        Radio68783_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxPlaylistAge goes to the manager as MAX_AGE_MILLISECS. onCreate passes 0 when a track info
     * dialog or lookup is being restored, and MAX_PLAYLIST_AGE_MILLISECS otherwise. The answer
     * arrives through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.action.LOAD", null, this, Radio68783_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68783_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * The trackInfo* texts are filled by showTrackInfo, read by onPrepareDialog, and saved and
     * restored with the instance state, so an open info dialog shows the same content after
     * recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Item whose info lookup is running. When it is set at save time it is written to the bundle,
     * and onCreate treats its presence as an interrupted lookup.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml. A live stream whose URI equals it skips the remote lookup and
     * shows empty stream info. It is kept across recreation through the saved state.
     */
    volatile String lastBadHtml;

    /**
     * Builds the "listening to" text for sharing an item: its title with
     * artist, album and year in parentheses, followed by its URI if it can be shared.
     */
    private String listeningToText(AudioItem item) {
        // Builds the text from the item's own fields. With title "Jazz", artist "A", no album and
        // year "1999" it gives "Jazz (A, 1999)". Album and year alone give "Jazz (Album, 1999)",
        // and year alone gives "Jazz (1999)". A remote item gets " " plus its URI appended. With
        // no title the URI alone is used, and with neither the result is the listening_to string
        // with empty text, which both share callers test for.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * May be called from a lookup callback, so the task fields are cleared at once while the
     * dialog work is posted to handler. handler was created with the activity and runs on its
     * thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed first, so only the info dialog remains on
                    // screen.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    final String lineSeparator = System.getProperty("line.separator");
                    // A null or StreamInfo.empty() result means no stream metadata. Only the
                    // station title is shown, and the empty stream text hides that section.
                    if (result != null && result != StreamInfo.empty()) {
                        // A song title from the stream goes below the station title after a blank
                        // line, e.g. "Jazz" then an empty line then "Some Song". An empty song
                        // title leaves the station title alone.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder scInfoBuilder = new StringBuilder();
                        // A nonzero status reads as online. The lines that follow list current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        scInfoBuilder.append(getString(result.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        scInfoBuilder.append(lineSeparator);
                        scInfoBuilder.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        scInfoBuilder.append(lineSeparator);
                        scInfoBuilder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        scInfoBuilder.append(lineSeparator);
                        scInfoBuilder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        scInfoBuilder.append(lineSeparator);
                        scInfoBuilder.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = scInfoBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections. The description comes from the item, and the scroll offset is
                    // reset so the new dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // The analytics detail records whether this URI equals lastBadHtml.
                    String subAction = "Valid 7.html";
                    if (!isNewHtml(item.uri)) {
                        subAction = "Invalid 7.html";
                    }
                    Analytics.logDetail("Radio", "Show Track Info", subAction);
                }
            });
        }
    }

    /**
     * Chosen in onCreate by Playlist.isExpandable, or restored from the saved state. It decides
     * whether the list is loaded or expanded by the manager or built in place, and whether onStop
     * saves the list and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, row 0 is played once both the list and the service are ready. onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;
    private boolean retaining;

    /**
     * The list shown by the adapter. onServiceConnected may replace it with the service's equal
     * instance, and the manager broadcasts replace it with loaded or expanded lists.
     */
    private Playlist playlist;

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The RINGTONE_* values go to SetRingtoneService as RINGTONE_TYPE. They differ from the
     * PERMISSION_* codes 1 to 3 that setTrackAsSound and the permission callbacks use.
     */
    private static final int RINGTONE_DEFAULT = 1;
    private static final int RINGTONE_NOTIFICATION = 2;
    private static final int RINGTONE_ALARM = 4;
    /**
     * Created during construction, so posts run on the activity's main thread. showTrackInfo
     * depends on this to touch dialogs from lookup callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a phone radio exists when a ringtone is wanted. Each failure
     * shows its own toast and stops. On success SetRingtoneService gets the item, the playlist
     * folder and the type.
     */
    private void setRingtoneFromTrack(final int position, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs a phone radio. Notification and alarm sounds are
                // still allowed on devices without one.
                if (!hasPhoneRadio() && type == RINGTONE_DEFAULT) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Precedence is this screen's playlist, then the service's shuffle mode, then the stored
     * PLAYLIST_MODE preference, defaulting to SEQUENTIAL. valueOf throws on a stored name that is
     * not a ShuffleMode; setShuffleMode stores mode.name(), so its values round-trip.
     */
    private ShuffleMode getPlaylistMode() {
        ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
            }
        }
        return mode;
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio68783_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68783_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The visible list position is saved on each pause, so refreshList can return to the same row
     * later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * Reads "listIndex" from the activity's private preferences, defaulting to row 0. refreshList
     * calls this after each adapter change, so the list returns to the saved row.
     */
    private void restoreListPosition() {
        int position = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt("listIndex", position);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's player state name and current index. commit writes synchronously before onPause
     * continues.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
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
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        // bindRequested stops a second bind while an earlier one is still waiting for
        // onServiceConnected. The receivers are registered with LocalBroadcastManager only when
        // null, and onStop unregisters them and sets them to null, so each start registers one
        // fresh set.
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action and PLAYER_TYPE 3 travel with the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the connection arrives this does nothing, because audioService is null.
        // onServiceConnected runs it again once bound.
        updatePlaybackUi();
    }

    /**
     * True only when the service's playlist is the same list as this screen's. This is the gate
     * for broadcasts, button state and prev/next routing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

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

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written out before the screen goes away, unless the manager
        // is already saving or expanding.
        if (playlistExpandable && !Radio68783_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested covers a bind that was issued but has not connected yet, which still needs
        // unbindService. Both flags are cleared so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Each receiver is unregistered and set to null, which lets onStart register a new one.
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
        // The blink and the progress loop start again from onServiceConnected after onStart binds.
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        // Pending progress ticks posted on the time view are removed, and the view is left visible
        // whatever the blink had set.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunner);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped, so the next title update and the next Stopped broadcast look
        // them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    private static boolean isExternalStorageMounted() {
        // Storage counts as usable only in the MEDIA_MOUNTED state; read-only and other states
        // fail.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime WRITE_SETTINGS grant, so writing system settings is
        // treated as allowed.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private boolean hasPhoneRadio() {
        // A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, returns false.
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * type is a PERMISSION_* code (1 ringer, 2 notification, 3 alarm), and index is the row. Both
     * are stored so the permission callback can finish the job. With storage permission granted,
     * the code is mapped to a RINGTONE_* value, e.g. 3 becomes RINGTONE_ALARM (4), and the pending
     * values are cleared. Otherwise the request is made with the type as its request code, after a
     * rationale dialog when Android asks for one.
     */
    private void setTrackAsSound(int type, final int index) {
        pendingPermRequest = type;
        pendingPermRequestType = index;
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int btn) {
                                switch (btn) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingPermRequest, the sound type,
                                        // so onRequestPermissionsResult can tell which sound was
                                        // wanted.
                                        ActivityCompat.requestPermissions(Radio68783.this,
                                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                          pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling the rationale clears both
                                        // pending values, so nothing is set later.
                                        pendingPermRequest = -1;
                                        pendingPermRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                pendingPermRequest = -1;
                                pendingPermRequestType = -1;
                            }
                        }
                                    );
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFromTrack(index, RINGTONE_DEFAULT);
                    break;
                case 2:
                    setRingtoneFromTrack(index, RINGTONE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(index, RINGTONE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermRequestType = -1;
        }
    }

    /**
     * The same listener serves both buttons. It tells them apart by the button constant passed to
     * onClick.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio68783.this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * These flags, like ringtoneAllowed, gate both the menu entries and their handlers. While they
     * are false, those entries are not added.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Set up the context menu, if the specified position is valid.
     *
     * @param menu     The context menu being built.
     * @param position The position of the item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its option constant as the group id and the row position as the item id.
        // onContextItemSelected decodes both, so a long press on row 5 followed by Share gives
        // group 4 and id 5.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(OPTION_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, which matches the check in
            // setRingtoneFromTrack.
            if (ringtoneAllowed) {
                if (hasPhoneRadio()) {
                    menu.add(OPTION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(OPTION_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(OPTION_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(OPTION_SHARE_STATION, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Context menu group ids. The item id of each entry carries the row position instead.
     */
    private static final int OPTION_RINGTONE = 1;
    private static final int OPTION_NOTIFICATION_SOUND = 2;
    private static final int OPTION_ALARM_SOUND = 3;
    private static final int OPTION_SHARE_STATION = 4;
    private static final int OPTION_SHOW_TRACK_INFO = 6;

    private static final int OPTION_ADD_LIVE_TO_CACHE = 11;
    private static final int OPTION_ADD_TO_CACHE = 12;
    private static final int OPTION_REMOVE_LIVE_FROM_CACHE = 13;
    private static final int OPTION_PLAY_TRACK = 14;
    private static final int OPTION_PLAY_CACHED_NAME = 15;
    private static final int OPTION_PAUSE_TRACK = 16;
    private static final int OPTION_STOP_TRACK = 17;
    private static final int OPTION_CLEAR_CACHED_ITEM = 18;
    private static final int OPTION_DELETE_CACHE_FILE = 19;

    private boolean ringtoneAllowed = false;
    /**
     * shareAllowed gates the context menu share entry; shareInMenu gates the toolbar share action.
     */
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    /**
     * Handle a selection from the context menu.
     *
     * @param item The selected menu item.
     * @return 'true' if a valid item was found, otherwise the superclass method's
     * result will be returned.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, and -1 goes straight to the superclass. Every handled
        // group returns true even when its guard blocks the action.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case OPTION_ALARM_SOUND:
                    if (alarmAllowed) {
                        // WRITE_SETTINGS is checked first. Without it the user is sent to the
                        // system screen, and onActivityResult resumes through setTrackAsSound,
                        // which then checks storage permission.
                        if (canWriteSettings()) {
                            setTrackAsSound(PERMISSION_ALARM_AUDIO, position);
                        } else {
                            requestWriteSettingsPermission(Radio68783.PERMISSION_ALARM_AUDIO, position);
                        }
                    }
                    break;
                case OPTION_DELETE_CACHE_FILE:
                    // Deletes through the bound cache service when available, otherwise through a
                    // DELETE action intent carrying the URI.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                Intent deleteCacheIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteCacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                startService(deleteCacheIntent);
                            }
                        }
                    }
                    break;
                case OPTION_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Only the item is recorded here. Preparing the progress dialog starts
                            // the lookup for pendingItem.
                            pendingItem = track;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case OPTION_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(PERMISSION_NOTIFICATION_AUDIO, position);
                        } else {
                            requestWriteSettingsPermission(Radio68783.PERMISSION_NOTIFICATION_AUDIO, position);
                        }
                    }
                    break;
                case OPTION_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(PERMISSION_RINGER_AUDIO, position);
                        } else {
                            requestWriteSettingsPermission(Radio68783.PERMISSION_RINGER_AUDIO, position);
                        }
                    }
                    break;
                case OPTION_SHARE_STATION:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = listeningToText(audioItem);
                                // Text equal to listening_to with an empty argument means the item
                                // had no title or URI, so the station name is used instead.
                                if (shareText.equals(getString(R.string.listening_to, ""))) {
                                    shareText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                case OPTION_ADD_LIVE_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams qualify. Two
                        // PendingIntents are built, one that reloads the saved playlist and one
                        // that plays this row with the playlist id, manager prefix and title. The
                        // play intent is handed to the cache service's download call, or sent as
                        // AUTOPLAY_INTENT in the fallback intent.
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next().
                            // PendingIntents with the same code and equal intents are reused by
                            // Android, so distinct codes keep them apart.
                            int requestCode = RequestCodes.next();
                            String audioId = audioItem.uri;
                            String audioName = audioItem.title;
                            Intent audioIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                audioIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", playlist.id);
                            }
                            String playlistFileName = Radio68783_PlaylistManager.getPrefsKeyPrefix();
                            audioIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", playlistFileName);
                            // An empty title is treated as no title, so the TITLE extra is left
                            // out.
                            if (audioName != null && audioName.isEmpty()) {
                                audioName = null;
                            }
                            if (audioName != null) {
                                audioIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", audioName);
                            }
                            Intent playlistLoadIntent = Radio68783_PlaylistManager.createLoadIntent(this, "Radio68783_playlist.json");
                            int rc = RequestCodes.next();
                            PendingIntent playlistIntent = PendingIntent.getService(this, rc, playlistLoadIntent, 0);
                            audioIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
                            PendingIntent contentIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                            if (contentIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioId, false, true, contentIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioId);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", contentIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio68783");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case OPTION_ADD_TO_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Same eligibility as above, but the download starts without any autoplay
                        // action.
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case OPTION_REMOVE_LIVE_FROM_CACHE:
                    // Cancelling a download needs the bound cache service. Without it, nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case OPTION_PLAY_TRACK:
                case OPTION_PLAY_CACHED_NAME:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio68783");
                    break;
                case OPTION_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the row that is the current track of the
                        // service's playlist, and auto-resume is turned off before the service is
                        // told.
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrent = currentPlaylist && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case OPTION_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean isCurrent = currentPlaylist && playlist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case OPTION_CLEAR_CACHED_ITEM:
                    if (audioService != null && playlist != null) {
                        boolean removed = false;
                        // For the current row, playback stops first and then the cached progress
                        // is reset to 0. Other rows have their progress reset only when the cache
                        // service is bound. Any change redraws the list.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            removed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            removed = true;
                        }
                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true; // Something was selected
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Asks the user to allow changing system settings. This will
     * only be called from the context menu.
     *
     * @param notification      The type of sound to set. This must be one
     *                          of the three values used for the set ringtone
     *                          action (ringtone, notification sound, or alarm noise).
     * @param selectedPosition The position of the selected item in the adapter.
     */
    private void requestWriteSettingsPermission(int notification, int selectedPosition) {
        // Stores the PERMISSION_* code and the row, so onActivityResult can pick up where this
        // left off. The positive button opens the system write-settings screen for this package
        // and waits for REQ_CODE_WRITE_SETTINGS.
        pendingPermRequest = notification;
        pendingPermRequestType = selectedPosition;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                                startActivityForResult(intent, Radio68783.REQ_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingPermRequest = -1;
                        pendingPermRequestType = -1;
                    }
                }
                            );
    }

    /**
     * The PERMISSION_* codes serve both as setTrackAsSound types and as runtime permission request
     * codes. REQ_CODE_WRITE_SETTINGS marks the settings screen result, and the DIALOG_* ids are
     * used with showDialog.
     */
    private static final int PERMISSION_RINGER_AUDIO = 1;
    private static final int PERMISSION_NOTIFICATION_AUDIO = 2;
    private static final int PERMISSION_ALARM_AUDIO = 3;
    private static final int REQ_CODE_WRITE_SETTINGS = 50;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Result method for permission requests.
     * <p/>
     * Request codes not declared in this class are passed to the super method.
     * <p/>
     * If the permission was granted, the pending item is set as the requested sound.
     * {@link #pendingPermRequest} and {@link #pendingPermRequestType} are reset afterwards.
     *
     * @param requestCode  The requested permission type.
     * @param permissions  The requested permission(s).
     * @param grantResults The result(s) for the permission(s).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type. pendingPermRequestType still holds the row stored by
        // setTrackAsSound. An empty grantResults array, as from an interrupted request, counts as
        // a denial.
        switch (requestCode) {
            case PERMISSION_RINGER_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermRequestType, RINGTONE_DEFAULT);
                }
                break;
            case PERMISSION_NOTIFICATION_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermRequestType, RINGTONE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM_AUDIO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingPermRequestType, RINGTONE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequest = -1;
        pendingPermRequestType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the settings screen the permission is checked again. If it is now granted
        // and a request is pending, setTrackAsSound runs, and it may still ask for storage
        // permission. Otherwise the pending values are cleared.
        if (requestCode == REQ_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermRequestType != -1) {
                    setTrackAsSound(pendingPermRequest, pendingPermRequestType);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareInMenu is set, share is pinned as an always-visible action with its icon;
        // otherwise it is removed.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int shareIconId = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(shareIconId);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed, recorded in progressWhenReady, is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which fits in an int.
     */
    private static final int MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    private MenuItem refreshMenuItem;

    /**
     * Expands the refresh action view as a spinner. If the menu has not been created yet, the
     * request is remembered in progressWhenReady, which onCreateOptionsMenu honours and the saved
     * state keeps.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a spinner requested earlier does not appear
     * later.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * getPreferences(MODE_PRIVATE) file that stores the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The current row is saved before expanding, and refreshList restores it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio68783");
                Analytics.logDetail("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes count as handled only when a playlist exists. The shuffle cases
                // leave handled false, so the superclass also receives them.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // The service's now-playing text is preferred, with the current item's URI
                // appended when it is remote, e.g. listening_to("Some Song") + " " + URI.
                // Otherwise the playlist's current item is described. Empty text falls back to the
                // station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String audioText = audioService.getNowPlayingText();
                    if (audioText != null && audioText.length() > 0) {
                        if (!audioText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, audioText);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = listeningToText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0 || shareText.equals(getString(R.string.listening_to, ""))) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68783_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout replaces the stub. When inflation yields no view, the stub is
            // hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons route clicks to onClick. updateControls later toggles play and pause
        // visibility.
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

        if (themeColor == -1) {
            themeColor = StationNames.getDefaultIndex(this);
        }
        boolean wasShowingTrackInfo = false;
        // Restores the info dialog state, the status text and the refresh flags. A restored
        // pendingItem means a lookup was interrupted, so it is treated like an open info dialog.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so a recreation does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // While the manager is loading or expanding, nothing is loaded here. Expandability is
        // recomputed only on a fresh start; a restore brings it from the saved state.
        boolean expandedPlaylistSaverExists = Radio68783_PlaylistManager.isLoadingOrExpanding(this);
        autoPlayPending = false;
        if (!expandedPlaylistSaverExists) {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Radio68783_track_types,
                                            R.array.Radio68783_track_files);
            // An expandable list shows the refresh action and is loaded from the saved file.
            // maxAge is 0 while info is being shown or fetched, and one day otherwise.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (wasShowingTrackInfo || pendingItem != null) {
                    maxAge = 0;
                } else {
                    maxAge = MAX_PLAYLIST_AGE_MILLISECS;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable list is built at once from the four resource arrays, with
                // automatic expand mode, the current shuffle mode and repeat off, and shown.
                PlaylistBuilder expander = new PlaylistBuilder(this);
                expander.path = "Radio68783/radio_playlist_3";
                PlaylistBuilder filled = expander.fromResources(this, R.array.Radio68783_track_files, R.array.Radio68783_track_titles, R.array.Radio68783_track_descriptions, R.array.Radio68783_track_types);
                filled.expandMode = ExpandMode.AUTOMATIC;
                ShuffleMode mode = getPlaylistMode();
                filled.shuffleMode = mode;
                filled.repeatMode = RepeatMode.OFF;
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            // The manager is busy, so the list comes later through PlaylistManagerReceiver.
            // Expandability is computed only on a fresh start, and the spinner is shown when the
            // manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Radio68783_track_types,
                                                R.array.Radio68783_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio68783_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wmgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wmgr.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // Applies the toolbar theme's colours until onToolbarSwatchReady supplies swatch colours.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Display rotation when the activity was created.
     */
    private int rotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * May be null. Progress updates then change only the time text, and a Stopped broadcast looks
     * the bar up again.
     */
    private SeekBar seekBar;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared with the no-track string.
     */
    private String statusText;
    /**
     * Set when a bind is issued and cleared in onStop, so onStart and playTrack do not bind twice.
     */
    private boolean bindRequested;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means no background swatch, so the controls keep their colour. The foreground colour
        // is always passed on, and -1 there selects the theme colour.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fgColor);
    }

    private void applyThemeColor(int fgColor) {
        // -1 takes the primary colour from the toolbar theme. If the theme attribute is missing
        // (0), primaryColor keeps its previous value. Only primaryColor is applied, to the play,
        // pause and stop icons and to the title and time text.
        if (fgColor == -1) {
            int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                fgColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, colorTheme));
                primaryColor = fgColor;
            }
        } else {
            primaryColor = fgColor;
        }
        accentColor = primaryColor;

        int colorTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, colorTheme), primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // These are managed dialogs. The info view is kept in a field so onPrepareDialog and
        // onSaveInstanceState can reach it. Closing it by OK or cancel clears showingTrackInfo, so
        // it is not reopened after recreation. Cancelling the progress dialog stops the lookup and
        // removes the dialog, so the next showDialog creates a fresh one.
        final Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs each time the dialog is shown. The title falls back to the no-title string,
                // and each of the five sections is hidden when its text is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String lastTitle = trackInfoTitle;
                        if (lastTitle == null || lastTitle.length() <= 0) {
                            title.setText(getString(R.string.track_has_no_title));
                        } else {
                            title.setText(lastTitle);
                        }
                    }
                    View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHead = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHead = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutCastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutCastHead != null) {
                            shoutCastHead.setVisibility(View.GONE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (shoutCast != null) {
                            shoutCast.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutCastHead != null) {
                            shoutCastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutCast != null) {
                            shoutCast.setText(trackInfoShoutcast);
                            shoutCast.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text is laid out.
                                // trackInfoScrollY is the saved offset, or 0 for a new dialog.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                // The lookup depends on the item. A live stream gets a remote lookup unless its
                // URI equals lastBadHtml. An asset is read through its file descriptor, prefixed
                // by the playlist folder, e.g. "radio" and "a.mp3" give "radio/a.mp3". Anything
                // else is read from its URI. With no pending item, an error runnable is posted.
                final AudioItem track = pendingItem;
                if (track != null) {
                    MetadataListener callback;
                    if (track.type.isLiveStream()) {
                        if (isNewHtml(track.uri)) {
                            pendingItem = track;
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoDownloadListener(this, track));
                            trackInfoTask = task;
                            task.execute(track.uri);
                        } else {
                            // This page is already known to give no stream info
                            showTrackInfo(track, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = track;
                        callback = new TrackInfoMetadataListener(this, track);
                        if (track.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String info = track.uri;
                                String dir = playlist != null ? playlist.folder : null;
                                if (dir != null && !"".equals(dir)) {
                                    info = dir + "/" + info;
                                }
                                task.execute(getAssets().openFd(info));
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                // On failure the progress dialog is removed, and the info dialog
                                // shows the track's own title and description.
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, track));
                                }
                            }
                        } else {
                            HtmlInfoTask task = new HtmlInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                    Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * A null URL counts as already known, so no remote lookup starts for it.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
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

    private int toolbarColor;

    /**
     * Sets the mode on both this screen's list and the service's list, which may be the same
     * object, and stores it as PLAYLIST_MODE for getPlaylistMode to fall back on. A toast appears
     * only when a message is given.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(RepeatMode mode, String message) {
        // The service is updated through its own setter before the local playlist field and the
        // REPEAT_MODE preference.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * The same Toast is reused for each message, so a new message replaces the one on screen.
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when set, so its presence on restore marks an interrupted
        // lookup. The scroll offset is read from the live view only while the info dialog is
        // showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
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

    private void updatePlaybackUi() {
        // Acts only when the service plays this playlist. The title comes from the service only
        // after onStop or playTrack has cleared trackTitleView. The progress loop starts when the
        // service is playing.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String posStr = "0:00";
                if (position != -1) {
                    posStr = TimeFormatter.format(position);
                }
                setCurrentTimeText(posStr);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunner, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this screen's list to the service and plays its current index, or 0 when
            // there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio68783");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service when it plays this list. Otherwise only the
                // local current index moves, and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step. No list counts as OFF.
                RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Plays the track at the provided index.
     * <p/>
     * If the service is not bound, it is bound with the play intent;
     * otherwise the playback UI is updated.
     *
     * @param index The index to play. If there is no item at it, nothing is played.
     */
    private void playTrack(int index) {
        // The current index is set before the adapter lookup. Everything after the lookup needs
        // audioService, so before the first connection this only moves the highlighted row.
        // trackTitleView is cleared so updatePlaybackUi fetches the new title from the service.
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
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
                startService(playIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi(); // Treat as if the service just got bound
                }
            }
        }
    }

    private void setCurrentTimeText(String time) {
        // The time view is looked up lazily, because onStop and layout changes can leave the field
        // unset.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Shows the pause button while the current playlist is playing,
     * otherwise the play button.
     *
     * @param isPlaying true if playing, otherwise false.
     */
    private void updateControls(boolean isPlaying) {
        // Pause shows only when playing and the service plays this list; otherwise play shows. For
        // example, with the service playing another list, this screen still shows play.
        boolean showButtons = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view cannot be found, so the text survives into the
        // saved state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setPlaylistFromExpansion(Playlist expanded) {
        // If the service's list equals the old or the new list, its current item is carried over:
        // first by the same index when that index still holds the item, then by item equality,
        // then by URI. The player state is copied as well. A service playing an unrelated list is
        // left alone. For example, a service with index -1 playing X takes X's index in the new
        // list, say 5.
        if (audioService != null) {
            if (expanded != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.ensureInitialized();
                    if (!serviceList.matches((Object) playlist)) {
                        if (!serviceList.isSameAs(expanded)) {
                            return;
                        }
                    }
                    int position = serviceList.getCurrentIndex();
                    // The index may differ, so look the current item up again
                    if (position == -1 ||
                            !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = expanded.indexOf(item);
                            if (position == -1) {
                                position = expanded.indexOfUri(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (expanded.isValidIndex(position)) {
                        expanded.setCurrentIndex(position);
                    }
                    expanded.playerState = audioService.getState();
                }
                audioService.setPlaylist(expanded);
                audioService.playerType = 3;
            }
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as its click and context menu
            // listener. Later calls only swap the playlist, and every call restores the saved row.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68783));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play runs only when the service is stopped, or paused on another list, so it never
        // interrupts this list's playback. autoPlayTrack is consumed either way. Without any
        // auto-play request the method returns early. With the service still null, the request
        // waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private void expandPlaylist() {
        Intent expanderIntent = new Intent("com.mivorio.dev396765.app377067.Radio68783.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68783_PlaylistManager.class);
        PlaylistBuilder expander = new PlaylistBuilder(this);
        expander.path = "Radio68783/radio_playlist_3";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager is given a playlist built with the same settings (path, expand mode, modes,
        // class name) before the EXPAND service starts. The resource array ids tell it what to
        // expand.
        Radio68783_PlaylistManager.setCurrentPlaylist(expander.build());
        expanderIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68783_track_files);
        expanderIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68783_track_titles);
        expanderIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68783_track_descriptions);
        expanderIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68783_track_types);
        expanderIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68783_playlist.json");
        expanderIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expanderIntent);
        // The spinner shows while the manager expands. PLAYLIST_EXPANDED or an ERROR with
        // ERROR_EXPANDING hides it.
        showRefreshProgress();
    }

    /**
     * Brings each row's cache entry in line with the files and the playback state, and reports
     * whether anything changed. radio must be assigned before execute, because doInBackground uses
     * it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio68783 radio;

        // Brings the cache states in line with the files and the playback state
        @Override
        protected Boolean doInBackground(Void... args) {
            // Becomes true on any state change, which tells onPostExecute to redraw the list.
            boolean updated = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Holds the cache-enabled setting, not the network state. When it is off, exists
                // stays false, so every cached entry is marked as having no file.
                boolean hasConnection = CachePrefs.isCacheEnabled();
                // has3G holds the auto-download setting. Queued downloads resume only when it is
                // on.
                boolean has3G = CachePrefs.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // When the service plays another list, playlistIsCurrent alone keeps every row
                    // from being treated as current.
                    boolean playlistIsCurrent = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistIsCurrent) {
                        currentItem = radio.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = radio.playlist.size();
                    for (int position = 0; position < itemCount; position++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(position);
                        if (item != null) {
                            String id = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (radio.audioCacheService.hasItem(id)) {
                                CacheItem cached = radio.audioCacheService.getItem(id);
                                if (cached.cached) {
                                    // Check that the cached file still exists
                                    boolean exists = hasConnection;
                                    if (hasConnection) {
                                        exists = radio.audioCacheService != null &&
                                                cached.fileName != null &&
                                                cached.fileName.length() > 0 &&
                                                new File(radio.audioCacheService.getLocalPath(id)).exists();
                                    }
                                    // If the file doesn't exist or caching is off,
                                    // set the item to no longer be cached.
                                    if (!exists) {
                                        radio.audioCacheService.setFileExists(id, false);
                                        updated = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry becomes cached if its file exists.
                                    // Otherwise, or with caching off, it goes back to NONE, and
                                    // either way the list needs redrawing.
                                    boolean exists = hasConnection;
                                    if (hasConnection) {
                                        exists = radio.audioCacheService != null &&
                                                cached.fileName != null &&
                                                cached.fileName.length() > 0 &&
                                                new File(radio.audioCacheService.getLocalPath(id)).exists();
                                    }
                                    if (exists) {
                                        radio.audioCacheService.setFileExists(id, true);
                                    } else {
                                        radio.audioCacheService.setState(id, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // Queued entries resume only with auto-download on, and only for
                                // downloadable items that are not live streams. Entries shown as
                                // playing or streaming that are not the service's current track
                                // are set to STOPPED.
                                if (has3G && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsCurrent || !isCurrent) {
                                        radio.audioCacheService.setState(id, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current row takes its state from the service. For example, a
                            // current row that the service is playing while streaming becomes
                            // STREAMING, and a paused service gives PAUSED.
                            if (playlistIsCurrent && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setState(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setState(id, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else {
                                    if (radio.audioService.isPaused()) {
                                        radio.audioCacheService.setState(id, CacheItem.CacheState.PAUSED);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no service, only the file checks run. No playback states are touched.
                    int itemCount = radio.playlist.size();
                    for (int position = 0; position < itemCount; position++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(position);
                        if (item != null) {
                            String id = item.uri;
                            if (radio.audioCacheService.hasItem(id)) {
                                CacheItem cached = radio.audioCacheService.getItem(id);
                                if (cached.cached) {
                                    // Check that the cached file still exists
                                    boolean exists = hasConnection;
                                    if (hasConnection) {
                                        exists = radio.audioCacheService != null &&
                                                cached.fileName != null &&
                                                cached.fileName.length() > 0 &&
                                                new File(radio.audioCacheService.getLocalPath(id)).exists();
                                    }
                                    // If the file doesn't exist or caching is off,
                                    // set the item to no longer be cached.
                                    if (!exists) {
                                        radio.audioCacheService.setFileExists(id, false);
                                        updated = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = hasConnection;
                                    if (hasConnection) {
                                        exists = radio.audioCacheService != null &&
                                                cached.fileName != null &&
                                                cached.fileName.length() > 0 &&
                                                new File(radio.audioCacheService.getLocalPath(id)).exists();
                                    }
                                    if (exists) {
                                        radio.audioCacheService.setFileExists(id, true);
                                    } else {
                                        radio.audioCacheService.setState(id, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Skipped when cancelled (onStop cancels the task), when nothing changed, or when the
            // list view is gone.
            if (!isCancelled() && updated && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
