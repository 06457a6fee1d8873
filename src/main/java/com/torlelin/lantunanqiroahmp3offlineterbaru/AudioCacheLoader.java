/*
 * Rebuilds the cache index from disk on CacheFileService's worker. handleFile reads the whole file
 * into a byte array, unmarshalls it into a Parcel and recreates the map with
 * AudioCacheMap.CREATOR. The file therefore holds exactly what AudioCacheSaver marshalled, and the
 * map's parcel reading must stay in step with its writeToParcel. Each request ends in one
 * broadcast tagged with the file name.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the app-private file EXTRA_FILENAME and
 * answers LOADED with the map in EXTRA_AUDIO_CACHE, or ERROR. A file that does not exist yet
 * loads as an empty map, so the cache service takes that file and saves to it later. A request
 * still queued when the service is destroyed is answered CANCELLED.
 */
public class AudioCacheLoader extends CacheFileService {
    public static final String BROADCAST_LOADED = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader", BROADCAST_CANCELLED);
    }

    @Override
    void handleFile(Intent intent, String fileName) {
        // getFileStreamPath resolves the name inside the app's private files folder, the same
        // place openFileOutput in AudioCacheSaver writes to.
        File file = getFileStreamPath(fileName);
        // A new map, never AudioCacheMap.EMPTY: the cache service attaches its listener to it.
        AudioCacheMap cache = new AudioCacheMap();
        Parcel parcel = Parcel.obtain();
        try {
            if (file.exists()) {
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    // readFully throws EOFException, an IOException, if the file is shorter than
                    // its length said; the request then ends in ERROR.
                    in.readFully(data);
                } finally {
                    in.close();
                }
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end of the data, so it is rewound
                // before the map is read.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            Intent loaded = broadcastIntent(BROADCAST_LOADED, fileName);
            loaded.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
            sendBroadcast(loaded);
        } catch (IOException | RuntimeException e) {
            // RuntimeException: a file that is not a saved map
            sendBroadcast(broadcastIntent(BROADCAST_ERROR, fileName));
        } finally {
            // The Parcel came from the pool through obtain, so it is recycled on every path, error
            // or not.
            parcel.recycle();
        }
    }
}
