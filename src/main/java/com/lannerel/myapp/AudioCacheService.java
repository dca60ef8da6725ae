/*
 * Runs a foreground Android service that owns the current AudioCacheMap, which is tied to a cache
 * filename, and drives four helper services by intent: FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Four inner receivers take those helpers' local
 * broadcasts, update the map and the shared bookkeeping fields, and re-announce results as
 * AudioCache broadcasts. Each queued or adopted download raises foregroundCount. When a tracked
 * download finishes, is cancelled or fails, the count drops, and at zero the map is saved if
 * lastChangedTime is past lastSavedTime and the notification is removed. Maps are handed to the
 * saver through the static cacheMaps registry, keyed by filename. onCreate must run first, because
 * it sets broadcastManager and registers the receivers.
 */
package com.lannerel.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A foreground service that allows for downloads that continue when the activity
 * is not visible. It manages multiple file maps.
 */
public class AudioCacheService
        extends Service implements AudioCacheApi {
    
    /**
     * Process-wide registry from cache filename to map, shared by every instance of this service.
     * startSaving puts the map here just before starting AudioCacheSaver with only the filename,
     * and switchToFile and finishMerge look maps up here.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    
    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
     * finished for a map other than the current one. All three outcomes release the foreground
     * count only for keys still listed in pendingDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lannerel.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // update complete
                String key = intent.getStringExtra("com.lannerel.myapp.extra.KEY");
                    // key is the URI
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lannerel.myapp.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.lannerel.myapp.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired before the bookkeeping; a
                    // CanceledException is swallowed so the rest of the handling still runs.
                    if (autoplay) {
                        PendingIntent pIntent = intent.getParcelableExtra(
                                "com.lannerel.myapp.extra.AUTOPLAY_INTENT");
                        if (pIntent != null) {
                            try {
                                pIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // A key this instance is not tracking still gets a DOWNLOADED broadcast, but
                    // it does not lower foregroundCount, because it never raised it.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped when it empties, so a null pendingDownloads means
                            // nothing is pending and isPendingDownload returns false.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // The count is clamped at zero so a stray extra completion cannot drive it
                        // negative. When the last tracked download ends, unsaved map changes are
                        // written before stopForeground(true) removes the notification.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if ("com.lannerel.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // update cancelled
                String key = intent.getStringExtra("com.lannerel.myapp.extra.KEY");
                    // key is the URI
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    // Same release as for SAVED, but with no DOWNLOADED broadcast, since the item
                    // was not stored.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else
            if ("com.lannerel.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // an error occurred
                String key = intent.getStringExtra("com.lannerel.myapp.extra.KEY");
                    // key is the URI
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    
    /**
     * Reacts only to results for savingFilename, the one file this instance is saving; results for
     * other files are ignored. Every outcome clears savingFilename and then starts any load that
     * was waiting in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lannerel.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // save complete
                String filename = intent.getStringExtra("com.lannerel.myapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSavedTime, so after CANCELLED or ERROR
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSavedTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.lannerel.myapp.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.lannerel.myapp.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    // Clearing this lets startSaving accept a new save of the same file, since it
                    // refuses a filename equal to savingFilename.
                    savingFilename = "";
                    // load the file that was waiting for this save
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // loadFile also clears pendingFilename when it matches; the assignment
                        // below covers the case where loadFile returned early because that file
                        // was already loading.
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else
            if ("com.lannerel.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // saver was stopped
                String filename = intent.getStringExtra("com.lannerel.myapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else
            if ("com.lannerel.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // an error occurred
                String filename = intent.getStringExtra("com.lannerel.myapp.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles results from AudioCacheLoader, for both plain loads started by loadFile and merge
     * loads started by mergeAndDelete. The MERGE_AND_DELETE flag tells the two apart.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lannerel.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // load complete
                String filename = intent.getStringExtra("com.lannerel.myapp.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // mergeAndDelete() sends this flag with its load request. A LOADED carrying it
                    // goes to finishMerge instead of replacing the current map.
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.lannerel.myapp.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge and delete
                        if (finishMerge(filename)) {
                            // Bumping the change time makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it. It happens only when finishMerge
                            // actually merged.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else
                    if (filename.equals(currentFilename)) {
                        // swap in the loaded map, merging the current map into it
                        switchToFile(filename, true);
                        // switchToFile with mergePending true finds the map registered for this
                        // file, points its callbacks here, and merges the map that stood in during
                        // the load into it.
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // The merged map differs from what is on disk, so it is marked changed for
                        // the next save.
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                            // tell the world
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // A load finished for a file that is no longer current. Only the loading
                        // marker is cleared; the map is not swapped and no LOADED is broadcast.
                        loadingFilename = "";
                    }
                }
            } else
            if ("com.lannerel.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // loader was stopped
                String filename = intent.getStringExtra("com.lannerel.myapp.extra.FILENAME");
                // Only a cancel for the file being loaded is reported. loadingFilename holds one
                // name, so a cancel for a load that was superseded is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                        // tell the world
                    loadingFilename = "";
                }
            } else
            if ("com.lannerel.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // file not found
                String filename = intent.getStringExtra("com.lannerel.myapp.extra.FILENAME");
                // For a merge load, the missing file is recorded in preferences, so isNotFound
                // makes later mergeAndDelete calls for it return at once.
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.lannerel.myapp.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                        // tell the world
                    loadingFilename = "";
                }
            } else
            if ("com.lannerel.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // an error occurred
                String filename = intent.getStringExtra("com.lannerel.myapp.extra.FILENAME");
                // Merge-load errors set no not-found flag, so a later mergeAndDelete for the same
                // file tries again.
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.lannerel.myapp.extra.MERGE_AND_DELETE", false);
                    // errors are ignored on merge
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                        // tell the world
                    loadingFilename = "";
                }
            }
        }
    }
    
    /**
     * Handles FileDownloader broadcasts. AUDIO_CACHE_FILENAME is the currentFilename that
     * download() stamped on the request. An event is applied to the current map when that name
     * matches, or when the current map already contains the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra("com.lannerel.myapp.extra.AUDIO_CACHE_FILENAME");
            // Example: a download is queued while currentFilename is "a", then setCurrentFile("b")
            // runs. DOWNLOADED carries "a", so isForCurrentMap is false. Map b is touched only if
            // it holds the URI, and the result is forwarded to AudioCacheUpdater for map "a".
            boolean isForCurrentMap = (filename != null && filename.equals(currentFilename));
            if ("com.lannerel.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // download is starting - may come before download for same file has actually
                //  finished
                String key = intent.getStringExtra("com.lannerel.myapp.extra.FROM_URI");
                // DOWNLOADING can arrive for a URI this instance did not queue. Adding it to
                // pendingDownloads makes the later DOWNLOADED, CANCELLED or ERROR count it as
                // tracked, so foregroundCount is raised for it here.
                if (key != null && key.length() > 0 && (isForCurrentMap || cache.contains(key))) {
                    String path = intent.getStringExtra("com.lannerel.myapp.extra.TO_PATH");
                    // Marks the item DOWNLOADING even when the download was started elsewhere, as
                    // long as it belongs to the current map.
                    cache.setState(key, CacheItem.Status.DOWNLOADING);
                    // The count rises only for a key not yet tracked. A key queued by download()
                    // is already in the set and already counted by showForegroundNotification, so
                    // it is not counted twice.
                    if (!isPendingDownload(key)) foregroundCount++;
                    addPendingDownload(key);    // it's ours!
                    Intent i = new Intent();
                    i.setAction("com.lannerel.myapp.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.lannerel.myapp.extra.FROM_URI", key);
                    i.putExtra("com.lannerel.myapp.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(i);
                }
            }
            if ("com.lannerel.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // download complete
                String key = intent.getStringExtra("com.lannerel.myapp.extra.FROM_URI");
                    // key is the URI
                if (key != null && key.length() > 0) {
                    // The item is updated only when it belongs to the current map or the current
                    // map knows the URI; forwarding to the updater below happens either way.
                    if (isForCurrentMap || cache.contains(key)) {
                        String path = intent.getStringExtra("com.lannerel.myapp.extra.TO_PATH");
                        cache.setDownloaded(key, true);
                        cache.setState(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.lannerel.myapp.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pIntent = intent.getParcelableExtra(
                                    "com.lannerel.myapp.extra.AUTOPLAY_INTENT");
                            if (pIntent != null) {
                                try {
                                    pIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // Decided before the key is removed from pendingDownloads, because after
                        // the removal isPendingDownload would always return false.
                        boolean doDecrement = (isForCurrentMap || isPendingDownload(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (doDecrement) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                        // else ignore it
                    if (!isForCurrentMap) {
                        // send it back to the map
                        String path = intent.getStringExtra("com.lannerel.myapp.extra.TO_PATH");
                        // The forward is sent only when the map filename, URI and path are all
                        // non-empty; a result without a map filename is dropped.
                        if (filename != null && !filename.isEmpty() && key != null &&
                            !key.isEmpty() && path != null && !path.isEmpty()) {
                            // An explicit intent for AudioCacheUpdater with the SET_DOWNLOADED
                            // action. It is started through startForegroundService, so on Android
                            // O and later that service must call startForeground soon after it
                            // starts.
                            final Intent updaterIntent = new Intent(
                                    "com.lannerel.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                                // explicitly set app
                            if (intent != null) {
                                // Copies every downloader extra, among them AUTOPLAY and
                                // AUTOPLAY_INTENT. The three puts below then add the map filename
                                // and the KEY and PATH names that AudioCacheUpdaterReceiver reads
                                // from the updater's broadcasts.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.lannerel.myapp.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.lannerel.myapp.extra.KEY", key);
                            updaterIntent.putExtra("com.lannerel.myapp.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else
            if ("com.lannerel.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // download is in progress - display informational status
                String key = intent.getStringExtra("com.lannerel.myapp.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isForCurrentMap || cache.contains(key))) {
                    // Both sizes default to 0 when missing, which gives a progress bar with a zero
                    // maximum.
                    long completed = intent.getLongExtra("com.lannerel.myapp.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.lannerel.myapp.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.lannerel.myapp.extra.TO_PATH");
                    // Shows only the last path segment; for example, a path ending "/cache/a1.mp3"
                    // displays "a1.mp3".
                    String name = (path != null ? getFileName(path) : "");
                    // The longs are cast to int for setProgress. A total of 5,000,000 bytes stays
                    // 5,000,000, but values past Integer.MAX_VALUE wrap around. The notify uses
                    // the same id as startForeground, so it replaces the content of the foreground
                    // notification.
                    Notification notification = getNotificationBuilder()
                        .setContentText(name)
                        .setProgress((int) total, (int) completed, false)
                        .build();
                        // reuse the one builder - progress and file name are the only things
                        //  that change
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else
            if ("com.lannerel.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // download was stopped
                String key = intent.getStringExtra("com.lannerel.myapp.extra.FROM_URI");
                    // key is the URI
                if (key != null && key.length() > 0 && (isForCurrentMap || cache.contains(key))) {
                    // The item is marked CANCELLED even when untracked. The foreground count is
                    // released only for the current map's downloads or tracked keys.
                    cache.setState(key, CacheItem.Status.CANCELLED);
                    if (isForCurrentMap || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.lannerel.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
                // an error occurred
                String key = intent.getStringExtra("com.lannerel.myapp.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isForCurrentMap || cache.contains(key))) {
                    // The ERROR state is set before the broadcast, so listeners that re-read the
                    // item see the new state.
                    cache.setState(key, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.lannerel.myapp.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        // broadcast the error string
                        Intent i = new Intent();
                        // The downloader's message travels in the FILE extra here.
                        // broadcastErrorMessage instead puts the message in ERROR_MESSAGE and the
                        // key in FILE, so receivers must handle both shapes.
                        i.setAction("com.lannerel.myapp.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.lannerel.myapp.extra.FILE", error);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        broadcastError();
                    }
                    // This uses the same release rule as CANCELLED: untracked keys from other maps
                    // leave foregroundCount alone.
                    if (isForCurrentMap || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy; the null checks there prevent double registration.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Compared against the map filename carried by downloader broadcasts, and used as the save
     * target by saveIfChanged and SAVE_CACHE.
     */
    private String currentFilename = "";
        // current primary audio cache file - ties a audio cache map to a particular file
    
    private String pendingFilename = "";
        // file to load after current save completes
    private String savingFilename;
        // file currently being saved
    private String loadingFilename;
        // file currently being loaded
    
    private Set<String> pendingDownloads;
        // used to tell when a download being tracked was initiated by this instance -
        //  lists URIs that are pending downloads tracked by this instance
    
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and reused for the initial notification and for
     * every progress update, so the title, icon and flags stay the same.
     */
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * Raised once by each download() call that queues a download, and by each download taken on
     * from DOWNLOADING. Lowered when a tracked download completes, is cancelled or fails.
     */
    private int foregroundCount;
        // number of downloads this service keeps the foreground notification up for
    
    LocalBroadcastManager broadcastManager;
    
    /**
     * itemListener forwards each status change here after its own broadcast, when this is
     * non-null.
     */
    private AudioCacheApi.StatusListener statusListener;
    
    /**
     * hasUnsavedChanges compares these two. lastChangedTime moves on every item status change,
     * load and merge; lastSavedTime moves only on a confirmed save.
     */
    private long lastChangedTime;   // set to time when last item changed
    private long lastSavedTime;     // set to time when last saved
    
    /**
     * Given to every map this service makes current (the constructor, switchToFile and
     * finishMerge) and detached in onDestroy. It turns the map's delete results into a DELETED
     * broadcast or an error message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    
    /**
     * Created at field initialisation, before onCreate; onCreate replaces it only when it is null
     * or AudioCacheMap.EMPTY, and then attaches itemListener.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    
    /**
     * Attached as the status listener of the current map. Each change stamps lastChangedTime, so a
     * later saveIfChanged writes the map. It then sends STATUS_CHANGE with the enum name and calls
     * the outside listener.
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.Status status) {
            lastChangedTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.lannerel.myapp.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.lannerel.myapp.extra.STATUS", status.name());
            i.putExtra("com.lannerel.myapp.extra.FILE", file);
            broadcastManager.sendBroadcast(i);
            if (statusListener != null) {
                statusListener.onStatusChanged(file, status);
            }
        }
    };
    
    static int getDefaultCacheSize() {return 1024;}
    
    /**
     * Each call raises foregroundCount by one, and the count is lowered when a tracked download
     * ends. Repeated startForeground calls with the same id only update the one notification.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * A null or empty filename is ignored. A null map removes the entry, because ConcurrentHashMap
     * rejects null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }
    
    /**
     * Returns null for an empty name, when the registry was never created, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }
    
    /**
     * Stores "notfound_" plus the filename as true in the private "AudioCacheService" preferences;
     * apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }
    
    /**
     * The map is registered under the filename, and the saver receives only the name.
     * savingFilename blocks a second save of the same file until the saver reports back. A save
     * for a different file replaces savingFilename, so the earlier save's result is then ignored
     * by AudioCacheSaverReceiver.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (map == null) return;
        if (filename.equals(savingFilename)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        intent.putExtra("com.lannerel.myapp.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }
    
    /**
     * Rebinds this service's callbacks onto the chosen map, so its changes and deletions are
     * reported here. Without a registered map, the file is loaded, and the current map (with
     * mergePending) or an empty one stands for it until the load merges it in.
     */
    private void switchToFile(String filename, boolean mergePending) {
        // A map is registered when this file was loaded, merged or saved earlier in this process.
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            // make a new map, and a load for this file
            if (!mergePending || cache == null)
                cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            // Whether new or kept for merging, the map reports status changes here. A new map
            // already has deleteCallback from its constructor.
            cache.statusListener = itemListener;
            putCacheMap(filename, cache);
            loadFile(filename);
        } else {
            // map already loaded
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = itemListener;
            // Merging is skipped when both references are the same map, which happens when the
            // registered map is already the current one.
            if (mergePending && (cache != null) && (newCache != cache)) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }
    
    /**
     * Returns false for an empty name or when no flag was ever stored.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
        if (prefs == null) return false;
        return prefs.getBoolean("notfound_" + filename, false);
    }
    
    /**
     * Returns false, and changes nothing, when the name is empty, is the current file, or has no
     * registered map. Otherwise the loaded map for the other file takes in the current map's
     * entries and becomes the current map under currentFilename. Example: with current "main" and
     * merge "old", old's map gains main's items and is registered as "main"; then the "old" file
     * is deleted, flagged not found and dropped from the registry.
     */
    private boolean finishMerge(String filename) {
        if (filename == null || filename.length() <= 0) return false;
        if (filename.equals(currentFilename)) {
            return false;
        }
        AudioCacheMap smallMap = getCacheMap(filename);
        if (smallMap == null) {
            return false;
        }
        if (smallMap != null) {
            // if there's a loaded map, we need to merge it
            smallMap.deleteCallback = deleteCallback;
            smallMap.statusListener = itemListener;
            if ((smallMap != cache) && (cache != null)) {
                // there's a current cache, so merge it
                smallMap.merge(cache);
            }
            cache = smallMap;
            // save this in the list
            putCacheMap(currentFilename, cache);
        }
        // now delete the other file
        File smallFile = getFileStreamPath(filename);
        // getFileStreamPath resolves the bare name inside the app's private files directory.
        String path = smallFile.getAbsolutePath();
        if (smallFile.exists()) {
            // if it doesn't exist, don't bother deleting
            FileDeleteTask task = new FileDeleteTask(
                    new FileDeleteTask.DeleteTaskListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                        }
                    });
            // The delete runs through FileDeleteTask, and its listener ignores the result, so a
            // failed delete is not reported. The not-found flag below still stops further merges
            // of this file.
            task.execute(path);
        }
        // mark the deleted map as not found
        markNotFound(this, filename);
        // remove anything for this from the cache map
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            // With the entry gone, a later getCacheMap for the merged file returns null.
            cacheMaps.remove(filename);
        }
        return true;
    }
    
    /**
     * Called when the last tracked download ends and in onDestroy; it writes only when something
     * changed after the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }
    
    /**
     * Sent by download() instead of queuing when the file is already on disk and overwrite is
     * false.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.lannerel.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lannerel.myapp.extra.FROM_URI", key);
        i.putExtra("com.lannerel.myapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Used by setCurrentFile before it switches away. It saves without checking hasUnsavedChanges,
     * so every switch between two named files writes the old file.
     */
    private void saveCurrentMap() {
        putCacheMap(currentFilename, cache);
        saveFile(currentFilename);
    }
    
    /**
     * Example: a change stamped 1000 after a save stamped 900 gives true; a SAVED at 1200 makes it
     * false. Both start at 0, so a fresh instance reports no changes.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangedTime > lastSavedTime);
    }
    
    /**
     * The channel id "audio_cache" matches the channel onCreate creates on Android O and later.
     * setOnlyAlertOnce stops each progress update from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * Cuts after the last '/', and falls back to '\\' only when no '/' exists. "a\\b.mp3" gives
     * "b.mp3", a name with no separator is returned whole, and a trailing separator gives "".
     */
    static String getFileName(String path) {
        if (path == null) return "";
        String name = path;
        // extract the name for notifications
        int posn = path.lastIndexOf('/');
        if (posn < 0) {
            posn = path.lastIndexOf('\\');
        }
        if (posn >= 0) {
            name = path.substring(posn + 1);
        }
        return name;
    }
    
    /**
     * Always writes the current map, even when the filename differs from currentFilename, as
     * SAVE_CACHE allows with an explicit FILENAME.
     */
    private void saveFile(String filename) {
        startSaving(filename, cache);
    }
    
    /**
     * ArraySet keeps each URI once, so adding an already-tracked key has no effect.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            // start the set
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }
    
    /**
     * loadingFilename holds a single name. Asking for the same file while it loads is ignored, and
     * asking for another file replaces it, so CANCELLED and ERROR for the first file are then
     * ignored. The loader is started with startService, not as a foreground service.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFilename)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lannerel.myapp.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }
    
    /**
     * This and the following item setters act on whichever map is current, and do nothing once
     * onDestroy has nulled it.
     */
    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }
    
    public final void setItemProgressState(String key, int progress, CacheItem.Status state) {
        if (cache != null) {
            cache.setProgressAndState(key, progress, state);
        }
    }
    
    public final void setItemState(String key, CacheItem.Status state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }
    
    /**
     * Sent for downloads finished either by FileDownloader for a map this service handles or by
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.lannerel.myapp.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lannerel.myapp.extra.FROM_URI", key);
        i.putExtra("com.lannerel.myapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }
    
    public final void setItemFlag(String key, boolean value) {
        if (cache != null) {
            cache.setDownloaded(key, value);
        }
    }
    
    /**
     * Returns true without changes when the URI is already tracked. Otherwise the request is
     * validated, and the foreground notification is shown only for a download that is queued.
     */
    public final boolean download(String uri,
                                  boolean overwrite,
                                  boolean autoplay,
                                  PendingIntent autoplayIntent) {
        // This check comes before validation because isPendingDownload handles a null URI itself,
        // and a tracked URI reports success without queuing again.
        if (isPendingDownload(uri)) {
            // already pending download - don't try again
            return true;
        }
        if ((cache == null) || (uri == null) || (uri.length() <= 0)) {
            return false;
        }
        // A downloaded entry whose file has gone from disk falls through and is downloaded again.
        if (!overwrite && cache.isDownloaded(uri)) {
            // already downloaded - ignore
            String path = cache.getPath(uri);
            File file = new File(path);
            if (file.exists()) {
                cache.setState(uri, CacheItem.Status.READY);
                broadcastAlreadyInCache(uri, path);
                return true;
            }
        }
        // With no network the method returns false before any item state changes.
        if (!NetworkState.isConnected()) {
            // no internet connection
            return false;
        }
        // QUEUED is what cancelDownload looks for, together with DOWNLOADING, before it sends a
        // cancel request.
        cache.setState(uri, CacheItem.Status.QUEUED);
            // queue up the downloader
        File dir = new File(cache.getDirectory());
        // mkdirs returns false when the directory already exists; the result is not checked.
        dir.mkdirs();
            // doesn't throw exception if exists
        String name = cache.newFileName(uri);
            // get an unused new name
        cache.setFileName(uri, name);
        // queue up a downloader
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.lannerel.myapp.extra.FROM_URI", uri);
        intent.putExtra("com.lannerel.myapp.extra.TO_PATH", cache.getPath(uri));
        intent.putExtra("com.lannerel.myapp.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.lannerel.myapp.extra.AUTOPLAY", autoplay);
        // Stamps the map this request belongs to, so FileDownloaderReceiver can route the result
        // after the current file changes.
        intent.putExtra("com.lannerel.myapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
        long now = System.currentTimeMillis();
        intent.putExtra("com.lannerel.myapp.extra.TIMESTAMP", now);
        if (autoplayIntent != null) {
            intent.putExtra("com.lannerel.myapp.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.lannerel.myapp.extra.OVERWRITE", false);
        ArrayList<String> mimes = new ArrayList<String>();
        mimes.add("text/html");
            // don't want html
        intent.putStringArrayListExtra("com.lannerel.myapp.extra.UNACCEPTABLE_MIME_TYPES", mimes);
        // The notification goes up, and foregroundCount rises, before the downloader starts, so
        // the count is in place when its first broadcast arrives.
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        showForegroundNotification(notification);
        startService(intent);
            // go ahead and queue it
        addPendingDownload(uri);
        return true;
    }
    
    /**
     * Returns "" when there is no current map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }
    
    final void broadcastDeleted(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.lannerel.myapp.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lannerel.myapp.extra.FROM_URI", key);
        i.putExtra("com.lannerel.myapp.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Sends a generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.lannerel.myapp.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lannerel.myapp.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Skips files flagged not found and the current file. The load runs without touching
     * loadingFilename, so it does not disturb the loadFile guard; its LOADED goes to finishMerge.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() <= 0) return;
        if (isNotFound(this, filename)) return;
        if (filename.equals(currentFilename)) return;
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lannerel.myapp.extra.FILENAME", filename);
        intent.putExtra("com.lannerel.myapp.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }
    
    /**
     * Carries the message in ERROR_MESSAGE and the URI in FILE, for example when deleting a cached
     * file fails.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.lannerel.myapp.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lannerel.myapp.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.lannerel.myapp.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Case example: with currentFilename "" and items added to the field-initialised map, choosing
     * "a" merges those items into a's map. Switching from "a" to "b" saves a, then makes b's
     * registered map current, or a fresh empty map while b loads, without merging.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() <= 0) return;
        // cache is null only after onDestroy. The switch then builds a new map, but no
        // itemListener-free path is left, since switchToFile attaches the listener.
        if (cache == null) {
            // file is not in memory - create one or load one
            //  filename is new
            switchToFile(filename, false);
            return;
        }
        if (filename.equals(currentFilename)) {
            // nothing to do
            return;
        }
        if (currentFilename == null || currentFilename.length() <= 0) {
            // no current file yet - switch and merge the current map into the new one
            switchToFile(filename, true);
            return;
        }
        saveCurrentMap();
        switchToFile(filename, false);
    }
    
    /**
     * Returns false for a null URI or when nothing is tracked.
     */
    final boolean isPendingDownload(String uri) {
        return (pendingDownloads != null && uri != null &&
                pendingDownloads.contains(uri));
    }
    
    /**
     * Never overwrites, never autoplays.
     */
    public final boolean downloadFile(String uri) {
        return download(uri, false, false, null);
    }
    
    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The item state and foreground count
     * change later, when FileDownloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.Status state = cache.getState(uri);
        if ((state == CacheItem.Status.QUEUED) ||
                (state == CacheItem.Status.DOWNLOADING)) {
            Intent intent = new Intent("com.lannerel.myapp.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.lannerel.myapp.extra.FROM_URI", uri);
            long now = System.currentTimeMillis();
            intent.putExtra("com.lannerel.myapp.extra.TIMESTAMP", now);
            intent.putExtra("com.lannerel.myapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(intent);
        }
    }
    
    /**
     * Returns false for a bad URI, no network or an item not marked downloaded. It returns true
     * when there is no path, without changing the item. The file is deleted asynchronously, and
     * true is returned before the delete finishes.
     */
    public final boolean deleteFromCache(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) return false;
        if (!NetworkState.isConnected()) return false;
        if (!cache.isDownloaded(uri)) {
            return false;
        }
        // yes, delete it
        final String path = cache.getPath(uri);
        if (path == null || path.length() <= 0) return true;
        // yes, delete it - use a task to make it async
        File file = new File(path);
        if (file.exists()) {
            // if it exists delete it, else don't bother
            FileDeleteTask task = new FileDeleteTask(
                    new FileDeleteTask.DeleteTaskListener() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                // Runs after the background delete and updates whichever map is
                                // current at that moment.
                                cache.setDownloaded(uri, false);
                                cache.setState(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            } else {
                                broadcastErrorMessage(uri,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
            task.execute(path);
        } else {
            // mark as not downloaded
            cache.setDownloaded(uri, false);
            cache.setState(uri, CacheItem.Status.READY);
        }
        return true;
    }
    
    /**
     * Returns CacheItem.empty() when there is no current map, never null from this method itself.
     */
    public final CacheItem getCacheItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }
    
    public final boolean isInCache(String uri) {
        if (cache != null) {
            return cache.contains(uri);
        }
        return false;
    }
    
    public final boolean isDownloaded(String uri) {
        if (cache != null) {
            return cache.isDownloaded(uri);
        }
        return false;
    }
    
    public final String getCachePath(String uri) {
        if (cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }
    
    /**
     * Where a cache file of that name is, in the cache directory.
     */
    public final String getCachedFilePath(String fileName) {
        // Joins the current map's directory with the given name; with no map the parent is "".
        return new File(getCacheDirectory(), fileName).getPath();
    }
    
    public final String getPartialPath(String uri) {
        if (cache != null) {
            return cache.getPartialPath(uri);
        }
        return "";
    }
    
    /**
     * Sent after a plain load is swapped in and after a successful merge.
     */
    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.lannerel.myapp.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lannerel.myapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }
    
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.lannerel.myapp.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.lannerel.myapp.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }
    
    @Override
    public void onCreate() {
        // NetworkState must be initialised before download() or deleteFromCache() call
        // isConnected, and broadcastManager before any receiver is registered or broadcast sent.
        super.onCreate();
        NetworkState.init(this);
        StorageState.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the builder's "audio_cache" id is
        // ignored on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
                // used for ongoing events with a minimal impact
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            // The channel is kept quiet: hidden on the lock screen, with no badge, lights or
            // vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    
        // Keeps the map built at field initialisation, and replaces it only when it is missing or
        // the shared EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.statusListener = itemListener;
    
        if (downloaderReceiver == null) {
            // subscribe to downloader messages
            IntentFilter filter = new IntentFilter("com.lannerel.myapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lannerel.myapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lannerel.myapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lannerel.myapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lannerel.myapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver, filter);
            }
        }
    
        if (saverReceiver == null) {
            // subscribe to saver messages
            IntentFilter filter = new IntentFilter("com.lannerel.myapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lannerel.myapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lannerel.myapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver, filter);
                // The guard fields start as "", so the first equals() checks in startSaving and
                // loadFile compare against an empty name.
                savingFilename = "";
            }
        }
    
        if (loaderReceiver == null) {
            // subscribe to loader messages
            IntentFilter filter = new IntentFilter("com.lannerel.myapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lannerel.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lannerel.myapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lannerel.myapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        
        if (updaterReceiver == null) {
            // subscribe to updater messages
            IntentFilter filter = new IntentFilter("com.lannerel.myapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lannerel.myapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lannerel.myapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver, filter);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save. The save started below then
        // reports to no receiver of this instance, so lastSavedTime and the SAVED rebroadcast are
        // not updated for it.
        if (downloaderReceiver != null) {
            // unsubscribe from messages
            broadcastManager.unregisterReceiver(
                    downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            // unsubscribe from messages
            broadcastManager.unregisterReceiver(
                    saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            // unsubscribe from messages
            broadcastManager.unregisterReceiver(
                    loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(
                    updaterReceiver);
            updaterReceiver = null;
        }

        // save changes to disk - only if there were any changes
        saveIfChanged();
        // The map's callbacks are detached so a registered map that outlives this instance no
        // longer calls into it. Nulling cache makes the public accessors fall back to their empty
        // results.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every handled action returns START_NOT_STICKY, so the system does not restart the
        // service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("com.lannerel.myapp.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.lannerel.myapp.AudioCache.action.SAVE_CACHE")) {
            // save current cache map to disk (file passed in, else a default)
            String filename = intent.getStringExtra("com.lannerel.myapp.extra.FILENAME");
            // With no FILENAME extra the current file is used. If both are empty, startSaving
            // ignores the empty name.
            if ((filename == null || filename.length() == 0) && 
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save happens only when lastChangedTime is past
            // lastSavedTime.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lannerel.myapp.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else
        if (action.equals("com.lannerel.myapp.AudioCache.action.LOAD_CACHE")) {
            // load single cache map from disk (file passed in, else a default)
            String filename = intent.getStringExtra("com.lannerel.myapp.extra.FILENAME");
            // Falls back to the current file; an empty name is ignored by loadFile.
            if ((filename == null || filename.length() == 0) && 
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else
        if (action.equals("com.lannerel.myapp.AudioCache.action.SET_ITEM")) {
            // set item state bits
        } else
        if (action.equals("com.lannerel.myapp.AudioCache.action.DOWNLOAD")) {
            // download file from URI
            String uri = intent.getStringExtra("com.lannerel.myapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lannerel.myapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lannerel.myapp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lannerel.myapp.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; a request refused for lack of network or a bad URI
            // produces no broadcast from here.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else
        if (action.equals("com.lannerel.myapp.AudioCache.action.DELETE")) {
            // delete file from cache
            String uri = intent.getStringExtra("com.lannerel.myapp.extra.FROM_URI");
            // The result is dropped here as well. A successful async delete is reported through
            // the DELETED broadcast.
            deleteFromCache(uri);
        }
        return START_NOT_STICKY;
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
}
