package com.mivorio.dev396765.app377067;

/**
 * One track's entry in the audio cache: its cache state and the local file it was downloaded to.
 */
public class CacheItem {

    /**
     * NONE to ERROR follow a download; READY means nothing is pending and the item plays from its
     * file if it has one. STREAMING to STOPPED are set by the screens while the track plays.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY,
        STREAMING, PLAYING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Name of the local file inside the cache directory; empty while none is assigned. */
    public String fileName = "";
    /** True while the local file is known to exist. */
    public boolean cached;
    /** Kept for the service's clients (setProgress, setHandleAndState); unused by the cache. */
    public int progress;
    public int handle;

    /** A new item for a track the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
