/*
 * Persists the cache index on CacheFileService's worker. The map from the intent is flattened with
 * writeToParcel, and the raw Parcel bytes are written with openFileOutput. AudioCacheLoader
 * reverses exactly these steps, so both sides must use the same file name and the same map layout.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE to the app-private file EXTRA_FILENAME, as the
 * bytes of a Parcel, and answers SAVED or ERROR with that file name. A request still queued when
 * the service is destroyed is answered CANCELLED.
 */
public class AudioCacheSaver extends CacheFileService {
    public static final String BROADCAST_SAVED = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver", BROADCAST_CANCELLED);
    }

    @Override
    void handleFile(Intent intent, String fileName) {
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any earlier file of this name rather than appending to it.
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
            // Sent only after the stream is closed, so a receiver that loads the file at once
            // reads the finished data.
            sendBroadcast(broadcastIntent(BROADCAST_SAVED, fileName));
        } catch (IOException e) {
            sendBroadcast(broadcastIntent(BROADCAST_ERROR, fileName));
        } finally {
            // Recycled on both the success and error paths, since obtain took the Parcel from a
            // pool.
            parcel.recycle();
        }
    }
}
