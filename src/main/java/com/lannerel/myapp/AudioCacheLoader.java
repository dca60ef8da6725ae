package com.lannerel.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map file FILENAME from the app's files dir and registers the map under that name
 * (AudioCacheService.putCacheMap), then broadcasts LOADED. Otherwise it broadcasts FILE_NOT_FOUND,
 * ERROR for a file it cannot read, or CANCELLED when the loader was stopped first. Every
 * broadcast echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.lannerel.myapp.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.lannerel.myapp.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.lannerel.myapp.AudioCacheLoader.broadcast.";

    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            broadcast("FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        }
        AudioCacheMap map;
        try {
            map = readMapFile(file);
        } catch (IOException e) {
            broadcast("ERROR", filename, mergeAndDelete);
            return;
        }
        if (stopped) {
            broadcast("CANCELLED", filename, mergeAndDelete);
            return;
        }
        AudioCacheService.putCacheMap(filename, map);
        broadcast("LOADED", filename, mergeAndDelete);
    }

    private void broadcast(String name, String filename, boolean mergeAndDelete) {
        Intent i = new Intent(BROADCAST_PREFIX + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /** A new map of the default size holding the file's items, with no callbacks set. */
    static AudioCacheMap readMapFile(File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }
}
