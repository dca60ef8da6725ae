package com.lannerel.myapp;

/**
 * Receives the result of a tag lookup on the main thread.
 */
interface TrackInfoCallback {
    /**
     * @param trackInfo the track's tags, or null when the track has none
     */
    void onTrackInfo(TrackInfo trackInfo);
}
