/*
 * Reads a track's tags with MediaMetadataRetriever in doInBackground and hands the TrackInfo, or
 * null, to the callback in onPostExecute. readTrackInfo and release come from MetadataTaskBase.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: an http(s) URL or a file path. Reports a
 * TrackInfo, or null when the track has no tags or cannot be read.
 */
final class RemoteMetadataTask extends MetadataTaskBase<String> {
    private final TrackInfoCallback callback;

    RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        // Only the first parameter is read; any further locations passed to the task are ignored.
        String location = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // URLs are read over HTTP; anything else is a file path.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                // The header map is empty, so the HTTP request carries no extra headers.
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
            return readTrackInfo(retriever);
        } catch (RuntimeException ex) {
            // setDataSource throws when the source cannot be opened or is not readable media.
            return null;
        } finally {
            // Release runs in finally, so the retriever is freed on every path, including the null
            // return after a failed setDataSource.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
