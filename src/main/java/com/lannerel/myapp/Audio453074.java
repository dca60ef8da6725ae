/*
 * Drives the list screen for one audio playlist. It shows the tracks in a RecyclerView, mirrors
 * playback state from a bound AudioService, and sends play, pause, stop, skip and seek requests to
 * that service as intents. The playlist is either built at once from string-array resources or,
 * when the resources describe a saved playlist, loaded, expanded and saved by
 * Audio453074_PlaylistManager, whose results come back as local broadcasts. Binding and receiver
 * registration happen in onStart and are undone in onStop, and callbacks share audioService,
 * playlist and the cached views, so most methods check them for null first. Track-info lookups run
 * through dialogs 3 and 2, and setting a track as a phone sound passes through write-settings and
 * storage permission steps before SetRingtoneService is started.
 */
package com.lannerel.myapp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player controls and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so those callbacks work directly on the shared
 * fields below.
 */
public class Audio453074 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean debugEnabled = true;
    /**
     * One static helper serves every instance; shouldShowAds asks it whether this activity may
     * show an ad.
     */
    private static AndromoActivity.AdHelper helper = new AndromoActivity.AdHelper();
    /**
     * Set by applyColors when a default color other than -1 arrives, and painted onto the
     * music_controls layout.
     */
    private int backgroundColor;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no content index has been chosen yet; onCreate then takes AppUtils.getDefaultIndex,
     * and the value is used for the fallback share text.
     */
    int contentIndex = -1;
    /**
     * Null until onCreate builds it or a PlaylistManager broadcast delivers one; it can also be
     * swapped for the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a saved playlist. It decides whether onCreate loads
     * or builds, whether onStop saves, and whether onRestart re-expands or reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or the adapter is set up, and the
     * flag is then cleared so it acts only once.
     */
    private boolean pendingAutoPlay;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes that
     * item and drops refreshMenuItem.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * expands the action once the item is found.
     */
    private boolean startProgressWhenReady;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means no request is pending; otherwise 1, 2 or 3 for ringtone, notification or alarm, the
     * same numbers used as context-menu group ids and as permission request codes.
     */
    private int pendingPermissionType = -1;
    /**
     * Track whose sound setting waits for a permission answer, or -1 when nothing waits.
     */
    private int pendingTrackIndex = -1;
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    private String statusText;
    private AudioCacheApi pendingLoad;
    /**
     * One Toast is reused by showToast so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors hold this fixed start value until applyThemeColors, called from onCreate and
     * applyColors, replaces them.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; the share flag also decides whether the toolbar share item is
     * kept.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showContextShare = true;
    private boolean showShareAction = true;
    /**
     * Null until cacheConnection reports the service; while null, the cache menu actions start
     * AudioCacheService with intents instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Flips on each BlinkTimer tick, so the current-time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that constructed it;
     * track-info results are moved onto it before dialogs are touched.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation at creation time, or -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Track to start playing once the service and playlist are ready, taken from the
     * "AutoPlayTrack" intent extra; -1 means none, and it is reset to -1 after use.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Receives the bound AudioService and reconciles this screen's playlist with the one the
     * service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the checks below cover the case where
            // that reference yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so it first reflects
            // whatever the service was already doing.
            refreshPlaybackUi();

            if (audioService != null) {
                // Paused playback of this playlist restarts the blinking time display, the same
                // cue the Paused broadcast gives.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            // If the service already holds a non-empty playlist equal to ours, the screen adopts
            // the service's instance so its current track and state are shown; otherwise the
            // service is handed our playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-off to the service in this class resets queueIndex to 0 and
                        // turns auto-play off in the same way.
                        audioService.queueIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track named by the launching intent wins over pendingAutoPlay; both are
                // cleared so playback starts only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The indicators are drawn last, after the playlist choice, so they match the modes
            // now in effect.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Connects to the cache service that tracks download and playback state per URL.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is made current first, then this activity's own cache file
            // name is passed to mergeAndDelete.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio453074_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A pending load cannot complete without the service, so it is dropped together with
            // the connection.
            pendingLoad = null;
        }
    };
    /**
     * Each tick toggles the current-time text, giving the blinking display used while playback is
     * paused; stopBlinking stops the timer and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Moves the seek bar and time text to the service's position once a second; it stops
     * rescheduling itself as soon as the service is no longer playing or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                // -1 means the service has no position yet, so the time text falls back to "0:00".
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }
                // Only a playing service reposts the runnable, 1000 ms later; refreshPlaybackUi
                // and the Playing broadcast start it again after a pause.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Asks the playlist manager service to write the playlist to its JSON file; the playlist
     * object itself is passed through the static setLoadedPlaylist before the intent is sent, not
     * inside the intent.
     */
    private void savePlaylist() {
        Intent playlistManager = new Intent(
                "com.lannerel.myapp.Audio453074.PlaylistManager.action.SAVE",
                null, // Uri
                this,
                Audio453074_PlaylistManager.class);
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.FILENAME",
                "Audio453074_playlist.json");
        Audio453074_PlaylistManager.setLoadedPlaylist(playlist);
        startService(playlistManager);
    }

    /**
     * expansionCutoff is sent as MAX_AGE_MILLISECS. Callers pass DateUtils.DAY_IN_MILLIS, or 0
     * when track info was showing. The result arrives as a
     * PlaylistManager broadcast, not as a return value.
     */
    private void loadPlaylist(long expansionCutoff) {
        // The LOAD action and the same JSON file name as savePlaylist must match so the file
        // written on stop is the one read back here.
        Intent playlistManager = new Intent(
                "com.lannerel.myapp.Audio453074.PlaylistManager.action.LOAD",
                null, // Uri
                this,
                Audio453074_PlaylistManager.class);
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.FILENAME",
                "Audio453074_playlist.json");
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expansionCutoff);
        startService(playlistManager);
    }

    /**
     * onClick() will be called when any of the views for which you set this listener is clicked.
     * onClick() gives you just one parameter -- the view that was clicked.
     * Use the ID property of the view to figure out what was clicked,
     * and decide what to do.
     *
     * @param view Identifies the view that was clicked
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();
        // Play hands our playlist to the service first, so the service plays this screen's tracks
        // even if it held another playlist before.
        if (viewId == R.id.play) {
            if (audioService == null)
                return;
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            Intent audioServiceIntent = new Intent(
                    audioService.getPlayAction(),
                    null, // Uri
                    this,
                    audioService.getClass());
            // The playlist's current index picks the track; with no playlist the request names
            // track 0.
            int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            audioServiceIntent.putExtra("com.lannerel.myapp.extra.TRACK_INDEX", currentIndex);
            audioServiceIntent.putExtra("com.lannerel.myapp.extra.PLAYER_TYPE", 0);
            startService(audioServiceIntent);
        } else if (viewId == R.id.pause) {
            if (audioService == null)
                return;
            Intent audioServiceIntent = new Intent(
                    audioService.getPauseAction(),
                    null, // Uri
                    this,
                    audioService.getClass());
            startService(audioServiceIntent);
        } else if (viewId == R.id.stop) {
            if (audioService == null)
                return;
            Intent audioServiceIntent = new Intent(
                    audioService.getStopAction(),
                    null, // Uri
                    this,
                    audioService.getClass());
            startService(audioServiceIntent);
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist, skipping is done by the service; otherwise
            // only the local cursor moves and the list is redrawn to show the new current row.
            if (isPlayingThisPlaylist()) {
                Intent prevServiceIntent = new Intent(
                        audioService.getPrevAction(),
                        null, // Uri
                        this,
                        audioService.getClass());
                startService(prevServiceIntent);
            } else {
                if (playlist != null) {
                    playlist.previousTrack();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            // Same split as for previous: service action when this playlist is playing, local
            // cursor move otherwise.
            if (isPlayingThisPlaylist()) {
                Intent nextServiceIntent = new Intent(
                        audioService.getNextAction(),
                        null, // Uri
                        this,
                        audioService.getClass());
                startService(nextServiceIntent);
            } else {
                if (playlist != null) {
                    playlist.nextTrack(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Each click advances the repeat mode in a cycle: OFF to ONE_TRACK, ONE_TRACK to
            // ALL_TRACKS, ALL_TRACKS back to OFF, with a toast naming the new mode.
            Playlist.RepeatMode nextRepeatMode = getRepeatMode();
            switch (nextRepeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
            }
        }
    }

    /**
     * Create the view that shows the list of audio tracks.
     *
     * @param savedInstanceState Data from a previous save to disk
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is needed by onStart and onStop for receiver registration,
        // so it is fetched before anything else.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setTitleResource(R.string.Audio453074_activity_title);
        // An inflated id of NO_ID leaves the inflated controls with their own layout id. The
        // controls are hidden if inflation returns null.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if not cached yet, then wired to onClick; missing views
        // are skipped so layouts without some controls still work.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView is assumed present in the layout; it gets a linear layout manager that
        // saveListScroll and restoreListScroll use.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (contentIndex == -1)
            contentIndex = AppUtils.getDefaultIndex(this);

        // Becomes true when a track-info lookup was in progress before the restart; the playlist
        // load then uses a cutoff of 0.
        boolean playerWasShowingInfo = false;

        // Restores the track-info dialog state and refresh-action state under the same keys
        // onSaveInstanceState writes, so the two methods must keep their keys in step.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                playerWasShowingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(
                "StatusText");
            // The saved status text is shown again right away instead of waiting for the service
            // to report a title.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        }

        // If we are loading the activity from a notification, then we get extra information
        // in the intent.
        Intent intent = getIntent();
        if (intent != null) {
            // A launch from a notification can name a track to start; the connection callback or
            // setupPlaylistAdapter plays it later.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;

        // When the manager is idle, this activity starts the work itself; when it is still loading
        // or expanding, the result will arrive as a broadcast and nothing new is started.
        if (!Audio453074_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isSavedPlaylist(
                    this,
                    R.array.Audio453074_track_types,
                    R.array.Audio453074_track_files);
            // Saved playlist: the refresh action is needed and the list appears only when
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED arrives.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is used when the track-info dialog was showing or loading; otherwise the limit
                // is one day.
                long expansionCutoff = showingTrackInfo || playerWasShowingInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(expansionCutoff);
            } else {
                // Not a saved playlist, so build it now
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio453074/playlist_0";
                builder = builder.withTracks(
                        this,
                        R.array.Audio453074_track_files,
                        R.array.Audio453074_track_titles,
                        R.array.Audio453074_track_descriptions,
                        R.array.Audio453074_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupPlaylistAdapter();
            }
        } else {
            // On a fresh start the expandable flag is worked out again; after a restart it keeps
            // the value restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isSavedPlaylist(
                        this,
                        R.array.Audio453074_track_types,
                        R.array.Audio453074_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running shows its progress in the refresh action, or marks it for
            // when the menu appears.
            if (Audio453074_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Volume keys on this screen then change the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ads
        BannerAdHelper.showBanner(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Cancel any running track info task and drop the service reference.
     */
    @Override
    public void onDestroy() {
        // A running track-info task is cancelled so its result is not delivered to a destroyed
        // activity; the item and service references are dropped too.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Save the list scroll position when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row and the playback position are written on every pause, so
        // restoreListScroll finds them after the activity comes back.
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * onResume() is called when the activity starts or re-starts.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * When the playlist is expandable, re-expand or reload it depending on
     * the playlist manager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only saved playlists are refreshed on restart: an EXPANDED status expands again and a
        // SAVED status reloads with a one-day cutoff; other statuses leave the list as it is.
        if (playlistExpandable) {
            BannerAdHelper.resume();
            PlaylistStatus status = Audio453074_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The fields below hold the track-info dialog's content and state; they survive recreation
     * through onSaveInstanceState and onCreate.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup waits for its result; onPrepareDialog for dialog 3 reads
     * it to know which track to look up.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The URL of a live item whose lookup failed; hasNewHtml compares against it so the same URL
     * is not fetched again.
     */
    volatile String lastBadHtml;
    /**
     * Inflated by onCreateDialog for dialog 2 and filled by onPrepareDialog.
     */
    View trackInfoView;

    /**
     * Save the track info state, the refresh action state and the status text.
     *
     * @param outState The bundle used to save values
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending lookup is saved; onCreate reads null otherwise and knows no lookup was
        // running.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while it shows; onPrepareDialog scrolls back to
        // it when the description is filled in.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the playlist if needed, stops the cache sync task, disconnects
     * from the player service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when it is a saved playlist and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio453074_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Also stop the sync task if running.
        if (cacheSyncTask != null) {
            // The sync task is cancelled because its result would refresh a list the user no
            // longer sees.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one whose service went away, is released
        // too. bindRequested is cleared so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is hidden; an expansion still running shows it again when onCreate
        // or a broadcast asks.
        collapseRefreshAction();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action is bound with BIND_AUTO_CREATE, so the service is created if it is
            // not running; onServiceConnected completes the setup.
            Intent intent = new Intent(
                    "com.lannerel.myapp.audio.action.START",
                    null, // Uri
                    this,
                    AudioService.class);
            intent.putExtra("com.lannerel.myapp.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Register the AudioService receiver with an intent filter
        if (audioServiceReceiver == null) {
            // Each receiver is registered only when none is held, and onStop unregisters and
            // clears it, so one registration exists per started period.
            IntentFilter audioFilter =
                new IntentFilter("com.lannerel.myapp.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.lannerel.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.lannerel.myapp.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.lannerel.myapp.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.lannerel.myapp.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        // Register the SetRingtoneService receiver with an intent filter
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                new IntentFilter("com.lannerel.myapp.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.lannerel.myapp.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        // Register the playlist manager receiver with an intent filter
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter =
                new IntentFilter("com.lannerel.myapp.Audio453074.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.lannerel.myapp.Audio453074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.lannerel.myapp.Audio453074.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.lannerel.myapp.Audio453074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.lannerel.myapp.Audio453074.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Draws the player controls at once from whatever state is available, before the service
        // connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Inflate the options menu and set up the share and refresh items.
     *
     * @param menu The menu that is to be displayed.
     * @return true, if the action succeeded
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with the share icon, or removed when sharing
        // is turned off.
        if (showShareAction) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh is possible; if progress was requested
        // earlier, it is expanded now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands the inflated menu to the base class's createOptionsMenu, whose result is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                MenuItem shuffleItem = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                    ? R.id.shuffle_mode_off
                                    : R.id.shuffle_mode_on);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default so any mode not listed in the switch checks the "off" entry.
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem repeatItem = submenu.findItem(repeatItemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when user selects an item from the options menu button
     *
     * @param item The menu item that the user selected
     * @return true, if the action succeeded
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int itemId = item.getItemId();

        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Refresh stores the scroll position first, then asks the manager to expand the
            // playlist again and shows progress.
            case R.id.refresh: {
                saveListScroll();
                expandPlaylist();
                result = true;
                break;
            }
            // Repeat entries act only when there is a playlist; the mode is changed without a
            // toast, because the checked menu entry already shows it.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        null);
                    result = true;
                }
                break;
            // Shuffle entries apply without a playlist, because setShuffleMode still updates the
            // service copy and the preference.
            case R.id.shuffle_mode_off:
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent iServiceIntent = new Intent(
                            audioService.getStopAction(),
                            null, // Uri
                            this,
                            audioService.getClass());
                    startService(iServiceIntent);
                }
                result = true;
                break;
            // The share text is built from the service when it holds media, else from this
            // playlist's current item, and falls back to the content track name when both give
            // nothing.
            case R.id.share: {
                String shareText = "";
                if (audioService == null || !audioService.hasMedia()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describeTrack(currentItem);
                    }
                } else {
                    // The title is left out when it is the "no track" placeholder; the item's URL
                    // is appended after a space when it has one.
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.url;
                    }
                }

                // For example, with no media and no current item, the text becomes the "listening
                // to" string filled with AppUtils.getTrackName for contentIndex.
                String withText = shareText.length() == 0 ?
                        getString(R.string.listening_to,
                                AppUtils.getTrackName(this, contentIndex)) : shareText;
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, withText);
                startActivity(share);
                result = true;
                break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        // Dialog 2 shows the track info; both dismissal paths clear showingTrackInfo so onCreate
        // does not reopen it after recreation.
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info,
                    null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;

        // Dialog 3 is the indeterminate "getting track info" wait shown while a lookup task runs.
        case 3:
            ProgressDialog loadingDialog = new ProgressDialog(this);
            dialog = loadingDialog;
            loadingDialog.setMessage(getString(R.string.getting_track_info));
            loadingDialog.setIndeterminate(true);
            // Cancelling the wait cancels the task and removes the dialog, so the next lookup
            // builds it anew.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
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

    /**
     * To set a track as a ringtone, notification or alarm sound, the user needs
     * to grant permission to write to external storage.
     *
     * @param requestCode The request code that this request was made with.
     * @param permissions The requested permission(s).
     * @param grantResults The result, one for each permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound type passed to requestPermissions: 1 ringtone, 2
        // notification, 3 alarm; a granted result goes straight to setAsMedia with the matching
        // RingtoneManager type.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared on every path, including denial and unknown codes.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Code 50 comes back from the write-settings screen; if permission now exists the stored
        // request continues through setRingtoneWithPermission, otherwise it is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    // Reset the settings
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            // The dialog is filled only while showingTrackInfo is set and its view exists; a
            // dialog restored without that state stays as inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title is replaced by the "no title" string so the heading
                    // is never blank.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Each section has a heading, a line and a text view; all three show only when
                // their text is non-empty, otherwise all three are hidden. setTrackInfo clears
                // artist, album and year, so those sections are hidden after a lookup.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
            AudioItem currentItem = trackInfoItem;
            // No item to look up means the wait dialog was restored without a request, so it is
            // dismissed through the handler.
            if (currentItem == null) {
                if (handler != null) {
                    handler.post(new DismissTrackInfoRunnable(this));
                }
                break;
            }
            // Live items are looked up with MediaLoadTask unless their URL is the last one that
            // failed, in which case the info is shown at once from the item alone.
            if (currentItem.kind.isLive()) {
                if (hasNewHtml(currentItem.url)) {
                    trackInfoItem = currentItem;
                    AudioLoadCallback callback =
                            new AudioLoadCallback(this, currentItem);
                    MediaLoadTask task = new MediaLoadTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{currentItem.url});
                } else {
                    showTrackInfo(currentItem, MediaResult.none());
                }
            } else {
                // Non-live items read their tags: assets through an asset file descriptor, other
                // URLs through MediaInfoTask; both report failures through TrackInfoErrorRunnable.
                trackInfoItem = currentItem;
                TrackInfoListener listener = new TrackInfoListener(this, currentItem);
                if (currentItem.isAsset()) {
                    final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    assetTask.onFailure = new TrackInfoErrorRunnable(this);
                    trackInfoTask = assetTask;
                    try {
                        String assetName = currentItem.url;
                        String assetFolder = playlist.folder;
                        // Assets live under the playlist's folder when one is set: for folder
                        // "music" and URL "a.mp3" the asset opened is "music/a.mp3".
                        if (assetFolder != null && !"".equals(assetFolder))
                            assetName = assetFolder + "/" + assetName;
                        AssetFileDescriptor fd = this.getAssets().openFd(assetName);
                        assetTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackRunnable(this, currentItem));
                        }
                    }
                } else {
                    MediaInfoTask task = new MediaInfoTask(listener);
                    task.onFailure = new TrackInfoErrorRunnable(this);
                    trackInfoTask = task;
                    task.execute(new String[]{currentItem.url});
                }
            }
            break;
        }
    }

    /**
     * Builds the share text "title (artist, album, year) url" and skips each missing part. For
     * example, title "Song", artist "A", no album, year "1999" and a URL give "Song (A, 1999)
     * url"; with no title the description is just the URL. The result is wrapped in the "listening
     * to" string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle == null || itemTitle.length() == 0)) {
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    description = item.url;
                }
            } else {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += itemArtist;
                        if (hasAlbum) {
                            itemTitle += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        itemTitle += itemAlbum;
                        if (hasYear) {
                            itemTitle += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        itemTitle += itemYear;
                    }
                    itemTitle += ")";
                }
                description = itemTitle;
                if (item.hasUrl()) {
                    if (description.length() > 0)
                        description += " ";
                    description += item.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    private void setTrackInfo(AudioItem item, MediaResult result) {
        String shoutcastText;
        // MediaResult.none() is compared by reference, so only a real lookup result adds the
        // stream details.
        if (result != null && result != MediaResult.none()) {
            String lineSep = System.getProperty("line.separator");
            // A non-empty stream description is placed under the title after a blank line, made
            // from two line separators.
            trackInfoTitle = result.getDescription().length() > 0
                    ? item.title + lineSep + lineSep + result.getDescription()
                    : item.title;
            // Builds one line each for online status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined with line separators.
            shoutcastText = getString(result.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSep +
                    getString(
                            R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set empty, so onPrepareDialog hides those sections; the
        // description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup finishes. The state is cleared at once, and the dialog switch is posted
     * to the handler so it runs on the activity's thread: the wait dialog is removed, the text is
     * set with its scroll at the top, and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final MediaResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * The lookup is over: no task runs and no item waits for its info.
     */
    void clearTrackInfoState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * New text is shown from its top, not at the offset saved for the previous text.
     */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 is built anew, so its views start from the layout rather than the last track.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Shows progress in the refresh action if the menu item exists; otherwise it only records the
     * request for onCreateOptionsMenu.
     */
    private void expandRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the progress and drops any request still waiting for the menu.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override
    public void onItemClick(int listPosition) {
        if (listPosition < 0)
            return;
        playTrack(listPosition);
    }

    /**
     * Whether ads should be shown on this activity.
     *
     * @return true if ads should be shown on this activity
     */
    @Override
    protected final boolean shouldShowAds() {
        // The decision is delegated to the shared AdHelper, keyed by this activity and the string
        // passed here.
        return helper.canShowAd(this, "none");
    }

    @Override
    protected final void inflateLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Initialize the ads for this activity.
     */
    @Override
    public final void setupAds() {
        super.setupAds();

        // Show a banner ad, if there is one
        BannerAdHelper.showBanner(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The type name of the activity.
     *
     * @return The type name
     */
    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * @return The activity title
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio453074_activity_title);
    }

    /**
     * Lookup the fully-qualified names of classes implementing this
     * activity for different form factors.
     *
     * @return the class names
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Apply theme colors to widgets.
     */
    @Override
    protected final void applyColors(int defaultColor, int accentColor) {
        // -1 means no background color was supplied, so the controls keep their background; the
        // accent color is applied either way.
        if (defaultColor != -1) {
            backgroundColor = defaultColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(backgroundColor);
        }

        applyThemeColors(accentColor);
    }

    /**
     * Show the context menu for a player list item.
     *
     * @param contextMenu The context menu
     * @param trackIndex The index of the row's track
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        // Each entry is added with its action as the group id and the track index as the item id,
        // which is how onContextItemSelected recovers both: 6 track info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;
        AudioItem item = playlist.getItem(trackIndex);
        String title;
        if (item != null) {
            title = item.title;
            contextMenu.setHeaderTitle(title);
            // Track info (context menu only)
            contextMenu.add(
                    6,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices that isCellPhone reports as phones.
        if (showRingtoneMenu && isCellPhone()) {
            // Set the selected item as a phone ringtone
            contextMenu.add(
                    1,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_ringtone);
        }
        if (showNotificationMenu) {
            // Set the selected item as a notification sound
            contextMenu.add(
                    2,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmMenu) {
            // Set the selected item as a phone alarm sound
            contextMenu.add(
                    3,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (showContextShare) {
            // Share the selected item
            contextMenu.add(
                    4,
                    trackIndex,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Handle a selection from the player track list context menu.
     *
     * @param item The selected menu item
     * @return true if we handled it
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index the entry was created for; -1 marks an entry not
        // made by this screen.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();

        // For groups 1 to 3, the group number is also the sound type: with write-settings
        // permission the request goes on to the storage check, otherwise the user is first sent to
        // grant it.
        if (groupId == 1) {
            // Set the selected item as a phone ringtone
            if (showRingtoneMenu) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
            }
        } else if (groupId == 2) {
            // Set the selected item as a notification sound
            if (showNotificationMenu) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
            }
        } else if (groupId == 3) {
            // Set the selected item as a phone alarm sound
            if (showAlarmMenu) {
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
            }
        } else if (groupId == 4) {
            // Share the selected item
            Intent share = null;
            if (showContextShare) {
                if (playlist != null) {
                    AudioItem shareItem = playlist.getItem(trackIndex);
                    if (shareItem != null) {
                        String shareText = describeTrack(shareItem);
                        if (shareText.length() == 0)
                            shareText = getString(R.string.listening_to,
                                    AppUtils.getTrackName(this, contentIndex));
                        share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
                if (share != null)
                    startActivity(share);
            }
        } else {
            // Handle track info, playback and cache-related events
            switch (groupId) {
                // Track info stores the item and opens the wait dialog; onPrepareDialog then
                // starts the lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download then play, for cacheable non-live items only. The PLAY intent carries
                // the track, playlist id, manager prefix, title and a PendingIntent that reloads
                // the playlist, and is itself wrapped in a PendingIntent handed to the cache
                // service to fire when the download ends.
                case 11: {
                    // Download the track and play it when the download is done
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive()) {
                            // Each PendingIntent takes a request code from RequestCodes.next();
                            // PendingIntents with equal intents are matched by request code, so
                            // different codes keep them apart.
                            int requestCode = RequestCodes.next();
                            String title = audioItem.title;
                            Intent playIntent = new Intent(
                                    "com.lannerel.myapp.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.lannerel.myapp.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.lannerel.myapp.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.lannerel.myapp.extra.PLAYLIST_ID", playlist.playlistId);
                            }
                            playIntent.putExtra("com.lannerel.myapp.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio453074_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lannerel.myapp.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio453074_PlaylistManager.createLoadIntent(this,
                                    "Audio453074_playlist.json");
                            playIntent.putExtra("com.lannerel.myapp.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same URL and auto-play extras starts it.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.lannerel.myapp.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.lannerel.myapp.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.lannerel.myapp.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lannerel.myapp.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        }
                    }
                    break;
                }
                // Download without playing, again only for cacheable non-live items, either
                // through the bound service or a DOWNLOAD intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent(
                                        "com.lannerel.myapp.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                    "com.lannerel.myapp.extra.FROM_URI",
                                    audioItem.url);
                                downloadIntent.putExtra(
                                "com.lannerel.myapp.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.url);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the bound cache service; without it the entry does
                // nothing.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Start playing this track
                    playTrack(trackIndex);
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds, so choosing them on another row does not pause or stop what
                // plays.
                case 16: {
                    // Pause this item if it is the current track of the service's playlist
                    if (audioService != null && playlist != null) {
                        boolean playlistEquals =
                                playlist.isSameAs(audioService.getPlaylist());
                        if (playlistEquals && playlist.isCurrentTrack(trackIndex)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent audioServiceIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null, // Uri
                                    this,
                                    audioService.getClass());
                            startService(audioServiceIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    // Stop this item if it is the current track of the service's playlist
                    if (audioService != null && playlist != null) {
                        boolean playlistEquals =
                                playlist.isSameAs(audioService.getPlaylist());
                        if (playlistEquals && playlist.isCurrentTrack(trackIndex)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent audioServiceIntent = new Intent(
                                    audioService.getStopAction(),
                                    null, // Uri
                                    this,
                                    audioService.getClass());
                            startService(audioServiceIntent);
                        }
                    }
                    break;
                }
                // Rewinds the row's saved progress to 0. If it is the track now playing, the
                // service also seeks to 0; the list is redrawn only when something changed.
                case 18: {
                    boolean changesMade = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentTrack(trackIndex)) {
                            audioService.queueIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(
                                        playlist.getUrl(trackIndex), 0);
                            }
                            changesMade = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUrl(trackIndex), 0);
                            changesMade = true;
                        }
                        if (changesMade) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Removes the row's file from the cache, directly or through a DELETE intent when
                // the cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "com.lannerel.myapp.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra(
                                    "com.lannerel.myapp.extra.FROM_URI",
                                    audioItem.url);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteFromCache(audioItem.url);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }

        // All groups handled above report the selection as consumed, even when their checks let
        // them do nothing.
        return true;
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the result is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing telephony service counts as a phone; only a device reporting PHONE_TYPE_NONE is
     * treated as not a phone.
     */
    private boolean isCellPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise checks the file at
     * the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Stores the request, then asks the user before opening the system write-settings screen; the
     * screen returns through onActivityResult with code 50, and declining or cancelling clears the
     * stored request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open on this app's own
                            // switch.
                            intent.setData(Uri.parse("package:com.lannerel.myapp"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Reset the settings
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Second step of setting a sound: with storage permission granted, setAsMedia runs at once and
     * the pending request is cleared; otherwise permission is asked with the type as request code,
     * and onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says an explanation is due, a confirm dialog comes first; its OK
            // button asks with pendingPermissionType, which was just set to type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio453074.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Reset the settings
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission granted, so continue processing
            switch (type) {
                case 1:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, valid track, not a live stream, and for a
     * ringtone a phone device. Only then is SetRingtoneService started with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsMedia(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getMediaTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        AudioItem ringtone = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex))
                ringtone = playlist.getItem(trackIndex);
            if (ringtone != null) {
                if (ringtone.kind.isLive()) {
                    Toast.makeText(
                        this,
                        getString(
                                R.string.unable_to_set_live_stream,
                                getMediaTypeName(type)),
                        Toast.LENGTH_LONG
                    ).show();
                } else if (!isCellPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                } else {
                    // Set the selected item as phone media
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lannerel.myapp.SetRingtoneService.AUDIO_ITEM", ringtone);
                    intent.putExtra("com.lannerel.myapp.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lannerel.myapp.SetRingtoneService.RINGTONE_TYPE", type);

                    this.startService(intent);
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other type throws
     * IllegalArgumentException.
     */
    private String getMediaTypeName(int mediaType) {
        String mediaTypeName;
        switch (mediaType) {
            case RingtoneManager.TYPE_ALARM:
                mediaTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                mediaTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                mediaTypeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + mediaType);
        }
        return mediaTypeName;
    }

    /**
     * Builds an empty playlist with this screen's id, load mode and current modes, hands it to the
     * manager through setLoadedPlaylist, and asks it to fill the playlist from the four resource
     * arrays and save it afterwards. The result returns as PLAYLIST_EXPANDED, and progress shows
     * until then.
     */
    private void expandPlaylist() {
        Intent playlistManager = new Intent(
                "com.lannerel.myapp.Audio453074.PlaylistManager.action.EXPAND",
                null, // Uri
                this.getApplicationContext(),
                Audio453074_PlaylistManager.class);
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.id = "Audio453074/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio453074_PlaylistManager.setLoadedPlaylist(newPlaylist);
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio453074_track_files);
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio453074_track_titles);
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio453074_track_descriptions);
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio453074_track_types);
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.FILENAME",
                "Audio453074_playlist.json");
        playlistManager.putExtra("com.lannerel.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistManager);
        expandRefreshAction();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, so the RecyclerView
     * keeps its adapter across reloads.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio453074));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListScroll();

        // A waiting auto-play starts only when the service is preparing, or is paused on a
        // different playlist; in every case the request is cleared so it does not fire again.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean samePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Hand a newly loaded playlist to the service, keeping the current track
     * position when the service is playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.ensureInitialized is called before the playlists are compared.
                Playlist.ensureInitialized();
                // When the service still holds the old local playlist, the new one simply replaces
                // it; index matching is needed only when the service holds some other instance.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    // A service playlist unrelated to the new one is left alone and nothing is
                    // handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item being played;
                    // otherwise the item is looked up in the new playlist by identity, then by
                    // URL, and an index of -1 leaves the new playlist's position as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's player state so the list shows the right
                // playing or paused marks.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * A fixed file name is used rather than one derived from this class, so the shuffle and repeat
     * modes live in one shared file.
     */
    SharedPreferences getPrefs() {
        return getSharedPreferences("com.lannerel.myapp.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins; the playlist, then the service, then SEQUENTIAL are used only
     * when no preferences object is returned.
     */
    Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, ending in OFF.
     */
    Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A missing key yields SEQUENTIAL, so the result is null only without a preferences object; a
     * stored string that names no enum constant makes valueOf throw.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                :
                null;
    }

    /**
     * A missing key yields OFF; null is returned only without a preferences object.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()))
                :
                null;
    }

    /**
     * Reads the row saved by saveListScroll from the activity's own preferences; 0, the top, when
     * nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);

            // Scroll to the target
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }
    }

    /**
     * The first fully visible row is saved, with NO_POSITION mapped to 0. The playlist's player
     * state and current track are stored with it, and commit writes them before the method
     * returns.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            int firstVisibleItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            // Save off the current position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit(); // must explicitly commit for changes to take effect
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An accent of -1 is derived as the contrast color of the toolbar theme's color. The secondary
     * color is that theme color blended with the accent, or the accent itself when no toolbar
     * theme resolves. Transport buttons and time texts take the accent; the shuffle and repeat
     * indicators take the secondary color.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(
                    this,
                    R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int primaryColor = ThemeUtils.resolveThemeColor(this, toolbarThemeId);
                accentColor = ThemeUtils.contrastColor(primaryColor);
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        this.secondaryColor = this.accentColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(
                this,
                R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int primaryColor = ThemeUtils.resolveThemeColor(
                    this, toolbarThemeId);
            this.secondaryColor = ThemeUtils.blendColor(
                    primaryColor, this.accentColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(
                    this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(
                    this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(this.accentColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(this.accentColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(
                    this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(
                    this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(
                    secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(
                    secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(this.accentColor);
    }

    /**
     * The local index moves even without a service; play is requested only when the adapter gives
     * an item and the service is bound. Our playlist replaces the service's, and the play intent
     * names the row.
     */
    private void playTrack(int listPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(listPosition);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item =
                adapter != null ? (AudioItem) adapter.getItem(listPosition) : null;
        // Play the selected audio track by starting the service.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setAutoPlay(false);
            Intent playTrackIntent = new Intent(
                    audioService.getPlayAction(),
                    null, // Uri
                    this,
                    audioService.getClass());
            playTrackIntent.putExtra(
                    "com.lannerel.myapp.extra.TRACK_INDEX",
                    listPosition);
            startService(playTrackIntent);

            // The title view is dropped so setTrackTitle looks it up again for the new track.
            trackTitleView = null;

            // If the connection is not up yet, the play intent is also used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(
                        playTrackIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True only when the bound service holds a playlist equal to this screen's; many UI updates
     * are skipped otherwise so another screen's playback is not shown here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of another playlist counts as not playing, so this screen then shows play
        // rather than pause; exactly one of the two buttons is visible.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is also kept in statusText, which survives recreation and is compared with the "no
     * track" string elsewhere.
     */
    private void setTrackTitle(String newText) {
        statusText = newText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    private void setCurrentTime(String newText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    private void setTotalTime(String newText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newText);
        }
    }

    /**
     * Only acts once the time view has been found; the view is left visible after the timer stops.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the controls from the service. The seek bar is fetched again each time and serves as
     * the gate: without it nothing is updated.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasMedia()) {
                    // The seek bar's range is the duration reported by the service, so progress
                    // and seek positions use the service's units.
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is taken only when no title is shown yet, or the shown
                    // one is the "no track" placeholder; a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getTrackTitle();
                        setTrackTitle(trackTitle);
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ?
                            TimeFormatter.format(duration) :
                            "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updates while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only changes made by the user are forwarded as seeks, and only when this
                // playlist is the one playing; the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // No code
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // No code
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Nothing of ours is playing, so the controls are reset: seek bar disabled, times
                // "0:00", "no track" title, no blinking, and the list redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged(); // Refresh playlist
            }
        }
    }

    /**
     * SHUFFLE is drawn in the accent color; SEQUENTIAL and any other mode use the plain shuffle
     * icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(
                            secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * accent color, ALL_TRACKS the repeat icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(
                    color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The local playlist is reshuffled on SHUFFLE. The service copy is reshuffled only when it is
     * not the local playlist itself. The mode is persisted and read back by getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Set the shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Each choice of SHUFFLE shuffles again, even when the mode was already SHUFFLE.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ?
                            !servicePlaylist.equalsPlaylist(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        // Toast the change
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * mode name under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }
        // Toast the change
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * One listener serves both buttons and tells them apart by the which value; the cancel
     * listener covers back presses and touches outside.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(Audio453074.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for a URL that has not failed its last lookup; a null URL is never looked up.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Brings the cache service's entries for this playlist in line with the files on storage and
     * with what the service is playing, returning a Boolean that tells onPostExecute whether the
     * list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Object> {
        Audio453074 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changesMade = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = StorageState.isAvailable();
                boolean autoDownload = StorageState.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, the empty item stands in, so no row counts as
                    // current.
                    AudioItem currentItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    // The loop checks isCancelled on each pass, so onStop's cancel ends it at the
                    // next item.
                    for (int i = 0, n = activity.playlist.size(); i < n &&
                            !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(url);
                                // Local entries whose file is gone lose their flag; downloaded
                                // entries gain it when their file exists and drop back to NONE
                                // when it is missing. Unavailable storage counts as a missing
                                // file.
                                if (cacheItem.isLocal) {
                                    boolean fileExists =
                                            storageAvailable && activity.cachedFileExists(cacheItem.path);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists =
                                            storageAvailable && activity.cachedFileExists(cacheItem.path);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                    changesMade = true;
                                }
                                CacheItem.Status state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading; a PLAYING or STREAMING mark on a row that is not
                                // the current track becomes STOPPED.
                                if (autoDownload && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.kind.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if (state == CacheItem.Status.PLAYING ||
                                        state == CacheItem.Status.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.STOPPED);
                                        changesMade = true;
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(
                                                url, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                url, CacheItem.Status.PLAYING);
                                    }
                                    changesMade = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(
                                            url, CacheItem.Status.PAUSED);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback marks are left as they
                    // are.
                    for (int i = 0, n = activity.playlist.size(); i < n && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;

                            if (activity.audioCacheService.isInCache(url)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.isLocal) {
                                    boolean fileExists =
                                            storageAvailable && activity.cachedFileExists(cacheItem.path);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists =
                                            storageAvailable && activity.cachedFileExists(cacheItem.path);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.Status.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            }

            return changesMade;
        }

        @Override
        protected void onCancelled() {
            // No code
        }

        /**
         * The list is redrawn only when the task finished uncancelled and changed something.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changesMade = (Boolean)result;
            if (!this.isCancelled() && changesMade) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the service's local broadcasts, and ignores all of them while the
     * service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;
            if ("com.lannerel.myapp.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.lannerel.myapp.extra.STATE");
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the new title with the pause button and resets the time;
                    // Playing redraws everything, which also restarts progress updates; Paused
                    // blinks the time; Stopped resets time and buttons and blanks a real title,
                    // leaving the "no track" text in place.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getTrackTitle();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // After any state change the list is redrawn so the rows show the new play marks.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.lannerel.myapp.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the seek bar to 0.
                    int seekPosition = intent.getIntExtra("com.lannerel.myapp.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.lannerel.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes "no track". While the service is stopped and a real title
                // shows, the new text is blanked, so a stopped player does not announce a track.
                String trackTitle = intent.getStringExtra("com.lannerel.myapp.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState playerState = audioService.getState();
                    if (playerState == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.lannerel.myapp.broadcast.TRACK_CHANGED".equals(action)) {
                // No code
            } else if ("com.lannerel.myapp.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.lannerel.myapp.extra.ERROR_MESSAGE");
                // Errors are shown in the title line; an error without a message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results and installs any loaded or expanded playlist as this
     * screen's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannerel.myapp.Audio453074.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service plays our playlist is decided before the playlist is
                // replaced, because the check compares against the old one; a service with no
                // playlist counts as playing ours.
                boolean isPlayingThisPlaylist = true;
                if (audioService == null) {
                    isPlayingThisPlaylist = false;
                } else {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null &&
                            !currentPlaylist.isSameAs(playlist)) {
                        isPlayingThisPlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist takes the saved shuffle and repeat modes, is synced with the
                // service and attached to the list, and is then saved so the file matches what is
                // shown.
                Playlist loadedPlaylist = Audio453074_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    // The controls are redrawn for the new playlist, and blinking resumes if our
                    // playback is paused.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.lannerel.myapp.Audio453074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built afresh by expansion.
                expandPlaylist();
            } else if ("com.lannerel.myapp.Audio453074.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a load, but without saving here, since the expand
                // request already asked the manager to save; the progress shown since
                // expandPlaylist is then hidden.
                boolean isPlayingThisPlaylist = true;
                if (audioService == null) {
                    isPlayingThisPlaylist = false;
                } else {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null &&
                            !currentPlaylist.isSameAs(playlist)) {
                        isPlayingThisPlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio453074_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                collapseRefreshAction();
            } else if ("com.lannerel.myapp.Audio453074.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No code
            } else if ("com.lannerel.myapp.Audio453074.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus =
                        intent.getStringExtra("com.lannerel.myapp.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        // A failed expansion also hides the refresh progress, so it does not run
                        // on after the work has stopped.
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lannerel.myapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No code
            } else if ("com.lannerel.myapp.SetRingtoneService.ERROR".equals(action)) {
                // No code
            }
        }
    }
}
