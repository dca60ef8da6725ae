/*
 * Closes dialog 3, clears and prepares the track-info state on the shared Audio427167 object,
 * fills it from the AudioItem alone with artist, album, artwork and details left empty, marks the
 * track info as present, then shows dialog 2.
 */
package com.lannerel.myapp;

final class AudioResetRunnable implements Runnable {
    final Audio427167 audio;
    final AudioItem item;

    AudioResetRunnable(Audio427167 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);

        this.audio.clearTrackInfoState();
        this.audio.prepareTrackInfoDialog();

        this.audio.trackTitle = item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackArtworkUrl = "";
        this.audio.trackDetails = "";
        this.audio.trackDescription = item.description;
        this.audio.updateTrackInfoText();

        this.audio.hasTrackInfo = true;

        this.audio.showDialog(2);
    }
}
