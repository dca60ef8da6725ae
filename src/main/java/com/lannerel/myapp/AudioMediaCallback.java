package com.lannerel.myapp;

final class AudioMediaCallback implements MediaCallback {
    final Audio427167 audio;
    final AudioItem item;

    AudioMediaCallback(Audio427167 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStatus(String url, int status) {
        // Only statuses -3 and -1 record the URL as the last bad page. Other statuses are
        // ignored.
        if (status == -3 || status == -1) {
            this.audio.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(MediaResult result) {
        this.audio.showTrackInfo(this.item, result);
    }
}
