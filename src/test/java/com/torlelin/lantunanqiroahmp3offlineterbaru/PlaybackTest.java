/*
 * Drives two screens end to end against the one AudioService that Host shares, and checks the
 * Playlist rules directly without a screen. Each step clicks a view, a menu item or a context menu
 * item, waits with host.until for the service to reach a state, then asserts what the screen
 * shows. advance() moves the main looper's clock, so 3000 ms tracks end and screen timers fire
 * without real waiting. Helpers reach rows by scrolling and idling, pick context items by group
 * id, and read shared text from the next started activity.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.torlelin.lantunanqiroahmp3offlineterbaru.AudioService.PlaybackState;
import com.torlelin.lantunanqiroahmp3offlineterbaru.Playlist.AdvanceReason;
import com.torlelin.lantunanqiroahmp3offlineterbaru.Playlist.PlayOrder;
import com.torlelin.lantunanqiroahmp3offlineterbaru.Playlist.RepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Playback as the screens drive it: a tapped row plays in AudioService (Robolectric's shadow
 * MediaPlayer plays every source as a 3 s track), the controls, menu and context menu reach the
 * service, and its broadcasts bring the title, times and buttons to the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Both fields are set at the start of each test. The helpers read them, so they must be
     * assigned before any helper is called.
     */
    private Host host;
    private AudioService service;

    /**
     * One long scenario on Audio209248. Each step starts from the track, position and modes the
     * previous step left, so the steps cannot be reordered freely.
     */
    @Test
    public void audio209248PlaysControlsRepeatsShufflesAndShares() throws Exception {
        host = new Host();
        service = host.service(AudioService.class);
        Audio209248 screen = host.open(Audio209248.class);
        PlaylistAdapter rows = (PlaylistAdapter) Host.rows(screen).getAdapter();

        row(screen, 0).performClick();
        host.until(() -> service.getState() == PlaybackState.Playing);
        assertEquals(rows.getItem(0).title, text(screen, R.id.track_title));
        // The shadow player reports 3000 ms for every source, which shows as 0:03.
        assertEquals("0:03", text(screen, R.id.time_total));
        assertPlaying(screen, true);
        advance(1500);
        // After 1500 ms the label reads 0:01, not 0:02, so the time is shown in whole seconds with
        // the fraction dropped.
        assertEquals("0:01", text(screen, R.id.time_current));

        // Pause blinks the current time; play resumes the same track.
        screen.findViewById(R.id.pause).performClick();
        host.until(() -> service.getState() == PlaybackState.Paused);
        assertPlaying(screen, false);
        advance(500);
        // 500 ms into the pause, the label is in its hidden phase.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.play).performClick();
        host.until(() -> service.getState() == PlaybackState.Playing);
        // A position of at least 1500 ms shows that play resumed the paused track instead of
        // starting it over.
        assertTrue(service.getPosition() >= 1500);

        screen.findViewById(R.id.next).performClick();
        // Next moves from row 0 to row 1 and prev moves back. playingItem waits until the service
        // is both playing and on that row.
        playingItem(rows.getItem(1));
        screen.findViewById(R.id.prev).performClick();
        playingItem(rows.getItem(0));

        // Repeat one track replays it at its end; repeat all wraps from the last to the first.
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The indicator's filter is saved while repeat is off, for comparison once a mode is
        // switched on.
        Object dimmed = repeat.getColorFilter();
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
        // When repeat is active, the indicator takes the same tint as the play button.
        assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(), repeat.getColorFilter());
        assertNotEquals(dimmed, repeat.getColorFilter());
        // 3100 ms passes the 3000 ms end of the track. With ONE_TRACK the same row 0 plays again
        // instead of moving on.
        advance(3100);
        playingItem(rows.getItem(0));
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The mode is stored under REPEAT_MODE by its enum name, in the preferences file that
        // prefs() opens.
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        int last = rows.getItemCount() - 1;
        // The context item in group 15 starts the chosen row, here the last one.
        onContext(screen, last, 15);
        playingItem(rows.getItem(last));
        // Under ALL_TRACKS, the end of the last track wraps playback to row 0.
        advance(3100);
        playingItem(rows.getItem(0));

        // Shuffle: the service's playlist follows the screen's order and next visits every track.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
        // Next is clicked once per track and each current location is recorded. Each click waits
        // for a different item before the next, so no click is lost.
        Set<String> visited = new HashSet<>();
        for (int i = 0; i <= last; i++) {
            AudioItem before = service.getCurrentItem();
            visited.add(before.location);
            screen.findViewById(R.id.next).performClick();
            host.until(() -> service.isPlaying() && service.getCurrentItem() != before);
        }
        // Exactly last + 1 distinct locations means the cycle visited every track with none
        // repeated.
        assertEquals(last + 1, visited.size());
        // After last + 1 nexts under ALL_TRACKS the order has wrapped to its start. That start
        // matches the screen's first row, so the screen lists the shuffled order.
        assertTrue(AudioItem.isSame(rows.getItem(0), service.getCurrentItem()));

        shadowOf(screen).clickMenuItem(R.id.share);
        // The share text is "Listening to " plus the current title. Context group 4 on row 1
        // shares that row's title instead.
        assertEquals("Listening to " + rows.getItem(0).title, shared(screen));
        onContext(screen, 1, 4);
        assertEquals("Listening to " + rows.getItem(1).title, shared(screen));

        // The current row pauses, starts again from the beginning and stops from its context menu.
        onContext(screen, 0, 16);
        host.until(() -> service.getState() == PlaybackState.Paused);
        // Group 18 moves the current track back to position 0 without a state change, so the
        // position is read right after the menu's idle.
        onContext(screen, 0, 18);
        assertEquals(0, service.getPosition());
        onContext(screen, 0, 17);
        host.until(() -> service.getState() == PlaybackState.Stopped);
        assertEquals("", text(screen, R.id.track_title));
        // After a stop, the title is empty and the time resets to 0:00.
        assertEquals("0:00", text(screen, R.id.time_current));
        assertPlaying(screen, false);
    }

    /**
     * On Audio209257, row 3 is a stream. Its share text also carries its location, and an
     * unplayable source is reported in the title area.
     */
    @Test
    public void audio209257PlaysStreamsStopsAndReportsErrors() throws Exception {
        host = new Host();
        service = host.service(AudioService.class);
        Audio209257 screen = host.open(Audio209257.class);
        PlaylistAdapter rows = (PlaylistAdapter) Host.rows(screen).getAdapter();

        row(screen, 1).performClick();
        playingItem(rows.getItem(1));
        assertEquals(rows.getItem(1).title, text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertPlaying(screen, true);

        screen.findViewById(R.id.pause).performClick();
        host.until(() -> service.getState() == PlaybackState.Paused);
        assertPlaying(screen, false);
        advance(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.next).performClick();
        // Next from row 1 plays row 2.
        playingItem(rows.getItem(2));
        AudioItem live = rows.getItem(3);
        row(screen, 3).performClick();
        playingItem(live);
        assertTrue(service.isStreaming());
        shadowOf(screen).clickMenuItem(R.id.share);
        // For a stream, the shared text adds a space and the item's location after the title.
        assertEquals("Listening to " + live.title + " " + live.location, shared(screen));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.until(() -> service.getState() == PlaybackState.Stopped);
        assertEquals("", text(screen, R.id.track_title));
        assertPlaying(screen, false);

        // A source the player cannot open is reported on the screen.
        ShadowMediaPlayer.addException(DataSource.toDataSource(live.location), new IOException());
        row(screen, 3).performClick();
        // The stop left the title empty, so a non-empty title marks the moment the error reaches
        // the screen; the service remains Stopped.
        host.until(() -> text(screen, R.id.track_title).length() > 0);
        assertEquals("Unable to play " + live.location, text(screen, R.id.track_title));
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    /**
     * Playlist movement is checked without any service, on a list built from the Audio209257
     * resource arrays.
     */
    @Test
    public void playlistMovesByRepeatModeAndPlayOrder() {
        Playlist list = build(PlayOrder.SEQUENTIAL);
        // A new sequential list starts at index 0, and previous there fails while repeat is off.
        assertFalse(list.movePrevious());
        for (int i = 1; i < list.size(); i++) {
            assertTrue(list.moveNext(AdvanceReason.MANUAL));
            assertEquals(i, list.getCurrentIndex());
        }
        // At the last index, a manual next fails without repeat.
        assertFalse(list.moveNext(AdvanceReason.MANUAL));
        list.repeatMode = RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, an advance for COMPLETED succeeds but stays on the last index, while a
        // MANUAL next still fails.
        assertTrue(list.moveNext(AdvanceReason.COMPLETED));
        assertEquals(list.size() - 1, list.getCurrentIndex());
        assertFalse(list.moveNext(AdvanceReason.MANUAL));
        list.repeatMode = RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, completing the last track wraps to 0, and previous from 0 wraps to
        // size - 1.
        assertTrue(list.moveNext(AdvanceReason.COMPLETED));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(list.movePrevious());
        assertEquals(list.size() - 1, list.getCurrentIndex());

        // Shuffle starts at the current track and reaches each other one once before the end.
        Playlist shuffled = build(PlayOrder.SHUFFLE);
        Set<Integer> seen = new HashSet<>();
        // The do-while records the starting index before the first move. seen.add fails the test
        // if any index comes up twice.
        do {
            assertTrue(seen.add(shuffled.getCurrentIndex()));
        } while (shuffled.moveNext(AdvanceReason.MANUAL));
        assertEquals(shuffled.size(), seen.size());
        shuffled.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(shuffled.moveNext(AdvanceReason.MANUAL));
        // Once the shuffle order is used up, ALL_TRACKS takes the next manual move back to index
        // 0.
        assertEquals(0, shuffled.getCurrentIndex());

        // isSamePlaylist holds across play orders. isEquivalent holds for two sequential builds
        // and, against the shuffled list, gives the same answer as hasSameOrder.
        assertTrue(list.isSamePlaylist(shuffled));
        assertTrue(list.isEquivalent(build(PlayOrder.SEQUENTIAL)));
        assertEquals(shuffled.hasSameOrder(list), list.isEquivalent(shuffled));
        // getItem(2) on a shuffled build returns the item at resource position 2, which the
        // sequential list finds at index 2.
        assertEquals(2, list.indexOfItem(build(PlayOrder.SHUFFLE).getItem(2)));
    }

    private static Playlist build(PlayOrder order) {
        // The four arrays are parallel track files, titles, descriptions and types, and the id is
        // fixed as "rules".
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        b.id = "rules";
        b.playOrder = order;
        return b.fromResources(RuntimeEnvironment.getApplication(), R.array.Audio209257_track_files,
                R.array.Audio209257_track_titles, R.array.Audio209257_track_descriptions,
                R.array.Audio209257_track_types).build();
    }

    private void playingItem(AudioItem item) {
        // Items are matched with AudioItem.isSame rather than by reference.
        host.until(() -> service.isPlaying() && AudioItem.isSame(item, service.getCurrentItem()));
    }

    private void onContext(Activity screen, int position, int group) {
        // The context menu is built from the row's own view. The last item whose group id matches
        // is chosen, and the screen handles it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        screen.onContextItemSelected(chosen);
        // With a condition that is already true, until skips its loop and only idles the main
        // looper once. Queued start intents are left for a later wait.
        host.until(() -> true);
    }

    private static View row(Activity screen, int position) {
        // Scrolling and then idling lays out the target row. findViewHolderForAdapterPosition
        // gives no holder for rows that are not laid out.
        Host.rows(screen).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return Host.rows(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void assertPlaying(Activity screen, boolean playing) {
        // While playing, play is GONE and pause VISIBLE; when not playing, the two swap.
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    private static void advance(long ms) {
        // The looper clock moves by ms, and tasks that fall due in that span run, including track
        // completion and screen timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String shared(Activity screen) {
        // Each call consumes the next started activity, so successive shares are read in order;
        // each must be ACTION_SEND.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static android.content.SharedPreferences prefs() {
        // The shared preferences file where the screens store repeat and play-order modes.
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioActivity", Context.MODE_PRIVATE);
    }
}
