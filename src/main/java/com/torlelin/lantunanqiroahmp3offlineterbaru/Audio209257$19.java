package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.widget.Toast;

final class Audio209257$19 implements Runnable {

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is closed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio209257 audio;

	Audio209257$19(final Audio209257 audio) {
		this.audio = audio;
	}
}
