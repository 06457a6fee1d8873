/*
 * Names the states a playlist manager passes through while loading, expanding and saving a
 * playlist, each step with its own error and cancelled state.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

/**
 * Status of a playlist manager. The managers store the constant name in their preferences and
 * send it with their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
