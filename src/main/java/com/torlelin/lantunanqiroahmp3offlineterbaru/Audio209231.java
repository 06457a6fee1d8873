package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Playlist screen of Audio209231. Its playlist comes from Audio209231_PlaylistManager (the saved
 * copy, or one expanded from the R.array.Audio209231_track_* arrays), a tap plays the row through
 * AudioService, and track info runs through the Audio209231* helper classes.
 */
public class Audio209231 extends AndromoActivity
        implements PlaylistAdapter.PlaylistClickListener, PlaylistAdapter.PlaylistSelectionListener {
    private static final String MANAGER = "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209231.PlaylistManager.";
    private static final String EXTRA = "com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.";
    private static final String FILENAME = "Audio209231_playlist.json";

    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * A live-stream location whose station page could not be read (set by
     * Audio209231MetadataCallback). Its next lookup skips the network.
     */
    volatile String lastErrorHtml;

    AudioItem pendingTrackItem;
    MetadataTaskBase metadataTask;

    private View trackInfoView;
    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;
    private PlaylistManagerReceiver playlistReceiver;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio209231_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A saved playlist up to a day old is shown; otherwise PLAYLIST_NOT_LOADED leads to EXPAND.
        Intent loadIntent = new Intent(MANAGER + "action.LOAD", null, this, Audio209231_PlaylistManager.class);
        loadIntent.putExtra(EXTRA + "FILENAME", FILENAME);
        loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        startService(loadIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound) {
            Intent serviceIntent = new Intent("com.torlelin.lantunanqiroahmp3offlineterbaru.audio.action.START");
            serviceIntent.setClass(this, AudioService.class);
            serviceIntent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
            filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The shown playlist is saved through the manager's static slot unless the manager is
        // already saving or expanding.
        if (playlist != null && !Audio209231_PlaylistManager.isSavingOrExpanding(this)) {
            Intent saveIntent = new Intent(MANAGER + "action.SAVE", null, this, Audio209231_PlaylistManager.class);
            saveIntent.putExtra(EXTRA + "FILENAME", FILENAME);
            Audio209231_PlaylistManager.setCurrentPlaylist(playlist);
            startService(saveIntent);
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }
        playPause();
        audioService = null;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    @Override
    public final void onItemClick(int position) {
        // The playlist goes to the service, which plays the index carried in TRACK_INDEX.
        if (playlist != null && playlist.isValidIndex(position) && audioService != null) {
            playlist.setCurrentIndex(position);
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.TRACK_INDEX", position);
            startService(serviceIntent);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem trackItem = (playlist != null) ? playlist.getItem(position) : null;
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            // Group 6 is track info; the item id carries the list position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem trackItem = (playlist != null) ? playlist.getItem(item.getItemId()) : null;
        if (item.getGroupId() == 6 && trackItem != null) {
            pendingTrackItem = trackItem;
            showDialog(3);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Id 2 is the track-info dialog, filled in onPrepareDialog; id 3 the cancellable progress
     * dialog shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            ProgressDialog busy = new ProgressDialog(this);
            busy.setMessage(getString(R.string.getting_track_info));
            busy.setIndeterminate(true);
            busy.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A cancelled lookup forgets its item, so a late result shows nothing.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                    }
                    playPause();
                    removeDialog(3);
                }
            });
            return busy;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            sv.post(new Runnable() {
                @Override
                public void run() {
                    sv.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == 3) {
            // Live streams look up their station page, other tracks their tags; each lookup ends
            // in a helper class that replaces dialog 3 with dialog 2.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem == null) {
                // Posted, because this runs inside showDialog(3).
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            } else if (trackItem.type.isLiveStream()) {
                if (!trackItem.location.equals(lastErrorHtml)) {
                    MetadataLoadTask task = new MetadataLoadTask(new Audio209231MetadataCallback(this, trackItem));
                    metadataTask = task;
                    task.execute(trackItem.location);
                } else {
                    handler.post(new Audio209231ShowTrackInfoRunnable(this, trackItem));
                }
            } else if (trackItem.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(new Audio209231TrackInfoCallback(this, trackItem));
                metadataTask = task;
                try {
                    // Assets lie under the playlist folder, e.g. "audio/a.mp3".
                    String filename = trackItem.location;
                    if (playlist.folder != null && !"".equals(playlist.folder)) {
                        filename = playlist.folder + "/" + filename;
                    }
                    task.execute(getAssets().openFd(filename));
                } catch (IOException ex) {
                    ex.printStackTrace();
                    playPause();
                    handler.post(new Audio209231TrackInfoErrorRunnable(this));
                }
            } else {
                RemoteMetadataTask task = new RemoteMetadataTask(new Audio209231TrackInfoCallback(this, trackItem));
                metadataTask = task;
                task.execute(trackItem.location);
            }
        }
    }

    /**
     * Shows the heading, rule and text of one info row when the text is non-empty and hides all
     * three otherwise.
     */
    private void showInfoRow(int headingId, int lineId, int textId, String text) {
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Clears the pending lookup, which has ended. */
    void playPause() {
        pendingTrackItem = null;
        metadataTask = null;
    }

    /**
     * Drops a track-info dialog kept from an earlier track so that showDialog(2) builds it anew.
     * It leaves the trackInfo fields alone, which callers set before or after it.
     */
    void playPauseText() {
        removeDialog(2);
    }

    /** A new track's info opens scrolled to the top. */
    void initTrackInfoShoutcastText() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows a live stream's station info: with a station name the title becomes title, blank
     * line, name; the station lines give status, listeners, peak, maximum and bitrate.
     */
    void processAudioItemMetadata(AudioItem trackItem, LoadResult loadResult) {
        removeDialog(3);
        playPause();
        String newline = System.getProperty("line.separator");
        trackInfoTitle = trackItem.title;
        trackInfoShoutcast = "";
        if (loadResult != null && loadResult != LoadResult.empty()) {
            if (loadResult.getServerName().length() > 0) {
                trackInfoTitle = trackItem.title + newline + newline + loadResult.getServerName();
            }
            trackInfoShoutcast = getString(loadResult.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                            loadResult.currentListeners, loadResult.listenerLimit) + newline
                    + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, loadResult.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, loadResult.bitrate);
        }
        // Station info has no artist, album or year.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
        initTrackInfoShoutcastText();
        showingTrackInfo = true;
        playPauseText();
        showDialog(2);
    }

    /**
     * The manager's replies: a loaded or expanded playlist is shown; when none could be loaded,
     * the playlist is expanded from the resource arrays and saved.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // The manager expands the playlist it holds, so an empty one with this screen's
                // id goes to it first.
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(Audio209231.this);
                b.id = "Audio209231/playlist_685946_245788_209231";
                b.loadMode = Playlist.LoadMode.AUTOMATIC;
                b.ownerClassName = Audio209231.class.getName();
                Audio209231_PlaylistManager.setCurrentPlaylist(b.build());

                Intent expandIntent = new Intent(MANAGER + "action.EXPAND", null,
                        getApplicationContext(), Audio209231_PlaylistManager.class);
                expandIntent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio209231_track_files);
                expandIntent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio209231_track_titles);
                expandIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio209231_track_descriptions);
                expandIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio209231_track_types);
                expandIntent.putExtra(EXTRA + "FILENAME", FILENAME);
                expandIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
                startService(expandIntent);
            } else if (Audio209231_PlaylistManager.getCurrentPlaylist() != null) {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                playlist = Audio209231_PlaylistManager.getCurrentPlaylist();
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(new PlaylistAdapter(Audio209231.this, Audio209231.this,
                            Audio209231.this, playlist, R.layout.audio_list_row_audio209231));
                } else {
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
            }
        }
    }
}
