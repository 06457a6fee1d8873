/*
 * Turns player milliseconds into minutes-and-seconds text for the time labels.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import java.util.Locale;

/**
 * Formats player positions and durations for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", for example 75000 gives "1:15". A negative value, such as the
     * player's -1 for unknown, gives "0:00".
     */
    public static String format(int ms) {
        int seconds = (ms > 0) ? ms / 1000 : 0;
        // Seconds are truncated, not rounded: 1999 gives "0:01". Minutes are never folded into
        // hours: 3725000 gives "62:05". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
