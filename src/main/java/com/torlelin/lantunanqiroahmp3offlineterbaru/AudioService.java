/*
 * Owns the one MediaPlayer and all playback state; screens only bind to it or send it action
 * intents. A play request goes through play and playTrack, which drops the old player, builds a
 * new one and prepares it asynchronously. onPrepared starts playback, onCompletion asks the
 * playlist for the next track, and onError or a failed data source ends in fail(). setState is the
 * only place that changes the state, mirrors it into the playlist and broadcasts it, so every
 * transition must go through it.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist handed to it with one MediaPlayer. Screens bind it (ACTION_START) to hand
 * over the playlist and read the player, and start it with the play, pause, stop, previous and
 * next actions. Assets are opened under the playlist folder; files, URLs and live streams are
 * given to the player by location and prepared asynchronously. A finished track moves to the next
 * one in the playlist's order and repeat mode. Every change is broadcast to the app's screens.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String ACTION_START = "com.torlelin.lantunanqiroahmp3offlineterbaru.audio.action.START";
    public static final String ACTION_PLAY = "com.torlelin.lantunanqiroahmp3offlineterbaru.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.torlelin.lantunanqiroahmp3offlineterbaru.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.torlelin.lantunanqiroahmp3offlineterbaru.audio.action.STOP";
    public static final String ACTION_PREVIOUS = "com.torlelin.lantunanqiroahmp3offlineterbaru.audio.action.PREVIOUS";
    public static final String ACTION_NEXT = "com.torlelin.lantunanqiroahmp3offlineterbaru.audio.action.NEXT";

    public static final String BROADCAST_STATE_CHANGED = "com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.ERROR_MESSAGE";

    private static final long POSITION_INTERVAL_MS = 1000;

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The track played when a play request names no valid index, and by setPlaylist when auto
     * start is on.
     */
    public int startIndex;

    private Playlist playlist;
    private boolean autoStart;
    private MediaPlayer player;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private final Handler handler = new Handler(); // Handler for the main thread

    /**
     * Reposts itself only while Playing, and setState cancels it on every change, so at most one
     * update is ever queued.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
                sendBroadcast(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder holding this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Without a playlist there is nothing to play.
            if (playlist != null) {
                // -1 when the intent names no track; play() then takes the current track or
                // startIndex instead.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause request while preparing, paused or stopped is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // The service ends once no screen is bound any more.
            stopPlayback();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When movePrevious returns false, nothing changes and the current track keeps
            // playing.
            if (playlist != null && playlist.movePrevious()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When moveNext returns false, the current track keeps playing.
            if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it, so playback never resumes on
        // its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Frees the player and cancels the queued position update before the service goes away.
        stopPlayback();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The track being played goes on playing. A playlist that is replaced by another one no
     * longer shows a playing track.
     */
    public void setPlaylist(Playlist playlist) {
        // Only a different playlist object is reset; handing over the same one again keeps its
        // state.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
        if (autoStart && playlist != null) {
            // startIndex is read at this moment, so it has to be set before setPlaylist is called.
            play(startIndex);
        }
    }

    /**
     * When on, setPlaylist starts playing the playlist at startIndex.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void seekTo(int ms) {
        // Ignored until onPrepared has run.
        if (prepared) {
            player.seekTo(ms);
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /**
     * True while the current track comes from the network.
     */
    public boolean isStreaming() {
        // Stays true while paused, so a paused network track still counts as streaming.
        return streaming && !isStopped();
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * In milliseconds; -1 when no track is prepared or the length is unknown, as for a live
     * stream.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * In milliseconds; -1 when no track is prepared.
     */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * The title of the current track, its location when it has no title, or the no_track text
     * when no track is loaded.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return TextUtils.isEmpty(currentItem.title) ? currentItem.location : currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The default answers when there is no playlist, but setRepeatMode below drops the mode
        // then, so it is not kept for a later playlist.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        return (playlist != null) ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    /**
     * An invalid index plays the playlist's current track, or startIndex without one. A request
     * for the loaded track resumes it when paused and leaves it alone otherwise.
     */
    private void play(int index) {
        // If the list has five tracks, index 7 is invalid and play() uses the current index, say
        // 2; without a valid current index it uses startIndex.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ?
                    playlist.getCurrentIndex() : startIndex;
        }
        AudioItem item = playlist.getItem(index);
        // Compared with isSame rather than by index, so the same track at a new position keeps
        // playing without a restart.
        if (item != null && !isStopped() && AudioItem.isSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                // Resumed directly, because the paused player is still prepared; a Playing or
                // Preparing track is left alone.
                player.start();
                setState(PlaybackState.Playing);
            }
        } else if (item != null) {
            playTrack(index);
        }
    }

    /**
     * Loads the track at the index into a new player and prepares it; onPrepared starts it.
     */
    private void playTrack(int index) {
        // Must come first: it cancels position updates and clears prepared, so nothing of the old
        // player carries over to the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        streaming = false;

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // With folder "audio" and location "a.mp3" the asset "audio/a.mp3" is opened; with
                // an empty folder, just "a.mp3".
                String path = TextUtils.isEmpty(playlist.folder) ?
                        currentItem.location : playlist.folder + "/" + currentItem.location;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closed right after setDataSource has taken the descriptor.
                afd.close();
            } else {
                // A track downloaded to the cache plays from its file.
                File cached = new File(AudioCacheMap.EMPTY.generatePath(currentItem.location));
                // A live stream or a non-URL location never uses the cache file, even if a file of
                // that name exists.
                boolean fromCache = currentItem.isDownloadable() && cached.isFile();
                // A local file and a cached download do not count as streaming; only a URL played
                // from the network does.
                streaming = currentItem.isUrl() && !fromCache;
                player.setDataSource(fromCache ? cached.getPath() : currentItem.location);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // fail() stops and broadcasts ERROR, and the return skips the TRACK_CHANGED and
            // Preparing broadcasts below; a missing asset lands here too, as
            // FileNotFoundException.
            fail();
            return;
        }

        // Track change first, then the Preparing state, then the new now-playing text, so screens
        // learn of the new item before its state.
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start, so getDuration, getPosition and seekTo work as soon as Playing is
        // broadcast.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When moveNext returns false, the list has ended: playback stops and the current item is
        // cleared.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Stops and reports the track that could not be played as ERROR.
     */
    private void fail() {
        // The message is built before stopPlayback, which clears currentItem.
        String message = getString(R.string.error_playing_track, currentItem.location);
        stopPlayback();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private void stopPlayback() {
        releasePlayer();
        // From now on getNowPlayingText answers with the no_track text.
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there was no player, so getDuration and getPosition give -1 after any
        // stop.
        prepared = false;
    }

    /**
     * The state is also kept in the playlist, which the list rows show. While playing, the
     * position is broadcast every second.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Removed on every change, so a pause or stop cancels the queued update and repeated
        // Playing states do not stack posts.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
        }

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Always STREAM, whatever the source of the track.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        return intent;
    }
}
