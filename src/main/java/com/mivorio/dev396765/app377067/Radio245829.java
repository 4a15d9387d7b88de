/*
 * Shows one radio playlist in a RecyclerView and drives a bound AudioService with play, pause,
 * stop, previous and next intents, tinting the controls to match the toolbar. The playlist is
 * either built at once from resource arrays or loaded and expanded by the
 * Radio245829_PlaylistManager service. Results from that service arrive as local broadcasts in
 * PlaylistManagerReceiver, which adopts the new list and hands it to the audio service.
 * AudioServiceReceiver updates the title, elapsed time and buttons from playback broadcasts, but
 * only while the service holds this activity's playlist. A track info request goes through
 * showDialog(DIALOG_GETTING_TRACK_INFO): onPrepareDialog starts a lookup task, its listener calls
 * showTrackInfo, and that method fills the trackInfo fields and opens DIALOG_TRACK_INFO. Binding
 * and receiver registration happen in onStart and are undone in onStop, while dialog and title
 * state survive recreation through the saved instance Bundle.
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
 * The class itself handles clicks on the inflated control buttons, and AudioListAdapter calls back
 * into it for row clicks and for building a row's context menu.
 */
public class Radio245829 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. The two methods must
     * use the same constant for each value, or the value is silently lost across recreation.
     */
    private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_SPINNING_ACTION_KEY = "StartProgressWhenActionReady";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    private static boolean firstLaunch = true;
    /**
     * Static, so one instance is shared by every Radio245829 instance. isParentReachable is the
     * only method here that reads it.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Group ids for context menu items. onContextItemSelected dispatches on the group id, while
     * each item's id carries the playlist index of the row.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_STREAM = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CLEAR_CACHE = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Request codes for the three sound types. setRingtoneWithPermission maps them to
     * RingtoneManager types, and they are also passed as the storage permission request code, so
     * onRequestPermissionsResult can tell which type was asked for. The write settings code is 50,
     * outside 1..3, so onActivityResult can tell that result apart.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Written to audioService.playerType and put into play intents whenever this activity hands
     * its playlist to the service.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;
    /**
     * -1 means no station has been chosen yet. onCreate replaces it with
     * StationNames.getDefaultIndex, and the share actions use it for their fallback text.
     */
    int stationIndex = -1;

    /**
     * Holds a ringtone request across the permission dialogs and system screens, with -1 meaning
     * nothing is pending. onActivityResult resumes the request only when both this field and
     * pendingItemIndex are set.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * The list shown in the RecyclerView. It is replaced when the playlist manager broadcasts a
     * loaded or expanded list. When the service already holds an equal list, onServiceConnected
     * swaps in the service's own instance.
     */
    private Playlist playlist;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Until the service connects it is null,
     * so code that sends intents to the service checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Filled in by cacheConnection. When it is null, the download and delete context actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private Radio245829.CacheSyncTask cacheSyncTask;

    /**
     * Created once and reused by showToast, so each new message replaces the text of the current
     * toast rather than queueing another one.
     */
    private Toast toast = null;

    /**
     * trackInfoView is inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState. The trackInfo strings are written by showTrackInfo, shown by
     * onPrepareDialog, and carried through the saved instance Bundle.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched and the task doing the fetch. Both are cleared when a
     * result arrives, when the progress dialog is cancelled, and in onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask pendingInfoTask;
    /**
     * Compared against an item's uri by isNewTrackInfo, and saved and restored with the instance
     * state. It is volatile, so a value written on one thread is seen by the UI thread when it
     * reads the field.
     */
    volatile String lastBadHtml;

    /**
     * Placeholder tint, used only until applyToolbarColor replaces it with a theme or swatch
     * colour.
     */
    private int accentColor = 0xdfffffff;
    private int accentColorDark = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected, and bindRequested becomes true as soon as
     * bindService is called. onStart binds only when both are false, which prevents a second
     * binding. onStop unbinds when either is true, so a bind still waiting for its connection is
     * undone as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * The last text given to setTitleText. It is saved and restored, and the Stopped handling
     * compares it with the no_track string.
     */
    private String statusText;

    /**
     * These flags decide both which context menu items onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. As set here, only share is on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * True when the resource arrays describe a playlist that Radio245829_PlaylistManager must load
     * or expand. It decides whether onCreate goes through that service, whether onStop saves the
     * list, and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready; see
     * updateAdapter and onServiceConnected.
     */
    private boolean startPlaybackPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is only set once the options menu exists. startProgressWhenActionReady
     * records a spinner that was asked for before then. needRefreshAction decides whether the
     * refresh item stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open. It is cleared by the dialog's OK button or by
     * cancelling, and it is saved so the dialog's contents can be restored.
     */
    boolean showingTrackInfo;

    /**
     * Toggled on each tick of titleBlinker. Its value before the flip decides whether the time
     * view is shown or hidden.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread. Lookup callbacks go through it
     * before they touch dialogs or fields.
     */
    private final Handler handler = new Handler();

    private LoadTask pendingMetadataTask;

    /**
     * Views are looked up lazily with findViewById and cached here. onStop drops trackTitleView
     * and seekBar so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int displayRotation = -1;
    /**
     * Index taken from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * updateAdapter and onServiceConnected first finds both the playlist and the service ready
     * plays it and resets the index to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds "title (album, artist, year)", leaving out any part that is empty. For example, title
     * Song, album A, no artist and year 1999 give "Song (A, 1999)". With no title the uri alone is
     * used, and a null item or an item with neither gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";
        if (item != null) {
            trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of album, artist or year is
                // present, and commas separate only the parts that are present.
                if (hasAlbum || hasArtist || hasYear) {
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist)
                            trackName += ", " + artist;
                        if (hasYear)
                            trackName += ", " + year;
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear)
                            trackName += ", " + year;
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                // Remote items also get their uri appended after a space, so the shared text names
                // the stream as well.
                if (item.isRemote())
                    if (trackName.length() > 0)
                        trackName += " " + item.uri;
                    else
                        trackName = item.uri;
            } else {
                // Without a title the uri stands in for it. No details are added in this case, and
                // the remote suffix is not added either.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    trackName = item.uri;
                else
                    trackName = "";
            }
        }
        // The name is wrapped in listening_to; an empty name gives an empty text.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    void showTrackInfo(final AudioItem itemWithInfo, final StreamInfo streamInfo) {
        // The pending fields are cleared at once, on the caller's thread, so a cancel or onDestroy
        // that runs later finds nothing to cancel.
        pendingInfoTask = null;
        pendingTrackInfoItem = null;
        // The dialog work is posted to the main thread because this method is reached from task
        // callbacks.
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog rather than dismissing it, so the next request
                    // builds it afresh and onPrepareDialog starts a new lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String t = "";
                    String s = "";
                    // A StreamInfo that is the very StreamInfo.empty() instance, compared by
                    // reference, is handled like null, and only the item title is shown.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // A song title from the stream goes below the station title after a blank
                        // line, that is, two line separators.
                        if (streamInfo.getSongTitle().length() > 0)
                            t = itemWithInfo.title + nl + nl + streamInfo.getSongTitle();
                        else
                            t = itemWithInfo.title;
                        // Builds five lines: online or offline (any non-zero status counts as
                        // online), current and unique listeners, peak listeners, max listeners and
                        // bitrate.
                        s = Radio245829.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                                + Radio245829.this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl
                                + Radio245829.this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl
                                + Radio245829.this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + nl
                                + Radio245829.this.getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        t = itemWithInfo.title;
                    }
                    trackInfoTitle = t;
                    trackInfoShoutcast = s;
                    // This path never fills artist, album or year. They are blanked so that values
                    // from an earlier dialog do not show up in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemWithInfo.description;
                    // A new dialog always opens scrolled to the top. Only a restored dialog reuses
                    // a saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio245829.this.showDialog(DIALOG_TRACK_INFO);
                    // Logs whether the item's uri differs from lastBadHtml, using the same test as
                    // isNewTrackInfo.
                    if (isNewTrackInfo(itemWithInfo.uri))
                        Analytics.logDetail("Radio", "Show Track Info", "Valid 7.html");
                    else
                        Analytics.logDetail("Radio", "Show Track Info", "Invalid 7.html");
                }
            });
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service holds this activity's playlist. So a service
        // playing another list still shows the play button here, and exactly one of play and pause
        // is visible.
        boolean isPlaying = playing && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout that onCreate already filled, after the
        // superclass's delayed handling.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts the lookup's thread if it is running. The task is dropped
        // so no later callback refers to it.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // With the service cleared, a progressUpdater tick still queued returns at its first
        // check.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Runs once per second while the service is playing, reposting itself on the seek bar if there
     * is one or otherwise on the time view. It stops reposting once playback ends. A position of
     * -1 means unknown and is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setTimeText(TimeFormatter.format(currentPos));
                } else {
                    seekBar.setProgress(currentPos);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            } else {
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setTimeText(TimeFormatter.format(currentPos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Blinks the elapsed time while paused. With titleBlinkOn false the view is hidden, then the
     * flag flips, so the next tick shows it again. Whoever stops the blinker also forces the view
     * back to VISIBLE, because it may be stopped while hidden.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    private void showToast(String message) {
        // Null or empty messages are ignored, so callers can pass an optional status text straight
        // through.
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Looks for the shuffle mode in the activity's playlist first, then in the service, and
     * finally under PLAYLIST_MODE in the preferences, which default to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    private static Playlist.RepeatMode getRepeatModeOff() {
        // Used when building new playlists, so they start with repeat off. The playlist manager
        // broadcasts then apply the stored REPEAT_MODE.
        return Playlist.RepeatMode.OFF;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds PLAYLIST_MODE and REPEAT_MODE, while saveState uses the
        // per-activity getPreferences file.
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String statusText) {
        // The mode is written to both the activity's list and the service's list, as these can be
        // different objects. It is then persisted so getPlaylistMode can find it when neither list
        // exists.
        if (playlist != null)
            playlist.shuffleMode = newMode;

        Playlist l = null;
        if (audioService != null)
            l = audioService.getPlaylist();
        if (l != null)
            l.shuffleMode = newMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
            showToast(statusText);
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String statusText) {
        // The service receives the mode through its setter rather than through a field on its
        // playlist.
        if (audioService != null)
            audioService.setRepeatMode(newMode);

        if (playlist != null)
            playlist.repeatMode = newMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
            showToast(statusText);
    }

    private boolean canWriteSettings() {
        // On API 23 and above, changing system sounds needs the user to grant WRITE_SETTINGS in a
        // system screen. Below that level it is granted at install, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                ;
        AlertDialog created = builder.create();
        created.show();
    }

    private void requestWriteSettingsPermission(final int requestCode, int itemIndex) {
        // The request is stored first, so onActivityResult can resume it after the system settings
        // screen returns.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String permissionRequest = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the write settings screen for this package. The outcome is checked
                        // in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                        Radio245829.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        // Declining, like cancelling, drops the pending request so a later result
                        // cannot act on it.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener confirmCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(permissionRequest, confirmDialogListener, confirmCancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen reports no grant result, so the result code is ignored and
        // canWriteSettings is asked again. When the permission is now held, the pending request
        // moves on to the storage permission step.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setTitleText(String text) {
        // The text is also recorded in statusText so it can be saved and compared later.
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void showRefreshProgress() {
        // The refresh item's action view is expanded to show progress. If the menu is not built
        // yet, the flag is set so onCreateOptionsMenu starts the spinner.
        startProgressWhenActionReady = false;
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        else
            startProgressWhenActionReady = true;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        // The flag is cleared as well, so a spinner that was deferred does not appear later.
        startProgressWhenActionReady = false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasPhoneRadio() {
        // A missing TelephonyManager is treated as having a phone radio. Only PHONE_TYPE_NONE
        // makes this false, which then blocks setting a ringtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtoneWithPermission(int ringtoneType, int itemIndex) {
        // Second step after write settings access: storage write permission is needed before
        // setRingtone runs. The request code doubles as the sound type, so
        // onRequestPermissionsResult knows which setter to call.
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, the app's own explanation is shown first, and
            // the system request is made only if the user taps OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequest = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmDialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio245829.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener confirmCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(permissionRequest, confirmDialogListener, confirmCancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // With permission held, the request code is mapped to a RingtoneManager type. For
            // example, REQUEST_CODE_NOTIFICATION_SOUND (2) becomes TYPE_NOTIFICATION. The pending
            // request is then cleared because it is complete.
            switch (ringtoneType) {
                case REQUEST_CODE_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void savePlaylist() {
        // The playlist goes to the manager through its static setCurrentPlaylist, and only the
        // file name travels in the intent. That name must match loadPlaylist, refreshPlaylist and
        // createLoadIntent.
        Intent playlistManagerIntent = new Intent("com.mivorio.dev396765.app377067.Radio245829.PlaylistManager.action.SAVE", null, this, Radio245829_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio245829_playlist.json");
        Radio245829_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    private void loadPlaylist(long cacheTime) {
        // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The max age is
        // in milliseconds: 24 * 60 * 60000 = 86,400,000, which is one day.
        Intent playlistManagerIntent = new Intent("com.mivorio.dev396765.app377067.Radio245829.PlaylistManager.action.LOAD", null, this, Radio245829_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio245829_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
        startService(playlistManagerIntent);
    }

    private void updateAdapter() {
        if (recyclerView == null)
            return;

        // The adapter is created only once. Later calls hand it the new playlist, which keeps the
        // RecyclerView's adapter instance.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio245829);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // The && binds tighter than ||, so playback starts when the service is stopped, or
            // when it is paused on another list. A service paused on this list, or playing
            // anything, is left alone.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackPending = false;
            } else if (startPlaybackPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio245829_activity_title);

        ViewStub stub;
        // Replaces the stub with the radio controls layout. NO_ID leaves the inflated root with
        // its own id. If inflation yields nothing, the stub is hidden.
        stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Prev, next and the shuffle and repeat indicators are not wired here. Only these three
        // buttons get this activity as their listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The row layout is chosen later, in updateAdapter, when the adapter is created.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex starts at -1 on a new instance, so a fresh activity always picks up the
        // default station.
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);

        // true while a track info dialog is shown or its data is still being fetched
        boolean trackInfoPending;
        // Restores the dialog, title and menu state written by onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
            pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            // A lookup that was still running when the activity was destroyed also counts as
            // pending, even if no info dialog was open.
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Restored through setTitleText so the title view shows the text at once.
            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean(START_SPINNING_ACTION_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // The launch extras are read only on first creation, so a rotation does not start the
        // track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // While the manager is already loading, onCreate waits for its broadcast. Otherwise an
        // expandable list is loaded through the manager and any other list is built right here.
        if (!Radio245829_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio245829_track_types, R.array.Radio245829_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day, as in loadPlaylist. When a track info dialog is pending, a max age of 0
                // is passed instead.
                long cacheTime = 24 * 60 * 60000;
                if (showingTrackInfo || trackInfoPending)
                    cacheTime = 0;
                loadPlaylist(cacheTime);
            } else {
                // A list that does not need expanding is built straight from the resource arrays
                // with a fixed id, so isSameAs can match it with the service's copy later.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Radio245829/radio_playlist_0";
                builder = builder.fromResources(this, R.array.Radio245829_track_files,
                        R.array.Radio245829_track_titles, R.array.Radio245829_track_descriptions,
                        R.array.Radio245829_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode sm = getPlaylistMode();
                builder.shuffleMode = sm;
                Playlist.RepeatMode repeat = getRepeatModeOff();
                builder.repeatMode = repeat;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateAdapter();
            }
        } else {
            // After recreation the restored flags are kept. Only a fresh start derives them again
            // from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio245829_track_types, R.array.Radio245829_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only while the manager is expanding, not while it is just
            // loading a saved list.
            if (Radio245829_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // The volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks for theme colours. onToolbarSwatchReady may later call this again with a real
        // colour.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the action bar with an icon, or removed entirely when
        // sharing is off.
        if (showShareAction) {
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
        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position first, because the expanded list arrives through
                // updateAdapter, which restores it.
                saveState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio245829");
                Analytics.logDetail("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            // The shuffle cases leave handled false, so the superclass also receives these items.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Text priority: the service's now-playing text, unless it is the no_track
            // placeholder, with a remote item's uri appended. Next comes the playlist's current
            // item, and last the station name.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackName);
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(ai);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or on cancel means the saved state will
                                // not reopen the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = b.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next request
                        // recreates it and onPrepareDialog starts a new lookup.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        // Runs on every showDialog. For the info dialog it only fills views; for the progress
        // dialog it starts the lookup.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is not meant to be showing or its view has not
                // been inflated.
                if (!showingTrackInfo || trackInfoView == null)
                    return;
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or null title is replaced by the track_has_no_title string.
                if (titleTextView != null)
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, artist, album, year, stream details and description,
                // shows its heading, divider and text only when its value is non-empty, and hides
                // all three otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout. Scrolling before the text
                        // is measured would have no room to move into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem gotItem = pendingTrackInfoItem;
                // Without an item there is nothing to look up, so the error runnable is posted and
                // the method returns.
                if (gotItem == null) {
                    if (handler != null)
                        handler.post(new Radio245829_UnableToGetInfoRunnable(this));
                    Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }
                // For live streams, a uri equal to lastBadHtml skips the network fetch and shows
                // the title alone. Otherwise RemoteTrackInfoTask fetches stream details from the
                // uri.
                if (gotItem.type.isLiveStream()) {
                    if (!isNewTrackInfo(gotItem.uri)) {
                        showTrackInfo(gotItem, StreamInfo.empty());
                        return;
                    }
                    pendingTrackInfoItem = gotItem;
                    RemoteTrackInfoTask remote = new RemoteTrackInfoTask(new Radio245829_TrackInfoDownloadListener(this, gotItem));
                    pendingInfoTask = remote;
                    remote.execute(gotItem.uri);
                    return;
                }
                pendingTrackInfoItem = gotItem;
                MetadataListener events = new Radio245829_TrackInfoMetadataListener(this, gotItem);
                // Assets are opened from the playlist folder when it is set. For example, folder
                // radio and uri a.mp3 give radio/a.mp3.
                if (gotItem.isAsset()) {
                    AssetInfoTask asset = new AssetInfoTask(events);
                    pendingInfoTask = asset;
                    try {
                        String assetName = gotItem.uri;
                        String path = playlist != null ? playlist.folder : null;
                        if (path != null && !"".equals(path))
                            assetName = path + "/" + assetName;
                        asset.execute(getAssets().openFd(assetName));
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                            handler.post(new Radio245829_TrackInfoErrorRunnable(this, gotItem));
                    }
                } else {
                    // Anything that is neither a live stream nor an asset is read by HtmlInfoTask
                    // from its uri.
                    HtmlInfoTask html = new HtmlInfoTask(events);
                    pendingInfoTask = html;
                    html.execute(gotItem.uri);
                }
                break;
        }
    }

    private boolean isNewTrackInfo(String html) {
        // True for any non-null value that differs from lastBadHtml. While lastBadHtml is null,
        // every non-null uri counts as new.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Drops the running lookup and its item, as its result has arrived.
     */
    void clearTrackInfoState() {
        pendingInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private void setRingtone(int itemIndex, int type) {
        // Checks run in order: storage mounted, a playlist, a valid index, not a live stream, and
        // a phone radio for ringtones. Each failure shows its own toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex))
                item = playlist.getItem(itemIndex);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The work is done by SetRingtoneService. The item, the playlist folder and the
                // RingtoneManager type travel as extras.
                Intent setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneServiceIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneServiceIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneServiceIntent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneServiceIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {

        int id;
        // Only the three RingtoneManager types have names. Any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only when a lookup is pending, so onCreate reads null and does not
        // treat the lookup as pending.
        if (pendingTrackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
        outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The live scroll offset is read from the dialog's view, so a restored dialog reopens at
        // the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_SPINNING_ACTION_KEY, startProgressWhenActionReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245829_activity_title);
    }

    private static String getAnalyticsEvent() {
        // Evaluates to radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets the flag before the superclass builds the retained object. onPause clears it after
        // saving state.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position current even if the activity is killed
        // in the background.
        saveState();
        retainingConfig = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void saveState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example while the list is empty, and is stored
            // as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state and current index are stored next to the scroll
                        // position in the per-activity preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Only the scroll index is read back. It defaults to 0, the top of the list.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private boolean isPlaylistPlaying() {
        // "Playing" here means the service holds this playlist, compared with isSameAs. It
        // is true while paused or stopped too, and false whenever the service is not bound.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean isCachedFileAvailable(String fileName) {
        // Also called from CacheSyncTask's background thread. It checks only that a file with that
        // name exists in the cache directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list. A service with no list of its own
        // is handed the new one directly.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                // Unless the service's list matches this activity's current list, the new list
                // must be the same playlist as the service's, or the method returns without
                // handing anything over.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist))
                        return;
                }
                // The service's index is kept when its list still holds the current item there.
                // Otherwise the current item is looked up in the new list, first as the same item
                // and then by uri. For example, an item at old index 3 found at index 5 becomes 5.
                int currentTrack = oldPlaylist.getCurrentIndex();
                if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        currentTrack = newPlaylist.indexOf(audioItem);
                        if (currentTrack == -1)
                            currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                    } else {
                        currentTrack = -1;
                    }
                }
                // An index that is invalid, including -1, leaves the new list's own current index
                // untouched.
                if (newPlaylist.isValidIndex(currentTrack))
                    newPlaylist.setCurrentIndex(currentTrack);
                // The service's playback state is copied over, so the rows show the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the material key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names are read from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, which
            // is also the case whenever the service is not bound.
            if (!isPlaylistPlaying())
                return;
            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's now-playing text, resets the time to 0:00 and
                    // stops any blinking left over from a pause.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (currentTimeView != null && titleBlinker != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Pause starts the elapsed time blinking until the next Preparing, Stopped or
                    // Playing state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    case Stopped:
                        // The seek bar may not have been looked up yet, so it is found here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (currentTimeView != null && titleBlinker != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked, except when it already shows the
                        // no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (currentTimeView != null && titleBlinker != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Rows are refreshed on every state change so their play indicators match the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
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
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. When the service is stopped, a real text is
                // replaced by "" unless the title already shows the placeholder, so the blank
                // title after a stop stays blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app377067.Radio245829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision whether to also give the list to the service is made before
                // playlist is replaced, by comparing with the old list. It is taken when the
                // service has no list or holds one equal to the old list.
                boolean changeTrack = false;
                if (audioService != null)
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        changeTrack = true;
                // A freshly loaded list brings its own modes. The saved repeat mode, which
                // defaults to OFF, and the current shuffle mode override them.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio245829_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    // The merged list is saved again right away, so the file holds the modes just
                    // applied.
                    savePlaylist();
                    if (changeTrack) {
                        // changeTrack can only be true when audioService was non-null, so this
                        // call does not need its own null check.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updateNowPlaying();
                    // If the service is paused on this list, the blinking paused display starts
                    // again.
                    if (audioService != null && isPlaylistPlaying())
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            if (titleBlinker != null)
                                titleBlinker.start();
                }
            } else if ("com.mivorio.dev396765.app377067.Radio245829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, a fresh expansion is started from the resources.
                refreshPlaylist();
            } else if ("com.mivorio.dev396765.app377067.Radio245829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list, except that it does not save here.
                // refreshPlaylist asks the manager to save after expanding.
                boolean changeTrack = false;
                if (audioService != null)
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        changeTrack = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio245829_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    if (changeTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                // The spinner is hidden even if no list came back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev396765.app377067.Radio245829.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only an expansion error ends the spinner. Other status values change nothing
                    // here.
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service. Connecting refreshes the title and
            // time first, then restarts the paused blink if needed.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();
            if (audioService != null) {
                if (isPlaylistPlaying())
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service holding an equal, non-empty list keeps its instance, and the activity
                // adopts it, so both share the current index and player state. A service with an
                // empty list gets this activity's list. A service holding a different non-empty
                // list is left alone.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSameAs(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(audioPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoResume(false);
                }
                // Pending autoplay runs here when the service connects after the playlist was
                // ready. When the order is reversed, updateAdapter handles it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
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
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file first and then merges this activity's own cache
            // entries into it. The order matters, because merging before selecting would merge
            // into a different file.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio245829_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingMetadataTask = null;
        }
    };

    /**
     * Reconciles cache entries with the files on disk and with playback, off the UI thread. Its
     * activity field must be assigned before execute, because doInBackground reads the activity's
     * playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio245829 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean prefsUseCache = CachePrefs.isCacheEnabled();
                boolean prefsUseWiFi = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        boolean thisItem = item.isSameAs(playingItem);
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                // An entry marked cached whose file is missing, or that is used
                                // while caching is disabled, is flagged as not existing. For
                                // example, a cached item whose file was deleted loses its flag.
                                if (!(prefsUseCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setFileExists(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (prefsUseCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setFileExists(url, true);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only when
                            // CachePrefs.isAutoDownloadEnabled allows it, and never for live
                            // streams or items that are not downloadable.
                            if (prefsUseWiFi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                    activity.audioCacheService.startDownload(item.uri);
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playingThis || !thisItem) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The item currently playing from this list is marked STREAMING, PLAYING
                        // or PAUSED from the service's live state, so its row shows the right
                        // badge.
                        if (playingThis && thisItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. No download is started and no
                    // play state is marked.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (!(prefsUseCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setFileExists(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (prefsUseCache && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setFileExists(url, true);
                                else
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is a Boolean, so onPostExecute can unbox it. Only when something changed
            // does the list get redrawn.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // A cancelled task skips the redraw, since onStop may already have left the activity.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private void updateNowPlaying() {
        // Does nothing unless the service holds this activity's playlist.
        if (audioService == null || !isPlaylistPlaying())
            return;

        if (audioService.hasCurrentTrack()) {
            // The title is written only while trackTitleView is null, which is the case after
            // playTrack or onStop cleared it. setTitleText caches the view again, so later calls
            // leave a title set by broadcasts alone.
            if (trackTitleView == null)
                setTitleText(audioService.getNowPlayingText());
            int currentPos = audioService.getPosition();
            if (currentPos != -1)
                setTimeText(TimeFormatter.format(currentPos));
            else
                setTimeText("0:00");

            // Starts the once-per-second progress ticks only while audio is actually playing.
            if (audioService.isPlaying() && currentTimeView != null)
                currentTimeView.postDelayed(progressUpdater, 1000);
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands this list to the service and starts at the list's
                        // current index, or at 0 when there is no list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, Radio245829.this, audioService.getClass());
                        playTrackIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                        playTrackIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        startService(playTrackIntent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio245829");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseTrackIntent = new Intent(audioService.getPauseAction(), null, Radio245829.this, audioService.getClass());
                        startService(pauseTrackIntent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go through the service when it holds this list. Otherwise
                    // they move only the list's own index and refresh the rows, without starting
                    // playback.
                    if (isPlaylistPlaying()) {
                        Intent previousTrackIntent = new Intent(audioService.getPreviousAction(), null, Radio245829.this, audioService.getClass());
                        startService(previousTrackIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        Intent nextTrackIntent = new Intent(audioService.getNextAction(), null, Radio245829.this, audioService.getClass());
                        startService(nextTrackIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE and shows the new state in a toast.
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With
                    // no playlist it starts from OFF.
                    Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeOff();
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
                    break;
                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(), null, Radio245829.this, audioService.getClass()));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio245829");
    }

    private void playTrack(int position) {
        // The list's index is set before the service receives the list, so the service starts from
        // the selected row.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null)
            selectedItem = adapter.getItem(position);
        // Without an adapter row or a bound service nothing is started. The list's index has still
        // moved, though.
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoResume(false);
            Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, Radio245829.this, audioService.getClass());
            playTrackIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
            // The service is started before binding so it keeps running after onStop unbinds.
            startService(playTrackIntent);
            // Cleared so that updateNowPlaying writes the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // When not yet bound, binding here leads to onServiceConnected, which refreshes
                // the display. Otherwise the display is refreshed right away.
                bindService(playTrackIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each item's id is the row index, which onContextItemSelected reads back. Invalid indexes
        // get no items.
        if (playlist == null)
            return;
        if (playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item is also left out on devices without a phone radio.
            if (ringtoneEnabled && hasPhoneRadio())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu; -1 marks an item not
        // created there.
        final int index = item.getItemId();
        // An id of -1 is passed to the superclass unhandled.
        if (index == -1)
            return super.onContextItemSelected(item);

        AudioItem selectedItem;

        Intent startCacheServiceIntent;

        switch (item.getGroupId()) {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog reads it
                        // to start the lookup.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play intent and the nested playlist load intent do not overwrite
                        // each other.
                        int requestCode = RequestCodes.next();
                        Playlist selectedPlaylist = playlist;
                        String selectedItemTitle = selectedItem.title;
                        Intent startPlayIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY",
                                null, this, AudioService.class);
                        startPlayIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
                        startPlayIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (selectedPlaylist != null)
                            startPlayIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", selectedPlaylist.id);
                        // The play intent carries the list id, the manager prefix and a
                        // PendingIntent that reloads the saved playlist, so the service can
                        // rebuild the list when the download finishes.
                        startPlayIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio245829_PlaylistManager.getPrefix());
                        if (selectedItemTitle != null && !selectedItemTitle.isEmpty())
                            startPlayIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", selectedItemTitle);
                        Intent loadPlaylistIntent = Radio245829_PlaylistManager.createLoadIntent(this, "Radio245829_playlist.json");
                        startPlayIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, startPlayIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service downloads directly with the play
                            // PendingIntent. Otherwise the same request is sent to
                            // AudioCacheService as a DOWNLOAD intent with AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, playIntent);
                            } else {
                                startCacheServiceIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startCacheServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", selectedItem.uri);
                                startCacheServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                startCacheServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", playIntent);
                                startService(startCacheServiceIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio245829");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    // A plain download without autoplay. Live streams and items that are not
                    // downloadable are skipped.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri);
                        } else {
                            startCacheServiceIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startCacheServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", selectedItem.uri);
                            startCacheServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                            startService(startCacheServiceIntent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                // Needs a bound cache service. Without one, a cancel request is not sent at all.
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }
                break;

            case CONTEXT_MENU_GROUP_PLAY:
            // Play and stream both go through playTrack. The service decides whether the item is
            // played from cache or streamed.
            case CONTEXT_MENU_GROUP_STREAM:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio245829");
                break;

            case CONTEXT_MENU_GROUP_PAUSE:
                if (playlist != null && audioService != null && isPlaylistPlaying()) {
                    // Pause and stop act only on the row that is current in a list the service is
                    // playing. Other rows are ignored.
                    if (playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoResume(false);
                        Intent pauseTrackIntent = new Intent(audioService.getPauseAction(), null, Radio245829.this, audioService.getClass());
                        startService(pauseTrackIntent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_STOP:
                if (playlist != null && audioService != null && isPlaylistPlaying()) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoResume(false);
                        Intent stopTrackIntent = new Intent(audioService.getStopAction(), null, Radio245829.this, audioService.getClass());
                        startService(stopTrackIntent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CLEAR_CACHE:
                boolean needListRefresh = false;
                if (audioService != null && playlist != null) {
                    // If the row is playing, playback is stopped before its cached progress is
                    // reset to 0. Otherwise only the progress is reset, and only when the cache
                    // service is bound.
                    if (isPlaylistPlaying() && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        needListRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        needListRefresh = true;
                    }
                    if (needListRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DELETE:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        // Without a bound cache service the delete is sent as a DELETE intent, so
                        // it still takes effect.
                        if (audioCacheService == null) {
                            startCacheServiceIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startCacheServiceIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", selectedItem.uri);
                            startService(startCacheServiceIntent);

                        } else
                            audioCacheService.delete(selectedItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_RINGTONE:
                // Each sound type first needs write settings access, then storage permission. A
                // missing grant starts the request chain with the index remembered.
                if (ringtoneEnabled)
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_CODE_RINGTONE, index);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, index);
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled)
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, index);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, index);
                break;

            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled)
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_CODE_ALARM_SOUND, index);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, index);
                break;

            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    final Intent shareIntent;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // Shares the row's own text built by buildNowPlayingText. When that
                            // text is empty, the station name is shared instead.
                            String playingText = buildNowPlayingText(selectedItem);
                            String listeningText = "";
                            if (playingText.length() == 0) {
                                listeningText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            } else
                                listeningText = playingText;
                            String nowPlaying = listeningText;

                            shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            shareIntent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        shareIntent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void refreshPlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev396765.app377067.Radio245829.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio245829_PlaylistManager.class);
        // The seed list carries only the id and the modes. The resource array ids travel in the
        // intent, and the manager builds the items from them.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Radio245829/radio_playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode sm = getPlaylistMode();
        builder.shuffleMode = sm;
        Playlist.RepeatMode repeat = getRepeatModeOff();
        builder.repeatMode = repeat;
        builder.ownerClassName = getClass().getName();
        Radio245829_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245829_track_files);
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245829_track_titles);
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245829_track_descriptions);
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245829_track_types);
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio245829_playlist.json");
        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save.
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        showRefreshProgress();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and the radio player type, unless a bind is already in place
        // or on its way.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so they only receive broadcasts
        // from inside this app's process. onStop unregisters them and sets the fields back to
        // null, so each start registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app377067.Radio245829.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio245829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio245829.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio245829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio245829.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes the display at once from the bound service, if there is one. Otherwise
        // onServiceConnected does it later.
        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped, the manager's last status decides the action: EXPANDED expands
        // again, SAVED reloads with a one-day max age, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio245829_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60000);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving, so two saves never overlap.
        if (playlistExpandable && !Radio245829_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was requested as well as when it completed, and resets both flags so
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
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

        // Stopping the blinker and the progress callbacks leaves the time view visible and stops
        // ticks from running while stopped.
        if (titleBlinker != null)
            titleBlinker.stop();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // The views are dropped so they are looked up again, and updateNowPlaying rewrites the
        // title, after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code carries only the sound type, so the row comes from pendingItemIndex. A
        // denied or empty grant result does nothing.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        // -1 means no swatch colour was found, and the control bar keeps its background.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(bodyTextColor);
    }

    private void applyToolbarColor(int toolbarTextColor) {
        // -1 takes the primary colour of the toolbar theme. Any other value is used directly as
        // the accent.
        if (toolbarTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        } else {
            accentColor = toolbarTextColor;
        }
        // The dark accent starts equal to the accent and comes from the theme's secondary colour
        // when a toolbar theme is present.
        accentColorDark = accentColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            accentColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);

        // Tints the play, pause and stop icons and colours the title and time text with the accent
        // colour.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(accentColor);
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(accentColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        // This layout must provide the recycler, music_controls stub and contentAdLayout ids that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
