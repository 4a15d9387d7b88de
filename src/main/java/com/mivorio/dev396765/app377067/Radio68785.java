/*
 * Runs a radio playlist screen. It binds to an audio playback service, shows a playlist in a
 * RecyclerView and drives playback by sending play, pause, stop and skip intents to that service.
 * The playlist is either built here from resource arrays or, for expandable lists, loaded,
 * expanded and saved as a JSON file by a playlist manager service, whose replies come back as
 * local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver turns the service's broadcasts
 * into updates of the title, time, seek bar, buttons and pause blinker, but only while this
 * screen's playlist is the service's active one. Context-menu actions cover track info dialogs,
 * sharing, cache downloads and deletion, and setting a track as a system sound after settings and
 * storage permission prompts. onStart binds and registers receivers and onStop undoes both, so
 * cached views and UI state are rebuilt on each start.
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

public class Radio68785 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean firstStart = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Station index used to name the station in share text. -1 means unset, and onCreate replaces
     * it with the StationNames default before any share can run.
     */
    int stationId = -1;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Holds a sound request across permission prompts: the context-menu group (1 ringtone, 2
     * notification, 3 alarm), which also serves as the permission request code. It is -1 when
     * nothing is pending, and declining, cancelling or finishing a request puts it back to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position of the pending sound request, set and cleared together with
     * permissionRequestCode.
     */
    private int pendingItemIndex = -1;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the visible text
     * instead of creating a new toast each time.
     */
    private Toast toast = null;

    /**
     * Starting value only. applyThemeColor overwrites both colors, first from onCreate with -1 and
     * later from onToolbarSwatchReady; primaryColor tints the play, pause and stop icons and
     * colors the title and time text.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    // Toolbar color for controls block.
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no_track string, so that a stop clears a real title but leaves the no-track message in
     * place.
     */
    private String statusText;

    //
    //  SERVICE BINDINGS.
    //
    private AudioService audioService;        //  Audio service reference when bound to audio service.
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager: onStart creates and registers it when null, and onStop unregisters it and
     * sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection on connect and cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * Cache service reference from cacheConnection. The download and delete menu actions fall back
     * to starting AudioCacheService with an intent when it is null, so those requests still reach
     * the service without a binding.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // The broadcast manager.
    private LocalBroadcastManager broadcastManager;

    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view of the track info dialog, inflated when dialog 2 is created. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position, and both allow it to be null
     * before the dialog exists.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is written to the saved state only while the dialog is
     * showing and is read back with default 0. onPrepareDialog then reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. setTrackInfo fills them and the saved state carries
     * them, so a recreated activity shows the same dialog content. An empty or null text hides
     * that section's heading, divider and value.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. It is non-null from the context-menu choice until the
     * lookup finishes or is cancelled. It is saved as a Parcelable, so a recreated activity can
     * prepare dialog 3 for the same track.
     */
    AudioItem contextItem;
    /**
     * Running info lookup. Cancelling the progress dialog or destroying the activity cancels it
     * with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the live stream whose info page was last marked invalid. isNewInvalidPage returns
     * false for it, so dialog 3 skips the remote lookup for that URL and shows empty stream info.
     * Saved under the "LastBad7Html" key.
     */
    volatile String lastInvalidPage;

    /**
     * True when Playlist.isExpandable says the resource arrays must go through the playlist
     * manager. The list is then loaded, expanded and saved by that service, onStop saves it,
     * onRestart reloads it, and the refresh action appears.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the audio service are ready. refreshList
     * and the service connection reset it to false after acting on it.
     */
    private boolean autoPlayFirst;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item from the options menu, or null when the menu has not been built or the refresh
     * action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before refreshMenuItem exists; onCreateOptionsMenu then
     * starts the spinner. It also survives recreation through the saved state.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is on screen. OK and cancel clear it, and onCreate
     * uses it to force a fresh playlist load with max age 0 after recreation.
     */
    boolean showingTrackInfo;

    /**
     * This screen's playlist. When the service already holds a list that isSameAs it, the field is
     * swapped for the service's instance, so index changes made by the service show here as well.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask cacheTask;
    /**
     * View references are looked up lazily. onStop sets trackTitleView and seekBar to null, so the
     * next use looks them up again; a null trackTitleView also tells updatePlaybackUi to rewrite
     * the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * bindRequested keeps onStart from issuing a second bind while the first connection is still
     * pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;     //  True when audio service connection is bound.
    private boolean bindRequested = false;    //  True when audio service bind requested.
    /**
     * These three flags gate the ringtone, notification and alarm entries in the context menu and
     * their handlers. While they are false, the entries are not added and groups 1 to 3 do
     * nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed gates the context-menu share entry (group 4); shareActionEnabled keeps the
     * toolbar share item and pins it as an always-visible action.
     */
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the time view takes on the next blinker tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread. Work posted from the
     * track info path therefore runs there and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    //
    //  Track to auto play when binding to service. Value is track index
    //  or -1 if there was no auto play intent.
    //
    private int autoPlayIndex = -1;

    /**
     * Sequence on connect: store the service, sync the UI, restart the paused blinker if needed,
     * make sure the service holds this playlist, then run a pending auto play. Auto play waits for
     * this callback because playTrack needs audioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service through serviceRef; the checks below allow for
            // audioService being null.
            ServiceBinder s = (ServiceBinder)service;
            audioService = (AudioService)s.serviceRef.get();
            serviceBound = true;

            isTimeDisplayed();
            // Sync UI state with audio service.
            updatePlaybackUi();
            // Reconnecting while the service is paused on this playlist brings the blinking time
            // display back, as a Paused broadcast would.
            if ( audioService != null && isThisPlaylistActive() && audioService.getState()==AudioService.PlaybackState.Paused ) {
                if ( blinker != null )
                    blinker.start();
            }

            if ( playlist != null && audioService != null ) {
                // Make sure service has the correct playlist.
                Playlist tmp = audioService.getPlaylist();
                // A non-empty service list that isSameAs ours is adopted instead of replaced,
                // which keeps the service's current index. A different list is left alone, so
                // playback started from another list goes on. With no list or an empty one, ours
                // is handed over.
                if ( tmp != null && tmp.size() != 0 ) {
                    if ( playlist.isSameAs( tmp ) ) {
                        playlist = tmp;
                        audioService.playerType = 3;
                        audioService.setAutoResume( isAutoStartEnabled() );
                        isAutoStartEnabled();
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.setPlaylist( tmp );
                    }
                } else {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoResume( isAutoStartEnabled() );
                }
                isAutoStartEnabled();

                // An AutoPlayTrack index from the launching intent wins over autoPlayFirst.
                // Example: launched with AutoPlayTrack 2, the first connection plays index 2, sets
                // the index to -1 and returns, so a later reconnect does not play it again.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference and bindRequested
            // stays true, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * On connect it records the cache service and gives it the default cache file and then this
     * screen's own cache file to merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder s = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)s.serviceRef.get();
            cacheBound = true;

            //  Set and use default files.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio68785_cache.dat");
            isAutoStartEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops cacheTask.
            cacheBound = false;
            cacheTask = null;
            isAutoStartEnabled();
        }
    };

    //  Blinker to run when paused.
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public final void run() {

            // Each blinker tick flips the time view. The blinker starts on Paused and is stopped
            // on Preparing, Stopped, Playing and in onStop; at each of these the time view is also
            // set visible, so the time is not left hidden mid-blink.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility( blinkVisible ?
                        View.VISIBLE :
                        View.INVISIBLE
                );

                blinkVisible = !blinkVisible;
            }

        }

    });

    /**
     * Progress poll that reposts itself every 1000 ms while the service reports playing. It posts
     * on the seek bar when there is one and on the time view otherwise, and onStop removes it from
     * both. A position of -1 means the service has none and shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ( audioService != null ) {
                if ( seekBar != null ) {
                    int duration = audioService.getPosition();
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setTimeText("0:00");
                    }

                    // The chain ends by itself on the first tick after playback stops or pauses. A
                    // Playing broadcast runs updatePlaybackUi, which posts it again.
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000);
                    return;
                }
                // Minimal device. Set time only and update every one second.
                isTimeDisplayed();
                // Without a seek bar, only the time text is updated. setTimeText has just looked
                // up timeCurrentView, which carries the repost below.
                int duration = audioService.getPosition();
                if ( duration != -1 ) {
                    setTimeText( TimeFormatter.format( duration ) );
                } else {
                    setTimeText( "0:00" );
                }
                if ( audioService.isPlaying() )
                    timeCurrentView.postDelayed( progressUpdater, 1000 );
            }
        }
    };

    /**
     * Sent by the toolbar swatch handler.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the swatch has no background color; then only the text color is applied.
        if (color != -1) {
            this.toolbarColor = color;

            LinearLayout llControls = (LinearLayout)findViewById( R.id.music_controls );
            if ( llControls != null ) {
                llControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    /**
     * Chooses primaryColor from textColor, or from the toolbar theme's primary color when
     * textColor is -1, and derives secondaryColor from the theme. Example: textColor -1 with no
     * toolbar_theme attribute (resource id 0) leaves primaryColor at its previous value.
     */
    private void applyThemeColor(int textColor) {
        // -1 means: take the text color from the toolbar theme.
        if (textColor == -1) {
            int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbar_theme));
            }
        } else {
            primaryColor = textColor;
        }

        // secondaryColor equals primaryColor unless the toolbar theme can derive one.
        secondaryColor = primaryColor;
        int toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbar_theme), primaryColor);
        }

        // Set color on controls.
        ImageView ctl = (ImageView)findViewById( R.id.play );
        if ( ctl != null ) {
            ctl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ctl = (ImageView)findViewById( R.id.pause );
        if ( ctl != null ) {
            ctl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv=(TextView)findViewById( R.id.track_title);
        if ( tv != null ) {
            tv.setTextColor( primaryColor );
        }
        tv=(TextView)findViewById( R.id.time_current);
        if ( tv != null ) {
            tv.setTextColor( primaryColor );
        }
        ctl = (ImageView)findViewById( R.id.stop );
        if ( ctl != null ) {
            ctl.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Background pass over the playlist that reconciles cache records with the files on disk and
     * with live playback state, returning whether any record changed. onPostExecute redraws the
     * list only on a change and not after cancellation. The activity field has to be set before
     * execute, since doInBackground reads it at once.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {
        Radio68785 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground( Object... arg0 ) {
            // Without a playlist or a cache service there is nothing to reconcile; returning false
            // skips the redraw.
            if ( activity.playlist == null || activity.audioCacheService == null ) {
                if ( activity.playlist != null ) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return false;
            }

            // Cache settings are read once per run, so a change during the loop takes effect on
            // the next run.
            boolean enabled = CachePrefs.isCacheEnabled();
            boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
            boolean changed = false;

            if (activity.audioService != null) {
                // currItem is AudioItem.empty() when the service plays another list, and
                // currActive is then false.
                boolean currActive = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                AudioItem currItem = currActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // The loop checks isCancelled on each row, so a cancel from onStop ends it early,
                // with changed reflecting only the rows seen.
                for ( int i = 0; i < count && !isCancelled(); ++i ) {
                    AudioItem item = activity.playlist.getItem(i);
                    if ( item != null ) {
                        String url = item.uri;

                        boolean currTrack = item.isSameAs(currItem);

                        //  If track is in cache then see if its file still exists.
                        if ( activity.audioCacheService.hasItem( url ) ) {
                            CacheItem ci = activity.audioCacheService.getItem(url);
                            // A cached entry survives only while caching is enabled and its
                            // file is present. Otherwise it is marked not cached.
                            if ( ci.cached ) {
                                // Example: cached is true but caching is now disabled, or the file
                                // is gone. The entry is marked not cached and changed becomes
                                // true.
                                if ( !( enabled && activity.cachedFileExists( ci.fileName ) ) ) {
                                    activity.audioCacheService.setFileExists( url, false );
                                    changed = true;
                                }
                            } else if ( ci.state == CacheItem.CacheState.DOWNLOADED ) {
                                //  Verify item is really downloaded.
                                if ( enabled && activity.cachedFileExists( ci.fileName ) ) {
                                    // A DOWNLOADED entry whose file is present is flagged cached;
                                    // without the file it drops back to NONE. Both branches count
                                    // as a change.
                                    activity.audioCacheService.setFileExists(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            //  If auto download enabled then re submit queued items as downloads.
                            CacheItem.CacheState state = ci.state;

                            // Queued entries are resubmitted only when auto download is on and the
                            // item is downloadable and not a live stream.
                            if ( autoDownload && state == CacheItem.CacheState.QUEUED ) {
                                if ( item.isDownloadable() && !item.type.isLiveStream() ) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING ) && ( !currActive || !currTrack ) ) {
                                //  Not playing if this is no longer the active playlist or track.
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                // PLAYING or STREAMING left on a row that is not the current track
                                // of the active list becomes STOPPED.
                                changed = true;
                            }
                        }
                        // Runs whether or not the URL had a cache entry. Example: the service is
                        // paused on this row, so the entry becomes PAUSED; when the service is
                        // neither playing nor paused, nothing is written for it.
                        if (currActive && currTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if ( activity.audioService.isPaused() ) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Runs the same file checks as above but never touches playback states. Cached
                // entries with an existing file, and entries that are not DOWNLOADED, are skipped
                // by continue, so changed is set only for entries that were rewritten.
                int count = activity.playlist.size();
                // Same file checks as the branch above, without the playback-state updates, since
                // there is no service to compare with.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem ci = activity.audioCacheService.getItem(url);
                            if (ci.cached) {
                                if (enabled && activity.cachedFileExists(ci.fileName))
                                    continue;

                                activity.audioCacheService.setFileExists(url, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (enabled && activity.cachedFileExists(ci.fileName)) {
                                    activity.audioCacheService.setFileExists(url, true);
                                } else {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute( Object result ) {
            Boolean flag = (Boolean)result;
            // The Boolean cast relies on doInBackground returning false or changed on every path.
            if ( !isCancelled() && flag && activity.recyclerView != null ) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if ( a != null )
                    a.notifyDataSetChanged();
            }
        }
    }


    /**
     * Receives the ringtone service's success and error broadcasts; the matched actions cause no
     * change here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( "com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
            } else if ( "com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals( action ) ) {
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoStartEnabled();
        }
    }


    /**
     * Turns audio service broadcasts into UI changes for playback state, position, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so this screen's controls keep
            // showing its own list.
            if ( !isThisPlaylistActive() )  // Only do this stuff if this is active playlist.
                return;

            if ( "com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals( action ) ) {// Playback state change
                String data = intent.getStringExtra( "com.mivorio.dev396765.app377067.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);

                // The STATE extra has to hold an exact PlaybackState name; valueOf throws on an
                // unknown or missing name.
                switch ( AudioService.PlaybackState.valueOf( data ) ) {
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );

                        // true shows the pause button while the track loads, provided this list is
                        // active.
                        updatePlayPauseButtons( true );
                        if ( blinker != null && timeCurrentView != null ) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setTimeText("0:00" );
                        break;

                    case Stopped:
                        // Looked up again because onStop sets seekBar to null.
                        if ( seekBar == null )
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        if ( seekBar != null ) {
                            seekBar.setProgress(0);
                        }

                        setTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        if ( blinker != null && timeCurrentView != null ) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        //  Cleanup.
                        if ( statusText != null && !statusText.equals( getString(R.string.no_track) ) ){
                            // Example: statusText holds a track name, so the title is cleared. If
                            // it already shows the no_track text, it stays.
                            setTrackTitle( "" );
                        }
                        break;

                    case Playing:
                        isSeekingEnabled();
                        isTimeDisplayed();
                        // updatePlaybackUi restarts the one-second progress chain, which ended on
                        // the last pause or stop.
                        updatePlaybackUi();

                        updatePlayPauseButtons( true ); // Playing...
                        if ( blinker != null && timeCurrentView != null ) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // The progress chain stops on its next tick since the service no longer
                        // reports playing, and the blinker makes the frozen time flash.
                        updatePlayPauseButtons( false );
                        if ( blinker != null )
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so they can reflect the new playback
                // state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if ( a != null )
                    a.notifyDataSetChanged();
            } else if ( "com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals( action ) ) {
                // Update position
                if ( seekBar != null ) {
                    // SEEK_POSITION defaults to 0 when missing, which shows as 0:00.
                    int tmp = intent.getIntExtra( "com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress(tmp);
                    setTimeText(TimeFormatter.format(tmp));
                } else {
                    isTimeDisplayed();
                    int tmp = intent.getIntExtra( "com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0 );
                    setTimeText( TimeFormatter.format(tmp) );
                }
            } else if ( "com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                isNowPlayingTextEnabled();
                String data = intent.getStringExtra( "com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT" );
                // Example: an empty text becomes the no_track string. A real text arriving while
                // the service is stopped is blanked, unless the title currently shows no_track.
                if ( data == null || data.length()==0 ) {
                    data = getString( R.string.no_track );
                } else if ( audioService!=null && audioService.getState()== AudioService.PlaybackState.Stopped ) {
                    if ( statusText != null && !statusText.equals( getString(R.string.no_track) ) ){
                        data = "";
                    }
                }
                setTrackTitle( data );
            } else if ( "com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals( action ) ) {
                // Nothing to do.
            } else if ( "com.mivorio.dev396765.app377067.broadcast.ERROR".equals( action ) ) {
                String error = intent.getStringExtra( "com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE" );

                // Only a non-null error message replaces the title.
                if ( error != null ) {
                    setTrackTitle(error);
                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        if ( v != null ) {
            int vid = v.getId();

            // Play hands this playlist to the service first, so the TRACK_INDEX extra refers to
            // this list; without a playlist the index sent is 0.
            if ( vid == R.id.play ) {
                if ( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;

                    Intent start_intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    start_intent.putExtra( "com.mivorio.dev396765.app377067.extra.TRACK_INDEX", index );
                    start_intent.putExtra( "com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3 );
                    startService( start_intent );
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio68785");
                }
            } else if ( vid == R.id.pause ) {
                if ( audioService != null ) {
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
            } else if ( vid == R.id.stop ) {
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
            } else if ( vid == R.id.prev ) {
                // isThisPlaylistActive implies audioService is non-null here. When this list is
                // not the service's, previous only moves the local cursor and redraws, without
                // starting playback.
                if ( isThisPlaylistActive() ) {
                    startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
                } else {
                    if ( playlist != null ) {
                        playlist.previous();

                        // Redraw the list.
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if ( a!= null )
                            a.notifyDataSetChanged();
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            } else if ( vid == R.id.next ) {
                // Same rule as previous: when this list is not active, the local cursor moves
                // forward with reason MANUAL.
                if ( isThisPlaylistActive() ) {
                    startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                } else {
                    if ( playlist != null ) {
                        playlist.next( Playlist.AdvanceReason.MANUAL );

                        // Redraw the list.
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if ( a!= null )
                            a.notifyDataSetChanged();
                    } else {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                    }
                }
            } else if ( vid == R.id.indicator_shuffle ) {
                // Toggle between sequential and shuffle.
                if ( getShuffleMode()==Playlist.ShuffleMode.SEQUENTIAL ) {
                    // Any mode other than SEQUENTIAL turns back to SEQUENTIAL.
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                } else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            } else if ( vid == R.id.indicator_repeat ) {    // Rotate states in Round Robin fashion
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch ( getRepeatMode() )   {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
                        break;

                    default:
                        break;
                }
            }
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onItemClick( int position ) {
        // RecyclerView reports -1 for a row with no adapter position; such clicks are ignored.
        if ( position < 0 )
            return;

        playTrack( position );
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent( "Radio", "Play", "Radio68785" );
    }

    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
        // The group id picks the action and the item id carries the row position, which
        // onContextItemSelected reads back. Invalid positions get no menu entries.
        if ( playlist != null ) {
            if (playlist.isValidIndex( position ) ) {
                AudioItem item = playlist.getItem( position );
                if ( item != null ) {
                    menu.setHeaderTitle( item.title );
                    menu.add(/*groupId=*/ 6, /*itemId=*/position, /*order=*/0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle( R.string.audio_context_menu_title );
                }

                // The ringtone entry also needs telephony; hasTelephony counts a missing
                // TelephonyManager as present.
                if ( ringtoneAllowed && hasTelephony() )
                    menu.add( /*groupId=*/1, /*itemId=*/ position, /*order=*/0, R.string.audio_context_menu_ringtone );

                if ( notificationAllowed )
                    menu.add( /*groupId=*/ 2, /*itemId=*/position, /*order=*/0, R.string.audio_context_menu_notification_sound );

                if ( alarmAllowed )
                    menu.add( /*groupId=*/ 3, /*itemId=*/position, /*order=*/0, R.string.audio_context_menu_alarm_sound );

                if ( shareAllowed )
                    menu.add( /*groupId=*/ 4, /*itemId=*/position, /*order=*/0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        // The item id holds the row position set when the menu was built; -1 is passed to the
        // superclass.
        int pos = item.getItemId();

        if ( pos != -1 ) {
            int which = item.getGroupId();
            switch ( which ) {
                case 1: {
                    // Groups 1 to 3 need WRITE_SETTINGS. Without it,
                    // requestWriteSettingsPermission stores the group and position and sends the
                    // user to the system settings screen, and onActivityResult resumes from there.
                    if ( ringtoneAllowed ) {
                        if ( canWriteSettings() )
                            setSoundWithPermission(1, pos);
                        else
                            requestWriteSettingsPermission( 1, pos );
                    }
                }
                break;

                case 2: {
                    if ( notificationAllowed ) {
                        if ( canWriteSettings() )
                            setSoundWithPermission(2, pos);
                        else
                            requestWriteSettingsPermission( 2, pos );
                    }
                }
                break;

                case 3: {
                    if ( alarmAllowed ) {
                        if ( canWriteSettings() )
                            setSoundWithPermission(3, pos);
                        else
                            requestWriteSettingsPermission( 3, pos );
                    }
                }
                break;

                case 4: {
                    if ( shareAllowed ) {
                        Intent sendIntent = null;

                        if ( playlist != null ) {
                            AudioItem item2 = playlist.getItem(pos);
                            if ( item2 != null ) {
                                String prompt = buildNowPlayingText( item2 );
                                // A prompt equal to listening_to with empty text means the item
                                // had neither title nor URI, so the station name is used instead.
                                // Example: an item with no title and an empty uri shares the
                                // station name.
                                if ( prompt.equals( getString(R.string.listening_to, "") ) ) {
                                    prompt = getString(R.string.listening_to, StationNames.getName(this, stationId));
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, prompt);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if ( sendIntent != null )
                            startActivity(sendIntent);
                    }
                }
                break;

                case 6: {
                    if ( playlist != null ) {
                        AudioItem track = playlist.getItem(pos);
                        if ( track != null ) {
                            contextItem = track;
                            showDialog( /*DIALOG_GET_TRACK_INFO*/3 );
                        }
                    }
                }
                break;

                // Download and play: the play intent is wrapped in a PendingIntent that goes to
                // the cache service with the download. Each PendingIntent gets a new request code
                // from RequestCodes.next(), because intents that differ only in extras would
                // otherwise match an earlier PendingIntent, which flag 0 would reuse.
                case 11: {  // Download and Play
                    if ( playlist != null ) {
                        AudioItem track = playlist.getItem(pos);
                        if ( track != null && track.isDownloadable() && !track.type.isLiveStream() ) {
                            //  Pass track over info via an audio service intent.
                            int requestCode = RequestCodes.next();
                            Playlist currPlaylist = playlist;
                            String title = track.title;
                            Intent audio_intent = new Intent( "com.mivorio.dev396765.app377067.audio.action.PLAY", null, this, AudioService.class );
                            audio_intent.putExtra( "com.mivorio.dev396765.app377067.extra.TRACK_INDEX", pos );
                            audio_intent.putExtra( "com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3 );
                            if (currPlaylist != null)
                                audio_intent.putExtra( "com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", currPlaylist.id );
                            audio_intent.putExtra( "com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", Radio68785_PlaylistManager.getActionPrefix() );
                            if ( title != null && !title.isEmpty() )
                                audio_intent.putExtra( "com.mivorio.dev396765.app377067.extra.TITLE", title );        // Optional title for notification.

                            Intent playlist_intent = Radio68785_PlaylistManager.createLoadIntent( this, "Radio68785_playlist.json" );
                            audio_intent.putExtra( "com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, RequestCodes.next(), playlist_intent, 0 ) );// Intent to reload active playlist.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audio_intent, 0);
                            if ( pendingIntent != null ) {
                                // With a bound cache service the download is requested directly;
                                // otherwise a DOWNLOAD intent carrying the same URI, autoplay flag
                                // and PendingIntent goes to AudioCacheService.
                                if ( audioCacheService != null )
                                    audioCacheService.download( track.uri, false, true, pendingIntent );
                                else {
                                    Intent intent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService( intent );
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent( "Radio", "Play", "Radio68785" );
                            } else {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            }
                        }
                    }
                }
                break;

                // Download only: same two routes as above, with AUTOPLAY false and no play intent.
                case 12: {  // Download Only
                    if ( playlist != null ) {
                        AudioItem track = playlist.getItem(pos);
                        if ( track != null && track.isDownloadable() && !track.type.isLiveStream() ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.startDownload(track.uri);
                            } else {
                                Intent intent = new Intent( "com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false );
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    if ( playlist != null && audioCacheService != null ) {
                        AudioItem track = playlist.getItem(pos);
                        if ( track != null ) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                }
                break;

                // Both groups play the row through playTrack.
                case 14:
                case 15: {
                    playTrack( pos );
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent( "Radio", "Play", "Radio68785" );
                }
                break;

                // Pause and stop act only when the row is the current track of the service's
                // playlist; auto resume is turned off first.
                case 16: {  // Pause
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent pause_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause_intent);
                        }
                    }
                }
                break;

                case 17: {  // Stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent stop_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop_intent);
                        }
                    }
                }
                break;

                // Resets the row's saved progress to 0. If the row is the current track of the
                // active list, playback is stopped first. The list is redrawn only when something
                // changed.
                case 18: {
                    boolean result = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getUri(pos), 0);

                            result = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(pos), 0);
                            result = true;
                        }

                        if (result) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if ( a != null )
                                a.notifyDataSetChanged();
                        }
                    }
                }
                break;

                case 19: {  // Delete
                    if ( playlist != null ) {
                        AudioItem track = playlist.getItem(pos);
                        if ( track != null ) {
                            if ( audioCacheService != null ) {
                                audioCacheService.delete(track.uri);
                            } else {
                                Intent intent = new Intent( "com.mivorio.dev396765.app377067.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                // Other groups go to the superclass, and handled groups return true.
                default:
                    return super.onContextItemSelected( item );
            }
            return true;
        }

        return super.onContextItemSelected( item );
    }


    private void savePlaylist() {
        // Save playlist
        Intent save_intent = new Intent("com.mivorio.dev396765.app377067.Radio68785.PlaylistManager.action.SAVE", null, this, Radio68785_PlaylistManager.class);
        // The intent carries only the file name; the playlist itself is set on
        // Radio68785_PlaylistManager before the SAVE intent is started.
        save_intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68785_playlist.json");
        Radio68785_PlaylistManager.setCurrentPlaylist(playlist);
        startService( save_intent );
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Obtained first, since onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle(R.string.Radio68785_activity_title);

        // Inflate audio player control block.
        ViewStub vsMusic = (ViewStub) findViewById( R.id.music_controls );
        // The control block is inflated into the stub, and the stub is hidden if inflation returns
        // null. NO_ID as inflated id lets the inflated root keep the id from its own layout.
        if ( vsMusic != null ) {
            vsMusic.setLayoutResource(R.layout.radio_controls);
            vsMusic.setInflatedId(View.NO_ID);
            View found = vsMusic.inflate();
            if ( found == null ) {
                vsMusic.setVisibility( View.GONE );
            }
        }

        // Buttons are looked up only if not already set, and each click goes to onClick.
        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if (playButton != null)
            playButton.setOnClickListener( this );

        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if (pauseButton != null)
            pauseButton.setOnClickListener( this );

        if ( stopButton == null )
            stopButton = (ImageButton) findViewById( R.id.stop );
        if (stopButton != null )
            stopButton.setOnClickListener( this );

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView)findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // Load station ID.
        if ( stationId == -1 )
            stationId = StationNames.getDefaultIndex( this );

        // Becomes true when an info lookup was in progress before recreation; it then forces a
        // fresh playlist load.
        boolean showPlaylist = false;

        // Restore state from instance.
        if ( savedInstanceState != null ) {
            // Restores the track info dialog texts, the status line and the refresh and expandable
            // flags, so a rotation shows the same state.
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );

            // Restore track info view
            lastInvalidPage = savedInstanceState.getString("LastBad7Html");
            contextItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showPlaylist = contextItem != null ? true : false;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
                setTrackTitle( statusText );

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //  Is this an auto play intent?
        Intent intent = getIntent();
        // Auto play is read only on a fresh launch, so a recreated activity does not replay the
        // launch request.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        // Cleared at each creation.
        autoPlayFirst = false;

        // Load playlist from assets or external source.
        if ( Radio68785_PlaylistManager.isLoading( this ) == false ) {
            // With the manager not busy, expandable lists go through loadPlaylist and the others
            // are built here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio68785_track_types,
                    R.array.Radio68785_track_files);

            if ( playlistExpandable ) {
                needRefreshAction = true;
                // Max age 0 when a track info dialog or lookup was active, else 86400000 ms, that
                // is 24 hours; the manager receives it as MAX_AGE_MILLISECS.
                loadPlaylist( showingTrackInfo || showPlaylist ? 0L : 86400000L );
            } else {
                // Non-expandable list: built at once with AUTOMATIC expand mode, the current
                // shuffle mode and repeat OFF, then shown.
                Playlist.PlaylistBuilder tmp = new Playlist.PlaylistBuilder(this);
                tmp.path = "Radio68785/radio_playlist_5";
                tmp = tmp.fromResources(this, R.array.Radio68785_track_files,
                        R.array.Radio68785_track_titles,
                        R.array.Radio68785_track_descriptions,
                        R.array.Radio68785_track_types );
                tmp.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tmp.shuffleMode = getShuffleMode();
                tmp.repeatMode = Playlist.RepeatMode.OFF;
                tmp.ownerClassName = getClass().getName();
                playlist = tmp.build();
                refreshList();
            }
        } else {
            // A load is already running. On a fresh launch the expandable flag is computed here;
            // after recreation it came from the saved state. The PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcast delivers the list later.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio68785_track_types,
                        R.array.Radio68785_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner if an expansion is running; startRefreshAnimation defers it until
            // the menu exists.
            if (Radio68785_PlaylistManager.isExpanding( this ) == true)
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        //  Save display rotation.
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( d != null ) {
            displayRotation = d.getRotation();
        }

        // -1 takes the text color from the toolbar theme until a swatch arrives.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;
        switch ( id ) {
            // Dialog 2 shows track info; showingTrackInfo is cleared when it is closed with OK or
            // cancelled.
            case 2:
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                dialog = new AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title ).setView( trackInfoView )
                        .setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface di, int which ) {
                        showingTrackInfo = false;
                    }
                } ).setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface di ) {
                        showingTrackInfo = false;
                    }
                } ).create();
                break;

            // Dialog 3 is the spinner shown while info is fetched; the lookup itself starts in
            // onPrepareDialog.
            case 3: {
                ProgressDialog progress = new ProgressDialog( this );
                dialog = progress;
                progress.setMessage( getString( R.string.getting_track_info ) );
                progress.setIndeterminate( true );
                progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface di ) {
                        // Cancelling cancels the lookup and removes the dialog, so the next
                        // showDialog(3) builds a new one.
                        if ( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            contextItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                break;
            }

            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        if ( id == 2 ) {
            // Each section (artist, album, year, stream, description) shows its heading, divider
            // and text only when its text is non-empty; otherwise all three are GONE.
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView title = (TextView) trackInfoView.findViewById( R.id.title_text );
                if ( title != null ) {
                    title.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString( R.string.track_has_no_title ) );
                }

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.VISIBLE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.VISIBLE );
                    if ( artistText != null ) {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( artistHeading != null )
                        artistHeading.setVisibility( View.GONE );
                    if ( artistLine != null )
                        artistLine.setVisibility( View.GONE );
                    if ( artistText != null )
                        artistText.setVisibility( View.GONE );
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.VISIBLE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.VISIBLE );
                    if ( albumText != null ) {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( albumHeading != null )
                        albumHeading.setVisibility( View.GONE );
                    if ( albumLine != null )
                        albumLine.setVisibility( View.GONE );
                    if ( albumText != null )
                        albumText.setVisibility( View.GONE );
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.VISIBLE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.VISIBLE );
                    if ( yearText != null ) {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( yearHeading != null )
                        yearHeading.setVisibility( View.GONE );
                    if ( yearLine != null )
                        yearLine.setVisibility( View.GONE );
                    if ( yearText != null )
                        yearText.setVisibility( View.GONE );
                }

                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.VISIBLE );
                    if ( shoutcastText != null ) {
                        shoutcastText.setText( trackInfoShoutcast );
                        shoutcastText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility( View.GONE );
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility( View.GONE );
                    if ( shoutcastText != null )
                        shoutcastText.setVisibility( View.GONE );
                }

                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.VISIBLE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.VISIBLE );
                    if ( descriptionText != null ) {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if ( scrollView != null ) {
                            // Posted so the scroll happens after the dialog is laid out.
                            scrollView.post( new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                        return;
                    }
                } else {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility( View.GONE );
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility( View.GONE );
                    if ( descriptionText != null )
                        descriptionText.setVisibility( View.GONE );
                }
                return;
            }
        } else if ( id == 3 ) {
            // Preparing dialog 3 starts the lookup. Live streams go to a remote info task unless
            // the URL equals lastInvalidPage, assets are read through a file descriptor, and other
            // URIs go to an HTML info task.
            final AudioItem track = contextItem;
            if ( track != null ) {
                if ( track.type.isLiveStream() ) {
                    if ( isNewInvalidPage( track.uri ) ) {
                        contextItem = track;
                        RemoteTrackInfoTask.Callback listener = new Radio68785_TrackInfoDownloadListener( this, track );
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask( listener );
                        trackInfoTask = task;
                        task.execute( new String[]{ track.uri } );
                        return;
                    }
                    // Last invalid URL: shows the dialog with empty stream info instead of
                    // fetching again.
                    showTrackInfo( track, StreamInfo.empty() );
                    return;
                }
                contextItem = track;
                MetadataListener listener = new Radio68785_TrackInfoMetadataListener( this, track );
                if ( track.isAsset() ) {
                    AssetInfoTask task = new AssetInfoTask( listener );
                    trackInfoTask = task;
                    try {
                        String url = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus the URI. Example: folder "f"
                        // and uri "t.mp3" open "f/t.mp3"; a null or empty folder opens "t.mp3".
                        String path = folder != null && !"".equals( folder ) ? folder + "/" + url : url;
                        task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
                        return;
                    } catch ( IOException e ) {
                        // A missing asset clears the lookup state and reports the error through a
                        // runnable posted to the handler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        contextItem = null;
                        if ( handler != null ) {
                            handler.post( new Radio68785_TrackInfoErrorRunnable( this, track ) );
                        }
                        return;
                    }
                }
                HtmlInfoTask task = new HtmlInfoTask( listener );
                trackInfoTask = task;
                task.execute( new String[]{ track.uri } );
                return;
            }
            // With no contextItem, an error runnable is posted and the failure is logged.
            if ( handler != null ) {
                handler.post( new Radio68785_UnableToGetInfoRunnable( this ) );
            }
            Analytics.logDetail( "Radio", "Show Track Info", "Error (AudioItem null)" );
        }
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        // A pending lookup item is saved so the recreated activity can restart it.
        if ( contextItem != null )
            outState.putParcelable("GettingTrackInfo", contextItem );

        outState.putString("LastBad7Html", lastInvalidPage );
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo );

        // The scroll position is saved only while the dialog shows; otherwise the key is absent
        // and onCreate restores 0.
        if ( showingTrackInfo==true && trackInfoView != null ) {
            //  Save position of scroll view
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle );
        outState.putString("TrackInfoAlbum", trackInfoAlbum );
        outState.putString("TrackInfoArtist", trackInfoArtist );
        outState.putString("TrackInfoYear", trackInfoYear );
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString("TrackInfoDescription", trackInfoDescription );

        // Keeps a spinner request that could not start because the menu was missing.
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );

        // Binds once per start. BIND_AUTO_CREATE creates the service if needed, and
        // onServiceConnected then syncs the UI and playlist.
        if ( serviceBound==false && bindRequested==false ) {
            bindRequested = true;

            Intent service = new Intent( "com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class );
            service.putExtra( "com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3 );
            bindService( service, audioConnection, Context.BIND_AUTO_CREATE );
        }

        //
        //  Register to receive messages from audio service.
        //
        if ( audioReceiver == null ) {
            // Local broadcasts from the audio service; registered once per start and removed in
            // onStop.
            IntentFilter filter = new IntentFilter( "com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev396765.app377067.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
                broadcastManager.registerReceiver( audioReceiver, filter );
        }

        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev396765.app377067.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                broadcastManager.registerReceiver( ringtoneReceiver, filter );
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev396765.app377067.Radio68785.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev396765.app377067.Radio68785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev396765.app377067.Radio68785.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev396765.app377067.Radio68785.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev396765.app377067.Radio68785.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
                broadcastManager.registerReceiver( playlistReceiver, filter );
        }

        // Refreshes the UI from an already connected service; it does nothing until this list is
        // the service's active one.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving.
        if ( playlistExpandable == false || Radio68785_PlaylistManager.isSaving( this ) )
            ;   //  No action
        else
            savePlaylist();

        if ( syncTask != null ) {
            syncTask.cancel( true );
            syncTask = null;
        }

        // Unbinding when only bindRequested is set also drops a connection that is still pending.
        if ( serviceBound==true || bindRequested==true ) {
            unbindService( audioConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioReceiver!= null ) {  // Unregister receivers.
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if ( ringtoneReceiver!= null ) {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver!=null ) {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // The progress chain and blinker restart from onStart and the service reconnect.
        if ( blinker != null )
            blinker.stop();
        if ( timeCurrentView != null ) {
            timeCurrentView.removeCallbacks( progressUpdater );
            timeCurrentView.setVisibility( View.VISIBLE );
        }
        if ( seekBar != null )
            seekBar.removeCallbacks( progressUpdater );

        // Forces fresh lookups after a restart; a null trackTitleView also lets updatePlaybackUi
        // rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Clears refreshPending, so a spinner request does not carry into the next start.
        stopRefreshAnimation();
    }

    @Override   /* Inherited from MivorioActivity */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override  /* Inherited from MivorioActivity */
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68785_activity_title);
    }

    @Override  /* Inherited from MivorioActivity */
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override  /* Inherited from MivorioActivity */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    @Override   /* Inherited from MivorioActivity */
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }


    @Override  /* Inherited from MivorioActivity */
    protected boolean isParentReachable() {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override  /* Inherited from MivorioActivity */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.radio_list_options_menu, menu );
        // With sharing enabled, the share item is pinned to the toolbar with a share icon;
        // otherwise it is removed.
        if ( shareActionEnabled ) {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        // refreshMenuItem is kept only when the refresh action is wanted, and a spinner requested
        // before this point starts now.
        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( refreshPending )
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( menuInflater, menu, true );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled;
        switch ( item.getItemId() ) {
            case R.id.goto_current_track:
                // No jump to the current track happens here; the item only shows a message.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expansion replaces the list, and
                // refreshList restores it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent( "Radio", "Refresh", "Radio68785" );
                Analytics.logDetail( "Radio", "Refresh", null );
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String prompt = "";
                // Share text comes from the service's now-playing text plus the URI of a remote
                // current item; otherwise from the playlist's current item; otherwise from the
                // station name. Example: nothing playing and no current index gives listening_to
                // with the station name.
                if ( audioService != null && audioService.hasCurrentTrack() ) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ( nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals( getString( R.string.no_track ) ) ) {
                        prompt = getString( R.string.listening_to, nowPlaying );
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ( current != null && current.isRemote() ) {
                        if ( prompt.length() > 0 )
                            prompt = prompt + " ";
                        prompt = prompt + current.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    prompt = buildNowPlayingText( playlist.getCurrentItem() );
                }
                String text = prompt.length() == 0 || prompt.equals( getString( R.string.listening_to, "" ) )
                        ? getString( R.string.listening_to, StationNames.getName( this, stationId ) ) : prompt;
                Intent sendIntent = new Intent( Intent.ACTION_SEND );
                sendIntent.setType( "text/plain" );
                sendIntent.putExtra( Intent.EXTRA_TEXT, text );
                startActivity( sendIntent );
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                // Shuffle items report false so the superclass also sees the selection.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;

            case R.id.stop:
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected( item );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // 50 is the code used when opening the WRITE_SETTINGS screen. If the user granted it, the
        // pending sound request continues and may still ask for storage permission; otherwise the
        // pending request is dropped.
        if ( requestCode == 50 ) {
            if ( canWriteSettings() ) {
                if ( permissionRequestCode != -1 && pendingItemIndex != -1 )
                    setSoundWithPermission( permissionRequestCode, pendingItemIndex );
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // Request codes are the context-menu groups. Group 3, the alarm, maps to sound type 4 as
        // in getSoundTypeName, and a grant result of 0 is PERMISSION_GRANTED.
        switch ( requestCode ) {
            case 1:
                if ( grantResults.length > 0 && grantResults[0] == 0 )
                    setSound( pendingItemIndex, 1 );
                break;

            case 2:
                if ( grantResults.length > 0 && grantResults[0] == 0 )
                    setSound( pendingItemIndex, 2 );
                break;

            case 3:
                if ( grantResults.length > 0 && grantResults[0] == 0 )
                    setSound( pendingItemIndex, 4 );
                break;

            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        // The pending request is dropped whatever the result.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Expandable lists are refreshed on return: an EXPANDED status runs the expansion again,
        // and SAVED reloads the file with a 24-hour max age.
        if ( playlistExpandable ) {
            AdManager.reset();
            PlaylistStatus status = Radio68785_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED )
                loadPlaylist( 86400000L );
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }


    private static String getEventName() {
        return  "Radio".toLowerCase() + "_event";
    }

    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    private static boolean isTimeDisplayed() {
        return true;
    }

    private static boolean isAutoStartEnabled() {
        // Fixed at false, so every setAutoResume call in this class passes false.
        return false;
    }

    private static boolean isSeekingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Priority: this screen's playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode r = null;
        if ( r == null ) {
            if ( this.playlist != null) {
                r = playlist.shuffleMode;
            } else if ( this.audioService != null ){
                r = this.audioService.getShuffleMode();
            } else {
                r = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return r;
    }

    private void setShuffleMode( Playlist.ShuffleMode mode, String msg ) {
        // The mode goes to both the local playlist and the service's playlist, which may be the
        // same object, and is stored under PLAYLIST_MODE with a synchronous commit.
        if ( this.playlist != null)
            playlist.shuffleMode = mode;

        Playlist currPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( currPlaylist != null ) {
            currPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ( msg != null && msg.length() > 0 ) {
            showToast(msg);
        }
    }


    private void setRepeatMode( Playlist.RepeatMode mode, String msg ) {
        // The repeat mode goes through the service setter and to the local list, and is stored
        // under REPEAT_MODE.
        if ( audioService != null )
            audioService.setRepeatMode(mode);

        if ( this.playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAppPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ( msg != null && msg.length() > 0 ) {
            showToast(msg);
        }
    }

    private void showToast( String msg ) {
        if ( msg != null && msg.length() > 0 ) {
            // Created once with empty text and then reused.
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if ( toast != null ) {
                toast.setText( msg );
                toast.show();
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        // Named preferences file, shared by any component that opens the same name.
        SharedPreferences r = getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", Context.MODE_PRIVATE);
        return r;
    }

    private void restoreListPosition() {
        // Per-activity preferences from getPreferences; index 0 when nothing was saved.
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if ( state!= null ) {
            int firstPos = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPos);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list; position 0 is saved then.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", index);
                    if ( playlist != null ) {
                        // Player state and current index are written too; restoreListPosition
                        // reads back listIndex.
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isThisPlaylistActive() {
        // True only with a service whose playlist isSameAs this one; many UI updates are skipped
        // otherwise.
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime WRITE_SETTINGS check, so it counts as granted.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite( this ) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        // A null TelephonyManager counts as telephony present; PHONE_TYPE_NONE means there is no
        // phone radio.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Compares with the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals( Environment.getExternalStorageState() );
    }

    private boolean isNewInvalidPage( String url ) {
        // A null URL is never new; any other URL is new unless it equals lastInvalidPage.
        return url != null && !url.equals( lastInvalidPage );
    }

    // Drops the finished lookup and its item, so a saved state does not restart it.
    void resetTrackInfo() {
        trackInfoTask = null;
        contextItem = null;
    }

    // A new info dialog starts scrolled to the top.
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    private boolean cachedFileExists( String fileName ) {
        // False without a cache service or with a null or empty name; otherwise it checks for the
        // file in the cache directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File( audioCacheService.getCacheDirectory(), fileName ).exists();
    }

    /**
     * Builds the share text. A title gets details in parentheses, artist first, then album, then
     * year, separated by commas. Example: title T, artist A and year Y give "T (A, Y)"; title T
     * with only album B gives "T (B)"; no title gives the URI alone. The result is wrapped in
     * listening_to.
     */
    private String buildNowPlayingText( AudioItem item ) {
        String text = "";
        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasArtist || hasAlbum || hasYear ) {
                    String details = title + " (";
                    if ( hasArtist ) {
                        details = details + artist;
                        if ( hasAlbum )
                            details = details + ", " + album;
                        if ( hasYear )
                            details = details + ", " + year;
                    } else if ( !hasAlbum ) {
                        if ( hasYear )
                            details = details + year;
                    } else {
                        details = details + album;
                        if ( hasYear )
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                // Example: a remote item with title T and uri U gives "T U".
                text = item.isRemote() ? ( title.length() > 0 ? title + " " : title ) + item.uri : title;
            } else {
                String url = item.uri;
                if ( url != null && url.length() > 0 )
                    text = item.uri;
            }
        }
        return getString( R.string.listening_to, text );
    }

    private void showPermissionDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
        // Both buttons share the listener, which switches on the button id.
        new AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( R.string.ok, listener ).setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
    }

    private void setSoundWithPermission( int requestCode, int position ) {
        // The request is stored before any prompt, since the grant arrives later in
        // onRequestPermissionsResult.
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = position;
        // Storage permission check, where 0 is PERMISSION_GRANTED.
        if ( ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != 0 ) {
            // When Android asks for a rationale, a dialog explains first. OK requests the
            // permission with the stored code; cancel or dismiss drops the request.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) ) {
                showPermissionDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface di, int which ) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Radio68785.this,
                                        new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode );
                                return;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface di ) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                } );
                return;
            }
            // The request code is the menu group, so onRequestPermissionsResult knows which sound
            // to set.
            ActivityCompat.requestPermissions( this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode );
            return;
        }
        // With the permission held, group 1 sets a ringtone (type 1), group 2 a notification sound
        // (type 2) and group 3 an alarm sound (type 4).
        switch ( requestCode ) {
            case 1:
                setSound( position, 1 );
                break;
            case 2:
                setSound( position, 2 );
                break;
            case 3:
                setSound( position, 4 );
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    private void requestWriteSettingsPermission( int requestCode, int position ) {
        this.permissionRequestCode = requestCode;
        this.pendingItemIndex = position;
        showPermissionDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick( DialogInterface di, int which ) {
                switch ( which ) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system WRITE_SETTINGS screen for this package; the result
                        // returns to onActivityResult with code 50.
                        Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                        intent.setData( Uri.parse( "package:com.mivorio.dev396765.app377067" ) );
                        startActivityForResult( intent, 50 );
                        return;
                    }
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel( DialogInterface di ) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        } );
    }

    private void setSound( int position, int type ) {
        // Checks in order: external storage mounted, playlist present, valid item, not a live
        // stream, and telephony for ringtones. Each failed check shows a toast and returns; an
        // item that passes goes to SetRingtoneService with its folder and type.
        if ( isExternalStorageMounted() ) {
            if ( playlist != null ) {
                AudioItem item = playlist.isValidIndex( position ) ? playlist.getItem( position ) : null;
                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
                        return;
                    }
                    if ( !hasTelephony() && type == 1 ) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }
                    Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item );
                    intent.putExtra( "com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type );
                    startService( intent );
                    return;
                }
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                return;
            }
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }
        Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
    }

    private String getSoundTypeName( int type ) {
        int resId;
        // Only 1, 2 and 4 are sound types; any other value throws IllegalArgumentException, so
        // callers pass only these.
        switch ( type ) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return getString( resId );
    }


    //
    //  One time to expand list from assets. Next time we just load list we have.
    //
    private void expandPlaylist() {
        Intent expand_intent = new Intent("com.mivorio.dev396765.app377067.Radio68785.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68785_PlaylistManager.class);
        // Gives the manager a playlist built from path and modes only (repeat OFF, current shuffle
        // mode), then sends EXPAND with the resource array ids. SAVE_AFTER_EXPANDING asks the
        // manager to write the result to the JSON file that later loads read.
        Playlist.PlaylistBuilder tmp = new Playlist.PlaylistBuilder(this);
        tmp.path = "Radio68785/radio_playlist_5";
        tmp.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tmp.shuffleMode = getShuffleMode();
        tmp.repeatMode = Playlist.RepeatMode.OFF;
        tmp.ownerClassName = this.getClass().getName();
        Radio68785_PlaylistManager.setCurrentPlaylist(tmp.build());
        expand_intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68785_track_files);
        expand_intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68785_track_titles);
        expand_intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68785_track_descriptions);
        expand_intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68785_track_types);
        expand_intent.putExtra( "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68785_playlist.json" );
        expand_intent.putExtra( "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( expand_intent );
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives in
        // PlaylistManagerReceiver.
        startRefreshAnimation();
    }


    private void loadPlaylist( long expirationMS ) {
        // Replies arrive in PlaylistManagerReceiver: PLAYLIST_LOADED installs the list and
        // PLAYLIST_NOT_LOADED starts an expansion. MAX_AGE_MILLISECS carries expirationMS.
        Intent load_intent = new Intent("com.mivorio.dev396765.app377067.Radio68785.PlaylistManager.action.LOAD", null, this, Radio68785_PlaylistManager.class);
        load_intent.putExtra( "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio68785_playlist.json" );
        load_intent.putExtra( "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMS);
        startService( load_intent );
    }


    //  Got track info?
    void showTrackInfo( final AudioItem item, final StreamInfo streamInfo ) {

        // The lookup state is cleared at once, and the dialog work is posted to the handler's
        // thread.
        trackInfoTask = null;
        contextItem = null;
        if ( handler != null ) {
            handler.post( new Runnable() {

                @Override
                public final void run() {
                    removeDialog( 3 );  // Dismiss spinner.
                    setTrackInfo( item, streamInfo );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 ); // DIALOG_TRACK_INFO_ID
                    // The log label depends on whether the URL equals lastInvalidPage at display
                    // time.
                    Analytics.logDetail( "Radio", "Show Track Info", isNewInvalidPage(item.uri) ? "Valid 7.html" : "Invalid 7.html" );
                }

            });
        }
    }

    private void setTrackInfo( AudioItem item, StreamInfo streamInfo ) {
        // StreamInfo.empty() is compared by reference. For real stream info the song title is
        // appended to the item title, and the stream section lists status, listeners and bitrate.
        if ( streamInfo != null && streamInfo != StreamInfo.empty() ) {
            StringBuffer buf = new StringBuffer();
            String newLine = System.getProperty( "line.separator" );

            // Example: item title "Radio" and song title "Song" give "Radio", a blank line, then
            // "Song".
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + newLine + newLine + streamInfo.getSongTitle() : item.title;
            // A non-zero status reads as online.
            buf.append( getString( streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) );
            buf.append( newLine );
            buf.append( getString( R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners ) );
            buf.append( newLine );
            buf.append( getString( R.string.metadata_peak_listeners, streamInfo.peakListeners ) );
            buf.append( newLine );
            buf.append( getString( R.string.metadata_max_listeners, streamInfo.maxListeners ) );
            buf.append( newLine );
            buf.append( getString( R.string.metadata_bitrate, streamInfo.bitrate ) );
            trackInfoShoutcast = buf.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are set empty, so those sections are hidden; the description
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    //  Make sure the service plays the given playlist at the right track.
    private void syncServicePlaylist( Playlist newPlaylist ) {
        // Gives the service the new list while keeping playback on the same track. If the
        // service's list neither matches the playlist field nor isSameAs newPlaylist, it returns
        // without touching the service.
        if ( audioService != null && newPlaylist != null ) {
            Playlist tmp2 = audioService.getPlaylist();
            if ( tmp2 != null ) {
                Playlist.ensureInitialized();
                // The service list is compared with the playlist field, not with newPlaylist. The
                // receivers assign the new list to that field first.
                if ( !tmp2.matches( playlist ) ) {
                    if ( !tmp2.isSameAs( newPlaylist ) )
                        return;
                }

                // The service's index is kept when the item there is the service's current item.
                // Otherwise the current item is searched in the new list by item and then by URI.
                // Example: the service plays a track at index 4 and the new list has it at 6, so
                // indexOf gives 6.
                int pos = tmp2.getCurrentIndex();
                if ( pos==-1 || !AudioItem.areSame( tmp2.getItem(pos), audioService.getCurrentItem() ) ) {
                    // Active track not the same or missing.
                    AudioItem curr = audioService.getCurrentItem();
                    if ( curr != null ) {
                        pos = newPlaylist.indexOf( curr );
                        if ( pos==-1 ) {
                            pos = newPlaylist.indexOfUri( curr.uri );
                        }
                    } else {
                        pos = -1;
                    }
                }

                // An index of -1 or one out of range leaves the new list's current index
                // unchanged.
                if ( newPlaylist.isValidIndex(pos) )
                    newPlaylist.setCurrentIndex(pos);

                // Copied so the list's playerState agrees with the service even when the current
                // index was not changed.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    protected void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter, with this activity passed as its listeners; later
        // calls swap the playlist into it.
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_radio68785 ) );
        } else {
            AudioListAdapter a = (AudioListAdapter)recyclerView.getAdapter();
            if ( a != null )
                a.setPlaylist( playlist );
        }

        // Scrolls to the position saved in onPause or before a refresh.
        restoreListPosition();

        // Start auto play if the service is not already busy with this playlist.
        if ( playlist != null && audioService != null ) {
            // Auto play starts only when the service is stopped, or paused on another list.
            // Example: the service is paused on this same list, so nothing starts and the pending
            // index is still cleared.
            if ( autoPlayIndex >= 0 ) {
                boolean foundActive = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped() || ( audioService.isPaused() && foundActive==false ) ) {
                    playTrack( autoPlayIndex );
                }
                autoPlayIndex = -1;
            } else {
                if ( autoPlayFirst == true ) {
                    boolean foundActive = playlist.isSameAs( audioService.getPlaylist() );

                    if ( audioService.isStopped() || ( audioService.isPaused() && foundActive==false ) ) {
                        playTrack( 0 );
                    }
                }
            }
            // Cleared once a service and playlist exist, whether or not anything played.
            autoPlayFirst = false;
        }
    }


    //
    //   Procedure to start spinner animation.
    //
    private void startRefreshAnimation() {
        // Without the menu item yet, the request is remembered and onCreateOptionsMenu starts it.
        if ( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView( refreshMenuItem );
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        refreshPending = false;
        if ( refreshMenuItem != null ) {
            MenuItemCompat.collapseActionView( refreshMenuItem );
        }
    }

    private void updatePlaybackUi() {
        // Acts only when this list is the service's; otherwise the controls are left as they are.
        if ( (audioService!=null && isThisPlaylistActive() ) ) {
            if ( audioService.hasCurrentTrack() ) {
                // The title is rewritten only when trackTitleView was cleared, as onStop and
                // playTrack do.
                if ( trackTitleView== null )
                    setTrackTitle( audioService.getNowPlayingText() );

                int duration = audioService.getPosition();
                setTimeText( duration != -1 ? TimeFormatter.format( duration ) : "0:00" );

                // Keep updating time onscreen while playing.
                if ( audioService.isPlaying() == true ) {
                    // Starts the progress chain, which reposts itself while playing.
                    if ( timeCurrentView != null )
                        timeCurrentView.postDelayed ( progressUpdater, 1000);
                }
            } else {
                setTimeText( "0:00" );
            }

            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }


    private void updatePlayPauseButtons( boolean playing ) {
        // The pause button shows only when playing and this list is active; otherwise the play
        // button shows.
        boolean showPause = playing && isThisPlaylistActive();

        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null ) {
            if ( showPause )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }

        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null ) {
            if ( showPause )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    private void playTrack( int position ) {
        if ( playlist != null ) {
            // The index is set before the list goes to the service. The track is read from the
            // adapter, so nothing plays without an adapter or a service.
            playlist.setCurrentIndex( position );
        }

        AudioListAdapter a = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem track = a != null ? a.getItem(position) : null;
        if ( track != null && audioService != null ) {

            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoResume( false );
            Intent auto_play = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            auto_play.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
            // PLAY with TRACK_INDEX starts the track, with auto resume off for this request.
            startService( auto_play );

            // Clearing trackTitleView makes updatePlaybackUi write the new track's title.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind, and onServiceConnected then
            // updates the UI.
            if ( serviceBound==false ) {
                bindRequested = true;
                bindService( auto_play, audioConnection, Context.BIND_AUTO_CREATE );
            } else {
                updatePlaybackUi();
            }
        }
    }


    private void setTrackTitle( String title ) {
        // statusText is kept even when the view is missing, so it can be saved and shown after
        // recreation.
        statusText = title;
        if ( trackTitleView== null ) {
            trackTitleView = (TextView)findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( title );
        }
    }


    private void setTimeText( String text ) {
        if ( timeCurrentView==null )
            timeCurrentView = (TextView)findViewById( R.id.time_current );

        if ( timeCurrentView != null )
            timeCurrentView.setText( text );
    }


    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on each pause and restored by refreshList.
        saveListPosition();

        retainingInstance = false;
    }


    @Override
    public void onDestroy() {
        // Cancels the lookup and clears its item before destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        contextItem = null;

        // Drops the service reference; the binding itself ended in onStop.
        audioService = null;

        super.onDestroy();
    }


    /**
     * Receives the playlist manager's replies. A loaded or expanded list becomes this screen's
     * list and is synced with the service, NOT_LOADED starts an expansion, and an ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            // wasBackward is true when a service exists and has either no list or a list that
            // isSameAs the current one; then the service is given the new list. Example: the
            // service plays another screen's list, so wasBackward is false and syncServicePlaylist
            // also returns early, leaving that playback alone.
            if ( "com.mivorio.dev396765.app377067.Radio68785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Service gets the new playlist unless it is playing another one.
                boolean wasBackward = !( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) );
                // Repeat and shuffle are read from the old list before it is replaced, so the
                // user's modes carry over.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();

                Playlist tmp = Radio68785_PlaylistManager.getCurrentPlaylist();
                if (tmp != null) {
                    playlist = tmp;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    // Update service playlist, sync track position and playback state.
                    syncServicePlaylist( playlist );

                    refreshList();
                    savePlaylist();

                    if ( wasBackward )  {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }

                    isSeekingEnabled();
                    isTimeDisplayed();
                    updatePlaybackUi(); // Playing
                    // A paused service on this list brings the blinker back, as after a reconnect.
                    if (audioService != null && isThisPlaylistActive() && audioService.getState()==AudioService.PlaybackState.Paused) {
                        if ( blinker != null )
                            blinker.start();
                    }
                    isAutoStartEnabled();
                }
            } else if ( "com.mivorio.dev396765.app377067.Radio68785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {   // Then expand it.
                expandPlaylist();
            } else if ( "com.mivorio.dev396765.app377067.Radio68785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Same handling as PLAYLIST_LOADED without the save, since the expansion was
                // requested with SAVE_AFTER_EXPANDING.
                boolean wasBackward = !( audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) );
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode mode = getShuffleMode();

                Playlist tmp = Radio68785_PlaylistManager.getCurrentPlaylist();
                if (tmp != null) {
                    playlist = tmp;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    // Update service playlist, sync track position and playback state.
                    syncServicePlaylist( playlist );

                    refreshList();

                    if ( wasBackward ) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                    isAutoStartEnabled();
                }
                // The spinner stops even when no list came back.
                stopRefreshAnimation();
            } else if ( "com.mivorio.dev396765.app377067.Radio68785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
                // Nothing to do.
            } else if ( "com.mivorio.dev396765.app377067.Radio68785.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                String data = intent.getStringExtra( "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS" );
                if ( data != null ) {
                    // valueOf throws on an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf( data );
                    switch ( status ) {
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
}
