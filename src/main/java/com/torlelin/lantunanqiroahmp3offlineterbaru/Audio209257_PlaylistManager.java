package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results as broadcasts.
 */
public class Audio209257_PlaylistManager extends IntentService {

	// action strings
	public static final String ACTION_CANCEL =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.action.SAVE";

	// extra data passed with an intent
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// intents broadcast by this class
	public final static String BROADCAST_ERROR =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.broadcast.ERROR";
	public final static String BROADCAST_PLAYLIST_LOADED =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// shared preferences for the service
	public static final String PREFS_NAME =
			"com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209257.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * This is static, so it is shared by all instances in the process and stays after the service
	 * stops.
	 */
	private static Playlist currentPlaylist;

	// data object for loading and saving playlists
	private volatile Playlist.PlaylistLoader playlistStore;
	// data object for playlist expanding
	private volatile Playlist.PlaylistExpander expander;
	// status of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	public Audio209257_PlaylistManager() {
		// The name is used for the worker thread.
		super("Audio209257_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist file and copies it to a playlist data object.
	 *
	 * @param filename  - the name of the file to read
	 * @param maxAgeMillisecs  - maximum age of saved playlist file
	 * @return Playlist  - the playlist data or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist retval = null;
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// The time is taken before reading, so time spent in read() does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				playlistStore.read(this, filename);
				if (!playlistStore.isCancelled() &&
						!playlistStore.isFailed()) {

					// A timestamp in the future gives a negative age and is also treated as stale.
					// For example, with the 24 hour default, a file modified 25 hours ago has an
					// age of 90000000 ms, which is over 86400000, so it is STALE and null is
					// returned.
					final long fileage = now - playlistStore.timestamp;
					// A max age of zero or less turns off the age check, so any file that reads is
					// FRESH.
					if ( (maxAgeMillisecs > 0) &&
							( (fileage < 0) || (fileage > maxAgeMillisecs) ) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retval = playlistStore.parse(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ffe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retval;
	}

	/**
	 * Returns the status stored in the shared preferences of the playlist manager.
	 *
	 * @return PlaylistStatus - the stored status, or UNKNOWN if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS)) {
				// The stored string must match a PlaylistStatus constant name, because valueOf
				// throws IllegalArgumentException for any other value.
				retval = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return retval;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio209257_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Write the playlist data to a data store and broadcast
	 *  BROADCAST_PLAYLIST_SAVED. Centralizes logic for the ACTION_SAVE
	 *  and ACTION_EXPAND intent actions.
	 *
	 * @param playlist  - the data to save
	 * @param filename  - the name of the file to write
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist or a null or empty filename is reported as ERROR_SAVING, with the
		// filename in the error broadcast.
		if ( (playlist != null) &&
				(filename != null) &&
				!"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
			} else {
				try {
					playlistStore.write(this, filename);

					// SAVED is stored before the broadcast, so receivers that query getStatus()
					// see the finished state.
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the status of the manager and stores it in the shared preferences
	 *
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREFS_STATUS, status.name());
				// commit() writes synchronously, so getStatus() called from another context sees
				// the new status at once, even after this service is destroyed.
				e.commit();
			}
		}
	}

	/**
	 * Broadcast an error with the status and the filename and/or playlist id
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the current status field, so callers must call setStatus() before
		// broadcastError().
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Check if the playlist manager was expanding
	 *
	 * @return boolean - true if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check if the playlist manager was loading or expanding
	 *
	 * @return boolean - true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING) );
	}

	/**
	 * Check if the playlist manager was saving or expanding
	 *
	 * @return boolean - true if saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ( (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING) );
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// The loader is not cancelled while saving, so a write that is in progress can finish.
		if ( (status != PlaylistStatus.SAVING) &&
				(playlistStore != null) &&
				(playlistStore.isPending() || playlistStore.isRunning()) ) {

			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ( (expander != null) &&
				(expander.isPending() || expander.isRunning()) ) {

			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * ACTION_LOAD     - load the playlist from the given filename
	 * ACTION_EXPAND   - expand the playlist from the tracklist resources
	 * ACTION_SAVE     - save the current playlist to a file
	 * ACTION_CANCEL   - cancel the load or expanding of a playlist
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding()
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);

				if ( (filename == null) ||
						"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {

					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel takes precedence even if a playlist was loaded, so nothing loaded
					// after a cancel replaces the current playlist.
					if (cancelled ||
							( (playlistStore != null) &&
									playlistStore.isCancelled() ) ||
							( (expander != null) &&
									expander.isCancelled() ) ) {

						// cancel load
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {

						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast so receivers
							// calling getCurrentPlaylist() get the new one.
							Audio209257_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(
									EXTRA_FILENAME,
									filename);
							sendBroadcast(broadcast);
						}
					} else {

						// report that file was either not loaded, or found but not fresh enough
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// expand the track resource arrays
				// into a list of tracks added to the playlist
				Playlist playlist = null;
				Resources resources = null;
				int trackFilesResId = 0;
				int trackTitlesResId = 0;
				int trackDescriptionsResId = 0;
				int trackTypesResId = 0;
				boolean savePlaylist = false;
				String filename = "";

				// Expanding needs a playlist that is already loaded. A local copy keeps the same
				// playlist for the whole expand, even if setCurrentPlaylist() is called meanwhile.
				final Playlist current = currentPlaylist;
				if (current != null) {
					final String playlistId = (current != null) ? current.id : null;

					// All four resource ids must be given. The default of 0 is not a valid id, and
					// getStringArray(0) throws Resources.NotFoundException.
					trackFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save is only requested when a filename is given. A null filename still
					// reads the flag, and savePlaylist() then reports ERROR_SAVING.
					savePlaylist = ( (!"".equals(filename)) ?
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (current != null) ? current.id : null);
						savePlaylist = false;
						return;
					} else if (current != null) {
						resources = getResources();
						if (resources != null) {

							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								final String[] trackFiles =
										resources.getStringArray(trackFilesResId);
								final String[] trackTitles =
										resources.getStringArray(trackTitlesResId);
								final String[] trackDescriptions =
										resources.getStringArray(trackDescriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);

								expander.description = current.description;
								expander.album = current.album;
								expander.artist = current.artist;
								expander.artwork = current.artwork;

								playlist = expander.expand(trackFiles, trackTitles, trackDescriptions, trackTypes)
										.build();
							}
						}
					}

					if ( (expander != null) &&
							expander.isCancelled() ) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one and is announced
							// before any save, so a failed save does not undo the expand.
							Audio209257_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(
									EXTRA_PLAYLIST_ID,
									playlist.id);
							sendBroadcast(broadcast);
						}

						if (savePlaylist) {
							// save playlist to file using bits from ACTION_SAVE
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// nothing loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// save the playlist to a file
				String filename = "";
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no playlist has been loaded this reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled here on the main thread because IntentService runs queued
				// intents one at a time on its worker thread, so a cancel intent would otherwise
				// only run after the work it is meant to stop. The flags are volatile because they
				// are written here and read on the worker thread.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
