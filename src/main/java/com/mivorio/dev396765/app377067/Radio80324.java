/*
 * Runs a radio station screen: a RecyclerView lists the stations of a Playlist, and playback is
 * handed to a bound AudioService through intents built from action strings the service itself
 * reports. The playlist comes from one of two sources. onCreate builds it straight from resource
 * arrays, or, when the list is expandable, the Radio80324_PlaylistManager service loads or expands
 * it and reports back through local broadcasts. PlaylistManagerReceiver applies those reports by
 * swapping the playlist, carrying the service's place over and refreshing the list.
 * AudioServiceReceiver turns service broadcasts into the title, time text, play/pause buttons and
 * a blinking time while paused, but only while the service plays this activity's list. Binding and
 * receiver registration happen in onStart and are undone in onStop.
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
import android.text.format.DateUtils;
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

public class Radio80324 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * The list shown in the RecyclerView. On connect it may be swapped for the very instance the
     * service holds, when both lists are the same. It is replaced whenever the playlist manager
     * reports a load or an expansion.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every use checks for
     * null, because clicks and broadcasts can arrive before the connection exists.
     */
    private AudioService audioService;
    /**
     * Read by saveListState and written by restoreListScroll to keep the first visible row across
     * pauses.
     */
    protected LinearLayoutManager listLayoutManager;
    /**
     * Found lazily, by onCreate and by updatePlayPauseButtons. Exactly one of play and pause is
     * visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Found lazily by setTimeText. It is also the view the blink controller hides and shows, and
     * one of the two views the progress runnable reposts itself on.
     */
    private TextView timeCurrentView;
    /**
     * Set to null in playTrack and onStop, so the next updateNowPlaying writes the service's
     * now-playing text again. setTrackTitle looks the view up again when it is null.
     */
    private TextView trackTitleView;
    /**
     * Assigned only when a Stopped broadcast arrives, and cleared in onStop. While it is null,
     * progress updates only touch the time text.
     */
    private SeekBar seekBar;
    /**
     * Its adapter is created by refreshPlaylistView. Receivers and context actions call
     * notifyDataSetChanged on it after playback or cache changes.
     */
    protected RecyclerView recyclerView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView, and it is reapplied after the dialog is prepared. Every newly shown dialog
     * starts at zero.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog. They live in fields rather than in the dialog, so
     * onSaveInstanceState can store them and onPrepareDialog can refill the dialog after the
     * activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; while it is non-null the progress dialog is up. It is
     * saved as a parcelable, so a recreated activity knows a lookup was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared once showTrackInfo or resetTrackInfo receives a result.
     */
    TrackInfoTask trackInfoLoadTask;
    /**
     * Each receiver is null whenever it is not registered. onStart registers only a null receiver,
     * and onStop unregisters it and sets it back to null, so a start/stop pair never registers
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the station list comes from the playlist manager (load, expand, save) rather than
     * being built directly from resources. It is kept across recreation in saved state.
     */
    private boolean playlistExpandable;

    /*========== Static Fields =====*/
    private static boolean sFirstLaunch = true;
    /**
     * One helper shared by every instance; isParentReachable queries it with a fixed key.
     */
    private static MivorioActivity.ParentChecker sAdHelper = new MivorioActivity.ParentChecker();
    /*========== Instance Fields ===*/
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel. It is saved so the
     * dialog survives recreation, and while it is set onCreate asks for the saved playlist with a
     * zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and it is compared with the no-track text when playback stops.
     */
    private String statusText;
    /**
     * Asks for the first track to start once both the service and the playlist are ready. onCreate
     * resets it to false, and whichever of onServiceConnected or refreshPlaylistView acts on it
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set to true when the activity retains an instance across a configuration change, and reset
     * to false on every pause.
     */
    private boolean retainingInstance;
    /**
     * Station index used for the share fallback text. -1 means it is not chosen yet, and onCreate
     * then fills it with the default index from StationNames.
     */
    int defaultTheme = -1;
    /**
     * Palette color last applied to the controls bar background by onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;
    /*========== Private Fields ====*/
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu then starts it. It is saved too, so a recreated activity resumes
     * spinning.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item. onCreate derives it from
     * playlistExpandable, so it is true only for manager-backed lists.
     */
    private boolean needRefreshAction;
    /**
     * Pending sound request code (1 ringtone, 2 notification, 3 alarm) and the playlist index it
     * applies to. Both must outlive the confirm dialog, the permission prompt and the system
     * settings screen. -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerPreference = PlayerType.STREAM;
    private View trackInfoView;
    private Toast toast;
    /**
     * Tint for the player icons and text. applyThemeColor replaces this default when it is given a
     * color or the toolbar theme yields one.
     */
    private int themeColor = 0xdfffffff;
    private int themeColorAccent = 0xdfffffff;
    /**
     * serviceBound tracks an established connection, and bindRequested a bindService call that may
     * not have connected yet. onStart binds only when both are false, and onStop unbinds when
     * either is true, so each bind is paired with one unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Cleared when the cache connection is lost.
     */
    private LoadTask cacheServiceTask;
    /**
     * Set only by cacheConnection. While it is null, download and delete requests go out as
     * intents to AudioCacheService instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Gates for the sound and share context entries and their handling. The ringtone entry also
     * needs telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick gives the time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask trackInfoTask;
    /**
     * Created along with the activity on the main thread. Runnables posted to it from listener
     * callbacks therefore run on the UI thread, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation; -1 until onCreate reads it.
     */
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, -1 when there is none. It
     * is consumed once, by onServiceConnected or refreshPlaylistView, whichever first finds both
     * service and playlist ready, and it takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text. Example: title "Song", album "A", no artist, year "1999" gives "Song
     * (A, 1999)". A remote item also gets its URL appended after a space. With no title the URL
     * alone is used. With neither, an empty string is returned.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        // Stays empty when the item is null or has neither title nor uri. The method then returns
        // an empty string, so callers fall back to the station name.
        String label = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                label = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String detail = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDetail = detail != null && detail.length() > 0;

                // Details are joined in the order album, artist, year, with commas only between
                // the parts that are present. Example: no album, artist "B" and year "2001" add "
                // (B, 2001)"; a year "2001" alone adds " (2001)".
                if (hasAlbum || hasArtist || hasDetail) {
                    label += " (";
                    if (hasAlbum) {
                        label += album;
                        if (hasArtist) {
                            label += ", " + artist;
                        }
                        if (hasDetail) {
                            label += ", " + detail;
                        }
                    } else if (hasArtist) {
                        label += artist;
                        if (hasDetail) {
                            label += ", " + detail;
                        }
                    } else if (hasDetail) {
                        label += detail;
                    }
                    label += ")";
                }
                // A remote item also shares its uri after a space. Example: title "Song" with no
                // details and uri U becomes "Song U".
                if (audioItem.isRemote()) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += audioItem.uri;
                }

            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                label = audioItem.uri;
            }
        }
        // The final text goes through the listening_to format string. An empty label stays empty
        // rather than producing the format with a blank in it.
        label = label.length() > 0 ? getString(R.string.listening_to, label) : "";
        return label;
    }

    /**
     * Last step before setting a sound: makes sure external storage may be written, then calls
     * setRingtone with the stored index and the type that matches requestCode. The code and index
     * are stored first, because the rationale dialog and onRequestPermissionsResult act later and
     * read them from the fields.
     */
    private void requestSaveWithPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the user confirms first. OK requests the
            // permission; Cancel, dismissal or cancelling clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // OK
                                // Reads the field rather than the parameter, because the listener
                                // runs after this method has returned.
                                ActivityCompat.requestPermissions(Radio80324.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE: // Cancel
                            default: // dialog dismissed
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        buttonListener, cancelListener);
            } else {
                // The answer arrives in onRequestPermissionsResult under the same code, which then
                // calls setRingtone.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already granted. Codes 1, 2 and 3 map to ringtone, notification
            // and alarm, the same mapping the context menu groups and onRequestPermissionsResult
            // use; any other code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after use, so a later return from the settings screen cannot replay the
            // request.
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing durationMS as the
     * maximum age extra. onCreate passes one day, or 0 while a track info dialog is being
     * restored; onRestart passes one day. The outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter starts an expansion.
     */
    private void startPlaylistLoad(long durationMS) {
        // asynchronously load the playlist (if saved)
        Intent playlistIntent = new Intent("com.mivorio.dev396765.app377067.Radio80324.PlaylistManager.action.LOAD",
                null, this, Radio80324_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                "Radio80324_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS",
                durationMS);
        startService(playlistIntent);
    }

    /**
     * Reconciles this activity with the service on each connection. It refreshes the now-playing
     * display, restarts blinking when our list is paused, shares the playlist and finally runs any
     * pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist check below, so it only shows something when the service
            // already holds a list that isSameAs ours.
            updateNowPlaying();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes our list. A service already holding a list that isSameAs
                // ours hands us its instance, so both sides share one current index and state. A
                // service playing some other list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service has no playlist yet, set it to ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The adapter is switched to the same instance, so the rows reflect the
                    // service's selection.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay runs here only when the playlist already exists; otherwise
                // refreshPlaylistView handles it once the playlist arrives. Example: a launch with
                // AutoPlayTrack 4 plays index 4 and also drops the pending first-track request.
                if (autoPlayTrack >= 0) {
                    // let the intent take priority over the manual method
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared and audioService keeps its last reference. bindRequested
            // stays set, so onStart will not bind again until onStop resets it.
            serviceBound = false;
        }

    };

    /**
     * Connection for the cache service. On connect it points the service at the common cache file
     * and then merges this activity's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio80324_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The pending task goes with the connection; audioCacheService itself is not cleared.
            cacheServiceBound = false;
            cacheServiceTask = null;
        }
    };

    /**
     * Tick for the blink controller: while playback is paused, the time text alternates between
     * visible and invisible. Callers stop the controller and force the view visible when playback
     * resumes or stops.
     */
    private BlinkController blinkRunnable = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Skipped until setTimeText has found the time view.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, which may be
     * the same object. It then persists the mode under PLAYLIST_MODE, which getPlaylistMode reads
     * before anything else, and commit() writes it synchronously. The options menu passes null
     * text to change the mode silently; the shuffle indicator passes a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist systemPlaylist = null;
        if (audioService != null) {
            systemPlaylist = audioService.getPlaylist();
        }
        if (systemPlaylist != null) {
            systemPlaylist.shuffleMode = mode;
        }
        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Result sink for the info lookups. It clears the pending task and item at once, so a save in
     * between no longer records a lookup in progress. The dialog swap is posted to the handler so
     * that the dialog work runs on the UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo trackResult) {
        trackInfoLoadTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so its managed
                    // instance is dropped and the next request creates it anew.
                    removeDialog(3);
                    String shoutcast;
                    // StreamInfo.empty() is compared by identity, so only that exact instance or
                    // null counts as "no data".
                    if (trackResult == null || trackResult == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    } else {
                        // Example: song title "X" yields the item title, two line separators, then
                        // "X"; an empty song title keeps only the item title. The statistics text
                        // lists online or offline (a non-zero status means online), listeners,
                        // peak, maximum and bitrate, one per line.
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = (trackResult.getSongTitle().length() > 0)
                                ? audioItem.title + newline + newline + trackResult.getSongTitle() : audioItem.title;
                        shoutcast = getString(trackResult.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline +
                                getString(R.string.metadata_current_listeners, trackResult.currentListeners,
                                        trackResult.uniqueListeners)
                                + newline +
                                getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, trackResult.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Stream results carry no artist, album or year. These are emptied, so
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    // The detail label depends on whether isNewBadHtml accepts the item's uri.
                    Analytics.logDetail("Radio", "Show Track Info",
                            isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back presses and outside taps, so every way of leaving the dialog reaches
     * one of the two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Drops the running lookup, as its result has arrived.
     */
    void resetTrackInfo() {
        trackInfoLoadTask = null;
        trackInfoItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * False when the cache service is not connected or the url is null or empty.
     */
    private boolean cachedFileExists(String path) {
        // The local path comes from the cache service's mapping of the url, and the exists check
        // touches the file system. CacheSyncTask calls this from doInBackground.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getLocalPath(path)).exists();
    }

    /**
     * True for any non-null url that differs from lastBadHtml; with lastBadHtml null, every
     * non-null url passes. Example: with lastBadHtml "u", "u" gives false and "v" gives true.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Reuses one Toast, so quick successive toggles replace the visible text instead of queuing
     * several toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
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
     * First step on devices where the app may not change system settings. It stores the request,
     * asks for confirmation, and on OK opens the system screen for this package with request code
     * 50. onActivityResult for 50 re-checks canWriteSettings and continues into
     * requestSaveWithPermission with the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = index;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: // OK
                        // open the "Modify system settings" permission screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE: // Cancel
                    default: // dialog dismissed
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                buttonListener, cancelListener);
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the playlist index, which onContextItemSelected reads back. An invalid index
     * leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item. A null item still gets the
                // generic title and the other entries.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, the same check setRingtone makes before
            // starting the service.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Private preferences file that holds PLAYLIST_MODE and REPEAT_MODE; getPlaylistMode reads the
     * former.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, persists it under REPEAT_MODE,
     * and shows a toast only when given text. The repeat indicator cycles through this method; the
     * options menu calls it silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences playerPrefs = getPlayerPrefs();
        if (playerPrefs != null) {
            SharedPreferences.Editor editor = playerPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Tints the play, pause and stop icons and the title and time text with one color. -1 asks for
     * the primary color of the toolbar theme; if that theme attribute is unset, the color already
     * in themeColor is kept. The accent becomes the theme's secondary color for it, or the same
     * color when there is no toolbar theme.
     */
    private void applyThemeColor(int colorInt) {
        if (colorInt == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorInt = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = colorInt;
            }
        } else {
            themeColor = colorInt;
        }
        themeColorAccent = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeColorAccent = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the color.
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timer = (TextView) findViewById(R.id.time_current);
        if (timer != null) {
            timer.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Row tap plays the tapped index; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio80324");
    }

    /**
     * False only when a TelephonyManager exists and reports no phone radio; a missing manager
     * counts as available.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * MEDIA_MOUNTED means mounted with read and write access, so read-only or absent storage fails
     * this check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 the settings permission is granted at install, so only newer versions check
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Final step of the sound flow, reached once both permissions are in place. It checks storage,
     * the playlist, a valid index, a non-live item and, for ringtones, telephony, and shows a long
     * toast at the first failure. Otherwise it hands the item, the playlist's folder and the sound
     * type to SetRingtoneService. Example: setting a live stream as alarm shows the live-stream
     * toast instead of starting the service.
     */
    private void setRingtone(int index, int type) {
        boolean extStorageAvailable = isExternalStorageMounted();
        if (!extStorageAvailable) {
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                } else {
                    boolean phoneAvailable = isPhoneAvailable();
                    // Only the ringtone type needs a phone; notification and alarm sounds go ahead
                    // on devices without telephony.
                    if (!phoneAvailable && type == RingtoneManager.TYPE_RINGTONE) {
                        String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
            } else {
                String text = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.error_no_playlist);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for the sound type used in error toasts. Any type other than the three RingtoneManager
     * constants throws.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio80324_activity_title);
    }

    /**
     * Same word the Analytics calls in this activity use as their category.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Called with the toolbar's palette colors. The controls bar is recolored only when a real
     * color arrives (-1 means none), but the accent is always passed on; -1 there makes
     * applyThemeColor derive the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorInt, int colorAccent) {
        if (colorInt != -1) {
            toolbarSwatchColor = colorInt;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(colorAccent);
    }

    /**
     * Delegates to the static helper with a fixed key.
     */
    @Override
    protected boolean isParentReachable() {
        return sAdHelper.isReachable(this, "material");
    }

    /**
     * The layout holds the music_controls ViewStub that onCreate inflates with the radio controls.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // user returned from the "Modify system settings" screen, there is no actual result code
            if (canWriteSettings()) {
                // Continues only if the pending request survived the trip through the settings
                // screen; requestSaveWithPermission then handles the storage permission.
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestSaveWithPermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                // Permission still missing after returning, so the pending sound request is
                // dropped.
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators. Play, pause and stop go to
     * the service as startService intents built from the action strings the service reports, and
     * nothing is sent while the service is not connected.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play first makes the service adopt our list with player type 3, then
                        // asks it to play the list's current index, or 0 when there is no list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio80324");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays our list, the service itself moves back a track.
                    // Otherwise only the local selection moves and the rows are redrawn.
                    // isPlayingCurrentPlaylist also guarantees audioService is non-null here.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    // Same split as for previous: the service skips when it is playing our list,
                    // otherwise the local list advances manually.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between sequential and shuffle, starting from the persisted or
                    // current mode.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                    // toast. Without a playlist the cycle starts from OFF.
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
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Dispatches a context entry by its group id. The item id is the playlist index set in
     * onCreateItemContextMenu; -1 and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent sharingIntent;
        AudioItem audioItem;
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        boolean handled = true;
        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the actual lookup.
            case 6: // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Two-stage permission chain: write access to settings first (through the
                    // system screen when it is missing), then the storage permission, then
                    // setRingtone.
                    if (canWriteSettings()) {
                        requestSaveWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    sharingIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Same label the share action builds, falling back to the station name
                            // when the item yields nothing.
                            String text = buildTrackLabel(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, defaultTheme));
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            String toastText = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String toastText = getString(R.string.error_no_playlist);
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            case 11: // download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next.
                        // PendingIntents that differ only in their extras would otherwise count as
                        // the same one and replace each other.
                        int startRequestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent startIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null,
                                this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            startIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        startIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio80324_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
                        }
                        // lets the service load the playlist before playing the track
                        Intent loadPlaylistIntent = Radio80324_PlaylistManager.createLoadIntent(this,
                                "Radio80324_playlist.json");
                        startIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        // The service play intent is wrapped so the cache side can fire it later.
                        // It goes directly to a connected cache service, or inside a DOWNLOAD
                        // intent with AUTOPLAY set when none is connected.
                        PendingIntent startPendingIntent = PendingIntent.getService(
                                this, startRequestCode, startIntent, 0);

                        if (startPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                        startPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT",
                                        startPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio80324");
                        } else {
                            String text = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // Only downloadable, non-live items are queued. With no connected cache
                    // service the request goes out as a DOWNLOAD intent with autoplay off.
                    if (audioItem != null
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13: // cancel download
                // Cancelling needs the connected cache service, as no intent is sent for it.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            // Both groups play the chosen index and log the play event.
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio80324");
                break;
            case 16: // pause current
                // Pause acts only when the service holds a list isSameAs ours and the index is
                // that list's current track; other rows are ignored.
                if (audioService != null && playlist != null) {
                    boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (playingCurrentList) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop current
                if (audioService != null && playlist != null) {
                    // Same current-track test as for pause.
                    boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (playingCurrentList) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Resets the saved playback progress for the row. For the track now playing from
                // our list, playback stops first. Either way the rows are redrawn only if
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playingCurrentList = playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    if (playingCurrentList) {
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
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // delete cached file
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = false;
        }

        if (handled) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen and starts obtaining the playlist. The controls stub and the list must
     * exist before refreshPlaylistView and applyThemeColor run. Saved state is read before the
     * playlist decision, because an open info dialog changes the load's max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services arrive through this manager; the receivers are
        // registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio80324_activity_title);

        // Inflates the radio controls into the stub. The buttons and text views below are looked
        // up only after this.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID); // keep the same id as the ViewStub
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        // set button listeners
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

        // Initialize a new RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not change with its contents, so item changes need no
        // relayout of the list itself.
        recyclerView.setHasFixedSize(true);

        // Create a new layout manager
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        boolean showingInfo = false;
        if (defaultTheme == -1) {
            defaultTheme = StationNames.getDefaultIndex(this);
        }

        // check for saved dialog and previous playlist manager status
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            // Restores the uri that isNewBadHtml compares against.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a lookup was still running. It counts as showing info, so the
            // playlist load below uses a zero max age.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to the top when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title text that was on screen.
                setTrackTitle(statusText);
            }
            // Refresh state: the spinner resumes once the menu exists, and the menu keeps its
            // refresh item.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after a rotation does
        // not start the track again.
        if (activityIntent != null && savedInstanceState == null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded through it, while a fixed list is
        // built here from the resource arrays and shown at once. When the manager is already
        // loading or expanding, its broadcast will deliver the list. On a fresh start the refresh
        // flags are recomputed, and a running expansion shows the spinner.
        if (!Radio80324_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio80324_track_types, R.array.Radio80324_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // asynchronously load the playlist (if saved) but ignore if older than a day
                startPlaylistLoad(!showingTrackInfo && !showingInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio80324/radio_playlist_21";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Radio80324_track_files,
                        R.array.Radio80324_track_titles,
                        R.array.Radio80324_track_descriptions,
                        R.array.Radio80324_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The shuffle mode comes from preferences first; repeat always starts OFF for a
                // fresh list.
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, the same id startPlaylistExpand gives the
                // expanded list.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio80324_track_types,
                        R.array.Radio80324_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio80324_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation at creation, kept in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the tint from the toolbar theme until onToolbarSwatchReady supplies a palette
        // color.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the indeterminate progress shown while
     * info loads. Each is created once per id until removeDialog, and onPrepareDialog runs before
     * every show, so content and lookups are set up there.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // track info
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int view) {
                                // Both ways of closing clear the flag, so a later save does not
                                // bring the dialog back.
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling abandons the lookup, clears the pending item and removes the
                        // dialog, so the next request builds it anew.
                        if (trackInfoLoadTask != null) {
                            trackInfoLoadTask.cancel(true);
                            trackInfoLoadTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options and trims them to the current state. The share item is pinned to the
     * app bar with its icon, or removed. The refresh item is kept only when needRefreshAction is
     * set, and its reference is stored so startRefreshAnimation can expand it.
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
            // A spin requested before the menu existed starts now.
            if (refreshSpinning) {
                startRefreshAnimation();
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
        // Loads the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels an unfinished info lookup and drops the service reference before the base class
     * tears down the activity.
     */
    @Override
    public void onDestroy() {
        if (trackInfoLoadTask != null) {
            trackInfoLoadTask.cancel(true);
            trackInfoLoadTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu actions. The shuffle items apply their mode but leave handled false, so the
     * base class also receives them. The repeat items count as handled only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This screen always answers with the no-current-track toast.
                String toastText = getString(R.string.no_current_track);
                Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // Saves the scroll position first, then asks the manager to rebuild the list,
                // which starts the spinner.
                saveListState();
                startPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio80324");
                Analytics.logDetail("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.share:
                // With a current track in the service, the share text is its now-playing text
                // (unless that is the no-track text) plus the item's uri when remote; otherwise it
                // is the local current item's label. Example: now-playing "Station A" on a remote
                // item with uri U gives the listening_to text for "Station A" followed by " U".
                String trackInfo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += current.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        trackInfo = buildTrackLabel(current);
                    }
                }
                // When nothing usable is found, the text falls back to the station name for
                // defaultTheme.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, StationNames.getName(this, defaultTheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Persists the list scroll, player state and current track on every pause, since the process
     * may be killed afterwards without another callback.
     */
    @Override
    public void onPause() {
        super.onPause();
        // save the current item index
        saveListState();

        retainingInstance = false;
    }

    /**
     * Runs before each show of a managed dialog. For the info dialog it fills the view from the
     * trackInfo fields; for the progress dialog it picks and starts the lookup that will end in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // track info
                // Fills the view only while the flag is set. Each section below shows its heading,
                // divider and text when its value is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the no-title placeholder.
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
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
                                // Scrolling is posted so it happens after the dialog has laid out
                                // the description. It restores the saved offset, or the top for a
                                // new dialog.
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
                }
                break;
            case 3: // getting track info
                // Lookup choice: live streams go to the remote task unless isNewBadHtml rejects
                // the uri, in which case empty info shows at once. Assets are read through an
                // AssetFileDescriptor, and anything else goes to the HTML task. Each task reports
                // back through a listener bound to this activity and the item.
                if (trackInfoItem != null) {
                    final AudioItem audioItem = trackInfoItem;
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Radio80324_TrackInfoDownloadListener(this, audioItem));
                            trackInfoLoadTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        MetadataListener infoCallback = new Radio80324_TrackInfoMetadataListener(this, audioItem);

                        if (audioItem.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                            trackInfoLoadTask = assetTask;
                            String trackPath;
                            try {
                                trackPath = audioItem.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !("".equals(assetFolder))) {
                                    trackPath = assetFolder + "/" + trackPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Failure to open the asset clears the pending lookup before the
                                // error is reported.
                                trackInfoLoadTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    // The swap is posted so it runs after the dialog being
                                    // prepared has been shown. Removing it from inside
                                    // onPrepareDialog would be followed by the show.
                                    handler.post(new Radio80324_TrackInfoErrorRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Non-asset, non-live items are looked up by their uri.
                            HtmlInfoTask htmlInfoTask = new HtmlInfoTask(infoCallback);
                            trackInfoLoadTask = htmlInfoTask;
                            htmlInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the failure is reported from a posted runnable and
                    // logged.
                    if (handler != null) {
                        handler.post(new Radio80324_UnableToGetInfoRunnable(this));
                    }
                    Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Answers the storage request made by requestSaveWithPermission. For codes 1 to 3 the sound is
     * set only when the first result is a grant, so an empty result array does nothing. The
     * pending values are cleared for every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * Returning from the background with a manager-backed list: an EXPANDED status starts a fresh
     * expansion, and a SAVED status reloads the file with a one-day limit. Other statuses, and
     * fixed lists, leave the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio80324_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The builder's
     * playlist (path, modes, id) is handed over through the manager's static current playlist
     * before the service starts, and the intent carries only resource ids, the file name and the
     * save flag. A PLAYLIST_EXPANDED broadcast, or an ERROR with ERROR_EXPANDING status, stops the
     * spinner started here.
     */
    private void startPlaylistExpand() {
        Intent expandIntent;
        expandIntent = new Intent("com.mivorio.dev396765.app377067.Radio80324.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio80324_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio80324/radio_playlist_21";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio80324_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio80324_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio80324_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio80324_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio80324_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME",
                "Radio80324_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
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
     * Marks recreation for a configuration change; the next onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores what onCreate needs to rebuild the dialogs, the title and the refresh state. The
     * pending item is written only while a lookup runs, which is what onCreate tests for. The
     * scroll offset is written only while the dialog is showing, and a missing value restores as
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // Each key written here is read back under the same name in onCreate.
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service at most once per start and registers the three local receivers.
     * It then refreshes the now-playing display in case the service is already connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerPreference = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before bindService, so a second onStart before the connection
        // arrives does not bind again. BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Service broadcasts for state, now-playing text, position, track change and errors.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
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
            // Results from SetRingtoneService.
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager outcomes for load, save, expansion and errors.
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev396765.app377067.Radio80324.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio80324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio80324.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio80324.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio80324.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Undoes onStart. A manager-backed list is saved first unless the manager is already saving or
     * expanding. Then the cache task is cancelled, the service unbound, the receivers
     * unregistered, and blink and progress updates stopped with the time left visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio80324_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Either flag means bindService was called, so an unbind must pair with it. Both are reset
        // so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        if (timeCurrentView != null) {
            blinkRunnable.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // View references are dropped so they are looked up again on return; a null title view
        // makes the next updateNowPlaying rewrite the now-playing text.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The playlist itself travels through the manager's static current playlist, which is set
     * before the service starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio80324.PlaylistManager.action.SAVE", null,
                this, Radio80324_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80324_playlist.json");
        Radio80324_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the refresh animation on the refresh menu item, or remembers to
     * start it once the menu item exists.
     */
    private void startRefreshAnimation() {
        // Example: a call from onCreate before the menu exists only sets the flag; a call after
        // the menu is built expands the action view and leaves the flag false.
        refreshSpinning = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Stops the refresh animation and clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Shows the title, time and button state, but only while the service plays this activity's
     * playlist.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only after the cached view was cleared by onStop or
                // playTrack; at other times the broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                String time = "0:00";
                // A position of -1 shows "0:00".
                if (pos != -1) {
                    time = TimeFormatter.format(pos);
                }
                setTimeText(time);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing first keeps a single once-per-second progress chain, even when this
                    // method runs repeatedly.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Selects the index locally, then asks the service to play it with our playlist. Nothing is
     * sent when the adapter has no item at that index or the service is not connected, though the
     * local selection still changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces the next updateNowPlaying to write the new title.
            trackTitleView = null;
            // When not bound, the play intent also serves as the bind intent and
            // onServiceConnected updates the display; otherwise it is updated now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Remembers the text in statusText, which is saved for recreation and compared with the
     * no-track text on stop. It then shows the text in the lazily found title view.
     */
    private void setTrackTitle(String string) {
        statusText = string;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(string);
        }
    }

    /**
     * Once-per-second position refresher. It updates the seek bar when there is one and the time
     * text in all cases, then reposts itself on the seek bar or the time view for as long as the
     * service is playing. The chain ends by itself when playback stops, and -1 from getPosition
     * shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String time = TimeFormatter.format(pos);
                        setTimeText(time);
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String time = TimeFormatter.format(pos);
                        setTimeText(time);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Finds the time view lazily. Before the controls exist, the text is dropped.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Main guard of this screen: the service must be connected, a playlist must exist, and the
     * service's list must be isSameAs ours. Broadcast handling and updateNowPlaying check it
     * first.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while our own list plays, so
     * playback of another list leaves the play button up.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Pushes the current playlist into the list, then runs any pending autoplay. The first call
     * creates the adapter with this activity as click and context menu listener; later calls only
     * swap its playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio80324));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {

            // Autoplay starts only when the service is stopped, or paused on a different list; a
            // pause on this same list is kept. Example: AutoPlayTrack 2 with the service stopped
            // plays index 2, while with the service paused on this list nothing starts. The index
            // is consumed either way.
            if (autoPlayTrack >= 0) {
                // start this track unless the same playlist is already paused
                boolean playingCurrentList = playlist
                        .isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingCurrentList)) {
                    playTrack(autoPlayTrack);

                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // start playing first track of new list unless the same playlist is already paused
                boolean playingCurrentList = playlist
                        .isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingCurrentList)) {
                    playTrack(0);
                }
            } else {
                // Neither autoplay request is pending, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the row index saved by saveListState in this activity's own preferences, or to
     * the top when none is stored.
     */
    private void restoreListScroll() {
        SharedPreferences savedState = getPreferences(MODE_PRIVATE);
        if (savedState != null) {
            int first = savedState.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(first);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when there is none (NO_POSITION), plus the
     * playlist's player state and current index. commit writes them before returning.
     */
    private void saveListState() {
        if (listLayoutManager != null) {
            int first = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor editor = savedState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
     * Resolves the shuffle mode in order: the persisted PLAYLIST_MODE, then the local playlist,
     * then the service, then SEQUENTIAL. valueOf throws on a stored name that matches no
     * ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences playerPrefs = getPlayerPrefs();
        String savedMode = playerPrefs != null ? playerPrefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            // try the current playlist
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
     * Moves the service onto a freshly loaded playlist while keeping its place. If the service
     * holds a list that neither matches the old local list nor isSameAs the new one, the method
     * returns and the service keeps its own list.
     */
    private void tryPlaylistRestore(Playlist newPlaylist) {
        // carry the service's current selection and state over to the new playlist
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                }
                // The service's index is reused when the item at it is the item the service is
                // playing. Otherwise the current item is searched in the new list by item, then by
                // uri, and the result is -1 when the service has no current item.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if (currentIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                    // no specific index, try by item match
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        currentIndex = newPlaylist.indexOf(item);
                        if (currentIndex == -1) {
                            currentIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    } else {
                        currentIndex = -1;
                    }
                }
                // An index not found in the new list leaves its selection untouched, but the
                // playback state is copied either way.
                if (newPlaylist.isValidIndex(currentIndex)) {
                    newPlaylist.setCurrentIndex(currentIndex);
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, which simply hands it the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded lists replace the local playlist,
     * keeping its repeat mode and the persisted shuffle mode. NOT_LOADED starts an expansion,
     * SAVED is ignored, and an ERROR with ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.Radio80324.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // autoplayFirst is false when there is no service, or the service holds a
                // different non-null list. Example: a null service list gives true, a service list
                // isSameAs ours gives true, another station list gives false. True also guarantees
                // audioService is non-null further down.
                boolean autoplayFirst = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    autoplayFirst = false;
                }

                // Read from the old playlist before it is replaced.
                Playlist.RepeatMode repeatSetting = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleSetting = getPlaylistMode();
                Playlist newPlaylist = Radio80324_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatSetting;
                    playlist.shuffleMode = shuffleSetting;
                    // Order: carry the service's place over, show the list, then save it.
                    tryPlaylistRestore(playlist);
                    refreshPlaylistView();
                    savePlaylist();

                    if (autoplayFirst) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        // Resumes blinking when the adopted list is the one paused in the service.
                        if (isPlayingCurrentPlaylist()
                                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app377067.Radio80324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                startPlaylistExpand();
            } else if ("com.mivorio.dev396765.app377067.Radio80324.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean autoplayFirst = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    autoplayFirst = false;
                }

                Playlist.RepeatMode repeatSetting = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleSetting = getPlaylistMode();
                Playlist newPlaylist = Radio80324_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatSetting;
                    playlist.shuffleMode = shuffleSetting;
                    // Same steps as a load, minus the save here; the expand request already asked
                    // the manager to save afterwards.
                    tryPlaylistRestore(playlist);
                    refreshPlaylistView();

                    if (autoplayFirst) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev396765.app377067.Radio80324.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev396765.app377067.Radio80324.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws on any other
                // string.
                String status = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // initiated by user, so turn off progress indicator
                            stopRefreshAnimation();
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
     * Mirrors service broadcasts on screen. Every broadcast is ignored unless the service is
     * playing this activity's playlist, so playback of another list does not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and the pause button and resets the time. Stopped
                // resets progress, shows play and clears the title unless it is the no-track text.
                // Playing refreshes through updateNowPlaying, which restarts the progress chain,
                // and Paused shows play and starts the blink. Preparing, Stopped and Playing stop
                // the blink with the time forced visible.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null) {
                            if (timeCurrentView != null) {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            if (timeCurrentView != null) {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clearing is skipped when the title already shows the no-track text, so
                        // that text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null) {
                            if (timeCurrentView != null) {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds, defaults to 0, and doubles as the
                    // seek bar value.
                    int msecs = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msecs);
                    String time = TimeFormatter.format(msecs);
                    setTimeText(time);
                } else {
                    int msecs = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(msecs);
                    setTimeText(time);
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track text. After a stop, new text is blanked whenever
                // the title shows anything other than the no-track text. Example: stopped with
                // title "Station A", an incoming "Station B" leaves the title empty.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if (!"com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title; TRACK_CHANGED needs no action
                // here.
                String message = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * with playback. It reads everything through its activity field and returns whether any record
     * changed. When one did, the list is redrawn on the main thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio80324 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updatedItem = false;
            // Needs both a playlist and the cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {

                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean playingCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, currentItem is AudioItem.empty(), and
                    // currentTrack only matters together with playingCurrentList.
                    AudioItem currentItem = playingCurrentList
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int length = activity.playlist.size();
                    for (int index = 0; index < length; index++) {
                        // Checked for each item, so a cancel from onStop ends the loop early.
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                // A record flagged cached loses the flag when caching is off or
                                // the file is gone. A DOWNLOADED record without the flag gets it
                                // back when the file exists, and drops to NONE otherwise.
                                if (item.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(url))) {
                                        activity.audioCacheService.setFileExists(url, false);
                                        updatedItem = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(url)) {
                                        activity.audioCacheService.setFileExists(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updatedItem = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading. A record still marked PLAYING or STREAMING that is
                                // not the current track of our list is reset to STOPPED.
                                if (autoDownload
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrentList || !currentTrack) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        updatedItem = true;
                                    }
                                }
                            }
                            // The current track's record takes the service's live state: STREAMING
                            // or PLAYING while playing, PAUSED while paused.
                            if (playingCurrentList && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedItem = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updatedItem = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run.
                    final int length = activity.playlist.size();
                    for (int index = 0; index < length; index++) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getItem(url);
                                if (item.cached) {
                                    if (!(cacheEnabled && activity.cachedFileExists(url))) {
                                        activity.audioCacheService.setFileExists(url, false);
                                        updatedItem = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(url)) {
                                        activity.audioCacheService.setFileExists(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updatedItem = true;
                                }
                            }
                        }
                    }
                }
            }
            return updatedItem;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Redraws only after a run that was not cancelled and changed something.
            boolean updatedItem = (Boolean) result;
            if (!isCancelled()) {
                if (updatedItem) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
