package com.lannerel.myapp;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URI. It holds at most capacity items: adding one
 * more drops the least recently used item and deletes its downloaded file, reporting that through
 * deleteCallback. Every change to an item is reported to statusListener. The files all live in
 * one directory (StorageState), and an item stores only its file name.
 * Methods may be called from the service's main thread and from the saver, loader and updater
 * threads, so they are synchronized.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** Stand-in for "no map". Never written into. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    private final int capacity;
    /** In access order: the first entry is the least recently used. */
    private final LinkedHashMap<String, CacheItem> items =
            new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** A copy of the item, or an empty item when the key is unknown. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.Status getState(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.Status.NONE;
    }

    public synchronized void setState(String key, CacheItem.Status state) {
        CacheItem item = getOrCreate(key);
        if (item != null && item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = getOrCreate(key);
        if (item != null && item.progress != progress) {
            item.progress = progress;
            changed(key, item);
        }
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.Status state) {
        CacheItem item = getOrCreate(key);
        if (item != null && (item.progress != progress || item.state != state)) {
            item.progress = progress;
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.isLocal;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = getOrCreate(key);
        if (item != null && item.isLocal != downloaded) {
            item.isLocal = downloaded;
            changed(key, item);
        }
    }

    public synchronized void setFileName(String key, String fileName) {
        CacheItem item = getOrCreate(key);
        if (item != null && !item.path.equals(fileName)) {
            item.path = fileName;
            changed(key, item);
        }
    }

    /** Full path of the item's file, or "" when it has no file name. */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.path.length() == 0) return "";
        return new File(getDirectory(), item.path).getPath();
    }

    /** Where FileDownloader writes the file until it is complete, or "" as for getPath. */
    public synchronized String getPartialPath(String key) {
        String path = getPath(key);
        return (path.length() > 0) ? path + FileDownloader.PARTIAL_SUFFIX : "";
    }

    public String getDirectory() {
        return StorageState.getCacheDirectory();
    }

    /**
     * A file name for the key, made from the last segment of the URI, that no other item uses and
     * that is not on disk. A clash gets "-1", "-2", ... before the extension.
     */
    public synchronized String newFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.length() == 0 || name.matches("\\.*")) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 1; isTaken(candidate, key); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    /**
     * Adds the other map's items into this one. Where both hold a key, the other map's item wins:
     * it holds the changes made while this map was being loaded.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        List<Map.Entry<String, CacheItem>> entries = other.copyEntries();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
                trim(entry.getKey());
            }
        }
    }

    /** Writes every item, least recently used first. */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.isLocal);
        }
        out.flush();
    }

    /** Adds the items written by write. */
    public synchronized void read(DataInputStream in) throws IOException {
        int version = in.readInt();
        if (version != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version " + version);
        }
        for (int i = 0, n = in.readInt(); i < n; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            try {
                item.state = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad status in audio cache file", e);
            }
            item.progress = in.readInt();
            item.isLocal = in.readBoolean();
            items.put(key, item);
            trim(key);
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> copyEntries() {
        List<Map.Entry<String, CacheItem>> entries =
                new ArrayList<Map.Entry<String, CacheItem>>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new AbstractMap.SimpleEntry<String, CacheItem>(
                    entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /** Null for a null or empty key, which is never stored. */
    private CacheItem getOrCreate(String key) {
        if (key == null || key.length() == 0) return null;
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim(key);
        }
        return item;
    }

    /** Drops least recently used items, never the one just added, until within capacity. */
    private void trim(String newKey) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (entry.getKey().equals(newKey)) continue;
            iterator.remove();
            CacheItem item = entry.getValue();
            if (item.isLocal && item.path.length() > 0) {
                File file = new File(getDirectory(), item.path);
                boolean success = file.delete() || !file.exists();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleteResult(entry.getKey(), file.getPath(), success);
                }
            }
        }
    }

    private boolean isTaken(String fileName, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().path.equals(fileName)) {
                return true;
            }
        }
        File file = new File(getDirectory(), fileName);
        return file.exists() || new File(file.getPath() + FileDownloader.PARTIAL_SUFFIX).exists();
    }

    private void changed(String key, CacheItem item) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }
}
