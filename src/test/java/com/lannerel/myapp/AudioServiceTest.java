/*
 * Drives the player activity and AudioService together under Robolectric. setUp launches the
 * activity and has ServiceHost answer its bind request with a live AudioService instance, so each
 * test can press views or menu items and then check both the service's state and the screen. The
 * tapRow, click and menu helpers each end with deliverStarted, so any service start an action
 * causes is handled before the assertions run. Time moves only through idle and advance, which run
 * the main looper's due and delayed work. Playback position, end-of-track handling and the
 * paused-time blink therefore depend on how many milliseconds a test advances.
 */
package com.lannerel.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The player screen's controls drive AudioService, and the service's broadcasts drive the screen.
 * Every data source plays as a 4 s track, as a device would know it. The tracks of the playlist's
 * m3u entry come after the three shipped ones, when a server on port 8800 serves it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The source behind the third playlist row: the share test sees it in the shared text, and
     * registering an exception for it makes that row fail to play.
     */
    private static final String STREAM = "http://localhost:8800/stream";
    private Application app;
    private ServiceHost host;
    private ActivityController<Audio453074> controller;
    private Audio453074 activity;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each data source reports a 4000 ms duration and no preparation delay, so advance(4000)
        // reaches the end of a track and the total time reads "0:04".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(4000, 0));
        host = new ServiceHost(app);
        // Must come before the activity is built, because setup() makes the activity bind, and
        // that request is answered from the binder registered here.
        host.offerBinding(AudioService.class);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio453074.class);
        controller = Robolectric.buildActivity(Audio453074.class, launch).setup();
        activity = controller.get();
        // The playlist manager expands the playlist.
        host.deliverStarted();
        // The same instance the activity is bound to, since ServiceHost keeps one instance per
        // class and offerBinding already created it.
        service = host.service(AudioService.class);
    }

    @Test
    public void stoppingBeforeTheServiceConnectsReleasesTheBinding() {
        // Counts the connection already held by setUp's activity, so the test checks the change in
        // count rather than an absolute number.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // Only create and start run, with no looper idle, so stop comes before any connection
        // callback could be processed; start alone adds one binding.
        ActivityController<Audio453074> early = Robolectric.buildActivity(Audio453074.class).create().start();
        assertEquals(bound + 1, shadowOf(app).getBoundServiceConnections().size());
        early.stop();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    /**
     * Runs the main looper's tasks that are due now, without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due in that span.
     */
    private static void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tapRow(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed 480x800 makes the RecyclerView create its row views;
        // without it getChildAt finds no child, and the child index matches the adapter position
        // only for rows laid out from the top.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(position).performClick();
        // Hands the start request the tap causes to AudioService.
        host.deliverStarted();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.deliverStarted();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.deliverStarted();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private ColorFilter filter(int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    private int currentIndex() {
        return service.getPlaylist().getCurrentIndex();
    }

    /**
     * Index of the final playlist entry, which depends on whether the m3u entry was expanded, so
     * tests use this rather than a fixed number.
     */
    private int last() {
        return service.getPlaylist().size() - 1;
    }

    @Test
    public void tappedRowPlaysItsTrackInTheForeground() {
        // Row 1 is "Evening Tone" (evening.wav); its "0:04" total comes from the 4000 ms media
        // info.
        tapRow(1);

        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("evening.wav", service.getCurrentItem().url);
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("0:04", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // The foreground notification's content intent reopens the player activity with
        // fromNotification set to true.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio453074.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void playStartsTheCurrentTrackAndPauseSwapsBackWithABlinkingTime() {
        click(R.id.play);
        assertEquals(0, currentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        // One second of playback before pausing, so the resumed position can be checked against
        // it.
        advance(1000);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused, the current-time label blinks: hidden 500 ms after the pause, shown again
        // 500 ms later.
        advance(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        advance(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        // Play resumes the paused track instead of starting it again.
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        // At least 1000 because the position carries over from before the pause; starting the
        // track again would reset it.
        assertTrue(service.getPosition() >= 1000);
    }

    @Test
    public void reloadedPlaylistIsAdoptedAtThePlayingTrack() {
        // Stop and restart run the activity lifecycle again, and deliverStarted after each hands
        // whatever start requests they cause to their services.
        tapRow(1);
        controller.stop();
        host.deliverStarted();
        controller.restart();
        host.deliverStarted();

        Playlist loaded = Audio453074_PlaylistManager.getLoadedPlaylist();
        // The service holds the very Playlist object that was just loaded, and that playlist keeps
        // row 1 as current.
        assertSame(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void refreshWhilePlayingKeepsTheCurrentTrack() {
        tapRow(1);
        menu(R.id.refresh);
        // Refresh leaves the index at 1, and next then moves to 2, so the place in the playlist
        // survived the refresh.
        assertEquals(1, currentIndex());
        click(R.id.next);
        assertEquals(2, currentIndex());
    }

    @Test
    public void stopFromTheMenuStopsAndClearsTheControls() {
        tapRow(0);
        advance(1000);
        menu(R.id.stop);

        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getPosition());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPrevStepThroughThePlaylistAndWrap() {
        tapRow(0);
        click(R.id.next);
        assertEquals(1, currentIndex());
        assertEquals("Evening Tone", text(R.id.track_title));
        // From index 1, the first prev goes to 0 and the second wraps to the last entry, with
        // playback still running.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(last(), currentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void seekBarFollowsThePositionAndSeeks() {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in ms, 4000 from the media info.
        assertEquals(4000, seekBar.getMax());
        advance(1000);
        // The bar shows the position of its last once-a-second update.
        assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() <= service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        // Calls the listener as a user drag to 3000 ms would (fromUser true); idle lets the seek
        // and the label update run, giving "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        idle();
        assertEquals(3000, service.getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void unplayableTrackStopsAndShowsTheError() {
        // Makes ShadowMediaPlayer throw this IOException when STREAM is set as the data source, so
        // row 2 cannot play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        tapRow(2);

        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // On failure the title line shows a message naming the track.
        assertEquals("Unable to play Live Radio", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModesToastRecolourAndPersist() {
        // Filter while shuffle is off, compared afterwards to show the button was recoloured.
        ColorFilter off = filter(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, filter(R.id.indicator_shuffle));
        // The mode is stored in the activity's prefs under PLAYLIST_MODE by its enum name.
        assertEquals("SHUFFLE", activity.getPrefs().getString("PLAYLIST_MODE", null));

        // Each repeat tap steps OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with one toast per
        // step; after three taps the stored value is "OFF".
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", activity.getPrefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void menuSubmenusSetTheModesAndPersist() {
        ColorFilter off = filter(R.id.indicator_repeat);
        // The submenu sets the mode directly instead of cycling, and the indicator is recoloured
        // the same way the button tap does.
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", activity.getPrefs().getString("REPEAT_MODE", null));
        assertNotEquals(off, filter(R.id.indicator_repeat));
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        // Shuffle off is stored as "SEQUENTIAL".
        assertEquals("SEQUENTIAL", activity.getPrefs().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareSendsWhatIsPlayingAndGoToCurrentTrackToasts() {
        // Row 2 is the stream, so the service reports streaming and the shared text is "Listening
        // to" plus the title and the URL.
        tapRow(2);
        assertTrue(service.isStreaming());
        menu(R.id.share);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live Radio " + STREAM, share.getStringExtra(Intent.EXTRA_TEXT));

        // With the stream playing, going to the current track shows the no_current_track toast.
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endOfTrackWithRepeatOffMovesOnAndStopsAfterTheLast() {
        tapRow(1);
        // Playing past the end of the 4 s track with repeat off moves on to index 2 and keeps
        // playing.
        advance(4000);
        assertEquals(2, currentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // From the last entry, the end of the track stops playback instead of wrapping.
        tapRow(last());
        advance(4000);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void endOfTrackRepeatsOneTrackOrWrapsToTheFirst() {
        // One tap sets ONE_TRACK, so the end of track 1 starts it over: the index stays 1 and the
        // position is back below 4000.
        click(R.id.indicator_repeat);
        tapRow(1);
        advance(4000);
        assertEquals(1, currentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertTrue(service.getPosition() < 4000);

        // A second tap sets ALL_TRACKS, so the end of the last entry wraps to index 0.
        click(R.id.indicator_repeat);
        tapRow(last());
        advance(4000);
        assertEquals(0, currentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void endOfTrackInShuffleModePlaysEveryTrackOnceBeforeRepeating() {
        click(R.id.indicator_shuffle);
        menu(R.id.repeat_mode_all);
        tapRow(0);
        java.util.Set<Integer> played = new java.util.HashSet<>();
        // Records the index of each track before advancing past its end; last() is read on each
        // pass. The set holds as many indices as there are entries only if no track was played
        // twice, and repeat-all keeps playback going after the final one.
        for (int i = 0; i <= last(); i++) {
            played.add(currentIndex());
            advance(4000);
        }
        assertEquals(last() + 1, played.size());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }
}
