/*
 * Runs a radio station list screen: a RecyclerView of playlist rows plus play, pause and stop
 * buttons, with playback carried out by a bound AudioService that is driven through startService
 * intents and reports back by local broadcasts. The playlist is either built at once from resource
 * arrays or requested from Radio68797_PlaylistManager, whose loaded or expanded result arrives
 * through PlaylistManagerReceiver and is merged with the service's current track by
 * syncWithAudioService. onStart binds the service and registers three receivers, and onStop undoes
 * both, so service updates reach the screen only between those calls. Row context menus add track
 * info lookups, ringtone setting behind a permission chain, sharing and cache downloads.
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
 * Serves as the click listener for the control buttons and as the item click and context menu
 * listener of AudioListAdapter, which refreshAdapter wires by passing this for all three roles.
 */
public class Radio68797 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener 
{
    public Radio68797() 
	{
		// -1 marks the station index as unset; onCreate then replaces it with
		// StationNames.getDefaultIndex, and the share paths pass it to StationNames.getName when
		// no track text is available.
		toolbarThemeAttr = -1;
    }

	@Override
	protected void setContentView() 
	{
		// onCreate calls recyclerView.setHasFixedSize without a null check, so this layout must
		// contain R.id.recycler as well as the music_controls stub that onCreate inflates.
		setContentView(R.layout.audio_main);
	}

	int toolbarThemeAttr;
	private PlayerType streamType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreateOptionsMenu keeps the refresh item, which it does only when
     * needRefreshAction is set; startRefreshSpinner falls back to setting progressWhenReady while
     * it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; onCreate sets it
     * from playlistExpandable, so only expandable playlists get a refresh action.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu replays it once
     * refreshMenuItem is found, and both this flag and needRefreshAction survive recreation
     * through onSaveInstanceState.
     */
    private boolean progressWhenReady;


    private boolean cacheServiceBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a background reconciliation does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
	/**
	 * True while the track info dialog is open; saved across recreation, and the dialog's OK and
	 * cancel handlers reset it so a recreated activity does not treat a dismissed dialog as still
	 * open.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState only while the dialog
	 * shows and applied in onPrepareDialog after layout; a fresh lookup resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings hold the text that onPrepareDialog renders into the info dialog; keeping
	 * them in fields lets the dialog be rebuilt from onSaveInstanceState after recreation without
	 * another lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The row whose info is being fetched; it is non-null from the context menu selection until
	 * showTrackInfo or a failure clears it, and when saved as "GettingTrackInfo" it makes onCreate
	 * pass 0 instead of the daily age to loadPlaylist.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task; the progress dialog's cancel handler and onDestroy call
	 * cancel(true) on it and drop the reference.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream item's uri in isNewTrackText; when they are equal the stream
	 * lookup is skipped and an empty StreamInfo is shown. volatile makes a write from another
	 * thread visible to later reads on the UI thread.
	 */
	volatile String lastBadHtml;

 	/**
 	 * These flags gate both the entries added in onCreateItemContextMenu and the handling in
 	 * onContextItemSelected, so a ringtone, notification or alarm action is ignored unless its
 	 * flag is true.
 	 */
 	private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The last text given to setTrackTitle; it is saved and restored with the instance, and
     * comparing it with R.string.no_track decides whether a stop blanks the title.
     */
    private String statusText;

    /**
     * The pending pair carries the request code (1 ringtone, 2 notification, 3 alarm) and, in
     * pendingPermissionType, the list position passed as typeCode across the write-settings and
     * storage permission round trips; -1 in either means nothing is pending.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionType = -1;
    private boolean titleBlinkVisible;
    /**
     * Handler() binds to the looper of the thread that constructs the activity, so runnables
     * posted here run on that thread, which is where the dialogs are shown.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;

    /**
     * Row to play once the service and playlist are ready, read from the AUDIO_AUTO_PLAY_TRACK
     * extra on a fresh start; onServiceConnected or refreshAdapter consumes it and sets it back to
     * -1 so it plays at most once.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;

	/**
	 * On connect, takes the service from the binder, refreshes the controls, restarts the blink if
	 * the service is paused on this playlist, then reconciles playlists: a matching non-empty
	 * service playlist replaces the local one, an empty or absent one receives the local one, and
	 * a different one is left playing.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() 
	{
        @Override
		public void onServiceConnected(ComponentName className, IBinder iBinder) 
		{
			// serviceRef.get() can yield null, which is why every later use in this method is
			// guarded; updateNowPlayingUi does nothing without a service.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;

            updateNowPlayingUi();

			if	(audioService != null)
			{
				// onStop stops the blink, so a paused service found on reconnect needs it started
				// again to show the paused state.
				if (isCurrentPlaylistPlaying())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTask != null)
							blinkTask.start();
					}
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					// A non-empty service playlist that matches is adopted as the very same
					// object, so index and state changes made by the service show directly in the
					// list; a non-matching one is left alone and the service keeps it.
					if	((p != null) && (p.size() != 0))
					{
						if (playlist.matches(p))
						{
							playlist = p;
							audioService.playerType = 3;
							audioService.setAutoResume(false);

							// The adapter still points at the old playlist object, so it is
							// repointed at the adopted one before the next redraw.
							AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
							if	(adapter != null)
								adapter.setPlaylist(playlist);
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoResume(false);
					}

					// An explicit auto-play row wins over the generic pending flag, which plays
					// row 0; both are cleared afterwards so a reconnect does not restart playback.
					if (autoPlayTrackIndex >= 0)
					{
						playTrackAt(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
		}

        @Override
		public void onServiceDisconnected(ComponentName name) 
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioService audioService;
    /**
     * Used to reach AudioCacheService directly; while it is not connected, the download and delete
     * menu actions fall back to startService intents carrying the same request.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is set before the activity's own file is merged into it, so
            // the merge targets audio_cache.dat.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio68797_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            trackInfoTaskRef = null;
        }
    };
	private AudioCacheService audioCacheService;
	private LoadTask trackInfoTaskRef;
	private Playlist playlist;
    /**
     * Each run flips titleBlinkVisible after applying it, so successive runs alternate the elapsed
     * time between visible and invisible while the service is paused.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

    /**
     * Turns the service's local broadcasts into UI updates; every broadcast is ignored while the
     * service holds another playlist, so one station screen does not show another's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
                return;

			if (AUDIO_STATE_CHANGED.equals(action))
			{
				String stateText = intent.getStringExtra(EXTRA_STATE);
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState and NullPointerException when EXTRA_STATE is absent, so the
				// service must always send a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

				switch (state)
				{
                    // Preparing shows the pause button and resets the bar and time to 0:00 before
                    // audio starts; the blink is stopped and the time forced visible so it is not
                    // left hidden mid-blink.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null)
                        {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Playing refreshes title and time through updateNowPlayingUi, which also
                    // schedules progressUpdater one second later.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null && timeCurrentView != null)
                        {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused swaps to the play button and starts the blink that flashes the
                    // elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before resetting it
                        // to 0.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null && timeCurrentView != null)
                        {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title unless it already shows the no_track
                        // text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Rows show per-track playback state, so the whole list is redrawn after any state
                // change; recyclerView is assumed non-null because onCreate sets it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
			}
			else if (AUDIO_POSITION_CHANGED.equals(action))
			{
				// The same position value drives both the seek bar progress and the formatted
				// time, e.g. TimeFormatter turns the service's position into text such as 0:00.
				int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
				if (seekBar != null)
				{
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setTimeText(TimeFormatter.format(position));
				}
			}
			else if (AUDIO_NOW_PLAYING_TEXT_CHANGED.equals(action))
			{
				String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes no_track; non-empty text while the service is stopped becomes
                // "" unless the title already reads no_track, which matches the Stopped branch
                // above.
                if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
			}
			else if (AUDIO_TRACK_CHANGED.equals(action))
			{
			}
			else if (AUDIO_ERROR.equals(action))
			{
				String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				// Errors without a message leave the title as it is.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!RINGTONE_ACTION_SET.equals(action))
            {
                RINGTONE_ACTION_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies results from Radio68797_PlaylistManager: a loaded or expanded playlist replaces the
     * local one while keeping repeat mode and the saved shuffle preference, and a failed load
     * falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (PLAYLIST_BROADCAST_LOADED.equals(action))
            {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one matching the old local list, and only then is the service switched to the
                // new list below.
                boolean current = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // A loaded list keeps the current repeat mode. Shuffle comes from
                // getPlaylistModeSetting.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();
                // The manager hands over its result through getCurrentPlaylist rather than the
                // broadcast extras; a null result leaves the current list untouched.
                Playlist p = Radio68797_PlaylistManager.getCurrentPlaylist();
                if	(p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing comes before refreshAdapter so the current index copied from the
                    // service is what the list draws; savePlaylist then writes the merged list
                    // back through the manager.
                    syncWithAudioService(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if	(current)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
					// The blink is restarted here for the same reason as on service connect, since
					// the replaced list may belong to a paused service.
					if	((audioService != null) && isCurrentPlaylistPlaying())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTask != null)
								blinkTask.start();
						}
					}
                }
            }
            else if (PLAYLIST_BROADCAST_NOT_LOADED.equals(action))
            {
                // A failed or empty load rebuilds the list from the resource arrays through an
                // expand request.
                expandPlaylist();
            }
            else if (PLAYLIST_BROADCAST_EXPANDED.equals(action))
            {
                // Mirrors the loaded case without savePlaylist, because expandPlaylist already
                // asks the manager to save after expanding; the spinner stops even when no
                // playlist came back.
                boolean current = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeSetting();
                Playlist p = Radio68797_PlaylistManager.getCurrentPlaylist();
                if	(p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithAudioService(playlist);
					refreshAdapter();

                    if	(current)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if (PLAYLIST_BROADCAST_SAVED.equals(action))
            {
                // Ignore
            } else if (PLAYLIST_BROADCAST_ERROR.equals(action))
            {
                // This local shadows the statusText field, so the title state is not touched by
                // playlist errors.
                String statusText = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (statusText != null)
                {
                    // Only ERROR_EXPANDING acts, by stopping the spinner; other statuses are
                    // ignored, and valueOf throws for an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

	private int toolbarColor;

	/**
	 * Stores the request code and position first so dialog and permission callbacks can finish
	 * later. With storage permission granted it sets the sound at once and clears the pending
	 * pair; otherwise it asks, showing an explanation first when Android requests one, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void checkPermissionAndSetRingtone(int requestCode, final int typeCode)
	{
		pendingPermissionRequestCode = requestCode;
		pendingPermissionType = typeCode;
		if (ContextCompat.checkSelfPermission(Radio68797.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio68797.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs after the dialog, so it reads the stored
								// pending code rather than the captured parameter.
								ActivityCompat.requestPermissions(Radio68797.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequestCode);
								break;

							// Cancel and any button other than OK drop the pending request, so a
							// later result cannot act on it.
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequestCode = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequestCode = -1;
						pendingPermissionType = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			}
			else
				ActivityCompat.requestPermissions(Radio68797.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// Request codes map to sound types as 1 ringtone, 2 notification, 3 alarm; typeCode is
			// the list position, and any other code does nothing before the pending pair is
			// cleared.
			switch (requestCode)
			{
                default:
                    break;

                case 1:
                    setRingtoneForItem(typeCode, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForItem(typeCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForItem(typeCode, RingtoneManager.TYPE_ALARM);
                    break;
            }
			pendingPermissionRequestCode = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Code 50 comes from the write-settings screen opened by showWriteSettingsDialog. The result
	 * code is not used; canWriteSettings is checked again, and if granted the stored request
	 * continues into the storage permission step, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{                                                                    
				if	((pendingPermissionRequestCode != -1) && (pendingPermissionType != -1))
					checkPermissionAndSetRingtone(pendingPermissionRequestCode, pendingPermissionType);
			}
			else
			{
                pendingPermissionRequestCode = -1;
                pendingPermissionType = -1;
			}
		}
		// The base class still sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int viewId = view.getId();
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
                    // Play hands the local playlist to the service before the play intent, so the
                    // service plays this station list starting at its current index (0 when there
                    // is no playlist).
                    audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra(EXTRA_TRACK_INDEX, index);
					serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
					startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio68797");
				}
			}
			else if (viewId == R.id.pause)
			{
				// Pause and stop need a bound service and are silently ignored without one.
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.prev)
			{
				// When the service holds this playlist it steps tracks itself; otherwise only the
				// local index moves and the list redraws, with nothing played.
				if (isCurrentPlaylistPlaying())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else
				{
				    if (playlist != null) {
                        playlist.previous();
					    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    if (adapter != null)
							adapter.notifyDataSetChanged();
				    }
				    else
				    {
					    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				    }
				}
			}
			else if (viewId == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else
				{
					if (playlist != null)
					{
                        playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The saved shuffle preference, not the playlist field, decides the toggle, so the
				// first tap after a fresh install turns shuffle on from the SEQUENTIAL default.
				if (getPlaylistModeSetting() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
				// the mode counts as OFF, so a tap requests ONE_TRACK.
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
	}

    @Override
    public void onItemClick(int position)
    {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if	(position < 0)
            return;

		playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio68797");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
        // Each entry's group id selects the action and its item id carries the row position, which
        // onContextItemSelected reads back; invalid rows get no menu.
        if	((playlist == null) || !playlist.isValidIndex(position))
			return;

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
			menu.add(AUDIO_CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (ringtoneAllowed)
		{
			// Ringtone also requires a phone radio, because isPhoneStorageAvailable is false only
			// when the phone type is PHONE_TYPE_NONE.
			if (isPhoneStorageAvailable())
				menu.add(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

        if	(notificationAllowed)
			menu.add(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

        if	(alarmAllowed)
			menu.add(AUDIO_CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

		if	(shareAllowed)
			menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set in onCreateItemContextMenu; -1 and unknown groups go
        // to the base class, while every handled group returns true.
        int position = item.getItemId();
        if	(position == -1)
            return super.onContextItemSelected(item);
        
        switch (item.getGroupId())
        {
            case AUDIO_CONTEXT_MENU_GROUP_INFO:
                if	(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if	(audioItem != null)
                    {
                        // The row is stored before showDialog, because onPrepareDialog reads
                        // pendingTrackItem to start the lookup.
                        pendingTrackItem = audioItem;
                        showDialog(AUDIO_PLAYER_DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
                
            case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneAllowed)
                {
					// Write-settings access is secured first, then checkPermissionAndSetRingtone
					// handles the storage permission, passing request code 1 and the row position
					// through both steps.
					if (canWriteSettings())
						checkPermissionAndSetRingtone(1, position);
					else
						showWriteSettingsDialog(1, position);
                }
                break;
                
            case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION:
                if (notificationAllowed)
                {
					if (canWriteSettings())
						checkPermissionAndSetRingtone(2, position);
					else
						showWriteSettingsDialog(2, position);
                }
                break;
                
            case AUDIO_CONTEXT_MENU_GROUP_ALARM:
                if (alarmAllowed)
                {
					if (canWriteSettings())
						checkPermissionAndSetRingtone(3, position);
					else
						showWriteSettingsDialog(3, position);
				}
                break;
                
            case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable, non-live rows qualify; live streams have no file to
                    // cache.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own RequestCodes.next() value so the play
                        // and load PendingIntents do not replace each other, since Android reuses
                        // a PendingIntent with an equal intent and the same request code.
                        int requestCode = RequestCodes.next();

                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // This play intent is handed to the cache service to fire after the
                        // download; it carries the row, playlist id and manager prefix so the
                        // service can find the right playlist, plus the track title when one
                        // exists.
                        Intent resultIntent = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);
                        resultIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        resultIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (playlist != null)
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        resultIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio68797_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            resultIntent.putExtra(EXTRA_TITLE, title);

                        // Now we need another intent to start PlaylistManager to load the
                        // current playlist.

                        Intent loadIntent = Radio68797_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // The load intent travels inside the play intent as a PendingIntent,
                        // letting its receiver have the manager load this station's saved playlist
                        // file.
                        resultIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, resultIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A connected cache service is called directly; otherwise the same
                            // download with autoplay is requested through startService.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            else
                            {
                                Intent serviceIntent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
                                serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio68797");
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            
            case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD:
                if	(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Plain download uses the same two routes as download-and-play, with
                        // autoplay false on the intent route.
                        if (audioCacheService == null)
                        {
                            Intent serviceIntent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(serviceIntent);
                        }
                        else
                            audioCacheService.startDownload(audioItem.uri);
                    }
                }
                break;

            case AUDIO_CONTEXT_MENU_GROUP_STOP_DOWNLOAD:
                // Cancelling needs the connected cache service; the item uri serves as the
                // download key.
                if	((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if	(audioItem != null)
                    {
                        String downloadKey = audioItem.uri;
                        audioCacheService.cancelDownload(downloadKey);
                    }
                }
                break;
           
            case AUDIO_CONTEXT_MENU_GROUP_DELETE:
                if	(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if	(audioItem != null)
                    {
                        // Deletes the cached copy keyed by uri, through the connected service or a
                        // delete intent.
                        if (audioCacheService == null)
                        {
                            Intent serviceIntent = new Intent(CACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(serviceIntent);
                        }
                        else
                            audioCacheService.delete(audioItem.uri);
                    }
                }
                break;
            
            case AUDIO_CONTEXT_MENU_GROUP_SHARE:
                if (shareAllowed)
                {
                	Intent shareIntent = null;
                	
	                if (playlist != null)
	                {
	                    AudioItem audioItem = playlist.getItem(position);
	                    if (audioItem != null)
	                    {
	                        // buildNowPlayingText returns "" for an item with no title and no uri,
	                        // and the share text then names the station instead.
	                        String extraText = buildNowPlayingText(audioItem);
	                        if	(extraText.length() == 0)
	                            extraText = getString(R.string.listening_to, StationNames.getName(this, toolbarThemeAttr));
	                        shareIntent = new Intent(Intent.ACTION_SEND);
	                        shareIntent.setType("text/plain");
	                        shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
	            		}
	                    else
	                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            	}
	                else
	                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	                
	                if	(shareIntent != null)	                
	                	startActivity(shareIntent);
                }
                break;
            
            case AUDIO_CONTEXT_MENU_GROUP_PLAY:
            case AUDIO_CONTEXT_MENU_GROUP_PLAY_STREAM:
                // Both play groups start the row through playTrackAt, the same path as a plain row
                // tap.
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio68797");
                break;

			case AUDIO_CONTEXT_MENU_GROUP_PAUSE:
                if	((audioService != null) && (playlist != null))
                {
                    // Pause and stop apply only when the row is the service's current track on
                    // this same playlist; other rows are ignored.
                    if	(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                    	audioService.playerType = 3;
                    	audioService.setAutoResume(false);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(serviceIntent);
                    }
                }
				break;

            case AUDIO_CONTEXT_MENU_GROUP_STOP_PLAYBACK:
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                    	audioService.playerType = 3;
                    	audioService.setAutoResume(false);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(serviceIntent);
                    }
                }
                break;
                
            case AUDIO_CONTEXT_MENU_GROUP_RESET_POSITION:
				if ((audioService != null) && (playlist != null))
				{
					// For the current row playback is stopped before its saved progress is reset;
					// another row only has its progress reset, which needs the connected cache
					// service. The list redraws only when something was done.
					boolean refreshNeeded = false;
                    if	(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                    	audioService.playerType = 3;
                    	audioService.setAutoResume(false);

						audioService.stopPlayback();

                    	if	((audioCacheService != null))
							audioCacheService.setProgress(playlist.getUri(position), 0);
						refreshNeeded = true;
                    }
                    else
					{
                    	if	((audioCacheService != null))
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
							refreshNeeded = true;
						}
					}

					if	(refreshNeeded)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
                    }
				}
                break;
            
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is fetched before any receiver is registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio68797_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout instead of
            // replacing it; a null inflation hides the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when not yet set, and updatePlayPauseButtons repeats the same
        // lazy lookup.
        if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

	    if (toolbarThemeAttr == -1)
		    toolbarThemeAttr = StationNames.getDefaultIndex(this);

        if	(savedInstanceState != null)
        {
            // Restores the dialog text, the scroll and the refresh flags saved in
            // onSaveInstanceState, and puts the saved title back on screen.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null saved item means a lookup was under way; this later makes loadPlaylist
            // receive 0 instead of the daily age.
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
				setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
		// Auto-play extras are read only on a fresh creation, so a rotation does not replay the
		// launch instruction.
		if	(intent != null && savedInstanceState == null)
		{
			autoPlayTrackIndex = intent.getIntExtra(AUDIO_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(AUDIO_FROM_NOTIFICATION, false);
		}

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the list; the spinner shows only during expansion.
        if (Radio68797_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio68797_track_types, R.array.Radio68797_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio68797_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68797_track_types, R.array.Radio68797_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Expandable lists come from the manager's saved file, using
                // PLAYLIST_MAX_AGE_DAILY normally and 0 while a track info dialog is open or being
                // fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? PLAYLIST_MAX_AGE_DAILY : 0L);
            }
			else
			{
                // A non-expandable list is built here from the resource arrays with the saved
                // shuffle mode and repeat OFF, then shown with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = PLAYLIST_NAME;
				builder = builder.fromResources(this, R.array.Radio68797_track_files, R.array.Radio68797_track_titles, R.array.Radio68797_track_descriptions, R.array.Radio68797_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistModeSetting();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
                refreshAdapter();
            }
        }

	    // Hardware volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		final Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (disp != null)
			lastRotation = disp.getRotation();

		// -1 means no swatch text color yet, so applyToolbarColors takes colors from the toolbar
		// theme.
		applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch (id)
        {
            case AUDIO_PLAYER_DIALOG_SHOW_TRACK_INFO:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it
				// before every showing, not only at creation.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
                break;
            case AUDIO_PLAYER_DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request creates a fresh one and onPrepareDialog starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(AUDIO_PLAYER_DIALOG_GETTING_TRACK_INFO);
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

	@Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the action bar with its icon; when showShareAction is false the
        // item is removed.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
			if	(item != null)
			{
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction)
        {
			refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
    	LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

    /**
     * Stops any lookup so its callback does not reach a destroyed activity, and drops the service
     * reference before the base class tears down.
     */
    @Override
    public void onDestroy()
    {
		if (trackInfoTask != null)
		{
            trackInfoTask.cancel(true);
            trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved first so restoreListPosition can return to it when
                // the expanded list reloads.
                saveListPosition();
				expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio68797");
                Analytics.logDetail("Radio", "Refresh", null);
                break;

            case R.id.shuffle_mode_on:
                // The shuffle and repeat items leave handled false in some cases, which lets the
                // base class also process the selection.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if	(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if	(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                    handled = false;
                break;

            case R.id.stop:
                if	(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.share:
                String titleText = "";
                // Share prefers the service's current track: listening_to with its text, then a
                // space and the uri for remote items. Without one it uses the playlist's current
                // row, and finally the station name.
                if ((audioService != null) && audioService.hasCurrentTrack())
				{
					String trackText = audioService.getNowPlayingText();
					if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track)))
						titleText = getString(R.string.listening_to, trackText);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote())
					{
						if (titleText.length() > 0)
							titleText += " ";
						titleText += audioItem.uri;
					}
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					titleText = buildNowPlayingText(playlist.getCurrentItem());
                if	(titleText.length() == 0)
					titleText = getString(R.string.listening_to, StationNames.getName(this, toolbarThemeAttr));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
				startActivity(shareIntent);
                break;

            default:
                handled = false;
                break;
        }
        // The base class is consulted only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }
    
	@Override
    public void onPause()
	{
		super.onPause();

        // Saves the list scroll, current track and player state whenever the screen leaves the
        // foreground.
        saveListPosition();

        retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case AUDIO_PLAYER_DIALOG_SHOW_TRACK_INFO:
			{
				// Each optional field shows its heading, divider and text together when non-empty
				// and hides all three otherwise, so empty fields leave no gaps.
				if	(showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if	(titleText != null)
							titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if	(artistHeading != null)
								artistHeading.setVisibility(View.VISIBLE);
							if	(artistLine != null)
								artistLine.setVisibility(View.VISIBLE);
							if	(artistText != null)
							{
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if	(artistHeading != null)
								artistHeading.setVisibility(View.GONE);
							if	(artistLine != null)
								artistLine.setVisibility(View.GONE);
							if	(artistText != null)
								artistText.setVisibility(View.GONE);
						}

						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

						if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if	(albumHeading != null)
								albumHeading.setVisibility(View.VISIBLE);
							if	(albumLine != null)
								albumLine.setVisibility(View.VISIBLE);
							if	(albumText != null)
							{
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if	(albumHeading != null)
								albumHeading.setVisibility(View.GONE);
							if	(albumLine != null)
								albumLine.setVisibility(View.GONE);
							if	(albumText != null)
								albumText.setVisibility(View.GONE);
						}

						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

						if((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if	(yearHeading != null)
								yearHeading.setVisibility(View.VISIBLE);
							if	(yearLine != null)
								yearLine.setVisibility(View.VISIBLE);
							if	(yearText != null)
							{
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if	(yearHeading != null)
								yearHeading.setVisibility(View.GONE);
							if	(yearLine != null)
								yearLine.setVisibility(View.GONE);
							if	(yearText != null)
								yearText.setVisibility(View.GONE);
						}

						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

						if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if	(shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.VISIBLE);
							if	(shoutcastLine != null)
								shoutcastLine.setVisibility(View.VISIBLE);
							if	(shoutcastText != null)
							{
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if	(shoutcastHeading != null)
								shoutcastHeading.setVisibility(View.GONE);
							if	(shoutcastLine != null)
								shoutcastLine.setVisibility(View.GONE);
							if	(shoutcastText != null)
								shoutcastText.setVisibility(View.GONE);
						}

						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
							if (descriptionHeading != null)
								descriptionHeading.setVisibility(View.VISIBLE);
							if (descriptionLine != null)
								descriptionLine.setVisibility(View.VISIBLE);
							if (descriptionText != null)
							{
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								final ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if	(trackInfoScrollView != null)
								{
									// Posting delays the scroll until the dialog has been laid
									// out, when the content height is known and the saved offset
									// can be reached.
									trackInfoScrollView.post(new Runnable()
										{
											@Override
											public void run()
											{
												trackInfoScrollView.scrollTo(0, trackInfoScrollY);
											}
										});
								}
							}
						}
						else
						{
							if	(descriptionHeading != null)
								descriptionHeading.setVisibility(View.GONE);
							if	(descriptionLine != null)
								descriptionLine.setVisibility(View.GONE);
							if	(descriptionText != null)
								descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

			case AUDIO_PLAYER_DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem trackItem = pendingTrackItem;
                if	(trackItem != null)
                {
                    // Live streams go to RemoteTrackInfoTask with the stream uri, unless that uri
                    // equals lastBadHtml, in which case the item is shown with an empty
                    // StreamInfo.
                    if	(trackItem.type.isLiveStream())
                    {
						if	(isNewTrackText(trackItem.uri))
						{
							pendingTrackItem = trackItem;
							RemoteTrackInfoTask streamInfoTask = new RemoteTrackInfoTask(new Radio68797_TrackInfoDownloadListener(this, trackItem));
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(trackItem.uri);
						}
                        else    // This page already served invalid data, so show the item without stream details.
                        {
                            StreamInfo info = StreamInfo.empty();
                            showTrackInfo(trackItem, info);
                        }
                    }
                    else
                    {
						pendingTrackItem = trackItem;
						// Non-stream items read their tags: bundled assets through AssetInfoTask
						// on a file descriptor, and anything else through HtmlInfoTask on the uri.
						// Both report to the same listener.
						MetadataListener tagInfoListener = new Radio68797_TrackInfoMetadataListener(this, trackItem);

						if (trackItem.isAsset())
						{
							AssetInfoTask assetTrackInfoTask = new AssetInfoTask(tagInfoListener);
							trackInfoTask = assetTrackInfoTask;
							try
							{
								String assetName = trackItem.uri;
								String dirName = (playlist != null) ? playlist.folder : null;
								// The playlist folder prefixes the asset name, e.g. folder "radio"
								// and uri "a.mp3" give "radio/a.mp3"; an empty or null folder
								// leaves the name as it is.
								if ((dirName != null) && !"".equals(dirName))
									assetName = dirName + "/" + assetName;
								// openFd throws for a missing asset and for an asset stored
								// compressed in the APK. Both cases show the item's own info.
								AssetFileDescriptor descriptor = getAssets().openFd(assetName);
								assetTrackInfoTask.execute(descriptor);
							} catch (IOException e)
							{
								// On failure the lookup is cleared and an error runnable is
								// posted, so the progress dialog is handled on the handler's
								// thread rather than inside this callback.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
	                            if (mainHandler != null)
	                            {
	                                mainHandler.post(new Radio68797_TrackInfoErrorRunnable(this, trackItem));
	                            }
	                        }
						}
						else
						{
							HtmlInfoTask remoteTrackInfoTask = new HtmlInfoTask(tagInfoListener);
							trackInfoTask = remoteTrackInfoTask;
							remoteTrackInfoTask.execute(trackItem.uri);
						}
                    }
                }
                else
                {
                    // Reaching here without an item posts the unable-to-get-info runnable and logs
                    // the case.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Radio68797_UnableToGetInfoRunnable(this));
                    }
                    Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from checkPermissionAndSetRingtone and use the stored position; an
        // empty result array, which a cancelled request produces, counts as denied. The pending
        // pair is cleared for every code.
        switch (requestCode)
        {
            case 1:
                if	((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneForItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                break;
    
            case 2:
                if	((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneForItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                break;
    
            case 3:
                if	((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setRingtoneForItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionType = -1;
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();

        // Only expandable playlists refresh on return: the manager's stored status picks between
        // expanding again (EXPANDED) and reloading the saved file with the daily age (SAVED);
        // other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.reset();

			PlaylistStatus status = Radio68797_PlaylistManager.readStatus(this);
			if	(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(PLAYLIST_MAX_AGE_DAILY);
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

	}

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The in-flight row is saved so onCreate can tell that a lookup was under way.
		if	(pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Scroll is captured only while the dialog shows; otherwise the key is left out and
		// onCreate restores 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null)
			{
				trackInfoScrollY = trackInfoScrollView.getScrollY();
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
    public void onStart()
    {
        super.onStart();

        // The player type preference is reread each time the screen becomes visible.
        streamType = PodcastPreferences.getPlayerType(this);

        boolean pendingOrBound = serviceBound;
        // bindPending prevents a second bind while the first has not yet connected, since
        // serviceBound turns true only in onServiceConnected.
        if	((!pendingOrBound && !bindPending))
        {
			bindPending = true;
            Intent intent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, which keeps registration and unregistration paired.
        if	(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(AUDIO_STATE_CHANGED);
            intentFilter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(AUDIO_POSITION_CHANGED);
            intentFilter.addAction(AUDIO_TRACK_CHANGED);
            intentFilter.addAction(AUDIO_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

        if	(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(RINGTONE_ACTION_SET);
            intentFilter.addAction(RINGTONE_ACTION_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
	            broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if	(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_BROADCAST_LOADED);
            intentFilter.addAction(PLAYLIST_BROADCAST_NOT_LOADED);
            intentFilter.addAction(PLAYLIST_BROADCAST_SAVED);
            intentFilter.addAction(PLAYLIST_BROADCAST_EXPANDED);
            intentFilter.addAction(PLAYLIST_BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
	            broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes the controls at once for a service still held from an earlier binding, before
        // the new connection arrives.
        updateNowPlayingUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // Saves the playlist unless the manager is already saving or expanding, so two writes
            // of the same file do not overlap.
            if	(!Radio68797_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

		if	(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // A pending bind is also unbound, because bindService registered the connection even
        // before it connected.
        if	(serviceBound || bindPending)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        
        if	(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if	(setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if	(playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// These view fields are nulled so the lazy lookups in setTrackTitle and the state handler
		// find them again after restart.
		trackTitleView = null;
        seekBar = null;

        // The blink and the progress updates start again when the service connects on the next
        // onStart.
        if (blinkTask != null)
            blinkTask.stop();
        if (timeCurrentView != null)
        {
            timeCurrentView.setVisibility(View.VISIBLE);
            // Removes a pending progressUpdater from the time view so it stops running while the
            // screen is not visible.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no background color was found, so only the text colors are updated.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;

			LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playerControls != null)
				playerControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(textColor);
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{

	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio68797_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private void applyToolbarColors(int textColor)
	{
		// With no swatch color the toolbar theme's primary color becomes the accent; if the theme
		// cannot be resolved, accentColor keeps its previous value. The darker accent comes from
		// the theme's secondary color when available.
		if	(textColor == -1)
		{
			int activityThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (activityThemeId != 0)
			{
				Context detailsColorsId = ThemeUtils.getThemedContext(this, activityThemeId);
				textColor = ThemeUtils.getPrimaryColor(detailsColorsId);
				accentColor = textColor;
			}
		}
		else
			accentColor = textColor;

		accentColorDark = accentColor;
		int activityThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (activityThemeId != 0)
		{
			Context detailsColorsId = ThemeUtils.getThemedContext(this, activityThemeId);
			accentColorDark = ThemeUtils.getSecondaryColor(detailsColorsId, accentColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, which keeps their shape and replaces
		// their color with the accent.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(accentColor);

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(accentColor);

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null)
			stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

    private void setRingtoneForItem(int position, int type)
    {
		// Checks run in order: external storage mounted, playlist present, valid row, not a live
		// stream, and a phone radio for ringtones. Each failure shows its own toast, and only a
		// pass starts SetRingtoneService with item, folder and type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
                AudioItem selectedItem = null;
                if	(playlist.isValidIndex(position))
                    selectedItem = playlist.getItem(position);
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
					{
						String typeName = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneStorageAvailable() && (type == RingtoneManager.TYPE_RINGTONE))
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, selectedItem);
						intent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
						intent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, type);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
		else
		{
			String typeName = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
		}
	}

    private boolean isCurrentPlaylistPlaying()
    {
        // True whenever the service holds a playlist matching the local one, whether playing,
        // paused or stopped.
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }

	private boolean isPhoneStorageAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean phoneStorageAvailable;
		// A device that reports no phone type counts as lacking phone storage; a null
		// TelephonyManager counts as available.
		if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE))
			phoneStorageAvailable = false;
		else
			phoneStorageAvailable = true;
		return phoneStorageAvailable;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    private void showStatusToast(String text)
    {
        if	((text != null) && (text.length() > 0))
        {
            // One Toast is created lazily and reused, so rapid mode changes replace its text
            // instead of queuing several toasts.
            if	(statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if	(statusToast != null)
            {
                statusToast.setText(text);
                statusToast.show();
            }
        }        
    }

    private void showPermissionDialog(String messageText, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and cancel share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

	private String getRingtoneTypeName(int type)
	{
		String typeName;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
    
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
    
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
                
            default:
                // Callers pass only the three RingtoneManager types used above; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
		return typeName;
	}

    private void updatePlayPauseButtons(boolean playing)
    {
		// Playing counts only when the service holds this playlist, so exactly one of play and
		// pause is visible and another station's playback shows the play button.
		boolean currentPlaying = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (currentPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

		if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (currentPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

	private void setTimeText(String t)
	{
		// The time view is looked up lazily because onStop may run before any update.
		if(timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(t);

	}

    private void showWriteSettingsDialog(final int requestCode, final int typeCode)
    {
        // Stores the request so onActivityResult can resume it after the system settings screen
        // returns with code 50.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionType = typeCode;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequestCode = -1;
                pendingPermissionType = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

	private boolean canWriteSettings()
	{
		boolean canWrite;
		// Write-settings access is granted at install time below Android M, so only M and later
		// need Settings.System.canWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;
		return canWrite;
	}

    private void loadPlaylist(long maxAge)
    {
		Intent serviceIntent = new Intent(PLAYLIST_ACTION_LOAD, null, this, Radio68797_PlaylistManager.class);
		serviceIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
		// The max age is in milliseconds and is handed to the manager with the playlist file name.
		serviceIntent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAge);
		startService(serviceIntent);
    }

    private void startRefreshSpinner()
    {
        // Without the menu item the request is parked in progressWhenReady for
        // onCreateOptionsMenu.
        if	(refreshMenuItem == null)
            progressWhenReady = true;
        else
        {
			progressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshSpinner()
    {
		if	(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressWhenReady = false;
    }

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to the first row when nothing was saved; getPreferences uses this
			// activity's own preferences file.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if	(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, returned when no row is fully visible, is stored as row 0.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
        // The local list, the service's list (possibly the same object) and the shared preference
        // all get the mode, so getPlaylistModeSetting returns it on the next load.
        if	(playlist != null)
			playlist.shuffleMode = mode;

        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if	(p != null)
			p.shuffleMode = mode;

        // Persist the mode in the shared player preferences.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

		if	((message != null) && (message.length() > 0))
			showStatusToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
        // The service applies the repeat mode through setRepeatMode while the local list only
        // stores it, and the preference keeps it under PREF_REPEAT_MODE.
        if	(audioService != null)
			audioService.setRepeatMode(mode);
		
        if	(playlist != null)
			playlist.repeatMode = mode;

		// Persist the mode in the shared player preferences.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
            if	(editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
			}
		}

		if	((message != null) && (message.length() > 0))
			showStatusToast(message);
	}

	// Carries the service's current track over to the new playlist and hands the playlist to the service.
	private void syncWithAudioService(Playlist newPlaylist)
	{
		// Both callers assign newPlaylist to playlist just before this call, so matches(playlist)
		// compares the service's playlist with the new one.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				if (!servicePlaylist.matches(playlist))
				{
					// If the service holds another playlist, it keeps playing it and nothing is
					// handed over.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
				}

				// The service's own index is trusted only if it points at the item the service is
				// actually playing; otherwise the new list is searched by item and then by uri,
				// e.g. a current uri found at row 4 of the new list gives index 4.
				int index = servicePlaylist.getCurrentIndex();
				if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
						index = -1;
				}
				// An index that is not found (-1) leaves the new list's index alone, but the
				// service's playback state is copied either way.
				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
				newPlaylist.playerState = audioService.getState();
			}
			// Past the early return the service always receives the new list, including when it
			// had no playlist before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean cacheFileExists(String localPath)
	{
		// Paths are relative to the cache service's directory; an unbound service or a null or
		// empty path counts as no file.
		return (audioCacheService != null) && (localPath != null) && (localPath.length() > 0)
				&& new File(audioCacheService.getCacheDirectory(), localPath).exists();
	}

	/**
	 * Walks the playlist in the background and reconciles each cache record with the files on disk
	 * and the service's playback, stopping between rows once cancelled; the returned flag tells
	 * onPostExecute whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio68797 activityRef;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			if ((activityRef.playlist != null) && (activityRef.audioCacheService != null))
			{
				// With caching disabled every file counts as absent, so cached records are marked
				// missing.
				boolean cacheFilesExist = CachePrefs.isCacheEnabled();
				boolean completeCachingFilesInQueue = CachePrefs.isAutoDownloadEnabled();

				if (activityRef.audioService != null)
				{
					boolean playlistsMatch = activityRef.playlist.matches(activityRef.audioService.getPlaylist());

					AudioItem currentAudioItem;
					// When the lists differ the current item is AudioItem.empty(), and any row
					// still marked PLAYING or STREAMING is set to STOPPED because playlistsMatch
					// is false.
					if (playlistsMatch)
						currentAudioItem = activityRef.audioService.getCurrentItem();
					else
						currentAudioItem = AudioItem.empty();

					int playlistSize = activityRef.playlist.size();
					for (int playlistIndex = 0; (playlistIndex < playlistSize) && !isCancelled(); ++playlistIndex)
					{
						AudioItem audioItem = activityRef.playlist.getItem(playlistIndex);
						if (audioItem != null)
						{
							String downloadKey = audioItem.uri;
							CacheItem cacheItem;

							boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);

							if (activityRef.audioCacheService.hasItem(downloadKey))
							{
								cacheItem = activityRef.audioCacheService.getItem(downloadKey);
								// A cached record whose file is gone is marked missing; a
								// DOWNLOADED record not yet flagged cached is confirmed if its
								// file exists and reset to NONE otherwise.
								if (cacheItem.cached)
								{
									boolean localFileExists = cacheFilesExist && activityRef.cacheFileExists(cacheItem.fileName);
									if	(!localFileExists)
									{
										activityRef.audioCacheService.setFileExists(downloadKey, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean localFileExists = cacheFilesExist && activityRef.cacheFileExists(cacheItem.fileName);
									if	(localFileExists)
										activityRef.audioCacheService.setFileExists(downloadKey, true);
									else
										activityRef.audioCacheService.setState(downloadKey, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState downloadState = cacheItem.state;
								// Queued downloadable rows start downloading only when
								// auto-download is enabled.
								if ((completeCachingFilesInQueue) && (downloadState == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										activityRef.audioCacheService.startDownload(audioItem.uri);
								}
								else if ((downloadState == CacheItem.CacheState.PLAYING) ||
                                         (downloadState == CacheItem.CacheState.STREAMING))
                                {
                                    if (!playlistsMatch || !isCurrentItem)
                                    {
                                        activityRef.audioCacheService.setState(downloadKey, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
							}

							// The current row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED when paused, and it is left unchanged
							// when stopped.
							if (playlistsMatch && isCurrentItem)
							{
								CacheItem.CacheState playbackState;
								if (activityRef.audioService.isPlaying())
								{
									if (activityRef.audioService.isStreaming())
										playbackState = CacheItem.CacheState.STREAMING;
									else
										playbackState = CacheItem.CacheState.PLAYING;
								}
								else if (activityRef.audioService.isPaused())
									playbackState = CacheItem.CacheState.PAUSED;
								else
									continue;
								activityRef.audioCacheService.setState(downloadKey, playbackState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file checks run; playback states are left as they
					// are.
					int playlistSize = activityRef.playlist.size();
					for (int playlistIndex = 0; (playlistIndex < playlistSize) && !isCancelled(); ++playlistIndex)
					{
						AudioItem audioItem = activityRef.playlist.getItem(playlistIndex);
						if (audioItem != null)
						{
							String downloadKey = audioItem.uri;
							if (activityRef.audioCacheService.hasItem(downloadKey))
							{
								CacheItem cacheItem = activityRef.audioCacheService.getItem(downloadKey);
								if (cacheItem.cached)
								{
									boolean downloadExists = cacheFilesExist && activityRef.cacheFileExists(cacheItem.fileName);
									if (downloadExists)
										continue;
									activityRef.audioCacheService.setFileExists(downloadKey, false);
									changed = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean localFileExists = cacheFilesExist && activityRef.cacheFileExists(cacheItem.fileName);
									if	(localFileExists)
										activityRef.audioCacheService.setFileExists(downloadKey, true);
									else
										activityRef.audioCacheService.setState(downloadKey, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activityRef.playlist != null)
			{
                AudioCacheService cacheService = activityRef.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // A cancelled task or one with no changes does not redraw the list.
            if	(!this.isCancelled() && changed && (activityRef.recyclerView != null))
            {
				RecyclerView.Adapter adapter = activityRef.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // A named preferences file rather than getPreferences, so the shuffle and repeat modes do
        // not live in this activity's own file.
        return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistModeSetting()
    {
        Playlist.ShuffleMode shuffleMode = null;
        // The saved preference wins; without it the mode comes from the playlist, then the
        // service, then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
        String savedMode = getPlayerPreferences().getString(PREF_PLAYLIST_MODE, null);
        if (savedMode != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        if (shuffleMode == null)
        {
            if	(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if	(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

	private void refreshAdapter()
	{
        if (recyclerView == null)
            return;

		// The first call creates the adapter with this activity as all three listeners; later
		// calls only repoint it at the current playlist.
		if (recyclerView.getAdapter() == null)
		{
			RecyclerView.Adapter newAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68797);
			recyclerView.setAdapter(newAdapter);
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrackIndex >= 0)
            {
                // If we were called with an auto play on launch instruction, then
                // start playback if either the service was already playing or the
				// new audio items differ from those playing with the service.
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped or paused on another list,
                // e.g. a service paused on this same list is left paused. The row is consumed
                // either way.
                if	(audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
			}
            else
			{
				// Without a pending request nothing more happens; autoPlayPending is cleared only
				// when both a playlist and a service exist.
				if (!autoPlayPending)
					return;
				boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch))
					playTrackAt(0);
			}

            autoPlayPending = false;
		}
	}

    private void playTrackAt(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra(EXTRA_TRACK_INDEX, position);
            
				startService(serviceIntent);

                // Nulling the title view makes updateNowPlayingUi fetch the now-playing text
                // again, since it writes the title only when this field is null.
                trackTitleView = null;

                if	(!serviceBound)
                {
    				bindPending = true;
    				// The same play intent binds the service when no connection exists, and
    				// onServiceConnected then refreshes the controls.
    				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateNowPlayingUi();
            }
        }
    }

	void showTrackInfo(final AudioItem item, final StreamInfo cijInfo) 
	{
		// Called by the lookup listeners; the lookup is cleared at once, while the dialog work is
		// posted to the handler's thread.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (mainHandler != null)
		{
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
					removeDialog(AUDIO_PLAYER_DIALOG_GETTING_TRACK_INFO);
					String title;
					String metadataText = "";
					String eol = System.getProperty("line.separator");
					// StreamInfo.empty() is compared by reference. Stream details add the song
					// title two line breaks under the item title and a block of status, listener
					// counts and bitrate lines.
					if ((cijInfo != null) && (cijInfo != StreamInfo.empty()))
					{
						if (cijInfo.getSongTitle().length() > 0)
							title = item.title + eol + eol + cijInfo.getSongTitle();
						else
							title = item.title;
                        StringBuilder sb = new StringBuilder();
						// A non-zero status reads as online, and zero as offline.
						sb.append(getString(cijInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(eol);
						sb.append(getString(R.string.metadata_current_listeners, cijInfo.currentListeners, cijInfo.uniqueListeners)).append(eol);
						sb.append(getString(R.string.metadata_peak_listeners, cijInfo.peakListeners)).append(eol);
						sb.append(getString(R.string.metadata_max_listeners, cijInfo.maxListeners)).append(eol);
						sb.append(getString(R.string.metadata_bitrate, cijInfo.bitrate));
						metadataText = sb.toString();
					}
					else
						title = item.title;
                    // Album, artist and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the playlist item.
                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = metadataText;
                    trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_PLAYER_DIALOG_SHOW_TRACK_INFO);
					Analytics.logDetail("Radio", "Show Track Info", isNewTrackText(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Drops the running lookup, as its result has arrived.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    private boolean isNewTrackText(String htmlText)
    {
        // A null uri is never new, and a uri equal to lastBadHtml is not new either.
        return ((htmlText != null) && !htmlText.equals(lastBadHtml));
    }

    private void expandPlaylist()
    {
		Intent i = new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), Radio68797_PlaylistManager.class);
		// The manager is seeded with a bare builder playlist holding path, modes and owner class;
		// the resource array ids travel in the intent, and SAVE_AFTER_EXPANDING asks the manager
		// to save once done.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = PLAYLIST_NAME;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        builder.shuffleMode = getPlaylistModeSetting();

		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
        Radio68797_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra(PLAYLIST_EXTRA_FILES_RES_ID, R.array.Radio68797_track_files);
        i.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID, R.array.Radio68797_track_titles);
        i.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio68797_track_descriptions);
        i.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, R.array.Radio68797_track_types);
        i.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);
        i.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(i);
        startRefreshSpinner();
    }

    private void savePlaylist()
    {
        Intent serviceIntent = new Intent(PLAYLIST_ACTION_SAVE, null, this, Radio68797_PlaylistManager.class);
        serviceIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);

        // The manager saves whatever getCurrentPlaylist holds, so the playlist is set before the
        // service is started.
        Radio68797_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

	private void updateNowPlayingUi()
	{
        boolean playlistsMatch = (audioService != null) && isCurrentPlaylistPlaying();

	    // Acts only while the service holds this playlist; otherwise the controls keep whatever
	    // they show.
	    if	(playlistsMatch)
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int currentPos = audioService.getPosition();
				// A position of -1 means none is known and shows as 0:00.
				setTimeText(currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00");
				if (audioService.isPlaying())
				{
				    if	(timeCurrentView != null)
				        timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
		}
	}

    /**
     * Reschedules itself every 1000 ms on the seek bar when present, otherwise on the time view,
     * and stops once the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
        }
    };

    private void setTrackTitle(String s)
    {
        // The text is stored even when no title view exists yet, so onSaveInstanceState and the
        // stop logic see it.
        statusText = s;
		if(trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(s);

	}

    /**
     * The title gets any of artist, album and year in brackets, skipping the missing ones. For
     * example, "Song (Artist, 1999)" when there is no album. A shareable uri follows after a
     * space. Without a title, only the uri is used. A non-empty result is wrapped in
     * R.string.listening_to; otherwise an empty string is returned.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if	(item != null)
        {
            String title = item.title;
            if	((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if	(hasArtist || hasAlbum || hasYear)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title).append(" (");
                    if	(hasArtist)
                    {
                        sb.append(artist);
                        if	(hasAlbum)
                        {
                            sb.append(", ");
                            sb.append(album);
                            if	(hasYear)
                            {
                                sb.append(", ");
                                sb.append(year);
                            }
                        }
                        else if	(hasYear)
                        {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if	(hasAlbum)
                    {
                        sb.append(album);
                        if	(hasYear)
                        {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if	(hasYear)
                    {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                if	(item.isRemote())
                {
                    if	(title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                nowPlayingText = title;
            }
            else
            {
                String uri = item.uri;
                if	((uri != null) && (uri.length() > 0))
                    nowPlayingText = item.uri;
            }
        }
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

	private static String getAnalyticsEventName()
	{
		// Builds "radio_event" from the lowercased category plus the suffix.
		return "Radio".toLowerCase() + "_event";
	}

    /**
     * These actions and extra keys must match the ones AudioService, AudioCacheService,
     * SetRingtoneService and the playlist manager check, since all traffic between them goes
     * through intents.
     */
    final static String AUDIO_ACTION_START = "com.mivorio.dev396765.app377067.audio.action.START";
    final static String AUDIO_ACTION_PLAY = "com.mivorio.dev396765.app377067.audio.action.PLAY";

    final static String EXTRA_TRACK_INDEX = "com.mivorio.dev396765.app377067.extra.TRACK_INDEX";
    final static String EXTRA_PLAYER_TYPE = "com.mivorio.dev396765.app377067.extra.PLAYER_TYPE";
    final static String EXTRA_STATE = "com.mivorio.dev396765.app377067.extra.STATE";
    final static String EXTRA_SEEK_POSITION = "com.mivorio.dev396765.app377067.extra.SEEK_POSITION";
    final static String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT";
    final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE";
    final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app377067.extra.PLAYLIST_ID";
    final static String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX";
    final static String EXTRA_TITLE = "com.mivorio.dev396765.app377067.extra.TITLE";
    final static String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT";
    final static String EXTRA_FROM_URI = "com.mivorio.dev396765.app377067.extra.FROM_URI";
    final static String EXTRA_AUTOPLAY = "com.mivorio.dev396765.app377067.extra.AUTOPLAY";
    final static String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT";

    final static String CACHE_ACTION_DOWNLOAD = "com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD";
    final static String CACHE_ACTION_DELETE = "com.mivorio.dev396765.app377067.AudioCache.action.DELETE";

    final static String RINGTONE_ACTION_SET = "com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET";
    final static String RINGTONE_ACTION_ERROR = "com.mivorio.dev396765.app377067.SetRingtoneService.ERROR";
    final static String RINGTONE_EXTRA_AUDIO_ITEM = "com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM";
    final static String RINGTONE_EXTRA_AUDIO_FOLDER = "com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER";
    final static String RINGTONE_EXTRA_RINGTONE_TYPE = "com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE";

    final static String PLAYLIST_ACTION_LOAD = "com.mivorio.dev396765.app377067.Radio68797.PlaylistManager.action.LOAD";
    final static String PLAYLIST_ACTION_EXPAND = "com.mivorio.dev396765.app377067.Radio68797.PlaylistManager.action.EXPAND";
    final static String PLAYLIST_ACTION_SAVE = "com.mivorio.dev396765.app377067.Radio68797.PlaylistManager.action.SAVE";
    final static String PLAYLIST_BROADCAST_LOADED = "com.mivorio.dev396765.app377067.Radio68797.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String PLAYLIST_BROADCAST_NOT_LOADED = "com.mivorio.dev396765.app377067.Radio68797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String PLAYLIST_BROADCAST_SAVED = "com.mivorio.dev396765.app377067.Radio68797.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final static String PLAYLIST_BROADCAST_EXPANDED = "com.mivorio.dev396765.app377067.Radio68797.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String PLAYLIST_BROADCAST_ERROR = "com.mivorio.dev396765.app377067.Radio68797.PlaylistManager.broadcast.ERROR";
    final static String PLAYLIST_EXTRA_FILENAME = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME";
    final static String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String PLAYLIST_EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID";
    final static String PLAYLIST_EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID";
    final static String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    final static String PLAYLIST_EXTRA_STATUS = "com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS";
    /**
     * One file name is shared by load, save and expand requests, so all three act on the same
     * saved playlist.
     */
    final static String PLAYLIST_FILENAME = "Radio68797_playlist.json";
    final static String PLAYLIST_NAME = "Radio68797/radio_playlist_15";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, one day.
     */
    final static long PLAYLIST_MAX_AGE_DAILY = 86400000L;

    /**
     * Each group id matches a case in onContextItemSelected, and the menu item id carries the row
     * position.
     */
    final static int AUDIO_CONTEXT_MENU_GROUP_INFO = 6;
    final static int AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1;
    final static int AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    final static int AUDIO_CONTEXT_MENU_GROUP_ALARM = 3;
    final static int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
    final static int AUDIO_CONTEXT_MENU_GROUP_PLAY = 14;
    final static int AUDIO_CONTEXT_MENU_GROUP_PLAY_STREAM = 15;
    final static int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
    final static int AUDIO_CONTEXT_MENU_GROUP_STOP_PLAYBACK = 17;
    final static int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    final static int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    final static int AUDIO_CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;
	final static int AUDIO_CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    final static int AUDIO_CONTEXT_MENU_GROUP_DELETE = 19;

    final static String AUDIO_STATE_CHANGED = "com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED";
    final static String AUDIO_POSITION_CHANGED = "com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED";
    final static String AUDIO_TRACK_CHANGED = "com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED";
    final static String AUDIO_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED";
    final static String AUDIO_ERROR = "com.mivorio.dev396765.app377067.broadcast.ERROR";
    
    final static String AUDIO_AUTO_PLAY_TRACK = "AutoPlayTrack";
    final static String AUDIO_FROM_NOTIFICATION = "fromNotification";
    
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; GETTING_TRACK_INFO is the
     * progress dialog that starts the lookup.
     */
    final static int AUDIO_PLAYER_DIALOG_GETTING_TRACK_INFO = 3;
    final static int AUDIO_PLAYER_DIALOG_SHOW_TRACK_INFO = 2;

    /**
     * Keys within getPlayerPreferences; the shuffle value is an enum name read back with valueOf.
     */
    final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    final static String PREF_REPEAT_MODE = "REPEAT_MODE";
    
    private Toast statusToast = null;

    /**
     * Start values used until applyToolbarColors sets the accent colors.
     */
    private int accentColor = -536870913;
    private int accentColorDark = -536870913;

    private static boolean sFirstLaunch = true;
    /**
     * Static, so a single checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
}
