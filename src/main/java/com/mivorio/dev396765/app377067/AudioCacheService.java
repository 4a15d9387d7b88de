/*
 * Keeps an in-memory map from remote audio URIs to locally cached files, starts and tracks their
 * downloads, and loads, saves and merges the cache files that hold such maps. A download request
 * enters the foreground with a progress notification, marks the item QUEUED and starts
 * FileDownloader. Replies come back as local broadcasts to four receivers registered in onCreate,
 * which update item states, relay events to listeners and count finished downloads down. When the
 * count reaches zero, pending changes are saved and the foreground notification is dropped. Saving
 * and loading run in the AudioCacheSaver and AudioCacheLoader services, and maps are exchanged
 * with them by file name through a static registry.
 */
package com.mivorio.dev396765.app377067;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements LoadTask {

    /**
     * Name of the cache file whose map is cacheMap. Empty means no file has been chosen yet, which
     * setCacheFile treats as the first selection and handles by merging. Downloads are tagged with
     * this name so that replies can be matched to the current map.
     */
    private String currentFile = "";
    /**
     * Name of a cache file to load once the running save reports back. Each saver reply loads it
     * if it is non-empty and then clears it.
     */
    private String queuedFile = "";
    /**
     * Name handed to the saver that has not replied yet. startSaver will not start a second save
     * for the same name, and saver replies naming any other file are ignored. It starts null and
     * is set to empty by onCreate.
     */
    private String savingFile;
    /**
     * Stamped by every status change and every completed load or merge. Compared with lastSaveTime
     * to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED. A save that ends in error or cancellation leaves
     * the changes counted as pending.
     */
    private long lastSaveTime;
    /**
     * Registry of maps keyed by cache file name, created on first put. It is static, so entries
     * outlive this service instance and can be found by name through getCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private AudioCacheSaverReceiver saverReceiver;

    LocalBroadcastManager broadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose download was started and has had no final reply. The set is reset to null
     * whenever its last entry is removed, so every reader must allow for null, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download calls that entered the foreground and are not yet balanced. Each final
     * reply for a pending URI, and each download call that queued nothing, subtracts one. At zero
     * or below the value is clamped to zero, changes are saved and the foreground notification is
     * removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Created once and reused, so progress updates change the same builder that started the
     * foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to every map this service adopts. It turns the result of a file removal into a
     * DELETED broadcast or an error broadcast that carries the file name.
     */
    private AudioCacheMap.FileRemovalListener removalListener = new AudioCacheMap.FileRemovalListener() {
        @Override
        public void onFileRemoved(String cacheKey, String localFileName, boolean result) {
            if (result) {
                broadcastDeleted(cacheKey, localFileName);
            } else {
                broadcastErrorFor(
                        cacheKey,
                        getString(R.string.unable_to_delete_file, localFileName));
            }
        }
    };

    /**
     * Initial map, sized like defaultCacheSize. It gets its status relay only in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(1024, removalListener);

    /**
     * Installed as the statusListener of each adopted map. It stamps lastChangeTime so that
     * hasPendingChanges turns true, broadcasts the new state, and forwards the change to
     * statusListener.
     */
    private LoadTask.StatusListener statusRelay = new LoadTask.StatusListener() {
        @Override
        public void onStatusChanged(String cacheKey, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(cacheKey, status);

            // The field is copied to a local first, so a listener that is cleared between the null
            // check and the call cannot cause a null dereference.
            LoadTask.StatusListener l = statusListener;
            if (l != null) {
                l.onStatusChanged(cacheKey, status);
            }
        }
    };

    /**
     * Optional second receiver of status changes. While it is null, changes are only broadcast.
     */
    private LoadTask.StatusListener statusListener;


    /**
     * Handles FileDownloader broadcasts. An event is acted on only when its cache file name equals
     * currentFile or its URI is already in cacheMap. A DOWNLOADED event for another cache file is
     * additionally forwarded to AudioCacheUpdater. Final replies (DOWNLOADED, CANCELLED, ERROR)
     * for pending URIs each balance one activeDownloads increment.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename =
                    intent.getStringExtra("com.mivorio.dev396765.app377067.extra.AUDIO_CACHE_FILENAME");
            // A missing cache file name never counts as current, so such events depend on the URI
            // being present in cacheMap.
            boolean forCurrentFile =
                    audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            // Marks the item DOWNLOADING and adds it to pending, even if this service did not
            // start it, so that the final reply for it counts down activeDownloads.
            if ("com.mivorio.dev396765.app377067.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (
                        forCurrentFile || cacheMap.contains(uri))) {

                    String filename = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.TO_PATH");
                    cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    addPending(uri);
                    broadcastDownloading(uri, filename);
                }
            }

            // A successful download marks the local file as present before the state changes to
            // DOWNLOADED, so status listeners reacting to DOWNLOADED already see the file as
            // existing.
            if ("com.mivorio.dev396765.app377067.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(uri)) {
                        String filename = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.TO_PATH");
                        cacheMap.setFileExists(uri, true);
                        cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY",
                                false);
                        // Playback is triggered through the PendingIntent supplied with the
                        // request. A cancelled PendingIntent is ignored and does not affect the
                        // rest of the download handling.
                        if (autoPlay) {
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Computed before the URI is removed from pendingDownloads, because after
                        // the removal isPending would return false and the active count would
                        // never be lowered.
                        boolean forPendingFile = forCurrentFile || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, filename);
                        // Only downloads counted by this service are subtracted. For example, with
                        // two downloads running, the first reply lowers the count from 2 to 1 and
                        // nothing else happens. The second lowers it to 0, which saves the changes
                        // and leaves the foreground.
                        if (forPendingFile) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even when cacheMap also contains the URI. With currentFile "a" and
                    // a reply tagged "b", the current map is updated above and the result is also
                    // written into "b" by the updater.
                    if (!forCurrentFile) {
                        // Downloaded for another cache file: let the updater record it there.
                        String filename = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.TO_PATH");
                        // The updater is started only when the cache file name, the URI and the
                        // target path are all non-empty.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                filename != null && !filename.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.mivorio.dev396765.app377067.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, including any autoplay flag and
                                // PendingIntent, are copied over, so the updater's reply can
                                // trigger playback and be matched by key.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev396765.app377067.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.mivorio.dev396765.app377067.extra.KEY", uri);
                            updateIntent.putExtra("com.mivorio.dev396765.app377067.extra.PATH", filename);

                            // Started as a foreground service so that it can run from the
                            // background on Android O and later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Updates the ongoing notification with the bare file name and the byte progress. The
            // extras default to zero when they are missing.
            if ("com.mivorio.dev396765.app377067.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (
                        forCurrentFile || cacheMap.contains(uri))) {
                    long progress = intent.getLongExtra("com.mivorio.dev396765.app377067.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev396765.app377067.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.TO_PATH");

                    if (filename == null) {
                        filename = "";
                    } else {
                        // Keeps only the text after the last separator. "/data/cache/song.mp3"
                        // becomes "song.mp3". A path with no '/' falls back to '\\', so
                        // "C:\\a\\b.mp3" becomes "b.mp3". A name with neither separator is kept
                        // whole.
                        int idx = filename.lastIndexOf('/');
                        if (idx < 0) {
                            idx = filename.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            filename = filename.substring(idx + 1);
                        }
                    }

                    // The long byte counts are narrowed to int for setProgress. The final false
                    // requests a determinate bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // replaced in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // A cancellation sets the item to CANCELLED. If the URI was pending or belongs to the
            // current file, it also balances one active download, as DOWNLOADED does.
            if ("com.mivorio.dev396765.app377067.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (
                        forCurrentFile || cacheMap.contains(uri))) {
                    cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
                    if (forCurrentFile || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Sets the item to ERROR and rebroadcasts the failure. A non-empty downloader message
            // is sent in the FILE extra of the error broadcast. Without one, the generic error
            // with an empty FILE is sent.
            if ("com.mivorio.dev396765.app377067.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (
                        forCurrentFile || cacheMap.contains(uri))) {
                    cacheMap.setState(uri, CacheItem.CacheState.ERROR);

                    String errMsg = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE");
                    if (errMsg != null && errMsg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev396765.app377067.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev396765.app377067.extra.FILE", errMsg);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // The pending entry is cleared and the count is lowered as for a cancellation,
                    // so a failed download cannot keep the service in the foreground.
                    if (forCurrentFile || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when a change was stamped strictly after the last confirmed save. A change and a
     * save in the same millisecond count as saved.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Must match the channel id created in onCreate, or the notification has no channel on
            // Android O and later.
            String channelId = "audio_cache";

            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call raises activeDownloads by one and must be balanced by exactly one decrement.
     * download does this either through a later final reply or at its own end when nothing was
     * queued.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The state travels as its enum name, so receivers have to convert it back with
     * CacheState.valueOf.
     */
    private void broadcastStatus(String fileName, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app377067.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app377067.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev396765.app377067.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String originalPath, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app377067.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", originalPath);
        intent.putExtra("com.mivorio.dev396765.app377067.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when the requested file is already present, with the same URI and
     * path extras.
     */
    private void broadcastAlreadyInCache(String originalPath, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app377067.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", originalPath);
        intent.putExtra("com.mivorio.dev396765.app377067.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String originalPath, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app377067.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", originalPath);
        intent.putExtra("com.mivorio.dev396765.app377067.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String originalPath, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app377067.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", originalPath);
        intent.putExtra("com.mivorio.dev396765.app377067.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra. It is used when no file or message can be attributed
     * to the failure.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app377067.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app377067.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The error broadcast that carries a message in ERROR_MESSAGE and the affected key in FILE. It
     * is used for failed deletions.
     */
    final void broadcastErrorFor(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app377067.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app377067.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev396765.app377067.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the FILENAME extra, unlike the error broadcasts, which use FILE.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app377067.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app377067.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app377067.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app377067.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Ignores null or empty names. A null map removes the entry instead of storing null, because
     * ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap map = null;

        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(fileName);
            }
        }
        return map;
    }

    /**
     * Records the file as missing in private preferences under the "notfound_" prefix.
     * mergeCacheFile reads this flag to skip the file. apply writes asynchronously, so the call
     * does not block the broadcast thread.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {

            SharedPreferences p =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor ed = p.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Size given to every map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Handles replies from AudioCacheSaver. Each reply counts only when it names savingFile. The
     * reply then clears savingFile and starts loading queuedFile if one is waiting. Only SAVED
     * stamps lastSaveTime, so cancelled or failed saves leave hasPendingChanges true.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app377067.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // From here on, hasPendingChanges stays false until the next status change or
                    // load.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    // savingFile is cleared before the load starts, so a save of the same name
                    // requested later is not refused.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if ("com.mivorio.dev396765.app377067.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }

            if ("com.mivorio.dev396765.app377067.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader replies and is registered in onCreate.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose plain load is running. loadFile refuses to start a duplicate load
     * while it is set, and loader replies clear it.
     */
    private String loadingFile;

    /**
     * Handles replies from AudioCacheLoader. A reply carrying MERGE_AND_DELETE belongs to a merge
     * started by mergeCacheFile. Any other reply belongs to a plain load and is acted on only when
     * it names loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app377067.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }

            // During a merge, a missing file is only flagged in preferences, so later merges skip
            // it. For a plain load, the missing file is reported as an error and the load slot is
            // freed.
            if ("com.mivorio.dev396765.app377067.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FILENAME");
                boolean shouldMarkAsNotFound = intent.getBooleanExtra(
                        "com.mivorio.dev396765.app377067.extra.MERGE_AND_DELETE", false);
                if (shouldMarkAsNotFound) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            // Errors during a merge are dropped without a broadcast or a flag, so the same file
            // may be tried again by a later merge.
            if ("com.mivorio.dev396765.app377067.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FILENAME");
                boolean shouldMarkAsNotFound = intent.getBooleanExtra(
                        "com.mivorio.dev396765.app377067.extra.MERGE_AND_DELETE", false);
                if (!shouldMarkAsNotFound) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

            // Completes either a merge or a plain load of the current file.
            if ("com.mivorio.dev396765.app377067.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    boolean shouldMerge = intent.getBooleanExtra(
                            "com.mivorio.dev396765.app377067.extra.MERGE_AND_DELETE", false);
                    // A merge adopts the map that is registered under the merged file name, then
                    // calls mergeFrom on it with the old current map. The merged map becomes
                    // cacheMap and is registered under currentFile. The merged file is then
                    // deleted, flagged as not found and dropped from the registry. Merging the
                    // current file into itself is excluded.
                    if (shouldMerge) {
                        boolean merged = false;

                        if (fileName != null && fileName.length() > 0 &&
                                !fileName.equals(currentFile)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                            if (map != null) {
                                if (map != null) {
                                    // The adopted map gets this service's listeners, so its
                                    // removals and status changes are broadcast like those of any
                                    // current map.
                                    map.removalListener = removalListener;
                                    map.statusListener = statusRelay;

                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }

                                    cacheMap = map;

                                    // If currentFile is still empty, putCacheMap ignores the name,
                                    // and the adopted map is held only by cacheMap.
                                    AudioCacheService.putCacheMap(currentFile, cacheMap);
                                }

                                // The merged file is no longer needed on disk.
                                File localFile = getFileStreamPath(fileName);
                                // The merged file is looked up in the app's private file
                                // directory, because getFileStreamPath resolves the name there.
                                String path = localFile.getAbsolutePath();
                                if (localFile.exists()) {
                                    // The deletion result is not used. The file is flagged as not
                                    // found below whether or not the deletion succeeds.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeletionCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                        }
                                    });

                                    deleteTask.execute(new String[] { path });
                                }

                                // Prevents mergeCacheFile from asking the loader for this file
                                // again.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                                merged = true;
                            }
                        }
                        // Stamping a change makes the next saveIfChanged write the merged map
                        // under currentFile.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A plain load is accepted only for the file that is current. Loads of any
                        // other name finish without effect, and loadingFile stays set for them.
                        if (fileName.equals(currentFile)) {
                            // Adopts the map the loader registered under this name. If none is
                            // registered, setCurrentFile creates an empty map and calls loadFile,
                            // which does nothing because loadingFile still equals this name until
                            // it is cleared below.
                            setCurrentFile(fileName, true);

                            if (fileName.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes newFile current. With no registered map, a fresh empty map is created and registered
     * under newFile, and a load is started. With a registered map, this service's listeners are
     * attached and, when merge is true, the previous current map is passed to mergeFrom.
     * currentFile is assigned last, so replies to the load started here are compared against the
     * new name only after this method returns.
     */
    private void setCurrentFile(String newFile, boolean merge) {
        AudioCacheMap map;

        map = AudioCacheService.getCacheMap(newFile);

        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), removalListener);
            cacheMap.statusListener = statusRelay;

            AudioCacheService.putCacheMap(newFile, cacheMap);

            loadFile(newFile);
        } else {
            map.removalListener = removalListener;
            map.statusListener = statusRelay;

            // Skipped when the registered map is already cacheMap, so a map is never merged into
            // itself.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }

            cacheMap = map;
        }

        currentFile = newFile;
    }

    /**
     * Announces that the save of fileName finished, using the FILENAME extra.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev396765.app377067.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev396765.app377067.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives AudioCacheUpdater replies and is registered in onCreate.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles replies from AudioCacheUpdater, which records downloads that finished for a cache
     * file other than the current one. Each reply for a pending key balances one active download,
     * as the downloader replies do. A SAVED reply also triggers autoplay and broadcasts DOWNLOADED
     * whether or not the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app377067.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.KEY");

                if (key != null && key.length() > 0) {

                    String path = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY",
                            false);
                    if (autoPlay) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Checked before any removal, because removing the key would make isPending
                    // false.
                    boolean pending =
                            isPending(key);

                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev396765.app377067.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.KEY");

                if (key != null && key.length() > 0) {
                    boolean pending =
                            isPending(key);

                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app377067.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.KEY");

                if (key != null && key.length() > 0) {
                    boolean pending =
                            isPending(key);

                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, through which clients call
        // the public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when a client binds
        // again after all clients have unbound.
        return true;
    }

    /**
     * Prepares the service before any start command or bind is handled. It creates the
     * low-importance notification channel on Android O and later, makes sure there is a map with
     * the status relay attached, and registers each of the four local receivers once. The busy
     * markers of the saver and loader are reset to empty when their receivers are registered.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen, shows no badge and uses no lights or
            // vibration, so download progress stays unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The shared EMPTY map is replaced, so the relay and listeners are never attached to that
        // shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), removalListener);
        }
        cacheMap.statusListener = statusRelay;

        if (downloaderReceiver == null) {
            // Lists every downloader action the receiver handles. An action missing from this
            // filter would never reach FileDownloaderReceiver.
            IntentFilter f = new IntentFilter(
                    "com.mivorio.dev396765.app377067.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.mivorio.dev396765.app377067.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.mivorio.dev396765.app377067.FileDownloader.broadcast.PROGRESS");
            f.addAction("com.mivorio.dev396765.app377067.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev396765.app377067.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, f);
            }
        }
        if (saverReceiver == null) {
            IntentFilter f = new IntentFilter(
                    "com.mivorio.dev396765.app377067.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.mivorio.dev396765.app377067.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev396765.app377067.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, f);

                // savingFile is reset together with the registration, so startSaver does not skip
                // a save because a name was left set.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter f = new IntentFilter(
                    "com.mivorio.dev396765.app377067.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.mivorio.dev396765.app377067.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            f.addAction("com.mivorio.dev396765.app377067.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev396765.app377067.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, f);

                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter f = new IntentFilter(
                    "com.mivorio.dev396765.app377067.AudioCacheUpdater.broadcast.SAVED");
            f.addAction("com.mivorio.dev396765.app377067.AudioCacheUpdater.broadcast.CANCELLED");
            f.addAction("com.mivorio.dev396765.app377067.AudioCacheUpdater.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, f);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no reply can touch state that is being torn down. It
     * then saves pending changes and detaches the listeners from the map, which may stay in the
     * static registry after this instance is gone.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        // The map can outlive this service in cacheMaps, so its listeners are cleared to stop it
        // from calling back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is dereferenced without a check. With START_NOT_STICKY below, Android does
        // not restart a killed service with a null intent.
        String action = intent.getAction();

        // START and SET_ITEM only make sure the service is running, which its receivers need in
        // order to handle replies.
        if (action.equals("com.mivorio.dev396765.app377067.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev396765.app377067.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, startSaver
            // later does nothing.
            if ((fileName == null || fileName.length() == 0) && currentFile != null &&
                    currentFile.length() > 0) {
                fileName = currentFile;
            }

            boolean saveIfChanged = intent.getBooleanExtra(
                    "com.mivorio.dev396765.app377067.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, the save happens only when a change was stamped after the
            // last confirmed save. Without it, the save is unconditional.
            if (!saveIfChanged || hasPendingChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.mivorio.dev396765.app377067.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null &&
                    currentFile.length() > 0) {
                fileName = currentFile;
            }

            loadFile(fileName);
        } else if (action.equals("com.mivorio.dev396765.app377067.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev396765.app377067.AudioCache.action.DOWNLOAD")) {
            String fromPath = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.mivorio.dev396765.app377067.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT");

            // The PendingIntent may be null, and it is then not forwarded to the downloader.
            download(fromPath, force, autoPlay, pi);
        } else if (action.equals("com.mivorio.dev396765.app377067.AudioCache.action.DELETE")) {
            String fromPath = intent.getStringExtra("com.mivorio.dev396765.app377067.extra.FROM_URI");

            delete(fromPath);
        }

        // The service is not restarted after being killed, and undelivered start commands are
        // dropped.
        return START_NOT_STICKY;
    }

    /**
     * Always saves the in-memory current map, under the given name.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Starts AudioCacheSaver unless the name is empty, the map is null, or the same name is
     * already being saved. The map is registered under the name before the saver starts, so a
     * getCacheMap lookup with that name returns it. savingFile is set before the start, so the
     * reply can be matched.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null &&
                !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(fileName, map);
            intent.putExtra("com.mivorio.dev396765.app377067.extra.FILENAME", fileName);

            savingFile = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under currentFile only when hasPendingChanges is true. A save already
     * running for currentFile is not restarted.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            long time = System.currentTimeMillis();
            saveCache(currentFile);
        }
    }

    /**
     * Starts AudioCacheLoader for a plain load unless the name is empty or already loading. If the
     * name was queued, the queue is cleared, because this load replaces it.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev396765.app377067.extra.FILENAME", fileName);

            loadingFile = fileName;
            startService(intent);

            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Asks the loader to load another cache file and merge it into the current map. Files flagged
     * as not found and the current file itself are skipped. The result arrives as a LOADED reply
     * with MERGE_AND_DELETE, and the loader receiver then adopts, merges and deletes the file.
     */
    public final void mergeCacheFile(String file) {
        if (file.length() > 0) {
            boolean skip = false;

            if (file.length() > 0) {
                SharedPreferences p =
                        getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (p != null) {
                    // The flag is the one written by markNotFound, so a file that was once missing
                    // or already merged is never requested again.
                    skip = p.getBoolean("notfound_" + file, false);
                }
            }

            if (!skip && !file.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev396765.app377067.extra.FILENAME", file);
                intent.putExtra("com.mivorio.dev396765.app377067.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * This and the following setters forward to the current map and do nothing after onDestroy has
     * set cacheMap to null.
     */
    @Override
    public final void setProgress(String fileName, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fileName, progress);
        }
    }

    @Override
    public final void setHandleAndState(String fileName, int cacheHandle, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setHandleAndState(fileName, cacheHandle, status);
        }
    }

    @Override
    public final void setState(String fileName, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(fileName, status);
        }
    }

    @Override
    public final void setFileExists(String fileName, boolean fileExists) {
        if (cacheMap != null) {
            cacheMap.setFileExists(fileName, fileExists);
        }
    }

    /**
     * Returns true when the file is already pending, already cached with its file present, or
     * newly queued. If the file is neither cached nor pending and caching is disabled, it returns
     * false. A pending URI returns early, so no second notification or count is added. Otherwise
     * the foreground is entered and the count raised, and the count is lowered again at the end if
     * nothing became pending.
     */
    @Override
    public final boolean download(String fromPath, boolean ignoreCache, boolean autoPlay, PendingIntent pi) {
        boolean started = false;

        if (isPending(fromPath)) {
            started = true;
        } else {
            NotificationCompat.Builder builder = getNotificationBuilder();
            String text = "";
            Notification notification = builder
                    .setContentText(text)
                    .build();

            showForegroundNotification(notification);

            if (cacheMap != null && fromPath != null && fromPath.length() > 0) {
                // A cache hit counts only if the local file still exists. Otherwise the download
                // proceeds as if the item were not cached. ignoreCache skips this check entirely.
                if (!ignoreCache && cacheMap.isCached(fromPath)) {
                    String filename = cacheMap.getLocalPath(fromPath);
                    if (new File(filename).exists()) {
                        // READY plus ALREADY_IN_CACHE lets a caller use the existing file at once.
                        // No URI is added to pending, so the count is lowered at the end of this
                        // method.
                        cacheMap.setState(fromPath, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromPath, filename);
                        started = true;
                    }
                }

                if (!started) {
                    if (CachePrefs.isCacheEnabled()) {

                        cacheMap.setState(fromPath, CacheItem.CacheState.QUEUED);

                        File dir = new File(cacheMap.getDirectory());
                        // Creates the cache directory, which may not exist yet.
                        dir.mkdirs();

                        String filename = cacheMap.createFileName(fromPath);
                        // The generated local name is stored before the intent is built, so
                        // getLocalPath below returns the target path.
                        cacheMap.setFileName(fromPath, filename);

                        Intent intent = new Intent(
                                AudioCacheService.this, FileDownloader.class);
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", fromPath);
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.TO_PATH", cacheMap.getLocalPath(fromPath));
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY", autoPlay);
                        // Tags the request with the current cache file. If the current file
                        // changes before the reply arrives, the reply is routed to
                        // AudioCacheUpdater for the old file.
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.TIMESTAMP", System.currentTimeMillis());
                        if (pi != null) {
                            intent.putExtra("com.mivorio.dev396765.app377067.extra.AUTOPLAY_INTENT", pi);
                        }
                        // The downloader is always told not to overwrite. ignoreCache only
                        // bypasses the cache check above.
                        intent.putExtra("com.mivorio.dev396765.app377067.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableTypes = new ArrayList<String>();
                        // A server answering with an HTML page is rejected, so that a page is not
                        // stored as audio.
                        unacceptableTypes.add("text/html");
                        intent.putStringArrayListExtra(
                                "com.mivorio.dev396765.app377067.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                        startService(intent);
                        // The URI becomes pending only after the downloader has been started. The
                        // final downloader or updater reply removes it and lowers the count.
                        addPending(fromPath);

                        started = true;
                    }
                }
            }

            // No download was queued, so no reply will lower the active count for this call.
            if (!isPending(fromPath)) {
                // Balances the increment in showForegroundNotification. For example, a cache hit
                // with the count at 0 raises it to 1, and this drops it back to 0, which saves
                // changes and leaves the foreground immediately.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
        return started;
    }

    /**
     * The set is created on first use. Adding a URI that is already present leaves the set
     * unchanged.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(uri);
    }

    /**
     * False for a null URI or while no download is pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    @Override
    public final boolean startDownload(String fromPath) {
        // A plain download request: the cache is honoured, there is no autoplay and no
        // PendingIntent.
        return download(fromPath, false, false, null);
    }

    /**
     * Asks the downloader to cancel only when the item is QUEUED or DOWNLOADING. The outcome comes
     * back as a downloader CANCELLED broadcast, which updates the state and the count.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getState(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev396765.app377067.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev396765.app377067.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev396765.app377067.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev396765.app377067.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the URI is cached and caching is enabled, even if there is no local
     * path or the deletion later fails. An existing file is deleted asynchronously, and its
     * callback updates the item and broadcasts DELETED or an error. A file already gone is marked
     * absent and READY at once, without a broadcast.
     */
    @Override
    public final boolean delete(String fromUri) {
        boolean handled = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (CachePrefs.isCacheEnabled()) {

                if (cacheMap.isCached(fromUri)) {
                    String filename = cacheMap.getLocalPath(fromUri);
                    // Copied into final locals, because the anonymous callback can only capture
                    // final or effectively final variables.
                    final String finalFromUri = fromUri;
                    final String filePath = filename;
                    if (filename != null && filename.length() > 0) {
                        if (new File(filename).exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(
                                    new FileDeleteTask.DeletionCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cacheMap.setFileExists(finalFromUri, false);
                                        cacheMap.setState(finalFromUri, CacheItem.CacheState.READY);
                                        broadcastDeleted(finalFromUri, filePath);
                                    } else {
                                        broadcastErrorFor(
                                                finalFromUri,
                                                getString(R.string.unable_to_delete_file,
                                                        filePath));
                                    }
                                }
                            });

                            deleteTask.execute(new String[] { filename });
                        } else {
                            cacheMap.setFileExists(fromUri, false);
                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    handled = true;
                }
            }
        }

        return handled;
    }

    /**
     * Switches the current cache file. The same name does nothing. The first selection adopts that
     * file's map and merges the existing in-memory map into it. Otherwise the current map is
     * registered and saved under the old name, and the new file's map is adopted without merging.
     */
    public final void setCacheFile(String file) {
        if (file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    return;
                }

                if (currentFile == null || currentFile.length() <= 0) {
                    setCurrentFile(file, true);
                    return;
                }

                // Registered before saveCache as well, so the old file's map stays retrievable by
                // name after the switch.
                putCacheMap(currentFile, cacheMap);

                saveCache(currentFile);
            }

            setCurrentFile(file, false);
        }
    }

    /**
     * This and the following getters read the current map and return empty or false values once
     * onDestroy has cleared it.
     */
    @Override
    public final CacheItem getItem(String file) {
        if (cacheMap != null) {
            return cacheMap.getItem(file);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String path) {
        if (cacheMap != null) {
            return cacheMap.contains(path);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final String getLocalPath(String original) {
        if (cacheMap != null) {
            return cacheMap.getLocalPath(original);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    @Override
    public final String getFileName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFileName(fromUri);
        }
        return "";
    }
}
