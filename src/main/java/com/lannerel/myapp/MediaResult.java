package com.lannerel.myapp;

/**
 * What a SHOUTcast server's status page says about its stream. none() stands for no result and is
 * told apart by identity.
 */
final class MediaResult {
    private static final MediaResult NONE = new MediaResult(0, 0, 0, 0, 0, 0, "");

    /** Nonzero when the server has a source feeding the stream. */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String description;

    MediaResult(int online, int currentListeners, int uniqueListeners, int peakListeners,
                int maxListeners, int bitrate, String description) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    static MediaResult none() {
        return NONE;
    }

    /**
     * @return the song now playing, never null
     */
    String getDescription() {
        return description;
    }
}
