package com.melvevik.oussamaansalmane;

/** One track's entry in the cache index. */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** True once the file at path holds the whole download. */
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int size;

    /** An entry for a uri the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
