package com.mivorio.dev396765.app377067;

import android.app.PendingIntent;

/**
 * What the audio cache service offers the screens bound to it: the cache entries of tracks, their
 * downloads and the deletion of their local files. Tracks are keyed by their URI.
 */
public interface LoadTask {

    /** Told of every change of an entry's state. */
    interface StatusListener {
        void onStatusChanged(String cacheKey, CacheItem.CacheState status);
    }

    void setProgress(String fileName, int progress);

    void setHandleAndState(String fileName, int cacheHandle, CacheItem.CacheState status);

    void setState(String fileName, CacheItem.CacheState status);

    void setFileExists(String fileName, boolean fileExists);

    /**
     * Queues the download of fromPath unless it is cached (and ignoreCache is false); with autoPlay
     * the PendingIntent is sent once the file is there. Returns false when nothing was started.
     */
    boolean download(String fromPath, boolean ignoreCache, boolean autoPlay, PendingIntent pi);

    boolean startDownload(String fromPath);

    /** Deletes the local file of a cached entry; returns false when it is not cached. */
    boolean delete(String fromUri);

    CacheItem getItem(String file);

    boolean hasItem(String path);

    boolean isCached(String fromUri);

    String getLocalPath(String original);

    String getFileName(String fromUri);
}
