/*
 * Ties one playlist screen to its own resources and helper classes. The constructor hands
 * PlaylistScreen the screen id, the playlist manager class, the title, the row layout and the four
 * track string arrays. The overrides keep the current playlist in the manager's static state and
 * build a new callback or runnable for each track-info request. lastBadHtml is written by the
 * metadata callback and read back through getFailedStation.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

/**
 * Playlist screen of Audio209231. Its playlist comes from Audio209231_PlaylistManager (the saved
 * copy, or one expanded from the R.array.Audio209231_track_* arrays), a tap plays the row through
 * AudioService, and track info runs through the Audio209231* helper classes.
 */
public class Audio209231 extends PlaylistScreen {

    /**
     * A live-stream location whose station page could not be read (set by
     * Audio209231MetadataCallback). Its next lookup skips the network.
     */
    volatile String lastBadHtml;

    public Audio209231() {
        super("Audio209231", Audio209231_PlaylistManager.class, R.string.Audio209231_activity_title,
                R.layout.audio_list_row_audio209231, R.array.Audio209231_track_files,
                R.array.Audio209231_track_titles, R.array.Audio209231_track_descriptions,
                R.array.Audio209231_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Held statically on the manager rather than in this activity, so it outlives a recreated
        // Audio209231 instance.
        return Audio209231_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio209231_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    String getFailedStation() {
        // Volatile, so a write from another thread is seen here without locking.
        return lastBadHtml;
    }

    @Override
    MetadataLoadTask.ResultCallback newMetadataCallback(AudioItem trackItem) {
        // A new callback per request, each holding its own track item, so the result reaches the
        // screen together with the row that asked for it.
        return new Audio209231MetadataCallback(this, trackItem);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem trackItem) {
        return new Audio209231TrackInfoCallback(this, trackItem);
    }

    @Override
    Runnable newShowTrackInfoRunnable(AudioItem trackItem) {
        return new Audio209231ShowTrackInfoRunnable(this, trackItem);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio209231TrackInfoErrorRunnable(this);
    }
}
