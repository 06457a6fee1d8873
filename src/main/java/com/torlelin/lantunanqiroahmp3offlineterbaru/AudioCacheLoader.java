package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote to the app-private file EXTRA_FILENAME and
 * answers LOADED with the map in EXTRA_AUDIO_CACHE, or ERROR. A file that does not exist yet
 * loads as an empty map, so the cache service takes that file and saves to it later. A request
 * still queued when the service is destroyed is answered CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheLoader.broadcast.ERROR";

    // file names of the requests not yet handled
    private final List<String> queued = Collections.synchronizedList(new ArrayList<String>());

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            queued.add(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        queued.remove(fileName);
        File file = getFileStreamPath(fileName);
        // A new map, never AudioCacheMap.EMPTY: the cache service attaches its listener to it.
        AudioCacheMap cache = new AudioCacheMap();
        Parcel parcel = Parcel.obtain();
        try {
            if (file.exists()) {
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                parcel.unmarshall(data, 0, data.length);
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
            parcel.recycle();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (String fileName : queued.toArray(new String[0])) {
            sendBroadcast(broadcastIntent(BROADCAST_CANCELLED, fileName));
        }
    }

    private Intent broadcastIntent(String action, String fileName) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        return intent;
    }
}
