/*
 * Answers the audio screens' player type query with a fixed value; the context argument is never
 * read, so every caller gets STREAM.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.content.Context;

/**
 * Player settings of the audio screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * AudioService plays every track with one MediaPlayer, so the streaming player is the only
     * choice.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
