/*
 * Reads media tags on a background thread and delivers them on the main thread. A
 * MediaMetadataRetriever is pointed at the asset's slice of data, bounded by the descriptor's
 * start offset and length because the descriptor may cover a larger file. The TrackInfo, or null,
 * is passed to the TrackInfoCallback in onPostExecute.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as an open AssetFileDescriptor, which the task closes when it
 * is done. Reports a TrackInfo, or null when the asset has no tags or cannot be read as media.
 */
final class AssetMetadataTask extends MetadataTaskBase<AssetFileDescriptor> {
    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        // Only the first argument is read, so execute must be given at least one descriptor.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException ex) {
            // setDataSource throws when the asset is not readable media.
            return null;
        } finally {
            // Released and closed on every path, including the null return, so neither the
            // retriever nor the descriptor outlives the task.
            release(retriever);
            try {
                afd.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result, meaning no tags or unreadable media, is passed on unchanged, so the
        // callback has to accept null.
        callback.onTrackInfo((TrackInfo) result);
    }
}
