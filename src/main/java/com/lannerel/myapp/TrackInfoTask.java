package com.lannerel.myapp;

import android.os.AsyncTask;

/**
 * A track-info lookup that runs off the main thread. The activity keeps the running one so it can
 * cancel it when the progress dialog is cancelled or the activity is destroyed. A cancelled task
 * never reports a result.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Run on the main thread instead of the callback when the lookup fails.
     */
    Runnable onFailure;
}
