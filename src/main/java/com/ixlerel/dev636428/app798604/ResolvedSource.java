/*
 * Holds one parsed server status as immutable values.
 */
package com.ixlerel.dev636428.app798604;

/**
 * A stream's server status, as its Shoutcast 7.html page reports it.
 */
final class ResolvedSource {
    /**
     * A single all-zero instance with an empty description, returned by none(), lets callers test
     * for "no status" by identity.
     */
    private static final ResolvedSource NONE = new ResolvedSource(0, 0, 0, 0, 0, 0, "");

    /**
     * A count of listeners, reported as a whole number like the other counters.
     */
    final int currentListeners;
    /** 1 while the server has a source connected, 0 when it is offline. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String description;

    ResolvedSource(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String description) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /**
     * The one source that stands for no status at all.
     */
    static ResolvedSource none() {
        return NONE;
    }

    /**
     * The song the server is playing now; empty when it names none.
     */
    String getDescription() {
        return description;
    }
}
