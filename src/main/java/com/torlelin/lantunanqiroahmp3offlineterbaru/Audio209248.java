/*
 * Runs a playlist screen that plays tracks through a bound AudioService and tracks their offline
 * copies through a bound AudioCacheService. The playlist is built straight from resource arrays
 * or, when expandable, is loaded, expanded and saved by Audio209248_PlaylistManager, whose
 * broadcasts install each new list and hand it to the player. onStart binds both services and
 * registers four receivers, and onStop releases all of them. Rows and their context menu play,
 * pause, rewind, download, delete, share, show track info, or set a system sound after a two-step
 * permission flow. Shuffle and repeat modes persist in shared preferences and are pushed to both
 * the local and the service playlist.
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

import com.torlelin.lantunanqiroahmp3offlineterbaru.AudioService.PlaybackState;
import com.torlelin.lantunanqiroahmp3offlineterbaru.CacheItem.CacheState;
import com.torlelin.lantunanqiroahmp3offlineterbaru.Playlist.PlayOrder;
import com.torlelin.lantunanqiroahmp3offlineterbaru.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity passes itself three times to the PlaylistAdapter constructor in
 * refreshPlaylistView, so row taps arrive in onItemClick and row menus are built in
 * onCreateItemContextMenu, while the transport buttons wired in onCreate arrive in onClick.
 */
public class Audio209248 extends AndromoActivity 
        implements View.OnClickListener, PlaylistAdapter.PlaylistClickListener,
        PlaylistAdapter.PlaylistSelectionListener {
    /**
     * One Toast is kept for showToast, so each new message replaces the text on the same object
     * instead of creating another toast.
     */
    private Toast toast = null;

    /**
     * Maps a RingtoneManager type to the display word used in the error toasts of setAsSound. Any
     * value other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws
     * IllegalArgumentException, so callers may pass only those three constants.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeLabel = null;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            typeLabel = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeLabel = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeLabel = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return typeLabel;
    }

    /**
     * Starts as STREAM and is replaced from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Background colour from the last toolbar swatch whose background was not -1;
     * onToolbarSwatchReady paints the music-controls bar with it.
     */
    private int toolbarColor;

    /**
     * The last text given to setTrackTitle. It is saved and restored with the instance state, and
     * the service receiver compares it with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;

    /**
     * Vertical offset of the track-info scroll view. onSaveInstanceState reads it from the live
     * view, and onPrepareDialog applies it only after a description has been set; 0 means the top.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are what dialog 2 displays. They are package-visible, filled by
     * showTrackInfo for stations, and saved and restored across recreation. A null or empty value
     * hides its heading, rule and text.
     */
    String trackInfoTitle;

    String trackInfoArtist;

    String trackInfoAlbum;

    String trackInfoYear;

    /**
     * Multi-line station summary built by showTrackInfo; empty when the info has no station block.
     */
    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being looked up. It is set before showDialog(3) and cleared when the
     * lookup ends or is cancelled. It is saved as a Parcelable only while set, so onCreate can
     * tell that a lookup was under way.
     */
    AudioItem pendingTrackItem;

    /**
     * Lookup task started by onPrepareDialog for dialog 3. It is cancelled by the busy dialog's
     * cancel listener and by onDestroy.
     */
    MetadataTaskBase metadataTask;

    /**
     * Location that hasNewHtml compares against; a live stream whose location equals it skips the
     * station lookup. Because it is volatile, a write from another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * Body of dialog 2. It is inflated anew each time onCreateDialog(2) runs and stays null before
     * that, so every reader checks it.
     */
    private View trackInfoView;

    /**
     * Tint for the play, pause, prev and next icons and for the title and time text. It keeps this
     * starting value if applyToolbarColors(-1) finds no toolbar theme.
     */
    private int primaryColor = -536870913;

    /**
     * Tint for the shuffle and repeat indicators in their inactive state. It is a dimmed
     * primaryColor when a toolbar theme resolves, and otherwise equals primaryColor.
     */
    private int secondaryColor = -536870913;

    private static boolean sharedHelperReady = true;

    /**
     * Static helper shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    /**
     * Set when the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu then shows the spinner and clears the flag. It is saved across
     * recreation.
     */
    private boolean progressWhenReady;

    /**
     * True only for an expandable playlist. When it is false, onCreateOptionsMenu removes the
     * refresh action.
     */
    private boolean needRefreshAction;

    /**
     * Whether the playlist comes from the playlist manager (load, expand, save) rather than
     * straight from resources. It decides the save in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * True while dialog 2 is open, and cleared by its OK and cancel handlers. When restored as
     * true, onCreate sends a playlist age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Row list. Several methods call getAdapter on it without a null check, so it must be set by
     * onCreate before any of them run.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action captured in onCreateOptionsMenu, or null when the menu has none or is not
     * built yet. While it is null, showRefreshItem records progressWhenReady instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set when playerConnection connects, and cleared when the service disconnects or onStop
     * unbinds.
     */
    private boolean serviceBound = false;

    /**
     * Also set by playTrackAt when it binds with the play intent, so onStop releases that binding
     * as well.
     */
    private boolean serviceBindRequested = false;

    /**
     * When true, the next service connection or playlist refresh starts track 0. onCreate resets
     * it to false.
     */
    private boolean restoreOnConnect;

    /**
     * The four allowed flags gate both the context-menu entry and its handler, so a disabled
     * action can neither be offered nor run.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the share action.
     */
    private boolean shareMenuVisible = true;

    /**
     * Player service taken from the binder. It is null until playerConnection connects and after
     * onDestroy, so callers check it before use.
     */
    private AudioService audioService;

    /**
     * The list shown by the adapter. It is replaced by the manager's playlist on load or expand.
     * When onServiceConnected finds that the service holds the same playlist, it is replaced by
     * the service's own object, so both sides then share one set of state.
     */
    private Playlist playlist;

    /**
     * Resource id from AppLabel, looked up once in onCreate; -1 means it has not been looked up
     * yet. It feeds the fallback share text.
     */
    int appLabelId = -1;

    /**
     * -1 means no request is pending. Otherwise this holds the context-menu group 1 to 3, and
     * pendingPosition holds the list position.
     */
    private int pendingPermType = -1;

    /**
     * Row that the pending ringtone request is for, or -1 when there is none. Every finish or
     * cancel path resets it together with pendingPermType.
     */
    private int pendingPosition = -1;

    private TextView trackTitleView;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private CacheUpdateTask cacheStatus;

    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Phase of the blinking time label, flipped on each blinkTimer tick.
     */
    private boolean blinkShown = false;

    /**
     * Created while the activity is constructed, so it posts to the UI thread. The metadata
     * results use it to touch dialogs from the main loop.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation read from the default display in onCreate; it stays -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Fills the trackInfo fields for a live station from the item and an optional LoadResult. With
     * no result, only the item title is used and no station block is built. Otherwise the server
     * name goes under the title after a blank line, and trackInfoShoutcast lists status,
     * listeners, peak, max and bitrate, one per line. Artist, album and year are cleared on every
     * path, so onPrepareDialog hides those sections.
     */
    private void showTrackInfo(final AudioItem trackItem, LoadResult loadResult) {
        // Both a null result and the empty result fall back to the bare title with an empty
        // station block.
        if (loadResult == null || loadResult == LoadResult.empty()) {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");

            String stationName = loadResult.getServerName();
            // An empty server name keeps the bare title. For title "T" and server "S", the title
            // becomes T, a blank line, then S.
            if (stationName.length() > 0) {
                trackInfoTitle = trackItem.title + newline + newline + stationName;
            } else {
                trackInfoTitle = trackItem.title;
            }

            StringBuilder b = new StringBuilder();
            // Any streamStatus other than 0 is shown as online.
            b.append(loadResult.streamStatus != 0?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)).append(newline);

            // The current and unique listener counts are formatted into one line.
            b.append(getString(R.string.metadata_current_listeners, 
                    loadResult.currentListeners, loadResult.uniqueListeners)).append(newline);

            b.append(getString(R.string.metadata_peak_listeners,
                    loadResult.peakListeners)).append(newline);

            b.append(getString(R.string.metadata_max_listeners,
                    loadResult.maxListeners)).append(newline);

            b.append(getString(R.string.metadata_bitrate,
                    loadResult.bitrate));
            trackInfoShoutcast = b.toString();
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // The description comes from the item on both paths, so a station keeps its playlist
        // description.
        trackInfoDescription = trackItem.description;
    }

    /**
     * Finishes a station lookup. It clears the pending lookup at once, then on the UI thread
     * removes the busy dialog 3 and opens dialog 2 scrolled to the top with the new fields.
     * prepareDialog 3 also calls it directly with LoadResult.empty() when the location equals
     * lastBadHtml.
     */
    void onShoutcastInfo(final AudioItem trackItem, final LoadResult loadResult) {
        // Cleared before posting, so a state save in between no longer records a lookup in
        // progress.
        pendingTrackItem = null;
        metadataTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed dialog instead of hiding it, so the next
                    // showDialog(3) builds a fresh busy dialog through onCreateDialog.
                    removeDialog(3);
                    showTrackInfo(trackItem, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before this call, because onPrepareDialog
                    // fills the view only when it is set.
                    showDialog(2);
                    hasNewHtml(trackItem.location);
                }
            });
        }
    }

    /**
     * Drops the pending lookup state without cancelling the task or touching any dialog.
     */
    void clearPendingInfoRequest() {
        pendingTrackItem = null;
        metadataTask = null;
    }

    // A new track's info opens at the top.
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * Runs before dialog 2 is shown, in some callers before the trackInfo fields are set, so it
     * only resets the reused view's scroll and reads no field.
     */
    void prepareTrackInfoDialog() {
        if (trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                sv.scrollTo(0, 0);
            }
        }
    }

    /**
     * Negative positions are ignored; any other row is played at once.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-row menu. Each entry's group id selects the action in onContextItemSelected,
     * and its item id carries the row position. The track-info entry and groups 11 to 19 need a
     * real item; groups 1 to 4 depend only on the feature flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone type, the same test setAsSound
            // repeats before starting the service.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }

            // Groups 11 to 19 are offered under the tests their handlers make.
            if (trackItem != null) {
                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (audioCacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(14, position, 0, R.string.audio_context_menu_stream);
                menu.add(15, position, 0, R.string.audio_context_menu_play);
                // isPlayingCurrentPlaylist is checked first, which also ensures playlist and
                // audioService are set before isCurrentIndex is asked.
                final boolean isCurrent =
                        isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position);
                if (isCurrent) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                // Start from beginning needs the player plus either the current row or the cache
                // service. These are the same two branches case 18 acts on.
                if ((audioService != null) && (isCurrent || (audioCacheService != null))) {
                    menu.add(18, position, 0, R.string.audio_context_menu_start_from_beginning);
                }
                menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
            }
        }
    }

    /**
     * Null or empty text shows nothing. The toast is created once with an empty message and then
     * only has its text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the value is still saved and
     * compared later. The view is looked up lazily; onStop and playTrackAt clear the cached
     * reference.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * This cached view is also the one the blink timer toggles, so blinking starts working only
     * after the first call here.
     */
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

    /**
     * True for any non-null location other than lastBadHtml. While lastBadHtml is null, every
     * non-null location counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks for the file at the path the cache service gives for this URI. It is false without
     * the service or for a null or empty URI. It is called from the cache task's worker thread.
     */
    private boolean isCacheFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Sets primaryColor and secondaryColor, then tints the control bar. A color of -1 means "use
     * the text colour of the toolbar theme"; any other value is used as is. Transport icons, title
     * and times get primaryColor, while shuffle and repeat get secondaryColor until
     * updateShuffleIndicator or updateRepeatIndicator marks an active mode with primaryColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeResId
                    (this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute did not resolve, and primaryColor keeps its
            // previous value.
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }

        // This default stands when the theme lookup below fails.
        secondaryColor = primaryColor;
        final int toolbarTheme = ThemeUtils.resolveThemeResId
                (this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getDimmedColor(
                    ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar, wires the buttons and the list, restores saved fields, then
     * chooses how the playlist arrives. An expandable playlist is requested from the manager, and
     * a fixed one is built from the four resource arrays and shown at once. If a load is already
     * running, the method waits for the manager's broadcast and shows the spinner only during an
     * expand. Finally it loads the banner, reads the rotation and applies the default toolbar
     * colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio209248_activity_title);

        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id from its own layout instead of assigning
            // it a new one.
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often.
        // Prev, next, shuffle and repeat are only looked up here for their listeners.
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

        ImageButton iconButton = null;
        iconButton = findViewById(R.id.prev);
        if (iconButton != null) {
            iconButton.setOnClickListener(this);
        }

        iconButton = findViewById(R.id.next);
        if (iconButton != null) {
            iconButton.setOnClickListener(this);
        }

        iconButton = findViewById(R.id.indicator_shuffle);
        if (iconButton != null) {
            iconButton.setOnClickListener(this);
        }

        iconButton = findViewById(R.id.indicator_repeat);
        if (iconButton != null) {
            iconButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Declares that adapter changes never change the list's own size, so row updates do not
        // force a relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is looked up only once per instance.
        if (appLabelId == -1) {
            appLabelId = AppLabel.getLabelId(this);
        }

        // trackInfo notes whether a dialog was open or a lookup was pending; below, it picks a
        // load age of 0 instead of one day.
        boolean trackInfo = false;
        if (savedInstanceState != null) {
            // These keys must match onSaveInstanceState exactly; renaming one on only one side
            // silently loses that value.
            trackInfo = showingTrackInfo = 
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                    savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, so the bar is not blank before the service
            // reports.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        restoreOnConnect = false;
        
        // A new load is requested, or a fixed playlist built, only when isLoading is false.
        // Otherwise the playlist arrives later through PlaylistManagerReceiver.
        if (!Audio209248_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable
                    (this, R.array.Audio209248_track_types, R.array.Audio209248_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAgeMillis = 0;
                if (!showingTrackInfo && !trackInfo) {
                    // A day is sent as MAX_AGE_MILLISECS. 0 is sent instead while a track-info
                    // dialog is being restored.
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                // Results of this request are handled in PlaylistManagerReceiver.
                // PLAYLIST_NOT_LOADED starts an expand from the resource arrays.
                schedulePlaylistLoad(maxAgeMillis);
            } else {
                // The fixed playlist is built from the four resource arrays with the saved shuffle
                // and repeat modes. Its id string is the same one launchPlaylistExpand uses.
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.id = "Audio209248/playlist_685946_245788_209248";
                b = b.fromResources(this, R.array.Audio209248_track_files,
                        R.array.Audio209248_track_titles, R.array.Audio209248_track_descriptions,
                        R.array.Audio209248_track_types);
                b.loadMode = Playlist.LoadMode.AUTOMATIC;
                b.playOrder = loadShuffleMode();
                b.repeatMode = loadRepeatMode();
                b.ownerClassName = getClass().getName();
                playlist = b.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start during a load, expandability is worked out again. After recreation,
            // the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable
                        (this, R.array.Audio209248_track_types, R.array.Audio209248_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio209248_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById
                (R.id.contentAdLayout);
        AdBannerLoader.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the theme's text colour; onToolbarSwatchReady may repaint
        // with swatch colours later.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves every value onCreate reads back. pendingTrackItem is written only when set, so its
     * absence means no lookup was pending. The scroll offset is taken from the live dialog only
     * while it shows; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);

        outState.putString("TrackInfoArtist", trackInfoArtist);

        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);

        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Each pause stores the list scroll position, playback state and current index through
     * savePlaylistState.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player and cache services and registers the four receivers, each guarded by its
     * field so nothing is bound or registered twice before onStop. It then syncs the controls with
     * whatever is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a change made on another screen takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once. serviceBindRequested stays set until the binding is
        // released in onStop, so a bind that has not yet connected is never requested twice.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Explicit intent to AudioService with player type 0. BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent serviceIntent = new Intent
                    ("com.torlelin.lantunanqiroahmp3offlineterbaru.audio.action.START");
            serviceIntent.setClass(this, AudioService.class);
            serviceIntent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.PLAYER_TYPE",
                    0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // cacheBound holds bindService's return value, so a bind that was refused is tried again
        // on the next start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    BIND_AUTO_CREATE);
        }

        // Player broadcasts cover state, now-playing text, position, track change and error.
        // AudioServiceReceiver acts on them only while the service holds this screen's playlist.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache receiver hears DOWNLOADED and ALREADY_IN_CACHE, and plays the row when the
        // AUTOPLAY extra is set.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Runs before any new connection is delivered, so with no service the seek bar is simply
        // disabled.
        refreshPlayerControls();
    }

    /**
     * For a manager-backed playlist, reads the manager's status on return. EXPANDED starts a new
     * expand and SAVED requests a load accepting one day of age; any other status leaves the list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdBannerLoader.onActivityRestart();

            PlaylistStatus status =
                    Audio209248_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                launchPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the playlist unless a save is already running, cancels the cache scan, unbinds both
     * services and unregisters all four receivers. The cached title and seek bar views are dropped
     * so the next start looks them up again, and the refresh spinner is taken down.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio209248_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // The cache scan reads this activity's fields from a worker thread. cancel(true)
        // interrupts it, and its loop also checks isCancelled on each row.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that has not connected yet is released too. Both flags are cleared together so the
        // next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these references makes setTrackTitle and refreshPlayerControls look the views
        // up again after the restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Cancels an unfinished metadata lookup and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Receives a background and a foreground colour. A bgColor of -1 leaves the bar's background
     * as it was. A primaryColor of -1 is passed through, and applyToolbarColors treats it as "use
     * the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(primaryColor);
    }

    /**
     * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens, so the ticks follow changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                PlayOrder order = loadShuffleMode();
                int itemId;
                // Any order other than SEQUENTIAL ticks the "on" entry.
                if (order == PlayOrder.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = loadRepeatMode();
                int itemId = 0;
                switch (repeatMode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                default:
                    itemId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem repeatSubItem = subMenu.findItem(itemId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Removes share when shareMenuVisible is false and refresh when needRefreshAction is false.
     * The refresh item is captured so showRefreshItem can replace it with a spinner, and a spinner
     * requested earlier through progressWhenReady is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = null;
        if (shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is reset to null when the action is removed, so later spinner requests
        // are recorded instead of applied.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items that are not matched here fall through to the base class. The shuffle items are
     * applied but leave handled false, so the base class also receives them. The repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        // Shows no_current_track whatever is playing.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved first. The manager then rebuilds the playlist, and the
            // spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
            savePlaylistState();
            launchPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // The share text comes from the service when it has a prepared track: its now-playing text
        // unless that is empty or no_track, followed by a space and the location for URL tracks.
        // Otherwise it is built from the playlist's current item. For example, text T and URL u
        // give listening_to(T), a space, then u.
        case R.id.share: {
            StringBuilder b = new StringBuilder();
            if ((audioService != null) && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && (trackTitle.length() > 0) && 
                        (!trackTitle.equals(getString(R.string.no_track)))) {
                    b.append(getString(R.string.listening_to, trackTitle));
                }
                
                AudioItem trackItem = audioService.getCurrentItem();
                if (trackItem != null && trackItem.isUrl()) {
                    if (b.length() > 0) {
                        b.append(" ");
                    }
                    b.append(trackItem.location);
                }
            } else {
                // A current index of -1 means no item is current, and the fallback text is used.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    b.append(buildNowPlayingText(trackItem));
                }
            }
            
            String nowPlaying;
            // With nothing found, the app label is shared inside listening_to.
            if (b.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                        AppLabel.getLabel(this, appLabelId));
            } else {
                nowPlaying = b.toString();
            }
            
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_on:
            setShuffleMode(PlayOrder.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(PlayOrder.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            handled = true;
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            handled = true;
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            handled = true;
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
            break;

        // Stop goes through startService with the service's own stop action, the same path onClick
        // uses.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }

        // Short-circuits, so the base class runs only when nothing above claimed the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the list position and the group id selects the action. Groups 11 to 19 cover
     * download with autoplay, download, cancel download, play (14 and 15), pause, stop, rewind and
     * delete.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        int position = item.getItemId();
        // An item id of -1 goes straight to the base class.
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // Setting a system sound needs the write-settings grant on API 23 and above.
                    // Once it is granted, onActivityResult continues with
                    // requestRingtonePermission for the same type and row.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 4:
                if (shareAllowed) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String nowPlaying = buildNowPlayingText(trackItem);
                            // buildNowPlayingText returns an empty string only for an item with
                            // neither a title nor a location.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppLabel.getLabel(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // The item is parked in pendingTrackItem and showDialog(3) opens the busy dialog.
            // onPrepareDialog for that dialog starts the actual lookup.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if ((trackItem != null) && trackItem.isDownloadable() &&
                        (!trackItem.type.isLiveStream())) {
                        // With the cache service bound, download is called directly; otherwise the
                        // same request goes out as a DOWNLOAD intent. The third argument matches
                        // the AUTOPLAY extra sent on the intent path: true here, false in case 12.
                        if (audioCacheService != null) {
                            audioCacheService.download
                                    (trackItem.location, false, true);
                        } else {
                            intent = new Intent
                                    ("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.action.DOWNLOAD",
                                     null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra
                                    ("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.FROM_URI", 
                                     trackItem.location);
                            intent.putExtra
                                    ("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.AUTOPLAY", 
                                     true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if ((trackItem != null) && trackItem.isDownloadable() &&
                        (!trackItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.download
                                    (trackItem.location, false, false);
                        } else {
                            intent = new Intent
                                    ("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.action.DOWNLOAD",
                                     null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra
                                    ("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.FROM_URI", 
                                     trackItem.location);
                            intent.putExtra
                                    ("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.AUTOPLAY", 
                                     false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.location);
                    }
                }
                break;

            case 14:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service holds this same playlist and this row is
            // its current index, the same test used to offer them.
            case 16:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    // startIndex is reset to 0 and auto start turned off before the command is
                    // sent, as on the other paths that hand the service a playlist or a command.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            // Rewinding the current row seeks the player to 0 and also clears its cached progress.
            // For any other row, only the cached progress is cleared, which needs the cache
            // service. Rows are redrawn when either change happened.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean cacheChanged;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress
                                    (playlist.getLocation(position), 0);
                        }
                        cacheChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress
                                (playlist.getLocation(position), 0);
                        cacheChanged = true;
                    } else {
                        cacheChanged = false;
                    }

                    if (cacheChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete goes to the bound cache service, or as a DELETE intent when the service is
            // not bound.
            case 19:
                 if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.location);
                        } else {
                            intent = new Intent
                                    ("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioCache.action.DELETE",
                                     null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra
                                    ("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.FROM_URI", 
                                     trackItem.location);
                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown groups return at once, so handled is not forced to true for them.
            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Before API 23 there is no write-settings grant, so the method reports it as held.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Dialog 2 is the track-info sheet, and dialog 3 is the indeterminate busy dialog shown while
     * a lookup runs. Managed dialogs are built once and kept until removeDialog, so the filling
     * done for each show happens in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
        case 2:
            // The view is inflated without a parent because the AlertDialog hosts it. The scroll
            // save and onPrepareDialog read it through this field.
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                final int which) {
                                    // OK and cancel both clear the flag, so a later state save no
                                    // longer restores the dialog.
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
            break;

        case 3:
            ProgressDialog busy = new ProgressDialog(this);
            dialog = busy;
            busy.setMessage(getString(R.string.getting_track_info));
            busy.setIndeterminate(true);
            busy.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Only a running task is cancelled. removeDialog then discards the busy
                    // dialog, so the next lookup builds a new one.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs before every show of a managed dialog. For dialog 2 it copies the trackInfo fields into
     * the view: the title always shows, and each of artist, album, year, station and description
     * shows its heading, rule and text only when non-empty. For dialog 3 it starts the lookup for
     * pendingTrackItem, or removes the busy dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Skipped unless showingTrackInfo is set, in which case the view keeps its previous
            // contents.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView infoTrackTitle = trackInfoView.findViewById(R.id.title_text);
                if (infoTrackTitle != null) {
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        infoTrackTitle.setText(trackInfoTitle);
                    } else {
                        infoTrackTitle.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = 
                    trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = 
                    trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = 
                    trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = 
                    trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = 
                    trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll is restored only here, after the description text is
                        // set. It is posted so that it runs after layout has measured the new
                        // text. Without a description, the saved offset is not applied.
                        final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The progress dialog (id 3) starts a lookup each time it is shown. Live streams use
            // MetadataLoadTask on the location, assets use AssetMetadataTask, and everything else
            // uses RemoteMetadataTask. Stations finish in onShoutcastInfo, tags in Audio209248TrackInfoCallback.
            final AudioItem trackItem = pendingTrackItem;
            // With no pending item there is nothing to look up, and the busy dialog is removed on
            // a later message instead of from inside its own prepare call.
            if (trackItem != null) {
                final boolean isStream = trackItem.type.isLiveStream();
                if (isStream) {
                    String html = trackItem.location;
                    // A location equal to lastBadHtml skips the network lookup and opens dialog 2
                    // with the item title alone.
                    if (hasNewHtml(html)) {
                        pendingTrackItem = trackItem;
                        // The task is kept in metadataTask so the busy dialog's cancel and
                        // onDestroy can stop it.
                        final MetadataLoadTask stationLoader =
                                new MetadataLoadTask(new Audio209248MetadataCallback(this, trackItem));
                        metadataTask = stationLoader;
                        stationLoader.execute(html);
                    } else {
                        onShoutcastInfo(trackItem, LoadResult.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    TrackInfoCallback trackInfoHandler = new Audio209248TrackInfoCallback(this, trackItem);

                    // Non-asset tracks are read by location. Asset tracks open an
                    // AssetFileDescriptor under playlist.folder; for example, folder "audio" and
                    // location "a.mp3" give "audio/a.mp3", and an empty folder keeps "a.mp3".
                    if (!trackItem.isAsset()) {
                        final RemoteMetadataTask metadataLoader =
                                new RemoteMetadataTask(trackInfoHandler);
                        metadataTask = metadataLoader;
                        metadataLoader.execute(trackItem.location);
                    } else {
                        final AssetMetadataTask metadataLoader =
                                new AssetMetadataTask(trackInfoHandler);
                        metadataTask = metadataLoader;
                        try {
                            String filename = trackItem.location;
                            String folder = playlist.folder;
                            if ((folder != null) && (!"".equals(folder))) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            metadataLoader.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio209248TrackInfoErrorRunnable(this));
                                handler.post(new Audio209248ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                    }
                }
            } else {
                // The busy dialog is removed on a later message instead of from inside its own
                // prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Asks the manager to load this screen's saved JSON file, sending maxAgeMillis as
     * MAX_AGE_MILLISECS. Results are handled in PlaylistManagerReceiver.
     */
    private void schedulePlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent
                ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.action.LOAD",
                 null, this, Audio209248_PlaylistManager.class);
        loadIntent.putExtra
                ("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME",
                 "Audio209248_playlist.json");
        loadIntent.putExtra
                ("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                 maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Places a playlist built with only the id, load mode and saved modes in the manager's static
     * slot. It then sends the four resource-array ids and the file name with SAVE_AFTER_EXPANDING
     * set. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void launchPlaylistExpand() {
        Intent expandIntent = new Intent
                ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.action.EXPAND",
                 null, getApplicationContext(), Audio209248_PlaylistManager.class);

        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.id = "Audio209248/playlist_685946_245788_209248";
        b.loadMode = Playlist.LoadMode.AUTOMATIC;
        b.playOrder = loadShuffleMode();
        b.repeatMode = loadRepeatMode();
        b.ownerClassName = getClass().getName();
        Playlist defaultPlaylist = b.build();

        // This static slot is shared with savePlaylistToFile and read back through
        // getCurrentPlaylist in PlaylistManagerReceiver.
        Audio209248_PlaylistManager.setCurrentPlaylist
                (defaultPlaylist);

        expandIntent.putExtra
                ("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILES_RES_ID",
                 R.array.Audio209248_track_files);
        expandIntent.putExtra
                ("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.TITLES_RES_ID",
                 R.array.Audio209248_track_titles);
        expandIntent.putExtra
                ("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                 R.array.Audio209248_track_descriptions);
        expandIntent.putExtra
                ("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                 R.array.Audio209248_track_types);
        expandIntent.putExtra
                ("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME",
                 "Audio209248_playlist.json");
        // SAVE_AFTER_EXPANDING is true, so the expanded list is written to the same file that
        // schedulePlaylistLoad reads.
        expandIntent.putExtra
                ("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                 true);
        startService(expandIntent);

        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the new playlist. It then scrolls
     * to the row stored by savePlaylistState, or to 0 when nothing is stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter
                    (this, this, this, playlist,
                            R.layout.audio_list_row_audio209248));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is the first fully visible row recorded at the last pause or refresh.
                int listViewIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listViewIndex);
                }
            }

            // restoreOnConnect plays track 0 only when the service is stopped, or paused on
            // another playlist, so a paused track of this list is kept.
            if (restoreOnConnect && 
                    (playlist != null) && (audioService != null)) {
                final boolean isPlayingCurrentPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrackAt(0);
                }
                restoreOnConnect = false;
            }
        }
    }

    /**
     * Returns the saved REPEAT_MODE name, defaulting to OFF. valueOf throws on a stored name that
     * is not a RepeatMode and never returns null, so the fallback below runs only when no
     * preferences object is returned.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }

        // Fallback order: the local playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
     * fallback order.
     */
    private PlayOrder loadShuffleMode() {
        PlayOrder playOrder = null;

        SharedPreferences prefs = getSharedPreferences("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String orderName = prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
            playOrder = PlayOrder.valueOf(orderName);
        }

        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    /**
     * Applies the order to both the local playlist and the service's. The service copy is shuffled
     * only when it does not already share the local order, for example when both are one object
     * after onServiceConnected, so the list is not shuffled twice. Then it updates the indicator,
     * saves PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(PlayOrder playOrder, String text) {
        if (playlist != null) {
            playlist.playOrder = playOrder;

            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        // The service may hold a different playlist, which still takes the new order.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playOrder = playOrder;

            if (playOrder == PlayOrder.SHUFFLE) {
                boolean needsShuffle = true;

                if (playlist != null) {
                    needsShuffle =
                            !audioServicePlaylist.hasSameOrder(playlist);
                }

                if (needsShuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        // The indicator follows the argument, not what the playlists hold.
        updateShuffleIndicator(playOrder);

        SharedPreferences prefs = getSharedPreferences("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, then updates the indicator and
     * REPEAT_MODE. onClick cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF through here.
     */
    private void setRepeatMode(RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.torlelin.lantunanqiroahmp3offlineterbaru.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Cache service from its binder, null until cacheConnection connects. The cache task's worker
     * thread reads it too.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's result from onStart, is set again on connect, and is cleared on
     * disconnect or unbind.
     */
    private boolean cacheBound;
    
    /**
     * On connect, it points the service at this screen's cache file and starts a CacheUpdateTask
     * to bring row states up to date; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache file is switched before the scan starts.
            audioCacheService.switchCache("Audio209248_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio209248.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * On connect, syncs the controls, starts blinking if the player is paused, then reconciles
     * playlists. An empty or missing service playlist receives this one. If the service already
     * holds the same playlist, its object replaces the local playlist and the adapter's list, so
     * both sides share state. A different playlist in the service is left alone. Finally the
     * indicators are refreshed from the saved modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so it reflects the service's playlist as
            // it stood at connect.
            refreshPlayerControls();

            // A service that is already paused starts the blinking time label, as a Paused
            // broadcast would.
            if (audioService.getState() == PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service gets this playlist with startIndex 0 and auto start off, so it
                    // holds the list without playing.
                    if ((servicePlaylist == null) || 
                            (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else {
                        // Same playlist: the service's object is adopted here, so later changes to
                        // playlist are seen by the service.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // restoreOnConnect is cleared after use, so the automatic play happens at most
                    // once.
                    if (restoreOnConnect) {
                        playTrackAt(0);
                        restoreOnConnect = false;
                    }
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * True when the service is bound and its playlist isSamePlaylist as the local one. It compares
     * playlists only, not the playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlayingCurrentPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            isPlayingCurrentPlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isPlayingCurrentPlaylist;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service, but only while the
     * service holds this playlist; otherwise the bar is disabled. A prepared player sets the
     * maximum to the duration and the progress to the position, with -1 shown as 0:00, and a
     * playing one starts the one-second progressUpdater.
     */
    private void refreshPlayerControls() {
        // Looked up on every call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            final boolean isPlayingCurrentPlaylist =
                    isPlayingCurrentPlaylist();

            if ((audioService != null) && (isPlayingCurrentPlaylist)) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is refreshed only when the view reference is not cached, which is
                    // the case after onStop and after playTrackAt.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    
                    // A position of -1 resets the bar and shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every refresh. It seeks only on user
                // drags and only while the service still holds this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged
                                (SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && (audioService != null)) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // The time label follows the drag even when no seek is sent.
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {}
                    });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Marks the row as current, then plays it through the service with TRACK_INDEX set to that
     * row. Nothing is sent unless the adapter returns an item for the index and the service
     * reference exists.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, which holds the same playlist after refreshPlaylistView
        // or onServiceConnected.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;

        if (adapter != null) {
            trackItem = adapter.getItem(index);
        }

        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                audioService.setAutoStart(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                serviceIntent.putExtra
                        ("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.TRACK_INDEX", index);
                    
                startService(serviceIntent);

                // Clearing the cached title view lets the next refreshPlayerControls fetch the new
                // now-playing text.
                trackTitleView = null;

                // Binding with the play intent sets serviceBindRequested, so onStop releases this
                // binding too. When already bound, the controls refresh at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    // Brings the playing position, index and state of the service's playlist over to the new playlist.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // When the service's playlist is equivalent to the local one, only the state is
                // copied. Otherwise the new list must be the same playlist, or the method returns
                // and leaves the service untouched.
                if (!servicePlaylist.isEquivalent(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if its item is the one actually playing.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by location. For example, service index 3 with the playing item now
                    // at row 5 of the new list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfLocation(currentItem.location);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, including the
                // equivalent case.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isParentReachable() {
        return sharedHelper.canReachParent(this, "material");
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index in the
     * activity's own preferences. In this class only listIndex is read back, by
     * refreshPlaylistView.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            if (listViewIndex == -1) {
                listViewIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listViewIndex);

                    if (playlist != null) {
                        prefsEditor.putString
                                ("playerState", playlist.playbackState.name());
                        prefsEditor.putInt
                                ("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Replaces the refresh action with a spinner. When the action does not exist yet, it sets
     * progressWhenReady so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem,
                    new android.widget.ProgressBar(this));
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh action and cancels any deferred spinner request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Leaves the time label visible after stopping, since the last tick may have hidden it. It
     * needs both the timer and a cached label.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks the seek bar up if onStop cleared it, then shows position 0 and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Reads the saved modes, not the playlist's, so the indicators follow the preferences.
     */
    private void updateIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Registered for RINGTONE_SET and ERROR from SetRingtoneService. It tells the two actions
     * apart and takes no further action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered for DOWNLOADED and ALREADY_IN_CACHE. It reads only the AUTOPLAY and FROM_URI
     * extras, not the action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Download and play: the row plays once its file is in the cache.
            if (intent.getBooleanExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.AUTOPLAY", false)
                    && (playlist != null)) {
                int index = playlist.indexOfLocation(
                        intent.getStringExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.FROM_URI"));
                // A location that is not in the list gives an invalid index, and nothing plays.
                if (playlist.isValidIndex(index)) {
                    playTrackAt(index);
                }
            }
        }
    }

    /**
     * Updates the controls from player broadcasts, ignoring every one unless the service holds
     * this screen's playlist. State changes set the buttons, progress and blinking and redraw the
     * rows; position changes move the bar; text changes set the title; errors replace the title
     * with the message. TRACK_CHANGED takes no branch.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked once per broadcast, before the action is read.
            boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();

            if (isPlayingCurrentPlaylist) {
                if ("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent
                            .getStringExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.STATE");
                    intent.getIntExtra
                            ("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing or unknown STATE extra.
                    PlaybackState state = PlaybackState.valueOf(stateText);
                    switch (state) {
                    // Preparing shows the pause button at once, stops blinking and resets the bar
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets progress, shows play and keeps the time label visible.
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // The title is cleared unless it already shows no_track.
                        if ((statusText != null) && 
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerControls();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;

                    default:
                        break;
                    }

                    // Every state change redraws all rows.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                                "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlaying =
                            intent.getStringExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. While the player is stopped, any text is blanked
                    // unless the title already shows no_track.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        final PlaybackState state = audioService.getState();
                        if ((state == PlaybackState.Stopped) &&
                            (statusText != null) &&
                            (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.TRACK_CHANGED".equals(action)
                        && "com.torlelin.lantunanqiroahmp3offlineterbaru.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Last step before setAsSound. With storage permission already held, it applies the sound at
     * once. Otherwise it asks for permission, first showing a rationale dialog when the platform
     * requests one. The request code is the type (1 ringtone, 2 notification, 3 alarm), and
     * onRequestPermissionsResult finishes with pendingPosition.
     */
    private void requestRingtonePermission(final int type, final int position) {
        pendingPermType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK sends the real permission request, while Cancel, any other
            // button or back clear the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale
                    (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermType = -1;
                            pendingPosition = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio209248.this, 
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                    pendingPermType);
                            break;

                        default:
                            pendingPermType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, 
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // A type outside 1 to 3 sets nothing but still clears the pending request.
            switch (type) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingPermType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Codes 1 to 3 are the ringtone types used as request codes. The position comes from
     * pendingPosition, not from the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            // An empty or denied result sets nothing.
            if ((grantResults.length > 0) && 
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
        case 2:
            if ((grantResults.length > 0) && 
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            
        case 3:
            if ((grantResults.length > 0) && 
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        // The parked request is cleared for every code, including those passed to the base class.
        pendingPermType = -1;
        pendingPosition = -1;
    }

    /**
     * Request 50 comes from the write-settings screen opened by requestWriteSettings. The grant is
     * checked again instead of relying on resultCode. If it is held, the parked type and row move
     * on to the storage step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both parts must still be set, since a cancel elsewhere may have cleared them.
                if ((pendingPermType != -1) && (pendingPosition != -1)) {
                    requestRingtonePermission(pendingPermType, pendingPosition);
                }
            } else {
                pendingPermType = -1;
                pendingPosition = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Parks the request, then asks the user to grant write-settings. OK opens this package's
     * settings page with request 50; Cancel, any other button or back clear the request.
     */
    private void requestWriteSettings(final int type, final int position) {
        pendingPermType = type;
        pendingPosition = position;
        
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermType = -1;
                    pendingPosition = -1;
                    break;
                    
                case DialogInterface.BUTTON_POSITIVE:
                    Intent writeSettingsIntent = 
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI names this app, so the settings screen opens on its own
                    // entry.
                    writeSettingsIntent.setData(Uri.parse
                            ("package:com.torlelin.lantunanqiroahmp3offlineterbaru"));
                    startActivityForResult(writeSettingsIntent, 50);
                    break;
                    
                default:
                    pendingPermType = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * One listener serves both OK and Cancel, and callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, 
            DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Builds "title (artist, album, year)" and omits the empty parts. For example, "Song" with
     * artist "A" and album "B" gives "Song (A, B)", and "Song" alone stays "Song". URL tracks
     * append their location, and a track with no title uses its location alone. The text is
     * wrapped in listening_to, and is empty for a track with neither.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String nowPlayingText = "";

        if (trackItem != null) {
            String title = trackItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if ((artist != null) && (artist.length() > 0)) {
                    hasArtist = true;
                }
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((year != null) && (year.length() > 0)) {
                    hasYear = true;
                }

                nowPlayingText = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    // Parts are joined with a comma and a space in the order artist, album, year.
                    // For example, artist "A" and year "1999" give "Song (A, 1999)".
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlayingText += year;
                            }
                        }
                    }
                    nowPlayingText += ")";
                }

                // Only titled URL tracks get the location appended; an untitled track already uses
                // its location as the whole text.
                if (trackItem.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += trackItem.location;
                }
            } else {
                String location = trackItem.location;
                if ((location != null) && (location.length() > 0)) {
                    nowPlayingText = trackItem.location;
                } else {
                    nowPlayingText = "";
                }
            }
        }

        // Empty text stays empty so callers can choose their own fallback.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Posted on the seek bar every second while the player plays, it moves the bar and the time
     * label. It stops rescheduling once isPlaying is false or the seek bar reference is cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows pause while playing and play otherwise. Playback counts only while the service holds
     * this playlist, so playback of another list shows the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isReallyPlaying = isPlaying &&
                isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isReallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isReallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set by cacheConnection and cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Walks the playlist on a worker thread and brings cache entries in line with playback.
     * Available entries are checked against auto-delete and the file, queued ones are downloaded
     * when auto-download is on, and playing or streaming rows that are not current become STOPPED.
     * The current row becomes STREAMING, PLAYING or PAUSED. It returns whether anything changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. The task reads the playlist and both services
         * through it.
         */
        Audio209248 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheListChanged = false;
            if ((activity.playlist != null) && 
                    (activity.audioCacheService != null)) {
                final boolean autoDeleteCache = CachePreferences.isAutoDeleteEnabled();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                
                if (activity.audioService != null) {
                    final boolean isPlayingCurrentPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = null;
                    if (isPlayingCurrentPlaylist) {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        // With another playlist playing, AudioItem.empty() is what each row is
                        // matched against.
                        currentAudioItem = AudioItem.empty();
                    }
    
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
    
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            final String trackUri = trackItem.location;
                            final boolean matchesCurrent = 
                                    trackItem.matches(currentAudioItem);
    
                            if (activity.audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
    
                                // An available entry stays available only when autoDeleteCache is set and
                                // its file exists. In every other case it is marked unavailable.
                                if (cacheItem.available) {
                                    boolean okToUse = false;
                                    if (autoDeleteCache) {
                                        if (activity.isCacheFilePresent(trackUri)) {
                                            okToUse = true;
                                        }
                                    }
    
                                    if (!okToUse) {
                                        activity.audioCacheService.setAvailable(trackUri, false);
                                        cacheListChanged = true;
                                    }
                                }
    
                                CacheState cacheState = cacheItem.state;
    
                                // With auto-download on, a QUEUED entry starts a download without
                                // autoplay, but only for downloadable tracks that are not live
                                // streams.
                                if (autoDownload && 
                                        cacheState == CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && 
                                            !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download
                                                (trackItem.location, false, false);
                                    }
                                } else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
                                    if (!isPlayingCurrentPlaylist ||
                                            !matchesCurrent) {
                                        activity.audioCacheService.setStatus
                                                (trackUri, CacheState.STOPPED);
                                        cacheListChanged = true;
                                    }
                                }
                            }
    
                            // The current row's cache state follows the player; a stopped player
                            // leaves it unchanged.
                            if (isPlayingCurrentPlaylist && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus
                                                (trackUri, CacheState.STREAMING);
                                        cacheListChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus
                                                (trackUri, CacheState.PLAYING);
                                        cacheListChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus
                                            (trackUri, CacheState.PAUSED);
                                    cacheListChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the availability check runs.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
    
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            final String trackUri = trackItem.location;
    
                            if (activity.audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
    
                                if (cacheItem.available) {
                                    boolean okToUse = false;
                                    if (autoDeleteCache) {
                                        if (activity.isCacheFilePresent(trackUri)) {
                                            okToUse = true;
                                        }
                                    }
    
                                    if (!okToUse) {
                                        activity.audioCacheService.setAvailable(trackUri, false);
                                        cacheListChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(cacheListChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheListChanged = (Boolean) result;

            // Rows are redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && cacheListChanged && 
                    (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * SEQUENTIAL and unknown orders show the shuffle icon in secondaryColor. SHUFFLE keeps the
     * current icon and tints it with primaryColor.
     */
    private void updateShuffleIndicator(PlayOrder playOrder) {
        final ImageButton indicator =
                findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (playOrder) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF uses the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * and ALL_TRACKS the repeat icon in primaryColor.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        final ImageView indicator = 
                findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));

                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));

                indicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                // This filter is set last, so primaryColor is the tint that stays.
                indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                
                indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Publishes the current playlist in the manager's static slot and asks the manager to write
     * the JSON file. onStop calls it unless a save is already running, and a PLAYLIST_LOADED reply
     * calls it as well.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent(
                "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.action.SAVE",
                null, this, Audio209248_PlaylistManager.class);
        saveIntent.putExtra
                ("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME",
                 "Audio209248_playlist.json");
        Audio209248_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the manager's playlist with the
     * saved modes, carry the service's position over, redraw, and hand the list to the service
     * when it held none or the same one. LOADED also saves and syncs the controls; NOT_LOADED
     * starts an expand; EXPANDED and an ERROR_EXPANDING status remove the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean updatePlaylist = false;
            if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced, so isSamePlaylist compares against the
                // old list.
                updatePlaylist = 
                        (audioService != null) && ((audioService.getPlaylist() == null) || 
                        audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = loadRepeatMode();
                PlayOrder shuffleMode = loadShuffleMode();

                Playlist newPlaylist =
                            Audio209248_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    savePlaylistToFile();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();

                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist()) {
                        PlaybackState playbackState = audioService.getState();
                        if (playbackState == PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or stale saved file falls back to expanding from the resource arrays.
                launchPlaylistExpand();
            } else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                updatePlaylist = 
                        (audioService != null) && ((audioService.getPlaylist() == null) || 
                        audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode repeatMode = loadRepeatMode();
                PlayOrder shuffleMode = loadShuffleMode();

                Playlist newPlaylist =
                            Audio209248_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is removed even when no playlist came back.
                hideRefreshItem();
            } else if (!"com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra
                        ("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a STATUS string that is not a PlaylistStatus.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio209248_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the transport buttons. Play sends this playlist to the service and plays its current
     * index, or 0 without a playlist. Prev and next go to the service while it holds this
     * playlist; otherwise they only move the local current row and redraw, without playing.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    serviceIntent.putExtra(
                            "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0
                    );
                    serviceIntent.putExtra(
                            "com.torlelin.lantunanqiroahmp3offlineterbaru.extra.PLAYER_TYPE",
                            0
                    );

                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    // isPlayingCurrentPlaylist being true guarantees that audioService is set
                    // here.
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL is the advance reason given to the playlist.
                    playlist.moveNext
                            (Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, so it stays in step with the menu ticks.
                if (loadShuffleMode() == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The cycle also reads the saved mode; an unknown value changes nothing.
                RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Each receiver field is non-null exactly while its receiver is registered, from onStart to
     * onStop.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Hands SetRingtoneService the item, folder and type once all checks pass: storage mounted,
     * playlist present, valid row, not a live stream, and a phone radio for ringtones. Each failed
     * check shows its own toast, and getTypeLabel names the sound type in two of them.
     */
    private void setAsSound(final int position, final int type) {
        // The sound is copied only while external storage is mounted.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem trackItem = playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null;
                if (trackItem != null) {
                    if (!trackItem.type.isLiveStream()) {
                        // Notification and alarm sounds skip the phone check; only TYPE_RINGTONE
                        // needs a phone type.
                        if (hasPhoneService() || 
                                (type != RingtoneManager.TYPE_RINGTONE)) {
                            final Intent intent = new Intent
                                    (Audio209248.this, SetRingtoneService.class);
                            intent.putExtra
                                    ("com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.AUDIO_ITEM",
                                     trackItem);
                            intent.putExtra
                                    ("com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.AUDIO_FOLDER",
                                     playlist.folder);
                            intent.putExtra
                                    ("com.torlelin.lantunanqiroahmp3offlineterbaru.SetRingtoneService.RINGTONE_TYPE",
                                     type);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio209248.this, 
                                    R.string.unable_to_set_ringtone_on_wifi, 
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio209248.this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio209248.this, 
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio209248.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio209248.this, 
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), 
                    Toast.LENGTH_LONG).show();
        }
    }

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the label view has been cached. blinkShown starts false, so the
            // first tick hides the label and the next one shows it.
            if (currentTimeView != null) {
                if (blinkShown) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkShown = !blinkShown;
            }
        }
    });
}
