/*
 * Declares the only player kind the audio screens can select, STREAM.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

/**
 * The kinds of player the audio screens can use. Only the streaming MediaPlayer exists.
 */
public enum PlayerType {
    STREAM
}
