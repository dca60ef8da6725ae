package com.lannerel.myapp;

/**
 * Looks up a live stream's status page (see MediaLoader) and hands the result to the callback on
 * the main thread.
 */
final class MediaLoadTask extends TrackInfoTask<String, MediaResult> {
    private final MediaCallback callback;

    MediaLoadTask(MediaCallback callback) {
        this.callback = callback;
    }

    @Override
    protected MediaResult doInBackground(String... urls) {
        return MediaLoader.load(urls[0], callback);
    }

    @Override
    protected void onPostExecute(MediaResult result) {
        callback.onResult(result);
    }
}
