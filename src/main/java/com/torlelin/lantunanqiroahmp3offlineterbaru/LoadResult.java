/*
 * Mutable holder for one station lookup. The name is fixed at construction, while the six counts
 * are package fields filled in afterwards. A shared EMPTY instance serves as the no-data marker.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

/**
 * The status of a live stream's station as read from its status page by MetadataLoadTask.
 * LoadResult.empty() stands for "no station data"; screens compare it by identity.
 */
final class LoadResult {
    /**
     * Created once, so every call to empty() returns the same object.
     */
    private static final LoadResult EMPTY = new LoadResult("");

    private final String serverName;

    /** Non-zero when the station is online. */
    int streamStatus;

    int currentListeners;

    /** Unique listeners, shown next to the current listeners. */
    int uniqueListeners;

    int peakListeners;

    int maxListeners;

    /** In kbit/s. */
    int bitrate;

    LoadResult(String serverName) {
        this.serverName = serverName;
    }

    static LoadResult empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the station has no name.
     */
    String getServerName() {
        return serverName;
    }
}
