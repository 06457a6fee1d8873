package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE to the app-private file EXTRA_FILENAME, as the
 * bytes of a Parcel, and answers SAVED or ERROR with that file name. A request still queued when
 * the service is destroyed is answered CANCELLED.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheSaver.broadcast.ERROR";

    // file names of the requests not yet handled
    private final List<String> queued = Collections.synchronizedList(new ArrayList<String>());

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        Parcel parcel = Parcel.obtain();
        try {
            cache.writeToParcel(parcel, 0);
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
            broadcast(BROADCAST_SAVED, fileName);
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, fileName);
        } finally {
            parcel.recycle();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (String fileName : queued.toArray(new String[0])) {
            broadcast(BROADCAST_CANCELLED, fileName);
        }
    }

    private void broadcast(String action, String fileName) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }
}
