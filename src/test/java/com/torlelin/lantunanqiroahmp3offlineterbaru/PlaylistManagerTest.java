/*
 * Tests the four playlist managers by sending them start intents shaped like the screens' own and
 * reading the broadcasts they send back. job() derives the action from the manager's class name,
 * and load() and expand() add the extras. host.deliver() runs a job, and host.until() waits for a
 * broadcast or a status. sent() filters the application's recorded broadcasts by the matching
 * broadcast action. status() picks readStatus or getStatus for each manager. setUp builds a new
 * Host, so each test gets its own service instances.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

/**
 * The playlist managers, started with intents as the screens build them, and the screens that use
 * them. The four managers are near twins, so each case runs on one of them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * P is the prefix for all actions and broadcasts, and X is the prefix for every extra name.
     */
    private static final String P = "com.torlelin.lantunanqiroahmp3offlineterbaru.";
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * 86400000 ms is 24 hours. It is used as the max age when a load should accept a file saved
     * moments before.
     */
    private static final long DAY = 86400000L;

    private Host host;
    private Application app;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        app = host.app;
    }

    /** LOAD on create, NOT_FOUND, EXPAND with save, SAVE on stop, reload on restart. */
    @Test
    public void audio209248ExpandsAfterNotLoadedAndReloadsOnNextStart() {
        Class<?> m = Audio209248_PlaylistManager.class;
        ActivityController<Audio209248> screen = Robolectric.buildActivity(Audio209248.class).setup();
        // The wait ends at SAVED, which comes after the NOT_FOUND load and the expand that follows
        // it.
        host.until(() -> status(m) == PlaylistStatus.SAVED);
        assertEquals("NOT_FOUND", sent(m, "PLAYLIST_NOT_LOADED").get(0).getStringExtra(X + "STATUS"));
        PlaylistAdapter rows = (PlaylistAdapter) Host.rows(screen.get()).getAdapter();
        List<String> shown = titles(rows.getItemCount(), rows::getItem);
        // The rows hold expanded tracks such as "Silence One" and no "More Tracks" row.
        assertTrue(shown.contains("Silence One") && !shown.contains("More Tracks"));
        Playlist expanded = Audio209248_PlaylistManager.getCurrentPlaylist();
        // assertSame shows that the manager's current playlist is the very object the player
        // holds.
        assertSame(expanded, host.service(AudioService.class).getPlaylist());

        screen.pause().stop();
        // Stopping the screen saves again. That makes two PLAYLIST_SAVED broadcasts: one after the
        // expand and one on stop.
        host.until(() -> sent(m, "PLAYLIST_SAVED").size() == 2);
        screen.restart().resume();
        // After restart, a LOADED broadcast arrives and the first row is a new object read back
        // from the file. The titles still match, and no second expand happens.
        host.until(() -> !sent(m, "PLAYLIST_LOADED").isEmpty() && rows.getItem(0) != expanded.getItem(0));
        assertEquals(shown, titles(rows.getItemCount(), rows::getItem));
        assertEquals(1, sent(m, "PLAYLIST_EXPANDED").size());
    }

    @Test
    public void refreshItemExpandsAgainWithItsSpinner() {
        Class<?> m = Audio209248_PlaylistManager.class;
        Audio209248 screen = host.open(Audio209248.class);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The count of two covers the expand at open plus the one refresh starts.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh runs, the item shows an action view. The wait below also requires that
        // view to be cleared.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        // A broadcast is listed before it is posted to the screen's receiver, so both are awaited.
        host.until(() -> sent(m, "PLAYLIST_EXPANDED").size() == 2
                && MenuItemCompat.getActionView(refresh) == null);
    }

    @Test
    public void audio209257BuildsItsListAtOnce() {
        ActivityController<Audio209257> screen = Robolectric.buildActivity(Audio209257.class).setup();
        // Audio209257 shows 4 rows right after setup with no waiting, and stopping it starts no
        // job for its manager.
        assertEquals(4, Host.rows(screen.get()).getAdapter().getItemCount());
        screen.pause().stop();
        // Every started intent is drained, and none may target the manager, whose status therefore
        // stays UNKNOWN.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(Audio209257_PlaylistManager.class.getName(), i.getComponent().getClassName());
        }
        assertEquals(PlaylistStatus.UNKNOWN, Audio209257_PlaylistManager.getStatus(app));
    }

    /** Audio209231's manager: EXPAND with save, then LOAD finds the file FRESH, then STALE. */
    @Test
    public void expandWithSaveThenLoadFreshAndStale() throws Exception {
        Class<?> m = Audio209231_PlaylistManager.class;
        // EXPAND fills the playlist the manager already holds, so an empty one is set first. Its
        // id comes back in the PLAYLIST_EXPANDED broadcast.
        Audio209231_PlaylistManager.setCurrentPlaylist(empty("Audio209231/p"));
        host.deliver(expand(m, "Audio209231", true));
        host.until(() -> status(m) == PlaylistStatus.SAVED);
        assertEquals("Audio209231/p", sent(m, "PLAYLIST_EXPANDED").get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist expanded = Audio209231_PlaylistManager.getCurrentPlaylist();
        assertTrue(titles(expanded).contains("Silence Two"));

        String name = "Audio209231_playlist.json";
        // A max age of DAY accepts the file just saved, so the load reports FRESH with the same
        // titles.
        host.deliver(load(m, name, DAY));
        host.until(() -> !sent(m, "PLAYLIST_LOADED").isEmpty());
        assertEquals(PlaylistStatus.FRESH, status(m));
        assertEquals(titles(expanded), titles(Audio209231_PlaylistManager.getCurrentPlaylist()));

        File file = app.getFileStreamPath(name);
        JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        JSONObject saved = root.getJSONObject("playlist");
        // The saved timestamp is moved back 25 hours, past the 24-hour DAY, so the next load is
        // refused as STALE.
        saved.put("timestamp", saved.getLong("timestamp") - 25 * 3600000L);
        Files.write(file.toPath(), root.toString().getBytes(UTF_8));
        host.deliver(load(m, name, DAY));
        host.until(() -> !sent(m, "PLAYLIST_NOT_LOADED").isEmpty());
        assertEquals("STALE", sent(m, "PLAYLIST_NOT_LOADED").get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status(m));
    }

    /** Audio209243's manager: empty filename, missing file, EXPAND without save. */
    @Test
    public void emptyNameMissingFileAndExpandWithoutSave() {
        Class<?> m = Audio209243_PlaylistManager.class;
        // An empty filename ends in an ERROR broadcast with ERROR_LOADING, not in NOT_FOUND.
        host.deliver(load(m, "", DAY));
        host.until(() -> !sent(m, "ERROR").isEmpty());
        assertEquals("ERROR_LOADING", sent(m, "ERROR").get(0).getStringExtra(X + "STATUS"));

        // A valid name with no file behind it gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        host.deliver(load(m, "Audio209243_playlist.json", DAY));
        host.until(() -> !sent(m, "PLAYLIST_NOT_LOADED").isEmpty());
        assertEquals("NOT_FOUND", sent(m, "PLAYLIST_NOT_LOADED").get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status(m));

        Audio209243_PlaylistManager.setCurrentPlaylist(empty("Audio209243/p"));
        // Without save, the status stops at EXPANDED and no playlist file is written.
        host.deliver(expand(m, "Audio209243", false));
        host.until(() -> !sent(m, "PLAYLIST_EXPANDED").isEmpty());
        assertEquals(PlaylistStatus.EXPANDED, status(m));
        assertTrue(titles(Audio209243_PlaylistManager.getCurrentPlaylist()).contains("Silence One"));
        assertFalse(app.getFileStreamPath("Audio209243_playlist.json").exists());
    }

    /** Audio209248's manager: nothing to expand, nothing to save, an unreadable file. */
    @Test
    public void errorStatuses() throws IOException {
        Class<?> m = Audio209248_PlaylistManager.class;
        // With no current playlist, EXPAND fails as ERROR_EXPANDING, and the SAVE that follows
        // sends a second ERROR with ERROR_SAVING.
        Audio209248_PlaylistManager.setCurrentPlaylist(null);
        host.deliver(expand(m, "Audio209248", true));
        host.until(() -> sent(m, "ERROR").size() == 1);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status(m));
        host.deliver(job(m, "SAVE").putExtra(X + "FILENAME", "Audio209248_playlist.json"));
        host.until(() -> sent(m, "ERROR").size() == 2);
        assertEquals("ERROR_SAVING", sent(m, "ERROR").get(1).getStringExtra(X + "STATUS"));

        // A cut-off JSON document. Loading it gives PLAYLIST_NOT_LOADED with ERROR_LOADING, unlike
        // an empty name, which gives ERROR.
        Files.write(app.getFileStreamPath("bad.json").toPath(), "{\"playlist\":".getBytes(UTF_8));
        host.deliver(load(m, "bad.json", 0));
        host.until(() -> !sent(m, "PLAYLIST_NOT_LOADED").isEmpty());
        assertEquals("ERROR_LOADING", sent(m, "PLAYLIST_NOT_LOADED").get(0).getStringExtra(X + "STATUS"));
    }

    /**
     * Audio209257's manager: CANCEL while LOAD reads. The file is a pipe, so the read cannot end
     * before the test writes a good playlist into it, after the cancel; nothing is loaded.
     */
    @Test
    public void cancelDuringLoad() throws Exception {
        Class<?> m = Audio209257_PlaylistManager.class;
        File pipe = new File(app.getFilesDir(), "slow.json");
        // mkfifo must exit with 0. Opening the pipe to read blocks until a writer opens it, which
        // holds the load in LOADING.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.deliver(load(m, pipe.getName(), 0));
        // Waiting for LOADING ensures the cancel arrives while the read is in progress.
        host.until(() -> status(m) == PlaylistStatus.LOADING);
        host.deliver(job(m, "CANCEL"));
        // The writer starts only after CANCEL was delivered. The document it writes is a valid,
        // empty playlist, so only the cancel can stop the load.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) {
                out.write("{\"playlist\":{\"id\":\"p\",\"track\":[]}}".getBytes(UTF_8));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // As a daemon thread, a writer that never finishes cannot keep the JVM alive.
        writer.setDaemon(true);
        writer.start();
        host.until(() -> !sent(m, "ERROR").isEmpty());
        assertEquals("CANCELLED_LOADING", sent(m, "ERROR").get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status(m));
        // The read finished, yet no PLAYLIST_LOADED broadcast was sent.
        assertTrue(sent(m, "PLAYLIST_LOADED").isEmpty());
    }

    private Intent job(Class<?> manager, String action) {
        // The manager's simple name without "_PlaylistManager" names the screen. For example,
        // Audio209231_PlaylistManager gives P + "Audio209231.PlaylistManager.action.LOAD", with
        // the manager as the explicit component that deliver needs.
        String screen = manager.getSimpleName().replace("_PlaylistManager", "");
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager);
    }

    private Intent load(Class<?> manager, String filename, long maxAge) {
        // maxAge is in milliseconds; the load's freshness check compares it with the age of the
        // saved timestamp.
        return job(manager, "LOAD").putExtra(X + "FILENAME", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(Class<?> manager, String screen, boolean save) {
        Intent intent = job(manager, "EXPAND").putExtra(X + "FILENAME", screen + "_playlist.json")
                .putExtra(X + "SAVE_AFTER_EXPANDING", save);
        // Each pair joins an extra key to part of a resource name. For example, FILES_RES_ID
        // receives the id of the array Audio209231_track_files for screen Audio209231.
        String[][] arrays = {{"FILES", "files"}, {"TITLES", "titles"},
                {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}};
        for (String[] a : arrays) {
            intent.putExtra(X + a[0] + "_RES_ID", app.getResources()
                    .getIdentifier(screen + "_track_" + a[1], "array", app.getPackageName()));
        }
        return intent;
    }

    /** The empty playlist a screen hands to its manager before EXPAND. */
    private Playlist empty(String id) {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(app);
        b.id = id;
        return b.build();
    }

    private List<Intent> sent(Class<?> manager, String broadcast) {
        // job(manager, "") yields the action prefix ending in "action.". Swapping that for
        // "broadcast." and appending the name gives, for example,
        // ...Audio209231.PlaylistManager.broadcast.PLAYLIST_LOADED.
        String action = job(manager, "").getAction().replace("action.", "broadcast.") + broadcast;
        List<Intent> found = new ArrayList<>();
        // Iterating a copy keeps broadcasts recorded during the loop from disturbing it.
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    private PlaylistStatus status(Class<?> manager) {
        // Audio209231 and Audio209248 expose readStatus, and Audio209243 exposes getStatus. Any
        // other class falls through to Audio209257's getStatus.
        return manager == Audio209231_PlaylistManager.class ? Audio209231_PlaylistManager.readStatus(app)
                : manager == Audio209243_PlaylistManager.class ? Audio209243_PlaylistManager.getStatus(app)
                : manager == Audio209248_PlaylistManager.class ? Audio209248_PlaylistManager.readStatus(app)
                : Audio209257_PlaylistManager.getStatus(app);
    }

    private static List<String> titles(Playlist playlist) {
        return titles(playlist.size(), playlist::getItem);
    }

    private static List<String> titles(int count, IntFunction<AudioItem> item) {
        // Titles for indices 0 to count - 1 are read through the accessor, so an adapter and a
        // playlist compare as plain lists.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            titles.add(item.apply(i).title);
        }
        return titles;
    }
}
