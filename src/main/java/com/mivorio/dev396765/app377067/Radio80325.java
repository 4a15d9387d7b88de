/*
 * Runs a screen that lists radio tracks and drives playback through a bound AudioService, using
 * start-service intents for play, pause, stop, previous and next. A playlist built from resource
 * arrays is used directly. An expandable playlist is requested from Radio80325_PlaylistManager
 * with load and expand intents, and the result comes back through PlaylistManagerReceiver, which
 * replaces the playlist field and hands it on to the service. onStart binds the service and
 * registers the local receivers, and onStop saves, unbinds and unregisters them, so
 * service-dependent state only holds between these two calls. Ringtone, notification and alarm
 * sounds pass through a write-settings check and a storage permission check, with the pending
 * request code and track index kept in fields across dialogs and activity results. Track info
 * lookups run as background tasks and report back through showTrackInfo, which posts the result
 * dialog on the handler.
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
 * The three listener interfaces route row taps, row context menus and the control buttons back
 * into this activity, which passes itself to the list adapter for the first two.
 */
public class Radio80325 extends MivorioActivity implements
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener, View.OnClickListener {
	/**
	 * Shared by every instance of the activity and used only by isParentReachable, which passes
	 * the literal "material".
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	// Activity state
	private PlayerType playerType;
	/**
	 * Despite the name, the value is used as an index: -1 means unset, onCreate replaces it with
	 * StationNames.getDefaultIndex, and share texts pass it to StationNames.getName.
	 */
	int themeColor;
	private String statusText;
	private View trackInfoView;
	/**
	 * Vertical offset of the track info dialog's scroll view. It is saved in onSaveInstanceState,
	 * applied again in onPrepareDialog through a posted scroll, and set back to 0 whenever a new
	 * info dialog is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo text fields are filled by setTrackInfo, read by onPrepareDialog for dialog 2,
	 * and saved and restored with the instance state so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched for the progress dialog (id 3). When a saved state
	 * still holds one, onCreate treats a lookup as pending and skips the usual playlist max age.
	 */
	AudioItem trackInfoItem;
	/**
	 * The lookup task that is running. It is cancelled when the progress dialog is cancelled and
	 * in onDestroy, and cleared by showTrackInfo and dismissLoading.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * A URL saved under the key "LastBad7Html". isNewTrackHtml treats a live stream with this
	 * exact URL as having no status page, so no remote lookup is started for it.
	 */
	volatile String lastBadHtml;
	/**
	 * Set once in onCreate from the default display's rotation; -1 until then.
	 */
	private int displayRotation;

	// Toolbar colors
	private int toolbarColor;
	/**
	 * Both colors start at a fixed value from the constructor. applyToolbarColors replaces them
	 * and tints the play, pause and stop buttons and the title and time texts with primaryColor.
	 */
	private int primaryColor;
	private int secondaryColor;
	
	// Options
	private boolean ringtoneEnabled;
	/**
	 * These flags gate the context menu entries and the matching handlers in
	 * onContextItemSelected. The three sound options start false and the two share options start
	 * true.
	 */
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean contextShareEnabled;
	private boolean shareOptionEnabled;
	
	// Option Menu
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is requested before the refresh menu item exists.
	 * onCreateOptionsMenu then starts the animation, and the flag is saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item. It is set true for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	
	// Playlist and UI
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Assigned in audioConnection.onServiceConnected and cleared in onDestroy. Every use checks it
	 * for null because clicks and broadcasts can arrive before the binding completes.
	 */
	private AudioService audioService;
	/**
	 * Assigned only by cacheConnection. While it is null, the download and delete actions fall
	 * back to starting AudioCacheService with intents.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * These view references are found lazily with findViewById. onStop clears trackTitleView and
	 * seekBar, and playTrackAt clears trackTitleView, so they are looked up again later.
	 */
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	/**
	 * bindRequested becomes true as soon as bindService is called, and serviceBound only once the
	 * connection arrives. onStop unbinds if either is set and resets both, so onStart binds again.
	 */
	private boolean serviceBound;
	private boolean cacheBound;
	private boolean bindRequested;
	/**
	 * True while the track info dialog is showing. The dialog's OK and cancel listeners reset it,
	 * and it is saved across recreation.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	private boolean blinkState;
	/**
	 * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
	 * It is used once by refreshTrackList or onServiceConnected, whichever runs with both a
	 * playlist and a service, and then reset to -1.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	
	// Permissions
	private int pendingRequestCode;
	/**
	 * Codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, and -1 means
	 * nothing is pending. The pair survives the permission dialogs, the system settings screen and
	 * the permission callback, and is reset on denial, cancel or completion.
	 */
	private int pendingTrackIndex;
	
	// Notifications
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The three receivers are registered with the local broadcast manager in onStart, then
	 * unregistered and set to null in onStop.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	
	// Background tasks
	private LoadTask trackInfoTask;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	// Misc
	private AudioServiceReceiver audioReceiver;
	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created in the constructor, so it posts to the thread that built the activity. Track info
	 * results and errors are shown through it.
	 */
	private final Handler handler;

	/**
	 * -1 marks "not set" for the color index, the auto-play track, the rotation and the pending
	 * permission pair.
	 */
	public Radio80325() {
		super();
		this.playerType = PlayerType.STREAM;
		this.themeColor = -1;
		this.autoPlayTrack = -1;
		this.displayRotation = -1;
		this.serviceBound = false;
		this.bindRequested = false;
		this.blinkState = false;
		this.toast = null;
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
		this.handler = new Handler();
		this.primaryColor = -536870913;
		this.secondaryColor = -536870913;
		this.ringtoneEnabled = false;
		this.notificationEnabled = false;
		this.alarmEnabled = false;
		this.contextShareEnabled = true;
		this.shareOptionEnabled = true;
	}

	// Implement OnClickListener 
	@Override
	public void onClick(View view) {
		// A null view is ignored. Each branch matches a control id from the inflated controls
		// layout or the mode indicators.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// The service gets this playlist and player type 3 before the play intent, and
					// the same type goes in the intent's PLAYER_TYPE extra.
					audioService.playerType = 3;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, Radio80325.this, audioService.getClass());
					// With no playlist, track 0 is requested.
					intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
					startService(intent);
					
					// The return values of these two calls are not used; the event is logged with
					// literal strings.
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio80325");
				}				
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio80325.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio80325.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service already plays this playlist it moves the track itself.
				// Otherwise only the local playlist index moves, and the list is redrawn so the
				// highlighted row follows.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Radio80325.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio80325.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Radio80325.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// MANUAL is passed as the advance reason, as for a user's own skip.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio80325.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle shuffle mode
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					// getPlaylistMode reads the saved preference first, so the toggle follows the
					// stored mode even when the playlist field differs. Any mode other than
					// SEQUENTIAL switches to SEQUENTIAL.
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycle repeat mode
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
				// mode counts as OFF, so the first tap chooses ONE_TRACK, which still reaches the
				// service and the preferences.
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
				default:
					break;
				}
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 match the ones requestSaveWithPermission passes to requestPermissions. A
		// grant calls setAsRingtone with the matching RingtoneManager type, and a denial does
		// nothing more. Any other code goes to the superclass.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared for every code, whether the permission was granted or not.
		pendingRequestCode = -1;
		pendingTrackIndex  = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the one requestSettingsPermission uses to open the write-settings screen. If
		// writing is now allowed and a request is pending, the flow continues with the storage
		// permission step; otherwise the pending pair is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestSaveWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex  = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
			
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share and refresh items are dropped from the inflated menu according to
		// shareOptionEnabled and refreshNeeded.
		MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
	    // When sharing is on, the share item is always shown as an action with the share icon.
	    if (shareOptionEnabled) {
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

		// The refresh item is kept, and stored for startRefreshAnimation and stopRefreshAnimation,
		// only when refreshNeeded. Otherwise the stored reference is cleared so no animation
		// targets a removed item.
		if(refreshNeeded) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    
		    // Animation was requested before the menu existed
		    if (refreshAnimating) {
		    	startRefreshAnimation();
		    }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The return goes through the superclass overload that takes the inflater and a flag.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that end with handled false are also passed to super.onOptionsItemSelected, whose
		// result is returned; the shuffle items do this even after changing the mode.
		boolean handled = true;
		
		switch (item.getItemId()) {
		case R.id.share: {
			// The text comes from the service when it has a current track, otherwise from the
			// playlist's current item, and otherwise from the station name. For example,
			// now-playing text "Song" and a remote item give the listening_to text for "Song", a
			// space and the item's uri.
			String message = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				// Player exists and we're playing something
				String trackTitle = audioService.getNowPlayingText();
				// Empty now-playing text, or the no_track text, is left out so only the uri is
				// shared.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Player exists but hasn't started, use current track from playlist
				message = buildListeningText(playlist.getCurrentItem());
			}
	        
			// Invite message
			if (message.length() == 0) {
				// When nothing is known about a track, the share text names the station picked by
				// themeColor.
				message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
			}
	
			// Create share intent
	        Intent shareIntent = new Intent(Intent.ACTION_SEND);
	        shareIntent.setType("text/plain");
	        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
	        startActivity(shareIntent);
			break;
		}
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		// Only shows a toast; the list is not scrolled.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// Update list
			saveListState();
			// The scroll position and player state are saved before the expand request.
			// expandPlaylist also starts the refresh animation, which PLAYLIST_EXPANDED or an
			// ERROR_EXPANDING status stops.
			expandPlaylist();
	
			// Analytics
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Radio80325");
			Analytics.logDetail("Radio", "Refresh", null);
			break;
    	case R.id.stop:
			// Stop player
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Radio80325.this, audioService.getClass());
				startService(intent);
			}
			break;
		default:
			handled = false;
			break;
		}

		// Handled items return true without calling the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	private static String getEventName() {
		// Lowercasing the literal gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio80325_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens are read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// parentHelper decides, given "material", whether the parent screen can be reached.
		return parentHelper.isReachable(this, "material");
	}

	/*
	 * List item click handler
	 */

	@Override
	public final void onItemClick(int itemIndex) {
		// A negative index, which a list can report for a removed row, is ignored.
		if (itemIndex < 0) {
			return;
		}
		playTrackAt(itemIndex);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio80325");
	}
	
	/*
	 * Context Menu Handlers
	 */

	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
		// Each entry's group id picks the action and its item id carries the playlist index;
		// onContextItemSelected decodes both. Nothing is added for an invalid index.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				// The track info entry is offered only when the row has an item; otherwise the
				// menu gets a generic title.
				contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info); 
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires isNotGsmPhone, which returns true when there is no
			// telephony manager or the phone type is anything other than NONE.
			if (ringtoneEnabled && isNotGsmPhone()) {
				contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (contextShareEnabled) {
				contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set when the menu was built, so -1 marks an entry that
        // did not come from onCreateItemContextMenu.
        int playlistIndex = item.getItemId();

        if (playlistIndex == -1) {
        	return super.onContextItemSelected(item);
        }
        
        // Group ids 1 to 4 and 6 come from onCreateItemContextMenu; groups 11 to 19 are also
        // handled by index; any other id goes to the superclass.
        switch (item.getGroupId()) {
        case 6:
        	// Track info
        	if (playlist != null) {
        		// Storing the item and showing dialog 3 starts the lookup, because onPrepareDialog
        		// for id 3 reads trackInfoItem.
        		AudioItem item3 = playlist.getItem(playlistIndex);
        		if (item3 != null) {
            		trackInfoItem = item3;
            		showDialog(3);
        		}
        	}
        	break;
        case 1:
        	if (ringtoneEnabled) {
        		// Each sound type first needs system-settings write access. With it, the storage
        		// permission step follows; without it, the user is asked to open the settings
        		// screen, and onActivityResult resumes from there.
        		if (canWriteSettings()) {
        			// Have permission, use it
        			requestSaveWithPermission(1, playlistIndex);
        		} else {
        			// Need permission first
        			requestSettingsPermission(1, playlistIndex);
        		}
        	}
        	break;
        case 2:
        	if (notificationEnabled) {
        		if (canWriteSettings()) {
        			requestSaveWithPermission(2, playlistIndex);
        		} else {
        			requestSettingsPermission(2, playlistIndex);
        		}
        	}
        	break;
        case 3:
        	if (alarmEnabled) {
        		if (canWriteSettings()) {
        			requestSaveWithPermission(3, playlistIndex);
        		} else {
        			requestSettingsPermission(3, playlistIndex);
        		}
        	}
        	break;
        case 4:
        	if (contextShareEnabled) {
        		// The share intent is started only when the item was found; otherwise a toast
        		// explains why nothing happens.
        		Intent shareIntent = null;
        		if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(playlistIndex);
        			if (audioItem != null) {
        				String message = buildListeningText(audioItem);
        				if (message.length() == 0) {
        					message = getString(R.string.listening_to, StationNames.getName(this, themeColor));
        				}
        		        shareIntent = new Intent(Intent.ACTION_SEND);
        		        shareIntent.setType("text/plain");
        		        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
        			} else {
        				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        			}
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        		if (shareIntent != null) {
        			startActivity(shareIntent);
        		}
        	}
        	break;
        case 11: {
        	// Download and play
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(playlistIndex);
        		// Only downloadable items that are not live streams are queued.
        		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
        			// Each PendingIntent gets a fresh request code from RequestCodes.next, so the
        			// play intent and the load intent below stay separate PendingIntents.
        			int pendingIntentId = RequestCodes.next();
        			Playlist playlist2 = playlist;
        			String title = audioItem.title;

        			// This play intent names the playlist id and the manager prefix and holds a
        			// load intent for the playlist file, so the service can reload the list when
        			// the download finishes.
        			Intent audioIntent = new Intent("com.mivorio.dev396765.app377067.audio.action.PLAY", null, Radio80325.this, AudioService.class);
        			audioIntent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", playlistIndex);
        			audioIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
        			if (playlist2 != null) {
        				audioIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_ID", playlist2.id);
        			}
        			// For refreshing multi-track playlists
        			audioIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_MANAGER_PREFIX", Radio80325_PlaylistManager.getPackagePrefix());
        			if (title != null && !title.isEmpty()) {
        				audioIntent.putExtra("com.mivorio.dev396765.app377067.extra.TITLE", title);
        			}

        			// The load intent reads the same JSON file that expandPlaylist and
        			// savePlaylist write.
        			Intent loadIntent = Radio80325_PlaylistManager.createLoadIntent(this, "Radio80325_playlist.json");
        			// Need unique requestCode so PendingIntent isn't discarded
        			audioIntent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYLIST_LOAD_INTENT",
        					PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

        			// Flag 0 means the wrapped intent is not replaced or cancelled when a
        			// PendingIntent with the same code already exists.
        			PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, audioIntent, 0);
        			if (pendingIntent != null) {
        				// When the cache service is bound, the call is made directly; otherwise
        				// the same download is requested by intent with AUTOPLAY true and the play
        				// intent attached.
        				if (audioCacheService != null) {
        					// Queue download and queue item to play on completion
        					audioCacheService.download(audioItem.uri, false, true, pendingIntent);
        				} else {
        					// AudioCacheService isn't available yet so use service instead
        					Intent cacheIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        					cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
        					cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", true);
        					cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", pendingIntent);
        					startService(cacheIntent);
        				}

        				getEventName();
        				getActivityTitleForAnalytics();
        				Analytics.logEvent("Radio", "Play", "Radio80325");
        			} else {
        				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        			}
        		}
        	}
        	break;
        }
        case 12: {
        	// Download
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(playlistIndex);
        		// Same guard as download-and-play, but no play intent is attached, and the
        		// fallback intent sends AUTOPLAY false.
        		if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
        			if (audioCacheService != null) {
        				audioCacheService.startDownload(audioItem.uri);
        			} else {
        				// Local AudioCacheService isn't available yet so use service instead
        				Intent cacheIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
        				cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
        				cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
        				startService(cacheIntent);
        			}
        		}
        	}
        	break;
        }
        case 13: {
        	// Cancel download
        	if (playlist != null && audioCacheService != null) {
        		// Cancelling has no intent fallback, so nothing happens while the cache service is
        		// unbound.
        		AudioItem audioItem = playlist.getItem(playlistIndex);
        		if (audioItem != null) {
        			audioCacheService.cancelDownload(audioItem.uri);
        		}
        	}
        	break;
        }
        // Both ids play the selected index through playTrackAt and log a play event.
        case 14:
        case 15:
        	// Play
        	playTrackAt(playlistIndex);

        	getEventName();
        	getActivityTitleForAnalytics();
        	Analytics.logEvent("Radio", "Play", "Radio80325");
        	break;
        case 16:
        	// Pause if possible
        	if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
        		// Pausing applies only when the service plays this playlist and the row is its
        		// current track. Auto-resume is turned off first.
        		audioService.playerType = 3;
        		audioService.setAutoResume(false);
        		Intent intent = new Intent(audioService.getPauseAction(), null, Radio80325.this, audioService.getClass());
        		startService(intent);
        	}
        	break;
        case 17:
        	// Stop if possible
        	if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
        		audioService.playerType = 3;
        		audioService.setAutoResume(false);
        		Intent intent = new Intent(audioService.getStopAction(), null, Radio80325.this, audioService.getClass());
        		startService(intent);
        	}
        	break;
        case 18: {
        	// Set priority to zero
        	boolean itemChanged = false;
        	// The stored progress of the chosen track is reset to zero. If it is the track now
        	// playing, playback is stopped first; if the cache service is unbound, only that stop
        	// happens.
        	if (audioService != null && playlist != null) {
        		if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
        			// Stop playing it first
        			audioService.playerType = 3;
        			audioService.setAutoResume(false);
        			audioService.stopPlayback();
        			if (audioCacheService != null) {
        				audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
        			}
        			itemChanged = true;
        		} else if (audioCacheService != null) {
        			audioCacheService.setProgress(playlist.getUri(playlistIndex), 0);
        			itemChanged = true;
        		}
        		// The list is redrawn only when something changed, so a row still shows its old
        		// progress if nothing was reset.
        		if (itemChanged) {
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
        		}
        	}
        	break;
        }
        case 19: {
        	// Delete cached file
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(playlistIndex);
        		if (audioItem != null) {
        			if (audioCacheService != null) {
        				audioCacheService.delete(audioItem.uri);
        			} else {
        				// Local AudioCacheService isn't available yet so use service instead
        				Intent cacheIntent = new Intent("com.mivorio.dev396765.app377067.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
        				cacheIntent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", audioItem.uri);
        				startService(cacheIntent);
        			}
        		}
        	}
        	break;
        }
        default:
        	// Group id not one of ours, handle at higher level
        	return super.onContextItemSelected(item);
    	}

        // Every group handled above returns true, even when its guards skipped the action.
        return true;
	}
	
	/*
	 * UI Helpers
	 */
	
	private void setTrackTitle(String title) {
		// statusText is kept even when no title view exists yet, because onSaveInstanceState
		// stores it and onCreate restores it.
		statusText = title;
		
		// The view is looked up only when the cached reference is null, which onStop and
		// playTrackAt arrange.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}
	
	private void updatePlayPauseButtons(boolean changed) {
		// If playing show pause button, if not playing show play button
		boolean playing = changed && isPlayingThisPlaylist();
		// The parameter carries the service's playing state. Pause shows only when that is true
		// and the service plays this playlist, and play shows otherwise, so exactly one of the two
		// found buttons is visible.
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
			pauseButton  = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void applyToolbarColors(int color) {
		// -1 asks for the primary color of the toolbar theme. If no such theme is found,
		// primaryColor keeps its previous value and -1 is not applied.
		if (color == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}
		// secondaryColor starts as the primary color and is replaced by the theme's secondary
		// color when a toolbar theme exists. None of the views below use it.
		secondaryColor = primaryColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The Toast is created once with empty text and then reused with setText. Null or
			// empty messages show nothing.
			if (toast == null) {
				toast = Toast.makeText(Radio80325.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private String getRingtoneTypeName(int type) {
		int messageId;
		
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (type) {
	    	case RingtoneManager.TYPE_ALARM:
	    		messageId = R.string.alarm_sound; 
	    		break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		messageId = R.string.notification_sound; 
	    		break;
	    	case RingtoneManager.TYPE_RINGTONE:
	    		messageId = R.string.ringtone; 
	    		break;
	    	default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	
		return getString(messageId);
	}
	
	private void setAsRingtone(int index, int type) {
		// See if we're even allowed to try
		if (!isExternalStorageMounted()) {
			// Each check ends with a toast instead of starting the service: no mounted external
			// storage, no item at the index, a live stream, or a ringtone when isNotGsmPhone
			// returns false.
			Toast.makeText(Radio80325.this, 
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else {
			// The playlist's folder goes along with the item so the service can find the file.
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item == null) {
					Toast.makeText(Radio80325.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else if (item.type.isLiveStream()) {
					Toast.makeText(Radio80325.this, 
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else if (!isNotGsmPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					// Only the ringtone type depends on isNotGsmPhone; notification and alarm
					// sounds skip this check.
					Toast.makeText(Radio80325.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// This may take a while ...
					Intent intent = new Intent(Radio80325.this, SetRingtoneService.class);
					// The item, the folder and the type travel as extras to SetRingtoneService,
					// which does the work outside this screen.
					intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(Radio80325.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		
	}
	
	private void requestSaveWithPermission(int requestCode, int index) {
		// Save values in case we need to request permission
		pendingRequestCode = requestCode;
		// The pair is stored first so both the rationale dialog and onRequestPermissionsResult can
		// act on it later.
		pendingTrackIndex  = index;
		
		// Ask for permission if necessary
		if (ContextCompat.checkSelfPermission(Radio80325.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, the dialog's positive button requests the
			// permission using the stored code; otherwise the request is made at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio80325.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// pendingRequestCode is read when the button is pressed, not
									// when the dialog was built.
									ActivityCompat.requestPermissions(Radio80325.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex  = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex  = -1;
							}
						});
	       } else {
	           // Request permission (or handle "never ask again" which will fail silently)
	           ActivityCompat.requestPermissions(Radio80325.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
	       }
		} else {
			// Permission granted, do the save
			switch (requestCode) {
			// With storage permission already held, the sound is set at once and the pending pair
			// is cleared; codes other than 1 to 3 only clear it.
			case 1:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex  = -1;
		}
	}
	
	private void requestSettingsPermission(int requestCode, int attemptIndex) {
		// Save values in case we need to request permission
		pendingRequestCode = requestCode;
		// The pair is kept while the user is in the system settings screen; onActivityResult with
		// code 50 checks canWriteSettings and then continues.
		pendingTrackIndex  = attemptIndex;
		
		// Ask for permission to modify system settings
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Open 'write system settings' settings screen
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The data uri names this application's own package, so the settings
							// screen opens on its entry.
							intent.setData(Uri.parse("package:com.mivorio.dev396765.app377067"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex  = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex  = -1;
					}
				});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument;
		// back or an outside tap goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(Radio80325.this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}
	
	private void playTrackAt(int newTrackIndex) {
		// The playlist index is set before the item is read, so the list and the service agree on
		// the current track.
		if (playlist != null) {
			playlist.setCurrentIndex(newTrackIndex);
		}
		// The item comes from the adapter, so a call before refreshTrackList has set an adapter
		// starts nothing. recyclerView must already exist.
		AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem newItem = (listAdapter != null) ? listAdapter.getItem(newTrackIndex) : null;
		
		if (newItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio80325.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app377067.extra.TRACK_INDEX", newTrackIndex);
			startService(intent);
			
			// Clearing the cached view makes syncPlaybackUi write the new now-playing title.
			trackTitleView = null;  // So status bar doesn't use stale value
			// The play intent doubles as the bind intent when the activity is not yet bound; the
			// connection callback then updates the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlaybackUi();
			}
		}
	}

	private void refreshTrackList() {
        // The first call creates the adapter with this activity as its click and context menu
        // listener; later calls only hand it the new playlist.
        if (recyclerView == null) {
            return;
        }

        // Set adapter if need be
        if(recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(
	        		new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio80325));
        } else {
	        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setPlaylist(playlist);
        	}
        }
        
        // The saved first visible row is restored each time the list is refreshed.
        restoreListScroll();
        
 		// Start playback if pending
		if (playlist != null && audioService != null) {
			// A pending auto-play starts only when the service is stopped, or paused on another
			// playlist. For example, paused on this same playlist leaves it alone, and playing
			// leaves it alone.
			if (autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped || (paused && !same).
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(autoPlayTrack);
				}
				// The auto-play fields are cleared whether or not playback started, so a pending
				// start runs at most once.
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPlayerPreferences() {
		// The preference file name ends in AudioActivity rather than this class name, so any code
		// using the same name shares these settings.
		return getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", Context.MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		// The saved preference wins over the playlist's and the service's own modes. An unknown
		// saved name makes valueOf throw IllegalArgumentException.
		String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		// Without a saved value, the order is the playlist's mode, then the service's, then
		// SEQUENTIAL.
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

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    	// Set value
    	if (playlist != null) {
    		// Both the local playlist and the service's playlist are updated, because they can be
    		// different objects.
    		playlist.shuffleMode = mode;
    	}
    	Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
    	if (audioPlaylist != null) {
    		audioPlaylist.shuffleMode = mode;
    	}

    	// Save value
    	SharedPreferences prefs = getPlayerPreferences();
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
	    		prefsEditor.putString("PLAYLIST_MODE", mode.name());
	    		// commit writes synchronously, so the next getPlaylistMode reads the new value.
	    		prefsEditor.commit();
    		}
    	}
    	
    	// Feedback
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    	// Set value
    	if (audioService != null) {
    		// The service gets the mode through its setter, while the local playlist's field is
    		// set directly.
    		audioService.setRepeatMode(mode);
    	}
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}

    	// Save value
    	SharedPreferences prefs = getPlayerPreferences();
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
	    		// The repeat mode is saved, but expandPlaylist and the fixed playlist in onCreate
	    		// still build with RepeatMode.OFF; the receivers carry over the old playlist's
	    		// repeat mode instead.
	    		prefsEditor.putString("REPEAT_MODE", mode.name());
	    		prefsEditor.commit();
    		}
    	}

    	// Feedback
    	if (message != null && message.length() > 0) {
    		showToast(message);
    	}
    }

	private void expandPlaylist() {
		// The expand request goes to the manager service, and its answer comes back as a
		// PLAYLIST_EXPANDED or ERROR broadcast.
		Intent expandIntent = new Intent("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio80325_PlaylistManager.class);

		// An empty playlist carrying the path, modes and owner class is handed to the manager
		// before the intent, so the manager fills that playlist from the resource arrays named
		// below.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio80325/radio_playlist_22";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

		builder.shuffleMode = getPlaylistMode();

		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio80325_PlaylistManager.setCurrentPlaylist(builder.build());

		// The four resource arrays give, per track, its file, title, description and type.
		expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILES_RES_ID", R.array.Radio80325_track_files);
		expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio80325_track_titles);
		expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio80325_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio80325_track_types);
		expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80325_playlist.json");
		
		// After expanding, the manager also writes the result to the JSON file named above.
		expandIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(expandIntent);

		// Started here so a refresh from the menu and an automatic expand both show progress.
		startRefreshAnimation();
	}
	
	private void loadPlaylistWithMaxAge(long maxAgeInMilliseconds) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver answers
		// the latter by expanding.
		Intent loadIntent = new Intent("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.action.LOAD", null, Radio80325.this, Radio80325_PlaylistManager.class);
	    loadIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80325_playlist.json");
		// onCreate and onRestart pass 86400000 ms, which is 24 hours; onCreate passes 0 when track
		// info was showing or pending.
		loadIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(loadIntent);
	}
	
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.action.SAVE", null, Radio80325.this, Radio80325_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.FILENAME", "Radio80325_playlist.json");
		// The manager saves the playlist it holds as current, so the field is handed over before
		// the save intent.
		Radio80325_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// With nothing saved, the list starts at row 0.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	private void saveListState() {
		if (layoutManager != null) {
			// NO_POSITION, for example with an empty list, is stored as row 0 so the restore
			// always gets a valid position.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", firstVisibleItem);
					// The player state and current track are written only when a playlist exists,
					// along with the list position.
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
    					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference to the service; the result can still be null, which the
			// checks below allow for.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// The UI is synced before the playlist checks, so it reflects the service's current
			// state.
			syncPlaybackUi();
			// A service paused on this playlist makes the time text blink at once.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			
			// This is our playlist, update AudioService's
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty or missing service playlist gets this one. A different playlist in the
				// service is left alone. The same playlist is adopted from the service, so the
				// local index and position follow playback.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					// No playlist set, set it
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				} else if (!playlist.isSameAs(audioPlaylist)) {
					// Bound to wrong playlist, do nothing
				} else {
					// Restore current track and playback position
					playlist = audioPlaylist;
					// The adapter is switched to the service's playlist object so rows show its
					// current track.
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					
					// Update UI
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				
				// Unlike refreshTrackList, auto-play here starts without checking whether the
				// service is stopped or paused.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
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
			// The cache service always reads the shared cache file and then merges this screen's
			// file into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			
			// Set cache file 
			audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio80325_cache.dat");
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Disconnecting also drops trackInfoTask.
			trackInfoTask = null;
		}
	};
	
	private void startRefreshAnimation() {
	    // Without a menu item the request is remembered in refreshAnimating, which
	    // onCreateOptionsMenu honors.
	    if(refreshMenuItem != null) {
		    android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		    refreshAnimating = false;
	    }
	    else {
	    	// start it when the menu actually gets created
	    	refreshAnimating = true;
	    }
	}
	
	private void stopRefreshAnimation() {
	    if(refreshMenuItem != null) {
		    android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
	    }
	    // Cleared even without a menu item, so a recreated menu does not restart the animation.
	    refreshAnimating = false;
	}
	
	private boolean isNotGsmPhone() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// True when no telephony manager exists, and also for every phone type except
		// PHONE_TYPE_NONE.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/*
	 * 'Blink' current time indicator
	 */
	private BlinkController blinkRunner = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time text between visible and invisible; BlinkController decides
			// how often it runs. Nothing happens before the time view has been looked up.
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	private void startBlink() {
		if (blinkRunner != null) {
			blinkRunner.start();
		}
	}

	private void stopBlink() {
		// Stopping needs the time view, which is left visible; with no view the blink is not
		// stopped.
		if (blinkRunner != null && currentTimeView != null) {
			blinkRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// The seek bar is looked up lazily, and the time text is reset even when no seek bar
		// exists.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/*
	 * Handle position changes drawing current time indicator
	 */
	
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() { 
			// Each run copies the service position to the seek bar and time text and posts itself
			// again after 1000 ms while the service plays. It stops once playback stops, and
			// syncPlaybackUi starts it again.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 shows 0:00 while the seek bar still receives -1.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Without a seek bar, the next run is posted on the time view instead.
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPosition));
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
	
	private void syncPlaybackUi() {
		// Nothing is updated unless the service's playlist is this one.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is written only when the cached view was cleared, which playTrackAt
				// and onStop do.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					// Any queued update is removed before posting, so only one progressUpdater
					// chain runs.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			
			// The buttons follow the service's playing state.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private boolean isPlayingThisPlaylist() {
		// True when the service holds this playlist, whether or not it is playing.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	private boolean canWriteSettings() {
		// Before API 23 writing is always allowed; from API 23 Settings.System.canWrite decides.
		boolean result = true;
		
		// Always granted below Android API 23 (Marshmallow)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// See if application has permission to change system settings (like ringtone)
			result = Settings.System.canWrite(Radio80325.this);
		}
		
		return result;
	}
	
	private static boolean isExternalStorageMounted() {
		// True only for MEDIA_MOUNTED; read-only or removed storage is rejected.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * False for a null or empty uri, or while the cache service is not bound.
	 */
	private boolean isFileCached(String filePath) {
		// The cache service maps the uri to a local path, and the file must exist there.
		return audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(audioCacheService.getLocalPath(filePath)).exists();
	}

	// Keep the service's playlist in step with a newly loaded one
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The current track is carried from the service into a newly loaded playlist before the
		// service switches to it. With no service playlist, the new one is set directly.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.ensureInitialized();
				// Here the field playlist is the new playlist already, because both receivers
				// assign it before calling. The method returns early only when the service's
				// playlist matches neither it nor the new one.
				if (!audioPlaylist.matches((Object) playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
				}
				// The service playlist's index is kept when it points at the service's current
				// item. For example, index 3 holding that item stays 3.
				int newIndex = audioPlaylist.getCurrentIndex();
				// Otherwise the current item is found in the new playlist by item, then by uri; -1
				// when neither matches or there is no current item.
				if (newIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
					// Invalid index, look up the service's current item instead
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						newIndex = newPlaylist.indexOf(currentItem);
						if (newIndex == -1) {
							newIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						newIndex = -1;
					}
				}
				// An index not found leaves the new playlist's own current index unchanged.
				if (newPlaylist.isValidIndex(newIndex)) {
					newPlaylist.setCurrentIndex(newIndex);
				}
				// The player state is copied so the new playlist reflects whether the service is
				// playing or paused.
				newPlaylist.playerState = audioService.getState();
			}
			// The service switches to the new playlist even when it held none before.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Builds "title (album, artist, year)", leaving out missing parts, then appends the URL when
	 * the item is shareable. Example: title "Song", album "A", no artist, year "1999" gives "Song
	 * (A, 1999)". With no title, the URL alone is used. A null item, or one with neither, gives an
	 * empty string.
	 */
	private String buildListeningText(AudioItem item) {
		String message = ""; 
		
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				message = item.title;
				// With only an artist, "Song" becomes "Song (B)"; with only a year, "Song (1999)".
				if (hasAlbum || hasArtist || hasYear) {
					message += " (";
					if (hasAlbum) {
						message += album;
						if (hasArtist) {
							message += ", " + artist;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasArtist) {
						message += artist;
						if (hasYear) {
							message += ", " + year;
						}
					} else {
						if (hasYear) {
							message += year;
						}
					}
					message += ")";
				}
				// For remote items the uri follows the title and details after a space.
				if (item.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				message = item.uri;
			}
		}

		// A non-empty message is wrapped in the listening_to text, so callers test for an empty
		// string to detect "nothing known".
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass calls setContentView, so the views found below come from audio_main.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio80325_activity_title);

		// Player controls
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls stub is filled with radio_controls; if inflating returns null, the stub is
		// hidden.
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of View.NO_ID lets the inflated layout keep its own id.
			controlsStub.setInflatedId(View.NO_ID);
			// View.NO_ID keeps the ids from radio_controls, so the play, pause and stop lookups
			// below find its buttons.
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// All three buttons use this activity's onClick.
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

		// recyclerView must exist in the layout; the lines below use it without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Runs on every create, because themeColor starts at -1 in the constructor.
		if (themeColor == -1) {
			themeColor = StationNames.getDefaultIndex(this);
		}

		boolean trackInfoPending;
		// Restored state brings back the dialog text, the status text and the refresh flags, so a
		// rotation keeps what was showing.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means a lookup was under way; the playlist is then loaded with max age
			// 0.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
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
			// These keys mirror the names used in onSaveInstanceState.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a recreated activity does not
		// start the same track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			// The fromNotification extra is read but its value is not kept.
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is not loading or expanding, an expandable playlist is loaded from file and
		// a fixed one is built from resources. If it is, for example after rotation, only the
		// refresh state is set up here.
		if (!Radio80325_PlaylistManager.isLoadingOrExpanding(this)) {
			// The track types and files decide whether the playlist needs the manager.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio80325_track_types, R.array.Radio80325_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Normally a file up to 24 hours old is accepted; 0 when track info was showing or
				// pending.
				loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A fixed playlist is built from the four resource arrays at once and shown
				// without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio80325/radio_playlist_22";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio80325_track_files,
						R.array.Radio80325_track_titles, R.array.Radio80325_track_descriptions,
						R.array.Radio80325_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshTrackList();
			}
		} else {
			// On a fresh start the flags are computed; after recreation the restored values stand.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio80325_track_types,
						R.array.Radio80325_track_files);
			}
			// The refresh animation resumes if the manager is still expanding.
			if (Radio80325_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume on this
		// screen.
		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The rotation is read once here.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 tints the controls with the toolbar theme's primary color until onToolbarSwatchReady
		// supplies another.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The content ad is loaded again into the same layout after a delayed load.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type is read from the podcast preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding starts only once per start, since bindRequested stays true until onStop.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app377067.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, which onStop
		// ensures.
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

		// The playlist receiver listens only to this screen's manager broadcasts.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the UI if the service is still bound from before.
		syncPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// When the manager's status is EXPANDED, the playlist is expanded again; when SAVED, it is
		// reloaded if at most 24 hours old. Other statuses do nothing.
		if (playlistExpandable) {
			AdManager.reset();
			// The ads are reset before the status check for expandable playlists.
			PlaylistStatus status = Radio80325_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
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

	@Override
	public void onPause() {
		super.onPause();
		// The list position and player state are saved whenever the activity leaves the
		// foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping the instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The lookup item is stored only when present, since onCreate treats its presence as a
		// pending lookup.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view; otherwise the last stored value is
		// saved.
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
		// refreshAnimating is saved under "StartProgressWhenActionReady", so a recreated menu
		// resumes the animation.
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * An expandable playlist is saved unless the manager is saving or expanding it. Unbinding also
	 * resets bindRequested so onStart binds again. The cached views are dropped so they are looked
	 * up afresh after restart.
	 */
	@Override
	public void onStop() {
		// The superclass runs first, then the save check.
		super.onStop();
		if (playlistExpandable && !Radio80325_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// A running cache sync is cancelled so onPostExecute skips its redraw.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// bindRequested covers a bind still in progress, so unbindService runs even before the
		// connection arrives.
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
		// Pending progress updates are removed so no callbacks run while the screen is stopped.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		stopBlink();
		// The cached views are cleared so the next syncPlaybackUi finds them again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled so it reports no result to a destroyed activity.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		// The service reference is cleared after unbinding in onStop.
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Checks each playlist item against its cache record in the background, reading the activity's
	 * fields. The doInBackground result is a Boolean that tells onPostExecute whether to redraw
	 * the list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		Radio80325 activity;

		CacheSyncTask(Radio80325 activity) {
			this.activity = activity;
		}
		
		@Override
		protected void onCancelled() {
		}
		
    	@Override
		protected Object doInBackground(Object... params) {
    		boolean changed = false;

    		// Nothing is checked without both a playlist and a bound cache service; the result is
    		// then false.
    		if (activity.playlist != null && activity.audioCacheService != null) {
    			boolean useCache = CachePrefs.isCacheEnabled();
    			boolean useQueue = CachePrefs.isAutoDownloadEnabled();
    			
    			if (activity.audioService != null) {
    				boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
    				// When the service plays another playlist, a placeholder from
    				// AudioItem.empty() is the item compared against.
    				AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	    			int size = activity.playlist.size();
	    			// The loop also ends when the task is cancelled, for example by onStop.
	    			for (int i = 0; i < size && !this.isCancelled(); i++) {
	    				AudioItem item = activity.playlist.getItem(i);
	    				if (item == null) {
	    					continue;
	    				}
	    				String url = item.uri;
	    				boolean isCurrent = item.isSameAs(currentItem);
	    				
	    				// Only items that already have a cache record are checked against their
	    				// files.
	    				if (activity.audioCacheService.hasItem(url)) {
	    					CacheItem cacheItem = activity.audioCacheService.getItem(url);
	    					// A record marked cached loses that mark when caching is off or the
	    					// file is gone.
	    					if (cacheItem.cached) {
	    						boolean isCached = useCache && activity.isFileCached(url);
	    						if (!isCached) {
	    							activity.audioCacheService.setFileExists(url, false);
	    							changed = true;
	    						}
	    					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	    						// A DOWNLOADED record is confirmed when the file exists, otherwise
	    						// reset to NONE.
	    						boolean isCached = useCache && activity.isFileCached(url);
	    						if (isCached) {
	    							activity.audioCacheService.setFileExists(url, true);
	    						} else {
	    							activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
	    						}
	    						changed = true;
	    					}
	    					CacheItem.CacheState cacheState = cacheItem.state;
	    					// Queued items start downloading only when auto-download is on and the
	    					// item is downloadable and not live.
	    					if (useQueue && cacheState == CacheItem.CacheState.QUEUED) {
	    						// Queued, start if downloadable
			    				if (item.isDownloadable() && !item.type.isLiveStream()) {
			    					activity.audioCacheService.startDownload(item.uri);
			    				}
	    					} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
	    							&& (!isCurrentPlaylist || !isCurrent)) {
	    						// Was playing but no longer is
	    						activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
	    						// A record left PLAYING or STREAMING for a track that is no longer
	    						// current is set to STOPPED.
	    						changed = true;
	    					}
	    				}
	    				// The current track's record follows the service: STREAMING or PLAYING
	    				// while playing, PAUSED while paused.
	    				if (isCurrentPlaylist && isCurrent) {
	    					if (activity.audioService.isPlaying()) {
	    						// Playing, update state
	    						if (activity.audioService.isStreaming()) {
	    							activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
	    						} else {
	    							activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
	    						}
	    						changed = true;
	    					} else if (activity.audioService.isPaused()) {
	    						// Paused, update state
	    						activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
	    						changed = true;
	    					}
	    				}
	    			}
    			} else {
    	    		// Without a service only the file checks run; no playing states change.
    	    		int size = activity.playlist.size();
	    			for (int i = 0; i < size && !this.isCancelled(); i++) {
	    				AudioItem item = activity.playlist.getItem(i);
	    				if (item == null) {
	    					continue;
	    				}
	    				String url = item.uri;
	    				
	    				if (activity.audioCacheService.hasItem(url)) {
	    					CacheItem cacheItem = activity.audioCacheService.getItem(url);
	    					if (cacheItem.cached) {
	    						boolean isCached = useCache && activity.isFileCached(url);
	    						if (!isCached) {
	    							activity.audioCacheService.setFileExists(url, false);
	    							changed = true;
	    						}
	    					} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	    						boolean isCached = useCache && activity.isFileCached(url);
	    						if (isCached) {
	    							activity.audioCacheService.setFileExists(url, true);
	    						} else {
	    							activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
	    						}
	    						changed = true;
	    					}
	    				}
	    			}
    			}
    		} else if (activity.playlist != null) {
    			AudioCacheService cacheService = activity.audioCacheService;
    		}
    		
			return changed;
    	}

    	@Override
		protected void onPostExecute(Object result) {
    		// The task always returns a Boolean, so this unboxing gets a value.
    		boolean changed = (Boolean)result;
    		
    		// A cancelled task changes nothing on screen.
    		if (isCancelled()) {
    			// Canceled while executing, result will be ignored
			} else if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
    		}
		}
	}

    /**
     * Turns the service's local broadcasts into title, button, time and blink updates for this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service's playlist is this one.
            if (!isPlayingThisPlaylist()) {
            	return;
            }
            
            // The PLAYER_TYPE extra is read but not used.
            if ("com.mivorio.dev396765.app377067.broadcast.STATE_CHANGED".equals(action)) {
            	String stateName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.STATE");
            	intent.getIntExtra("com.mivorio.dev396765.app377067.extra.PLAYER_TYPE", 0);
            	// A missing or unknown state name makes valueOf throw.
            	switch (AudioService.PlaybackState.valueOf(stateName)) {
            	case Preparing:
        			if (audioService != null) {
        				setTrackTitle(audioService.getNowPlayingText());
        			}
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                    	seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
            	case Stopped:
            		resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // Stopping clears the title unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    	setTrackTitle("");
                    }
            		break;
            	case Playing:
            		syncPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;                    
            	case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
            		break;
            	default:
            		break;
            	}
	            // Update list for status changes
            	RecyclerView.Adapter  adapter = recyclerView.getAdapter();
            	// Every state change redraws the list so row icons follow the state.
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            } else if ("com.mivorio.dev396765.app377067.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
					// A missing position gives 0, shown as the start.
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
            	} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app377067.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
            	}
            } else if ("com.mivorio.dev396765.app377067.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track text. While the service is stopped and a real
				// title is showing, the title is cleared instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
            	setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev396765.app377067.broadcast.TRACK_CHANGED".equals(action)
            		&& "com.mivorio.dev396765.app377067.broadcast.ERROR".equals(action)) {
            	// Only ERROR broadcasts reach here; TRACK_CHANGED gets no handling. The error text
            	// replaces the title when present.
            	String stringExtra = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
            	if (stringExtra != null) {
	    			setTrackTitle(stringExtra);
            	}
            }
        }
    }

    /**
     * Has no handling of its own.
     */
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
	 * LOADED and EXPANDED adopt the manager's playlist with the current repeat and saved shuffle
	 * mode. isCurrentPlaylist is computed against the old playlist before it is replaced, and a
	 * service with no playlist counts as current.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void  onReceive(Context context, Intent intent) {
	        String action = intent.getAction();

	        // The playlist comes from the manager's static holder, not from the intent.
	        if ("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // The test runs against the old playlist before it is replaced. A service with no
	            // playlist counts as current.
	            boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
	            		audioService.getPlaylist().isSameAs(playlist));
	        	
	            // The repeat mode is kept from the old playlist, and the shuffle mode follows the
	            // saved preference.
	            Playlist.RepeatMode repeatMode  = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
	            
	            Playlist newPlaylist = Radio80325_PlaylistManager.getCurrentPlaylist();
	            if (newPlaylist != null ) {
	    			// The new playlist is ignored if the manager holds none.
	    			playlist = newPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			// Sync runs before the list is refreshed, so the adapter and auto-play see the
	    			// carried-over index.
	    			syncServicePlaylist(playlist);
	            	refreshTrackList();
	            	// A loaded playlist is saved back right away with the modes just applied.
	            	savePlaylist();
	            	
		            // The service may already hold the playlist from syncServicePlaylist; it is
		            // set again along with player type 3.
		            if (isCurrentPlaylist) {
		            	audioService.setPlaylist(playlist);
		            	audioService.playerType = 3;
		            }

		            syncPlaybackUi();
		            
		            // Paused playback on this playlist makes the time text blink.
		            if (audioService != null && isPlayingThisPlaylist()
		            		&& audioService.getState() == AudioService.PlaybackState.Paused) {
		            	startBlink();
		            }
	            }
	        } else if ("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	// When no file could be loaded, the playlist is built by expanding.
	        	expandPlaylist();
	        } else if ("com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            // Handled like LOADED, without saving, since the expand request already asked the
	            // manager to save, and without a UI sync.
	            boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
	            		audioService.getPlaylist().isSameAs(playlist));
	            Playlist.RepeatMode repeatMode  = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

	            Playlist newPlaylist = Radio80325_PlaylistManager.getCurrentPlaylist();
	            // The refresh animation below stops whether or not the manager held a playlist.
	            if (newPlaylist != null) {
	    			playlist = newPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;
	    			syncServicePlaylist(playlist);
	            	refreshTrackList();
	
		            if (isCurrentPlaylist) {
		            	audioService.setPlaylist(playlist);
		            	audioService.playerType = 3;
		            }
	            }
	            
				// Can't be in progress if user hit refresh
				stopRefreshAnimation();
	        } else if (!"com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
	        		&& "com.mivorio.dev396765.app377067.Radio80325.PlaylistManager.broadcast.ERROR".equals(action)) {
	            // Get status
	        	String statusId = intent.getStringExtra("com.mivorio.dev396765.app377067.PlaylistManager.extra.STATUS");
	            // Only ERROR broadcasts with a status reach here; PLAYLIST_SAVED gets no handling.
	            if (statusId != null) {
		        	// ERROR_EXPANDING stops the refresh animation; other statuses are ignored, and
		        	// an unknown name makes valueOf throw.
		        	switch (PlaylistStatus.valueOf(statusId)) {
		        	case ERROR_EXPANDING:
		    			// Can't be in progress if user hit refresh
		        		stopRefreshAnimation();
		        		break;
	        		default:
	        			break;
	        		}
	            }
	        }
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog result;
	
		// Id 3 is the progress dialog shown during a lookup, id 2 the result dialog, and other ids
		// go to the superclass.
		switch (id) {
		case 3:
			// The progress dialog is indeterminate because the lookups report no progress.
			ProgressDialog progressDialog = new ProgressDialog(this);
	    	progressDialog.setMessage(getString(R.string.getting_track_info));
	    	progressDialog.setIndeterminate(true);
			// Cancelling stops the lookup and removes the dialog so it is built fresh next time.
			// With no loader running, it does neither.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    		@Override
				public void onCancel(DialogInterface dialog) {
	    			if (trackInfoLoader != null) {
	    				trackInfoLoader.cancel(true);
	    				trackInfoLoader = null;
	    				trackInfoItem = null;
	    				removeDialog(3);
	    			}
				}
			});
			result = progressDialog;
			break;
		case 2:
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
			dialogBuilder = dialogBuilder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only these two listeners clear showingTrackInfo.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
			result = dialogBuilder.create();
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		
		return result;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// The result dialog is filled from the trackInfo fields each time it is shown, but only
		// while showingTrackInfo is set.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing title shows the track_has_no_title text instead.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleText.setText(getString(R.string.track_has_no_title));
					} else {
						titleText.setText(trackInfoTitle);
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section's heading, rule and text are hidden together when its value is
				// empty, and shown with the text otherwise.
				if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				} else {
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
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				} else {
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
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() == 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				} else {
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
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				} else {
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
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Only the description branch restores the scroll offset.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog is laid out.
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, trackInfoScrollY);
								} 
							});
						}
					}
				}
			}
		} else if (id == 3) {
			// The progress dialog starts the lookup when it is shown. The item's type picks one of
			// three tasks, each reporting to a listener built for this activity.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// A live stream uses its status page.
				if (item.type.isLiveStream()) {
					// Live stream, get info from its status page
					if (isNewTrackHtml(item.uri)) {
						// A URL equal to lastBadHtml skips the remote request.
						trackInfoItem = item;

						// The remote listener reports back to this activity for the item.
						RemoteTrackInfoTask remoteTrackInfoLoader = new RemoteTrackInfoTask(new Radio80325_TrackInfoDownloadListener(this, item));
						trackInfoLoader = remoteTrackInfoLoader;
						remoteTrackInfoLoader.execute(new String[]{item.uri});
						return;
					}
					// We don't seem to have valid html, show the "empty" dialog
					showTrackInfo(item, StreamInfo.empty());
					// Without a usable page, the empty stream info gives a dialog with the title
					// and description only.
					return;
				}

				// Assets and other items read metadata and share one metadata listener.
				trackInfoItem = item;

				final MetadataListener listener2 = new Radio80325_TrackInfoMetadataListener(this, item);

				// An asset is opened from the APK's assets and its descriptor passed to the task.
				if (item.isAsset()) {
					// Asset, get info from metadata
					AssetInfoTask assetTrackInfoLoader = new AssetInfoTask(listener2);
					trackInfoLoader = assetTrackInfoLoader;
					try {
						String url = item.uri;
						String contextPath = playlist != null ? playlist.folder : null;
						// A non-empty folder is prefixed; for example folder "music" and uri
						// "a.mp3" open "music/a.mp3".
						if (contextPath != null && !"".equals(contextPath)) {
							// we have a context that needs to be prepended
							url = contextPath + "/" + item.uri;
						}

						// openFd throws IOException for a missing asset, and the catch below
						// handles it.
						assetTrackInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
					} catch (IOException exception) {
						exception.printStackTrace();
						
						// Treat as error
						trackInfoLoader = null;
						// The fields are cleared and the error is posted to the handler.
						trackInfoItem = null;
				    	if (handler != null) {
				    		handler.post(new Radio80325_TrackInfoErrorRunnable(this, item));
				    	}
					}
					return;
				}

				// Get html
	    		HtmlInfoTask htmlTrackInfoLoader = new HtmlInfoTask(listener2);
	    		// Any other item is looked up from its uri by HtmlInfoTask.
	    		trackInfoLoader = htmlTrackInfoLoader;
	    		htmlTrackInfoLoader.execute(new String[]{item.uri});
	    		return;
			}
			// The handler removes the progress dialog with a toast.
			if (handler != null) {
	    		handler.post(new Radio80325_UnableToGetInfoRunnable(this));
	    	}
	    	// With no item to look up, the progress dialog is removed with a toast and the failure is
	    	// recorded.
	    	Analytics.logDetail("Radio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The loader fields are cleared at once; the dialog work is posted to the handler.
        trackInfoLoader = null;
        trackInfoItem = null;
    	if (handler != null) {
    		// The UI steps run on the handler's thread, in this order: the progress dialog is
    		// removed, the fields are filled and the scroll reset, then the result dialog is
    		// shown.
    		handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The log entry records whether the uri differs from lastBadHtml.
					Analytics.logDetail("Radio", "Show Track Info", isNewTrackHtml(item.uri)
			    			? "Valid 7.html" : "Invalid 7.html");
				}
			});
    	}
	}

	/**
	 * Drops the running lookup, as its result has arrived.
	 */
	void dismissLoading() {
		// Clearing trackInfoItem also stops onSaveInstanceState from storing a pending lookup.
		trackInfoLoader = null;
		trackInfoItem = null;
	}

	/**
	 * A new info dialog starts scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * StreamInfo.empty() is compared by reference and means "no stream data". Artist, album and
	 * year are always blank here, so those sections stay hidden for a stream.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcast;
		// The title gets the stream's song title after a blank line when one is present.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				// Example with a "\n" separator: title "X" and song title "Y" give "X\n\nY".
				trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Five lines: online or offline (any nonzero status counts as online), current and
			// unique listeners, peak, maximum and bitrate.
			shoutcast =
				getString(streamInfo.status != 0
						? R.string.metadata_status_online
						: R.string.metadata_status_offline)
				+ lineSeparator +
				getString(R.string.metadata_current_listeners,
						streamInfo.currentListeners, streamInfo.uniqueListeners)
				+ lineSeparator +
				getString(R.string.metadata_peak_listeners,
						streamInfo.peakListeners)
				+ lineSeparator +
				getString(R.string.metadata_max_listeners,
						streamInfo.maxListeners)
				+ lineSeparator +
				getString(R.string.metadata_bitrate,
						streamInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// The artist, album and year sections stay hidden because they are always blank.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear  = "";
		trackInfoDescription = item.description;
	}
	
	private boolean isNewTrackHtml(String url) {
		// A null URL counts as not new.
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
 	
	@Override
	protected void setContentView() {
    	// The superclass calls this to set the layout that onCreate searches.
    	setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int primarySwatch, int primaryDarkColor) {
		// A swatch of -1 leaves the controls background alone.
		boolean toolbarChanged = primarySwatch != -1; 
		if (toolbarChanged) {
			toolbarColor = primarySwatch;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		// A primaryDarkColor of -1 makes applyToolbarColors use the toolbar theme's color instead.
		applyToolbarColors(primaryDarkColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
