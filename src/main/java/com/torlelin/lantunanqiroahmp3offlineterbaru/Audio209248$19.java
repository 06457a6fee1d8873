package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.widget.Toast;

final class Audio209248$19 implements Runnable {
    final Audio209248 this$0;

    Audio209248$19(Audio209248 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        // The 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast appears.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
