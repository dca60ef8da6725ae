package com.lannerel.myapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that file in the
 * app's files dir, then broadcasts SAVED, or ERROR when there is no such map or the write fails,
 * or CANCELLED when the saver was stopped first. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.lannerel.myapp.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.lannerel.myapp.AudioCacheSaver.broadcast.";

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // every startForegroundService must be answered by startForeground
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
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
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            broadcast("ERROR", filename);
            return;
        }
        if (stopped) {
            broadcast("CANCELLED", filename);
            return;
        }
        try {
            writeMapFile(map, getFileStreamPath(filename));
        } catch (IOException e) {
            broadcast("ERROR", filename);
            return;
        }
        broadcast("SAVED", filename);
    }

    private void broadcast(String name, String filename) {
        Intent i = new Intent(BROADCAST_PREFIX + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /** The notification of the cache's foreground services, on AudioCacheService's channel. */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes to a file beside the target and renames it over the target, so a failed write leaves
     * the old file as it was.
     */
    static void writeMapFile(AudioCacheMap map, File file) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            map.write(out);
        } catch (IOException e) {
            out.close();
            temp.delete();
            throw e;
        }
        out.close();
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
