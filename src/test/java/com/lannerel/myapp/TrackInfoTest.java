/*
 * Opens the Track info entry of a row's context menu and checks the dialog it leads to. For asset
 * and URL tracks the tags come from ShadowMediaMetadataRetriever, a failed lookup gives a toast,
 * and the live stream shows a status page fetched from a StreamServerStub. setUp runs AsyncTasks
 * inline and names asset data sources by their offset, so metadata registered through asset()
 * matches what the app reads. Each test gets a server on a free port, stopped in tearDown. The
 * last two tests count /7.html requests to show that an unusable status page is fetched only once.
 */
package com.lannerel.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.lannerel.myapp.stubs.StreamServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Track info from a row's context menu, for the launcher screen's asset tracks, a URL track and
 * its live stream (served by the stream server stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private StreamServerStub server;
    private Audio453074 activity;

    @Before
    public void setUp() throws IOException {
        // Lookups run at execute; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Assets are read at their offset in the one file that holds them all, so that names them.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Port 0 takes any free port; tests reach it through baseUrl().
        server = new StreamServerStub(0);
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        host.offerBinding(AudioService.class);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lannerel.myapp");
        activity = (Audio453074) Robolectric.buildActivity(Audio453074.class, launch).setup().get();
        // The playlist manager builds the playlist; its m3u entry is not served here and is left out.
        host.deliverStarted();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void assetTrackShowsItsTags() {
        // Keyed as asset@offset, the same form setUp's transform gives the descriptor the app
        // opens.
        DataSource morning = asset("Audio453074/morning.wav");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(morning, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        // Row 0 is Morning Tone.
        Dialog dialog = trackInfo(0);

        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("Dawn Choir", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2021", text(dialog, R.id.year_text));
        assertEquals("A short tone in A", text(dialog, R.id.description_text));
        // A plain track hides the Shoutcast section.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void trackWithoutTagsShowsTitleAndDescription() {
        // The other asset has no tags registered (the first asset's are, to catch a wrong path).
        ShadowMediaMetadataRetriever.addMetadata(asset("Audio453074/morning.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Dawn Choir");

        Dialog dialog = trackInfo(1);

        assertEquals("Evening Tone", text(dialog, R.id.title_text));
        // A missing tag hides both its heading and its value.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("A short tone in E", text(dialog, R.id.description_text));
    }

    @Test
    public void urlTrackShowsItsTags() {
        String url = server.baseUrl() + "/track.mp3";
        AudioItem item = item(1);
        // As a URL track, row 1 is looked up by its URL string rather than by a file descriptor,
        // so the tags below must be keyed by that URL.
        item.kind = AudioItem.Kind.URL;
        item.url = url;
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        Dialog dialog = trackInfo(1);

        assertEquals("Evening Tone", text(dialog, R.id.title_text));
        assertEquals("Night Band", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // No album tag was registered, so its field is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void failedLookupShowsToast() {
        String url = server.baseUrl() + "/missing.mp3";
        AudioItem item = item(1);
        item.kind = AudioItem.Kind.URL;
        item.url = url;
        // Registering this exception makes the lookup for the URL fail.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());

        Dialog dialog = trackInfo(1);

        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No info dialog followed the progress dialog.
        assertTrue(dialog instanceof ProgressDialog);
    }

    @Test
    public void liveStreamShowsStatusPage() {
        // The status page is expected at /7.html on the same host as the stream; the request
        // counts in the later tests rely on this.
        useStreamServer();
        server.song = "Band, The - Song";
        server.currentListeners = 7;
        server.uniqueListeners = 5;
        // With these values the page body reads 7,1,10,100,5,96,Band, The - Song. The song holds a
        // comma, so it must be taken as everything after the sixth field.
        server.bitrate = 96;

        Dialog dialog = trackInfo(2);

        String sep = System.getProperty("line.separator");
        // Station name, a blank line, then the song, joined with the platform's line separator.
        assertEquals("Live Radio" + sep + sep + "Band, The - Song", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online) + sep
                + activity.getString(R.string.metadata_current_listeners, 7, 5)));
        assertTrue(status, status.endsWith(activity.getString(R.string.metadata_bitrate, 96)));
        assertEquals("The station's live stream", text(dialog, R.id.description_text));
    }

    @Test
    public void unreadableStatusPageIsNotFetchedAgain() {
        useStreamServer();
        // The status page now answers 404.
        server.statusPage = false;

        assertLiveTitleAlone(trackInfo(2));
        assertLiveTitleAlone(trackInfo(2));
        // Two dialogs, one request: the failed fetch is remembered and not repeated.
        assertEquals(1, server.statusRequests.get());
    }

    @Test
    public void unparsableStatusPageIsNotFetchedAgain() {
        useStreamServer();
        // putFile takes precedence over the built-in /7.html, so the page answers with no
        // comma-separated fields to parse.
        server.putFile("/7.html", "text/html", "<html><body>Server busy</body></html>");

        assertLiveTitleAlone(trackInfo(2));
        assertLiveTitleAlone(trackInfo(2));
        assertEquals(1, server.statusRequests.get());
    }

    private void assertLiveTitleAlone(Dialog dialog) {
        // Without a status, the title is the station name alone and the status text is hidden.
        assertEquals("Live Radio", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Points the live track at the stand-in. */
    private void useStreamServer() {
        item(2).url = server.baseUrl() + "/stream";
    }

    private AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItem(position);
    }

    /**
     * Picks "Track info" from the row's context menu and lets the lookup finish.
     *
     * @return the last dialog shown
     */
    private Dialog trackInfo(int position) {
        // Group 6 is Track info. Because of setUp's inline executor, the lookup has finished by
        // the time this returns.
        ServiceHost.chooseFromRowMenu(activity, activity.recyclerView, position, 6);
        // After a failed lookup this is still the progress dialog, since no info dialog followed.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Checking visibility first makes a hidden field fail instead of returning its leftover
        // text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private DataSource asset(String path) {
        try (AssetFileDescriptor fd = activity.getAssets().openFd(path)) {
            // Builds the key in the same asset@offset form as setUp's transform.
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        } catch (IOException e) {
            // A missing asset makes the test fail as an error instead of needing a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
