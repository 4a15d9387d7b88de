/*
 * Runs one radio playlist screen: the list sits in a RecyclerView with play, pause and stop
 * controls, and playback runs in a bound AudioService. onCreate builds the playlist from resource
 * arrays or asks Radio68801_PlaylistManager to load or expand it. onStart binds the service and
 * registers local broadcast receivers, and onStop undoes both. The service connection and the
 * playlist-manager receiver both reconcile the screen's Playlist with the one the service holds,
 * and service broadcasts drive the title, time, seek bar and button state. Context-menu and
 * options actions share pending fields across permission dialogs, and track info goes through a
 * progress dialog (id 3) that opens an info dialog (id 2).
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

public class Radio68801 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;

    // region Control bar and status field
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing.
     * onSaveInstanceState saves it, and the Stopped and now-playing handlers compare it with the
     * no_track string so that placeholder is not blanked.
     */
    private String statusText;
    /**
     * -1 means not chosen yet. onCreate replaces it with StationNames' default index, and the
     * share actions use it to pick the station name when they have no other text.
     */
    int themeColorIndex = -1;
    /**
     * Sound action waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It also
     * serves as the storage permission request code, so onRequestPermissionsResult can map the
     * answer back to the same action.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist row the pending sound action applies to, or -1. It is set together with
     * pendingRequestType and cleared together with it.
     */
    private int pendingItemIndex = -1;

    /**
     * Before API 23 there is no runtime grant for system settings, so writing is treated as
     * allowed; from 23 on the platform's Settings.System.canWrite answers.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having telephony, so the result is false only when the
     * manager reports PHONE_TYPE_NONE. Ringtone actions are refused or hidden on that result.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending action and asks the user to grant write-settings access. The positive
     * button opens the system screen with request code 50, and onActivityResult resumes the action
     * from the stored fields. Cancel or back drops them, so no later result acts on a stale row.
     */
    private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE: {
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The system write-settings screen opens on the app named by this package:
                        // URI, which must match the installed package to show this app's switch.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case Dialog.BUTTON_NEGATIVE:
                    // Any button other than positive, including the negative one, clears the
                    // pending action.
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Setting a sound needs mounted external storage; any other storage state refuses the action
     * with a toast.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in a fixed order, and each failure shows its own toast: storage mounted, a
     * playlist present, a valid row, not a live stream, and for ringtones a telephony device. Only
     * when all pass is the work handed to SetRingtoneService with the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setTrackAsSound(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // isValidIndex keeps an out-of-range or -1 index, such as a cleared
                // pendingItemIndex, from reaching getItem; such an index yields the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused with a
                    // message naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio68801.this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio68801.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, folder and type travel as intent extras, so the service can do
                        // the work outside this activity.
                        Intent intent = new Intent(Radio68801.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio68801.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio68801.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio68801.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of a sound action, after write-settings access. With storage permission held, it
     * dispatches at once and clears the pending fields. Without it, it either shows a rationale
     * dialog or asks directly; the answer arrives in onRequestPermissionsResult with requestType
     * as the request code.
     */
    private void setSoundFromPermission(int requestType, int itemIndex) {
        pendingRequestType = requestType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here after an earlier denial, so an explanation is shown
            // before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE: {
                                // Uses the field set a moment ago, equal to requestType, so the
                                // request code matches cases 1 to 3 in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio68801.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                            }
                            break;
                            case Dialog.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Maps the request type to a RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm. Other values do nothing here.
            switch (requestType) {
                case 1: setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM); break;
            }
            // Clearing happens only on this direct path; the dialog, cancel and permission-result
            // paths clear the fields themselves.
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Gives the label used in the toasts. Only the three RingtoneManager types are accepted; any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * Looks the time view up only while the cached reference is null; with no such view in the
     * layout the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text survives rotation even when no
     * title view exists yet.
     */
    private void setTrackTitle(String label) {
        statusText = label;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(label);
        }
    }

    /**
     * A color of -1 asks for the primary color of the toolbar theme attribute. If that attribute
     * is missing, accentColor keeps its earlier value. controlTint is then derived from the
     * theme's secondary color, and accentColor tints the play, pause and stop icons and colors the
     * title and time texts.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        controlTint = accentColor;
        // The theme attribute is read a second time here, so controlTint is derived even when a
        // color was passed in.
        int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            controlTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Routes control-bar clicks by view id. Play hands this playlist to the service and starts it
     * at the list's current index. Prev and next use the service when it is playing this list, and
     * otherwise move only the list's own cursor. Shuffle toggles between SEQUENTIAL and SHUFFLE,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // Before the service connects, a press of play, pause or stop does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The play intent carries the list's current index, or 0 when there is no
                // playlist, and player type 3, the same value this screen sets on the service
                // everywhere.
                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio68801");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (id == R.id.prev) {
            // isPlayingCurrentPlaylist also guarantees audioService is non-null for the line
            // below.
            if (isPlayingCurrentPlaylist()) {
                Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else {
                if (playlist != null) {
                    // When another list is playing, or none, only this list's cursor moves; the
                    // adapter redraw shows the newly selected row without starting playback.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio68801.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio68801.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();

            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so a press from an unlisted
            // mode turns shuffle off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // With no playlist the mode counts as OFF, so the first press selects ONE_TRACK.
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
    // endregion

    // region Service binding and broadcasting
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs once the bind from onStart or playTrack connects. It stores the service, refreshes
        // the controls and restarts the blink if this list is paused. Then it reconciles lists:
        // when the service holds a non-empty list that is the same as this one, the screen adopts
        // the service's object; when it holds none or an empty one, this list is handed over. A
        // different non-empty list is left alone. Last, any pending auto-play runs.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder audioBinder = (ServiceBinder) service;
            audioService = (AudioService) audioBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused track blinks its time readout; the blink is restarted here because onStop
            // stopped it.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) blinkController.start();
            }

            // Reconciling and auto-play need both lists; when the playlist arrives later,
            // refreshPlaylistView runs the auto-play instead.
            if (playlist == null || audioService == null) return;

            Playlist current = audioService.getPlaylist();
            if (current != null && current.size() != 0) {
                if (playlist.isSameAs(current)) {
                    // Taking the service's own object keeps index, modes and player state shared,
                    // so later changes on either side are seen by both.
                    playlist = current;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
            }

            // A track index from the launching intent wins over autoPlayFirst. Both flags are
            // cleared so the play happens once, here or in refreshPlaylistView, whichever runs
            // second.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
                return;
            }

            if (autoPlayFirst) {
                playTrack(0);
                autoPlayFirst = false;
            }
        }

        //disconnect service
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, and the null checks
            // elsewhere test that reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at its main cache file and merges this screen's own cache file
        // into it. A disconnect clears the bound flag and drops infoLoader.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder cacheBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile(infoCacheFilename);
        }

        //disconnect service
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Replaced in onStart with the player type read from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    // Moves the playing position of the service over to a freshly loaded playlist
    private void syncPlayerToPlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing is handed over. When the service holds no list
        // at all, the new one is set directly with no position to carry over.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // Unless the service already holds the activity's current list object, the new
                // list must represent the same playlist as the service's list, or nothing is
                // handed over.
                if (!current.matches((Object) playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                }
                // The service's index is kept when its row still holds the service's current item.
                // Otherwise the item is found in the new list by equality, then by uri, or the
                // index becomes -1. Example: the service is at row 4, but its current item sits at
                // row 6 of the new list, so indexOf gives 6.
                int index = current.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                // An index the new list rejects, such as -1, leaves the new list's own current
                // index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied so saving and redrawing the new list reflect what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives results from Radio68801_PlaylistManager. A loaded or expanded list replaces the
     * current one while keeping the repeat and shuffle modes already chosen. Then the list is
     * synced with the service, the view is redrawn and, when the service was linked to the old
     * list, the new one is handed over. A missing saved copy starts an expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service is bound and holds either no list or one that is the same
                // as the current list; false with no service or a foreign list.
                boolean wasPlaying = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // The modes are captured before the list is replaced, because the loaded list
                // carries its own values, which are overwritten below.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio68801_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerToPlaylist(playlist);

                    refreshPlaylistView();
                    // The freshly loaded list is saved back through the manager right away.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Same blink restart as on connect, for a paused track on the newly loaded
                    // list.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) blinkController.start();
                    }
                }
            } else if ("com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list came back, so the list is rebuilt from the resource arrays, and
                // the expansion ends in PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same linked test as for a loaded list: service bound and either without a list
                // or on the same list.
                boolean linked = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Radio68801_PlaylistManager.getCurrentPlaylist();

                    if (expanded != null) {
                        playlist = expanded;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncPlayerToPlaylist(playlist);
                        refreshPlaylistView();

                        if (linked) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    // The spinner stops even when the manager has no list to hand back.
                    stopRefreshAnimation();

            } else if (!"com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must hold a PlaylistStatus name, since Enum.valueOf throws
                    // for an unknown name; only ERROR_EXPANDING leads to any action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts onto the controls, and ignores every one of them while the
     * service is unbound or playing another list. State changes set the seek bar, time, title,
     * buttons and blink. Position and now-playing broadcasts update their single field, and an
     * error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for null or
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerState);

                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // The blink may have left the time view invisible, so stopping it also
                        // makes the view visible again; both steps need the cached view.
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The no_track placeholder is kept; any real title is blanked once
                        // playback stops.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        // A paused track blinks its time readout until another state stops it.
                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;
                    case Preparing:
                        if (audioService != null) {
                            // The title is filled in as soon as preparing starts, before any audio
                            // plays.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    case Playing:
                        // updatePlaybackUi also starts the once-a-second progress loop while the
                        // service is playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                }

                // Every state change redraws the list so the row showing the current track
                // reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position goes both to the seek bar and, through TimeFormatter, to the
                    // time text; without a seek bar only the text changes.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows no_track. While the service is stopped, a real title
                // is blanked instead, matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");

                // A broadcast without a message leaves the title unchanged.
                if (s != null) {
                    setTrackTitle(s);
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
            } else if ("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass over the playlist that makes cache records agree with files on disk and with
     * playback. A record marked cached whose file is gone, or with caching disabled, is marked
     * missing. A DOWNLOADED record becomes cached or returns to NONE. With the service bound,
     * queued items start downloading, stale play states become STOPPED and the current item gets
     * its live state. The result says whether anything changed. owner must be set before execute.
     */
    final class CacheRefreshTask extends AsyncTask {
        Radio68801 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;

            if (playlist != null && owner.audioCacheService != null) {
                boolean bCacheOn = CachePrefs.isCacheEnabled();
                boolean bQueueOn = CachePrefs.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // isCurrent is true only when the service plays this list. Otherwise an empty
                    // AudioItem is used as the current item for the comparisons below.
                    boolean isCurrent = playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();

                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) break;

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    // A file counts as found only when caching is enabled, the
                                    // record names a non-empty file and the file exists at the
                                    // service's local path; any failed test marks the file as
                                    // missing.
                                    boolean bFound = bCacheOn && owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getLocalPath(uri))).exists();

                                    if (!bFound) {
                                        owner.audioCacheService.setFileExists(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record not marked cached but in state DOWNLOADED is
                                    // checked against the disk: it becomes cached if the file is
                                    // there, or NONE if not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = bCacheOn && owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(owner.audioCacheService.getLocalPath(uri))).exists();

                                        if (cacheExists) {
                                            owner.audioCacheService.setFileExists(uri, true);
                                        } else {
                                            owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download enabled, a QUEUED record starts downloading,
                                // but only for downloadable items that are not live streams.
                                if (bQueueOn && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isCurrent || !isCurrentItem)) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while it plays,
                            // or PAUSED while it is paused; in other states its record keeps its
                            // value.
                            if (isCurrent && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; play states cannot be
                    // judged, so they stay as they are.
                    int n = playlist.size();

                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) break;

                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    boolean bFound = bCacheOn &&
                                            owner.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            (new File(owner.audioCacheService.getLocalPath(uri))).exists();

                                    if (!bFound) {
                                        owner.audioCacheService.setFileExists(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cacheExists = bCacheOn && owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0 &&
                                                (new File(owner.audioCacheService.getLocalPath(uri))).exists();

                                        if (cacheExists) {
                                            owner.audioCacheService.setFileExists(uri, true);
                                        } else {
                                            owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task, as cancelled by onStop, skips the redraw.
            if (isCancelled()) return;

            if (changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One Toast is kept and reused, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;
    private CacheRefreshTask cacheTask;

    /**
     * Null or empty messages are ignored, so callers can pass null to mean no toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio68801.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    // endregion

    // region List management
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Scrolls to the position saved by saveListState in this activity's own preferences, or to 0
     * when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state and its current index in
     * this activity's preferences. When no row is fully visible, for example in an empty list,
     * findFirstCompletelyVisibleItemPosition gives -1 and 0 is stored. commit writes
     * synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // Save player state and current track
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    // endregion

    // region Playlist and cache state
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask infoLoader;
    /**
     * This screen's cache file, merged into the cache service's main file on connect.
     */
    private static String infoCacheFilename = "Radio68801_cache.dat";
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Static, so one checker is shared by all instances of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    // endregion

    // region Track Info & caching
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and applied after the
     * description is laid out in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Status, listener and bitrate lines built by showTrackInfo from a stream lookup; empty when
     * no stream info came back.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running; non-null means dialog 3 should start or resume a lookup.
     * It survives recreation under the GettingTrackInfo key.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled by the progress dialog's cancel and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a stream lookup that came back unusable; live streams with that uri skip the remote
     * lookup. It is volatile, so a write from any thread is seen by later reads here.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist is built by the manager's expand step rather than directly from
     * resources; it decides the refresh action, saving in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing row 0 once the playlist and the service are both present; onCreate sets it
     * to false.
     */
    private boolean autoPlayFirst;

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside touch goes to cancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A null uri returns false, so it is handled as the last bad uri and skips the remote lookup.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Drops the running lookup, as its result has arrived.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds the share and now-playing sentence. Details in parentheses follow the title. Example:
     * title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Album only gives
     * "Song (B)". A public uri is appended after a space. With no title, the uri alone is used.
     * A non-empty text is wrapped in the listening_to string; an empty one is returned as it is.
     */
    private String buildNowPlayingText(AudioItem item) {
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

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Completes a lookup. It clears the pending task at once and then, on the handler's thread,
     * closes the progress dialog, fills the info fields and opens dialog 2. A non-empty stream
     * song title is placed under the item title after a blank line. Listener statistics are added
     * only when info is not the shared empty StreamInfo. Artist, album and year are reset, so
     * those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    String newline = System.getProperty("line.separator");

                    // The comparison is by reference, against the instance returned by
                    // StreamInfo.empty(), which callers pass when there is no info.
                    if (info != null && info != StreamInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song "Tune" give "Station", a
                            // blank line, then "Tune".
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status picks the online label; the other lines put the
                        // listener counts and bitrate into their format strings.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the sections instead of
                    // leaving the view unchanged.
                    showingTrackInfo = true;

                    showDialog(2);

                    String labels = "7.html";
                    String events;

                    // The analytics detail records whether the uri differed from the last bad one.
                    if (isDifferentFromLastBad(item.uri)) {
                        events = "Valid " + labels;
                    } else {
                        events = "Invalid " + labels;
                    }

                    Analytics.logDetail("Radio", "Show Track Info", events);
                }
            });
        }
    }
    // endregion

    // region Track management tasks
    private static final String PLAYLIST_FILENAME = "Radio68801_playlist.json";

    /**
     * Asks the manager service to read the saved JSON playlist, passing a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.action.LOAD", null, this, Radio68801_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * The list is parked in the manager's static slot before the service starts, so the SAVE
     * action finds the list that is current at this moment.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.action.SAVE", null, this, Radio68801_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio68801_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Parks an empty Playlist with the same path, id and modes as onCreate's build, then asks the
     * manager to fill it from the four resource arrays and save it afterwards. The refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68801_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio68801/radio_playlist_19";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // Both builders in this class set the class name as the id, so lists from either path
        // carry the same id.
        builder.id = getClass().getName();
        Radio68801_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68801_track_files);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68801_track_titles);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68801_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68801_track_types);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }
    // endregion

    // region Activity Life Cycle
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the pending lookup item, the last bad uri, the dialog flag, the info texts, the
        // refresh and expandable flags and the status text for onCreate to restore.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the restored default of 0 applies.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68801_activity_title);

        // inflate the playback controls into the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout file instead of taking
            // a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        // The layout must contain the recycler; later code uses recyclerView without checking for
        // null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColorIndex == -1) {
            themeColorIndex = StationNames.getDefaultIndex(Radio68801.this);
        }

        boolean needStartPlay = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when state was saved means the saved list is loaded with
            // age 0 below instead of one day.
            needStartPlay = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreating the screen does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // There are three paths. If the manager is still loading or expanding, the screen waits
        // for its broadcasts and restarts the spinner if an expansion is running. If the list is
        // expandable, a saved copy is loaded and a refresh action is offered. Otherwise the list
        // is built synchronously from the resource arrays.
        boolean loadingOrExpanding = Radio68801_PlaylistManager.isLoadingOrExpanding(this);

        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio68801_track_types, R.array.Radio68801_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // start task to load any previously-saved playlist
                long duration = showingTrackInfo || needStartPlay ?
                        0L : 86400000L;
                loadPlaylist(duration);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio68801/radio_playlist_19";
                builder = builder.fromResources(this, R.array.Radio68801_track_files, R.array.Radio68801_track_titles,
                        R.array.Radio68801_track_descriptions, R.array.Radio68801_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                // The list is built synchronously, so refreshPlaylistView can attach it to a new
                // adapter at once.
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes them while
            // the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio68801_track_types, R.array.Radio68801_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner again; it stops when the PLAYLIST_EXPANDED
            // broadcast arrives.
            if (Radio68801_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the accent color from the toolbar theme until onToolbarSwatchReady passes a
        // color.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestart() {
        // Coming back to the screen: for an expandable list the manager's status decides the next
        // step. EXPANDED expands again, SAVED loads the saved copy with a one-day age, and any
        // other status leaves the list as it is.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio68801_PlaylistManager.getStatus(this);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the content ad once the base class reports a delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    // endregion

    // region Audio Service Integration
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so onStop unbinds even when the connection has not yet been
     * made, and onStart does not bind twice.
     */
    private boolean bindRequested = false;
    /**
     * The three sound flags start false; with them false, the context menu omits the sound entries
     * and their handlers ignore the groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Puts the share item in the action bar instead of the overflow menu.
     */
    private boolean shareInMenu = true;
    /**
     * Null until onCreateOptionsMenu runs, or when the refresh action is removed; the spinner
     * methods check it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner start requested before the menu existed; onCreateOptionsMenu starts it
     * once refreshItem is set.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Whether info dialog 2 is open; the dialog's OK and cancel clear it, and it is saved across
     * recreation.
     */
    boolean showingTrackInfo;
    private boolean retainingConfig;

    private boolean isPlayingCurrentPlaylist() {
        // Guard for most UI updates: the service is bound and holds a list that is the same as
        // this screen's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68801_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    // endregion

    // region Playlist Management
    private int autoPlayTrack = -1;

    /**
     * Creates the adapter on the first call and afterwards only hands it the current list, then
     * restores the saved scroll. Pending auto-play runs only when the service is stopped, or
     * paused on another list, so running playback is not taken over. Both flags are cleared either
     * way, so a pending play happens at most once.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio68801));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playing = playlist.isSameAs(audioService.getPlaylist());
            // && binds tighter than ||: stopped, or paused while the service holds a different
            // list.
            if (audioService.isStopped() || audioService.isPaused() && !playing) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayFirst = false;
        } else if (autoPlayFirst) {
            boolean playing = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !playing) {
                playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The index is set before the service gets the list, so the list's current position
            // matches the track being started.
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                // The play intent carries the row index; the service starts at that row of the
                // list it was just given.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
                startService(playIntent);
                // updatePlaybackUi sets the title only while trackTitleView is null, so dropping
                // it here makes the title refresh for the new track.
                trackTitleView = null; //reset reference to status view

                if (!serviceBound) {
                    //service is not connected - do it now
                    bindRequested = true;

                    // Binding with the play intent lets onServiceConnected finish the UI setup
                    // once the service connects.
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }
    // endregion

    // region Utility / Helper methods
    private SharedPreferences getAudioPrefs() {
        // Named preferences file for the shuffle and repeat modes, separate from this activity's
        // own getPreferences file.
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on this list and on the service's list, which can be a different object, then
     * stores its name under PLAYLIST_MODE. The menu passes null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;

        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();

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
     * The current list's mode comes first, then the service's, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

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
     * The service gets the mode through its setter and this list through its field, and the name
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();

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
    // endregion

    // region Refresh animation
    private void startRefreshAnimation() {
        // Before the menu exists there is no item to expand, so the wish is kept in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }
    // endregion

    private Handler handler = new Handler();
    /**
     * Display rotation read in onCreate, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    // region Dialog overrides
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info in an inflated view kept in trackInfoView; OK and cancel both
        // clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it
        // cancels the lookup and removes the dialog, so the next showDialog(3) builds a new one.
        // Other ids go to the base class.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // A new view is inflated each time dialog 2 is built, and onSaveInstanceState
                // reads the scroll offset from this reference.
                trackInfoView = LayoutInflater.from(Radio68801.this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(Radio68801.this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case 3: {
                ProgressDialog pd = new ProgressDialog(Radio68801.this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing the dialog makes the next showDialog(3) create it again,
                            // and onPrepareDialog then starts a new lookup.
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each time dialog 2 shows, the title is set and each of the five optional sections
        // (artist, album, year, stream stats, description) is shown with its heading and divider
        // only when its text is non-empty. Nothing is filled while showingTrackInfo is false.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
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
                            // Posting defers the scroll until after layout, when the description's
                            // height is known and scrollTo can reach the saved offset.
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
        } else if (id == 3) {
            // Dialog 3 starts the lookup for trackInfoItem each time it is shown. A live stream
            // goes through a remote task unless its uri is the last bad one, in which case the
            // item's own info is shown at once.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        trackInfoItem = item;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Radio68801_TrackInfoDownloadListener(this, item));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Local tracks read embedded info. Assets go through AssetInfoTask and other
                    // uris through HtmlInfoTask. Every failure falls back to the item's own title
                    // and description.
                    MetadataListener listener = new Radio68801_TrackInfoMetadataListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = playlist != null ? playlist.folder : null;
                            String uri = item.uri;

                            if (path != null && !"".equals(path)) {
                                // The playlist folder is prefixed to the asset uri: folder "f" and
                                // uri "a.mp3" open "f/a.mp3"; with no folder the uri is used as
                                // given.
                                uri = path + "/" + uri;
                            }

                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a file descriptor. That case shows the item's own info.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            // The failed task is dropped before the error runnable is posted, so a
                            // new showDialog(3) can start a fresh lookup.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Radio68801_TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item, the progress dialog is closed with a toast.
                if (handler != null) {
                    handler.post(new Radio68801_UnableToGetInfoRunnable(this));
                }

                // Records an analytics detail for the case where the dialog opened without an
                // item.
                Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }
    // endregion

    // region Lifecycle overrides
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each call flips the time view; timeVisible starts false, so the first call hides it
            // and the next one shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    private boolean timeVisible = false;

    private Runnable progressUpdater = new Runnable() {
        // Copies the service's playback position to the seek bar and time text, with -1 shown as
        // 0:00. It schedules itself again one second later only while the service reports playing,
        // on the seek bar when there is one and on the time view otherwise. onStop removes it from
        // the time view.
        @Override
        public void run() {
            if (audioService != null) {
                final SeekBar seekBar = Radio68801.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // -1 goes to the seek bar as given; a ProgressBar clamps progress into its
                        // range.
                        seekBar.setProgress(position);

                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Updates the controls only when the service plays this list. With a current track it sets the
     * title (only while the title view is uncached), the time, and starts the progress loop if
     * playing. Without one it shows 0:00. The buttons follow the service's playing flag.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                //service not playing
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only while the service plays this list; in every other case
        // the play button is shown.
        playing = playing && isPlayingCurrentPlaylist();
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

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        //start and bind the service when the activity starts
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent playIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running, and onServiceConnected
            // continues from there.
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app377067.Radio68801.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on the way out, unless the manager is saving or expanding it.
        if (playlistExpandable && !Radio68801_PlaylistManager.isSavingOrExpanding(this)) {
            // Saving at this point lets the next load find the current list.
            savePlaylist();
        }

        // The running cache task is cancelled, so its onPostExecute does not redraw a stopped
        // screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbinding is needed even while a bind is still pending, because bindService has
            // already registered the connection.
            unbindService(audioConnection);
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

        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // The blink and the progress loop start again when the service connects on the next
        // onStart.
        if (blinkController != null) blinkController.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // The spinner is stopped; a restart while the manager is still expanding calls
        // startRefreshAnimation again.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        // -1 means no swatch color; otherwise it becomes the background of the control bar.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(primaryColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    // endregion

    private int toolbarColor;
    /**
     * Starting tint, kept when no toolbar theme is found and no color is passed in.
     */
    private int accentColor = -536870913;
    private int controlTint = -536870913;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon; with shareInMenu false it is
        // removed.
        if (shareInMenu) {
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

        // Only a list with a refresh action keeps the refresh item; a spinner request made before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            case R.id.share: {
                String message = "";

                // The service's now-playing text is preferred, and no_track counts as no text. A
                // public uri is appended. Without a current track, the text is built from this
                // playlist's current item. The station name is the last fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackName);
                    }

                    AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null && item1.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item1.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        message = buildNowPlayingText(item1);
                    }
                }

                if (message.length() == 0) {
                    // When neither the service nor the current item gave text, the station name
                    // for themeColorIndex fills the listening_to string.
                    message = getString(R.string.listening_to, StationNames.getName(Radio68801.this, themeColorIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            case R.id.refresh: {
                // The scroll position is saved before the list is replaced, so refreshPlaylistView
                // returns to it once the expanded list arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio68801");
                Analytics.logDetail("Radio", "Refresh", null);

                handled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }

                handled = true;
            }
            break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneEnabled) {
                    // With write access already held the storage step runs at once; otherwise the
                    // write-settings dialog stores the action and resumes it from
                    // onActivityResult.
                    if (canWriteSettings()) {
                        setSoundFromPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
            }
            break;
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundFromPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
            }
            break;
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundFromPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
            }
            break;
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String message = buildNowPlayingText(audioItem);

                            // An item that yields no text is shared with the station name instead.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(Radio68801.this, themeColorIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
            }
            break;
            case 6: {
                // info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        // The item is stored first because dialog 3's onPrepareDialog starts the
                        // lookup from trackInfoItem.
                        showDialog(3);
                    }
                }
            }
            break;
            case 14:
            case 15: {
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio68801");
            }
            break;
            case 16: {
                // pause
                boolean playing = audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (playing) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
            case 17: {
                // stop
                boolean playing = audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (playing) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            case 18: {
                // Clear cached song
                if (audioService != null && playlist != null) {
                    // When this row is playing, playback stops first; in both cases the cached
                    // progress for its uri is reset to 0 and the list is redrawn.
                    boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    boolean refresh = false;

                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            String audioItem = playlist.getUri(index);
                            audioCacheService.setProgress(audioItem, 0);
                        }

                        refresh = true;
                    } else if (audioCacheService != null) {
                        String audioItem = playlist.getUri(index);
                        audioCacheService.setProgress(audioItem, 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // With the cache service unbound, the delete goes out as an intent;
                        // otherwise the bound service is called directly. The download branches
                        // below follow the same pattern.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
            }
            break;
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        // Only downloadable items that are not live streams can be downloaded.
                        final boolean canStream = audioItem.isDownloadable() && !audioItem.type.isLiveStream();

                        if (canStream) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);

                                startService(intent);
                            } else {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                }
            }
            break;
            case 11: {
                // Play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);

                    if (audioItem != null) {
                        final boolean canStream = audioItem.isDownloadable() && !audioItem.type.isLiveStream();

                        if (canStream) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the play and load intents stay separate
                            // PendingIntents.
                            final int ONE_SHOT_REQUEST_CODE = RequestCodes.next();

                            Playlist target = playlist;
                            PendingIntent startTrack = null;

                            String title = audioItem.title;

                            Intent startIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, Radio68801.this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);

                            if (target != null) {
                                startIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", target.id);
                            }

                            startIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", Radio68801_PlaylistManager.getIntentPrefix());

                            if (title != null && !title.isEmpty()) {
                                startIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
                            }

                            Intent loadService = Radio68801_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
                            // The manager's load request travels inside the play intent as a
                            // PendingIntent.
                            startIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                    RequestCodes.next(), loadService, 0));

                            startTrack = PendingIntent.getService(this,
                                    ONE_SHOT_REQUEST_CODE, startIntent, 0);

                            if (startTrack != null) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                    // The cache service receives the play PendingIntent along with
                                    // the download request.
                                    intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", startTrack);

                                    startService(intent);
                                } else {
                                    audioCacheService.download(audioItem.uri, false, true, startTrack);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Radio", "Play", "Radio68801");
                            } else {
                                Toast.makeText(Radio68801.this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68801");
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid row, and each uses the row as its item id so
        // onContextItemSelected knows which row. Info needs a non-null item, and the ringtone
        // entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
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
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                // Request 50 comes back from the write-settings screen. The permission is read
                // again rather than trusting resultCode; if it was granted and an action is still
                // pending, the storage step follows, otherwise the pending action is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        setSoundFromPermission(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            }
            break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled and references are dropped before the activity is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position and player state are saved on every pause, and the
        // retained-configuration flag is cleared.
        saveListState();
        retainingConfig = false;
    }
}
