/*
 * Keeps the download state of each remote track, keyed by its source URI, and derives where each
 * download is stored. Setters go through item(), which creates an entry on first use. Getters fall
 * back to CacheItem.empty(), so a lookup never adds entries. Only setStatus notifies the listener.
 * writeToParcel and the private Parcel constructor copy the map, and they must write and read the
 * fields in the same order.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index: one CacheItem per source URI. It travels as a Parcelable to AudioCacheSaver
 * and back from AudioCacheLoader; the listener is not parcelled. The methods are synchronized
 * because the screens' cache tasks call them from a background thread.
 */
public class AudioCacheMap implements CacheLoadTask, Parcelable {
    /**
     * A shared empty map, compared by reference.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The folder downloads are saved to, in the app's private storage. It needs a Context, so
     * AudioCacheService sets it in onCreate; it is shared by every map and empty until then.
     */
    static String cacheDirectory = "";

    /**
     * Private and never returned, so every access goes through the synchronized methods.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * A map rebuilt by CREATOR has no listener until setListener is called; status changes before
     * that are not reported.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    private AudioCacheMap(Parcel in) {
        // Layout: the count, then per entry the key, the state name, available as 0 or 1, the path
        // and the progress. valueOf throws for an unknown state name, which AudioCacheLoader
        // reports as ERROR.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readString();
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(in.readString());
            item.available = in.readInt() != 0;
            item.path = in.readString();
            item.progress = in.readInt();
            // A key that appears twice in the parcel keeps its last entry.
            items.put(uri, item);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Synchronized, so the count written matches the entries iterated even while a task is
        // adding one.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // Stored by name rather than ordinal: reordering CacheState values keeps saved files
            // readable, but renaming one makes valueOf fail.
            dest.writeString(item.state.name());
            dest.writeInt(item.available ? 1 : 0);
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    /**
     * The setters create the entry of a URI that is not in the map yet.
     */
    private CacheItem item(String fromUri) {
        // Called only from synchronized methods, so it needs no lock of its own.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // For an unknown URI the returned value is not placed in the map, so changes to it are not
        // kept; use the setters.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public synchronized void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        item(fromUri).progress = progress;
        // Progress is set before setStatus, so a listener that reads the item sees the new value;
        // the lock is reentrant, so the nested call does not block.
        setStatus(fromUri, status);
    }

    /**
     * Every status set is reported to the listener.
     */
    @Override
    public synchronized void setStatus(String fromUri, CacheItem.CacheState status) {
        item(fromUri).state = status;
        if (listener != null) {
            // Runs on the caller's thread while this map's lock is held.
            listener.onStatusChanged(fromUri, status);
        }
    }

    @Override
    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    @Override
    public synchronized void setAvailable(String fromUri, boolean available) {
        item(fromUri).available = available;
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        // True for any URI a setter has touched, even one never downloaded; isCached checks
        // availability instead.
        return items.containsKey(fromUri);
    }

    /**
     * An entry is cached while its file is marked available.
     */
    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.available;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String fromUri) {
        // For an unknown URI this is the state of CacheItem.empty().
        return getItem(fromUri).state;
    }

    @Override
    public synchronized String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The name the download of the URI is saved under: its last path segment, with every
     * character other than letters, digits, '.', '-' and '_' replaced by '_'. A URI without a
     * path segment is named by its hash.
     */
    @Override
    public String getFileName(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = Integer.toHexString(fromUri.hashCode());
        }
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public String generatePath(String fromUrl) {
        // Uses the shared static cacheDirectory, so every map, EMPTY included, gives the same path
        // for a URL.
        return new File(cacheDirectory, getFileName(fromUrl)).getPath();
    }
}
