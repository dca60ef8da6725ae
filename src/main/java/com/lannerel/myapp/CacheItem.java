package com.lannerel.myapp;

/**
 * One entry of an AudioCacheMap: what is known about one URI.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** True when the file has been downloaded into the cache directory. */
    public boolean isLocal;
    /** Name of the file inside the cache directory, "" until one is chosen. */
    public String path = "";
    public Status state = Status.NONE;
    /** Play position in milliseconds. */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.isLocal = isLocal;
        item.path = path;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
