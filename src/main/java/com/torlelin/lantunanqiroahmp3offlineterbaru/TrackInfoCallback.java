package com.torlelin.lantunanqiroahmp3offlineterbaru;

/**
 * Receives the result of a tag lookup on the main thread.
 */
interface TrackInfoCallback {
    /**
     * @param info the track's tags, or null when it has none or cannot be read
     */
    void onTrackInfo(TrackInfo info);
}
