/*
 * Downloads one file per request on the IntentService worker thread and reports each stage with a
 * broadcast limited to this app's package. A request first resets the cancel flag, records its URI
 * and broadcasts DOWNLOADING. It then opens the connection, checks the MIME type and copies the
 * body into a part file. Finally it renames or deletes that file and broadcasts the outcome. The
 * main thread and the worker share only currentUri and cancelled, which is how a CANCEL for the
 * running URI stops the copy loop.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI to the file EXTRA_TO_PATH, one request at a time on the IntentService
 * worker thread, and reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR to AudioCacheService.
 * CANCEL is acted on in onStartCommand, so it reaches the transfer that is running.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.torlelin.lantunanqiroahmp3offlineterbaru.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.torlelin.lantunanqiroahmp3offlineterbaru.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.torlelin.lantunanqiroahmp3offlineterbaru.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.torlelin.lantunanqiroahmp3offlineterbaru.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.torlelin.lantunanqiroahmp3offlineterbaru.FileDownloader.broadcast.ERROR";

    /**
     * The URI of the running transfer and its cancel flag. onStartCommand writes the flag on the
     * main thread, and the copy loop reads it after each block.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            // A cancel matches only the transfer running now; a cancel for a request still waiting
            // in the queue changes nothing here, and that request later runs in full.
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelled = true;
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
        File dest = new File(toPath);
        // The transfer goes to a part file that becomes dest only when complete, so a file at
        // dest is always a whole download (AudioService plays it in place of the URL).
        File part = new File(toPath + ".part");

        // Reset before each transfer so that a cancel meant for an earlier request cannot stop
        // this one.
        cancelled = false;
        currentUri = fromUri;
        broadcast(BROADCAST_DOWNLOADING, fromUri, toPath, autoPlay, null);
        String error = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            // The MIME type is compared without parameters such as "; charset=utf-8".
            String contentType = connection.getContentType();
            // A Content-Type of "Audio/MPEG; charset=binary" gives "audio/mpeg" here, which is
            // then looked up in the unacceptable list.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.US);
            // A null list means no type is refused; a refused type skips reading the body and ends
            // in ERROR.
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                error = "Unacceptable content type " + contentType + " at " + fromUri;
            } else {
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // cancelled is checked before each read, so a cancel stops the copy after at
                    // most one more 8192-byte block is written; the partial part file is deleted
                    // below.
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            error = e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared in finally so that a cancel arriving after this point matches no transfer.
            currentUri = null;
        }

        // A cancelled or failed transfer leaves no part file behind.
        if (!cancelled && error == null && !part.renameTo(dest)) {
            error = "Unable to move " + part + " to " + dest;
        }
        // Cancel takes precedence over an error, so a transfer that was cancelled and then threw
        // still reports CANCELLED.
        if (cancelled) {
            part.delete();
            broadcast(BROADCAST_CANCELLED, fromUri, toPath, autoPlay, null);
        } else if (error != null) {
            part.delete();
            broadcast(BROADCAST_ERROR, fromUri, toPath, autoPlay, error);
        } else {
            broadcast(BROADCAST_DOWNLOADED, fromUri, toPath, autoPlay, null);
        }
    }

    /**
     * Every broadcast carries the request's URI, path and autoplay flag, so the receiver can tell
     * which request it answers; the error message is added only on the ERROR path.
     */
    private void broadcast(String action, String fromUri, String toPath, boolean autoPlay, String errorMessage) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay);
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        sendBroadcast(intent);
    }
}
