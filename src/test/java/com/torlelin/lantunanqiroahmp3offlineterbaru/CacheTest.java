/*
 * End-to-end Robolectric tests of the download cache, driven through the Audio209248 screen and
 * through direct AudioCacheService calls. open registers one receiver that appends every cache
 * broadcast to heard, then starts the cache service and the screen. It waits until the SILENCE row
 * is listed and the screen's own cache file has loaded. The tests act through context menu groups
 * or service methods, poll with host.until, and assert on the ordered broadcast log (read by
 * states, last and indexOf), on item state and on files on disk.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The download cache as Audio209248 uses it: the screen binds AudioCacheService, which loads the
 * screen's own cache file; context groups 11, 12 and 19 download (and play) and remove a row of
 * the remote list; FileDownloader fetches it from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Served by the stub server. The download's length is checked against the local
     * stubs/www/audio/silence1.ogg.
     */
    private static final String SILENCE = "http://localhost:18089/audio/silence1.ogg";
    /**
     * The cache file Audio209248 loads. LOADED and SAVED broadcasts carry it in EXTRA_FILENAME,
     * which indexOf matches on.
     */
    private static final String OWN_FILE = "Audio209248_cache.dat";

    private Host host;
    private AudioCacheService cache;
    /**
     * Every matching broadcast in arrival order. states, last and indexOf all scan this list, and
     * the ordering assertions depend on it never being cleared within a test.
     */
    private final List<Intent> heard = new ArrayList<>();

    /** Opens the screen once its remote list is expanded and its cache file is loaded. */
    private Audio209248 open() throws Exception {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(AudioCacheService.BROADCAST_STATUS_CHANGE,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED)) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        host.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        cache = host.service(AudioCacheService.class);
        Audio209248 screen = host.open(Audio209248.class);
        // Both conditions are needed: choose can only build a menu item once the row exists, and
        // the LOADED check makes sure the screen's own cache file is active before anything is
        // recorded.
        host.until(() -> row(screen, SILENCE) >= 0 && indexOf(AudioCacheService.BROADCAST_LOADED, OWN_FILE) >= 0);
        return screen;
    }

    @Test
    public void downloadAndPlayThenRemove() throws Exception {
        Audio209248 screen = open();
        List<DataSource> played = new ArrayList<>();
        // Every data source the shadow player is asked to open is recorded and reported as a 3000
        // ms track, so the test can see which path playback used.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        AudioService player = host.service(AudioService.class);

        choose(screen, 11, SILENCE); // download and play
        // Waits on both conditions, since the DOWNLOADED broadcast and the start of playback are
        // separate events.
        host.until(() -> last(AudioCacheService.BROADCAST_DOWNLOADED) != null && player.isPlaying());
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(SILENCE));
        Intent downloaded = last(AudioCacheService.BROADCAST_DOWNLOADED);
        assertTrue(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertEquals(cache.getPath(SILENCE), path);
        // Equal lengths show that the whole file was written to the path the cache reports.
        assertEquals(new File("stubs/www/audio/silence1.ogg").length(), new File(path).length());
        assertEquals(SILENCE, player.getCurrentItem().location);
        assertEquals(Arrays.asList(DataSource.toDataSource(path)), played);
        // Together with the single recorded data source, this shows the player used the local
        // copy, not the URL.
        assertFalse(player.isStreaming());

        choose(screen, 12, SILENCE); // download again
        host.until(() -> last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE) != null);
        // A second download of a cached item leaves it READY and answers ALREADY_IN_CACHE instead
        // of downloading again.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(SILENCE));

        choose(screen, 19, SILENCE); // remove from cache
        host.until(() -> last(AudioCacheService.BROADCAST_DELETED) != null);
        // Removal deletes both the file and the cache entry. The DELETED broadcast names the
        // removed path.
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(SILENCE));
        assertEquals(path, last(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void htmlRefusedAndCancelDuringDownload() throws Exception {
        open();
        // An HTML page on the stub server. Its download must end in ERROR and leave no file at the
        // generated path.
        String page = "http://localhost:18089/station/7.html";
        cache.download(page, false, false);
        host.until(() -> cache.getStatus(page) == CacheItem.CacheState.ERROR);
        assertNotNull(last(AudioCacheService.BROADCAST_ERROR));
        assertFalse(new File(cache.generatePath(page)).exists());

        // A server that answers only when released, so the download is running when cancelled.
        CountDownLatch release = new CountDownLatch(1);
        List<String> accepted = new CopyOnWriteArrayList<>(); // written on the server thread
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/", exchange -> {
            try {
                accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
                // The handler blocks here until release is counted down or ten seconds pass, so
                // the download is still in DOWNLOADING when the test cancels it.
                release.await(10, TimeUnit.SECONDS);
                exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The body is sent only after release, so any bytes reach the client after the
                    // cancel was delivered.
                    out.write(new byte[100000]);
                }
            } catch (Exception e) {
                // Any failure, such as the client dropping the connection, only closes the
                // exchange.
                exchange.close();
            }
        });
        slow.start();
        try {
            String url = "http://localhost:" + slow.getAddress().getPort() + "/slow.ogg";
            cache.download(url, false, false);
            host.until(() -> cache.getStatus(url) == CacheItem.CacheState.DOWNLOADING);
            cache.cancelDownload(url);
            host.until(() -> shadowOf(host.app).peekNextStartedService() == null); // CANCEL delivered
            release.countDown();
            host.until(() -> cache.getStatus(url) == CacheItem.CacheState.CANCELLED);
            // No file whose name starts with "slow" may remain in the cache directory, which also
            // rules out a partial download.
            assertEquals(0, new File(cache.getCacheDirectory()).list((dir, name) -> name.startsWith("slow")).length);
            assertFalse(cache.isCached(url));
            assertEquals(Arrays.asList("audio/*"), accepted);
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            slow.stop(0);
        }
    }

    @Test
    public void switchingSavesTheFileThenLoadsTheOther() throws Exception {
        open();
        // Each field gets a distinct value, so the reload at the end can show that each one
        // survived the save and the load.
        cache.setPath(SILENCE, "/some/path.ogg");
        cache.setAvailable(SILENCE, true);
        cache.setProgressStatus(SILENCE, 1234, CacheItem.CacheState.PAUSED);

        cache.switchCache("other.dat");
        host.until(() -> indexOf(AudioCacheService.BROADCAST_LOADED, "other.dat") >= 0);
        assertTrue(indexOf(AudioCacheService.BROADCAST_SAVED, OWN_FILE)
                < indexOf(AudioCacheService.BROADCAST_LOADED, "other.dat"));
        // The other file has no entry for SILENCE, so the item is gone while other.dat is active.
        assertFalse(cache.contains(SILENCE));

        cache.switchCache(OWN_FILE);
        // indexOf returns the newest broadcast, so the LOADED of OWN_FILE from open cannot satisfy
        // this. Only a load that comes after other.dat was saved does.
        host.until(() -> indexOf(AudioCacheService.BROADCAST_SAVED, "other.dat") >= 0
                && indexOf(AudioCacheService.BROADCAST_LOADED, OWN_FILE) > indexOf(AudioCacheService.BROADCAST_SAVED, "other.dat"));
        CacheItem item = cache.getItem(SILENCE);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
        assertEquals("/some/path.ogg", item.path);
        assertTrue(item.available);
        assertEquals(1234, item.progress);
    }

    private static void choose(Audio209248 screen, int group, String location) {
        // The adapter position becomes the menu item's id, and the group selects the action the
        // screen runs.
        RoboMenuItem item = new RoboMenuItem(row(screen, location));
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private static int row(Audio209248 screen, String location) {
        PlaylistAdapter rows = (PlaylistAdapter) Host.rows(screen).getAdapter();
        // A linear scan of the adapter. It gives -1 until the location is listed, which the wait
        // in open relies on.
        for (int i = 0; i < rows.getItemCount(); i++) {
            if (location.equals(rows.getItem(i).location)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Collects EXTRA_STATUS from the status changes for one uri in arrival order; a fresh download
     * gives QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> states(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : heard) {
            if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                states.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return states;
    }

    /**
     * Scans the whole log and keeps the last match: the newest broadcast of that action, or null
     * if none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : heard) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** The position of the last broadcast of that action for that cache file, or -1. */
    private int indexOf(String action, String fileName) {
        // Walking backwards finds the newest match first, so repeated LOADED or SAVED broadcasts
        // for the same file can be ordered by their positions.
        for (int i = heard.size() - 1; i >= 0; i--) {
            if (action.equals(heard.get(i).getAction())
                    && fileName.equals(heard.get(i).getStringExtra(AudioCacheService.EXTRA_FILENAME))) {
                return i;
            }
        }
        return -1;
    }
}
