/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, driven
 * by action intents, and reports each outcome as a broadcast. Each job moves a PlaylistStatus
 * through setStatus, which keeps it both in a field and in shared preferences so other components
 * can poll it through the static getStatus helpers. A successful load or expand stores its result
 * in the static currentPlaylist before broadcasting, and a save writes whatever playlist is
 * current at that moment. Cancel intents are caught in onStartCommand, before queueing, and set
 * flags that the running job checks after its loader or expander returns.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio209243_PlaylistManager extends IntentService {

    /**
     * Name of the preferences file holding the single "STATUS" key, read by getStatus and written
     * by setStatus.
     */
    private static final String PREFS_FILE =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209243.PlaylistManager";

    /**
     * Intent actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209243.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209243.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209243.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209243.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent back to the app, each with CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209243.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209243.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209243.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209243.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extras; STATUS carries a PlaylistStatus name, and the four resource-id extras name
     * the string arrays that an expand reads.
     */
    private static final String EXTRA_FILENAME =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance; broadcastLoaded and broadcastExpanded set
     * it just before broadcasting, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker, and both read and write these fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once a cancel sets this it stays true for the rest of this instance, so later queued load or
     * expand jobs in the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio209243_PlaylistManager() {
        super("Audio209243_PlaylistManager");
    }

    /* ************************************** Manager Status *********************************** */

    static PlaylistStatus getStatus(ContextWrapper ctx) {
        // With no stored key the result is UNKNOWN; a stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx
                .getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String s = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            rc = PlaylistStatus.valueOf(s);
        }
        return rc;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // EXPANDING counts as loading here and as saving in isSaving, so an expand shows as busy
        // to both checks.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first so broadcasts built right after read the new name; commit
        // writes synchronously, so a getStatus call from another component right after sees this
        // value.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /* ********************************* Android Service Callbacks **************************** */

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader used for a save is left alone so the write can finish; otherwise a pending or
        // running loader is marked cancelled, and an active expander is cancelled regardless of
        // status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /* ******************************************* HANDLE INTENTS **************************************** */

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker, one queued intent at a time; a null intent does
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day; zero or a negative value turns off the age check in
                // loadPlaylist.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // An empty name is still sent in the error broadcast, while a null one is left out
                // by broadcastError.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A cancel can arrive through onStartCommand while loadPlaylist runs, so it is
                // checked after the call returns and replaces whatever status loadPlaylist set.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    // Reaching here without a cancel means loadPlaylist left the status at STALE,
                    // NOT_FOUND or ERROR_LOADING, and this broadcast carries that status.
                    broadcastNotLoaded(filename);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist unexpandedPlaylist = currentPlaylist;
                boolean saveAfterExpanding = false;
                String filename = null;
                String unexpandedId = null;
                Playlist expandedPlaylist = null;

                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                unexpandedId = unexpandedPlaylist.id;
                // All four ids default to 0 when missing, and Resources.getStringArray throws
                // NotFoundException for an id that names no array, so callers must pass all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, since "".equals(null) is false; savePlaylist
                // then rejects it and reports ERROR_SAVING.
                saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                );
                // Checked before any resource array is read, so a cancel that came in before this
                // job started skips the expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expand runs so a cancel during expansion can
                        // reach it through onStartCommand or onDestroy; it takes the source
                        // playlist's id, title and four metadata fields.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (expander != null) {
                            String[] allFiles = res.getStringArray(filesResId);
                            String[] allTitles = res.getStringArray(titlesResId);
                            String[] allDescriptions = res.getStringArray(descriptionsResId);
                            String[] allTrackTypes = res.getStringArray(trackTypesResId);
                            expander.creator = unexpandedPlaylist.creator;
                            expander.info = unexpandedPlaylist.info;
                            expander.annotation = unexpandedPlaylist.annotation;
                            expander.image = unexpandedPlaylist.image;
                            expandedPlaylist = expander.expand(allFiles, allTitles, allDescriptions, allTrackTypes)
                                    .build();
                        }
                    }
                }

                // Checked after expand returns so an interrupted expansion ends as
                // CANCELLED_EXPANDING rather than as a result or an error.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // EXPANDED is set before broadcasting, and a requested save then moves the
                    // status on to SAVING, then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    broadcastExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or missing
                // filename ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so it reaches a job already
            // running on the worker; the cancel intent still goes to super and later reaches
            // onHandleIntent, which does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist rc = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the read, so the time the read takes is not counted in the file's
                // age.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled read returns null without changing the status, so it stays at
                // LOADING; a failed one gives ERROR_LOADING.
                if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.isFailed()) return rc;
                // Example: with a max age of 86,400,000 ms and a timestamp two days back, diff is
                // 172,800,000, over the limit, so STALE is set and null returned without parsing;
                // a timestamp later than now gives a negative diff and is stale too.
                long diff = now - loader.timestamp;
                if (maxAgeMillis > 0 && (diff < 0L || diff > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    rc = loader.parse(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return rc;
    }

    /**
     * Carries the current status name so receivers can tell a cancel from a failure; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so a receiver calling getCurrentPlaylist gets this playlist;
            // the intent itself carries only the id.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            sendBroadcast(intent);
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending so a receiver calling getCurrentPlaylist gets this playlist;
            // the intent itself carries only the filename.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename)

    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING path
        // below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy finds this write loader while the status is
            // SAVING and does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here skips the error path below; an IOException from write falls
                // through to it and gives ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
