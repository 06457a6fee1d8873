/*
 * Fixes the result type to Object so subclasses can return either their own result or an error
 * code. It also holds two static helpers for MediaMetadataRetriever: one collects four text tags
 * and the other releases the retriever.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common base of the track info lookups, so a screen keeps whichever one runs in one field and
 * stops it with cancel(true). Each lookup reports to its callback from onPostExecute, that is on
 * the main thread; a cancelled lookup reports nothing.
 *
 * @param <P> what the lookup is executed with
 */
abstract class MetadataTaskBase<P> extends AsyncTask<P, Void, Object> {

    /**
     * Reads title, artist, album and year from a retriever whose data source is set.
     *
     * @return the tags, or null when the source has none of them
     */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A missing tag reads as null; the object is returned when any one of the four is present,
        // and the missing ones stay null.
        if (info.title == null && info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Catching the checked IOException here lets callers release without handling it; the
            // trace is only printed.
            retriever.release();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
