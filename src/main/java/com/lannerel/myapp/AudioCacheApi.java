package com.lannerel.myapp;

/**
 * What the audio cache offers to its users. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    /**
     * Told about every change to a cache item, with the item's status after the change.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
