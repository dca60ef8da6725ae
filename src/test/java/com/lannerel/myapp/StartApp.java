/*
 * Runs the app in Robolectric the way the system would and prints its screen twice: after launch
 * and after tapping the first row. It serves a one-entry m3u from a StreamServerStub on port 8800
 * and registers media info for each asset and two localhost URLs, so ShadowMediaPlayer can prepare
 * them. It then resolves the launcher activity through the package manager, builds it, and
 * delivers the started services through ServiceHost. print reads the adapter's items and the
 * player's widgets.
 */
package com.lannerel.myapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lannerel.myapp.stubs.StreamServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as Android would and prints what its screen shows: run it with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fixed port 8800, because the m3u entry and the media info URLs below name it.
        StreamServerStub server = new StreamServerStub(8800);
        server.putFile("/favourites.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:180,Sunrise Song\nhttp://localhost:8800/sunrise.mp3\n");
        try {
            // The device's part: the media it can play.
            for (String asset : app.getAssets().list("Audio453074")) {
                AssetFileDescriptor fd = app.getAssets().openFd("Audio453074/" + asset);
                // The descriptor is turned into the same kind of data source the app produces when
                // it opens the asset; it is closed once registered.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new ShadowMediaPlayer.MediaInfo(4000, 0));
                fd.close();
            }
            // A duration of -1 for the live stream gives it no length. 180000 ms is the 3:00 that
            // the m3u's #EXTINF:180 announces.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8800/stream"),
                    new ShadowMediaPlayer.MediaInfo(-1, 0));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8800/sunrise.mp3"),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));

            // The system's part: the launcher intent, its activity and the services it uses.
            ServiceHost host = new ServiceHost(app);
            host.offerBinding(AudioService.class);
            // Taking the intent from the package manager checks the manifest's launcher entry
            // instead of naming the activity class.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            // Delivers the services the launch started, so the list is filled before the first
            // print.
            host.deliverStarted();
            print(activity);

            RecyclerView list = activity.findViewById(R.id.recycler);
            // RecyclerView creates view holders only after measure and layout, so the list is laid
            // out on a 480 by 800 screen to give row 1 a holder.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            System.out.println("> tap row 1");
            // Adapter position 0 is the row printed as 1.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            // Delivers what the tap started before the second print.
            host.deliverStarted();
            print(activity);
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity) {
        StringBuilder screen = new StringBuilder("== " + activity.getTitle() + " ==\n");
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // The null check lets the screen print with no rows if the list has no adapter.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            // i + 1 numbers rows from 1, padded to two characters.
            screen.append(String.format("%2d. %s — %s%n", i + 1, item.title, item.description));
        }
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        screen.append("Now: ").append(text(activity, R.id.track_title))
                .append("   ").append(text(activity, R.id.time_current)).append(" / ").append(text(activity, R.id.time_total))
                .append("   [").append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "Play" : "Pause")
                .append("]   seek bar ").append(seekBar.isEnabled() ? "on" : "off");
        System.out.println(screen);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
