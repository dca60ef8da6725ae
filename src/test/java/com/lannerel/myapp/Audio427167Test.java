/*
 * Tests the Audio427167 screen against a StreamServerStub on port 8800 that serves its pls
 * playlist. Each test launches the activity through its launcher intent and reads rows from the
 * activity's RecyclerView after forcing a layout. The tests cover the listed titles and the saved
 * playlist file, playback on tap, and the track-info dialog. The dialog cases are an asset track,
 * an asset that cannot be opened, a stream's status page, a missing status page and a failed
 * lookup. AsyncTask background work runs inline, so each lookup is finished before the main looper
 * is idled.
 */
package com.lannerel.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lannerel.myapp.stubs.StreamServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The second audio screen, its pls entry served by the stream server stand-in on port 8800.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio427167Test {
    private static final String STREAM = "http://localhost:8800/stream";
    private final Application app = RuntimeEnvironment.getApplication();
    private StreamServerStub server;
    private ServiceHost host;

    @Before
    public void setUp() throws IOException {
        // Runnable::run makes doInBackground execute on the calling thread; only onPostExecute
        // still waits for the paused main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = new StreamServerStub(8800);
        // Default playlist: the live stream titled Station Live, then Jingle at /1.mp3.
        servePls("Station Live", "Jingle");
        host = new ServiceHost(app);
        host.offerBinding(AudioService.class);
    }

    @After
    public void tearDown() {
        // Frees port 8800 for the next test's server.
        server.stop();
    }

    @Test
    public void listsAssetAndPlsTracksAndLoadsTheSavedPlaylistNextTime() {
        ActivityController<Audio427167> first = launch();
        assertEquals("More Audio", first.get().getTitle().toString());
        // Chime comes first from the app's own items; Station Live and Jingle come from the pls.
        List<String> expanded = Arrays.asList("Chime", "Station Live", "Jingle");
        assertEquals(expanded, titles(first.get()));
        // The expanded list is expected to be written to this file in the app's files dir.
        assertTrue(app.getFileStreamPath("Audio427167_playlist.json").exists());
        first.pause().stop().destroy();
        host.deliverStarted();

        // Expanding again would now list other tracks.
        servePls("Other");
        // Still the first titles, so the second launch must read the saved playlist rather than
        // the changed pls.
        assertEquals(expanded, titles(launch().get()));
    }

    @Test
    public void tappedRowPlays() {
        // Registers the stream URL with the shadow MediaPlayer as 60000 ms long, so the tap has
        // media to play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Audio427167 activity = launch().get();
        // Row 1 is the live stream, Station Live.
        row(activity, 1).performClick();
        host.deliverStarted();

        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(STREAM, service.getCurrentItem().url);
        // The playing row is marked activated.
        assertTrue(row(activity, 1).isActivated());
    }

    @Test
    public void trackInfoOfAssetTrackShowsItsTags() {
        // Every file-descriptor data source maps to the key "asset", so the asset track's tags can
        // be registered under that single key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");

        // Row 0 is the asset track Chime.
        Dialog dialog = trackInfo(launch().get(), 0);

        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals("Bell Ringers", text(dialog, R.id.artist_text));
        assertEquals("Chimes", text(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.details_field).getVisibility());
        assertEquals("A short chime in E", text(dialog, R.id.description_text));
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() {
        Audio427167 activity = launch().get();
        ((AudioItem) ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItem(0)).url = "missing.wav";

        Dialog dialog = trackInfo(activity, 0);

        assertEquals("Chime", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_field).getVisibility());
        assertEquals("A short chime in E", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfStreamShowsItsStatusPage() {
        // Values the stub reports on its status page for the stream lookup.
        server.song = "Night Band - Owls";
        server.bitrate = 96;

        Dialog dialog = trackInfo(launch().get(), 1);

        // The expected title uses the platform line separator, not a literal newline.
        String sep = System.getProperty("line.separator");
        // Station title, a blank line, then the song from the status page.
        assertEquals("Station Live" + sep + sep + "Night Band - Owls", text(dialog, R.id.title_text));
        // Only the end is checked, where the formatted bitrate string comes last.
        assertTrue(text(dialog, R.id.details_text).endsWith(app.getString(R.string.metadata_bitrate, 96)));
        assertEquals("The station's streams", text(dialog, R.id.description_text));
    }

    @Test
    public void unreadableStatusPageIsNotAskedAgain() {
        // With the status page off, both lookups show just the station title, and the server must
        // see one status request only, so the failure is remembered.
        server.statusPage = false;
        Audio427167 activity = launch().get();

        for (int i = 0; i < 2; i++) {
            Dialog dialog = trackInfo(activity, 1);
            assertEquals("Station Live", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.details_field).getVisibility());
        }
        assertEquals(1, server.statusRequests.get());
    }

    @Test
    public void failedLookupShowsToast() {
        // Makes the retriever throw for Jingle's URL, row 2, so the lookup takes the failure path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8800/1.mp3"),
                new IllegalArgumentException());

        trackInfo(launch().get(), 2);

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /** A pls of a live stream and then a file per further title. */
    private void servePls(String... titles) {
        // Length1=-1 marks the first entry as a stream with no fixed length.
        StringBuilder pls = new StringBuilder("[playlist]\nFile1=" + STREAM + "\nTitle1=" + titles[0] + "\nLength1=-1\n");
        for (int i = 1; i < titles.length; i++)
            pls.append("File" + (i + 1) + "=http://localhost:8800/" + i + ".mp3\nTitle" + (i + 1) + "=" + titles[i] + "\n");
        // NumberOfEntries equals the title count, so the pls matches the entries written above.
        server.putFile("/audio427167.pls", "audio/x-scpls", pls + "NumberOfEntries=" + titles.length + "\nVersion=2\n");
    }

    /** Starts the screen by its launcher entry and lets the services do their part. */
    private ActivityController<Audio427167> launch() {
        // Targets Audio427167 only if the package manager lists it as a launcher activity;
        // otherwise the intent keeps no class name.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
            if (info.activityInfo.name.equals(Audio427167.class.getName()))
                launch.setClassName(app, info.activityInfo.name);
        }
        // setup() runs the full launch through resume before the host delivers its work.
        ActivityController<Audio427167> controller = Robolectric.buildActivity(Audio427167.class, launch).setup();
        host.deliverStarted();
        return controller;
    }

    private static View row(Audio427167 activity, int position) {
        // measure(0, 0) passes UNSPECIFIED specs; the layout at 480 x 800 creates the holders that
        // findViewHolderForAdapterPosition looks up.
        activity.recyclerView.measure(0, 0);
        activity.recyclerView.layout(0, 0, 480, 800);
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(Audio427167 activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.recyclerView.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(activity, i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    /** Picks the row's context menu entry, Track info, and lets the lookup finish. */
    private static Dialog trackInfo(Audio427167 activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        // The row's context menu must hold exactly one entry, Track info.
        assertEquals(1, menu.size());
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
        // Selection is handed straight to the activity, as the system would do after a long press.
        activity.onContextItemSelected(menu.getItem(0));
        // Runs the posted onPostExecute, which shows the dialog or the toast.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Requires the field's parent container to be visible, so a hidden field fails here
        // instead of returning its text.
        assertEquals(View.VISIBLE, ((View) view.getParent()).getVisibility());
        return view.getText().toString();
    }
}
