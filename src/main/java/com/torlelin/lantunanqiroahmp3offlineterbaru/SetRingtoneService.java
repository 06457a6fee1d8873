/*
 * onHandleIntent reads the item, the optional asset folder and the ringtone type, and
 * copyToSharedStorage turns them into a new MediaStore row. Only a non-null uri from that copy is
 * passed to RingtoneManager as the default for the type. Every request ends in exactly one
 * broadcast. A null uri, an IOException or a RuntimeException anywhere in the chain all end in
 * ERROR, and the exception is only printed.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An {@link IntentService} that makes a track the ringtone, notification sound or alarm sound.
 * On its worker thread it registers a copy of the track (an asset under AUDIO_FOLDER, or a file)
 * in MediaStore, in the shared Ringtones, Notifications or Alarms folder, writes the track into
 * it, sets it with RingtoneManager and broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes copyToSharedStorage throw a NullPointerException, which the catch
        // below turns into an ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without EXTRA_RINGTONE_TYPE the track becomes the ringtone. Any type other than
        // notification or alarm also lands in the Ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starting at ERROR means that both a null uri and a thrown step report failure, and only
        // the full success path changes it.
        String result = BROADCAST_ERROR;
        try {
            Uri uri = copyToSharedStorage(item, folder, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException ex) {
            // MediaStore and the settings answer a refused step with a RuntimeException.
            ex.printStackTrace();
        }

        // The broadcast carries no extras, so receivers learn only success or failure. setPackage
        // limits delivery to this app's own receivers.
        Intent bcastIntent = new Intent(result);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.setPackage(getPackageName());
        sendBroadcast(bcastIntent);
    }

    /**
     * Opens the track, registers a copy in MediaStore and writes the track into it. An asset is
     * looked up under the folder when one is set, like the screens do: folder "audio" and
     * location "a.mp3" give "audio/a.mp3".
     *
     * @return the MediaStore uri of the copy, or null when MediaStore refuses it
     */
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            String filename = item.location;
            if ((folder != null) && (!"".equals(folder))) {
                filename = folder + "/" + filename;
            }
            in = getAssets().open(filename);
        } else {
            in = new FileInputStream(item.location);
        }
        // The try begins only after the stream has opened, so the finally below closes every
        // opened stream, even when insert or the copy throws.
        try {
            // TYPE_NOTIFICATION maps to Notifications and TYPE_ALARM to Alarms; every other value,
            // TYPE_RINGTONE included, maps to Ringtones.
            String directory = Environment.DIRECTORY_RINGTONES;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
            }
            // The name is the location's last path segment for assets and files alike: location
            // "sub/a.mp3" gives "a.mp3", and the asset folder is never part of it.
            String name = new File(item.location).getName();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // For the three known types exactly one flag is true. For any other type all three are
            // false, yet the file still goes to Ringtones.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From Android 10 on, MediaStore places the file in the shared folder itself; before,
            // the row names the file's path there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs also returns false when the folder already exists, so its result is not
                // relied on.
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            // A null uri means MediaStore refused the row. Nothing is written, and onHandleIntent
            // reports ERROR.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    // The track is copied in 8192-byte chunks until read returns -1, so a track of
                    // any size passes through without being held whole in memory.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The output is closed in its own finally, so the copy is complete before the
                    // uri goes back to be set as the default.
                    out.close();
                }
            }
            return uri;
        } finally {
            in.close();
        }
    }
}
