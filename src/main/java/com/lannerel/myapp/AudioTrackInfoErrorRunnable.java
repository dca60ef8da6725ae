/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.lannerel.myapp;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
    final Audio427167 audio;

    AudioTrackInfoErrorRunnable(Audio427167 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);

        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
