/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a playlist file and hands it to
 * AudioService. An expand needs a playlist already held in the static loadedPlaylist: it adds
 * tracks from four string-array resources and can then save the result. Each step writes a
 * PlaylistStatus both to an instance field and to private shared preferences, so the static
 * readStatus helpers can query it from any Context. A cancel intent is caught in onStartCommand on
 * the main thread and sets flags that the worker checks between steps.
 */
package com.lannerel.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio453074_PlaylistManager extends IntentService {

    public Audio453074_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio453074_PlaylistManager");
    }

    /**
     * Preferences file that holds the last status written by setStatus; readStatus reads it back
     * without needing a service instance.
     */
    private static final String PLAYLISTMANAGER_SHARED_PREF_NAME = "com.lannerel.myapp.Audio453074.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREF_KEY = "STATUS";

    private static final String ACTION_LOAD = "com.lannerel.myapp.Audio453074.PlaylistManager.action.LOAD";
    private static final String EXTRA_FILENAME = "com.lannerel.myapp.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lannerel.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Builds an explicit intent addressed to this service, for the caller to pass to startService.
     */
    static Intent createLoadIntent(final Context aContext, String filename) {
        Intent myIntent = new Intent(ACTION_LOAD, null,
                aContext, Audio453074_PlaylistManager.class);
        myIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 milliseconds disables the staleness check
        myIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return myIntent;
    }

    private static final String ACTION_EXPAND = "com.lannerel.myapp.Audio453074.PlaylistManager.action.EXPAND";
    /**
     * Resource ids of string arrays; onHandleIntent reads each with a default of 0 and passes all
     * four arrays to addTracks in this order.
     */
    private static final String EXTRA_FILES_RES_ID = "com.lannerel.myapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lannerel.myapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lannerel.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lannerel.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the FILENAME extra is not the empty string; see onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lannerel.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = "com.lannerel.myapp.Audio453074.PlaylistManager.action.SAVE";
    /**
     * Caught in onStartCommand; the queued intent then reaches an empty branch in onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.lannerel.myapp.Audio453074.PlaylistManager.action.CANCEL";

    /**
     * All five broadcast actions, and the four request actions, start with the string returned by
     * getActionPrefix.
     */
    private static final String PLAYLIST_SAVED_BROADCAST = "com.lannerel.myapp.Audio453074.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED_BROADCAST = "com.lannerel.myapp.Audio453074.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = "com.lannerel.myapp.Audio453074.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.lannerel.myapp.Audio453074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_ERROR_BROADCAST = "com.lannerel.myapp.Audio453074.PlaylistManager.broadcast.ERROR";
    /**
     * Extra key carrying PlaylistStatus.name() in error and not-loaded broadcasts.
     */
    private static final String PLAYLIST_STATUS = "com.lannerel.myapp.PlaylistManager.extra.STATUS";

    public static String getActionPrefix() {
        return "com.lannerel.myapp.Audio453074.PlaylistManager.";
    }

    private static final String PLAYLIST_ID = "com.lannerel.myapp.PlaylistManager.extra.PLAYLIST_ID";

    /* The current playlist, set after loading or expanding, and used as the source for expanding and saving */
    private static Playlist loadedPlaylist;

    /**
     * Static, so it is shared across service instances in the process and outlives each one;
     * onHandleIntent sets it only after a successful load or expand.
     */
    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist playlist) { loadedPlaylist = playlist; }

    // reads and writes playlist files
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only in onStartCommand; nothing in this class clears it, so it stays true for the rest
     * of this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used to fill the STATUS extra of outgoing broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null when opening is cancelled or fails, when the file is stale, missing or
     * unreadable, and the read playlist otherwise. Example: maxAgeMilliSecs 86,400,000 (one day)
     * and a file saved two days ago gives age 172,800,000, which exceeds the limit, so the status
     * becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        playlistLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (null == playlistLoader) {
            return null;
        }
        try {
            // Taken before open, so time spent opening does not count toward the file's age.
            final long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // No status is set on this path, so it stays at the LOADING value onHandleIntent
            // wrote.
            if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                return playlist;
            }
            // Check whether the saved playlist is older than allowed
            final long ageMilliSecs = now - playlistLoader.savedTimeMillis;
            if (maxAgeMilliSecs > 0) {
                // A negative age means the saved time lies after now; it is treated as stale too.
                if (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            // read the playlist from the file
            playlist = playlistLoader.read(this);

            // FRESH is written before AudioService receives the playlist.
            setStatus(PlaylistStatus.FRESH);
            // Pass the new playlist on to the AudioService
            AudioService.onPlaylistLoaded(playlist);

        } catch (final FileNotFoundException e) {
            // This catch must come before IOException because FileNotFoundException is its
            // subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key has never been written. The stored value comes from name(), so
     * valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper aContext) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = aContext.getSharedPreferences(
                PLAYLISTMANAGER_SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if(null == prefs || !prefs.contains(PLAYLIST_STATUS_PREF_KEY)) {
            return playlistStatus;
        }

        final String statusStr = prefs.getString(PLAYLIST_STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
        playlistStatus = PlaylistStatus.valueOf(statusStr);
        return playlistStatus;
    }

    /**
     * These helpers read the persisted value rather than the status field, so callers outside the
     * service can use them.
     */
    static boolean isExpanding(final ContextWrapper aContext) {
        return (PlaylistStatus.EXPANDING == readStatus(aContext));
    }

    static boolean isLoadingOrExpanding(final ContextWrapper aContext) {
        final PlaylistStatus status = readStatus(aContext);
        if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(final ContextWrapper aContext) {
        final PlaylistStatus status = readStatus(aContext);
        if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the field and the preference in step; each broadcast that carries status reads the
     * field.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        writeStatusPref(PLAYLIST_STATUS_PREF_KEY, playlistStatus);
    }

    private void writeStatusPref(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_SHARED_PREF_NAME,
                Context.MODE_PRIVATE);
        if(null == prefs) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if(null == editor) {
            return;
        }
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so the value is stored before setStatus returns on the
        // worker thread.
        editor.commit();
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * The status extra lets receivers tell the cause apart; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_ERROR_BROADCAST);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(PLAYLIST_STATUS, status.name());
        if(null != filename) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if(null != playlistId) {
            i.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    // initialised in onCreate
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent reaches onHandleIntent, which every broadcast helper relies on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so an ongoing write is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistLoader && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        // cancel any expansion still in progress
        if(null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread for each queued intent in turn; status is set at the start of
     * each branch.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(null == intent) {
            return;
        }
        final String actionRequired = intent.getAction();
        if (ACTION_LOAD.equals(actionRequired)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent. createLoadIntent always
            // sends 0, which skips the age check.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // If there is no filename, we cannot load
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // This local hides the static field, which is only set at the success branch below.
            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
            // stop here if loading or expanding was cancelled
            if(cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // If no playlist was loaded, broadcast the "Not Loaded" event with the status
            if (null == loadedPlaylist) {
                // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                // loader reported failure.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(PLAYLIST_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
            } else {
                // If the playlist was loaded successfully,
                if (null != loadedPlaylist) {
                    // broadcast that the playlist has been loaded!
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers calling getLoadedPlaylist get the
                    // new playlist.
                    setLoadedPlaylist(loadedPlaylist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(PLAYLIST_ID, loadedPlaylist.playlistId);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
        } else if(ACTION_EXPAND.equals(actionRequired)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // Expansion builds on whatever playlist the last load or expand left in the static
            // field.
            final Playlist basePlaylist = Audio453074_PlaylistManager.getLoadedPlaylist();
            if(null == basePlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = basePlaylist.playlistId;
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off the save; a null filename leaves the flag as sent, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = ("".equals(filename) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

            // Checked before any resources are read, so a cancel that arrived earlier skips the
            // work.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.playlistId);
                return;
            } else if (null != basePlaylist) {
                final Resources resources = getResources();
                if (null != resources) {
                    playlistExpander = new Playlist.PlaylistExpander(basePlaylist.playlistId, basePlaylist.sourcePath);
                    if (null != playlistExpander) {
                        final String[] audioFiles = resources.getStringArray(filesResId);
                        final String[] audioTrackTitles = resources.getStringArray(titlesResId);
                        final String[] audioTrackDescriptions = resources.getStringArray(descriptionsResId);
                        final String[] audioTrackTypes = resources.getStringArray(trackTypesResId);

                        // The expander copies these settings from the base playlist, so the
                        // expanded playlist uses the same base URL, cache directory, content type
                        // and user agent.
                        playlistExpander.baseUrl = basePlaylist.baseUrl;
                        playlistExpander.cacheDir = basePlaylist.cacheDir;
                        playlistExpander.contentType = basePlaylist.contentType;
                        playlistExpander.userAgent = basePlaylist.userAgent;
                        expandedPlaylist = playlistExpander.addTracks(audioFiles, audioTrackTitles, audioTrackDescriptions, audioTrackTypes).build();
                    }
                }
            }

            // Catches a cancel made by onStartCommand or onDestroy while addTracks or build was
            // running.
            if (null != playlistExpander && playlistExpander.isCancelled()) {
                // the expansion was cancelled while running
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (null != expandedPlaylist) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first; the static field and broadcast follow.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (null != expandedPlaylist) {
                    // broadcast that the Expanded Playlist has been loaded!
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the shared playlist means a later SAVE writes the expanded
                    // version.
                    setLoadedPlaylist(expandedPlaylist);
                    expandedIntent.putExtra(PLAYLIST_ID, expandedPlaylist.playlistId);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding) {
                    // Runs in the same worker call, moving status from EXPANDED to SAVING and then
                    // to SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(actionRequired)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves the current shared playlist; savePlaylist reports an error when it is null or
            // the filename is null or empty.
            savePlaylist(Audio453074_PlaylistManager.getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if(ACTION_CANCEL.equals(actionRequired)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy with an earlier intent. The cancel intent is still passed to super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any expander still pending or
            // running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces playlistLoader with a writer wrapping the playlist, so a cancel or onDestroy during
     * the write targets this object.
     */
    private void savePlaylist(final Playlist aPlaylist, final String filename) {
        // report an error if there is no playlist or no filename
        if(null == aPlaylist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because the expand path reaches this method with status EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistFile(aPlaylist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (final IOException e) {
            // Both failure paths broadcast ERROR with the filename, and the status field tells
            // receivers which one it was.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
