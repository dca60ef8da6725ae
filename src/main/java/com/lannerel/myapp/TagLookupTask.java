package com.lannerel.myapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's tags through MediaMetadataRetriever. A source that cannot be read runs
 * onFailure (the "unable to get track info" toast); a source without tags hands null to the
 * listener.
 */
abstract class TagLookupTask<Params> extends TrackInfoTask<Params, TrackInfo> {
    private final TrackInfoCallback listener;
    /** Set on the worker thread; read in onPostExecute, which runs after doInBackground. */
    private boolean failed;

    TagLookupTask(TrackInfoCallback listener) {
        this.listener = listener;
    }

    /**
     * Points the retriever at the track.
     */
    abstract void setSource(MediaMetadataRetriever retriever, Params source);

    /**
     * Frees what the source holds once it has been read.
     */
    void close(Params source) throws IOException {
    }

    @Override
    protected TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            failed = true;
            return null;
        } finally {
            try {
                retriever.release();
                close(sources[0]);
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
