/*
 * Opens whatever activity the package's launch intent names, loading the class by name at run
 * time, and checks its first screen. The title reads "Audio", the list shows the three shipped
 * tracks with "Evening Tone" second, "No track" is shown, and play is visible while pause is gone.
 */
package com.lannerel.myapp;

import static org.junit.Assert.assertEquals;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherOpensThePlayerWithItsTracksAndNoTrack() throws Exception {
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        // Offered before the activity is built so its bind request connects to the running
        // AudioService.
        host.offerBinding(AudioService.class);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lannerel.myapp");
        // The launch intent names its activity only as a string; loading the class and narrowing
        // it to Activity lets Robolectric build it with that intent.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // The playlist is expanded by its manager service; no server serves its m3u entry here,
        // so that entry is left out.
        host.deliverStarted();

        assertEquals("Audio", activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Layout at 480x800 creates the row views that getChildAt reads.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Evening Tone", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }
}
