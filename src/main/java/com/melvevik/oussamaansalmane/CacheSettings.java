package com.melvevik.oussamaansalmane;

/** The app's fixed offline-cache settings. */
public class CacheSettings {

    /** Whether tracks may be downloaded to, and deleted from, the cache. */
    public static boolean isDownloadAllowed() {
        return true;
    }

    /** Whether downloaded flags are kept for files that are still present (else they are dropped). */
    public static boolean isCleanupEnabled() {
        return true;
    }

    /** Whether queued tracks are handed to the downloader again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
