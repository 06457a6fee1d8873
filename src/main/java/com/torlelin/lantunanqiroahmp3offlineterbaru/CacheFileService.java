/*
 * Shared IntentService base that keeps track of which file names are still waiting. onStartCommand
 * records each request's name on the main thread before the base class queues it. onHandleIntent
 * removes the name on the worker thread and hands the request to handleFile, and onDestroy
 * broadcasts the cancelled action for every name left. The list is synchronized because those two
 * threads both touch it.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Common base of AudioCacheLoader and AudioCacheSaver. Each request names an app-private file in
 * AudioCacheService.EXTRA_FILENAME, and each answer carries that name. A request still queued
 * when the service is destroyed is answered with the subclass's CANCELLED broadcast.
 */
abstract class CacheFileService extends IntentService {
    // file names of the requests not yet handled
    private final List<String> queued = Collections.synchronizedList(new ArrayList<String>());
    private final String cancelledAction;

    CacheFileService(String name, String cancelledAction) {
        super(name);
        this.cancelledAction = cancelledAction;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            queued.add(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // remove takes out only the first occurrence, so two queued requests for the same name are
        // counted separately; a missing extra is recorded and removed as null.
        queued.remove(fileName);
        handleFile(intent, fileName);
    }

    abstract void handleFile(Intent intent, String fileName);

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The list is copied to an array so the loop does not walk the synchronized list while
        // another thread could change it.
        for (String fileName : queued.toArray(new String[0])) {
            sendBroadcast(broadcastIntent(cancelledAction, fileName));
        }
    }

    Intent broadcastIntent(String action, String fileName) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        return intent;
    }
}
