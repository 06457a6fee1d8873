/*
 * Reports a failed track-info lookup on an Audio209248 screen by removing dialog 3 and showing a
 * long toast instead of the info dialog.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.widget.Toast;

final class Audio209248TrackInfoErrorRunnable implements Runnable {
    final Audio209248 audio;

    Audio209248TrackInfoErrorRunnable(Audio209248 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast appears.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
