/*
 * Checks the three default-sound entries of a row's context menu through their visible results.
 * setUp gives each test a fresh Host with storage mounted. choose feeds a menu item to the screen,
 * and sent counts the broadcasts recorded so far so a test can wait for a new one. assertSoundIs
 * then reads the new default back through the content resolver. Permissions and app-op modes have
 * to be set before the entry is chosen, because the screen checks them at the moment of the
 * choice.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

/**
 * The ringtone, notification and alarm entries of a row's context menu: through the
 * write-settings grant and the storage permission to SetRingtoneService, which makes the track
 * the default sound of its kind and broadcasts RINGTONE_SET (ERROR when it cannot copy it).
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Rebuilt before every test; its app is the application whose shadow grants permissions,
     * records broadcasts and lists started services.
     */
    private Host host;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        // Mounted is the baseline. A test that removes storage has to mount it again before any
        // later step that needs the service to run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void eachEntryMakesItsRowTheDefaultSound() throws IOException {
        // The storage grant comes before the screen opens, so none of the choices below stops to
        // ask for it.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio209257 screen = host.open(Audio209257.class);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        // Groups 1 to 3 are ringtone, notification and alarm, matched through types[group - 1].
        // Each group also takes a different row: for example, group 2 makes row 1 the notification
        // sound.
        for (int group = 1; group <= 3; group++) {
            // The count is taken fresh on each pass because recorded broadcasts pile up. Waiting
            // for a count above before, rather than above 0, makes passes 2 and 3 wait for their
            // own broadcast.
            long before = sent(SetRingtoneService.BROADCAST_RINGTONE_SET);
            choose(screen, group, group - 1);
            host.until(() -> sent(SetRingtoneService.BROADCAST_RINGTONE_SET) > before);
            assertSoundIs(types[group - 1], screen, group - 1);
        }
    }

    @Test
    public void refusedRowsToastOrReportError() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio209248 screen = host.open(Audio209248.class);
        // Group 3 is the alarm, so the toast is formatted with the alarm_sound string.
        choose(screen, 3, 2); // the live stream
        assertEquals(screen.getString(R.string.unable_to_set_live_stream,
                screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        // With no phone radio, the ringtone entry is refused with the wifi message, whatever row
        // is chosen.
        shadowOf(screen.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(screen, 1, 0);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());
        // The storage check names the kind of sound: here group 2, the notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(screen, 2, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage,
                screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // All three refusals happen before SetRingtoneService would be started, so no start of it
        // is recorded.
        assertFalse(shadowOf(host.app).getAllStartedServices().stream().anyMatch(
                i -> i.getComponent().getClassName().equals(SetRingtoneService.class.getName())));
        // A remote track is neither an asset nor a file: the service reports ERROR.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted again so the choice reaches the service, which can only report ERROR
        // for the remote row 3. Nothing set a notification sound earlier in this test, so its
        // default stays null.
        choose(screen, 2, 3);
        host.until(() -> sent(SetRingtoneService.BROADCAST_ERROR) > 0);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app,
                RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void writeSettingsDialogThenStoragePermission() throws IOException {
        Audio209248 screen = host.open(Audio209248.class);
        ShadowActivity shadow = shadowOf(screen);
        // MODE_ERRORED denies the write-settings op, so the choice shows the request dialog
        // instead of going on.
        allowWriteSettings(false);
        choose(screen, 2, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work posted by the click before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is pending any more: a later return from the settings screen goes no further.
        allowWriteSettings(true);
        // 50 is the code the settings screen is started with (asserted below). A result with that
        // code after a cancel must not lead to a permission request.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        assertNull(shadow.getLastRequestedPermission());

        allowWriteSettings(false);
        choose(screen, 2, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the system write-settings screen for a result.
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        allowWriteSettings(true);
        // The op is allowed before the result arrives, so the pending notification choice goes on
        // to request the storage permission, with code 2.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadow.getLastRequestedPermission();
        assertEquals(2, storage.requestCode);
        // The real grant matches the granted result passed next, so the screen sees the permission
        // held whether it reads the result or asks the package manager.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.until(() -> sent(SetRingtoneService.BROADCAST_RINGTONE_SET) > 0);
        // Row 1 is the row chosen at the second choose call above.
        assertSoundIs(RingtoneManager.TYPE_NOTIFICATION, screen, 1);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this process's uid and the app's package. Tests pass
     * false to make the screen ask for the grant.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Picks a context entry the way the menu hands it on: group = action, item id = row. */
    private static void choose(Activity screen, int group, int row) {
        // The item id carries the row; the screen reads it back as the adapter position.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /**
     * Counts every matching broadcast since the test began. The recorded list only grows, so
     * callers compare against a count taken earlier.
     */
    private long sent(String action) {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).count();
    }

    /** The default sound of the type holds the bytes of the row's asset. */
    private void assertSoundIs(int type, Activity screen, int row) throws IOException {
        // Null means nothing has been set for this type.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        // The row's location is relative to the assets/audio folder.
        AudioItem track = ((PlaylistAdapter) Host.rows(screen).getAdapter()).getItem(row);
        try (InputStream set = host.app.getContentResolver().openInputStream(uri);
                InputStream asset = host.app.getAssets().open("audio/" + track.location)) {
            // Exact byte equality shows the default sound is a full copy of the row's asset, not
            // some other file.
            assertArrayEquals(asset.readAllBytes(), set.readAllBytes());
        }
    }
}
