/*
 * Shows a radio station's track list, drives playback through a bound AudioService, and lets the
 * user share tracks, view track information or set a track as a device sound. The playlist is
 * built directly from resource arrays, or, when those arrays need expanding, it is loaded,
 * expanded and saved by the Radio80328_PlaylistManager service, which reports back through local
 * broadcasts. AudioService reports its state, position, now-playing text and errors through other
 * local broadcasts, and these update the transport controls and the list. Receivers and the
 * service binding are set up in onStart and released in onStop. The activity, its broadcast
 * receivers, the service connections and the background tasks all share the activity's fields.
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
 * Activity that acts as click, item-click and context-menu listener for its own transport buttons
 * and list rows. Menu and dialog ids, context-menu group ids and permission request codes are
 * plain integers, so the values used when a menu or dialog is created must match the values
 * checked when it is selected or prepared.
 */
public class Radio80328 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable queries it
     * with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Playlist currently shown in the list. It stays null until it is built in onCreate or
     * delivered by the playlist manager's LOADED or EXPANDED broadcast, and most handlers check
     * for null before using it.
     */
    private Playlist playlist;

    /**
     * When true, the next service connection or adapter refresh starts track 0 and then clears
     * this flag.
     */
    private boolean playFirstPending;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start; -1 means
     * none. It is consumed once, either by the service connection or by refreshAdapter, and reset
     * to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources must be expanded by the playlist manager instead of being read
     * straight into a Playlist. It decides between loading through the service and building
     * locally, and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog (id 2) is meant to be visible. OK and cancel clear it, and
     * it is saved with the instance state so a recreated activity can restore the dialog's scroll
     * position.
     */
    boolean showingTrackInfo;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner when this is set.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Set by playerConnection when the bound service connects, and cleared only in onDestroy.
     */
    private AudioService audioService;
    /**
     * serviceBound means connected; bindRequested means bindService has been called. onStart binds
     * only when both are false, and onStop unbinds when either is true, so a bind that has not yet
     * connected is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; while it is null, cache actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private LoadTask pendingLoader;

    /**
     * Item whose information is being looked up. It is parcelled into the saved state, and its
     * presence on restore makes onCreate request the playlist with a maximum age of zero.
     */
    AudioItem pendingTrack;
    /**
     * Running lookup; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile so that a write on one thread is visible to the others. isNewBadHtml compares a
     * stream URI against this value.
     */
    volatile String lastBadHtml;
    /**
     * The five text fields below feed the sections of the info dialog; a null or empty value hides
     * that section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved while the dialog shows and
     * reset to 0 for each new dialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and restored.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private LocalBroadcastManager broadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Receives the first argument of onToolbarSwatchReady and is painted onto the music controls
     * container.
     */
    private int toolbarSwatchColor;
    /**
     * Station index passed to StationNames.getName when share text needs a fallback; it is filled
     * in onCreate while it is still -1.
     */
    int defaultAccent = -1;
    /**
     * accentColor and tintColor start at the same constant, and applyThemeColors replaces them.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Feature switches for the context menu. Each flag adds its entry in onCreateItemContextMenu
     * and gates the matching branch in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the share action is pinned to the toolbar with its icon; when false, the share
     * item is removed from the menu.
     */
    private boolean shareInMenu = true;

    /**
     * Set when the framework retains a non-configuration instance, and cleared in onPause.
     */
    private boolean configChanging;
    /**
     * Display rotation read in onCreate; -1 until it is read.
     */
    private int displayRotation = -1;

    /**
     * Sound-setting request carried across the permission dialogs and the system settings screen:
     * 1 ringtone, 2 notification, 3 alarm, with the list position in pendingItemIndex. -1 in
     * either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single reused Toast, so a new message replaces the text on screen instead of queueing
     * another toast.
     */
    private Toast toast = null;


    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A position of -1 leaves the controls' background unchanged. The swatch color always goes to
     * applyThemeColors, where -1 means "use the toolbar theme's primary color".
     */
    @Override
    protected void onToolbarSwatchReady(int position, int swatchColor) {
        if (position != -1) {
            toolbarSwatchColor = position;
            LinearLayout changeMe = (LinearLayout) findViewById(R.id.music_controls);
            if (changeMe != null) {
                changeMe.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColors(swatchColor);
    }

    private void applyThemeColors(int swatchColor) {
        // With -1 and a toolbar_theme attribute that resolves to a non-zero resource, the theme's
        // primary color becomes the accent. If the attribute does not resolve, accentColor keeps
        // its previous value, which at first is the field's initial constant.
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = swatchColor;
            }
        }
        else {
            accentColor = swatchColor;
        }
        // tintColor defaults to the accent and is replaced by the theme's secondary color when the
        // theme resolves; the accent is passed as the fallback argument.
        tintColor = accentColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color with the accent. The title and elapsed-time texts take the same
        // color. Each view is optional and skipped when it is not in the layout.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. Its answer arrives later
     * as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast, which PlaylistManagerReceiver
     * handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.action.LOAD", null, this, Radio80328_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80328_playlist.json");
        // A copy older than maxAge milliseconds is not meant to be used; onCreate passes 0 when
        // the user is waiting for fresh data.
        intent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Flags the recreation that follows a configuration change before deferring to the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves enough to rebuild the dialogs, the title text and the menu spinner after recreation.
     * The values are read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a running lookup is saved; its presence on restore forces a fresh playlist load.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset can only be read from the live dialog view, so it is captured only
        // while the dialog shows and the view exists.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Inflates the controls, restores saved state, reads the auto-play request, then either asks
     * the manager for the playlist or builds it locally. Binding to AudioService happens later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // broadcastManager must be set before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio80328_activity_title);

        // The stub is found only the first time; after inflation it is gone from the hierarchy and
        // this step is skipped.
        ViewStub layoutStub = (ViewStub) findViewById(R.id.music_controls);
        if (layoutStub != null) {
            layoutStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout's own root id instead of giving the root the stub's
            // id.
            layoutStub.setInflatedId(View.NO_ID);
            View transportControls = layoutStub.inflate();
            if (transportControls == null) {
                layoutStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up lazily and then cached; clicks go to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because the result is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled once; the value is used only for the share-text fallback.
        if (defaultAccent == -1) {
            defaultAccent = StationNames.getDefaultIndex(this);
        }

        boolean playing = false;

        // Restores what onSaveInstanceState wrote. The dialogs themselves are recreated by the
        // framework and refilled through onPrepareDialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored lookup counts as activity in progress and makes the playlist request
            // below use a maximum age of zero.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                playing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTrackTitle puts the restored text back on the title view and stores it in
            // statusText again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Read only on a fresh start, so rotating the screen does not replay the auto-play
        // request.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }


        playFirstPending = false;

        // When the manager is idle, an expandable playlist is requested from it and a plain one is
        // built right here. When the manager is busy, its broadcast will deliver the list, and on
        // a fresh start only the flags are computed.
        if (!Radio80328_PlaylistManager.isBusyLoading(this)) {
            // Expandability is decided from the track-type and track-file resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio80328_track_types, R.array.Radio80328_track_files);
            if (playlistExpandable) {

                needsRefresh = true;

                // 86,400,000 ms is 24 hours, so a saved copy up to a day old is accepted.
                long maxAge = 86400000L;

                // When a track info dialog is open or a lookup was in flight, any saved copy is
                // refused and a fresh one is needed.
                if (showingTrackInfo || playing) {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            }
            else {
                // The four resource arrays are read together as parallel lists of files, titles,
                // descriptions and types.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio80328/radio_playlist_25";
                builder = builder.fromResources(this, R.array.Radio80328_track_files, R.array.Radio80328_track_titles, R.array.Radio80328_track_descriptions, R.array.Radio80328_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // On a new instance, neither playlist nor audioService is set yet, so getPlayOrder
                // yields SEQUENTIAL here.
                builder.shuffleMode = getPlayOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id. expandPlaylist sets the same id, and
                // the download-then-play action passes it as PLAYLIST_ID.
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        }
        else {
            // The saved state already holds these flags, so they are recomputed only on a fresh
            // start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio80328_track_types, R.array.Radio80328_track_files);
                needsRefresh = playlistExpandable;
            }
            // Shows the spinner for an expansion that is already running; PLAYLIST_EXPANDED or an
            // expansion error stops it.
            if (Radio80328_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }


        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // getDefaultDisplay may return null, in which case displayRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 applies the toolbar theme's colors before any swatch arrives.
        applyThemeColors(-1);

    }

    /**
     * Dialog 2 is the track info dialog and dialog 3 is the "getting info" progress dialog; any
     * other id goes to the superclass. These dialogs are filled and started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag stops the saved state from treating the dialog
                                // as open.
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
                break;

            // Indeterminate progress shown while a lookup runs. showTrackInfo or the error
            // runnables close it.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the dialog cancels the lookup and discards the cached dialog,
                        // so the next request gets a fresh one. Nothing happens when no task is
                        // running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            // removeDialog discards the cached instance, so showDialog(3) builds a
                            // new dialog next time.
                            removeDialog(3);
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

    /**
     * The share and refresh items depend on flags; refreshMenuItem is captured so the spinner can
     * expand its action view later.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareInMenu set, the share item is pinned to the toolbar with the share icon.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        
        // A spinner requested before the menu existed is started now that the refresh item is
        // available.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            // Clearing the reference makes startRefreshSpinner defer instead of touching a removed
            // item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshSpinner() {
        boolean deferProgress = true;

        if (refreshMenuItem != null) {
            deferProgress = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressWhenReady = deferProgress;
    }

    /**
     * Collapses the spinner and cancels any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 copies the track-info fields into its views. Dialog 3 starts the lookup for
     * pendingTrack; which task runs depends on the item: live stream, bundled asset, or anything
     * else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The fields are applied only while showingTrackInfo is set and the inflated view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    // A null or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                // Artist, album, year, stream statistics and description each have a heading, a
                // divider line and a text view. All three are shown when the value is non-empty
                // and all three are GONE otherwise.
                View trackInfoLayout = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoLayout != null) {
                        trackInfoLayout.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoLayout != null) {
                        trackInfoLayout.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                trackInfoLayout = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoLayout != null) {
                        trackInfoLayout.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoLayout != null) {
                        trackInfoLayout.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                trackInfoLayout = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoLayout != null) {
                        trackInfoLayout.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoLayout != null) {
                        trackInfoLayout.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                trackInfoLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoLayout != null) {
                        trackInfoLayout.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoLayout != null) {
                        trackInfoLayout.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                trackInfoLayout = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoLayout != null) {
                        trackInfoLayout.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the description has been laid
                        // out; scrolling earlier would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            }
                            );
                        }

                    }
                } else {
                    if (trackInfoLayout != null) {
                        trackInfoLayout.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Without an item, an error runnable is posted and the failure is logged.
            final AudioItem audioItem = pendingTrack;
            if (audioItem != null) {
                // A live stream gets a remote statistics lookup only when its URI differs from
                // lastBadHtml. Otherwise the dialog opens at once with StreamInfo.empty(), which
                // showTrackInfo treats as having no remote data.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrack = audioItem;
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new Radio80328_TrackInfoDownloadListener(this, audioItem));
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                    return;
                }

                pendingTrack = audioItem;
                MetadataListener callback = new Radio80328_TrackInfoMetadataListener(this, audioItem);

                // A bundled asset is read through a file descriptor from the asset manager.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;

                    // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                    // folder leaves the uri unchanged.
                    String audioPath = audioItem.uri;
                    String audioFolder = playlist != null ? playlist.folder : null;
                    if (audioFolder != null && !"".equals(audioFolder)) {
                        audioPath = audioFolder + "/" + audioPath;
                    }

                    try {
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioPath)});
                    } catch (IOException e) {
                        // If the asset cannot be opened, the lookup state is cleared and an error
                        // runnable is posted so the progress dialog is handled on the main thread.
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Radio80328_TrackInfoErrorRunnable(this, audioItem));
                        }
                    }
                    return;
                }

                // Any other item is looked up from its URI by HtmlInfoTask.
                HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
                trackInfoTask = htmlTask;
                htmlTask.execute(new String[]{audioItem.uri});
            } else {
                if (handler != null) {
                    handler.post(new Radio80328_UnableToGetInfoRunnable(this));
                }
                Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Only expandable playlists are resynchronised. If the manager reports EXPANDED, expansion is
     * requested again; if it reports SAVED, the saved copy is reloaded with the one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Radio80328_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Deliberately does nothing on leave hint.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Loads the content ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Radio80328_activity_title);
        return activityTitle;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records the list position, and with it the playlist's player state and current track, each
     * time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        configChanging = false;
    }

    /**
     * Refreshes the player type, binds to AudioService once, registers the three local receivers,
     * then refreshes the now-playing display. The display refresh does nothing until the service
     * has connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still connecting; BIND_AUTO_CREATE
        // creates the service when it is not running.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
                // Player type 3 is sent with every request this class makes to AudioService and is
                // set on the service directly.
                intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only if its field is null. onStop unregisters it and nulls
        // the field, so registration and unregistration stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // The ringtone service's results are received but not acted on.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Usually a no-op in onStart, because audioService is still null until playerConnection
        // runs; the connection then calls it again.
        updateNowPlaying();
    }

    /**
     * Releases in reverse what onStart acquired, cancels background work, and drops cached views
     * so they are looked up again next time.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving, so two save requests do not
        // overlap.
        if (playlistExpandable && !Radio80328_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress; both flags are reset so the next onStart
        // binds again.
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

        // Stops the blink and removes pending progress callbacks, so nothing runs against views
        // while the activity is stopped.
        stopBlinkingCurrentTime();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // A null title view makes updateNowPlaying write the title again after restart.
        trackTitleView = null;

        seekBar = null;

        // Also clears any deferred spinner request.
        stopRefreshSpinner();
    }

    /**
     * Cancels the lookup before the activity goes away, so its callback finds no pendingTrack.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestSettingsWriteAccess.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If access was granted and a request is pending, the flow goes on to the
        // storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types chosen in the context menu and map to the
     * ringtone, notification and alarm types. An empty result array, which means the request was
     * interrupted, is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whatever the outcome, including denial and codes handled
        // by the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop become service intents. Previous and next go to the service only while
     * it holds this playlist; otherwise they move the local selection. The shuffle and repeat
     * indicators change modes. All service actions need a connected service.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // The service is given this playlist before play, so the index sent with the intent
            // refers to it. With no playlist, index 0 is sent.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio80328");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {
            // When another list is playing, the previous track of this list is only selected and
            // the list redrawn; nothing starts playing.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));

            } else {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the mode counts
            // as OFF, so the next mode is ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }

        }
    }

    /**
     * Handles share, shuffle, repeat, stop, refresh and "go to current track". Items it leaves
     * unhandled, including both shuffle items, whose branches leave isHandled false, also reach
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int itemId = item.getItemId();

        boolean isHandled = false;
        
        // Share text comes first from the service's current track, then from this playlist's
        // current item, and finally falls back to the station name.
        if (itemId == R.id.share) {
            isHandled = true;

            String nowPlayingText = "";

            if (audioService != null && audioService.hasCurrentTrack()) {
                String text = audioService.getNowPlayingText();
                // The service's no_track text is not shared. Example: a now-playing text "Song"
                // becomes listening_to with "Song".
                if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, text);
                    nowPlayingText = text;
                }

                // For a remote item the URI is appended after a space; with no now-playing text,
                // the URI alone is used.
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    text = nowPlayingText;
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item2.uri;
                    nowPlayingText = text;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // buildNowPlayingText already wraps its result in listening_to, or returns "" when
                // the item has neither title nor URI.
                nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }

            // An empty result falls back to listening_to with the station name for defaultAccent.
            if (nowPlayingText.length() == 0) {
                nowPlayingText = this.getString(R.string.listening_to, StationNames.getName(this, defaultAccent));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

            startActivity(shareIntent);

        } else if (itemId == R.id.shuffle_mode_on) {
            // A null toast text means the menu choice is applied silently.
            this.setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);

        } else if (itemId == R.id.shuffle_mode_off) {
            this.setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);

        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                isHandled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }

        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                isHandled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }

        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                isHandled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }

        } else if (itemId == R.id.stop) {
            isHandled = true;

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (itemId == R.id.refresh) {
            isHandled = true;

            saveScrollPosition();

            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Refresh", "Radio80328");
            Analytics.logDetail("Radio", "Refresh", null);

        } else if (itemId == R.id.goto_current_track) {
            isHandled = true;
            // This item always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        }

        // Returning true stops the superclass from also handling an item that was dealt with here.
        return isHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Null or empty text is ignored. The single Toast is created on first use and reused, so rapid
     * changes replace its text.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio80328.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; onStop clears the separately cached title view and
     * seek bar, not this one.
     */
    private void setElapsedText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * The text is stored in statusText before the view is updated, so it survives even when the
     * view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio80328");
    }

    /**
     * Selects the row, then asks the service to play that index of this playlist. Nothing plays
     * when the adapter has no item at the position or the service is not connected.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // The adapter must be an AudioListAdapter, as refreshAdapter installs.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Auto-resume is turned off before an explicit play request.
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view lets updateNowPlaying write the new track's
                // title.
                trackTitleView = null;

                // After a disconnect, audioService is still set but serviceBound is false, so the
                // play intent is also used to bind again. Otherwise the display is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * The group id encodes the action and the item id carries the list position;
     * onContextItemSelected decodes both. Entries are added only for valid positions, and the
     * track info entry only when the item exists.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Group 6 opens the track info flow.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony hardware; the other entries depend only on
            // their flags.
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

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as the list
     * position. Ids of -1 and unknown groups go to the superclass; every handled group returns
     * true, even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();
        // Items without a position id are not created by this activity's context menu.
        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        // pendingTrack must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the lookup.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1: // ringtone
                if (ringtoneEnabled) {
                    // Setting a system sound needs write-settings access first;
                    // requestStorageAndSet then checks the storage permission.
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, selectedIndex);
                    }
                    else {
                        requestSettingsWriteAccess(1, selectedIndex);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, selectedIndex);
                    }
                    else {
                        requestSettingsWriteAccess(2, selectedIndex);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, selectedIndex);
                    }
                    else {
                        requestSettingsWriteAccess(3, selectedIndex);
                    }
                }

                break;

            case 4: // share
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            // buildNowPlayingText returns "" for an item with neither title nor
                            // URI, and the station name is used instead.
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, StationNames.getName(this, defaultAccent));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

            case 14:
            case 15: // play now

                playTrack(selectedIndex);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio80328");
                break;

            case 16: // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track.
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(selectedIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(selectedIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            // Resetting the saved progress to 0 clears the resume point. When the chosen row is
            // the one playing from this playlist, playback also stops; the list is redrawn only if
            // something changed.
            case 18: { // stop and remove from cache
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        // Playback is stopped directly on the bound service rather than through an
                        // intent.
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        // For any other row, only the saved progress is reset, and only when the
                        // cache service is bound.
                        audioCacheService.setProgress(playlist.getUri(selectedIndex), 0);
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
            }

            // Live streams and items that are not downloadable are skipped silently.
            case 12: // add to cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                Intent action;
                                // Without a bound cache service, the download is requested by
                                // intent with autoplay off.
                                if (audioCacheService == null) {
                                    action = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    action.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                    action.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
                                    startService(action);
                                }
                                else {
                                    audioCacheService.startDownload(audioItem.uri);
                                }
                            }
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; without it, nothing happens.
            case 13: // remove from cache
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Deletion by intent is used when the cache service is not bound.
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent action = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            action.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                            startService(action);
                        }
                        else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;

            // Builds a deferred play request and gives it to the cache service, which can fire it
            // once the download has finished.
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(selectedIndex);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes keep the two PendingIntents apart, because
                        // PendingIntents with equal request codes and equivalent intents are
                        // merged into one.
                        int requestCode = RequestCodes.next();

                        Playlist queue = playlist;
                        String title = audioItem.title;
                        Intent action = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, this, AudioService.class);
                        action.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", selectedIndex);
                        action.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);

                        if (queue != null) {
                            // The playlist id, the manager's preferences name and a load intent
                            // travel with the play request, so AudioService can rebuild this
                            // playlist when no activity is running.
                            action.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", queue.id);
                        }

                        // Only a non-null, non-empty title is attached.
                        action.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", Radio80328_PlaylistManager.getPrefsName());

                        if (title != null && !title.isEmpty()) {
                            action.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio80328_PlaylistManager.createLoadIntent(this, "Radio80328_playlist.json");
                        // Flags of 0 mean an existing matching PendingIntent is reused unchanged.
                        action.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, action, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // A bound cache service takes the request directly; otherwise a
                                // DOWNLOAD intent carries it with autoplay on.
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheAction = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheAction.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
                                cacheAction.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
                                cacheAction.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheAction);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio80328");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);

        }

        return true;
    }

    /**
     * Applies the order to this playlist and to the service's playlist, then saves its name under
     * PLAYLIST_MODE. commit writes synchronously before the optional toast is shown.
     */
    private void setPlayOrder(Playlist.ShuffleMode order, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist queue;
        if (audioService != null) {
            queue = audioService.getPlaylist();
        }
        else {
            queue = null;
        }
        if (queue != null) {
            queue.shuffleMode = order;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Same pattern as setPlayOrder, except the service applies the mode through its own setter and
     * the value is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode order, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(order);
        }

        if (playlist != null) {
            playlist.repeatMode = order;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", order.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The order comes from this playlist first, then from the service, and is SEQUENTIAL when
     * neither is available.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode order = null;

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            }
            else if (audioService != null) {
                order = audioService.getShuffleMode();
            }
            else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Records the request, then either asks for the storage permission, whose answer arrives in
     * onRequestPermissionsResult, or, when it is already granted, sets the sound at once and
     * clears the record.
     */
    private void requestStorageAndSet(final int type, final int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;

        // The sound service needs write access to external storage.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request is made only after the user
            // confirms it, using pendingRequestCode as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Using pendingRequestCode keeps the request code equal to
                                        // the sound type, which onRequestPermissionsResult
                                        // switches on.
                                        ActivityCompat.requestPermissions(Radio80328.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining or dismissing the dialog drops the pending
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
        else {
            // Types 1, 2 and 3 map to the ringtone, notification and alarm sound types; any other
            // value does nothing.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Stores the request, explains why, then opens the system write-settings screen for this app's
     * package; the result comes back to onActivityResult with code 50.
     */
    private void requestSettingsWriteAccess(final int type, final int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;

        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                        
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 (M), writing system settings needs no runtime grant, so access counts as
     * granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant; cancelListener
     * handles dismissal by back or outside touch.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks, in order: storage mounted, playlist present, valid position, not a live stream, and
     * telephony for ringtones. Any failure shows a toast naming the sound type; success hands the
     * item to SetRingtoneService.
     */
    private void setAsSound(final int position, final int type) {
        // Only a read-write mount passes; a read-only mount counts as not mounted.
        if (!isStorageMounted()) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
            toast.show();

            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams have no file to copy, so they are refused.
        if (audioItem.type.isLiveStream()) {
            String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.show();

            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();

            return;
        }

        // The folder is sent with the item so the service can locate it as the asset lookup does.
        Intent setRingtone = new Intent(this, SetRingtoneService.class);
        setRingtone.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtone.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtone.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtone);
    }

    /**
     * Drops the running lookup, as its result has arrived.
     */
    void resetTrackInfoFields() {
        // Clearing pendingTrack also stops onSaveInstanceState from saving it, so a later
        // recreation does not force a fresh playlist load.
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        // onPrepareDialog scrolls the description to this offset.
        trackInfoScrollY = 0;
    }

    /**
     * Show the track info dialog.
     * @param audioItem The AudioItem to show.
     * @param remoteResult Remote information.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo remoteResult) {
        // The lookup state is cleared at once, on the calling thread; the dialog work is posted to
        // the handler so it runs on the main thread.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Dismisses and discards the progress dialog before the result dialog is
                    // shown.
                    removeDialog(3);

                    // The check is by reference, so only the instance returned by
                    // StreamInfo.empty() counts as "no remote data". A different empty-looking
                    // result is shown as remote data.
                    if (remoteResult == null || remoteResult == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;

                        trackInfoShoutcast = "";
                    } else {
                        // Example: item title "Station" and song "Tune" give "Station", two line
                        // separators, then "Tune". An empty song title leaves just "Station".
                        final String EOL = System.getProperty("line.separator");

                        trackInfoTitle = audioItem.title;
                        if (remoteResult.getSongTitle().length() > 0) {
                            trackInfoTitle += EOL + EOL + remoteResult.getSongTitle();
                        }

                        StringBuilder stringBuilder = new StringBuilder();
                        // A non-zero status shows the online string, otherwise offline; then come
                        // listener counts, peaks, maximum and bitrate, one per line.
                        stringBuilder.append(getString(remoteResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(EOL);
                        stringBuilder.append(getString(R.string.metadata_current_listeners, remoteResult.currentListeners, remoteResult.uniqueListeners)).append(EOL);
                        stringBuilder.append(getString(R.string.metadata_peak_listeners, remoteResult.peakListeners)).append(EOL);
                        stringBuilder.append(getString(R.string.metadata_max_listeners, remoteResult.maxListeners)).append(EOL);
                        stringBuilder.append(getString(R.string.metadata_bitrate, remoteResult.bitrate));

                        trackInfoShoutcast = stringBuilder.toString();
                    }
                    // Fields that no source fills are emptied so no values from an earlier dialog
                    // remain; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // Each new result starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) leads to onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(2);
                    Analytics.logDetail("Radio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Example with title "T", artist "A", album "B" and year "Y": "T (A, B, Y)". Without an artist
     * it is "T (B, Y)". A shareable URL follows after a space. With no title the URL alone is
     * used. The result passes through listening_to, or is empty when there is neither.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                // Further examples: title "T" with artist "A" and year "Y" gives "T (A, Y)", and
                // year only gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;

                        if (hasAlbum) {
                            text += ", " + album;
                        }

                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else {
                        text += year;
                    }

                    text += ")";
                }

                // Only remote items add their URI; local assets contribute the formatted title
                // alone.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }

                nowPlayingText = text;
            }
            else {
                // Without a title, a non-empty URI is used as is and no parenthesised details are
                // added.
                text = audioItem.uri;
                if (text != null && text.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // A non-empty result is wrapped in listening_to; otherwise "" is returned so callers can
        // pick their own fallback.
        nowPlayingText = nowPlayingText.length() > 0 ? this.getString(R.string.listening_to, nowPlayingText) : "";

        return nowPlayingText;
    }

    /**
     * Refreshes the title, the elapsed time, the progress timer and the buttons, but only while
     * the service is connected and holds this playlist.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            if (isPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    // The title is written only when the cached view reference has been cleared,
                    // as after onStop or playTrack, so routine refreshes do not overwrite newer
                    // text.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int songPosition = audioService.getPosition();
                    // A position of -1 is shown as "0:00".
                    String timeText = songPosition != (-1) ? TimeFormatter.format(songPosition) : "0:00";
                    setElapsedText(timeText);

                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            // The previous posting is removed first, so repeated calls leave a
                            // single one-second timer.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                } else {
                    setElapsedText("0:00");
                }

                updateTransportButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Pause is visible and play hidden only when the service is playing this playlist; any other
     * state shows play.
     */
    private void updateTransportButtons(final boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistPlaying();
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service holds this playlist, whether or not audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        boolean isPlaying;

        isPlaying = audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());

        return isPlaying;
    }

    /**
     * Builds an empty template playlist with the same path, modes and id used in onCreate and
     * places it in the manager's static slot. It then asks the manager to expand it from the
     * resource arrays and shows the spinner until PLAYLIST_EXPANDED or an error arrives.
     */
    void expandPlaylist() {

        Intent i = new Intent("com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio80328_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio80328/radio_playlist_25";

        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The template is stored before the service is started, so it is in place when the manager
        // processes the EXPAND request.
        Radio80328_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio80328_track_files);
        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio80328_track_titles);
        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio80328_track_descriptions);
        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio80328_track_types);
        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80328_playlist.json");
        // The manager is also asked to save the list after expanding, so the next start can load
        // it.
        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);

        startRefreshSpinner();
    }

    /**
     * Blinking marks a paused track; it is started on a pause and stopped on prepare, play and
     * stop.
     */
    private void blinkCurrentTime() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinkingCurrentTime() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            // Stopping forces the time visible, because the blink may have left it hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows the time when blinkOn is set and hides it otherwise, then flips the flag.
     * Because blinkOn starts false, the first tick hides the time.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Phase of the blink, flipped on every tick.
     */
    private boolean blinkOn = false;

    /**
     * Created as the activity is constructed on the main thread, so the runnables posted to it run
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the seek bar and elapsed time from the service's position, and posts itself again
     * one second later for as long as the service reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int songPosition;

                // When a seek bar exists, it carries the timer; otherwise the time view does.
                if (seekBar != null) {
                    songPosition = audioService.getPosition();
                    if (songPosition != (-1)) {
                        seekBar.setProgress(songPosition);
                        String timeText = TimeFormatter.format(songPosition);
                        setElapsedText(timeText);
                    } else {
                        // A position of -1 is also applied to the seek bar, and the text shows
                        // "0:00".
                        seekBar.setProgress(songPosition);
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    songPosition = audioService.getPosition();
                    if (songPosition != (-1)) {
                        String timeText = TimeFormatter.format(songPosition);
                        setElapsedText(timeText);
                    } else {
                        setElapsedText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }

                }
            }
        }
    };

    /**
     * Captures the service, refreshes the display, then reconciles playlists: a non-empty service
     * list that is the same as this one replaces the local instance, and otherwise this playlist
     * is given to the service. A pending auto-play request runs last, once.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The binder holds a reference to the service, and get() returns the running instance.
            audioService = (AudioService) serviceBinder.serviceRef.get();

            serviceBound = true;

            updateNowPlaying();

            // A paused track shows the blinking time as soon as the activity connects.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    blinkCurrentTime();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist queue = audioService.getPlaylist();
                // An empty list on the service is treated as no list at all.
                if (queue != null && queue.size() != 0) {
                    if (playlist.isSameAs(queue)) {
                        // Adopting the service's instance keeps its current index and state in
                        // step with what is playing.
                        playlist = queue;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(queue);
                        }
                    }
                } else {
                    // When the service holds no list, this one is handed over so later index-based
                    // requests refer to it.
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack takes priority over playFirstPending, and both are cleared
                // afterwards so neither runs twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else {
                    if (playFirstPending) {
                        playTrack(0);

                        playFirstPending = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService keeps the old reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is pointed at the shared cache file and this activity's
     * own cache file is merged into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            cacheBound = true;

            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio80328_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Also drops pendingLoader.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Places the playlist in the manager's static slot, then asks the manager to write it to this
     * activity's JSON file.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.action.SAVE", null, this, Radio80328_PlaylistManager.class);
        i.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80328_playlist.json");
        // The slot is filled before the service starts, so the manager has the list when it
        // handles SAVE.
        Radio80328_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null URL counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a null manager
     * counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    private static boolean isStorageMounted() {
        boolean isStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return isStorageMounted;
    }

    /**
     * Maps the three RingtoneManager sound types to display names and throws for any other value.
     * setAsSound, the only caller, receives only these three types in this class.
     */
    private String getSoundTypeName(int type) {
        int stringId = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        String name = this.getString(stringId);
        return name;
    }

    /**
     * Hands a new track list to the audio service, carrying over the selected track
     * and the player state from the list the service currently holds.
     */
    private void switchServicePlaylist(Playlist newTrackList) {
        // Does nothing without a connected service or a new list.
        if (audioService != null && newTrackList != null) {
            Playlist oldTrackList = audioService.getPlaylist();
            // When the service holds no list, the new one is handed over without carrying anything
            // across.
            if (oldTrackList != null) {
                Playlist.ensureInitialized();
                // The service's list is replaced only if it matches the playlist field or is the
                // same as the new list. In the broadcast handlers, the playlist field already
                // refers to the new list at this point.
                if (!oldTrackList.matches(playlist)) {
                    if (!oldTrackList.isSameAs(newTrackList)) {
                        return;
                    }
                }

                // The service list's index is kept only when it points at the item the service is
                // playing. Otherwise the playing item is searched for in the new list, first as an
                // item and then by URI, and -1 results when nothing is playing.
                int newTrackIndex = oldTrackList.getCurrentIndex();
                if (newTrackIndex == -1 || !AudioItem.areSame(oldTrackList.getItem(newTrackIndex), audioService.getCurrentItem())) {
                    AudioItem playingTrack = audioService.getCurrentItem();
                    if (playingTrack != null) {
                        // Example: a playing item at old index 4 that now sits at index 7 is found
                        // again at 7.
                        newTrackIndex = newTrackList.indexOf(playingTrack);
                        if (newTrackIndex == -1) {
                            newTrackIndex = newTrackList.indexOfUri(playingTrack.uri);
                        }
                    } else {
                        newTrackIndex = -1;
                    }
                }

                // An index outside the new list leaves its current index as it was.
                if (newTrackList.isValidIndex(newTrackIndex)) {
                    newTrackList.setCurrentIndex(newTrackIndex);
                }
                // The player state is copied, so the new list reports the service's current state.
                newTrackList.playerState = audioService.getState();
            }

            // The list is handed over whether or not an index was carried across.
            audioService.setPlaylist(newTrackList);
            audioService.playerType = 3;
        }
    }

    /**
     * Background task that reconciles cache records with this playlist and with the files on disk,
     * and returns whether anything changed. It reads and writes the owner's fields, so owner must
     * be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio80328 owner;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread. Both loops check isCancelled on every item and stop early when
         * the task is cancelled.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is checked without both a playlist and a bound cache service.
            if (owner.playlist != null && owner.audioCacheService != null) {
                Playlist playlist = owner.playlist;
                AudioItem playlistItem;
                AudioItem currentItem;

                boolean playingPlaylist;

                // keepItems controls whether cached files count at all; autoCache controls whether
                // queued items start downloading.
                boolean keepItems = CachePrefs.isCacheEnabled();
                boolean autoCache = CachePrefs.isAutoDownloadEnabled();

                // With a service connected, the states of queued and playing items are also
                // updated; without one, only file presence is checked.
                if (owner.audioService != null) {
                    playingPlaylist = playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another list is playing, currentItem is AudioItem.empty(), and each row
                    // is compared against it.
                    currentItem = playingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int n = playlist.size();

                    CacheItem.CacheState state;
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        playlistItem = playlist.getItem(i);

                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            CacheItem cacheItem;
                            boolean itemPlaying = playlistItem.isSameAs(currentItem);

                            if (owner.audioCacheService.hasItem(url)) {
                                cacheItem = owner.audioCacheService.getItem(url);

                                // A record flagged cached loses that flag when caching is off, its
                                // file name is empty or missing, or the file no longer exists at
                                // the local path.
                                if (cacheItem.cached) {
                                    if (!keepItems || owner.audioCacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0 || !new File(owner.audioCacheService.getLocalPath(url)).exists()) {
                                        owner.audioCacheService.setFileExists(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record that is not flagged cached is confirmed
                                    // when its file exists and caching is on; otherwise it is
                                    // reset to NONE. Either way it counts as a change.
                                    if (keepItems && owner.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getLocalPath(url)).exists()) {
                                        owner.audioCacheService.setFileExists(url, true);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state read here is the record's state before any correction
                                // made above.
                                state = cacheItem.state;

                                // With auto-download on, queued items start downloading, except
                                // live streams and items that are not downloadable.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            owner.audioCacheService.startDownload(playlistItem.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the item currently
                                    // playing from this playlist is marked STOPPED.
                                    if (!playingPlaylist || !itemPlaying) {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The item playing from this playlist takes its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and unchanged otherwise.
                            if (playingPlaylist && itemPlaying) {
                                boolean updated = false;

                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                        updated = true;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                        updated = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    updated = true;
                                }
                                else {
                                    state = null;
                                }

                                if (updated) {
                                    owner.audioCacheService.setState(url, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks from the first loop are applied.
                    int n = playlist.size();

                    for (int i = 0; i < n && !isCancelled(); i++) {
                        playlistItem = playlist.getItem(i);

                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            CacheItem cacheItem;

                            if (owner.audioCacheService.hasItem(url)) {
                                cacheItem = owner.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (!keepItems || owner.audioCacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0 || !new File(owner.audioCacheService.getLocalPath(url)).exists()) {
                                        owner.audioCacheService.setFileExists(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepItems && owner.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 && new File(owner.audioCacheService.getLocalPath(url)).exists()) {
                                        owner.audioCacheService.setFileExists(url, true);
                                    } else {
                                        owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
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

        /**
         * doInBackground always returns a Boolean. The list is redrawn only when something changed
         * and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives cache broadcasts and ignores every one of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Applies AudioService broadcasts to the controls. Every broadcast is ignored unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isPlaylistPlaying = isPlaylistPlaying();

            String action = intent.getAction();

            if (!isPlaylistPlaying) {
                return;
            }

            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // any other value, including null.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Preparing shows the new title, switches to the pause button and resets
                        // progress to zero before playback starts.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateTransportButtons(true);

                        stopBlinkingCurrentTime();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");

                        break;

                    // Playing refreshes the display, which also restarts the one-second progress
                    // timer, and stops any blinking.
                    case Playing:
                        updateNowPlaying();

                        updateTransportButtons(true);

                        stopBlinkingCurrentTime();

                        break;

                    // Stopped looks the seek bar up again because onStop cleared it. It then
                    // zeroes the progress and shows the play button.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");

                        updateTransportButtons(false);

                        stopBlinkingCurrentTime();

                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(Radio80328.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    // Paused keeps the position and blinks the elapsed time.
                    case Paused:
                        updateTransportButtons(false);

                        blinkCurrentTime();

                        break;

                    default:
                        break;

                }

                // Every state change redraws the list so each row can show its playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 and drives both the seek bar and the
                // elapsed text.
                if (seekBar != null) {

                    int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setElapsedText(TimeFormatter.format(position));
                } else {

                    int position = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);

                    setElapsedText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // An empty or missing text shows no_track.
                String text = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");

                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {

                    // While the service is stopped, a new text is replaced by "" unless the title
                    // already shows no_track. Example: "Song" arriving while stopped, with the
                    // title "Old", blanks the title.
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(Radio80328.this.getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);

            } else if ("com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message is ignored.
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result needs handling in this activity
            if ("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app377067.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: adopts loaded or expanded lists, falls back to expanding
     * when no list could be loaded, and stops the spinner when an expansion finishes or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Loaded list: keep the old modes, adopt the manager's list, sync the service and
                // the adapter, save the list, then refresh the now-playing display.
                final Playlist oldPlaylist = playlist;

                // Computed before the playlist field is replaced, because afterwards isSameAs
                // would compare against the new list. A service without a list also counts as
                // playing the old one.
                boolean playingOldPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(oldPlaylist));
                // The repeat and shuffle modes are read from the old playlist so the new one keeps
                // them.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                // The manager's static slot holds the result; a null slot leaves everything as it
                // was.
                Playlist newPlaylist = Radio80328_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // switchServicePlaylist carries the current index and player state into the
                    // new list before the adapter shows it.
                    switchServicePlaylist(playlist);

                    refreshAdapter();

                    // The adopted list is saved again through the manager.
                    savePlaylist();

                    // Hands the new list to the service only if the service had no list or was
                    // playing the old one.
                    if (playingOldPlaylist) {

                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            blinkCurrentTime();
                        }
                    }
                }

            } else if ("com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no list could be loaded, the list is expanded from the resources instead.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expanded list: same adoption as for a loaded list, but without saving here,
                // because expandPlaylist asked the manager to save after expanding.
                final Playlist oldPlaylist = playlist;

                boolean playingOldPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(oldPlaylist));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist newPlaylist = Radio80328_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    switchServicePlaylist(playlist);

                    refreshAdapter();

                    if (playingOldPlaylist) {
                        audioService.setPlaylist(playlist);

                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no list came back.
                stopRefreshSpinner();

            } else if ("com.mivorio.dev396765.app377067.Radio80328.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra must name a PlaylistStatus constant; valueOf throws for any
                // other value.
                String errorStatusString = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
                if (errorStatusString != null) {
                    // Only an expansion error stops the spinner; other errors are ignored here.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusString);

                    switch (errorStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;

                    }
                }

            }
        }
    }

    /**
     * Named preferences file that holds the saved PLAYLIST_MODE and REPEAT_MODE values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Installs an adapter for the current playlist, or gives the existing adapter the new list. It
     * then restores the scroll position and runs any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        int layoutId = R.layout.audio_list_row_radio80328;

        AudioListAdapter adapter;
        // The first call creates the adapter with this activity as the context, the item-click
        // listener and the context-menu listener.
        if (recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this, this, playlist, layoutId);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restored after every refresh, so a reloaded list keeps its position.
        restoreScrollPosition();

        // Auto-play needs both a playlist and a connected service; otherwise the request stays for
        // the service connection to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameTrackList = playlist.isSameAs(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on a different list, so a
                // paused track of this list is not restarted. The request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && !sameTrackList)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playFirstPending = false;
            } else {
                if (playFirstPending) {
                    boolean sameTrackList = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !sameTrackList)) {
                        playTrack(0);
                    }

                    playFirstPending = false;
                }
            }
        }
    }

    /**
     * Reads the activity's own preferences file; when nothing was saved, the list starts at
     * position 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            // Default 0 when no position has been saved yet.
            int itemIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current track, into
     * the activity's own preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        int itemIndex;
        // When no row is fully visible, NO_POSITION (-1) is saved as 0.
        itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (itemIndex == RecyclerView.NO_POSITION) {
            itemIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", itemIndex);

                // The player state and current track are written only when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

}
