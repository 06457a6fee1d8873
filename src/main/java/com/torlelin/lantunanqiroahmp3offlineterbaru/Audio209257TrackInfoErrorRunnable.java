/*
 * Tells the user that a track-info lookup on an Audio209257 screen failed, by closing dialog 3 and
 * showing a long toast.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.widget.Toast;

final class Audio209257TrackInfoErrorRunnable implements Runnable {

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio209257 audio;

	Audio209257TrackInfoErrorRunnable(final Audio209257 audio) {
		this.audio = audio;
	}
}
