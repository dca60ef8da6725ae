/*
 * Supplies TagLookupTask's data source for a URL track: the retriever opens the URL itself, with
 * an empty request-header map.
 */
package com.lannerel.myapp;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a URL track.
 */
final class MediaInfoTask extends TagLookupTask<String> {

    MediaInfoTask(TrackInfoCallback listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
