package com.melvevik.oussamaansalmane;

/**
 * Per-uri record of cached tracks: status, downloaded flag, target path and stored size. Every
 * status change is reported to the single listener.
 */
public interface AudioCacheStore {

    /** Told of each status change. */
    interface Listener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    /** The entry for the uri, or CacheItem.empty() when there is none. */
    CacheItem getItem(String file);

    /** Folder the downloaded files go to. */
    String getCacheDirPath();

    void setListener(Listener listener);

    void setSize(String item, int size);

    /** Sets the stored size (position) and the status of the item at once. */
    void setItemStatusAt(String item, int position, CacheItem.CacheState status);

    /** The setters create the entry for an unknown uri. */
    void setStatus(String uri, CacheItem.CacheState status);

    void setPath(String item, String path);

    void setDownloaded(String item, boolean value);

    /** True when the uri has an entry. */
    boolean contains(String uri);

    /** True when the uri's file has been downloaded. */
    boolean isCached(String file);

    /** NONE for an unknown uri. */
    CacheItem.CacheState getStatus(String uri);

    /** The target path, "" when none is set. */
    String getPath(String uri);

    /** A file-name-safe key for the uri. */
    String getCacheKey(String uri);

    /** The path under the cache folder that a download of the uri is written to. */
    String generatePath(String uri);
}
