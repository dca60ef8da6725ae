/*
 * Tests how the playlist manager service expands the shipped track arrays plus a remote m3u entry,
 * served by a stub HTTP server on port 8800. Activities or hand-built intents issue start
 * requests, and ServiceHost delivers them to the manager. The manager's result is read back with
 * readStatus. The stub counts requests per path, which shows whether a start fetched the m3u again
 * or loaded the saved copy. tearDown stops the server to free the port, and tests that need no
 * server or a slow one stop it first.
 */
package com.lannerel.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.lannerel.myapp.stubs.StreamServerStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Two entries: a 120 s song and a -1 duration entry named Night Radio, which the first test
     * finds as row 4 and checks is a live item.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:120,Song One\nhttp://localhost:8800/one.mp3\n"
            + "#EXTINF:-1,Night Radio\nhttp://localhost:8800/night\n";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private StreamServerStub server;

    @Before
    public void setUp() throws Exception {
        // Listens on 8800, the port the playlist's m3u entry points to.
        server = new StreamServerStub(8800);
        server.putFile("/favourites.m3u", "audio/x-mpegurl", M3U);
        host = new ServiceHost(app);
        host.offerBinding(AudioService.class);
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /**
     * Nulling the field makes a second call, such as tearDown after a test already stopped the
     * server, do nothing.
     */
    private void stopServer() {
        if (server != null)
            server.stop();
        server = null;
    }

    private ActivityController<Audio453074> start() {
        // setup runs the activity through resume; deliverStarted then runs the expansion its start
        // requests ask for.
        ActivityController<Audio453074> controller = Robolectric.buildActivity(Audio453074.class).setup();
        host.deliverStarted();
        return controller;
    }

    private static int rows(Audio453074 activity) {
        // Reads the adapter's count, which includes rows not laid out.
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).getItemCount();
    }

    private static MenuItem refreshItem(Audio453074 activity) {
        // The refresh item lives in the menu of the appcompat action bar toolbar, reached through
        // the decor view.
        Toolbar actionBar = activity.getWindow().getDecorView().findViewById(android.support.v7.appcompat.R.id.action_bar);
        return actionBar.getMenu().findItem(R.id.refresh);
    }

    /**
     * An EXPAND request for the manager, built from the action prefix, carrying the four
     * resource-array ids of the shipped files, titles, descriptions and track types.
     */
    private Intent expandIntent() {
        return new Intent(Audio453074_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app,
                Audio453074_PlaylistManager.class)
                .putExtra("com.lannerel.myapp.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453074_track_files)
                .putExtra("com.lannerel.myapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453074_track_titles)
                .putExtra("com.lannerel.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453074_track_descriptions)
                .putExtra("com.lannerel.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453074_track_types);
    }

    private int m3uFetches() {
        // 0 when the path was never requested.
        return server.requests.getOrDefault("/favourites.m3u", 0);
    }

    @Test
    public void expandsSavesThenLoadsTheSavedCopyAndRefreshFetchesAgain() {
        Audio453074 first = start().get();
        // Five rows: the three shipped tracks followed by the m3u file's two entries.
        assertEquals(5, rows(first));
        assertEquals("Night Radio", ((AudioItem) ((PlaylistAdapter) first.recyclerView.getAdapter()).getItem(4)).title);
        assertTrue(((AudioItem) ((PlaylistAdapter) first.recyclerView.getAdapter()).getItem(4)).kind.isLive());
        // A finished expansion writes the playlist JSON file and the SAVED status after one m3u
        // fetch.
        assertEquals(PlaylistStatus.SAVED, Audio453074_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath("Audio453074_playlist.json").exists());
        assertEquals(1, m3uFetches());

        // A second start within a day loads the saved file without fetching.
        Audio453074 second = start().get();
        assertEquals(5, rows(second));
        assertEquals(1, m3uFetches());

        // Refresh expands again while the refresh item shows its progress view.
        MenuItem refresh = refreshItem(second);
        // Selecting refresh expands the item's action view; deliverStarted runs the new expansion,
        // which fetches the m3u a second time and collapses the view again.
        second.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.deliverStarted();
        assertEquals(2, m3uFetches());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void unreachableEntriesAreLeftOutAndNothingAtAllFailsTheExpansion() {
        // With no server, the m3u entry is dropped and only the three shipped rows remain.
        stopServer();
        Audio453074 activity = start().get();
        assertEquals(3, rows(activity));

        // An expander whose only entry is the unreachable m3u has nothing left, so build returns
        // null.
        Playlist.PlaylistExpander onlyRemote = new Playlist.PlaylistExpander("Test/list", "Test")
                .addTracks(new String[]{"http://localhost:8800/favourites.m3u"}, new String[]{"F"},
                        new String[]{""}, new String[]{"m3u"});
        assertNull(onlyRemote.build());
    }

    @Test
    public void aRunningServiceWithoutAPlaylistGetsTheExpandedTracks() {
        // The service is created and running before the EXPAND request is delivered; once
        // delivered, the service's playlist holds all five expanded tracks.
        AudioService service = host.service(AudioService.class);
        Audio453074_PlaylistManager.setLoadedPlaylist(
                new Playlist.PlaylistExpander("Audio453074/playlist_0", null).build());
        app.startService(expandIntent());
        host.deliverStarted();
        assertEquals(5, service.getPlaylist().size());
    }

    @Test
    public void expansionErrorEndsTheRefreshProgress() {
        Audio453074 activity = start().get();
        MenuItem refresh = refreshItem(activity);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        // The manager has nothing to expand: it reports ERROR_EXPANDING.
        Audio453074_PlaylistManager.setLoadedPlaylist(null);
        host.deliverStarted();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio453074_PlaylistManager.readStatus(app));
        // An expansion error also collapses the refresh action view.
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        stopServer();
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 8800), 0);
        slow.createContext("/", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, M3U.length());
            exchange.getResponseBody().write(M3U.getBytes());
            exchange.close();
        });
        slow.start();
        try {
            Audio453074_PlaylistManager.setLoadedPlaylist(
                    new Playlist.PlaylistExpander("Audio453074/playlist_0", null).build());
            Audio453074_PlaylistManager manager = host.service(Audio453074_PlaylistManager.class);
            String prefix = Audio453074_PlaylistManager.getActionPrefix();
            // Called directly instead of through ServiceHost, so the work is only queued on the
            // IntentService's worker looper and not yet run.
            manager.onStartCommand(expandIntent(), 0, 1);
            // The worker runs the expansion while the main thread sends the cancel.
            Thread worker = new Thread(() -> shadowOf(ServiceHost.workerLooper(manager)).idle());
            worker.start();
            // Waits until the fetch is in flight before cancelling.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, Audio453074_PlaylistManager.class), 0, 2);
            // Releasing after the cancel lets the blocked fetch return, so the expansion can
            // finish and record the cancelled status.
            release.countDown();
            worker.join(10000);
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio453074_PlaylistManager.readStatus(app));
        } finally {
            // stop(0) frees the port at once, even when the test failed.
            slow.stop(0);
        }
    }
}
