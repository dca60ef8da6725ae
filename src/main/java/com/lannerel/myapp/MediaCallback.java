package com.lannerel.myapp;

/**
 * Receives what a live stream's status-page lookup found.
 */
interface MediaCallback {
    /**
     * Called on the main thread with the result, or MediaResult.none() when there is none.
     */
    void onResult(MediaResult result);

    /**
     * Called on the worker thread when the status page of the stream at url could not be read
     * (-1) or parsed (-3).
     */
    void onStatus(String url, int status);
}
