/*
 * Serves as the base activity of a playlist screen. onCreate asks the screen's playlist manager
 * service to LOAD the saved file, and the manager's broadcasts, received only between onStart and
 * onStop, either show the playlist it now holds or start an EXPAND of the resource arrays. onStart
 * also binds AudioService, and a row tap hands the playlist and the tapped index to it. A long
 * press offers track info: dialog 3 shows progress while onPrepareDialog starts a lookup chosen by
 * the track's type. The subclass's callbacks then fill the trackInfo fields and show dialog 2.
 */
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
 * Playlist screen shared by Audio209231 and Audio209243. Its playlist comes from the screen's
 * playlist manager (the saved copy, or one expanded from the screen's R.array track arrays), a tap
 * plays the row through AudioService, and track info runs through the screen's helper classes,
 * which the screen constructs.
 */
public abstract class PlaylistScreen extends AndromoActivity
        implements PlaylistAdapter.PlaylistClickListener, PlaylistAdapter.PlaylistSelectionListener {
    /**
     * The prefix of the manager's extra keys; it is the same for every screen, unlike the
     * per-screen action prefix in manager.
     */
    private static final String EXTRA = "com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.";

    private final String manager;
    private final String filename;
    private final String playlistId;
    private final Class<?> managerClass;
    private final int titleId;
    private final int rowLayoutId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int trackTypesId;

    /**
     * Package-private so that the subclass's callbacks can fill them before showing dialog 2.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * onPrepareDialog fills dialog 2 only while this is true; OK and cancel clear it.
     */
    boolean showingTrackInfo;
    /**
     * Applied after layout each time dialog 2 is prepared.
     */
    int trackInfoScrollY;

    /**
     * Set by the context menu and read when dialog 3 is prepared; null means no lookup is pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Kept so that a cancel of dialog 3 or onDestroy can stop the running lookup.
     */
    MetadataTaskBase metadataTask;

    /**
     * Inflated with dialog 2 and reused each time it is shown; null until that dialog is first
     * created.
     */
    private View trackInfoView;
    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    private RecyclerView recyclerView;
    /**
     * Null until the manager's first broadcast, so taps and context menus do nothing before it.
     */
    private Playlist playlist;
    private AudioService audioService;
    private boolean serviceBound;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The manager's action prefix, the saved file and the playlist id follow from the screen's
     * name, e.g. "Audio209231"; the resources are the screen's title, row layout and track arrays.
     */
    PlaylistScreen(String name, Class<?> managerClass, int titleId, int rowLayoutId, int filesId,
            int titlesId, int descriptionsId, int trackTypesId) {
        // For example, "Audio209231" gives the action prefix
        // "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209231.PlaylistManager." and the file
        // "Audio209231_playlist.json".
        this.manager = "com.torlelin.lantunanqiroahmp3offlineterbaru." + name + ".PlaylistManager.";
        this.filename = name + "_playlist.json";
        // substring(5) drops the first five characters, so "Audio209231" gives the suffix
        // "209231".
        this.playlistId = name + "/playlist_685946_245788_" + name.substring(5);
        this.managerClass = managerClass;
        this.titleId = titleId;
        this.rowLayoutId = rowLayoutId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
    }

    /** The manager's static current playlist. */
    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * A live-stream location whose station page could not be read, as the screen's metadata
     * callback stored it.
     */
    abstract String getFailedStation();

    abstract MetadataLoadTask.ResultCallback newMetadataCallback(AudioItem trackItem);

    abstract TrackInfoCallback newTrackInfoCallback(AudioItem trackItem);

    abstract Runnable newShowTrackInfoRunnable(AudioItem trackItem);

    abstract Runnable newTrackInfoErrorRunnable();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleId);

        recyclerView = findViewById(R.id.recycler);
        // Row changes never resize the list view itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A saved playlist up to a day old (the manager's default) is shown; otherwise
        // PLAYLIST_NOT_LOADED leads to EXPAND.
        Intent loadIntent = new Intent(manager + "action.LOAD", null, this, managerClass);
        loadIntent.putExtra(EXTRA + "FILENAME", filename);
        startService(loadIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Skips a second bind while a connection from an earlier bind is still marked as live.
        if (!serviceBound) {
            Intent serviceIntent = new Intent("com.torlelin.lantunanqiroahmp3offlineterbaru.audio.action.START");
            serviceIntent.setClass(this, AudioService.class);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The receiver exists only while the screen is started, so broadcasts sent while it is
        // stopped are missed.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(manager + "broadcast.PLAYLIST_LOADED");
            filter.addAction(manager + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(manager + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each onStart binds, so the binding is released here whether or not it has connected.
        unbindService(playerConnection);
        serviceBound = false;
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a lookup that is still running, so its callback does not reach a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is in-process, so the service object is taken from it and called
            // directly.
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
            audioService.setPlaylist(playlist);
            // The play action comes from the service itself.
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
        // The item id is the row position set in onCreateItemContextMenu.
        AudioItem trackItem = (playlist != null) ? playlist.getItem(item.getItemId()) : null;
        if (item.getGroupId() == 6 && trackItem != null) {
            pendingTrackItem = trackItem;
            // Showing dialog 3 runs onPrepareDialog, which starts the lookup.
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
            // Kept in trackInfoView so that onPrepareDialog and prepareTrackInfoDialog can fill
            // and scroll it.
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
                    clearPendingInfoRequest();
                    // Removes the managed dialog instead of only hiding it, so the next lookup
                    // builds a fresh one.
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
            TextView title = trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows the placeholder string instead.
            title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
            showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // The scroll is posted so that it applies after the new text is laid out.
            final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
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
                // A station whose page already failed is not fetched again; its info is shown at
                // once.
                if (!trackItem.location.equals(getFailedStation())) {
                    MetadataLoadTask task = new MetadataLoadTask(newMetadataCallback(trackItem));
                    metadataTask = task;
                    task.execute(trackItem.location);
                } else {
                    handler.post(newShowTrackInfoRunnable(trackItem));
                }
            } else if (trackItem.isAsset()) {
                AssetMetadataTask task = new AssetMetadataTask(newTrackInfoCallback(trackItem));
                metadataTask = task;
                try {
                    // Assets lie under the playlist folder, e.g. "audio/a.mp3".
                    String assetPath = trackItem.location;
                    // A null or empty folder leaves the location as the whole asset path.
                    if (playlist.folder != null && !"".equals(playlist.folder)) {
                        assetPath = playlist.folder + "/" + assetPath;
                    }
                    task.execute(getAssets().openFd(assetPath));
                } catch (IOException ex) {
                    ex.printStackTrace();
                    clearPendingInfoRequest();
                    handler.post(newTrackInfoErrorRunnable());
                }
            } else {
                // Every other track, for example a URL track, has its tags read from its location.
                RemoteMetadataTask task = new RemoteMetadataTask(newTrackInfoCallback(trackItem));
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
        // A null or empty text hides the whole row, including its heading and rule.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /** Clears the pending lookup, which has ended. */
    void clearPendingInfoRequest() {
        pendingTrackItem = null;
        metadataTask = null;
    }

    /**
     * A reused track-info dialog starts at the top. It reads no trackInfo field, which some
     * callers set only after it.
     */
    void prepareTrackInfoDialog() {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
        }
    }

    /** A new track's info opens scrolled to the top. */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows a live stream's station info: with a station name the title becomes title, blank
     * line, name; the station lines give status, listeners, peak, maximum and bitrate.
     */
    void onShoutcastInfo(AudioItem trackItem, LoadResult loadResult) {
        // The progress dialog is removed and the lookup cleared first, so a cancel arriving after
        // this finds nothing to stop.
        removeDialog(3);
        clearPendingInfoRequest();
        String newline = System.getProperty("line.separator");
        trackInfoTitle = trackItem.title;
        trackInfoShoutcast = "";
        // Station lines are built only for a result that is neither null nor the object
        // LoadResult.empty() returns; otherwise the station text stays empty.
        if (loadResult != null && loadResult != LoadResult.empty()) {
            if (loadResult.getServerName().length() > 0) {
                trackInfoTitle = trackItem.title + newline + newline + loadResult.getServerName();
            }
            // A nonzero streamStatus is reported as online.
            trackInfoShoutcast = getString(loadResult.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                            loadResult.currentListeners, loadResult.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, loadResult.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, loadResult.bitrate);
        }
        // Station info has no artist, album or year.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
        updateTrackInfoText();
        // Set before showDialog, because onPrepareDialog fills dialog 2 only while this flag is
        // true.
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * The manager's replies: a loaded or expanded playlist is shown; when none could be loaded,
     * the playlist is expanded from the resource arrays and saved.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((manager + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // The manager expands the playlist it holds, so an empty one with this screen's
                // id goes to it first.
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(PlaylistScreen.this);
                b.id = playlistId;
                setCurrentPlaylist(b.build());

                Intent expandIntent = new Intent(manager + "action.EXPAND", null,
                        getApplicationContext(), managerClass);
                expandIntent.putExtra(EXTRA + "FILES_RES_ID", filesId);
                expandIntent.putExtra(EXTRA + "TITLES_RES_ID", titlesId);
                expandIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId);
                expandIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", trackTypesId);
                expandIntent.putExtra(EXTRA + "FILENAME", filename);
                // Asks the manager to save the expanded playlist to the same file that LOAD tried.
                expandIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
                startService(expandIntent);
            } else if (getCurrentPlaylist() != null) {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED
                playlist = getCurrentPlaylist();
                // The adapter is made on the first broadcast; later broadcasts only swap its
                // playlist.
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(new PlaylistAdapter(PlaylistScreen.this, PlaylistScreen.this,
                            PlaylistScreen.this, playlist, rowLayoutId));
                } else {
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
            }
        }
    }
}
