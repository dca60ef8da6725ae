package com.lannerel.myapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a URL track. A source that cannot be opened ends in the "unable to get track
 * info" toast; a source without tags hands null to the listener.
 */
final class MediaInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback listener;
    /** Set on the worker thread; read in onPostExecute, which runs after doInBackground. */
    private boolean failed;

    MediaInfoTask(TrackInfoCallback listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            failed = true;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (failed)
            onFailure.run();
        else
            listener.onTrackInfo(trackInfo);
    }
}
