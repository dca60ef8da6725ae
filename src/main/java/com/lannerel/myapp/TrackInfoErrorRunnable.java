/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.lannerel.myapp;

import android.widget.Toast;

final class TrackInfoErrorRunnable
    implements Runnable
{

    TrackInfoErrorRunnable(Audio453074 audio453074)
    {
        outer = audio453074;
    }

    @Override
    public final void run()
    {
       // Uses the owner activity as the toast's context.
       outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
private final Audio453074 outer;
}
