package com.lannerel.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a map that is not the current one. SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the one in that
 * file, else a new one) and writes the map to that file. It then broadcasts SAVED, passing on KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR, or CANCELLED when stopped first.
 * Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED =
            "com.lannerel.myapp.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.lannerel.myapp.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.lannerel.myapp.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.lannerel.myapp.extra.KEY";
    private static final String EXTRA_PATH = "com.lannerel.myapp.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.lannerel.myapp.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.lannerel.myapp.extra.AUTOPLAY_INTENT";

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // every startForegroundService must be answered by startForeground
        startForeground(R.id.audio_download_notification,
                AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        File file = getFileStreamPath(filename);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = file.exists() ? AudioCacheLoader.readMapFile(file)
                        : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            if (stopped) {
                broadcast("CANCELLED", intent);
                return;
            }
            map.setFileName(key, AudioCacheService.getFileName(path));
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.writeMapFile(map, file);
        } catch (IOException e) {
            broadcast("ERROR", intent);
            return;
        }
        broadcast("SAVED", intent);
    }

    private void broadcast(String name, Intent request) {
        Intent i = new Intent(BROADCAST_PREFIX + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        i.putExtra(EXTRA_KEY, request.getStringExtra(EXTRA_KEY));
        i.putExtra(EXTRA_PATH, request.getStringExtra(EXTRA_PATH));
        i.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
