/*
 * Runs a radio station screen that lists tracks in a RecyclerView, plays them through a bound
 * AudioService, mirrors the service's state in the play, pause, time and title controls, and
 * offers per-track actions from a context menu. The track list arrives by local broadcasts from
 * the playlist manager service, which either loads a saved JSON file or expands the list from
 * resource arrays; the receiver installs the list, syncs it into the audio service and refreshes
 * the adapter. onStart binds the service and registers three local receivers, and onStop saves the
 * list, unbinds and unregisters them, so calls on the service are guarded for null between those
 * points. Ringtone actions pass through the write-settings screen and then the storage permission,
 * with the request held in two pending fields across the dialogs. Track info opens a progress
 * dialog whose preparation starts a lookup, and the lookup's callback fills the text fields and
 * shows the info dialog.
 */
package com.mivorio.dev396765.app377067;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.content.res.Resources;
import android.graphics.Color;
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

/**
 * The activity is its own click, row click and context menu listener, so the same instance goes to
 * the list adapter three times and serves the play, pause and stop buttons.
 */
public class Shoutcastradio_1602625758_067fc2a1e0 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Gets its adapter once in refreshPlaylistView; later list changes go through the adapter's
     * setPlaylist rather than a new adapter.
     */
    protected RecyclerView playlistView;
    /**
     * Used both to restore the first row from the "listIndex" preference and to read the first
     * fully visible row when saving it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * May be null until the playlist manager broadcasts a list or onCreate builds one from
     * resources; onServiceConnected swaps in the service's own instance when the two lists match.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, saved as "StatusText" across recreation; the Stopped
     * handler compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy; most actions test
     * it for null because playback calls cannot run before the bind arrives.
     */
    private AudioService audioService;
    /**
     * bindRequested is set before bindService so onStart does not bind a second time while a
     * connection is still pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private boolean cacheBound;

    /**
     * Created and registered in onStart only when null, then unregistered and set to null in
     * onStop, which keeps one registration per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * When this is null, cache actions fall back to intents sent to AudioCacheService with a
     * download or delete action and the uri as extra.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Value handed to StationNames.getName when share text would otherwise be empty; -1 means
     * unset, and onCreate replaces it with StationNames.getDefaultIndex.
     */
    int accentColor = -1;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * pendingRingtoneType and pendingTrackIndex carry one ringtone request across the permission
     * dialogs; -1 in both means nothing is pending, and each decline, cancel or finished attempt
     * resets them.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean activityRetained;
    /**
     * Set when startRefreshAnimation runs before the options menu exists; onCreateOptionsMenu then
     * starts the animation. Saved as "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Read by onServiceConnected and refreshPlaylistView, where a true value starts track 0 and is
     * then cleared; onCreate sets it to false.
     */
    private boolean refreshPending;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays; it decides whether the
     * list is loaded from file, saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * One Toast reused by showToast, so successive shuffle and repeat messages update a single
     * toast instead of stacking new ones.
     */
    private Toast toast = null;

    /**
     * Color.WHITE with its alpha byte masked down to 0xdf; kept until applyTheme receives a color
     * or reads one from the toolbar theme.
     */
    private int accentColorValue = Color.WHITE & 0xdfffffff;
    /**
     * Last valid swatch color from onToolbarSwatchReady, painted on the music controls background.
     */
    private int swatchColor;
    /**
     * Recomputed in applyTheme from the accent color through the toolbar theme's secondary color.
     */
    private int toolbarColor = Color.WHITE & 0xdfffffff;
    /**
     * Loaded from PodcastPreferences in onStart; separate from the int playerType field on
     * AudioService, which this class sets to 3.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable passes it this
     * activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These flags decide which context menu entries appear and whether a selection acts; ringtone,
     * notification and alarm start off, row sharing and the share toolbar item start on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Tracks which visibility the next blink step applies to the time label.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; showTrackInfo and the
     * track info error runnables run their view work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Row to play from the launch intent's "AutoPlayTrack" extra; consumed once by
     * refreshPlaylistView or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Running track info lookup; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by clearTrackInfo or showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    private LoadTask trackInfoLoader;
    /**
     * Row whose info is being fetched; set before showDialog because onPrepareDialog reads it, and
     * saved as "GettingTrackInfo" so a recreated activity knows a lookup was running.
     */
    AudioItem trackInfoItem;
    /**
     * These text fields are what onPrepareDialog writes into the info dialog; onSaveInstanceState
     * stores each one and onCreate reads them back.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog; read from its ScrollView when saving and reapplied by a
     * posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is up; onPrepareDialog fills the dialog only when it is set, and
     * its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Volatile, so a write from any thread is seen by later reads. Holds a stream uri whose status
     * page lookup failed, so isDifferentFromLastBad skips a second fetch; saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Selects a row and starts it through the service; returns without playback when the adapter
     * or the service is missing.
     */
    private void playTrack(int trackIndex) {
        // The index is set on the activity's list before any other check, so the selection moves
        // even when nothing can play yet.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The row is looked up through the adapter, so nothing plays before refreshPlaylistView
        // has attached one.
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem track = (adapter != null) ? adapter.getItem(trackIndex) : null;
        // The service receives this list before the play intent, so the TRACK_INDEX extra refers
        // to the same list the user tapped.
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoResume(false);
            // The action and class come from the bound service, so the started command reaches
            // that service; starting it as well as binding keeps it running after onStop unbinds.
            Intent serviceStartIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            serviceStartIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", trackIndex);
            startService(serviceStartIntent);
            // Dropping the cached title view makes the next updatePlaybackState read and show the
            // service's now playing text, since it sets the title only while this field is null.
            trackTitleView = null;
            // This branch runs when audioService survived a disconnect; rebinding leads to
            // onServiceConnected, which updates the controls itself.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceStartIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Maps a RingtoneManager type constant to its label for messages. Any other value throws
     * IllegalArgumentException, so callers must pass those constants rather than the 1 to 3 menu
     * codes.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: id = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: id = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(id);
    }

    private void setRingtoneFromItem(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist present, a valid index with an
        // item, the item not a live stream, and for the ringtone type a phone-capable device. Each
        // failure shows a long toast and stops; success hands the job to SetRingtoneService.
        if (isExternalStorageMounted()) {
            // A local reference keeps the checks and the intent extras on one playlist instance.
            Playlist p = playlist;
            if (p != null) {
                // An index outside the list yields null and the could-not-get-item toast instead
                // of an exception.
                AudioItem ringtoneItem = p.isValidIndex(index) ? p.getItem(index) : null;
                if (ringtoneItem != null) {
                    // A live stream has no file to set as a sound, so the toast names the
                    // requested sound type through ringtoneTypeName.
                    if (ringtoneItem.type.isLiveStream()) {
                        int msgId = R.string.unable_to_set_live_stream;
                        Toast.makeText(this, getString(msgId, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone type needs telephony; notification and alarm sounds
                    // proceed on devices without it. isPhoneDevice counts a missing
                    // TelephonyManager as a phone.
                    if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the type travel as extras; the service
                    // reports back through the RINGTONE_SET or ERROR broadcast that
                    // SetRingtoneReceiver listens for.
                    Intent svcIntent = new Intent(this, SetRingtoneService.class);
                    svcIntent.putExtra(
                            "com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM",
                            ringtoneItem);
                    svcIntent.putExtra(
                            "com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER",
                            p.folder
                    );
                    svcIntent.putExtra(
                            "com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType
                    );
                    startService(svcIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int msgId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this,
                    getString(msgId, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * ringtoneType here is a menu code, 1 for ringtone, 2 for notification, 3 for alarm, not a
     * RingtoneManager constant; it doubles as the permission request code so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Stored first so the dialog callbacks and the later permission result can reach the
        // request after this method returns.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // The rationale dialog appears only when the platform reports that an explanation
                // is due; OK requests the storage permission with the stored type as request code,
                // while Cancel, any other button or back clears the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Shoutcastradio_1602625758_067fc2a1e0.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, so the permission is requested at once; the answer
                // arrives in onRequestPermissionsResult with ringtoneType as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Permission already held, so the sound is set now. Example: code 2 becomes
            // RingtoneManager.TYPE_NOTIFICATION and calls setRingtoneFromItem with the stored row.
            // A code outside 1 to 3 does nothing.
            switch (ringtoneType) {
                case 1: setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            // Cleared after acting so a later onActivityResult finds nothing pending and does not
            // repeat the request.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Example: title "Song", album "Live", artist "Band", year "1999" gives "Song (Live, Band,
     * 1999)". Artist alone gives "Song (Band)". A shareable uri is appended after a space. With no
     * title only the uri is used. A non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        // Starts empty; an empty result is returned unwrapped, so callers test its length to pick
        // a fallback text.
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part appears only when at least one of album, artist or year
                // is non-empty, and they are joined with ", " in that fixed order. Example: album
                // "Live" and year "1999" without artist gives "Song (Live, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    desc = title + " (";
                    if (hasAlbum) {
                        desc += album;
                        if (hasArtist) {
                            desc += ", " + artist;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasArtist) {
                        desc += artist;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }

                // isRemote decides whether the uri is added; a local track is described by its
                // text alone.
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                // With no title the uri is used even when the item is not remote; an item with
                // neither title nor uri gives an empty string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        // Example: desc "Song (Band)" is passed to the listening_to format string as its argument.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
    }

    /**
     * Receives a finished stream lookup. It clears the task first, so cancelling the progress
     * dialog no longer finds a task, and builds the dialog text in a runnable posted to the main
     * thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the managed progress dialog entirely, so the next request
                    // for track info builds it again through onCreateDialog.
                    removeDialog(AUDIO_GETTING_TRACK_INFO);

                    String header = "";
                    // StreamInfo.empty() is compared by identity and means no server data; then
                    // only the item title is set and the status section stays empty, which hides
                    // it in onPrepareDialog.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // A reported song is shown under the item title after a blank line.
                        // Example: item "Jazz Radio" with song "Blue" gives "Jazz Radio", an empty
                        // line, then "Blue"; an empty song leaves the item title alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;

                        // A nonzero status counts as online. The header has five lines:
                        // status, current and unique listeners, peak, max and bitrate.
                        header = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Stream lookups give no artist, album or year, so those fields are blanked
                    // and their sections are hidden when the dialog is prepared.
                    trackInfoShoutcast = header;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // info dialog only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(AUDIO_TRACK_INFO);

                    // Analytics event: Track title info retrieved
                    Analytics.logDetail("Radio",
                            "Show Track Info",
                            isDifferentFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart through its which argument;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Returns the class names listed in R.array.activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the static ParentChecker with this activity and the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1602625758_067fc2a1e0_activity_title);
    }

    // Analytics
    private static final String EVENT_PREFIX = "Radio";
    /**
     * Builds the name from the prefix: "Radio" lowercased plus "_event" gives "radio_event".
     */
    private static String analyticsEventName() {
        return EVENT_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Connection for AudioService; it stores the service, updates the controls, reconciles
     * playlists and runs any pending auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, and the result may be null, which
            // is why audioService is tested again below.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();

            // Set before updatePlaybackState so a playTrack call from this callback takes the
            // already-bound path.
            serviceBound = true;
            updatePlaybackState();
            // A service that is paused on this list starts the blinking time label, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // An empty or missing service list adopts this playlist. A service list that matches
            // replaces the activity's list and the adapter's, so both share one object and the
            // service's current index. A service playing some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playing = servicePlaylist != null && servicePlaylist.size() != 0;

                if (!playing) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // From here the activity and the service share the same Playlist object, so
                    // index changes made by either side are seen by the other.
                    playlist = servicePlaylist;

                    audioService.playerType = 3;

                    audioService.setAutoResume(false);

                    AudioListAdapter listAdapter = (AudioListAdapter) playlistView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // A launch auto play wins over a pending refresh; both reset their flag after
                // playTrack so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Connection for the audio cache service; it stores the service and points it at its
            // cache files.
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;
            // The shared cache file name is set before mergeCacheFile is called with this
            // station's own cache file name.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Shoutcastradio_1602625758_067fc2a1e0_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The loader reference is dropped together with the cache binding.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Keys in the getPrefs file holding enum names; they are read back with valueOf, so renaming
     * an enum constant makes stored values throw IllegalArgumentException.
     */
    static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Each run flips the time label between visible and invisible; BlinkController starts it on
     * pause and stops it on prepare, play, stop and onStop, each stop making the label visible
     * again.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Ticks once a second while the service plays: it reads the position, moves the seek bar if
     * there is one, updates the time label and posts itself again. Once isPlaying is false it
     * stops rescheduling, and updatePlaybackState restarts it.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    // A position of -1 means the service has none; setProgress clamps it to the
                    // bar's minimum and the label shows "0:00".
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }

                    // The next tick is posted on the seek bar's queue when a bar exists, otherwise
                    // on the time label's.
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Set up the next update if audioService is still playing
                        seekBar.postDelayed(progressTask, 1000);
                    }
                } else {
                    // Without a seek bar only the time label is updated.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // Set up the next update if audioService is still playing
                        currentTimeView.postDelayed(progressTask, 1000);
                    }
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with a fixed icon; with sharing off the item
        // is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept for the refresh animation; if startRefreshAnimation ran before
        // the menu existed, progressWhenReady makes it start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through a three-argument base method that also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    // Menu button click
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A true stateChanged marks the item as handled; false, or any id not listed, is passed on
        // to super.onOptionsItemSelected.
        boolean stateChanged = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    stateChanged = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    stateChanged = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    stateChanged = true;
                }
                break;
            }

            // The shuffle items set stateChanged to false, so after the mode is stored the item is
            // still passed to the base class.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                stateChanged = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                stateChanged = false;
                break;
            }

            // This item shows the no-current-track toast whatever the playback state.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                stateChanged = true;
                break;
            }
            // Share text comes from the service's now playing text when it has a track, else from
            // describeTrack on the list's current row, else from the station name. Example: now
            // playing "Blue" on a remote item gives listening_to("Blue"), a space and the item's
            // uri.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeTrack(currentItem);
                }

                // Example: nothing playing and no current row gives listening_to with the name
                // StationNames returns for accentColor.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                String mimeType = "text/plain";
                intent.setType(mimeType);
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                stateChanged = true;
                break;
            }
            // Saves the scroll position and player state, then asks the playlist manager to
            // rebuild the list; the PLAYLIST_EXPANDED broadcast installs the result and stops the
            // refresh animation.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio",
                        "Refresh",
                        "Shoutcastradio_1602625758_067fc2a1e0");
                Analytics.logDetail("Radio",
                        "Refresh",
                        null);
                stateChanged = true;

                break;
            }
            // Stops through the service's stop action; with no service bound the item is still
            // reported handled.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                stateChanged = true;
                break;
            }
        }

        // Example: the refresh item returns true here, while a shuffle item returns whatever the
        // base class reports.
        return stateChanged || super.onOptionsItemSelected(item);
    }

    /**
     * Writes the mode into the activity's list and into the service's list, which may be different
     * objects, then stores its name; getPlaylistMode reads that stored name first, so it outranks
     * either list.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // commit writes the preference synchronously, so a getPlaylistMode call right after sees
        // the new mode.
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(PLAYLIST_MODE_KEY, mode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the repeat mode through its setter and the activity's list directly; the
     * stored name is reapplied to each list that PLAYLIST_LOADED or PLAYLIST_EXPANDED installs,
     * with OFF as default.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(REPEAT_MODE_KEY, repeatMode.name());
                e.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and afterwards only has its text replaced,
            // so a new message replaces one still on screen.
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
     * The parameter shadows the field of the same name. A value of -1 means take the toolbar
     * theme's primary color; if that theme attribute is not set, accentColorValue keeps its
     * previous value.
     */
    private void applyTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
                this.accentColorValue = toolbarColor;
            }
        } else {
            this.accentColorValue = toolbarColor;
        }
        // The toolbar color starts as the accent and becomes the theme's secondary color for that
        // accent when the toolbar theme exists.
        this.toolbarColor = this.accentColorValue;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            this.toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), this.accentColorValue);
        }

        // SRC_IN keeps each icon's shape and replaces its color with the accent; the play, pause
        // and stop icons and both text labels are tinted the same way.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.accentColorValue, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.accentColorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.accentColorValue);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.accentColorValue);
        }

        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.accentColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int color) {
        // A swatch of -1 leaves the control background as it was; the second color always goes to
        // applyTheme, where -1 selects the theme color.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }

        }

        applyTheme(color);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If the
        // grant is now present, the pending request runs again through setRingtoneWithPermission,
        // which moves on to the storage permission; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @TargetApi(23)
    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the check reports true
        // there.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the request, then explains; OK opens the system screen for this package's
     * write-settings grant with request code 50, and Cancel, other buttons or back clear the
     * pending request.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The "package:" uri tells the settings screen which app the grant
                                // applies to.
                                Intent intent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the menu codes used as request codes; a grant sets ringtone,
        // notification or alarm for pendingTrackIndex. An empty grantResults counts as denied, and
        // other codes go to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the row index and its group id names the action;
        // onContextItemSelected decodes both. A row without an item still gets the sound and share
        // entries under a generic header.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(MENU_GROUP_TRACKINFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that isPhoneDevice accepts, matching the
            // check in setRingtoneFromItem.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();   // This is actually the index
        // An id of -1 means no row, so the selection goes to the base class.
        if (index != -1) {
            switch (item.getGroupId()) {
                // Each sound entry needs write-settings access first; with it, the storage
                // permission step follows, otherwise the grant screen is requested. The codes 1, 2
                // and 3 travel through both steps unchanged.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                // Shares the chosen row, not the playing track; an empty describeTrack result
                // falls back to the station name.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        // Stays null when the row or list is missing, so only the error toast
                        // appears and no chooser starts.
                        Intent sendIntent = null;
                        String shareText = "";
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                String desc = describeTrack(currentItem);

                                shareText = desc.length() != 0 ? desc
                                        : getString(R.string.listening_to, StationNames.getName(Shoutcastradio_1602625758_067fc2a1e0.this, accentColor));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                String mimeType = "text/plain";
                                sendIntent.setType(mimeType);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Shoutcastradio_1602625758_067fc2a1e0.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Shoutcastradio_1602625758_067fc2a1e0.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Builds a PendingIntent that later starts playback of this row with player type
                // 3, the playlist id, the manager prefix, the title and a reload intent, then
                // hands it to the cache service. Live streams and items that are not downloadable
                // are ignored.
                case MENU_GROUP_PLAY_AND_CACHE: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next;
                            // with flags 0 the platform would otherwise return an earlier matching
                            // PendingIntent and keep its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = trackItem.title;
                            Intent serviceStartIntent =
                                    new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, this, AudioService.class);
                            serviceStartIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
                            serviceStartIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                serviceStartIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            serviceStartIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
                                    Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                serviceStartIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
                            }

                            // A load intent for this station's playlist file, itself wrapped in a
                            // service PendingIntent and carried inside the play intent.
                            Intent playlistRefreshIntent =
                                    Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager.createLoadIntent(this,
                                            "Shoutcastradio_1602625758_067fc2a1e0_playlist.json");

                            serviceStartIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), playlistRefreshIntent, 0));

                            PendingIntent pendingIntent =
                                    PendingIntent
                                            .getService(this,
                                                    requestCode,
                                                    serviceStartIntent,
                                                    0);
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the uri, AUTOPLAY true and the
                            // play PendingIntent.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                } else {
                                    Intent cacheServiceIntent =
                                            new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", trackItem.uri);
                                    cacheServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheServiceIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio",
                                        "Play",
                                        "Shoutcastradio_1602625758_067fc2a1e0");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Requests a download without playback, through the bound cache service or through
                // a DOWNLOAD intent with AUTOPLAY false.
                case MENU_GROUP_ADD_TO_QUEUE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null
                                && trackItem.isDownloadable()
                                && !trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", trackItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; unlike download and delete there is no
                // intent fallback.
                case MENU_GROUP_STOP_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Both entries play the row at once through playTrack.
                case MENU_GROUP_START_PLAYING:
                case MENU_GROUP_PLAY_FROM_CACHE:
                    playTrack(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio",
                            "Play",
                            "Shoutcastradio_1602625758_067fc2a1e0");
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the service plays this list and the chosen row
                    // is its current track, so the command cannot hit a track from another list.
                    if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                        audioService.playerType = 3;

                        audioService.setAutoResume(false);
                        Intent serviceIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrentIndex(index))) {
                        audioService.playerType = 3;

                        audioService.setAutoResume(false);
                        Intent serviceIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // If the row is the current track of this list, playback stops first; the cached
                // progress for its uri is then reset to 0 and the list redrawn. With no cache
                // service and the row not current, nothing changes.
                case MENU_GROUP_REMOVE_FROM_CACHE: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file through the bound cache service, or else through a
                // DELETE intent carrying the uri.
                case MENU_GROUP_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(trackItem.uri);
                            } else {
                                Intent serviceIntent =
                                        new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", trackItem.uri);

                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Stores the row and opens the progress dialog; onPrepareDialog starts the lookup
                // from trackInfoItem.
                case MENU_GROUP_TRACKINFO: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackInfoItem = trackItem;
                            showDialog(AUDIO_GETTING_TRACK_INFO);
                        }
                    }

                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every handled group returns true, including groups whose feature flag is off.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Drops the running lookup, as its result has arrived.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void updateTrackInfoBindings() {
        trackInfoScrollY = 0;
    }

    /**
     * A null uri counts as not different. Example: lastBadHtml null and uri "x" gives true; uri
     * equal to lastBadHtml gives false and the status fetch is skipped.
     */
    private boolean isDifferentFromLastBad(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * The stored file name is resolved against the cache directory; an absent cache service, null
     * or empty name gives false without touching the disk.
     */
    private boolean isCachedFileOnDisk(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Ids for the managed dialogs of showDialog; AUDIO_GETTING_TRACK_INFO is package-visible,
     * unlike AUDIO_TRACK_INFO.
     */
    static final int AUDIO_GETTING_TRACK_INFO = 3;
    private static final int AUDIO_TRACK_INFO = 2;
    /**
     * Context menu group ids decoded in onContextItemSelected; they must stay distinct from each
     * other, and the dialog ids above are a separate numbering.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACKINFO = 6;
    private static final int MENU_GROUP_PLAY_AND_CACHE = 11;
    private static final int MENU_GROUP_ADD_TO_QUEUE = 12;
    private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_START_PLAYING = 14;
    private static final int MENU_GROUP_PLAY_FROM_CACHE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * Compares the external storage state with MEDIA_MOUNTED; a read-only mount fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service's list matches this one; otherwise play
        // is shown. The buttons are looked up once and cached.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the label up once and caches it; with no such view the text is dropped.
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
     * statusText is updated even when the title view cannot be found, so the saved state keeps the
     * latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id here; their content is set each time in
        // onPrepareDialog.
        final Dialog dialog;
        switch(id) {
            case AUDIO_GETTING_TRACK_INFO:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;

                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup with interruption, forgets the
                // row and removes the dialog so the next request creates it again.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(AUDIO_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case AUDIO_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text and scroll views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so a recreated
                                // activity does not treat the dialog as still open.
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
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Runs on every showDialog, so each opening of the progress dialog starts a new lookup for
        // trackInfoItem.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case AUDIO_GETTING_TRACK_INFO: {
                // Three routes: a live stream fetches its server status page unless that uri
                // failed before; an asset reads metadata from the packaged file; any other item
                // fetches from its uri. Each route stores its task so cancel and onDestroy can
                // stop it.
                final AudioItem infoItem = trackInfoItem;
                if (infoItem != null) {
                    if (infoItem.type.isLiveStream()) {
                        // Live streams: fetch the server's status page unless it failed before
                        if (isDifferentFromLastBad(infoItem.uri)) {
                            trackInfoItem = infoItem;
                            // The download listener is given this activity and the row, so the
                            // result can come back to showTrackInfo for that row.
                            RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new Shoutcastradio_1602625758_067fc2a1e0_TrackInfoDownloadListener(this, infoItem));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{infoItem.uri});
                            return;
                        }
                        // A uri that failed before goes straight to the info dialog with no server
                        // data, showing the item title and description only.
                        showTrackInfo(infoItem, StreamInfo.empty());
                        return;
                    }

                    trackInfoItem = infoItem;
                    MetadataListener trackListener = new Shoutcastradio_1602625758_067fc2a1e0_TrackInfoMetadataListener(this, infoItem);
                    // Asset rows open a file descriptor from the packaged assets and pass it to
                    // AssetInfoTask.
                    if (infoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = infoItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "radio" and uri "a.mp3" give "radio/a.mp3"; a null
                            // or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Shoutcastradio_1602625758_067fc2a1e0_TrackInfoErrorRunnable(this, infoItem));
                            }
                            return;
                        }
                    }

                    // Other rows fetch their metadata from the uri with HtmlInfoTask.
                    HtmlInfoTask remoteTask = new HtmlInfoTask(trackListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{infoItem.uri});
                    return;
                }

                // Without a row nothing is fetched; an unable-to-get-info runnable is posted and
                // the failure is logged.
                if (handler != null) {
                    handler.post(new Shoutcastradio_1602625758_067fc2a1e0_UnableToGetInfoRunnable(this));
                }
                Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
                break;
            }
            case AUDIO_TRACK_INFO:
                // Filled only while showingTrackInfo is true. The title falls back to
                // track_has_no_title, and each following section shows its heading, line and text
                // when its text is non-empty and hides all three with GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Artist section; album, year, status and description below repeat the same
                    // show-or-hide pattern with their own ids.
                    View sep = trackInfoView.findViewById(R.id.artist_heading);
                    View sepLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }

                        if (sepLine != null) {
                            sepLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }

                        if (sepLine != null) {
                            sepLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    sep = trackInfoView.findViewById(R.id.album_heading);
                    sepLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }

                        if (sepLine != null) {
                            sepLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }

                        if (sepLine != null) {
                            sepLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    sep = trackInfoView.findViewById(R.id.year_heading);
                    sepLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }

                        if (sepLine != null) {
                            sepLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }

                        if (sepLine != null) {
                            sepLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // The status section shows the server header built in showTrackInfo; it stays
                    // hidden for non-stream rows because their header text is empty.
                    sep = trackInfoView.findViewById(R.id.shoutcast_heading);
                    sepLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }

                        if (sepLine != null) {
                            sepLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }

                        if (sepLine != null) {
                            sepLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    sep = trackInfoView.findViewById(R.id.description_heading);
                    sepLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (sep != null) {
                            sep.setVisibility(View.VISIBLE);
                        }

                        if (sepLine != null) {
                            sepLine.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 for a fresh dialog or the saved offset after
                            // recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (sep != null) {
                            sep.setVisibility(View.GONE);
                        }

                        if (sepLine != null) {
                            sepLine.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that the request is
     * parked in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and clears any parked start, so a later menu creation
     * does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        }

        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load the saved JSON file subject to maxAge in milliseconds; the
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.action.LOAD", null, this, Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Shoutcastradio_1602625758_067fc2a1e0_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Publishes a list holding path, modes and id as the manager's current list, then sends the
     * resource array ids so the manager can build, expand and save the full list. The animation
     * starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent playlistRefreshIntent =
                new Intent("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                        Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager.class);
        // Shuffle comes from getPlaylistMode and repeat starts OFF; the stored repeat mode is
        // applied when the expanded list is installed.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Shoutcastradio_1602625758_067fc2a1e0/radio_playlist_33";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same id given to the list built from resources in
        // onCreate.
        String listIdentifier = getClass().getName();
        builder.id = listIdentifier;

        Playlist newList = builder.build();

        // The list goes to the manager through a static setter before the intent is sent; the
        // intent itself carries only resource ids and flags.
        Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager.setCurrentPlaylist(newList);

        // Titles, descriptions and types are parallel string arrays; the manager receives their
        // resource ids, not their contents.
        playlistRefreshIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Shoutcastradio_1602625758_067fc2a1e0_track_files);
        playlistRefreshIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Shoutcastradio_1602625758_067fc2a1e0_track_titles);
        playlistRefreshIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1602625758_067fc2a1e0_track_descriptions);
        playlistRefreshIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1602625758_067fc2a1e0_track_types);
        playlistRefreshIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Shoutcastradio_1602625758_067fc2a1e0_playlist.json");
        playlistRefreshIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistRefreshIntent);

        startRefreshAnimation();
    }

    /**
     * Attaches the adapter once and afterwards only swaps its list, then restores the saved scroll
     * position and runs any pending auto play.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_shoutcastradio_1602625758_067fc2a1e0));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) playlistView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }

            restoreScrollPosition();
            // Without a list or a bound service, autoPlayTrack and refreshPending stay set for
            // onServiceConnected to use.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean servicePlaylistSame = playlist.matches(audioService.getPlaylist());
                    // Playback starts only if the service is stopped, or paused on a different
                    // list, so a session playing or paused on this list continues. Example:
                    // service paused on this list and autoPlayTrack 3 means nothing plays and 3 is
                    // discarded.
                    if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (refreshPending) {
                    boolean servicePlaylistSame = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistSame)) {
                        playTrack(0);
                    }
                } else {
                    // With no pending action refreshPending is left as it was.
                    return;
                }

                refreshPending = false;
            }
        }
    }

    /**
     * Named preference file for the repeat and shuffle modes; scroll position and player state go
     * to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        final String psName = "com.mivorio.dev396765.app377067.AudioActivity";
        return getSharedPreferences(psName, MODE_PRIVATE);
    }

    /**
     * The stored preference wins; otherwise the list's mode, then the service's mode, then
     * SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String savedMode = getPrefs().getString(PLAYLIST_MODE_KEY, null);
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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
     * Scrolls to the stored first row, 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int listIndex = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row, so a partly scrolled top row is not restored as the
            // start.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Check for "no views" signaled by RecyclerView.NO_POSITION
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", listIndex);
                    // The player state name and current index are written only when a list exists;
                    // the commit happens either way.
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * True when the service's list matches this one, whether or not anything is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Hands the current list to the manager through its static setter before the SAVE intent,
     * which carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent playlistRefreshIntent =
                new Intent("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.action.SAVE", null, this, Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager.class);
        playlistRefreshIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Shoutcastradio_1602625758_067fc2a1e0_playlist.json");
        Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistRefreshIntent);
    }

    // Brings the service's copy of the playlist in line with the given one and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // A service list matching neither the activity's list nor the new one is left
            // untouched and nothing is handed over; with no service list the new list is handed
            // over as is.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // Callers assign playlist to the new list first, so this compares the service list
                // with the list being installed.
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                }
                // The service list's index is kept if it points at the service's current item;
                // otherwise the item is searched in the new list, first with indexOf, then by uri.
                // Example: index -1 with the service playing uri u found at row 2 of the new list
                // gives 2.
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

                // An index that is -1 or outside the new list leaves its current index as it was.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state before it is handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Counts a device as a phone unless TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean isPhoneDevice() {
        boolean result;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class has to run first, since it sets the content view and toolbar that the
        // lookups below rely on.
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process; onStart registers the three receivers on this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1602625758_067fc2a1e0_activity_title);

        // The controls stub is filled with the radio controls layout; NO_ID leaves the inflated
        // root with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null){
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedLayout = stub.inflate();
            if (inflatedLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop route their clicks to onClick.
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets the RecyclerView skip a layout pass when adapter contents change
        // without changing its size.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Only the unset value -1 is replaced, by the station default from StationNames.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(Shoutcastradio_1602625758_067fc2a1e0.this);
        }

        boolean gettingTrackInfo = false;
        // Restores track info, status text and menu flags after recreation; an open dialog or a
        // saved in-flight row counts as getting info, which affects the maxAge chosen below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = showingTrackInfo || (trackInfoItem != null);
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
        // Launch extras are read only on a fresh start, so a rotation does not start auto play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is already loading or expanding, no request is sent and the coming
        // broadcast delivers the list. Otherwise an expandable list is loaded from file and a
        // fixed list is built from the resource arrays right away.
        if (!Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Shoutcastradio_1602625758_067fc2a1e0_track_types, R.array.Shoutcastradio_1602625758_067fc2a1e0_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old is reused unless track info is being shown or fetched
                final long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? 1000*60*60*24 : 0;
                // Example: 1000*60*60*24 is 86,400,000 milliseconds, while an open or pending info
                // dialog passes 0.
                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built directly from the four resource arrays
                // and shown without any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Shoutcastradio_1602625758_067fc2a1e0/radio_playlist_33";
                Playlist.PlaylistBuilder fileListBuilder = builder.fromResources(this,
                        R.array.Shoutcastradio_1602625758_067fc2a1e0_track_files,
                        R.array.Shoutcastradio_1602625758_067fc2a1e0_track_titles,
                        R.array.Shoutcastradio_1602625758_067fc2a1e0_track_descriptions,
                        R.array.Shoutcastradio_1602625758_067fc2a1e0_track_types);
                fileListBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                fileListBuilder.shuffleMode = getPlaylistMode();
                fileListBuilder.repeatMode = Playlist.RepeatMode.OFF;
                fileListBuilder.id = getClass().getName();
                playlist = fileListBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags come from the saved state; only a fresh start computes
            // them here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Shoutcastradio_1602625758_067fc2a1e0_track_types, R.array.Shoutcastradio_1602625758_067fc2a1e0_track_files);
            }

            // A running expansion restarts the animation, parked in progressWhenReady until the
            // menu exists.
            if (Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyTheme take the toolbar theme's primary color as accent.
        applyTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3; BIND_AUTO_CREATE creates the service when
        // needed, and bindRequested blocks a second bind until the connection arrives or onStop
        // runs.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioServiceStartIntent =
                    new Intent(
                            "com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
            audioServiceStartIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            bindService(audioServiceStartIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Listens for the service's state, now playing text, position, track change and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
            // The default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date at once when the service was already connected from an
        // earlier start.
        updatePlaybackState();
    }

    /**
     * Acts only when the service's list matches this one. The title is refreshed only while no
     * title view is cached, and the one-second ticker is restarted after removeCallbacks, so
     * repeated calls keep one chain.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {

            // Without a current track the time reads "0:00" and the title is left as is.
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }

                boolean playing = audioService.isPlaying();
                if (playing) {
                    // Set up the next update if audioService is still playing
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressTask);
                        currentTimeView.postDelayed(progressTask, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // The play and pause buttons are updated whether or not a track is loaded.
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    /**
     * Ignores every broadcast while the service is playing a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean whichPlaylist = isPlayingThisPlaylist();
            if (!whichPlaylist) {
                return;
            }

            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the service must send a
                // PlaybackState constant name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows pause at once, stops the blink, resets the seek bar and
                    // shows "0:00" before playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    }

                    // Playing restarts the ticker through updatePlaybackState and keeps the label
                    // steady.
                    case Playing: {
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    // Paused keeps the position shown and starts the label blinking.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }

                        break;
                    }

                    // Stopped looks up the seek bar if needed, resets bar and time, shows play and
                    // stops the blink.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Any title other than the no_track placeholder is cleared, so a stopped
                        // player shows either the placeholder or nothing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    default:
                        break;
                }

                // After every state change the list is redrawn so its rows can show the new state.
                RecyclerView.Adapter at = playlistView.getAdapter();
                if (at != null) {
                    at.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; the seek bar is moved only when one has been
                // found.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; text that arrives while the service is
                // stopped and a real title is shown is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a missing message leaves the title
                // unchanged.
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
            if ("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No-op
            } else if ("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action)) {
                // No-op
            }
        }
    }

    /**
     * Reconciles each list row's cache record with the files on disk and with playback state, off
     * the main thread; the Boolean result tells onPostExecute whether to redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's fields without a null
         * check.
         */
        Shoutcastradio_1602625758_067fc2a1e0 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // With isCacheEnabled false every check below treats files as absent, so cached
                // entries are marked missing and DOWNLOADED entries go back to NONE.
                boolean invalidateCache = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoDownloadEnabled();

                // With the service bound, playback state is reconciled as well as the disk state.
                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, the current track is AudioItem.empty(), and
                    // the playingCurrentPlaylist tests below keep rows from being marked as
                    // playing.
                    AudioItem currentTrack =
                            playingCurrentPlaylist
                                    ? activity.audioService.getCurrentItem()
                                    : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop checks isCancelled each row so onStop can end it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached entry whose file is gone is marked missing. A
                                // DOWNLOADED entry without the cached flag is checked again: a
                                // file found sets the flag, else the state returns to NONE; both
                                // count as a change.
                                if (cacheItem.cached) {
                                    boolean cached = invalidateCache && activity.isCachedFileOnDisk(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setFileExists(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = invalidateCache && activity.isCachedFileOnDisk(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setFileExists(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, QUEUED rows that are downloadable and not
                                // live start downloading. A PLAYING or STREAMING record on a row
                                // that is not the current track of this list is set to STOPPED.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentPlaylist
                                            || !isCurrentTrack) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current row becomes STREAMING or PLAYING while the service plays
                            // and PAUSED while paused; a stopped service leaves its record alone.
                            if (playingCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    if (streaming) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else {
                                    boolean paused = activity.audioService.isPaused();
                                    if (paused) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the disk checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean cached = invalidateCache && activity.isCachedFileOnDisk(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setFileExists(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = invalidateCache && activity.isCachedFileOnDisk(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setFileExists(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return cacheChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean cacheChangedObj) {
            boolean cacheChanged = cacheChangedObj;
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled() && cacheChanged && activity.playlistView != null) {
                RecyclerView.Adapter r = activity.playlistView.getAdapter();
                if (r != null) {
                    r.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Installs lists delivered by the playlist manager and drives the refresh animation from its
     * broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: the service has no list, or its list
                // matches the one being replaced. When true, the new list is handed to the service
                // after the view refresh.
                boolean wasPlaying =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Repeat mode comes from the stored name with OFF as default, shuffle from
                // getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Every loaded list gets the saved repeat mode and shuffle from getPlaylistMode.
                    // The service is synced before refreshPlaylistView, so auto play in the view
                    // refresh sees the index taken over from the service.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // The loaded list, with the modes and index just applied, is written back to
                    // the JSON file.
                    savePlaylistToFile();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                    }

                    updatePlaybackState();

                    // Paused playback on this list restarts the blinking label, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the list is expanded from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED without the save, since expansion was
                // requested with SAVE_AFTER_EXPANDING; the animation stops even when no list came
                // back.
                boolean wasPlaying =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app377067.Shoutcastradio_1602625758_067fc2a1e0.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the animation; valueOf throws on a status
                // name that matches no constant.
                String playlistManagerStatus = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (playlistManagerStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistManagerStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return: EXPANDED status expands again, SAVED
        // reloads the file subject to a one-day age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000*60*60*24);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change keeps the instance; onPause resets the flag.
        activityRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position, player state and current row are stored each time the activity leaves
        // the foreground.
        savePlaylistState();
        activityRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled with interruption; the service reference is dropped here,
        // while unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            // An in-flight row is saved so onCreate counts the activity as still getting info.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    public void onStop() {
        super.onStop();

        // The list is saved unless the manager is already saving or expanding, then everything
        // onStart set up is torn down.
        if (playlistExpandable) {
            if (!Shoutcastradio_1602625758_067fc2a1e0_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when the bind was only requested, since bindService registers the
        // connection before it connects.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Each receiver is unregistered and set to null, so onStart registers a fresh one.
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

        // The ticker and blinker start again from onStart and the service reconnect.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTask);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so onStart and the next playback update look them up again.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears any parked start.
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onItemClick(int index) {
        // A negative row index is ignored, with no playback and no analytics event.
        if (index < 0) {
            return;
        }
        playTrack(index);

        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio",
                "Play",
                "Shoutcastradio_1602625758_067fc2a1e0");
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the list to the service and plays its current row with player type 3;
            // with no list the service gets a null list and row 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent serviceStartIntent =
                            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceStartIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", trackIndex);
                    serviceStartIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);

                    startService(serviceStartIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio",
                            "Play",
                            "Shoutcastradio_1602625758_067fc2a1e0");
                }
            } else if (id == R.id.pause) {
                // Pause and stop go to the service whichever list it is playing.
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track; otherwise only
                // the list's selection moves and the rows are redrawn, with no playback.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent =
                            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter tv = playlistView.getAdapter();
                        if (tv != null) {
                            tv.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same rule for next; the local move passes AdvanceReason.MANUAL.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent =
                            new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter tv = playlistView.getAdapter();
                        if (tv != null) {
                            tv.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The stored mode decides the toggle, so it flips from what getPlaylistMode
                // reports, not from either list's own field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each; a
                // missing list counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
