/*
 * Connects a station-metadata lookup for one row to its Audio209248 screen. A loaded result goes
 * to onShoutcastInfo together with the row's item. An error with code -3 or -1 stores the location
 * in the screen's lastBadHtml.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

/**
 * Hands the captured item and the loaded result on to the activity.
 */
final class Audio209248MetadataCallback implements MetadataLoadTask.ResultCallback {
    final Audio209248 audio;
    final AudioItem item;

    Audio209248MetadataCallback(Audio209248 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        audio.onShoutcastInfo(item, result);
    }

    @Override
    public final void onError(String location, int code) {
        // Only codes -3 and -1 keep the location in lastBadHtml. All other codes are ignored.
        switch (code) {
        case -3:
        case -1:
            // Overwrites any earlier value, so only the latest failing location is kept.
            audio.lastBadHtml = location;
            break;
        default:
            break;
        }
    }
}
