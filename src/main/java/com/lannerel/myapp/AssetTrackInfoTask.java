package com.lannerel.myapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its AssetFileDescriptor, which it closes.
 */
final class AssetTrackInfoTask extends TagLookupTask<AssetFileDescriptor> {

    AssetTrackInfoTask(TrackInfoCallback listener) {
        super(listener);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
        retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    @Override
    void close(AssetFileDescriptor fd) throws IOException {
        fd.close();
    }
}
