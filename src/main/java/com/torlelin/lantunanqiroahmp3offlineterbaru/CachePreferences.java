/*
 * Holds the cache settings as static methods on a class that cannot be instantiated. Storage
 * availability is checked against the folder path in AudioCacheMap.cacheDirectory, and both
 * automatic switches always return on.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import java.io.File;

/**
 * The cache settings. They are global and need no Context, because AudioCacheService and the
 * screens' background cache tasks read them statically.
 */
public final class CachePreferences {

    private CachePreferences() {
    }

    /**
     * Storage is available when the cache folder in the app's private storage exists or can be
     * made. Before AudioCacheService has set the folder there is none.
     */
    public static boolean isStorageAvailable() {
        File dir = new File(AudioCacheMap.cacheDirectory);
        // mkdirs runs only when the folder is missing, and its result decides the answer, so a
        // folder that cannot be created reports no storage.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * On: the cache tasks keep a cached entry available while its file is on disk and mark it
     * unavailable once the file is gone. Off would mark every cached entry unavailable.
     */
    public static boolean isAutoDeleteEnabled() {
        return true;
    }

    /**
     * On: the cache tasks start the download of entries still QUEUED, e.g. ones read back from a
     * saved cache file.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
