package com.lannerel.myapp;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache keeps its files, and whether that storage can be used.
 */
public final class StorageState {

    /** Set by init: "audio_cache" in the app's external files dir, or in its internal files dir. */
    private static volatile String cacheDirectory = "";

    /** No setting turns it on yet, so it stays false. */
    static boolean autoDownloadEnabled;

    private StorageState() {}

    /**
     * Chooses the cache directory. Called from AudioCacheService.onCreate.
     */
    static void init(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            // external storage is not there: keep the files inside the app
            base = context.getFilesDir();
        }
        cacheDirectory = new File(base, "audio_cache").getAbsolutePath();
    }

    /** "" until init has run. */
    static String getCacheDirectory() {
        return cacheDirectory;
    }

    /** True when external storage is mounted for reading and writing. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
