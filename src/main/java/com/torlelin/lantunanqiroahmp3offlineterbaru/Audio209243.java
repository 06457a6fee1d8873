/*
 * Binds one playlist screen to the Audio209243 resources and helpers. PlaylistScreen receives the
 * screen id, the manager class, the title, the row layout and the four track arrays from the
 * constructor. The overrides read and replace the playlist through the manager's static methods
 * and create a fresh callback or runnable per track-info request. The metadata callback sets
 * lastBadHtml, and getFailedStation reports it.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

/**
 * Playlist screen of Audio209243. Its playlist comes from Audio209243_PlaylistManager (the saved
 * copy, or one expanded from the R.array.Audio209243_track_* arrays), a tap plays the row through
 * AudioService, and track info runs through the Audio209243* helper classes.
 */
public class Audio209243 extends PlaylistScreen {

    /**
     * A live-stream location whose station page could not be read (set by
     * Audio209243MetadataCallback). Its next lookup skips the network.
     */
    volatile String lastBadHtml;

    public Audio209243() {
        super("Audio209243", Audio209243_PlaylistManager.class, R.string.Audio209243_activity_title,
                R.layout.audio_list_row_audio209243, R.array.Audio209243_track_files,
                R.array.Audio209243_track_titles, R.array.Audio209243_track_descriptions,
                R.array.Audio209243_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Static state on the manager, so the playlist is not lost when this activity is
        // recreated.
        return Audio209243_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio209243_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getFailedStation() {
        // Volatile, so a value written on another thread is visible here without a lock.
        return lastBadHtml;
    }

    @Override
    MetadataLoadTask.ResultCallback newMetadataCallback(AudioItem trackItem) {
        // Built anew per request with the row's item, so results from different rows stay apart.
        return new Audio209243MetadataCallback(this, trackItem);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem trackItem) {
        return new Audio209243TrackInfoCallback(this, trackItem);
    }

    @Override
    Runnable newShowTrackInfoRunnable(AudioItem trackItem) {
        return new Audio209243ShowTrackInfoRunnable(this, trackItem);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio209243TrackInfoErrorRunnable(this);
    }
}
