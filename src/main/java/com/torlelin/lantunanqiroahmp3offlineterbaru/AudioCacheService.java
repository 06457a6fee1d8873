/*
 * Keeps a map of remote audio URIs to local cached files, and drives downloads, deletes and the
 * saving and loading of that map through other services, reporting progress as app broadcasts.
 * Commands arrive as start intents or as direct calls from bound clients through LocalBinder. Work
 * is handed to FileDownloader, AudioCacheSaver and AudioCacheLoader with startService, and their
 * results come back through three inner receivers registered in onCreate. Those receivers update
 * items in the current map, whose listener rebroadcasts status changes and forwards them to an
 * optional external listener. Switching to another cache file saves the current one first and
 * keeps the new name pending until that save ends.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheLoadTask {
    /**
     * Start-intent actions handled by onStartCommand; START and SET_ITEM reach that method but
     * trigger no work there.
     */
    public static final String ACTION_START = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.action.LOAD_CACHE";

    /**
     * Actions this service broadcasts with CATEGORY_DEFAULT; listeners need a filter that includes
     * that category to receive them.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_STATUS_CHANGE = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_SAVED = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.broadcast.LOADED";

    /**
     * Extra keys shared with the downloader, saver and loader services and with broadcast
     * receivers; EXTRA_FILE names the item in status and error broadcasts, while EXTRA_FROM_URI
     * names it in the others.
     */
    public static final String EXTRA_FROM_URI = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_AUDIO_CACHE = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.FILENAME";
    public static final String EXTRA_OVERWRITE = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.AUTOPLAY";
    public static final String EXTRA_STATUS = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.STATUS";
    public static final String EXTRA_FILE = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.ERROR_MESSAGE";

    /**
     * The current URI-to-item map; replaced wholesale when a load completes and set to null in
     * onDestroy, which is why the delegating methods below check for null.
     */
    private CacheLoadTask cache;
    /**
     * Optional external listener, set through setListener, that receives each status change after
     * it has been broadcast.
     */
    private CacheLoadTask.CacheListener listener;
    private final Handler handler = new Handler(); // Handler for the main thread
    /**
     * Name of the file the current map was loaded from; stays empty until a LOADED result arrives,
     * so saves from onDestroy and switchCache have no target before then.
     */
    private String cacheFileName = "";
    /**
     * Track the save and load in flight; the receivers accept results only for the file names
     * stored here, and saveCache or loadCache return early when asked for the same name again.
     */
    private boolean saving;
    private String savingFileName;
    private boolean loading;
    private String loadingFileName;
    /**
     * File to load once the current save ends, set by switchCache and consumed by each outcome of
     * AudioCacheSaverReceiver.
     */
    private String pendingFileName = "";

    /**
     * Created and registered in onCreate, unregistered and nulled in onDestroy, so each is
     * registered at most once per service lifetime.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    public AudioCacheService() {
        // Gives the field a usable map from construction on; onCreate checks it again before use.
        cache = new AudioCacheMap();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder that wraps this service, so they can call download,
        // deleteItem, switchCache and the CacheLoadTask methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces a null or EMPTY map so the listener attached below always lands on a real map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Downloads are saved in the app's private files; every map builds its paths there.
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();
        // The service's own listener on the map turns each item status change into a STATUS_CHANGE
        // broadcast and then passes it to the external listener, if one is set.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String file, CacheItem.CacheState status) {
                broadcastStatus(file, status);
                if (listener != null) {
                    listener.onStatusChanged(file, status);
                }
            }
        });

        if (downloaderReceiver == null) {
            // Listens for the four result actions of FileDownloader; each matching broadcast is
            // handled by FileDownloaderReceiver.
            IntentFilter inf = new IntentFilter("com.torlelin.lantunanqiroahmp3offlineterbaru.FileDownloader.broadcast.DOWNLOADED");
            inf.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.FileDownloader.broadcast.DOWNLOADING");
            inf.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.FileDownloader.broadcast.CANCELLED");
            inf.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.FileDownloader.broadcast.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, inf);
            }
        }

        if (saverReceiver == null) {
            IntentFilter inf = new IntentFilter("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheSaver.broadcast.SAVED");
            inf.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheSaver.broadcast.CANCELLED");
            inf.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheSaver.broadcast.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, inf);
                // Clears the save-tracking state together with registration, so no stale file name
                // blocks the first saveCache call.
                saving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter inf = new IntentFilter("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheLoader.broadcast.LOADED");
            inf.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheLoader.broadcast.CANCELLED");
            inf.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheLoader.broadcast.ERROR");
            inf.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, inf);
                // Clears the load-tracking state, so the first loadCache call is not mistaken for
                // a duplicate.
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * Registers a receiver for broadcasts from this app; from Tiramisu on, the
     * RECEIVER_NOT_EXPORTED flag keeps other apps from reaching it, and older releases lack that
     * flag, so they use the plain form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START, SET_ITEM and unknown actions fall through to the return
        // with no effect.
        String action = intent.getAction();
        if (!action.equals(ACTION_START)) {
            if (action.equals(ACTION_SAVE_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty EXTRA_FILENAME falls back to the fixed default cache file
                // name, so a bare SAVE_CACHE or LOAD_CACHE intent still has a target.
                saveCache(fileName == null || fileName.length() == 0
                        ? "com.torlelin.lantunanqiroahmp3offlineterbaru_cache.dat" : fileName);
            } else if (action.equals(ACTION_LOAD_CACHE)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                loadCache(fileName == null || fileName.length() == 0
                        ? "com.torlelin.lantunanqiroahmp3offlineterbaru_cache.dat" : fileName);
            } else if (!action.equals(ACTION_SET_ITEM)) {
                if (action.equals(ACTION_DOWNLOAD)) {
                    // Overwrite and autoplay default to false when the extras are absent; the
                    // boolean result of download is not reported back to the sender.
                    download(intent.getStringExtra(EXTRA_FROM_URI),
                            intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                            intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                } else if (action.equals(ACTION_DELETE)) {
                    deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
                }
            }
        }
        // NOT_STICKY: if the process is killed, the system does not recreate the service just to
        // redeliver a null intent.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        // Receivers are removed first, so results from helper services arriving during teardown no
        // longer reach a map that is about to be dropped.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // The save-tracking state is reset before the final save, so the duplicate check in
            // saveCache cannot block it.
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Starts a last save of the loaded cache file; if nothing was ever loaded, cacheFileName
        // is empty and saveCache returns at once.
        saveCache(cacheFileName);
        if (cache != null) {
            // Detaches the service's listener before dropping the map, so later status changes on
            // the map do not call back into this service.
            cache.setListener(null);
        }
        cache = null;
    }


    /**
     * Turns FileDownloader results into item updates and this service's own broadcasts, and
     * ignores any URI the current map does not contain.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The DOWNLOADING check is a separate if, not part of the else-if chain below, so
            // after it runs the DOWNLOADED test is still evaluated.
            if ("com.torlelin.lantunanqiroahmp3offlineterbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!cache.contains(fromUri)) return;
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.torlelin.lantunanqiroahmp3offlineterbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!cache.contains(fromUri)) return;
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Availability is set before the status, so the item is already marked
                    // available when its status becomes DOWNLOADED.
                    cache.setAvailable(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    // The autoplay flag requested in download is read back from the downloader's
                    // result and passed through to listeners.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(fromUri, toPath, autoplay);
                }
            } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!cache.contains(fromUri)) return;
                    // Only the item status changes here; no separate cancel broadcast is sent for
                    // a download.
                    cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!cache.contains(fromUri)) return;
                    cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // With a message, the error broadcast carries the URI and the text; without
                    // one, it carries only an empty EXTRA_FILE.
                    if (errorMessage != null && errorMessage.length() > 0)
                        broadcastError(fromUri, errorMessage);
                    else broadcastError();
                }
            }
        }

    }


    /**
     * Ends a pending save: only a result whose file name matches savingFileName is accepted, so
     * reports for other saves are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";
                    // Each outcome, success, cancel or error, clears the save state and then
                    // starts the load that switchCache queued, so a failed save does not stop the
                    // switch.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Sends the whole map to AudioCacheSaver as a parcel; it returns early for an empty name, a
     * null map, or a save of the same file already in flight.
     */
    private void saveCache(String fileName) {
        if (fileName == null || fileName.length() <= 0
                || cache == null
                || fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast requires the held map to be an AudioCacheMap, which holds both for the map made
        // at construction and for one taken from a LOADED result.
        intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) this.cache);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // The save state is set before the service starts, so the SAVED, CANCELLED or ERROR reply
        // can be matched against savingFileName.
        saving = true;
        savingFileName = fileName;
        startService(intent);
    }


    /**
     * Ends a pending load: only a result whose file name matches loadingFileName is accepted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Cache is loaded

                    cacheFileName = fileName;
                    // The loaded map replaces the current one outright; item states held only in
                    // memory and not yet saved are discarded.
                    AudioCacheMap temp = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);

                    cache = temp;
                    // Clears the pending name when it was the file just loaded, so the saver
                    // receiver will not load it a second time.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The new map needs the same forwarding listener that onCreate attached,
                    // otherwise its status changes would reach neither broadcasts nor the external
                    // listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String file, CacheItem.CacheState status) {
                            broadcastStatus(file, status);
                            if (listener != null) {
                                listener.onStatusChanged(file, status);
                            }
                        }
                    });
                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Load cancel and error only clear the load state; the current map and
                    // cacheFileName stay as they were.
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }


    /**
     * Asks AudioCacheLoader to read the named file; skipped for an empty name, a null map, or a
     * load of the same file already in progress.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0
                || cache == null
                || fileName.equals(loadingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        loading = true;
        loadingFileName = fileName;
        startService(intent);

        // Clearing a matching pending name here means a later save outcome will not start the same
        // load again.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }


    /**
     * Changes the active cache file. With nothing loaded yet, it loads at once; with another file
     * loaded, it saves that file first and keeps the new name pending; asking for the file already
     * loaded only clears any pending name. Example: after "a.dat" is loaded, switchCache("b.dat")
     * saves "a.dat", and the SAVED reply then loads "b.dat".
     */
    public final void switchCache(String fileName) {
        // A null name throws here, since length() is called before any null check.
        if (fileName.length() <= 0) return;
        if (cacheFileName == null || cacheFileName.length() == 0) {
            loadCache(fileName);
        } else {
            if (!fileName.equals(cacheFileName)) {
                pendingFileName = fileName;
                saveCache(cacheFileName);
            } else {
                pendingFileName = "";
            }
        }
    }


    /**
     * Returns true when the item is already on disk or a download was started, and false for a
     * null map, an empty URI, or unavailable storage.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
        if (cache == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;

        // Without overwrite, a cached item whose file still exists is reported as ALREADY_IN_CACHE
        // and marked READY without downloading; if the file is gone, the code falls through and
        // downloads it again.
        if (!overwrite && cache.isCached(fromUri)) {
            String toPath = cache.getPath(fromUri);
            File dest = new File(toPath);
            if (dest.exists()) {
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath, autoPlay);
                return true;
            }
        }

        if (CachePreferences.isStorageAvailable()) {
            // Mark the item as QUEUED until the downloader reports DOWNLOADING.
            cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

            // We can create the cache directory if needed.
            File dir = new File(cache.getCacheDirectory());
            // mkdirs result is ignored; a directory that already exists is not an error here.
            dir.mkdirs();

            // We compute the destination path for the downloaded file.
            String toPath = cache.generatePath(fromUri);
            // The generated path is stored in the item before the intent is built, so the
            // downloader and later getPath calls use the same destination.
            cache.setPath(fromUri, toPath);

            // Initialize the download intent to start FileDownloader service:
            final Intent intent = new Intent(this, FileDownloader.class);
            // Put the source Uri and the destination path:
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
            // We want only audio stuff in Accept-Header.
            intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
            // Save extra parameters
            intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // The downloader is always told not to overwrite; the overwrite choice has already
            // been made by the cache check above.
            intent.putExtra(EXTRA_OVERWRITE, false);
            // Prepare a list of unacceptable Mime-Type
            ArrayList<String> unaccMimeTypes = new ArrayList<String>();
            unaccMimeTypes.add("text/html");
            intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                    unaccMimeTypes);

            // Finally, start service
            startService(intent);
            return true;
        }
        return false;
    }


    /**
     * Sends a CANCEL request to FileDownloader only while the item is DOWNLOADING; QUEUED items
     * and items in any other state are left alone.
     */
    public final void cancelDownload(String fromUri) {
        if (cache == null) return;
        if (fromUri == null || fromUri.length() <= 0) return;

        CacheItem.CacheState status = cache.getStatus(fromUri);
        if (status != CacheItem.CacheState.QUEUED) {
            if (status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.torlelin.lantunanqiroahmp3offlineterbaru.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                startService(intent);
            }
        }
    }


    /**
     * Removes a cached item's file on a background FileDeleter and reports the outcome later
     * through the callback, so a true result means the request was handled, not that the file is
     * gone.
     */
    public final boolean deleteItem(final String fromUri) {
        if (cache == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;
        if (CachePreferences.isStorageAvailable()) {
            if (cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);
                // A cached item without a path counts as handled, with nothing to delete.
                if (path == null || path.length() <= 0) return true;
                File file = new File(path);
                if (file.exists()) {
                    final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {
                                // On success the item stays in the map but becomes unavailable and
                                // READY, so a later download fetches it again.
                                cache.setAvailable(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                // On failure the item is left as it was, and an error broadcast
                                // names the URI with a message built from the path.
                                broadcastError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else { // the file was possibly deleted externally
                    cache.setAvailable(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * CacheLoadTask methods below delegate to the current map and return neutral values (an empty
     * item, "", false or NONE) once onDestroy has set it to null.
     */
    @Override
    public CacheItem getItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    /**
     * Stores the external listener only; the map keeps the service's own forwarding listener,
     * which calls this one.
     */
    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public void setPath(String fromUri, String path) {
        if (cache != null) {
            cache.setPath(fromUri, path);
        }
    }

    @Override
    public void setAvailable(String fromUri, boolean available) {
        if (cache != null) {
            cache.setAvailable(fromUri, available);
        }
    }

    @Override
    public boolean contains(String fromUri) {
        return cache != null && cache.contains(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return cache != null ?
                cache.getStatus(fromUri) :
                CacheItem.CacheState.NONE;
    }

    @Override
    public String getPath(String fromUri) {
        return cache != null ?
                cache.getPath(fromUri) :
                "";
    }

    @Override
    public String getFileName(String fromUri) {
        return cache != null ?
                cache.getFileName(fromUri) :
                "";
    }

    @Override
    public String generatePath(String fromUrl) {
        return cache != null ?
                cache.generatePath(fromUrl) :
                "";
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath, final boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    /**
     * The status travels as the enum constant's name, so receivers must convert it back with
     * valueOf on CacheItem.CacheState.
     */
    final void broadcastStatus(final String fromUri, final CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE; used for save and load errors and for download errors that came
     * without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    private void broadcastError(final String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    /**
     * SAVED and LOADED broadcasts carry only the file name; the map itself stays inside this
     * service.
     */
    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    /**
     * Download and delete errors carry both the item URI and a human-readable message.
     */
    final void broadcastError(final String fromUri, final String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
