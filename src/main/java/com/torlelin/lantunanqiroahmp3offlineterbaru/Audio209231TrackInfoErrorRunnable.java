/*
 * Closes dialog 3 on the Audio209231 object and shows a long toast saying the track info could not
 * be fetched.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.widget.Toast;

final class Audio209231TrackInfoErrorRunnable implements Runnable {
	final Audio209231 audio;
	
	
	Audio209231TrackInfoErrorRunnable(Audio209231 audio) {
		this.audio = audio;
	}
		
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
