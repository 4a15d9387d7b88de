/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, mirroring its state in the play, pause, stop, title and time controls. The
 * playlist either comes straight from resource arrays or, when expandable, from
 * Radio80332_PlaylistManager, which is asked by intent to load, expand or save it and answers with
 * local broadcasts that PlaylistManagerReceiver turns into the playlist field.
 * AudioServiceReceiver keeps the controls in step with playback, while per-row context menus set
 * system sounds through SetRingtoneService after permission round trips, share text, drive cache
 * downloads and open a two-stage track info dialog. onStart binds and registers receivers, onStop
 * saves, unbinds and unregisters, and track info, status text and refresh flags survive recreation
 * through the saved instance state.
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
 * Button taps arrive in onClick, while row taps and row context menus arrive through the adapter
 * callbacks; each of them resolves to a playlist position and then to playTrack, a service intent
 * or onContextItemSelected.
 */
public class Radio80332 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * One checker instance is shared by every instance of this activity, and isParentReachable
     * asks it about the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The toolbar gets the same title resource in onCreate, so the analytics title and the
        // visible title match.
        return getString(R.string.Radio80332_activity_title);
    }

    /**
     * False while unbound or without a playlist. True only when the service's playlist isSameAs
     * this one.
     */
    private boolean isPlayingThisPlaylist() {

        // Checked first so that isSameAs is not called on a null playlist or through an unbound
        // service.
        if (audioService == null || playlist == null) {
            return false;
        }

        if (playlist.isSameAs(audioService.getPlaylist())) {
            return true;
        } else {
            return false;
        }
    }

    private int toolbarSwatch;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Station index for StationNames. It stays -1 until onCreate fills it with the default index,
     * and it names the station in the fallback share text.
     */
    int appIndex = -1;
    private Playlist playlist;
    private LoadTask loadTask;
    private String statusText;
    /**
     * Together with pendingTrackIndex, this holds a sound request across the permission and
     * settings round trips. A -1 in either field means nothing is pending, and each path that
     * finishes or gives up resets both.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private TextView trackTitleView;
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting value only. applyToolbarColor may overwrite it from onCreate, and the result tints
     * the playback buttons and texts.
     */
    private int accentColor = -536870913;
    private int accentTextColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in flight is undone as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState while the
     * dialog is open and applied after layout in onPrepareDialog; showTrackInfo and
     * refreshTrackInfoPanel reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * Contents of track info dialog 2. showTrackInfo fills them, onPrepareDialog copies them into
     * trackInfoView, and all six are saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being looked up for dialog 3. It is non-null from the context menu
     * tap until the result, an error or a cancel clears it. It is saved as GettingTrackInfo, so a
     * recreated activity knows a lookup was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    protected RecyclerView recyclerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private MenuItem refreshMenuItem;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Gate for filling dialog 2 in onPrepareDialog. showTrackInfo sets it, and the dialog's OK
     * button or a cancel clears it.
     */
    boolean showingTrackInfo;
    /**
     * isNewBadHtml compares item uris against this value, and it is kept across recreation.
     * volatile makes a write from another thread visible to those main thread reads.
     */
    volatile String lastBadHtml;
    /**
     * When false, onCreateOptionsMenu removes the refresh item. It is set for expandable playlists
     * and kept across recreation.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the refresh menu item existed. onCreateOptionsMenu
     * starts the deferred spinner, and startRefreshProgress clears the flag once it can act.
     */
    private boolean progressPending;
    /**
     * Track to start once both the playlist and the service are ready. Whichever of refreshList or
     * onServiceConnected sees both first consumes it and resets it to -1.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Created on the thread that builds the activity, so runnables posted here from task callbacks
     * run on the main thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    // True when the device has telephony hardware.
    private boolean isCellularNetwork() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager also yields true. Only a manager reporting PHONE_TYPE_NONE gives
        // false, which hides the ringtone menu entry and blocks setting a ringtone.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    /**
     * Setting a sound needs external storage in the MEDIA_MOUNTED state, in which it is both
     * readable and writable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void setSoundWithPermission(int type, int trackIndex) {

        // Stored before the permission check, so onRequestPermissionsResult, reached after the
        // system prompt, still knows which track and sound type to apply.
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        // Without the storage permission nothing is set here. The request goes out, possibly after
        // an explanation dialog, with the sound type as request code, and the answer resumes in
        // onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // True after an earlier refusal without "don't ask again", so the user first reads why
            // the permission is wanted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                String message = getString(R.string.file_save_permission_request);
                showMessageDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType is read when the button is pressed and holds
                                // the type stored above, so request codes 1 to 3 map back to the
                                // right sound.
                                ActivityCompat.requestPermissions(Radio80332.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the request so that a later
                                // result cannot act on it.
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {

                // When no explanation is needed, the system prompt is shown directly with the
                // sound type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            return;
        }

        // With the permission already granted, the sound is set at once. Types outside 1 to 3 do
        // nothing.
        switch (type) {

            case 1:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared here because no asynchronous result follows on this path.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Validates storage, playlist, index and item kind, in that order, before starting
     * SetRingtoneService. Each refusal ends in a long toast and starts nothing. The service
     * reports back through the RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver listens
     * for.
     */
    private void setRingtoneForItem(int trackIndex, int type) {

        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem item = null;

            // An out-of-range index leaves item null and falls through to the
            // could_not_get_selected_item toast.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {

                // Live stream items are refused for every sound type, and getSoundTypeName names
                // the type in the message.
                if (item.type.isLiveStream()) {

                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();

                } else if (!isCellularNetwork() && type == RingtoneManager.TYPE_RINGTONE) {

                    // Only the ringtone type needs telephony; notification and alarm sounds pass
                    // on devices without it.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                } else {

                    // The item, the playlist's folder and the RingtoneManager type travel as
                    // extras. AudioItem is also read back with getParcelable in onCreate, so it
                    // travels as a Parcelable.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }

            } else {

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions are ignored, such as RecyclerView.NO_POSITION, which is -1.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        // Row taps, the play context entries, download-then-play and the play button all log this
        // same Radio/Play/Radio80332 event.
        Analytics.logEvent("Radio", "Play", "Radio80332");
    }

    /**
     * The action is encoded in the group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the row position in the item id. onContextItemSelected can therefore recover both from
     * the MenuItem alone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        final int id = position;

        // A missing playlist or an invalid position adds nothing, so no entries appear.
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item;
            item = playlist.getItem(position);
            // Track info needs an item, so it is offered only when one exists. The sound and share
            // entries below still appear under the generic header.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Each optional entry follows its feature flag. The ringtone entry also needs
            // telephony, matching the check in setRingtoneForItem.
            if (ringtoneEnabled && isCellularNetwork()) {

                menu.add(1, id, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {

                menu.add(2, id, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {

                menu.add(3, id, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {

                menu.add(4, id, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the playlist
     * position. Groups 11 to 19 cover downloads, playback control and cached files for that
     * position. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();

        // An item id of -1 carries no position, so the base class handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        AudioItem audioItem;

        switch (groupId) {

            case 6: // Track info

                if (playlist != null) {

                    audioItem = playlist.getItem(id);

                    if (audioItem != null) {

                        // pendingItem must be set before showDialog(3), because onPrepareDialog
                        // for dialog 3 reads it to choose and start the lookup.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }

                break; // 6: Track info

            case 1: // Ringtone

                // Setting a system sound first needs WRITE_SETTINGS. Without it, the user goes
                // through requestWriteSettingsThenSet, whose result returns in onActivityResult
                // and then continues to the storage permission step. Groups 2 and 3 follow the
                // same pattern.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettingsThenSet(1, id);
                    }
                }

                break; // 1: Ringtone

            case 2: // Notification sound

                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettingsThenSet(2, id);
                    }
                }

                break; // 2: Notification sound

            case 3: // Alarm sound

                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettingsThenSet(3, id);
                    }
                }

                break; // 3: Alarm sound

            case 4: // Share

                if (shareEnabled) {

                    Intent intent = null;
                    if (playlist != null) {

                        audioItem = playlist.getItem(id);

                        if (audioItem != null) {

                            String toShare = describeItem(audioItem);

                            // describeItem returns an empty string when the item has neither title
                            // nor uri, and the station name line is used instead.
                            if (toShare.length() == 0) {
                                toShare = getString(R.string.listening_to, StationNames.getName(this, appIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, toShare);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // The share sheet opens only when an item produced text; the error cases above
                    // only toast.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break; // 4: Share

            case 11: // Download, then play

                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    // Only downloadable items that are not live streams can be cached. Other items
                    // fall through with no feedback.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        int requestCode;
                        // A fresh request code per PendingIntent matters here. With flag 0,
                        // getService returns an existing PendingIntent whose Intent matches by
                        // action, data, component and categories while ignoring extras, and that
                        // PendingIntent would keep the old track index.
                        requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // This PLAY intent is not sent here. It is wrapped in a PendingIntent and
                        // handed to the cache service, together with autoplay set to true.
                        Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio80332_PlaylistManager.getPrefix());

                        // A null or empty title is left out rather than sent as an empty extra.
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
                        }

                        // A second PendingIntent is built from the manager's load intent for the
                        // same JSON file, with its own request code, and is nested in the PLAY
                        // intent as an extra.
                        Intent loadIntent = Radio80332_PlaylistManager.createLoadIntent(this, "Radio80332_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                RequestCodes.next(),
                                loadIntent,
                                0);

                        intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode,
                                intent,
                                0);

                        if (pendingIntent != null) {

                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD start command through the application
                            // context, with the PendingIntent under AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent i = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(i);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio80332");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break; // 11: Download, then play

            case 12: // Download

                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        String uri = audioItem.uri;

                        // A plain download works as in group 11, except that AUTOPLAY is false and
                        // no PendingIntent is built.
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", uri);
                            i.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            audioCacheService.startDownload(uri);
                        }
                    }
                }

                break; // 12: Download

            case 13: // Stop download

                // Cancelling needs the bound cache service; without it the tap does nothing.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break; // 13: Stop download

            case 14:
            case 15: // Play

                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio80332");
                break; // 14, 15: Play

            case 16: // Pause

                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing. Taps on other rows are consumed without effect.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {

                    // Player type 3 and disabled auto resume are set on the service before the
                    // pause intent reaches it.
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    Intent i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                break; // 16: Pause

            case 17: // Stop

                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {

                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                break; // 17: Stop

            case 18: // Reset position

                // For the current track, playback stops and the saved progress goes to 0. For any
                // other row, only the stored progress is zeroed, which needs the bound cache
                // service. The list is redrawn only if something changed.
                if (audioService != null && playlist != null) {

                    boolean update = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {

                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        update = true;

                    } else if (audioCacheService != null) {

                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        update = true;
                    }

                    if (update) {
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break; // 18: Reset position

            case 19: // Delete file

                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {

                        // Deletion goes to the bound cache service if there is one, or as a DELETE
                        // start command otherwise.
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }

                break; // 19: Delete file

            default:
                return super.onContextItemSelected(item);
        }

        // Every known group reports the item as handled, even when its guard skipped the action.
        return true;
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. The list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String getEventName() {
        // String.format gives "Radio_event", and toLowerCase turns it into "radio_event".
        return (String.format("%s_event", "Radio").toLowerCase());
    }

    /**
     * Builds the share text. For example, title "Song", artist "Band", year "1999" and no album
     * give "Song (Band, 1999)". A web URL item then gets a space and its uri appended. With no
     * title the uri alone is used, and the result is wrapped in the listening_to string, or empty
     * with neither title nor uri.
     */
    private String describeItem(AudioItem item) {

        String itemTitle = "";

        if (item != null) {

            String title;
            title = item.title;

            if (title != null && title.length() > 0) {

                String album;
                String artist;
                String year;

                album = item.album;
                artist = item.artist;
                year = item.year;

                boolean hasAlbum;
                boolean hasArtist;
                boolean hasYear;

                hasAlbum = (album != null && album.length() > 0);
                hasArtist = (artist != null && artist.length() > 0);
                hasYear = (year != null && year.length() > 0);

                // The title leads, and album, artist and year follow in that order inside one pair
                // of parentheses.
                itemTitle = title;

                // Without album, artist and year no parentheses are added, so a title of "Song"
                // alone stays "Song".
                if (hasAlbum || hasArtist || hasYear) {

                    itemTitle += " (";

                    // Each present part after the first gets a ", " prefix. Album "Hits" with
                    // artist "Band" and no year gives "Song (Hits, Band)".
                    if (hasAlbum) {

                        itemTitle += album;

                        if (hasArtist) {
                            itemTitle += ", " + artist;
                        }

                        if (hasYear) {
                            itemTitle += ", " + year;
                        }

                    } else if (hasArtist) {

                        itemTitle += artist;

                        if (hasYear) {
                            itemTitle += ", " + year;
                        }

                    } else if (hasYear) {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }

                // Remote items also expose their uri, appended after one space.
                if (item.isRemote()) {

                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }

                    itemTitle += item.uri;
                }

            } else if (item.uri != null &&
                    item.uri.length() > 0) {

                // Untitled items fall back to the raw uri, without any album details.
                itemTitle = item.uri;
            }
        }

        // Non-empty text is wrapped by the listening_to format. Empty text stays empty so that
        // callers can substitute the station name.
        itemTitle = itemTitle.length() > 0 ? getString(R.string.listening_to, itemTitle) : "";
        return itemTitle;
    }

    /**
     * Set the menu operations for this activity here.
     *
     * @param item The menu item that was selected (clicked).
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String toShare;
        boolean handled = false;

        AudioItem audioItem;
        AudioItem currentItem;

        switch (item.getItemId()) {

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break; // R.id.goto_current_track:

            case R.id.shuffle_mode_on:

                // The shuffle items leave handled false, so after the mode change the item also
                // reaches the base class.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break; // R.id.shuffle_mode_on

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break; // R.id.shuffle_mode_off

            case R.id.repeat_mode_off:

                // Repeat items are handled only while a playlist is loaded; otherwise they fall
                // through to the base class.
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break; // R.id.repeat_mode_off

            case R.id.repeat_mode_single:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break; // R.id.repeat_mode_single

            case R.id.repeat_mode_all:

                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break; // R.id.repeat_mode_all

            case R.id.share:

                toShare = "";

                // Share text prefers the service: its now-playing text, unless that is the
                // no_track placeholder, plus the uri when the current item is remote. Without a
                // current service track, describeItem is applied to the playlist's current item.
                // Any empty result becomes the station name line.
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {

                        if (!title.equals(getString(R.string.no_track))) {
                            toShare = getString(R.string.listening_to, title);
                        }
                    }

                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {

                        if (toShare.length() > 0) {
                            toShare += " ";
                        }

                        toShare += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    audioItem = playlist.getCurrentItem();
                    toShare = describeItem(audioItem);
                }

                if (toShare.length() == 0) {
                    toShare = getString(R.string.listening_to, StationNames.getName(this, appIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(intent);

                handled = true;
                break; // R.id.share:

            case R.id.refresh:

                // The list position is saved before the expansion replaces the playlist, so
                // refreshList can restore it when PLAYLIST_EXPANDED arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio80332");
                Analytics.logDetail("Radio", "Refresh", null);

                handled = true;
                break; // R.id.refresh:

            case R.id.stop:

                // Stop goes to the service only when bound, but the item counts as handled either
                // way.
                if (audioService != null) {

                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }

                handled = true;
                break; // R.id.stop:

            default:

                break; // default:
        }

        if (handled) {
            return handled;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareInMenu, the share item is forced into the action bar with the share icon;
        // otherwise it is removed.
        if (shareInMenu) {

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

        // The refresh item exists only when a refresh is possible. Its reference is kept for the
        // spinner, and a spinner requested before the menu existed starts now.
        if (refreshNeeded) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshProgress();
            }

        } else {

            // Clearing the reference makes startRefreshProgress record progressPending instead of
            // touching a removed item.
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A colorPrimary of -1 leaves the control bar color alone. Any other value is kept in
     * toolbarSwatch and painted behind the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int color) {

        if (colorPrimary != -1) {

            toolbarSwatch = colorPrimary;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }

        // The second color is passed on even when colorPrimary is -1, and there -1 again means the
        // theme default.
        applyToolbarColor(color);
    }

    // A color of -1 takes the color from the toolbar theme.
    private void applyToolbarColor(int color) {

        if (color == -1) {

            // When the toolbar_theme attribute resolves to no theme (id 0), accentColor keeps its
            // previous value.
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {

                Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
                color = ThemeUtils.getPrimaryColor(themeContext);

                this.accentColor = color;
            }

        } else {

            this.accentColor = color;
        }

        // The text color starts equal to the accent. It is replaced by the theme's secondary color
        // for that accent when a toolbar theme exists.
        this.accentTextColor = this.accentColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {

            Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
            accentTextColor = ThemeUtils.getSecondaryColor(themeContext, this.accentColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color. The title and time texts use the same accent.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each run flips the current time text between visible and invisible. The controller is
     * started on pause and stopped on preparing, playing, stopped and onStop, and each of those
     * stops sets the text visible again.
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

    /**
     * Starting at false makes the first tick hide the text: false selects INVISIBLE, the flag then
     * becomes true, and the next tick shows the text.
     */
    private boolean blinkVisible = false;

    /**
     * Applies the mode to the service and to this playlist separately, since they may be different
     * objects. It then persists the mode under REPEAT_MODE, where PlaylistManagerReceiver reads it
     * back for each loaded or expanded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously and returns a success flag, which is not checked
                // here.
                editor.commit();
            }
        }

        // The menu path passes null and stays silent; the repeat indicator passes a message and
        // shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Before Android 6.0 (API 23), WRITE_SETTINGS is granted at install time, so no runtime check
     * is made.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog by back or an outside touch goes to the cancel listener instead.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        android.support.v7.app.AlertDialog.Builder messageAlert = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel);
        messageAlert.create().show();
    }

    /**
     * Maps the three RingtoneManager type constants to display names; any other value throws
     * IllegalArgumentException. setRingtoneForItem passes only these three.
     */
    private String getSoundTypeName(int type) {

        int resId = 0;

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
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }

        return getString(resId);
    }

    /**
     * Parks the request in the pending fields, then offers the system WRITE_SETTINGS screen.
     * Leaving that screen returns to onActivityResult with request code 50, which resumes the
     * request only if the permission was granted.
     */
    private void requestWriteSettingsThenSet(final int type, final int position) {

        pendingSoundType = type;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener;
        listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings page for this application package
                        // rather than the general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                        startActivityForResult(intent, 50);

                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel;
        cancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };

        showMessageDialog(message, listener, cancel);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode is not consulted; canWriteSettings is asked again on return.
        if (requestCode == 50) {

            if (canWriteSettings()) {

                // Resumes with the storage permission step only while a request is still pending
                // in both fields.
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }

            } else {

                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission. A grant sets the
     * stored track, while a denial or an empty result (an interrupted request) only clears the
     * pending state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset after every result, including codes handled by the base class.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the managed dialogs by id: 2 displays the collected track info, and 3 is the spinner
     * shown while the info is gathered. onPrepareDialog runs before each showing and does the
     * filling and the lookup, so creation only builds the shells.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        int messageId;
        ProgressDialog dialog;
        Dialog result = null;

        switch (id) {

            case 2: // Show Track Info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its
                // child views after the dialog is created.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                messageId = R.string.track_info_dialog_title;

                android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(messageId)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear showingTrackInfo. onSaveInstanceState
                                // then stops recording the scroll offset, and onPrepareDialog
                                // stops filling the view.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }

                        });

                result = alert.create();
                break; // 2:

            case 3: // Get Track Info

                messageId = R.string.getting_track_info;

                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(messageId));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the running lookup and forgets the item.
                        // removeDialog discards the managed dialog so it is rebuilt the next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                result = dialog;
                break; // 3: Get Track Info

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * Runs before each showDialog. Dialog 2 is filled from the trackInfo fields, and each optional
     * section (artist, album, year, stream status, description) shows its heading, divider and
     * text only when its value is non-empty. Dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);
        TextView textView;
        View headingView, lineView;

        switch (id) {

            case 2: // Show Track Info

                // Nothing is filled when the dialog is not meant to be showing or its view was
                // never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // A missing title still fills the row, using the track_has_no_title text.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // A non-empty artist shows all three views; an empty or null artist hides them
                // with GONE so they take no space. The album, year, stream and description blocks
                // below repeat this rule.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {

                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {

                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView;

                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            // The scroll is posted so it runs after the new text has been laid
                            // out. ScrollView clamps scrollTo to the child's current size, so an
                            // earlier call could land short.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {

                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break; // 2: Show Track Info

            case 3: // Get Track Info

                // Dialog 3 starts the lookup that suits the item: live streams query the stream,
                // assets are read from the app's assets, and anything else goes through
                // HtmlInfoTask. Results come back through the listener objects built here.
                final AudioItem item = pendingItem;

                if (item == null) {

                    // With no item, the error runnable is posted and the error logged, and no task
                    // starts.
                    if (handler != null) {

                        handler.post(new Radio80332_UnableToGetInfoRunnable(this));
                    }

                    Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");

                    return;
                }

                if (item.type.isLiveStream()) {

                    // Live streams are queried only when their uri differs from lastBadHtml. A uri
                    // equal to it goes straight to showTrackInfo with empty stream info.
                    if (isNewBadHtml(item.uri)) {

                        pendingItem = item;

                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Radio80332_TrackInfoDownloadListener(this, item));
                        // The task is stored so that a spinner cancel or onDestroy can cancel it.
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});

                    } else {

                        showTrackInfo(item, StreamInfo.empty());
                    }

                    break;
                }

                pendingItem = item;

                MetadataListener callback = new Radio80332_TrackInfoMetadataListener(this, item);

                if (item.isAsset()) {

                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;

                    try {

                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        // A non-empty playlist folder prefixes the asset path: folder "music" and
                        // uri "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        // openFd throws IOException when the path is missing or the asset is
                        // stored compressed, which leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});

                    } catch (IOException e) {

                        // A missing asset still closes the spinner and shows the dialog, with
                        // only the item's title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {

                            handler.post(new Radio80332_TrackInfoErrorRunnable(this, item));
                        }
                    }

                } else {

                    // Items that are neither live streams nor assets get their info from
                    // HtmlInfoTask on the item uri.
                    HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
                    trackInfoTask = htmlTask;
                    htmlTask.execute(new String[]{item.uri});
                }

                break; // 3: Get Track Info
        }
    }

    /**
     * Drops the running lookup, as its result has arrived.
     */
    void hideProgress() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void refreshTrackInfoPanel() {
        trackInfoScrollY = 0;
    }

    /**
     * A null uri is not new; otherwise the uri is new unless it equals lastBadHtml. With
     * lastBadHtml "a", uri "a" gives false and uri "b" gives true. With lastBadHtml null, any
     * non-null uri is new.
     */
    private boolean isNewBadHtml(String possiblyBadUri) {

        boolean isNew;

        if (possiblyBadUri != null && !possiblyBadUri.equals(lastBadHtml)) {
            isNew = true;
        } else {
            isNew = false;
        }

        return isNew;
    }

    /**
     * Clears the lookup state at once, then posts the dialog work through handler, so it runs on
     * the main thread whichever thread delivered the result.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run() {

                    // The spinner (dialog 3) is removed before the info dialog (dialog 2) is
                    // shown.
                    removeDialog(3);

                    String line;
                    String cr;

                    line = null;

                    cr = System.getProperty("line.separator");

                    // With no stream info, only the item title is shown, and the empty stream
                    // section is hidden by onPrepareDialog.
                    if (info == null || info == StreamInfo.empty()) {

                        trackInfoTitle = item.title;
                        line = "";

                    } else {

                        String infoTitle = info.getSongTitle();

                        // A song title is appended under the item title after two line separators;
                        // an empty one leaves the title as it is.
                        if (infoTitle.length() > 0) {
                            trackInfoTitle = item.title + cr + cr + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the stream status block line by line: online or offline from a
                        // non-zero status, then current and unique listeners, peak, maximum and
                        // bitrate, each on its own line.
                        line = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        line += cr + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);

                        line += cr + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);

                        line += cr + getString(R.string.metadata_max_listeners,
                                info.maxListeners);

                        line += cr + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }

                    trackInfoShoutcast = line;
                    // Artist, album and year are blanked so their rows stay hidden here; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // skips filling while it is false.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String event;
                    String label;
                    event = "Show Track Info";
                    // The label reflects isNewBadHtml at the moment the dialog appears, using the
                    // same lastBadHtml comparison that chose the lookup.
                    label = (isNewBadHtml(item.uri) ?
                            "Valid 7.html" : "Invalid 7.html");

                    Analytics.logEvent("Radio", event, label);
                }
            });
        }
    }

    /**
     * Expands the refresh item's action view as the progress indicator when the menu already
     * exists. Otherwise progressPending defers the spinner to onCreateOptionsMenu.
     */
    private void startRefreshProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * progressPending is cleared even when there is no item, so a later menu creation does not
     * start a stale spinner.
     */
    private void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The shuffle mode comes from this playlist first, then from the service, and is SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio80332_activity_title);

        // The music_controls stub is inflated with the radio controls layout. NO_ID leaves the
        // inflated root with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up once and wired to onClick. updatePlayPauseButtons repeats the
        // lookup if these are still null.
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

        // No adapter is attached here; refreshList attaches it once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIndex == -1) {
            appIndex = StationNames.getDefaultIndex(this);
        }

        // restoredDialog marks a track info lookup that was under way when the activity was
        // recreated.
        boolean restoredDialog = false;
        if (savedInstanceState != null) {
            // The keys mirror onSaveInstanceState. Missing booleans read false, missing strings
            // read null and the scroll offset reads 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A saved status text is shown again at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
        // replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent and the playlist
        // arrives through PlaylistManagerReceiver. Otherwise an expandable playlist is loaded
        // through the manager, and a fixed one is built here from resources.
        if (!Radio80332_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio80332_track_types,
                    R.array.Radio80332_track_files);

            if (playlistExpandable) {

                refreshNeeded = true;

                long maxAge;

                // The max age passed to the manager is 0 while track info is shown or was being
                // fetched. Otherwise it is one day, 86,400,000 milliseconds.
                if (showingTrackInfo || restoredDialog) {
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                loadPlaylist(maxAge);

            } else {

                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays and shown at once through refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio80332/radio_playlist_29";
                builder = builder.fromResources(this,
                        R.array.Radio80332_track_files,
                        R.array.Radio80332_track_titles,
                        R.array.Radio80332_track_descriptions,
                        R.array.Radio80332_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }

        } else {

            // While the manager is busy, a fresh start recomputes expandability and the refresh
            // flag, and a recreated activity keeps its restored values.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio80332_track_types,
                        R.array.Radio80332_track_files);

                refreshNeeded = playlistExpandable;
            }

            // An expansion already in progress shows the spinner now. PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status stops it.
            if (Radio80332_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // Rotation is recorded as one of the Surface.ROTATION_ values.
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColor use the toolbar theme's primary color until
        // onToolbarSwatchReady supplies another.
        applyToolbarColor(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start cycle. BIND_AUTO_CREATE creates the service if it is not
        // running, and the result arrives in audioConnection.
        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            Intent i = new Intent("com.mivorio.dev396765.app377067.audio.action.START",
                    null, this, AudioService.class);

            i.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE",
                    3);

            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters them and
        // nulls the fields, so each start registers a fresh set with the in-process
        // LocalBroadcastManager.
        if (audioReceiver == null) {

            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {

            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // This returns early until the service is connected, and onServiceConnected calls it
        // again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to the screen refreshes an expandable playlist based on the manager's last
        // status. EXPANDED re-expands from resources, SAVED reloads with a one-day limit, and any
        // other status does nothing.
        if (playlistExpandable) {

            AdManager.reset();

            PlaylistStatus status = Radio80332_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Refreshes title, time, ticker and play/pause only for the playlist the service is playing;
     * other playlists leave the controls untouched.
     */
    private void updatePlaybackUi() {

        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {

            String title;

            // The title is refreshed only while trackTitleView is null. playTrack and onStop null
            // it to force the next refresh.
            if (trackTitleView == null) {
                title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            // A position of -1 shows "0:00"; other positions go through TimeFormatter.
            int currentTime = audioService.getPosition();
            if (currentTime != -1) {
                title = TimeFormatter.format(currentTime);
            } else {
                title = "0:00";
            }

            setCurrentTime(title);

            if (audioService.isPlaying()) {

                if (currentTimeView != null) {
                    // Removing before posting keeps a single one-second ticker even when this
                    // method runs repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }

        } else {

            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void showToast(String message) {

        if (message == null || message.length() == 0) {
            return;
        }

        // One Toast object is reused, so a new message replaces the text of the current one
        // instead of queueing another.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands this playlist to the service and starts the playlist's current index, or
        // index 0 when there is no playlist.
        if (id == R.id.play) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent i = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                int position;
                if (playlist != null) {
                    position = playlist.getCurrentIndex();
                } else {
                    position = 0;
                }

                i.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
                i.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                startService(i);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio80332");
            }

        } else if (id == R.id.pause) {

            // Pause and stop go to whatever the service is playing, without the playlist check
            // that previous and next use.
            if (audioService != null) {

                Intent i = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(i);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {

                Intent i = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(i);
            }

        } else if (id == R.id.prev) {

            // When the service is on this playlist, the command goes to the service. Otherwise
            // only the local cursor moves and the list redraws, and nothing plays.
            if (isPlayingThisPlaylist()) {

                Intent i = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(i);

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

            if (isPlayingThisPlaylist()) {

                Intent i = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(i);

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

            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));

            } else {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
            // current mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : newRepeatMode;

            switch (currentMode) {

                case OFF:

                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:

                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:

                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    private void setCurrentTime(String text) {

        // The time view is looked up lazily, and the call is ignored if the layout has none.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {

        // statusText keeps the text even if the view is missing, so onSaveInstanceState can
        // restore it.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        // The mode goes to this playlist and to the service's playlist, which may be another
        // object, and is persisted under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist nextPlaylist = null;

        if (audioService != null) {
            nextPlaylist = audioService.getPlaylist();
        }

        if (nextPlaylist != null) {
            nextPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPrefs();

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
     * Asks the manager to load the saved JSON file, passing the age limit in milliseconds. The
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expansion.
     */
    private void loadPlaylist(long age) {

        Intent i = new Intent("com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.action.LOAD",
                null, this, Radio80332_PlaylistManager.class);

        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80332_playlist.json");
        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(i);
    }

    /**
     * Attaches the adapter on first use and swaps the playlist into it afterwards. It then
     * restores the saved scroll position and handles a pending auto-play.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        AudioListAdapter adapter;

        if (recyclerView.getAdapter() == null) {

            int layoutId = R.layout.audio_list_row_radio80332;

            adapter = new AudioListAdapter(this, this, this, playlist, layoutId);
            recyclerView.setAdapter(adapter);

        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll restoration runs on every refresh, including reloads from the manager, using the
        // position saved by saveListPosition.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist;
                Playlist servicePlaylist = audioService.getPlaylist();

                samePlaylist = playlist.isSameAs(servicePlaylist);

                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. A service that is playing anything, or is paused on this playlist, is
                // left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }

                // The index is consumed whether or not playback started, so it cannot fire again
                // on a later refresh.
                autoPlayIndex = -1;

            } else if (autoPlayPending) {
                boolean samePlaylist;
                Playlist servicePlaylist = audioService.getPlaylist();

                samePlaylist = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Without a pending auto-play, nothing further is needed.
                return;
            }

            autoPlayPending = false;
        }
    }

    private void savePlaylist() {

        Intent i = new Intent("com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.action.SAVE",
                null, this, Radio80332_PlaylistManager.class);

        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80332_playlist.json");
        // The playlist itself goes through the manager's static setter, and the intent carries
        // only the file name.
        Radio80332_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and current track on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio80332_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but not yet connected. Both flags are
        // cleared so that onStart binds again.
        if (serviceBound || bindRequested) {

            unbindService(audioConnection);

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

        // The ticker is removed from both views it may be posted on, and the time text is made
        // visible once blinking has stopped.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes the next start look them up again, and a null
        // trackTitleView lets updatePlaybackUi reset the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row in the activity's private preferences. When a playlist
     * exists, it also stores the playlist's player state name and current index.
     */
    private void saveListPosition() {

        int pos;
        if (layoutManager != null) {

            pos = layoutManager.findFirstCompletelyVisibleItemPosition();

        } else {

            return;
        }

        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
        // case is stored as row 0.
        if (pos == -1) {
            pos = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putInt("listIndex", pos);

                if (playlist != null) {

                    editor.putString("playerState", playlist.playerState.name());

                    pos = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", pos);
                }

                editor.commit();
            }
        }
    }

    private void restoreListPosition() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {

            int pos;
            // Reads the row saved as listIndex; with nothing saved it is 0, which scrolls to the
            // top.
            pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(pos);
            }
        }
    }

    private void expandPlaylist() {

        // Hands the manager an empty playlist carrying path, modes and owner through its static
        // setter. It then sends EXPAND with the four resource array ids and the JSON file name,
        // and asks for a save after expanding.
        Intent i = new Intent("com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio80332_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio80332/radio_playlist_29";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio80332_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio80332_track_files);

        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio80332_track_titles);

        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio80332_track_descriptions);

        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio80332_track_types);

        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80332_playlist.json");

        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        // The spinner starts right after the request, and PLAYLIST_EXPANDED or ERROR_EXPANDING
        // stops it.
        startRefreshProgress();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {

        // The running lookup is cancelled, and the item and service references are dropped before
        // the base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and with
     * the service's playback state. doInBackground returns whether any record changed, and
     * onPostExecute then redraws the list unless the task was cancelled. All state is read through
     * the activity field, so that field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio80332 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsSync = (Boolean) result;

            if (!isCancelled() && needsSync && activity.recyclerView != null) {

                RecyclerView.Adapter adapter;
                adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean needsSync = false;

            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return needsSync;
            }

            AudioCacheService cacheService = activity.audioCacheService;
            // Cache settings are read once per run, so a change made during the run applies next
            // time.
            boolean useCache = CachePrefs.isCacheEnabled();
            boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean isSamePlaylist;
                isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() is used as the
                // current item, so no row of this list counts as current.
                AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                AudioItem item;
                CacheItem cacheItem;
                int len = activity.playlist.size();

                // The loop checks isCancelled before each item, so onStop's cancel stops it
                // between items.
                for (int i = 0; i < len && !isCancelled(); i++) {

                    boolean isCurrentItem = false;
                    item = activity.playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    isCurrentItem = item.isSameAs(currentItem);

                    if (cacheService.hasItem(uri)) {

                        cacheItem = cacheService.getItem(uri);
                        // A record marked cached is demoted when caching is off, the file name is
                        // empty or the local file no longer exists.
                        if (cacheItem.cached) {

                            if (!useCache || activity.audioCacheService == null ||
                                    cacheItem.fileName == null ||
                                    cacheItem.fileName.length() <= 0 ||
                                    !new File(activity.audioCacheService.getLocalPath(uri)).exists()) {

                                cacheService.setFileExists(uri, false);
                                needsSync = true;
                            }
                        } else {

                            // A DOWNLOADED record not marked cached is promoted if its file is
                            // present, or reset to NONE otherwise. Either way the list needs
                            // redrawing.
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                if (useCache && activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getLocalPath(uri)).exists()) {

                                    cacheService.setFileExists(uri, true);
                                } else {

                                    cacheService.setState(uri,
                                            CacheItem.CacheState.NONE);
                                }

                                needsSync = true;
                            }
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // With auto-download on, queued items that are downloadable and not live
                        // are started here.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                cacheService.startDownload(item.uri);
                            }

                        } else if (state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) {

                            // A PLAYING or STREAMING mark on any row that is not the service's
                            // current track of this playlist becomes STOPPED.
                            if (isSamePlaylist == false || isCurrentItem == false) {

                                cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                needsSync = true;
                            }
                        }
                    }

                    // The current row takes its state from the service: STREAMING or PLAYING while
                    // playing, and PAUSED while paused. Any other service state leaves the row
                    // unchanged.
                    if (isSamePlaylist && isCurrentItem) {

                        CacheItem.CacheState state;

                        if (activity.audioService.isPlaying()) {

                            if (activity.audioService.isStreaming()) {
                                state = CacheItem.CacheState.STREAMING;
                            } else {
                                state = CacheItem.CacheState.PLAYING;
                            }

                        } else if (activity.audioService.isPaused()) {

                            state = CacheItem.CacheState.PAUSED;

                        } else {

                            continue;
                        }

                        cacheService.setState(uri, state);
                        needsSync = true;
                    }
                }

            } else {

                // Without the audio service only the file checks run. Consistent records reach
                // continue and do not count as changes.
                AudioItem item;
                CacheItem cacheItem;
                int len = activity.playlist.size();

                for (int i = 0; i < len && !isCancelled(); i++) {

                    item = activity.playlist.getItem(i);

                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;

                    if (cacheService.hasItem(uri)) {

                        cacheItem = cacheService.getItem(uri);
                        if (cacheItem.cached) {

                            if (!useCache || activity.audioCacheService == null ||
                                    cacheItem.fileName == null ||
                                    cacheItem.fileName.length() <= 0 ||
                                    !new File(activity.audioCacheService.getLocalPath(uri)).exists()) {

                                cacheService.setFileExists(uri, false);
                            } else {

                                continue;
                            }

                        } else {

                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                if (useCache && activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getLocalPath(uri)).exists()) {

                                    cacheService.setFileExists(uri, true);

                                } else {

                                    cacheService.setState(uri,
                                            CacheItem.CacheState.NONE);
                                }

                            } else {

                                continue;
                            }
                        }

                        needsSync = true;
                    }
                }
            }

            return needsSync;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls, but only while the service plays this
     * playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String type = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            int position;

            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(type)) {

                // The state arrives as an enum name and is parsed with valueOf.
                String stateStr = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateStr);

                switch (newState) {

                    // Preparing shows the new title, switches to the pause button, stops blinking
                    // and resets progress to 0.
                    case Preparing:

                        if (audioService != null) {

                            String title;
                            title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {

                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break; // PlaybackState.Preparing

                    case Stopped:

                        // The seek bar is looked up here if needed, so the stop resets it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {

                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break; // PlaybackState.Stopped

                    case Playing:

                        // Playing re-runs updatePlaybackUi, which restarts the once-a-second time
                        // ticker.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {

                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break; // PlaybackState.Playing

                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            // Paused makes the time text blink.
                            blinker.start();
                        }

                        break; // PlaybackState.Paused

                    default:
                        break;
                }

                // Every state change redraws the list so that row states follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(type)) {

                if (seekBar != null) {

                    // The position comes in SEEK_POSITION, defaulting to 0. It is shown on the
                    // seek bar when there is one, and as text in both branches.
                    position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));

                } else {

                    position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    type)) {

                String title;
                title = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped is blanked unless the title already reads no_track, matching the stop
                // handling above.
                if (title == null || title.length() == 0) {

                    title = getString(R.string.no_track);

                } else {

                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTrackTitle(title);

            } else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(type)) {

            } else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(type)) {

                String errorMessage;
                // Errors replace the track title; a missing message leaves the title unchanged.
                errorMessage = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String type;
            type = intent.getAction();

            if ("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(type)) {

            } else if ("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(type)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String type;
            type = intent.getAction();

            boolean syncPosition;

            // LOADED and EXPANDED both adopt the manager's playlist, keep the shuffle mode and
            // take repeat from the saved REPEAT_MODE. Only LOADED saves, because the expansion was
            // asked to save itself. NOT_LOADED falls back to expanding from resources.
            if ("com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(type)) {

                // Decided before the playlist field is replaced: the service follows the new
                // playlist only if it had none or was holding the old one.
                syncPosition = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // REPEAT_MODE falls back to OFF's name when unset.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // Read before the assignment below, so the shuffle mode is taken from the old
                // playlist.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist nextPlaylist = Radio80332_PlaylistManager.getCurrentPlaylist();

                if (nextPlaylist != null) {

                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylists aligns the current track and hands the new list to the service
                    // before the adapter sees it.
                    syncPlaylists(playlist);
                    refreshList();
                    savePlaylist();

                    if (syncPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist resumes blinking for the new list.
                    if (audioService != null && isPlayingThisPlaylist()) {

                        if (audioService.getState() == AudioService.PlaybackState.Paused) {

                            if (blinker != null) {

                                blinker.start();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(type)) {

                // A failed load falls back to expanding from resources, which ends in
                // PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(type)) {

                syncPosition = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAppPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist nextPlaylist = Radio80332_PlaylistManager.getCurrentPlaylist();

                if (nextPlaylist != null) {

                    playlist = nextPlaylist;
                    playlist.repeatMode = repeatMode;

                    playlist.shuffleMode = shuffleMode;

                    syncPlaylists(playlist);
                    refreshList();

                    if (syncPosition) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager had no playlist to give.
                stopRefreshProgress();

            } else if ("com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(type)) {

            } else if ("com.mivorio.dev396765.app377067.Radio80332.PlaylistManager.broadcast.ERROR".equals(type)) {

                String statusString;

                // ERROR carries a PlaylistStatus name in STATUS. Only ERROR_EXPANDING acts, by
                // stopping the spinner.
                statusString = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");

                if (statusString != null) {

                    PlaylistStatus s;
                    s = PlaylistStatus.valueOf(statusString);

                    switch (s) {

                        case ERROR_EXPANDING:

                            stopRefreshProgress();

                            break; // PlaylistStatus.ERROR_EXPANDING

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track.
    private void syncPlaylists(Playlist playlist) {
        Playlist currentPlaylist;
        int trackIndex;

        if (playlist != null && audioService != null) {

            currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {

                Playlist.ensureInitialized();

                // When the service holds this playlist or another instance of it, the service's
                // current track is looked up in the new one. The lookup tries the same item first
                // and then the uri.
                if (!currentPlaylist.matches((Object) this.playlist)) {

                    if (!currentPlaylist.isSameAs(playlist)) {
                        return;
                    }
                }

                // Worked case: the service sits at index 4, but its playing item now appears at
                // index 5 of the new playlist. The item at 4 differs, indexOf returns 5, and index
                // 5 becomes current. With no current service item, the index is -1.
                trackIndex = currentPlaylist.getCurrentIndex();
                if (trackIndex == -1 ||
                        !AudioItem.areSame(currentPlaylist.getItem(trackIndex),
                                audioService.getCurrentItem())) {

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null) {
                        trackIndex = playlist.indexOf(item);
                        if (trackIndex == -1) {
                            trackIndex = playlist.indexOfUri(item.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }

                // An index that was not found leaves the new playlist's own current index.
                if (playlist.isValidIndex(trackIndex)) {
                    playlist.setCurrentIndex(trackIndex);
                }

                // The player state is copied so that saveListPosition records it.
                playlist.playerState = audioService.getState();
            }

            // Reached also when the service had no playlist. A mismatched playlist returns early
            // above and leaves the service alone.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Moves the playlist cursor first, then looks the item up through the adapter. An index the
     * adapter cannot resolve stops here, with the cursor already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item == null) {
            return;
        }

        if (audioService != null) {
            // The service gets this playlist, player type 3 and no auto resume before the PLAY
            // intent names the track index.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent i = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            i.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", trackIndex);
            startService(i);
            // Nulling the title view forces updatePlaybackUi to show the new track's title.
            trackTitleView = null;

            // If the connection dropped, the same intent rebinds and onServiceConnected refreshes
            // the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only for this playlist, so another station playing shows the play button
        // here. Play and pause are not visible together.
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName cn, IBinder b) {

            // The binder holds a reference to the service, read through serviceRef.get(). The null
            // checks below cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) b).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {

                if (audioService.getState() == AudioService.PlaybackState.Paused) {

                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // A non-empty service playlist that is the same as this one replaces this instance, so
            // both share one cursor. An empty or missing service playlist receives this playlist
            // instead.
            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSameAs(servicePlaylist)) {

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

                // An auto-play request that was waiting for the service is served now.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {

            // Only the flag is cleared; audioService stays set.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName cn, IBinder b) {

            // The shared audio_cache.dat is set as the cache file, and this station's
            // Radio80332_cache.dat is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) b).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio80332_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {

            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Rotation is read in onCreate and stays -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Updates progress once, then reposts itself a second later while the service is playing. It
     * is posted on the seek bar when there is one, otherwise on the time view, and onStop removes
     * it from both.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {

                    int currentTime = audioService.getPosition();

                    // For -1, ProgressBar clamps the progress value to 0, and the text shows
                    // "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {

                    int currentTime = audioService.getPosition();

                    if (currentTime != -1) {
                        setCurrentTime(TimeFormatter.format(currentTime));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onSaveInstanceState(Bundle out) {

        super.onSaveInstanceState(out);

        // pendingItem is written only during a lookup, and its presence makes onCreate request the
        // playlist with a zero age.
        if (pendingItem != null) {
            out.putParcelable("GettingTrackInfo", pendingItem);
        }

        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is open. Otherwise the key is
        // absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView;
            scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags are saved so the recreated menu keeps or drops the refresh item and
        // spinner as before.
        out.putBoolean("StartProgressWhenActionReady", progressPending);
        out.putBoolean("NeedRefreshAction", refreshNeeded);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);

        out.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
