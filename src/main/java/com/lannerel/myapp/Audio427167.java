package com.lannerel.myapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The app's second audio screen: the tracks of one playlist, where a tapped row plays through
 * AudioService and a row's context menu shows the track's info. The playlist comes from the
 * Audio427167_track_* arrays; Audio427167_PlaylistManager expands their pls entry into the tracks
 * it lists, saves the result and loads it again on later starts. The activity binds to AudioService
 * in onStart and unbinds in onStop. Its playlist manager receiver lives between the same two calls.
 */
public class Audio427167 extends AndromoActivity
        implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * The playlist's id. Playlist derives the asset folder and the owner screen from it.
     */
    private static final String PLAYLIST_ID = "Audio427167/playlist_0";
    /**
     * The file the manager saves the expanded playlist to and loads it from.
     */
    private static final String PLAYLIST_FILE = "Audio427167_playlist.json";
    /**
     * Context menu group of the Track info item. The item's id is the row's track index.
     */
    private static final int GROUP_TRACK_INFO = 6;
    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. This stops onStart from binding a
     * second time before onServiceConnected arrives.
     */
    private boolean bindRequested = false;
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;

    // Track info shown by dialog 2. The lookup's callbacks fill these in.
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackArtworkUrl;
    String trackDetails;
    String trackDescription;
    /**
     * True from when the fields are filled until dialog 2 is closed.
     */
    boolean hasTrackInfo;
    /**
     * The stream whose status page last could not be read or parsed. It is not asked again.
     */
    volatile String lastBadHtml;
    /**
     * The track dialog 3 looks up, and the lookup running for it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    View trackInfoView;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // A service holding this playlist lends the screen its instance, so both share one
            // current index and player state. An empty or missing service playlist is replaced
            // with ours instead.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    setupPlaylistAdapter();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The playlist reaches the manager through the static setCurrentPlaylist, not through the
     * intent. The file name is the one loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent playlistManager = new Intent(
                "com.lannerel.myapp.Audio427167.PlaylistManager.action.SAVE",
                null, // Uri
                this,
                Audio427167_PlaylistManager.class);
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio427167_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManager);
    }

    /**
     * The saved file is used whatever its age. The result arrives as a PlaylistManager broadcast:
     * PLAYLIST_NOT_LOADED when there is no saved file yet.
     */
    private void loadPlaylist() {
        startService(Audio427167_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    /**
     * Sends an empty playlist with the id and title through the static setCurrentPlaylist, and the
     * four track array resource ids; the manager builds the tracks, fetching the pls entry, and
     * saves the result. It comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent playlistManager = new Intent(
                "com.lannerel.myapp.Audio427167.PlaylistManager.action.EXPAND",
                null, // Uri
                this.getApplicationContext(),
                Audio427167_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                PLAYLIST_ID, getString(R.string.Audio427167_playlist_title));
        Audio427167_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio427167_track_files);
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio427167_track_titles);
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio427167_track_descriptions);
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio427167_track_types);
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistManager);
    }

    /**
     * Create the view that shows the list of audio tracks.
     *
     * @param savedInstanceState Data from a previous save to disk
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setTitleResource(R.string.Audio427167_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The playlist has a pls entry, so it always comes from the manager: the saved one, or a
        // new expansion when none is saved. While the manager is busy, its broadcast supplies the
        // playlist later.
        if (!Audio427167_PlaylistManager.isLoadingOrExpanding(this)) {
            loadPlaylist();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Cancel any running track info task and drop the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh the playlist depending on the playlist manager's status: EXPANDED re-expands, SAVED
     * reloads, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        PlaylistStatus status = Audio427167_PlaylistManager.getStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds only once until onStop resets the flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.lannerel.myapp.audio.action.START",
                    null, // Uri
                    this,
                    AudioService.class);
            intent.putExtra("com.lannerel.myapp.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Register the playlist manager receiver with an intent filter
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter(Audio427167_PlaylistManager.ACTION_PLAYLIST_LOADED);
            playlistManagerFilter.addAction(Audio427167_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
            playlistManagerFilter.addAction(Audio427167_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
    }

    /**
     * Saves the playlist, disconnects from the player service and unregisters the receiver.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, since expansion saves on its
        // own.
        if (!Audio427167_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A bind still waiting for its connection, or one whose service went away, is released
        // too. bindRequested is cleared so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    protected final void inflateLayout() {
        setContentView(R.layout.audio427167_main);
    }

    @Override
    public void onItemClick(int listPosition) {
        // Negative positions are ignored.
        if (listPosition < 0)
            return;
        playTrack(listPosition);
    }

    /**
     * The local current index moves even when no service is bound. Playback needs both the adapter
     * item and the service.
     */
    private void playTrack(int listPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(listPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item =
                adapter != null ? (AudioItem) adapter.getItem(listPosition) : null;
        // Play the selected audio track by starting the service.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            Intent playTrackIntent = new Intent(
                    audioService.getPlayAction(),
                    null, // Uri
                    this,
                    audioService.getClass());
            playTrackIntent.putExtra("com.lannerel.myapp.extra.TRACK_INDEX", listPosition);
            startService(playTrackIntent);
        }
        // Redrawn so the current track's row is marked.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * The adapter is created once and later only given the new playlist.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio427167));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Shows a playlist the manager loaded or expanded. A service holding this playlist is handed
     * the new instance, pointed at the track it plays and given its player state.
     */
    private void showPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (audioService != null && playlist.isSameAs(audioService.getPlaylist())) {
            AudioItem currentItem = audioService.getCurrentItem();
            int index = currentItem != null ? playlist.indexOfUrl(currentItem.url) : -1;
            if (playlist.isValidIndex(index))
                playlist.setCurrentIndex(index);
            playlist.playerState = audioService.getState();
            audioService.setPlaylist(playlist);
        }
        setupPlaylistAdapter();
    }

    /**
     * Show the context menu for a player list item: its only entry is Track info.
     *
     * @param contextMenu The context menu
     * @param trackIndex The index of the row's track
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        contextMenu.setHeaderTitle(playlist.getItem(trackIndex).title);
        contextMenu.add(GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != GROUP_TRACK_INFO)
            return super.onContextItemSelected(item);
        AudioItem track = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (track != null) {
            // trackInfoItem must be set before showDialog, because onPrepareDialog reads it for
            // dialog 3.
            trackInfoItem = track;
            showDialog(3);
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows track info and dialog 3 shows progress while it is fetched. trackInfoView
        // is re-inflated each time dialog 2 is created. The button and a cancel both clear
        // hasTrackInfo.
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio427167_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            hasTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            hasTrackInfo = false;
                        }
                    })
                    .create();
            break;

        case 3:
            ProgressDialog loadingDialog = new ProgressDialog(this);
            dialog = loadingDialog;
            loadingDialog.setMessage(getString(R.string.getting_track_info));
            loadingDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the lookup and removes dialog 3 so it is
            // rebuilt next time.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        clearTrackInfoState();
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // Without the fields, as when the dialog is restored in a new instance, it is closed.
            if (hasTrackInfo) {
                updateTrackInfoText();
            } else {
                removeDialogLater(2);
            }
            break;

        case 3:
            AudioItem currentItem = trackInfoItem;
            // Nothing to look up, so dismissal is posted rather than done inside onPrepareDialog.
            if (currentItem == null) {
                removeDialogLater(3);
                break;
            }
            // For a live stream, the status page is fetched unless this stream's page failed
            // before. In that case the dialog shows with MediaResult.none().
            if (currentItem.kind.isLive()) {
                if (!currentItem.url.equals(lastBadHtml)) {
                    MediaLoadTask task = new MediaLoadTask(new AudioMediaCallback(this, currentItem));
                    trackInfoTask = task;
                    task.execute(currentItem.url);
                } else {
                    showTrackInfo(currentItem, MediaResult.none());
                }
            } else {
                AudioTrackInfoCallback callback = new AudioTrackInfoCallback(this, currentItem);
                // Asset tracks are opened from the playlist folder. If openFd fails, the item's
                // own title and description are shown without a lookup. A lookup that fails ends
                // in a toast.
                if (currentItem.isAsset()) {
                    String assetName = playlist.folder.length() > 0 ?
                            playlist.folder + "/" + currentItem.url : currentItem.url;
                    try {
                        AssetFileDescriptor fd = getAssets().openFd(assetName);
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        task.onFailure = new AudioTrackInfoErrorRunnable(this);
                        trackInfoTask = task;
                        task.execute(fd);
                    } catch (IOException ex) {
                        handler.post(new AudioResetRunnable(this, currentItem));
                    }
                } else {
                    MediaInfoTask task = new MediaInfoTask(callback);
                    task.onFailure = new AudioTrackInfoErrorRunnable(this);
                    trackInfoTask = task;
                    task.execute(currentItem.url);
                }
            }
            break;
        }
    }

    private void removeDialogLater(final int id) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(id);
            }
        });
    }

    /**
     * Shows a live stream's status: the song playing after the track title, and the stream's
     * listeners and bitrate as details. With MediaResult.none() only the item's title and
     * description are shown. The task state is cleared right away; the dialog swap is posted.
     */
    void showTrackInfo(final AudioItem item, final MediaResult result) {
        clearTrackInfoState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String lineSep = System.getProperty("line.separator");
                trackTitle = item.title;
                trackDetails = "";
                if (result != MediaResult.none()) {
                    if (result.getDescription().length() > 0)
                        trackTitle += lineSep + lineSep + result.getDescription();
                    trackDetails = getString(result.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners,
                                    result.currentListeners, result.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, result.bitrate);
                }
                trackArtist = "";
                trackAlbum = "";
                trackArtworkUrl = "";
                trackDescription = item.description;
                hasTrackInfo = true;
                prepareTrackInfoDialog();
                showDialog(2);
            }
        });
    }

    /**
     * The lookup is over: no task runs and no item waits for its info.
     */
    void clearTrackInfoState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Writes the fields into dialog 2's views, when it has them. Each optional field is hidden
     * with its heading when empty; an empty title shows the no-title text.
     */
    void updateTrackInfoText() {
        if (trackInfoView == null)
            return;
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                trackTitle != null && trackTitle.length() > 0 ?
                        trackTitle : getString(R.string.track_has_no_title));
        setTrackInfoField(R.id.artist_field, R.id.artist_text, trackArtist);
        setTrackInfoField(R.id.album_field, R.id.album_text, trackAlbum);
        setTrackInfoField(R.id.artwork_field, R.id.artwork_text, trackArtworkUrl);
        setTrackInfoField(R.id.details_field, R.id.details_text, trackDetails);
        setTrackInfoField(R.id.description_field, R.id.description_text, trackDescription);
    }

    private void setTrackInfoField(int fieldId, int textId, String value) {
        boolean hasValue = value != null && value.length() > 0;
        trackInfoView.findViewById(fieldId).setVisibility(hasValue ? View.VISIBLE : View.GONE);
        ((TextView) trackInfoView.findViewById(textId)).setText(value);
    }

    /**
     * Dialog 2 is built anew, so its views start from the layout rather than the last track.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Reports from the playlist manager service after a load or an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio427167_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action)
                    || Audio427167_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action)) {
                Playlist loadedPlaylist = Audio427167_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    showPlaylist(loadedPlaylist);
                }
            } else if (Audio427167_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // Nothing could be loaded from the saved file, so the playlist is built by
                // expanding.
                expandPlaylist();
            }
        }
    }
}
