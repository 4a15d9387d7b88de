/*
 * Uses one MediaPlayer per track. play(index) releases any previous player, builds a new one, sets
 * its source and prepares it asynchronously; onPrepared then starts it. Completion advances the
 * playlist, and errors stop playback. Each state change goes through setState, which mirrors it
 * into the playlist's playerState and broadcasts it. While playing, positionRunner reposts itself
 * every second on the main thread to broadcast the position. The static instance lets the playlist
 * managers' hooks hand a newly loaded or expanded list to a running service that has none.
 */
package com.mivorio.dev396765.app377067;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the screens' playlists with a MediaPlayer. Started with the PLAY, PAUSE, STOP, NEXT,
 * PREVIOUS and START actions and bound by the screens, it reports through local broadcasts:
 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev396765.app377067.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running service, for the playlist managers' static hooks. */
    private static AudioService instance;

    /** The kind of player the screen asked for; the radio screens set 3. */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Starts as Stopped and changes only through setState, so every change is broadcast.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Read only by setPlaylist, to continue a paused track when a new list arrives.
     */
    private boolean autoResume;
    /**
     * Bound to the main looper. positionRunner and the playlist hooks both post here, so they run
     * on the same thread as the service callbacks.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    private final Runnable positionRunner = new Runnable() {
        @Override
        public void run() {
            // The runner ends its own chain once state leaves Playing; releasePlayer also removes
            // it directly.
            if (state == PlaybackState.Playing) {
                Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
                broadcast.putExtra(EXTRA_SEEK_POSITION, getPosition());
                send(broadcast);
                // Reposting after 1000 ms gives one position broadcast per second while playing.
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The static hooks can reach the service only between onCreate and onDestroy.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the field only if it still points at this service, so a newer instance is left in
        // place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Every action intent may update playerType; when the extra is missing, the previous
            // value is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                // For example, when paused on index 2, PLAY with index 2 or with no index resumes
                // the same player. PLAY with index 5 starts track 5 with a new player.
                if (state == PlaybackState.Paused && playlist != null && (index == -1 || playlist.isCurrentIndex(index))) {
                    resume();
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // Plays only if next reports that it moved; a MANUAL advance is told apart from
                // the AUTOMATIC one used on completion.
                if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                    play(playlist.getCurrentIndex());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // The system does not recreate the service after killing it just to redeliver a command.
        return START_NOT_STICKY;
    }

    // the playlist managers' hooks: a service with no list takes the one just loaded or expanded

    public static void onPlaylistLoaded(Playlist loaded) {
        adopt(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        adopt(expanded);
    }

    private static void adopt(final Playlist list) {
        final AudioService service = instance;
        if (service != null && list != null) {
            // The check and the assignment run on the main thread, where play and setPlaylist also
            // use the field.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A list that already has items is kept; the offered list is then ignored.
                    if (service.playlist == null || service.playlist.size() == 0) {
                        service.playlist = list;
                    }
                }
            });
        }
    }

    /**
     * The action getters let bound screens build start intents without touching the constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto-resume on, a new list given while paused plays on from its current item.
     */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // resume itself also requires a player, so this does nothing once the player has been
        // released.
        if (autoResume && state == PlaybackState.Paused && playlist != null) {
            resume();
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // The mode is stored on the playlist, so a list given later through setPlaylist keeps
            // its own mode. Without a playlist, this does nothing.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported while there is no playlist.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    /**
     * Milliseconds into the current track, or -1 when nothing is prepared.
     */
    public int getPosition() {
        // Returns -1 while Preparing or Stopped, since the player has no valid position then.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * Stops and forgets the current track.
     */
    public void stopPlayback() {
        // After stop, currentItem is cleared, so the broadcast text below is "".
        stop();
        currentItem = null;
        sendNowPlayingText();
    }

    private void play(int index) {
        // An empty or missing list is reported as an error, and the current player is left
        // untouched.
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 3 plays track 3; if the current index is
            // also invalid, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        // Releasing first keeps at most one MediaPlayer alive.
        releasePlayer();
        currentItem = playlist.getItem(index);
        // TRACK_CHANGED is sent before the source is set, so it still goes out if opening the
        // track fails below.
        send(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // A non-empty folder prefixes the asset name: folder "fm" and uri "a.mp3" open
                // "fm/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing must be set before prepareAsync, because onPrepared starts playback only
            // from that state.
            setState(PlaybackState.Preparing);
            sendNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendError(e.getMessage() != null ? e.getMessage() : getString(R.string.error_unable_to_start_audio_service));
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Pausing from any state other than Playing is ignored.
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (player != null && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
            // The runner is removed before it is posted, so a resume never leaves two position
            // chains running.
            handler.removeCallbacks(positionRunner);
            handler.post(positionRunner);
        }
    }

    private void stop() {
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        // The runner is removed before the player goes, so no position read hits a released
        // player.
        handler.removeCallbacks(positionRunner);
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from an already released player, or from a prepare that finished after stop,
        // are ignored.
        if (mp == player && state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
            handler.post(positionRunner);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next does not move, or the callback comes from an old player, playback stops.
        if (mp == player && playlist != null && playlist.next(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        stop();
        // The what and extra codes are appended, for example "(1, -1004)".
        sendError(getString(R.string.error_unable_to_start_audio_service) + " (" + what + ", " + extra + ")");
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy of the state in step with the service's own state.
            playlist.playerState = newState;
        }
        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(broadcast);
    }

    private void sendNowPlayingText() {
        Intent broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // Without a current item, the text is empty rather than the no_track string that
        // getNowPlayingText returns.
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem != null ? getNowPlayingText() : "");
        send(broadcast);
    }

    private void sendError(String message) {
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(broadcast);
    }

    private void send(Intent broadcast) {
        // Every category of an intent must appear in a receiver's filter, so each receiver's
        // filter has to list DEFAULT to get these broadcasts.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
    }
}
