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
       outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
private final Audio453074 outer;
}
