/*
 * Drives two screens end to end through their public callbacks. Each test opens its screen through
 * a fresh Host and takes the AudioService it plays into. It taps a row found by title and waits
 * until the player reports that track. It then opens the track-info dialog through the context
 * menu and reads its text views. row and text turn a missing title or a hidden view into a test
 * failure.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio209231 and Audio209243: each opens with the playlist its manager expanded (the remote list
 * served by the stub server included), plays a tapped row through AudioService, and shows track
 * info through its helper classes: 209231 a live stream's station page, 209243 an asset's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void audio209231PlaysRemoteEntryAndShowsStationInfo() throws Exception {
        Host host = new Host();
        Audio209231 screen = host.open(Audio209231.class);
        // The test takes the player from the host rather than from the screen; the tap is checked
        // only by the service's state.
        AudioService player = host.service(AudioService.class);

        screen.onItemClick(row(screen, "Silence One"));
        // Playback starts asynchronously, so both conditions are polled together; a different
        // track already playing would not satisfy the wait.
        host.until(() -> player.isPlaying() && "Silence One".equals(player.getCurrentItem().title));

        View info = trackInfo(host, screen, "Live Radio");
        // The title view puts the track title, a blank line, then the station name; on Unix that
        // is "Live Radio\n\nStub Station".
        String nl = System.lineSeparator();
        assertEquals("Live Radio" + nl + nl + "Stub Station", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Station is online"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void audio209243PlaysAssetAndShowsItsTags() throws Exception {
        Host host = new Host();
        Audio209243 screen = host.open(Audio209243.class);
        AudioService player = host.service(AudioService.class);

        screen.onItemClick(row(screen, "Still Evening"));
        host.until(() -> player.isPlaying() && "Still Evening".equals(player.getCurrentItem().title));

        // Every asset descriptor reads as one source carrying these tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
        View info = trackInfo(host, screen, "Soft Pause");
        assertEquals("Soft Pause", text(info, R.id.title_text));
        assertEquals("Stub Artist", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short silent MP3", text(info, R.id.description_text));
        // The screen asked its manager to save what it expanded.
        host.until(() -> Audio209243_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
    }

    /** Chooses "Track info" in the row's context menu and waits for dialog 2. */
    private static View trackInfo(Host host, Activity screen, String title) {
        RoboMenuItem item = new RoboMenuItem(row(screen, title));
        // Group 6 is the "Track info" entry.
        item.setGroupId(6);
        // True means the screen handled group 6 and did not hand the item on.
        assertTrue(screen.onContextItemSelected(item));
        // The progress dialog can be the latest dialog first, so the wait requires a showing
        // AlertDialog.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // All the info text views sit under this scroll view, so callers look them up from it.
        return dialog.findViewById(R.id.scrollview);
    }

    private static int row(Activity screen, String title) {
        PlaylistAdapter adapter = (PlaylistAdapter) Host.rows(screen).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (title.equals(adapter.getItem(i).title)) {
                return i;
            }
        }
        // An unknown title fails the test and names the title, instead of reaching the screen as a
        // bad position.
        throw new AssertionError(title + " not listed");
    }

    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // A hidden view fails here rather than handing back text the user does not see.
        assertEquals(View.VISIBLE, text.getVisibility());
        return text.getText().toString();
    }
}
