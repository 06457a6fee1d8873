/*
 * Declares the operations any cache index offers, so callers can work with the service or the map
 * in the same way. Every per-track call takes the track's source URI as its key, and status
 * changes go to the listener given to setListener.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

/**
 * The calls on the cache index, keyed by the source URI of a track. AudioCacheMap holds the
 * entries; AudioCacheService forwards the same calls to its current map.
 */
public interface CacheLoadTask {

    /**
     * Told of every status set on an entry.
     */
    interface CacheListener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }

    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setPath(String fromUri, String path);

    void setAvailable(String fromUri, boolean available);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    String generatePath(String fromUrl);
}
