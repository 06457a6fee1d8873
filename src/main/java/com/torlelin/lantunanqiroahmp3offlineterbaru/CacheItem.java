/*
 * Plain mutable record with public fields; its defaults are NONE, not available, an empty path and
 * zero progress.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

/**
 * One entry of the cache index: the download and play state of a track, whether its file can be
 * used, where the file is and the saved play position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public boolean available;
    public String path = "";
    public int progress;

    /**
     * A new entry with no state, no file and no progress, returned where there is no entry.
     */
    static CacheItem empty() {
        // A fresh object on each call, so a caller may change it without touching any shared
        // entry.
        return new CacheItem();
    }
}
