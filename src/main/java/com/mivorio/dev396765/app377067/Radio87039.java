/*
 * Shows a station list as a RecyclerView and drives playback through a bound AudioService. It also
 * runs per-track actions: ringtone, notification and alarm sounds, sharing, track info, download
 * and cache. The playlist is built from resource arrays or loaded, expanded and saved by
 * Radio87039_PlaylistManager as JSON. Results come back as local broadcasts that replace the
 * playlist field. onStart binds the service and registers three receivers, and onStop undoes both
 * and saves an expandable list. The playlist field is shared with the service when both hold the
 * same list, so index and mode changes made here reach the player. Track info is fetched by
 * background tasks and shown through dialogs 3 (progress) and 2 (result), whose contents survive
 * recreation through the saved instance state.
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

public class Radio87039 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean sessionStarted = true;

    /**
     * A value of -1 means not yet chosen; onCreate fills it from StationNames.getDefaultIndex, and
     * the share actions use it to name the station when a track yields no text.
     */
    int defaultArtResId = -1;
    /**
     * Together with pendingTrackIndex, this carries a sound request (1 ringtone, 2 notification, 3
     * alarm) across the settings screen and the permission dialog. Both return to -1 once the
     * request is served, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value only holds until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the one on
     * screen instead of queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Recomputed by applyToolbarColor from the theme or the toolbar swatch; this constant is only
     * the value before the first call.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int controlsColor;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Set in onServiceConnected. serviceBinding is set as soon as bindService is called, and
     * onStart checks both flags so a bind still in progress is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags gate the context menu entries and the matching actions in onContextItemSelected.
     * Only sharing is on by default, so the three sound entries are neither added nor acted on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Holds the visibility the next blink tick applies to the time text; each tick applies it and
     * then inverts it.
     */
    private boolean timeTextVisible = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is non-null only between onStart and onStop. The null checks in onStart keep a
     * receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Created with the activity, so posted work runs on the thread that built it; dialog work from
     * the fetch tasks is posted here.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * The track index from the AutoPlayTrack extra, or -1. It is consumed once, either in
     * onServiceConnected or in refreshAdapter, and reset to -1 there.
     */
    private int autoPlayTrack = -1;

    /**
     * Vertical scroll of the track info text. It is saved only while the dialog shows and
     * reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 displays. They are written by showTrackInfo, the
     * metadata handlers or TrackInfoErrorRunnable, and saved and restored so the dialog can be
     * rebuilt after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Non-null means a lookup is pending; it is saved as
     * "GettingTrackInfo", and onPrepareDialog for dialog 3 reads it to start the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task. The progress dialog's cancel and onDestroy use it to cancel the
     * task, and showTrackInfo and resetTrackInfo clear it when a result arrives.
     */
    TrackInfoTask trackInfoFetcher;
    /**
     * Volatile so a value written by a background thread is seen by the UI thread. isNewBadHtml
     * compares stream URIs against it before starting a remote lookup.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should be visible. It is saved across recreation and cleared by the
     * dialog's OK button and its cancel listener.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. When it matches the service's list, it may be replaced by the
     * service's own instance, so both sides work on one object.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a list that PlaylistManager must expand. Only then is
     * the list loaded, saved and refreshed through the service.
     */
    private boolean playlistExpandable;
    /**
     * Asks refreshAdapter or onServiceConnected to start track 0 once both a list and the service
     * exist; onCreate clears it.
     */
    private boolean startPlaybackOnLoad;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null when the menu has no refresh item. start/stopRefreshAnimation expand or collapse its
     * action view as the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private LoadTask trackInfoLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text passed to setTrackTitle. It is kept even when the view is missing, saved as
     * "StatusText", and compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Once bound, this adopts or seeds the service's playlist and then plays any pending autoplay
     * track.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service is reached through the binder's reference; every use below checks
            // audioService for null first.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // This runs before the playlist handover below. It only refreshes the controls when
            // the service already plays this very list.
            updatePlaybackUi();

            if (audioService != null) {
                // A paused session of this list resumes blinking the elapsed time, as the Paused
                // broadcast would have started it.
                if (isCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // The service already has a playlist
                    boolean listsMatch = playlist.isSameAs(serviceList);
                    if (listsMatch) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has no playlist, so hand it this one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack index wins over startPlaybackOnLoad. Both are cleared,
                // so a later rebind does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    // Start with the first track
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * On connect, this registers the shared cache file with the cache service; on disconnect, it
     * drops the bound state and the loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The common cache file is set first, then this activity's own cache file is merged
            // into it.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio87039_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed time text between visible and invisible. It runs while a track
     * of this list is paused, and the Playing, Preparing and Stopped states stop it and leave the
     * text visible.
     */
    private BlinkController blinkRunner = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = ! timeTextVisible;
            }
        }
    });

    /**
     * Refreshes the elapsed time once a second and reschedules itself only while the service
     * reports playing, so the loop ends by itself after pause or stop. It posts on the seek bar
     * when one is set, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the text then reads "0:00". A
                    // position of 65000 reads as TimeFormatter.format(65000).
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // The bar receives -1, which ProgressBar clamps to its minimum.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored, so no track index is
     * changed and no event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        // Send analytics event
        String eventKey = getAnalyticsEventKey();
        String eventValue = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio87039");
    }

    /**
     * Each entry carries the action in its group id and the track position in its item id, which
     * onContextItemSelected decodes. For example, sharing track 5 adds group 4 with id 5.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (! playlist.isValidIndex(position)) {
            return;
        }
        // With a null item, the header falls back to a generic title and no track info entry is
        // offered, because group 6 needs an item to fetch.
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone, as judged by hasPhoneService; setAsSound refuses
        // ringtones without one.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio87039_activity_title);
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

    /**
     * The parent is reachable when the shared checker accepts this activity for the "material"
     * key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the system write-settings screen. The grant is re-read with
     * canWriteSettings instead of trusting resultCode, and a still pending request continues to
     * the storage permission step. Any other outcome drops the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop act only when the service is bound;
     * previous and next fall back to moving the local list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Always update the service with the current playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                // Send analytics event
                String eventKey = getAnalyticsEventKey();
                String eventValue = getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio87039");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, it moves itself. Otherwise only the local current
            // index moves and the rows are redrawn, without starting any playback.
            if (isCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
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
            if (isCurrentPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle reads SHUFFLE and
            // anything else turns it off. The mode comes from the saved preference before the
            // list's own field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist, the cycle
            // starts from OFF, so the first tap sets ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
        // The item id carries the track index and the group carries the action, as added in
        // onCreateItemContextMenu. For example, group 4 with id 7 shares track 7. An id of -1 carries
        // no index and goes to super.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Setting a sound is a chain of two permissions. The write-settings grant comes first,
            // through requestWriteSettingsPermission and onActivityResult; then
            // setSoundWithPermission asks for storage, and onRequestPermissionsResult or a direct
            // grant calls setAsSound.
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Share
                if (shareEnabled) {
                    // The message comes from getListeningToText. An empty result falls back to the
                    // default station name, so a share always carries some text once an item is
                    // found.
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String msg = getListeningToText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, StationNames.getName(this, defaultArtResId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            // Only stores the item and shows the progress dialog; onPrepareDialog for dialog 3
            // starts the actual fetch.
            case 6:
                // Track Info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(trackIndex);
                    if (item2 != null) {
                        pendingTrackItem = item2;
                        showDialog(3);
                    }
                }
                break;
            // Builds a PendingIntent that the cache service fires once the download ends, so that
            // playback starts. It carries the track index, playlist id, manager prefix, title and
            // a second PendingIntent that reloads the playlist JSON.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // With flags 0, an older PendingIntent that matched on the same code and
                        // intent would be reused with its old extras.
                        int reqCode = RequestCodes.next();

                        Playlist listCopy = playlist;

                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                        if (listCopy != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", listCopy.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", Radio87039_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
                        }
                        Intent refreshIntent = Radio87039_PlaylistManager.newLoadIntent(this, "Radio87039_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), refreshIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with the same URI, autoplay flag and PendingIntent starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(serviceIntent);
                            }
                            // Send analytics event
                            String eventKey = getAnalyticsEventKey();
                            String eventValue = getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio87039");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Live streams and items that are not downloadable are skipped. This branch
                    // passes AUTOPLAY false, so the file is only stored.
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Stop Download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                // Play
                playTrack(trackIndex);
                {
                    // Send analytics event
                    String eventKey = getAnalyticsEventKey();
                    String eventValue = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87039");
                }
                break;
            case 15:
                // Play
                playTrack(trackIndex);
                {
                    // Send analytics event
                    String eventKey = getAnalyticsEventKey();
                    String eventValue = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio87039");
                }
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    boolean currentF = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (currentF) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean currentF = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (currentF) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 18:
                // Delete
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    boolean currentF = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (currentF) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete from Cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Without a bound cache service, a DELETE intent carries the URI to the
                        // service instead.
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Groups this screen does not define, such as 5, 7 and the others without a case,
                // go to the base class.
                return super.onContextItemSelected(item);
        }
        // Every defined group reports the selection as consumed, even when its feature flag is off
        // and nothing happened.
        return true;
    }

    /**
     * Builds the controls, the list and the playlist. A fresh start reads autoplay extras; a
     * recreate restores the track info and refresh state. Loading of an expandable list is handed
     * to the PlaylistManager service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        int layoutId = R.layout.radio_controls;
        setToolbarTitle(R.string.Radio87039_activity_title);
        // The control bar is inflated from a ViewStub into the radio_controls layout; the stub is
        // hidden if inflation returns nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(layoutId);
            // NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button fields are null on a fresh instance, so these lookups run once, and this
        // activity handles all three clicks in onClick.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (defaultArtResId == -1) {
            defaultArtResId = StationNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo = false;
        // These keys mirror onSaveInstanceState. A restored non-null pending item means a fetch
        // was under way, which selects the unlimited load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null;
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
        }

        // Check intent extras
        Intent intent = getIntent();
        // Read only on a fresh start, so recreating after rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackOnLoad = false;

        // When the manager is idle, an expandable list is loaded from its JSON file. Otherwise the
        // list is built straight from the resource arrays and shown at once.
        if (! Radio87039_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio87039_track_types,
                    R.array.Radio87039_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load without an age limit while track info is shown or being fetched
                long maxAge;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                } else {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed to the manager as the
                    // maximum file age.
                    maxAge = 24*60*60*1000;
                }
                loadPlaylist(maxAge);
            } else {
                // The list carries its path, automatic expansion, the saved shuffle mode, repeat
                // OFF and this class name as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio87039/radio_playlist_30";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio87039_track_files,
                        R.array.Radio87039_track_titles,
                        R.array.Radio87039_track_descriptions,
                        R.array.Radio87039_track_types
                );
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy. On a fresh start, expandability is recomputed, as no bundle
            // holds it; an expansion in progress starts the spinner, which only sets
            // startProgressWhenReady because the menu does not exist yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio87039_track_types,
                        R.array.Radio87039_track_files);

                needRefreshAction = playlistExpandable;
            }
            if (Radio87039_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColor take the theme's primary colour until a toolbar swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown while it is fetched. Each is
     * built once and then refilled by onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag, so a saved state will not
                                // reopen the dialog after recreation.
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
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancels the running fetch and drops the pending item. removeDialog
                        // discards the built dialog, so the next request creates a new one.
                        if (trackInfoFetcher != null) {
                            trackInfoFetcher.cancel(true);
                            trackInfoFetcher = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is pinned to the toolbar or removed, and the refresh item is kept only for
     * lists that can be refreshed. A spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch so its result does not reach a finished activity. Unbinding
     * happened already in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoFetcher != null) {
            trackInfoFetcher.cancel(true);
            trackInfoFetcher = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items leave handled false so the base class also sees them. Repeat items do the
     * same only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();

        if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.refresh) {
            // Refresh playlist
            saveListState();
            expandPlaylist();
            // Send analytics event
            String eventKey = getAnalyticsEventKey();
            String eventValue = getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio87039");
            Analytics.logDetail("Radio", "Refresh", null);
        } else if (itemId == R.id.shuffle_mode_on) {
            // Enable shuffle mode
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            // Disable shuffle mode
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.repeat_mode_all) {
            // Enable playlist repeat mode
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            // Enable track repeat mode
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            // Disable repeat mode
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.share) {
            // Share what is being played
            String msg = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        ! title.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item2.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item2 = playlist.getCurrentItem();
                msg = getListeningToText(item2);
            }
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, StationNames.getName(this, defaultArtResId));
            }
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(share);
        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row, the player state and the current track, so
     * restoreListPosition can return to that row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Called on every show of a managed dialog. For dialog 2, each section, artist, album, year,
     * stream statistics and description, is shown only when its text is non-empty. For dialog 3,
     * the fetch starts.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title string instead of a
                        // blank line.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistBar = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistBar != null) {
                            artistBar.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistBar != null) {
                            artistBar.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumBar = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumBar != null) {
                            albumBar.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumBar != null) {
                            albumBar.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearBar = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearBar != null) {
                            yearBar.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearBar != null) {
                            yearBar.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastBar = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastBar != null) {
                            shoutcastBar.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastBar != null) {
                            shoutcastBar.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionBar = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionBar != null) {
                            descriptionBar.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the text is laid out;
                                // scrolling earlier would clamp to the old, shorter content.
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
                        if (descriptionBar != null) {
                            descriptionBar.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    // Live streams get a remote lookup only when isNewBadHtml accepts the URI.
                    // Otherwise the dialog shows title and description with StreamInfo.empty() and
                    // no statistics.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoDownloadHandler(this, trackItem));
                            trackInfoFetcher = task;
                            task.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        final MetadataListener listener = new TrackInfoMetadataHandler(this, trackItem);
                        // Asset tracks are opened from the APK's assets under the playlist folder:
                        // folder "radio" and uri "a.mp3" open "radio/a.mp3". An empty or null
                        // folder uses the uri alone.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoFetcher = assetInfoTask;
                            try {
                                String filePath = trackItem.uri;
                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && ! "".equals(path)) {
                                    path = path + "/" + filePath;
                                } else {
                                    path = filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetInfoTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoFetcher = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoErrorRunnable(this, trackItem));
                                }
                            }
                        } else {
                            HtmlInfoTask htmlInfoTask = new HtmlInfoTask(listener);
                            trackInfoFetcher = htmlInfoTask;
                            htmlInfoTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    // No pending item, for example after a cancelled fetch, gives an error toast
                    // and closes the progress dialog.
                    if (uiHandler != null) {
                        uiHandler.post(new UnableToGetInfoRunnable(this));
                    }
                    // Send analytics event
                    String eventValue2 = "Error (AudioItem null)";
                    Analytics.logDetail("Radio", "Show Track Info", eventValue2);
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission and map to the RingtoneManager
     * types 1, 2 and 4: ringtone, notification and alarm. The pending request is cleared whatever
     * the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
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
     * For expandable lists, returning to this screen repeats the step last recorded by the
     * manager. EXPANDED expands again and SAVED reloads with the one-day age limit; any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio87039_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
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
     * Marks that the instance is being kept across a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while it shows; otherwise the key
     * is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action and BIND_AUTO_CREATE, which creates the service if needed. The
     * three receivers are registered with LocalBroadcastManager, so only in-process broadcasts
     * reach them. The final UI refresh does nothing until the service is bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Releases everything onStart set up. It saves an expandable list unless the manager is
     * already saving or expanding, and cancels the cache sync. It unbinds even while a bind is
     * still pending and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (! Radio87039_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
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
        // The blink and progress callbacks are removed from both views, since progressUpdater may
        // be posted on either. The time text is left visible.
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Clearing these views makes setTrackTitle and updatePlaybackUi look them up again and
        // rewrite the title after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * An iconColor of -1 means no swatch colour, which keeps the control bar background. The title
     * colour goes to applyToolbarColor, which itself treats -1 as "use the theme".
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onToolbarSwatchReady(int iconColor, int titleColor) {
        if (iconColor != -1) {
            controlsColor = iconColor;
            LinearLayout llay = (LinearLayout)findViewById(R.id.music_controls);
            if (llay != null) {
                llay.setBackgroundColor(controlsColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the service's broadcasts, but only while the service is playing this screen's list;
     * other lists' events are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
                // The state name must match a PlaybackState constant; Enum.valueOf throws for an
                // unknown name and for a missing one.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
                switch (playerState) {
                    // Preparing resets position to zero, shows the now-playing title and already
                    // switches to the pause button.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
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
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the time text blinking; the Playing, Preparing and Stopped
                    // branches stop it and force the text visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    // The seek bar is looked up here if onStop cleared it. The title is blanked
                    // unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Rows are redrawn after every state broadcast, so per-row play indicators follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the player is stopped, new text is blanked
                // unless the title already reads no_track.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                    msg = "";
                }
                setTrackTitle(msg);
            } else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Both outcomes are received and handled without any visible change.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing is shown when the sound has been set
            } else if ("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown here
            }
        }
    }

    /**
     * Reacts to the manager. LOADED and EXPANDED install the new list with the saved modes, sync
     * it with the service and refresh the list; NOT_LOADED starts an expansion; an expansion error
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean needUpdate = true;
                // The service gets the new list only when it has none or already holds the same
                // list. For example, a service playing another station's list keeps it, and
                // needUpdate stays false.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().isSameAs(playlist)) {
                    needUpdate = false;
                }
                // Loaded lists start with the saved repeat mode and the current shuffle mode.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist list = Radio87039_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    // Apply the repeat and shuffle modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Copies the service's current track and state into the new list before the
                    // adapter shows it, then saves the loaded list back through the manager.
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (needUpdate) {
                        // Always update the service with the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkRunner != null) {
                                    blinkRunner.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, except that no save is requested here, because the
                // expand intent asked the manager to save, and the spinner stops.
                boolean needUpdate = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().isSameAs(playlist)) {
                    needUpdate = false;
                }
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist list = Radio87039_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    // Apply the repeat and shuffle modes
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();

                    if (needUpdate) {
                        // Always update the service with the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (msg != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has a visible effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);
                    switch (status) {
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

    /**
     * Reconciles the cache service's entries for every track with the files on disk and with what
     * the service is playing. It returns whether any entry changed. The radio field must be set
     * before execute, as doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio87039 radio;

        @Override
        protected final Object doInBackground(Object[] ps) {
            // Without a playlist or a bound cache service, there is nothing to reconcile; false
            // tells onPostExecute not to redraw.
            if (radio.playlist == null || radio.audioCacheService == null) {
                if (radio.playlist == null) {
                    if (radio.audioCacheService == null) {
                        // No playlist and no audio cache service
                        return false;
                    }
                    // No playlist
                    return false;
                }
                // No audio cache service
                return false;
            }
            boolean checkCacheDir = CachePrefs.isCacheEnabled();
            boolean resumeDownloads = CachePrefs.isAutoDownloadEnabled();
            boolean updatedList = false;
            if (radio.audioService != null) {
                boolean isCurrentList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                // For a list the service is not playing, the current item is AudioItem.empty().
                // The branches that act on the current track are also gated by isCurrentList.
                AudioItem currentItem = isCurrentList ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int trackCount = radio.playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    // Checked per track, so a cancel from onStop stops the loop between tracks and
                    // returns what was changed so far.
                    if (isCancelled()) {
                        // Stop when cancelled
                        break;
                    }
                    AudioItem trackItem = radio.playlist.getItem(i);
                    if (trackItem == null) {
                        // Could not get track
                        continue;
                    }
                    String trackUri = trackItem.uri;
                    boolean current = trackItem.isSameAs(currentItem);
                    // Check if the track is already in the cache list
                    if (radio.audioCacheService.hasItem(trackUri)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(trackUri);
                        // A cached entry whose saved file is not confirmed to exist loses its cached flag.
                        if (cacheItem.cached) {
                            // Track is cached; verify that the saved file exists
                            boolean exists = false;
                            // With the cache check preference off, exists stays false, so every
                            // cached entry is marked as missing its file.
                            if (checkCacheDir && radio.audioCacheService != null) {
                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    exists = new File(radio.audioCacheService.getLocalPath(trackUri)).exists();
                                }
                            }
                            if (! exists) {
                                radio.audioCacheService.setFileExists(trackUri, false);
                                updatedList = true;
                            }
                        } else {
                            // A downloaded entry whose file is found becomes cached. Otherwise it
                            // goes back to NONE.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Track is not cached but is marked as downloaded; verify that the saved file exists
                                boolean exists = false;
                                if (checkCacheDir && radio.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        exists = new File(radio.audioCacheService.getLocalPath(trackUri)).exists();
                                    }
                                }
                                if (exists) {
                                    radio.audioCacheService.setFileExists(trackUri, true);
                                } else {
                                    // The track needs to be downloaded again
                                    radio.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                }
                                updatedList = true;
                            }
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // QUEUED tracks are restarted only when auto-download is enabled and the
                        // track is a downloadable file, not a live stream.
                        if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                            // Track should start again
                            if (trackItem.isDownloadable() && ! trackItem.type.isLiveStream()) {
                                radio.audioCacheService.startDownload(trackItem.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            // Track is marked as playing but the audio service is not playing it
                            if (! isCurrentList || ! current) {
                                radio.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
                                updatedList = true;
                            }
                        }
                    }
                    // The service's current track gets STREAMING or PLAYING while playing, or
                    // PAUSED while paused; a stopped current track is left as it was.
                    if (isCurrentList && current) {
                        if (radio.audioService.isPlaying()) {
                            if (radio.audioService.isStreaming()) {
                                radio.audioCacheService.setState(trackUri, CacheItem.CacheState.STREAMING);
                            } else {
                                radio.audioCacheService.setState(trackUri, CacheItem.CacheState.PLAYING);
                            }
                            updatedList = true;
                        } else if (radio.audioService.isPaused()) {
                            // Track is paused
                            radio.audioCacheService.setState(trackUri, CacheItem.CacheState.PAUSED);
                            updatedList = true;
                        }
                    }
                }
            } else {
                int trackCount = radio.playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        // Stop when cancelled
                        break;
                    }
                    AudioItem trackItem = radio.playlist.getItem(i);
                    if (trackItem == null) {
                        // Could not get track
                        continue;
                    }
                    String trackUri = trackItem.uri;
                    // Check if the track is already in the cache list
                    if (radio.audioCacheService.hasItem(trackUri)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(trackUri);
                        if (cacheItem.cached) {
                            // Track is cached; verify that the saved file exists
                            boolean exists = false;
                            if (checkCacheDir && radio.audioCacheService != null) {
                                if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    exists = new File(radio.audioCacheService.getLocalPath(trackUri)).exists();
                                }
                            }
                            if (! exists) {
                                radio.audioCacheService.setFileExists(trackUri, false);
                                updatedList = true;
                            }
                        } else {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Track is not cached but is marked as downloaded; verify that the saved file exists
                                boolean exists = false;
                                if (checkCacheDir && radio.audioCacheService != null) {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        exists = new File(radio.audioCacheService.getLocalPath(trackUri)).exists();
                                    }
                                }
                                if (exists) {
                                    radio.audioCacheService.setFileExists(trackUri, true);
                                } else {
                                    // The track needs to be downloaded again
                                    radio.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
                                }
                                updatedList = true;
                            }
                        }
                    }
                }
            }
            return updatedList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object mapObject) {
            boolean updatedList = ((Boolean)mapObject).booleanValue();
            if (! isCancelled() && updatedList) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * This builds "title (year, genre, details)" from the non-empty parts only. For example, title
     * "Jazz FM", year "", genre "Jazz" and details "128k" give "Jazz FM (Jazz, 128k)". The
     * brackets are left out when all three are empty, and a shareable URI follows after a space.
     * Without a title, the URI alone is used. The result is wrapped in the listening_to string,
     * or empty when there is neither title nor URI, also for a null item.
     */
    private String getListeningToText(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            String stationName = audioItem.title;
            if (stationName != null && stationName.length() > 0) {
                msg = stationName;
                // Check if the individual fields are available
                String year = audioItem.year;
                String genre = audioItem.genre;
                String details = audioItem.details;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                boolean hasDetails = details != null && details.length() > 0;
                if (hasYear || hasGenre || hasDetails) {
                    msg += " (";
                    // With year "1999", no genre and details "HD", this gives "Title (1999, HD)",
                    // the first present part having no leading comma.
                    if (hasYear) {
                        msg += year;
                        if (hasGenre) {
                            msg += ", " + genre;
                        }
                        if (hasDetails) {
                            msg += ", " + details;
                        }
                    } else if (hasGenre) {
                        msg += genre;
                        if (hasDetails) {
                            msg += ", " + details;
                        }
                    } else if (hasDetails) {
                        msg += details;
                    }
                    msg += ")";
                }
                if (audioItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += audioItem.uri;
                }
            } else {
                // Use the URI for tracks without names
                String title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    msg = audioItem.uri;
                }
            }
        }
        return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
    }

    /**
     * Stores the request, then needs the storage permission. When refused before, a rationale
     * dialog comes first; otherwise the request goes out at once. The request code (1 to 3)
     * doubles as the permission request code that onRequestPermissionsResult maps back.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses pendingRequestCode as it stands when the user taps,
                                    // which is the value stored at the top of this method.
                                    ActivityCompat.requestPermissions(Radio87039.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                // Do not request a permission if the user cancelled
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // With storage granted, the code maps to the RingtoneManager type at once. A code
                // outside 1 to 3 sets nothing but still clears the pending request.
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the playlist JSON file no older than maxAge milliseconds. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.action.LOAD", null, this, Radio87039_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio87039_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Receives a stream lookup's result, possibly off the UI thread. It clears the fetch state at
     * once and posts the dialog work, which closes the progress dialog, fills the fields and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem trackItem, final StreamInfo md) {
        trackInfoFetcher = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // The shared StreamInfo.empty() instance is compared by identity and treated
                    // as no data. Only real data adds the song title after two line breaks and the
                    // statistics block.
                    if (md != null && md != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        if (md.getSongTitle().length() > 0) {
                            trackInfoTitle = trackItem.title + nl + nl + md.getSongTitle();
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        int statusId = R.string.metadata_status_offline;
                        // Any non-zero status counts as online.
                        if (md.status != 0) {
                            statusId = R.string.metadata_status_online;
                        }
                        shoutcast += getString(statusId) + nl +
                                getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, md.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, md.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, md.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // scroll to top
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Send analytics event
                    String eventValue = isNewBadHtml(trackItem.uri) ?  "Valid 7.html" : "Invalid 7.html";
                    Analytics.logDetail("Radio", "Show Track Info", eventValue);
                }
            });
        }
    }

    /**
     * Drops the running lookup, as its result has arrived.
     */
    void resetTrackInfo() {
        trackInfoFetcher = null;
        pendingTrackItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The new shuffle mode is applied to the local list and the service's list, which may be the
     * same object. It is saved as PLAYLIST_MODE with a synchronous commit, so getPlaylistMode sees
     * it at once. Menu callers pass no message and get no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service and the local list get the new mode. It is saved as REPEAT_MODE, which the
     * playlist receiver applies to loaded lists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Carries the service's track position and state over to the given list and hands it to the service
    private void syncWithServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // This compares the service's list with the playlist field, not with the list
                // argument.
                if (! serviceList.matches((Object) playlist)) {
                    if (! serviceList.isSameAs(list)) {
                        return;
                    }
                }
                // Same list, so apply the track position to this list
                int index = serviceList.getCurrentIndex();
                // The service's index counts only when it still points at the service's current
                // item. Otherwise the item is searched in the new list by identity and then by
                // URI. For example, an item at 4 that expansion moved to 6 gives 6.
                if (index == -1 || ! AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                    // If the current item is not known then look up the index
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = list.indexOf(item);
                        if (index == -1) {
                            index = list.indexOfUri(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // When the index is not valid in the new list, for example -1 when the item is
                // gone, the list keeps its own current index.
                if (list.isValidIndex(index)) {
                    list.setCurrentIndex(index);
                }
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 3;
        }
    }

    /**
     * One listener serves both buttons, and callers tell them apart by the which argument; a
     * cancel goes to the separate cancel listener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Radio87039.this)
                .setMessage(msg)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service plays this list, so another list's playback leaves play showing here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hidePlayButton;
        if (playing && isCurrentPlaylist()) {
            hidePlayButton = true;
        } else {
            hidePlayButton = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hidePlayButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hidePlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI gives false, which makes
     * onPrepareDialog skip the remote lookup.
     */
    private boolean isNewBadHtml(String s) {
        return s != null && ! s.equals(lastBadHtml);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package with request
     * code 50. onActivityResult continues from there, and refusing or cancelling clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                        startActivityForResult(intent, 50);
                        break;
                    // Do not request a permission if the user cancelled
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Empty or null text shows nothing; otherwise the single cached Toast gets the new text and is
     * shown again.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * With -1, the primary colour comes from the toolbar theme attribute, and a missing theme
     * keeps the previous value. Any other value is used as given. Only the primary colour is
     * applied, tinting the play, pause and stop icons and colouring the title and time.
     */
    private void applyToolbarColor(int headbarTextColor) {
        if (headbarTextColor == -1) {
            int paletteId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (paletteId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, paletteId));
            }
        } else {
            primaryColor = headbarTextColor;
        }
        accentColor = primaryColor;
        int accentPaletteId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (accentPaletteId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, accentPaletteId), primaryColor);
        }
        // Apply the new title color
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index, a non-live track, and a phone
     * when a ringtone is asked for. The first failure shows a toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int ringtoneType) {
        boolean storageMounted = isExternalStorageMounted();
        if (! storageMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            boolean telephony = hasPhoneService();
            if (! telephony && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
    }

    /**
     * Looks the time view up lazily, as it lives in the layout inflated from the stub.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the list's current index first, so the list handed to the service already points at the
     * track. For example, tapping row 3 sends the list at index 3 with TRACK_INDEX 3.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, so a position outside its range gives no item and
            // playback is not requested.
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // Always update the service with the current playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;
            // Not yet bound, so the same intent binds to the service. onServiceConnected then
            // refreshes the controls instead of updatePlaybackUi here.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String sequence) {
        // The text is kept in statusText even when the view is missing, so it is saved and
        // restored with the instance state.
        statusText = sequence;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(sequence);
        }
    }

    /**
     * Only the three RingtoneManager types used by setAsSound have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int soundTypeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(soundTypeNameId);
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventKey() {
        String key = "Radio";
        key = key.toLowerCase();
        key += "_event";
        return key;
    }
    
    /**
     * Hands the manager an empty list, via setLoadedPlaylist, with the path, saved shuffle mode,
     * repeat OFF and owner. The intent then names the four resource arrays and the JSON file, and
     * asks the manager to save when done. The result arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio87039_PlaylistManager.class);
        // Default repeat and shuffle modes for the expanded playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio87039/radio_playlist_30";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio87039_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio87039_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio87039_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio87039_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio87039_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio87039_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Start the rotating progress indicator
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current list, then scrolls to
     * the saved row. A pending autoplay or start-on-load is honoured only once both list and
     * service exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio87039));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the previous scroll position
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            // Start playback with this track unless the playlist is already playing
            boolean currentL = playlist.isSameAs(audioService.getPlaylist());
            // Plays when the service is stopped, or when it is paused on a different list. For
            // example, a paused session of this list is left as it is, and autoPlayTrack is still
            // cleared.
            if (audioService.isStopped() || ! currentL && audioService.isPaused()) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (startPlaybackOnLoad) {
            // Start playback with the first track unless the playlist is already playing
            boolean currentL = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || ! currentL && audioService.isPaused()) {
                playTrack(0);
            }
        } else {
            // Nothing pending, so startPlaybackOnLoad is left as it is.
            return;
        }
        startPlaybackOnLoad = false;
    }

    /**
     * A preferences file under a fixed name, separate from this activity's getPreferences file,
     * that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins, then the local list's mode, then the service's, and finally
     * SEQUENTIAL. A stored name that is no ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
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
     * Reads from getPreferences, which is private to this activity class, and defaults to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, and the list's player state
     * and current index when a list exists.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int completeR = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (completeR == RecyclerView.NO_POSITION) {
            completeR = 0;
        }
        int index = completeR;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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

    /**
     * True only when the service is bound and holds a list the local playlist considers the same.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean writeEnabled;
        // Runtime write-settings permission exists from API 23 (M); earlier releases grant it with
        // the install, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeEnabled = Settings.System.canWrite(this);
        } else {
            writeEnabled = true;
        }
        return writeEnabled;
    }

    private boolean hasPhoneService() {
        boolean hasPhone;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // returns false.
        hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, its action view is expanded as the spinner. Without it, the
     * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean readyToAnimate;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            readyToAnimate = false;
        } else {
            readyToAnimate = true;
        }
        startProgressWhenReady = readyToAnimate;
    }

    /**
     * Also clears any remembered request, so a menu created later does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this list. It sets the title when the title view was
     * cleared, shows the position and starts the once-a-second progress loop while playing.
     */
    private void updatePlaybackUi() {
        if (audioService == null ||
                ! isCurrentPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int playbackPosition = audioService.getPosition();
            if (playbackPosition != -1) {
                setCurrentTimeText(TimeFormatter.format(playbackPosition));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The list travels to the manager in memory through setLoadedPlaylist; the SAVE intent only
     * names the JSON file to write.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app377067.Radio87039.PlaylistManager.action.SAVE", null, this, Radio87039_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio87039_playlist.json");
        Radio87039_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows dialog 2 with the track's title and description alone when its asset cannot be opened.
     * It first closes the progress dialog and drops the pending lookup.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio87039 radio;
        final AudioItem item;
        TrackInfoErrorRunnable(Radio87039 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.resetTrackInfo();
            radio.prepareTrackInfo();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;

            radio.showingTrackInfo = true;
            radio.showDialog(2);
            Analytics.logDetail("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Closes the progress dialog and reports through a toast that no info could be obtained.
     */
    static final class UnableToGetInfoRunnable implements Runnable {
        final Radio87039 radio;
        UnableToGetInfoRunnable(Radio87039 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
