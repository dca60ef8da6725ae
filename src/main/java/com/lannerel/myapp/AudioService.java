package com.lannerel.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Activities bind to it (action START) to read
 * its state and start it with the PLAY, PAUSE, STOP, PREV and NEXT actions. Every change is
 * reported by local broadcast. While a track plays the service runs in the foreground with a
 * notification that reopens the playlist's owner activity.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.lannerel.myapp.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.lannerel.myapp.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.lannerel.myapp.audio.action.STOP";
    private static final String ACTION_PREV = "com.lannerel.myapp.audio.action.PREV";
    private static final String ACTION_NEXT = "com.lannerel.myapp.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.lannerel.myapp.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.lannerel.myapp.extra.PLAYER_TYPE";

    private static final String CHANNEL_ID = "audio_player";

    /**
     * The instance between onCreate and onDestroy, for the static playlist hooks.
     */
    private static AudioService runningService;

    /**
     * Track index at which a playlist adopted through onPlaylistLoaded starts, when auto-play is on.
     */
    public int queueIndex;
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer mediaPlayer;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getPrevAction() { return ACTION_PREV; }
    public String getNextAction() { return ACTION_NEXT; }

    /**
     * Called by the playlist manager on its worker thread once a saved playlist is read. The
     * running service takes the loaded playlist in place of its own when both have the same id,
     * pointing it at the track that is playing. Posted to the main thread, where it runs before the
     * manager's PLAYLIST_LOADED broadcast reaches the activity.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && loaded != null && loaded.isSameAs(service.playlist)) {
                    service.adoptPlaylist(loaded);
                }
            }
        });
    }

    /**
     * Called by the playlist manager on its worker thread with the playlist it has just expanded.
     * A running service without a playlist takes it; one with a playlist is handed the expanded
     * playlist by the activity.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                if (service != null && service.playlist == null)
                    service.playlist = expanded;
            }
        });
    }

    private void adoptPlaylist(Playlist loaded) {
        if (currentItem != null) {
            int index = loaded.indexOf(currentItem);
            if (index == -1)
                index = loaded.indexOfUrl(currentItem.url);
            if (loaded.isValidIndex(index))
                loaded.setCurrentIndex(index);
        }
        loaded.playerState = state;
        playlist = loaded;
        if (autoPlay && loaded.isValidIndex(queueIndex))
            play(queueIndex);
    }

    public PlayerState getState() { return state; }
    public boolean isPlaying() { return state == PlayerState.Playing; }
    public boolean isPaused() { return state == PlayerState.Paused; }
    public boolean isPreparing() { return state == PlayerState.Preparing; }

    /**
     * True while a live stream is playing.
     */
    public boolean isStreaming() {
        return state == PlayerState.Playing && currentItem != null && currentItem.kind.isLive();
    }

    /**
     * True once the current track is prepared, until it stops.
     */
    public boolean hasMedia() {
        return mediaPlayer != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    /**
     * The current track's title, its URL when it has none, or the no-track text.
     */
    public String getTrackTitle() {
        if (currentItem == null)
            return getString(R.string.no_track);
        if (currentItem.title != null && currentItem.title.length() > 0)
            return currentItem.title;
        return currentItem.url;
    }

    public AudioItem getCurrentItem() { return currentItem; }

    /**
     * Milliseconds into the track, or -1 without media.
     */
    public int getPosition() {
        return hasMedia() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, or -1 without media.
     */
    public int getDuration() {
        return hasMedia() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (!hasMedia())
            return;
        mediaPlayer.seekTo(ms);
        Intent i = newBroadcast("com.lannerel.myapp.broadcast.POSITION_CHANGED");
        i.putExtra("com.lannerel.myapp.extra.SEEK_POSITION", ms);
        broadcastManager.sendBroadcast(i);
    }

    public Playlist getPlaylist() { return playlist; }
    public void setPlaylist(Playlist p) { playlist = p; }
    public void setAutoPlay(boolean b) { autoPlay = b; }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        if (playlist != null)
            playlist.repeatMode = m;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        runningService = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        if (runningService == this)
            runningService = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            // A playlist without a current track starts at its first.
            if (index < 0)
                index = 0;
            if (playlist != null && playlist.isValidIndex(index)) {
                if (state != PlayerState.Stopped && currentItem != null
                        && currentItem.matches(playlist.getItem(index))) {
                    // The track already loaded: a paused one resumes, a playing one goes on.
                    if (state == PlayerState.Paused)
                        resume();
                } else {
                    play(index);
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlayerState.Playing) {
                mediaPlayer.pause();
                setState(PlayerState.Paused);
                stopForeground(false);
                notificationManager.notify(R.id.audio_player_notification, buildNotification());
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                int index = playlist.previousTrack();
                if (playlist.isValidIndex(index))
                    play(index);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.nextTrack(Playlist.AdvanceReason.MANUAL);
                if (playlist.isValidIndex(index))
                    play(index);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts preparing the track at index; onPrepared starts it. Asset tracks are read from the
     * playlist's asset folder, the others from their URL.
     */
    private void play(int index) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        Intent trackChanged = newBroadcast("com.lannerel.myapp.broadcast.TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        Intent text = newBroadcast("com.lannerel.myapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
        text.putExtra("com.lannerel.myapp.extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcastManager.sendBroadcast(text);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                String path = folder == null || folder.length() == 0 ?
                        currentItem.url : folder + "/" + currentItem.url;
                AssetFileDescriptor fd = getAssets().openFd(path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    mediaPlayer.setDataSource(fd);
                else
                    mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                mediaPlayer.setDataSource(currentItem.url);
            }
            setState(PlayerState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail();
            return;
        }
        startForeground(R.id.audio_player_notification, buildNotification());
    }

    private void resume() {
        mediaPlayer.start();
        setState(PlayerState.Playing);
        startForeground(R.id.audio_player_notification, buildNotification());
    }

    /**
     * Releases the player and leaves the foreground. The service stops once no one is bound.
     */
    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Stops and reports that the current track cannot be played.
     */
    private void fail() {
        String title = getTrackTitle();
        stop();
        Intent i = newBroadcast("com.lannerel.myapp.broadcast.ERROR");
        i.putExtra("com.lannerel.myapp.extra.ERROR_MESSAGE",
                getString(R.string.audio_error_playing, title));
        broadcastManager.sendBroadcast(i);
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer || state != PlayerState.Preparing)
            return;
        resume();
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes, or stops when the playlist says so.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer)
            return;
        int index = playlist != null ? playlist.nextTrack(Playlist.AdvanceReason.END_OF_TRACK) : -1;
        if (index == -1)
            stop();
        else
            play(index);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer)
            fail();
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        Intent i = newBroadcast("com.lannerel.myapp.broadcast.STATE_CHANGED");
        i.putExtra("com.lannerel.myapp.extra.STATE", newState.name());
        i.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(i);
    }

    private static Intent newBroadcast(String action) {
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        return i;
    }

    /**
     * Shows the track and whether it plays; a tap reopens the playlist's owner activity.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getTrackTitle())
                .setContentText(getString(state == PlayerState.Paused ?
                        R.string.audio_notification_paused : R.string.audio_notification_playing))
                .setSmallIcon(state == PlayerState.Paused ?
                        android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setOngoing(state != PlayerState.Paused)
                .setShowWhen(false);
        String owner = playlist != null ? playlist.ownerClassName : null;
        if (owner != null && owner.length() > 0) {
            Intent intent = new Intent().setClassName(this, owner);
            intent.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
