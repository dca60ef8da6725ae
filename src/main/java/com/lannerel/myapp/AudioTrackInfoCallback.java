/*
 * Handles the track-info lookup result for one AudioItem: it closes dialog 3, fills the
 * Audio427167 track fields from the item's title and description plus the result's artist, album
 * and artwork, and then shows dialog 2.
 */
package com.lannerel.myapp;

final class AudioTrackInfoCallback implements TrackInfoCallback {
    final Audio427167 audio;
    final AudioItem item;

    AudioTrackInfoCallback(Audio427167 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);

        this.audio.clearTrackInfoState();
        this.audio.trackTitle = item.title;
        // A null result still shows the dialog, with those three fields set to empty strings
        // rather than null.
        if (trackInfo != null) {
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackArtworkUrl = trackInfo.artworkUrl;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackArtworkUrl = "";
        }
        this.audio.trackDetails = "";
        this.audio.trackDescription = item.description;
        this.audio.updateTrackInfoText();

        this.audio.hasTrackInfo = true;

        this.audio.prepareTrackInfoDialog();

        this.audio.showDialog(2);
    }
}
