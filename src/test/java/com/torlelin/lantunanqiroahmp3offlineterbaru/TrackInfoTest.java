/*
 * Exercises track info on Audio209257, Audio209248 and MetadataLoadTask directly. The screen tests
 * pick a row by its AudioItem type, choose group 6 through select, and wait in shown for a showing
 * AlertDialog. close has to run before the next lookup so that dialog 2 is built again with new
 * text. Lookup locations are changed by editing the adapter's AudioItem in place. stationErrors
 * skips the screens and collects the callbacks in order.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The context menu's "Track info" (group 6, item id = row) on both screens: progress dialog 3
 * while the lookup runs, then dialog 2 with the rows that have text.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Audio209257: the live stream's station page gives the station lines; a page that is not a
     * station page gives the title only, and after a rotation the dialog keeps that text and the
     * next lookup of that station starts no task.
     */
    @Test
    public void stationStatus() throws Exception {
        Host host = new Host();
        // Built through a controller rather than host.open, so the test can recreate the activity
        // later.
        ActivityController<Audio209257> controller = Robolectric.buildActivity(Audio209257.class).setup();
        Audio209257 screen = controller.get();
        // Rows arrive asynchronously; row and item need a filled adapter.
        host.until(() -> Host.rows(screen).getAdapter().getItemCount() > 0);
        int live = row(screen, AudioItem.Type.LIVE_STREAM);
        AudioItem item = item(screen, live);

        AlertDialog info = trackInfo(host, screen, live);
        String nl = System.lineSeparator();
        // The station lines come in a fixed order joined by the line separator: status, listeners
        // with unique count, peak, maximum, bitrate.
        assertEquals(item.title + nl + nl + "Stub Station", text(info, R.id.title_text));
        assertEquals(String.join(nl, "Station is online", "Current listeners: 3 (unique: 2)",
                "Peak listeners: 12", "Maximum listeners: 100", "Bitrate: 128 kbps"),
                text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        close(screen, info);

        String bad = "http://localhost:18089/not-a-station/live.mp3";
        // The adapter's AudioItem is edited in place, so the next lookup fetches a page that is
        // not a station page.
        item.location = bad;
        AlertDialog plain = trackInfo(host, screen, live);
        assertEquals(item.title, text(plain, R.id.title_text));
        assertEquals(View.GONE, plain.findViewById(R.id.shoutcast_text).getVisibility());
        // The screen records the location whose page failed as a station page.
        assertEquals(bad, screen.lastBadHtml);
        close(screen, plain);

        // Robolectric keeps managed dialogs apart and does not restore them: after the rotation,
        // dialog 2 is shown the way the framework restores it (create, prepare, show).
        controller.recreate();
        Audio209257 rotated = controller.get();
        host.until(() -> bad.equals(item(rotated, live).location)); // the player's playlist again
        // Shown directly, since the rotation alone shows nothing in Robolectric.
        rotated.showDialog(2);
        AlertDialog restored = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(item.title, text(restored, R.id.title_text));
        assertEquals(View.GONE, restored.findViewById(R.id.shoutcast_text).getVisibility());
        close(rotated, restored);
        select(rotated, live);
        // Null shows that choosing the station whose page already failed starts no lookup task.
        // The dialog still appears, with the title only.
        assertNull(rotated.trackInfoTask);
        assertEquals(item.title, text(shown(host), R.id.title_text));
    }

    /**
     * Audio209248: cancelling dialog 3 stops the lookup; an asset's tags show as artist, album and
     * year; an asset that cannot be opened toasts the error.
     */
    @Test
    public void assetTags() throws Exception {
        Host host = new Host();
        Audio209248 screen = host.open(Audio209248.class);
        int asset = row(screen, AudioItem.Type.ASSET);

        // The lookup is held back (its executor runs nothing), so the cancel surely comes first.
        ShadowPausedAsyncTask.overrideExecutor(lookup -> { });
        select(screen, asset);
        Dialog busy = ShadowDialog.getLatestDialog();
        assertTrue(busy instanceof ProgressDialog && busy.isShowing());
        // The reference is taken now because the screen clears its field on cancel.
        MetadataTaskBase task = screen.metadataTask;
        busy.cancel();
        // Idling runs the cancel handling posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(screen.metadataTask);
        // Resetting the executor lets the next lookup in this test run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);

        // Every opened asset reads as the one data source the tags are set for.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Stub Artist");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Stub Album");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2024");
        AlertDialog info = trackInfo(host, screen, asset);
        assertEquals(item(screen, asset).title, text(info, R.id.title_text));
        assertEquals("Stub Artist", text(info, R.id.artist_text));
        assertEquals("Stub Album", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        // The dialog is removed so the failing lookup cannot leave the old dialog on screen.
        close(screen, info);
        AudioItem item = item(screen, asset);
        String location = item.location;
        // No asset of this name is opened successfully, so the lookup fails and shows the error
        // toast instead of dialog 2.
        item.location = "missing.ogg";
        select(screen, asset);
        String error = screen.getString(R.string.unable_to_get_track_info);
        host.until(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        item.location = location; // the manager may hand this playlist on
    }

    /**
     * The station lookup's other failures: a status line with a word for a number is -3, a
     * missing page its HTTP code; each reports the stream location and ends in an empty result.
     */
    @Test
    public void stationErrors() throws Exception {
        Host host = new Host();
        List<String> calls = new ArrayList<>();
        MetadataLoadTask.ResultCallback callback = new MetadataLoadTask.ResultCallback() {
            @Override
            public void onResult(LoadResult result) {
                // The test counts on the empty result being the very instance LoadResult.empty()
                // returns; any other result is logged by its server name.
                calls.add(result == LoadResult.empty() ? "empty" : result.getServerName());
            }

            @Override
            public void onError(String location, int code) {
                calls.add(code + " " + location);
            }
        };
        String broken = "http://localhost:18089/bad-status/live.mp3";
        String missing = "http://localhost:18089/no-station/live.mp3";
        // AsyncTask.execute runs tasks one at a time in submission order, so all of broken's calls
        // come before missing's in the expected list.
        new MetadataLoadTask(callback).execute(broken);
        new MetadataLoadTask(callback).execute(missing);
        // Four entries means each task called back twice, an error and then the empty result.
        host.until(() -> calls.size() == 4);
        assertEquals(Arrays.asList("-3 " + broken, "empty", "404 " + missing, "empty"), calls);
    }

    private static AlertDialog trackInfo(Host host, Activity screen, int position) {
        select(screen, position);
        return shown(host);
    }

    private static AlertDialog shown(Host host) {
        // Waits past the progress dialog, which is a Dialog but not an AlertDialog.
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** OK; Robolectric prepares a dialog only when it creates it, the device at each showDialog. */
    private static void close(Activity screen, AlertDialog dialog) {
        // The OK click dismisses the dialog; removing it makes the next showDialog(2) create and
        // prepare a new one with the next lookup's text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
    }

    private static void select(Activity screen, int position) {
        RoboMenuItem menuItem = new RoboMenuItem(position);
        // Group 6 is "Track info"; the item id is the adapter position.
        menuItem.setGroupId(6);
        screen.onContextItemSelected(menuItem);
    }

    private static int row(Activity screen, AudioItem.Type type) {
        int position = 0;
        // Scans from row 0 and returns the first row of the type.
        while (item(screen, position).type != type) {
            position++;
        }
        return position;
    }

    private static AudioItem item(Activity screen, int position) {
        return ((PlaylistAdapter) Host.rows(screen).getAdapter()).getItem(position);
    }

    private static String text(Dialog dialog, int id) {
        // This reads the text without a visibility check; callers check visibility separately
        // where it matters.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
