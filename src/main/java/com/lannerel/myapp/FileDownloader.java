/*
 * Intents come into onStartCommand on the main thread, then IntentService runs them one at a time,
 * in arrival order, on its worker thread through onHandleIntent, which passes every request that
 * is not CANCEL to download. pendingCancels is the only state both threads use, so each access
 * holds its lock. download checks the request, the cancel marks and an existing target before it
 * opens a connection, and each outcome it handles ends in one final broadcast built by
 * newBroadcast.
 */
package com.lannerel.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads one URI over HTTP at a time into TO_PATH. The data goes to TO_PATH + PARTIAL_SUFFIX
 * first and is renamed when complete, so a file at TO_PATH is always whole. Each download is
 * reported by local broadcast: DOWNLOADING, PROGRESS (at most twice a second), then one of
 * DOWNLOADED, CANCELLED or ERROR. Every broadcast carries FROM_URI, TO_PATH and the
 * AUDIO_CACHE_FILENAME it was given.
 * The CANCEL action stops the running download of its URI and every queued one requested before it.
 */
public class FileDownloader extends IntentService {

    /** Ending of the file that is being written. */
    static final String PARTIAL_SUFFIX = ".part";

    /**
     * Only this action is special; an intent with any other action, or with none, is taken as a
     * download request.
     */
    private static final String ACTION_CANCEL = "com.lannerel.myapp.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.lannerel.myapp.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.lannerel.myapp.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.lannerel.myapp.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.lannerel.myapp.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.lannerel.myapp.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Not used by the download; copied onto the DOWNLOADED broadcast only, as AUTOPLAY_INTENT is.
     */
    private static final String EXTRA_AUTOPLAY = "com.lannerel.myapp.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.lannerel.myapp.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.lannerel.myapp.extra.AUDIO_CACHE_FILENAME";
    /**
     * Without it, a file already at TO_PATH ends the request as DOWNLOADED with no network
     * request.
     */
    private static final String EXTRA_OVERWRITE = "com.lannerel.myapp.extra.OVERWRITE";
    /**
     * PROGRESS carries both as longs; TOTAL_BYTES is -1 when the server sends no usable length.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.lannerel.myapp.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.lannerel.myapp.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.lannerel.myapp.extra.ERROR_MESSAGE";

    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Number of CANCEL requests per URI that have arrived but not yet had their turn in the queue.
     * While a URI has any, its downloads stop.
     */
    private final Map<String, Integer> pendingCancels = new HashMap<String, Integer>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is marked at once, so it reaches the download that is running, and is then queued
     * like any request: at its turn it is unmarked, so later downloads of the URI go ahead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be inside download, hence the lock.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                synchronized (pendingCancels) {
                    Integer count = pendingCancels.get(uri);
                    pendingCancels.put(uri, (count == null) ? 1 : count + 1);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (uri != null) {
                synchronized (pendingCancels) {
                    Integer count = pendingCancels.get(uri);
                    // Marks are counted: two CANCELs for one URI give 2, the first one's turn
                    // leaves 1 so downloads still stop, and the second one's turn removes the
                    // entry.
                    if (count != null && count > 1) {
                        pendingCancels.put(uri, count - 1);
                    } else {
                        pendingCancels.remove(uri);
                    }
                }
            }
            return;
        }
        download(intent, uri);
    }

    /**
     * At a request's turn, any CANCELs queued before it have already been unmarked, so a mark
     * found here comes from a CANCEL sent after this request.
     */
    private boolean isCancelled(String uri) {
        synchronized (pendingCancels) {
            return pendingCancels.containsKey(uri);
        }
    }

    private void download(Intent request, String uri) {
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // Checked before the cancel mark, so a bad request ends as ERROR even when cancelled.
        if (uri == null || uri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, "Nothing to download");
            return;
        }
        // Cancelled while waiting in the queue: ends without touching the target or the network.
        if (isCancelled(uri)) {
            send(newBroadcast("CANCELLED", request));
            return;
        }
        File target = new File(toPath);
        // Only the final file counts; a leftover .part file does not stop a new download.
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            // a complete file is already there
            broadcastDownloaded(request);
            return;
        }
        send(newBroadcast("DOWNLOADING", request));

        // Written beside the target: /x/a.mp3 is filled through /x/a.mp3.part.
        File partial = new File(toPath + PARTIAL_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // Both timeouts raise an IOException, handled by the catch below: 15 s to connect, 30
            // s without data while reading.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 2xx passes: e.g. 404 ends as ERROR with the message HTTP 404 for followed by
            // the URI.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(request, "HTTP " + code + " for " + uri);
                return;
            }
            String type = connection.getContentType();
            // A response with no content type is never rejected.
            if (isUnacceptable(type, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                broadcastError(request, "Unacceptable content type " + type + " for " + uri);
                return;
            }
            long total = connection.getContentLength();
            File dir = partial.getParentFile();
            if (dir != null) {
                // If the folder can't be made, FileOutputStream throws and the request ends in the
                // catch as ERROR.
                dir.mkdirs();
            }
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                int count;
                // Cancel is tested after each read returns, so a read blocked on the network
                // delays it by up to the read timeout.
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled(uri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.uptimeMillis();
                    // lastProgress starts at 0, so the first chunk sends PROGRESS; with the last
                    // one sent at T, chunks at T+100 and T+400 ms send nothing and one at T+700
                    // sends.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent progress = newBroadcast("PROGRESS", request);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(progress);
                    }
                }
            } finally {
                // Both streams are closed before the partial file is deleted or renamed, also when
                // a read or write throws.
                out.close();
                in.close();
            }
            if (cancelled) {
                // Only the partial data is dropped; a complete target from before, kept under
                // OVERWRITE, stays.
                partial.delete();
                send(newBroadcast("CANCELLED", request));
                return;
            }
            if (target.exists()) {
                // OVERWRITE was asked for
                target.delete();
            }
            // When the rename fails the partial is removed as well, so no .part file is left for
            // that path.
            if (!partial.renameTo(target)) {
                partial.delete();
                broadcastError(request, "Unable to save " + toPath);
                return;
            }
            broadcastDownloaded(request);
        } catch (IOException e) {
            partial.delete();
            broadcastError(request, (e.getMessage() != null) ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Compares the type without its parameters, ignoring case. */
    private static boolean isUnacceptable(String contentType, List<String> unacceptable) {
        if (contentType == null || unacceptable == null) return false;
        int semicolon = contentType.indexOf(';');
        // E.g. "Text/HTML; charset=UTF-8" becomes "text/html", which matches a listed " TEXT/html
        // ".
        String type = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType)
                .trim().toLowerCase(Locale.US);
        for (String mime : unacceptable) {
            if (mime != null && type.equals(mime.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    private Intent newBroadcast(String name, Intent request) {
        Intent i = new Intent(BROADCAST_PREFIX + name);
        // Receivers' IntentFilters must list CATEGORY_DEFAULT too, because every category of an
        // intent must be in the filter for it to match.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        i.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        // Only these three request extras travel on every broadcast; ACCEPT_HEADER, OVERWRITE and
        // the MIME list do not.
        i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return i;
    }

    private void broadcastDownloaded(Intent request) {
        Intent i = newBroadcast("DOWNLOADED", request);
        i.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        send(i);
    }

    private void broadcastError(Intent request, String message) {
        Intent i = newBroadcast("ERROR", request);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(i);
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
