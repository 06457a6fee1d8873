/*
 * Plain holder for a track's four text tags, passed as one object to
 * TrackInfoCallback.onTrackInfo.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

/**
 * Tags of one track as read by AssetMetadataTask or RemoteMetadataTask. A tag the track lacks is
 * null.
 */
final class TrackInfo {
    String title;

    String artist;

    String album;

    String year;
}
