/*
 * Runs one audio playlist screen. It builds the playlist from resource arrays or gets it from
 * Audio209257_PlaylistManager, shows it in a RecyclerView, and sends play, pause, seek, shuffle
 * and repeat choices to a bound AudioService. onStart binds AudioService and AudioCacheService and
 * registers three broadcast receivers, and onStop releases each of them. Player state, playlist
 * load results and ringtone results come back through those receivers and the service connections,
 * which update the controls and replace the playlist field. Shuffle and repeat modes are kept in a
 * shared preferences file, and each row's context menu offers ringtone, cache and track-info
 * actions that go through permission dialogs and background metadata tasks.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons, and refreshList passes it to
 * PlaylistAdapter as both the row click listener and the row selection listener.
 */
public class Audio209257 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistClickListener, PlaylistAdapter.PlaylistSelectionListener {
    // Context menu groups
    private static final int CNTXTGRP_SET_RINGTONE = 1;
    /**
     * onContextItemSelected switches on the group id to pick the action, so every group value must
     * stay distinct. The item id of each entry is never an action; it always carries the row
     * position.
     */
    private static final int CNTXTGRP_SET_NOTIFICATION = 2;
    private static final int CNTXTGRP_SET_ALARM = 3;
    private static final int CNTXTGRP_SHARE = 4;
    private static final int CNTXTGRP_INFO = 6;
    private static final int CNTXTGRP_DOWNLOAD_AND_PLAY = 11;
    private static final int CNTXTGRP_DOWNLOAD = 12;
    private static final int CNTXTGRP_CANCEL_DOWNLOAD = 13;
    private static final int CNTXTGRP_STREAM = 14;
    private static final int CNTXTGRP_PLAY = 15;
    private static final int CNTXTGRP_PAUSE = 16;
    private static final int CNTXTGRP_STOP = 17;
    private static final int CNTXTGRP_START_FROM = 18;
    private static final int CNTXTGRP_REMOVE_FROM_CACHE = 19;
    // Permissions request ids
    private static final int PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    /**
     * These codes go both to ActivityCompat.requestPermissions and to the switches in
     * requestPermissionForType and onRequestPermissionsResult, where 1, 2 and 3 map to
     * RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * startActivityForResult uses this code for the system write-settings screen, and
     * onActivityResult matches it to resume the ringtone request that is waiting.
     */
    private static final int REQUEST_WRITE_RINGTONE_PERM = 50;
    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the Activity dialog API: onCreateDialog builds each dialog once per id, and
     * onPrepareDialog runs every time showDialog displays it.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static boolean defaultEnabled = true;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    int appLabelId = -1;
    private boolean retainingInstance;
    /**
     * Found in onCreateOptionsMenu only when needRefreshAction is true, and null otherwise.
     * showRefreshAction and hideRefreshAction attach a progress spinner to it or take the spinner
     * off.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list this screen shows. It is replaced by the service's instance when onServiceConnected
     * finds the same playlist there, and by PlaylistManager's playlist when a load or expand
     * broadcast arrives.
     */
    private Playlist playlist;
    private View trackInfoView;
    /**
     * Remembers that a refresh spinner was asked for before refreshMenuItem existed.
     * onCreateOptionsMenu shows the spinner once it finds the item, and the flag is saved in the
     * instance state so the request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True for expandable playlists. It decides whether onCreateOptionsMenu keeps the refresh item
     * or removes it.
     */
    private boolean needRefreshAction;
    /**
     * pendingRequestCode and pendingPosition hold the permission request code and the row of a
     * ringtone request while it waits on dialogs, the system prompt or the settings screen. -1 in
     * either means no request is waiting, and every accept, refuse and cancel path puts both back
     * to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Chooses how the playlist is obtained: true sends load, expand and save work to
     * Audio209257_PlaylistManager, and false builds the list at once from the resource arrays in
     * onCreate.
     */
    private boolean playlistIsExpandable;
    private Toast toast = null;
    /**
     * The tint for active controls and indicators. applyToolbarColors replaces it with a theme or
     * swatch color when one is available.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound only turns true in onServiceConnected. bindRequested marks a bindService call
     * that has been made, so onStart does not bind twice and onStop knows to unbind even before
     * the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * When true, track 0 is started as soon as the playlist and the service are both available,
     * from onServiceConnected or refreshList, and then it is cleared.
     */
    private boolean pendingPlaylistLoad;
    /**
     * Each flag starts true. When one is false, its context menu entry is left out and its handler
     * in onContextItemSelected consumes the choice without acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * The metadata task feeding the info dialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared when its result arrives.
     */
    MetadataTaskBase trackInfoTask;
    /**
     * Created during field initialization on the activity's thread, so runnables posted to it run
     * on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The row whose info is being fetched. onSaveInstanceState stores it as a parcelable so that
     * onCreate can tell an interrupted fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The cache status pass started on each cache connection. onStop cancels it.
     */
    private Audio209257.CacheStatusTask cacheStatusTask;
    /**
     * The blink phase: each tick applies the current value and then flips it.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private AudioService audioService;
    private int displayRotation = -1;
    private int toolbarColor;
    /**
     * True while the info dialog is showing. Along with the trackInfo strings and the scroll
     * offset, it is written in onSaveInstanceState and read back in onCreate, so the dialog
     * content survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Holds the live-stream location whose metadata page could not be parsed, and hasNewHtml
     * compares against it. It is volatile, so a write made on one thread is seen by reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * The last text given to setTrackTitle. It is saved in the instance state and is compared with
     * no_track to decide whether a stop should clear the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheLoadTask pendingLoader;
    /**
     * When AudioService connects, the screen and the service agree on one playlist. If the service
     * already holds the same list, the service's copy is used; if it holds none, this screen's
     * list is handed over. Auto start is turned off in both cases.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // This runs before the playlist reconciliation below, so isPlayingCurrentPlaylist
            // inside updateSeekBar compares against the activity's playlist as it was before any
            // swap.
            updateSeekBar();
            // If the service is already paused when it connects, the elapsed time starts blinking,
            // just as a Paused broadcast would make it do.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Same playlist: the screen takes the service's instance, so both share one
                    // object and one current index, and the adapter is pointed at it too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each handover in this callback puts startIndex back to 0 and turns auto
                        // start off.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }// update playlist of adapter with updated items
                    }
                } else {
                    // The service has no tracks, so it gets this screen's playlist, and the
                    // service and the screen start from the same list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A play that was deferred until the connection existed starts now from the first
                // track.
                if (pendingPlaylistLoad) {
                    playTrackAt(0);
                    pendingPlaylistLoad = false;
                }
            }
            // The indicators are redrawn from the saved preferences rather than from the service,
            // because setShuffleMode and setRepeatMode keep the choice there.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache service is pointed at this screen's cache file before the status pass
            // below begins, so the pass looks up entries in that file.
            cacheService.switchCache("Audio209257_cache.dat");
            // A new status pass starts on every cache connection, with its owner set before
            // execute because doInBackground reads owner's fields at once.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.owner = Audio209257.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            pendingLoader = null;
        }
    };
    /**
     * While paused, each tick switches the elapsed-time label between visible and invisible. The
     * Preparing, Playing and Stopped handlers stop it and force the label visible, so the label is
     * not left hidden after a pause ends.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first tick hides the label and the second shows it
            // again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // True when the url differs from the last one whose page could not be parsed
    private boolean hasNewHtml(String html) {
        // For example, with lastBadHtml holding location A, hasNewHtml(A) returns false and
        // hasNewHtml(B) returns true. A null argument returns false whatever lastBadHtml holds.
        boolean hasNew = false;
        if (html != null && (lastBadHtml == null || !html.equals(lastBadHtml))) {
            hasNew = true;
        }
        return hasNew;
    }

    @Override
    public void onItemClick(int position) {
        // A negative position names no row and is dropped, so playTrackAt only ever gets a row
        // index from here.
        if (position >= 0) {
            playTrackAt(position);
            getAudioEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds title plus bracketed extras. For example, title Song with album A and artist B gives
     * Song (A, B), and artist B alone gives Song (B). An empty title falls back to the url alone.
     * A non-empty result is wrapped in listening_to; with no title and no url it is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String s = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                s = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The year always comes last: album A with year 1999 and no artist gives Song (A,
                // 1999), and year 1999 alone gives Song (1999).
                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                // A url row with a title also gets its location appended after a space, so title
                // Song with location u gives Song u.
                if (audioItem.isUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.location;
                }
            } else if (audioItem.location != null && audioItem.location.length() > 0) {
                s = audioItem.location;
            }
        }
        // listening_to is a format string whose one argument is the built text.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * Second step of a ringtone request, run once system-settings writing is allowed. It checks
     * WRITE_EXTERNAL_STORAGE and then explains and asks, asks directly, or goes ahead. The code
     * and the row are stored first because the answers come back later in
     * onRequestPermissionsResult.
     */
    private void requestPermissionForType(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale check is true after an earlier refusal. In that case the explanation
            // dialog comes first, and the system prompt only follows its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener;

                clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field when the button is
                                // pressed, not from the parameter that was passed in.
                                ActivityCompat.requestPermissions(Audio209257.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, or any other button, drops the waiting request.
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt is requested directly, and
                // onRequestPermissionsResult continues with the same request code.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // The permission is already granted, so the action runs now and the waiting pair is
            // cleared, since no permission callback will follow.
            switch (requestCode) {
                case PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    sendItemToRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    sendItemToRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    sendItemToRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen. The result code is not used; canWriteSettings is
        // asked again to learn whether writing was allowed.
        if (requestCode == REQUEST_WRITE_RINGTONE_PERM) {
            if (canWriteSettings()) {
                // Both values must be set. A -1 in either means the request was dropped while the
                // user was away.
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestPermissionForType(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * maxAgeMillis is passed as given. Callers use DateUtils.DAY_IN_MILLIS or 0.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent service;
        service = new Intent("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.action.LOAD",
                null, this, Audio209257_PlaylistManager.class);
        service.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME",
                "Audio209257_playlist.json");
        service.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        // Audio209257_PlaylistManager does the load, and PlaylistManagerReceiver handles the
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that reports the outcome.
        startService(service);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The view id decides which player control was pressed.
        if (view != null) {
            int id;

            id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service first, even if
                    // another list was playing, and starts at the playlist's current index, or at
                    // 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If the service is playing this playlist, prev is sent to the service. Otherwise
                // only the local cursor moves and the list is redrawn, and no playback starts.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next works like prev: it goes to the service when this playlist is active, and
                // otherwise moves the local cursor with the MANUAL advance reason.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle is a toggle: SEQUENTIAL turns into SHUFFLE, and any other order turns
                // back into SEQUENTIAL, each with its own toast.
                Playlist.PlayOrder playOrder = getSavedShuffleMode();
                if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing the toast
                // that names the new mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio209257_activity_title);

        // The player controls are inflated from a ViewStub. The findViewById lookups for play,
        // pause and the other controls below only succeed after this inflate.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the ids defined in its own root.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields so that updatePlayPauseButtons can switch their
        // visibility later. The other controls are only wired for clicks.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        // define RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, which lets it skip a full
        // relayout of itself when the items change.
        recyclerView.setHasFixedSize(true);
        //setup linearlayoutmanager to recyclerview
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label id as not yet read. It is fetched once here and reused for share
        // fallbacks.
        if (appLabelId == -1) {
            appLabelId = AppLabel.getLabelId(this);
        }
        boolean showTrackInfo = false;
        // Restores the dialog, status and refresh state. A saved GettingTrackInfo item means a
        // metadata fetch was interrupted, and it forces the playlist load below to use a maximum
        // age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status line is shown again right away instead of waiting for the service to
            // report it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Every create starts with no deferred play.
        pendingPlaylistLoad = false;
        // If PlaylistManager is already loading or expanding, nothing new is started here and the
        // receiver waits for that work's broadcast. Otherwise the code picks a managed load or a
        // direct build.
        if (!Audio209257_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist.isExpandable looks at the track type and file arrays. A true answer sends
            // the list through PlaylistManager and keeps the refresh action.
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio209257_track_types,
                    R.array.Audio209257_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // A day, or 0 when a track info dialog is showing or being fetched.
                startPlaylistLoad(showingTrackInfo || showTrackInfo ?
                        0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Non-expandable list: it is built from the four resource arrays with the saved
                // shuffle and repeat modes and is shown at once.
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds with this same id string, so both paths produce the same
                // playlist id.
                builder.id = "Audio209257/playlist_685946_245788_209257";
                builder = builder.fromResources(this,
                        R.array.Audio209257_track_files,
                        R.array.Audio209257_track_titles,
                        R.array.Audio209257_track_descriptions,
                        R.array.Audio209257_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.playOrder = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // Only a fresh start computes the expandable and refresh flags here. After recreation,
            // the values restored above are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio209257_track_types,
                        R.array.Audio209257_track_files);
            }
            // While an expansion is in progress the spinner is shown, or deferred until the menu
            // is created.
            if (Audio209257_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load and display the ad banners
        AdBannerLoader.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the accent color from the toolbar theme.
        // onToolbarSwatchReady may call it again later with a real color.
        applyToolbarColors(-1);
    }

    /**
     * showDialog calls this once per id. The dialog it returns is reused until removeDialog
     * discards it, and onPrepareDialog runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog,
                // onSaveInstanceState and prepareTrackInfoDialog can reach its fields and its
                // scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog while a task runs stops the fetch and removes the
                // dialog. The next showDialog therefore builds it again, and onPrepareDialog
                // starts a new task.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Set up the share menu item
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Holding a reference to it lets
        // the spinner be attached, and a spinner asked for earlier is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Every entry uses the row position as its item id. onContextItemSelected reads it back with
     * getItemId and lets the group id pick the action.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A row index that the playlist reports as invalid gets an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item;

            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CNTXTGRP_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony. hasPhoneService counts a missing
            // TelephonyManager as present.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CNTXTGRP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CNTXTGRP_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CNTXTGRP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CNTXTGRP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Each entry below appears under the test its handler in onContextItemSelected makes
            boolean isCurrent = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(position);
            // The download entries appear only for downloadable rows that are not live streams,
            // the same test their handlers repeat.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(CNTXTGRP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(CNTXTGRP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
            // Cancel download is offered for every row while the cache service is bound.
            if (item != null && cacheService != null) {
                menu.add(CNTXTGRP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            }
            // Both groups play the row, so one entry is shown: a url row is offered as a stream
            if (item != null && item.isUrl()) {
                menu.add(CNTXTGRP_STREAM, position, 0, R.string.audio_context_menu_stream);
            } else if (item != null) {
                menu.add(CNTXTGRP_PLAY, position, 0, R.string.audio_context_menu_play);
            }
            if (isCurrent) {
                menu.add(CNTXTGRP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                menu.add(CNTXTGRP_STOP, position, 0, R.string.audio_context_menu_stop);
            }
            // Start from beginning needs the service, plus either this row being the one playing
            // or a bound cache that can reset the row's stored progress.
            if (audioService != null && (isCurrent || cacheService != null)) {
                menu.add(CNTXTGRP_START_FROM, position, 0, R.string.audio_context_menu_start_from_beginning);
            }
            if (item != null) {
                menu.add(CNTXTGRP_REMOVE_FROM_CACHE, position, 0, R.string.audio_context_menu_remove_from_cache);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int index = item.getItemId();

        // The item id is the row position set in onCreateItemContextMenu. -1 is passed on to the
        // base class.
        if (index != -1) {
            switch (item.getGroupId()) {
                case CNTXTGRP_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Ringtone flow: first the app must be allowed to write system settings,
                        // and once it can, requestPermissionForType moves on to the storage
                        // permission.
                        if (canWriteSettings()) {
                            requestPermissionForType(PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        }
                    }
                    // The choice counts as handled even when the menu flag is off, so it is
                    // consumed without any action.
                    result = true;
                    break;
                case CNTXTGRP_SET_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionForType(
                                    PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND,
                                    index);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, index);
                        }
                    }
                    result = true;
                    break;
                case CNTXTGRP_SET_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionForType(
                                    PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND,
                                    index);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, index);
                        }
                    }
                    result = true;
                    break;

                case CNTXTGRP_SHARE:
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem;

                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // The share text is built like the now-playing line, for example
                                // listening_to with Song (A, B) and, for a url row, its location.
                                String s = buildNowPlayingText(audioItem);
                                // An item with no title and no url gives an empty text, and the
                                // share names the app instead.
                                if (s.length() == 0) {
                                    s = getString(
                                            R.string.listening_to,
                                            AppLabel.getLabel(this, appLabelId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    result = true;
                    break;

                case CNTXTGRP_INFO:
                    if (playlist != null) {
                        AudioItem audioItem;

                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is parked in pendingTrackInfoItem. onPrepareDialog for
                            // DIALOG_GET_TRACK_INFO reads it and starts the matching metadata
                            // task.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    result = true;
                    break;
                case CNTXTGRP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            // With the cache bound, the download goes through the binder;
                            // otherwise an intent starts AudioCacheService to do it. The third
                            // argument and the AUTOPLAY extra are true here and false in the plain
                            // download case below.
                            if (cacheService != null) {
                                cacheService.download(audioItem.location, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.FROM_URI",
                                        audioItem.location);
                                intent.putExtra(
                                        "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                            getAudioEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    result = true;
                    break;
                case CNTXTGRP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() &&
                                !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.location, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.FROM_URI",
                                        audioItem.location);
                                intent.putExtra(
                                        "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                case CNTXTGRP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Cancelling needs the bound cache service. Without it the choice is
                            // consumed silently.
                            cacheService.cancelDownload(audioItem.location);
                        }
                    }
                    result = true;
                    break;
                case CNTXTGRP_STREAM:
                    // Stream and play take the same path, because the menu offers only one of them
                    // for each row.
                    playTrackAt(index);
                    getAudioEventName();
                    this.getActivityTitleForAnalytics();
                    result = true;
                    break;
                case CNTXTGRP_PLAY:
                    playTrackAt(index);
                    getAudioEventName();
                    this.getActivityTitleForAnalytics();
                    result = true;
                    break;
                case CNTXTGRP_PAUSE:
                    // Pause and stop act only when this row is the one the service is playing from
                    // this playlist. Otherwise the choice is consumed with no effect.
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;
                case CNTXTGRP_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    result = true;
                    break;
                case CNTXTGRP_START_FROM:
                    if (audioService != null && playlist != null) {
                        boolean refresh;
                        // For the playing row, the player seeks to 0 and the cache progress is
                        // reset as well. For any other row, only the cache progress is reset, and
                        // only if the cache is bound. The list is redrawn when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getLocation(index), 0);
                            }
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getLocation(index), 0);
                            refresh = true;
                        } else {
                            refresh = false;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    result = true;
                    break;
                case CNTXTGRP_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Removal goes through the bound cache service, or through a
                                // DELETE intent to AudioCacheService when it is not bound.
                                cacheService.deleteItem(audioItem.location);
                            } else {
                                Intent intent = new Intent(
                                        "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.FROM_URI",
                                        audioItem.location);
                                startService(intent);
                            }
                        }
                    }
                    result = true;
                    break;
                default:
                    result = super.onContextItemSelected(item);
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // A running metadata task is cancelled and the service reference is dropped. The bindings
        // themselves were already released in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        boolean result = false;
        int itemId = mi.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // Refresh saves the scroll and track state, then asks PlaylistManager to expand
                // the playlist again, and expandPlaylist also shows the spinner.
                savePlaylistState();
                expandPlaylist();
                getAudioEventName();
                this.getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The shuffle choices from the menu pass no toast and leave result false, so the base
            // class also gets the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat choices take effect only when a playlist is loaded. Without one nothing
                // changes and the base class gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.share:
                // The service's now-playing text is preferred when it has a prepared track, with
                // the url added for url items. Otherwise the local current row is used, and
                // otherwise the app label. For example, text T with url u gives listening_to(T), a
                // space, then u.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle;

                    trackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.location;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(
                            R.string.listening_to,
                            AppLabel.getLabel(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(mi);
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each time the screen leaves the foreground, the first fully visible row and the playback
        // cursor are stored, so refreshList can restore the scroll position later.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The info dialog is filled from the trackInfo fields. The artist, album, year, stream
            // stats and description sections each show their heading, divider and text together
            // only when the string is not empty, and hide all three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View heading;
                View divider;

                tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // The title line always shows, with track_has_no_title standing in when it is
                    // empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView;

                        scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text is laid out.
                            // Restoring trackInfoScrollY before layout would find nothing to
                            // scroll.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Starts the fetch for the parked row. Live streams use MetadataLoadTask on the
            // location unless that location matches lastBadHtml. Asset rows open a file descriptor
            // for AssetMetadataTask, and every other row uses RemoteMetadataTask on its location.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.location)) {
                        MetadataLoadTask.ResultCallback listener;
                        pendingTrackInfoItem = item;
                        listener = new Audio209257MetadataCallback(this, item);
                        MetadataLoadTask task = new MetadataLoadTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.location});
                    } else {
                        // The location matches the last one that failed, so the fetch is skipped
                        // and the known details are shown through the posted runnable.
                        mainHandler.post(new Audio209257ShowTrackInfoRunnable(this, item));
                    }
                } else {
                    TrackInfoCallback listener;

                    pendingTrackInfoItem = item;
                    listener = new Audio209257TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetMetadataTask;
                        try {
                            String file;

                            file = item.location;
                            // Assets sit under the playlist folder when one is set. For example,
                            // location track.mp3 in folder audio opens audio/track.mp3.
                            if (playlist.folder != null &&
                                    !"".equals(playlist.folder)) {
                                file = playlist.folder + "/" + file;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor. The catch clears the request and posts the error
                            // runnable, so the progress dialog does not stay up.
                            assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Audio209257TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        RemoteMetadataTask fileMetadataTask = new RemoteMetadataTask(listener);
                        trackInfoTask = fileMetadataTask;
                        fileMetadataTask.execute(new String[]{item.location});
                    }
                }
            } else {
                // With no parked item, the progress dialog is removed on a later pass of the
                // message loop rather than while it is still being prepared.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        boolean result;

        // Each time the menu opens, the submenu entry matching the saved mode is checked, since
        // the on-screen buttons can change shuffle and repeat too.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlayOrder playOrder = getSavedShuffleMode();
                MenuItem checkedItem;
                if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    checkedItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu repeatMenu = menuItem.getSubMenu();

            if (repeatMenu != null) {
                int checkedId;
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The row comes from pendingPosition, saved by requestPermissionForType, because the
        // system result carries only the request code.
        switch (requestCode) {
            case PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendItemToRingtoneService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendItemToRingtoneService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_READ_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendItemToRingtoneService(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The waiting pair is cleared whatever the outcome, including for codes passed on to the
        // base class.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable playlists reload here. An EXPANDED status expands again, a SAVED one reloads
     * with a limit of one day, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdBannerLoader.onActivityRestart();
            PlaylistStatus status;

            status = Audio209257_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Everything onCreate reads back is stored here, and the keys must match those reads
        // exactly, LastBad7Html included.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // AudioService is bound only once: bindRequested blocks a second bind while the first is
        // still connecting. The START intent is passed only to bindService here.
        if (!serviceBound) {
            if (!bindRequested) {
                Intent startIntent;
                bindRequested = true;
                startIntent = new Intent("com.torlelin.lantunanqiroahmp3offlineterbaru.audio.action.START", null, this,
                        AudioService.class);
                startIntent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, which is true as soon as the bind is
            // accepted, before the connection callback runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered on each start and dropped in onStop, so broadcasts are
        // handled only between the two calls.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // The seek bar is refreshed in case the service stayed connected from an earlier start.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on the way out, unless PlaylistManager is already saving
        // or expanding.
        if (playlistIsExpandable) {
            if (!Audio209257_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // A bind that has not connected yet is released too. Unbinding resets bindRequested, so
        // the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clearing trackTitleView makes the next updateSeekBar read the title from the service
        // again. seekBar is looked up again there too.
        trackTitleView = null;
        seekBar = null;
        // Takes off the spinner and also clears startProgressWhenReady, so a restart does not
        // bring the spinner back.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onToolbarSwatchReady(int primaryDark, int primary) {
        // -1 means there is no dark swatch, and the control bar keeps its background. primary is
        // passed through unchanged, so a -1 there also falls back to the theme accent.
        if (primaryDark != -1) {
            toolbarColor = primaryDark;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primary);
    }

    // Tints the player controls; -1 takes the accent color from the toolbar theme
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }
        // secondaryColor starts as the accent color and is replaced by the toolbar theme's
        // secondary text color when a toolbar theme is set. Active indicators use the accent color;
        // inactive ones use secondaryColor.
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(
                    ThemeUtils.obtainTheme(this, toolbarTheme), accentColor);
        }
        // Play, pause, prev, next, the title and both times get the accent color. Shuffle and
        // repeat start with secondaryColor until their indicators are updated.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {
        ImageButton btn;

        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            // SHUFFLE keeps the current drawable and only tints it with the accent. Every other
            // order puts back the shuffle icon tinted with secondaryColor.
            switch (playOrder) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.PlayOrder playOrder, String toastMessage) {
        Playlist servicePlaylist;

        // The local playlist, the service playlist, the indicator and the stored preference are
        // updated in that order. The service copy is not shuffled again when hasSameOrder reports
        // that it already matches the local one.
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playOrder);
        SharedPreferences prefs;

        prefs = getSharedPreferences("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                // commit writes synchronously, so a getSavedShuffleMode call right afterwards
                // reads the new name.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            // ONE_TRACK shows the repeat-one icon in the accent color. ALL_TRACKS shows the normal
            // icon in the accent color, and OFF shows it in secondaryColor.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service and the local playlist both get the mode before it is stored. A null toast
        // text, as the options menu passes, shows no message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs;

        prefs = getSharedPreferences("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor;

            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209257_activity_title);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs;

        // The file is named after a general audio activity, not this screen, so any screen opening
        // the same name reads the same modes.
        prefs = getSharedPreferences("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing stored, the OFF default is used. A stored name that is not a RepeatMode
            // constant makes valueOf throw IllegalArgumentException.
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    private Playlist.PlayOrder getSavedShuffleMode() {
        Playlist.PlayOrder result = null;
        SharedPreferences prefs;

        prefs = getSharedPreferences("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // With nothing stored, SEQUENTIAL is used. An unknown stored name makes valueOf throw
            // IllegalArgumentException.
            result = Playlist.PlayOrder.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE",
                            Playlist.PlayOrder.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.playOrder;
            } else {
                if (audioService != null) {
                    result = audioService.getPlayOrder();
                } else {
                    result = Playlist.PlayOrder.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs;

            // getPreferences opens a file private to this activity class, separate from the shared
            // mode file.
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor;

                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }

            }
        }

    }

    /**
     * Receives the result of a live-stream metadata fetch. The request is cleared at once, and the
     * dialog change runs on the UI thread through mainHandler.
     */
    void onShoutcastInfo(final AudioItem item, final LoadResult info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String nl = System.getProperty("line.separator");
                    // A null or empty result keeps only the item title. Otherwise the server name
                    // follows a blank line after the title, and the stats form the stream section.
                    if (info == null || info == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getServerName().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + info.getServerName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // For example, online status with 3 current and 2 unique listeners, peak
                        // 5, max 100 and bitrate 128 gives five lines joined by the line
                        // separator, each from its own string resource.
                        trackInfoShoutcast =
                                (info.streamStatus != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        nl +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners,
                                                info.uniqueListeners) +
                                        nl +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) +
                                        nl +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) +
                                        nl +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                    }
                    // The artist, album and year are emptied so onPrepareDialog hides them. The
                    // description comes from the playlist row, and the dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.location);
                }
            });
        }
    }

    // The helper callbacks drop the finished request the same way the in-file paths do
    void clearPendingInfoRequest() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // A new text starts at the top of the dialog
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    // A reused dialog starts at the top; onPrepareDialog reads the trackInfo fields later
    void prepareTrackInfoDialog() {
        if (trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    private void expandPlaylist() {
        Intent intent;

        // The work is described in the intent: the resource array ids, the file name, and
        // SAVE_AFTER_EXPANDING, which asks for the result to be written to that file.
        intent = new Intent("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio209257_PlaylistManager.class);
        {
            // A playlist with the shared id and the saved modes but no track arrays goes into
            // PlaylistManager's static slot before the service starts.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

            builder.id = "Audio209257/playlist_685946_245788_209257";
            builder.loadMode = Playlist.LoadMode.AUTOMATIC;
            builder.playOrder = getSavedShuffleMode();
            builder.repeatMode = getSavedRepeatMode();
            builder.ownerClassName = getClass().getName();
            Audio209257_PlaylistManager.setCurrentPlaylist(builder.build());
        }
        intent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio209257_track_files);
        intent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio209257_track_titles);
        intent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio209257_track_descriptions);
        intent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio209257_track_types);
        intent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME",
                "Audio209257_playlist.json");
        intent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED arrives or an ERROR_EXPANDING status hides it.
        showRefreshAction();
    }

    // Hands a freshly loaded playlist to the service, keeping the track that is playing selected
    private void replacePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.verifyState();
                // When the service's list is not equivalent to this screen's old one, the new list
                // is used only if it is the same playlist. The old list's index is kept when the
                // item there is still the playing one; otherwise the new list is searched by item
                // and then by location.
                if (!current.isEquivalent(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // For example, if the old index no longer points at the playing item and the
                    // new list holds that item at 2, the new list's index becomes 2. A final -1
                    // leaves its index unchanged.
                    if (index == -1 || !AudioItem.isSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfLocation(item.location);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied from the service on every path through the block,
                // as long as the service had a playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Moves the local cursor. Then, if the adapter has a row at that index and the service exists,
     * it hands over the playlist and sends play with TRACK_INDEX. If the service is not connected,
     * it also binds with the same intent; otherwise the seek bar refreshes now.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (audioListAdapter != null ? audioListAdapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Cleared so that updateSeekBar fetches the new track's title instead of keeping the
            // old one.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the title so it survives recreation, and so the Stopped handler can
        // compare it with no_track.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void showRefreshAction() {
        // Without the menu item yet, the request is kept in startProgressWhenReady until
        // onCreateOptionsMenu runs.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on every call, since onStop clears it. It is enabled
        // only while the service holds this screen's playlist, and before the track is prepared it
        // rests at 0.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The maximum is the duration, and progress is fed straight to seekTo, so all
                    // three use the service's time unit.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    // A position of -1 means unknown and shows as 0:00, just as a -1 duration
                    // does.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Ticks start only while playing. progressUpdater schedules itself again every
                    // second and stops once playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call replaces the earlier listener. Only drags by the user seek, and only
                // while this playlist is active; the time label follows the drag whenever the
                // service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar s) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Runs on the seek bar's message queue about once a second. Each run posts the next one only
     * while the service is playing, so pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = false;

        // Pause shows only when the service is playing and holds this screen's playlist. Any other
        // state shows play, and one of the two buttons is always hidden.
        if (isPlaying) {
            showPause = isPlayingCurrentPlaylist();
        }
        //play button
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        //pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getAudioEventName() {
        // Lower-cases Audio and adds _event, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;

        // True whenever the service holds this screen's playlist, whether it is playing, paused or
        // stopped.
        result = (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
        return result;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String result = null;
        // Any value other than the three RingtoneManager constants throws
        // IllegalArgumentException. The callers here pass only those three.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    private boolean canWriteSettings() {
        boolean result;

        // Settings.System.canWrite exists only from API 23; on earlier versions this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private void requestWriteSettingsPermission(final int requestCode,
                                                final int index) {
        DialogInterface.OnClickListener clickListener;

        // The request is stored before the dialog opens, so onActivityResult can resume it after
        // the settings screen.
        pendingRequestCode = requestCode;
        pendingPosition = index;
        clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent;

                        intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page for this app, and the
                        // result comes back to onActivityResult as REQUEST_WRITE_RINGTONE_PERM.
                        intent.setData(
                                Uri.parse("package:com.torlelin.lantunanqiroahmp3offlineterbaru"));
                        startActivityForResult(intent, REQUEST_WRITE_RINGTONE_PERM);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                clickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener that tells them apart by the which argument. Back or a
        // touch outside the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * External storage must be mounted, the row must exist, and live streams are refused. A
     * ringtone is additionally refused when hasPhoneService returns false.
     */
    private void sendItemToRingtoneService(int index,
                                           int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the row, the playlist folder and the RingtoneManager
                        // type. SetRingtoneReceiver listens for the RINGTONE_SET or ERROR
                        // broadcast that reports the result.
                        Intent setRingtoneDataIntent = new Intent(this, SetRingtoneService.class);

                        setRingtoneDataIntent.putExtra(
                                "com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        setRingtoneDataIntent.putExtra(
                                "com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneDataIntent.putExtra(
                                "com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneDataIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();

        }
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as click and selection listener and
            // with this screen's row layout. Later calls swap the playlist inside the existing
            // adapter.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio209257));
            } else {
                PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }

            }
            SharedPreferences prefs;
            int listIndex;

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Restores the scroll position saved by savePlaylistState, or the top when none is
                // stored.
                listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingPlaylistLoad && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so track 0 starts when the service is stopped, or when
                // it is paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
                pendingPlaylistLoad = false;
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having phone service. Otherwise any phone
        // type other than PHONE_TYPE_NONE does.
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] result = getResources().getStringArray(R.array.activity_000_classes);
        return result;
    }

    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.action.SAVE",
                null, this, Audio209257_PlaylistManager.class);
        intent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME",
                "Audio209257_playlist.json");
        // The playlist is passed through the static setCurrentPlaylist slot, not the intent, so it
        // is set before the service starts.
        Audio209257_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // One Toast is reused, so quick mode changes replace the message instead of stacking
            // new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * A background pass over every row that matches cache entries to the files on disk and to the
     * player's state. It returns true when anything changed, so onPostExecute redraws the list,
     * and owner must be set before execute.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio209257 owner;

        @Override
        protected Object doInBackground(Object... params) {
            boolean result = false;

            // Without a playlist or a bound cache the pass changes nothing and returns false.
            if (owner.playlist != null && owner.cacheService != null) {
                int n;
                boolean autoDeleteCache = CachePreferences.isAutoDeleteEnabled();
                boolean autoDownloadCache = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSamePlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    n = owner.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.location;
                            // For a different playlist the current item is AudioItem.empty(), and
                            // isSamePlaylist already keeps the current-item updates below from
                            // running.
                            boolean isCurrentItem = audioItem.matches(currentItem);

                            if (owner.cacheService.contains(url)) {
                                CacheItem cacheItem;
                                boolean okToUse;

                                cacheItem = owner.cacheService.getItem(url);
                                // An available entry stays available only when auto-delete is on
                                // and its file exists at the cache path. For example, with
                                // auto-delete on and the file gone, setAvailable(url, false) is
                                // called and result becomes true.
                                if (cacheItem.available) {
                                    okToUse = autoDeleteCache;
                                    if (okToUse) {
                                        okToUse = owner.cacheService != null &&
                                                url != null && url.length() > 0 &&
                                                new File(owner.cacheService.getPath(
                                                        url)).exists();
                                    }
                                    if (!okToUse) {
                                        owner.cacheService.setAvailable(url, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded when auto-download is on.
                                // Otherwise, a PLAYING or STREAMING entry that is not the
                                // service's current item is set to STOPPED.
                                if (autoDownloadCache &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() &&
                                            !audioItem.type.isLiveStream()) {
                                        owner.cacheService.download(audioItem.location, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isSamePlaylist || !isCurrentItem)) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (isSamePlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player, only the availability check runs for each row.
                    n = owner.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String url = audioItem.location;

                            if (owner.cacheService.contains(url)
                                    && owner.cacheService.getItem(url).available) {
                                boolean okToUse;

                                okToUse = autoDeleteCache;
                                if (okToUse) {
                                    okToUse = owner.cacheService != null &&
                                            url != null && url.length() > 0 &&
                                            new File(owner.cacheService.getPath(
                                                    url)).exists();
                                }
                                if (!okToUse) {
                                    owner.cacheService.setAvailable(url, false);
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean actionResult = (Boolean) result;
            // Nothing is redrawn after a cancel or when nothing changed.
            if (!isCancelled() && actionResult) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }

        @Override
        protected void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // another screen's playback does not move these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.STATE_CHANGED".equals(action)) {
                    String value = intent.getStringExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.STATE");
                    intent.getIntExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.PLAYER_TYPE", 0);
                    // A missing state extra or an unknown name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                    switch (state) {
                        // Preparing shows the title and the pause button, ends any blinking and
                        // puts the time back to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        // Stopped resets the bar and the time, shows play, ends blinking, and
                        // clears the title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // The list is redrawn after every state change, whichever state it was.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra(
                                "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String s = intent.getStringExtra(
                            "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. Real text is blanked while the service is
                    // stopped, unless the title already reads no_track.
                    if (s == null || s.length() == 0) {
                        s = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            s = "";
                        }
                    }
                    setTrackTitle(s);
                } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra(
                            "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isSamePlaylist is judged against the old playlist before the swap below. It is
                // also true when the service holds no playlist.
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(
                                        playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playOrder = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio209257_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded list takes the saved modes, goes to the service through
                    // replacePlaylist, and redraws the list and the indicators.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    replacePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Only the load path saves again. The expand path saves nothing here, since
                    // expandPlaylist already asked for a save through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to a full expansion from the resource arrays.
                expandPlaylist();
            } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(
                                        playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlayOrder playOrder = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio209257_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    replacePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();
            } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name, and only ERROR_EXPANDING has any
                    // effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
