package com.mivorio.dev396765.app377067;

/**
 * The cache settings the app reads. The app has no settings screen, so they are fixed: caching is
 * on, and queued downloads are not restarted on their own.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
