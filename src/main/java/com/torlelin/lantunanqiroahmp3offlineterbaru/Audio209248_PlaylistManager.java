package com.torlelin.lantunanqiroahmp3offlineterbaru;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results by broadcast.
 */
public class Audio209248_PlaylistManager extends IntentService {
	/** The current playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * This in-memory copy feeds broadcastError and onDestroy. setStatus also persists it for
	 * readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio209248_PlaylistManager() {
		super("Audio209248_PlaylistManager");
	}

	/**
	 * Returns the current playlist.
	 * 
	 * @return the current playlist, or null if none has been loaded or
	 *         expanded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null if the file is stale, missing or unreadable, or if the load is cancelled or
	 * fails. On cancel no status is set here, so the caller's LOADING remains; a failure gives
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist pl = null;
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The start time is taken before the load, so age is measured from when loading
				// began.
				long start = System.currentTimeMillis();
				storage.read(this, filename);

				if (!storage.isCancelled() && !storage.isFailed()) {
					// check whether the file is too old
					long age = start - storage.timestamp;

					// A maxAge of 0 or less turns the age check off. A negative age (timestamp in
					// the future) counts as stale. With maxAge 86400000 and a file 25 h old, age
					// is 90000000, so the status is STALE and null is returned.
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {

						pl = storage.parse(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND, apart from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Returns the status of the last load, expand or save operation.
	 * 
	 * @param base
	 *            the context whose preferences hold the status
	 * @return the current status of the playlist
	 */
	static PlaylistStatus readStatus(ContextWrapper base) {
		// Returns UNKNOWN until setStatus has stored a value at least once.
		PlaylistStatus sts = PlaylistStatus.UNKNOWN;
		// This preferences name and the key must match the ones written in setStatus.
		SharedPreferences prefs = base.getSharedPreferences(
				"com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored string is passed to valueOf, so it must be a PlaylistStatus constant
			// name. setStatus only writes sts.name().
			sts = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return sts;
	}

	/**
	 * Makes the passed-in playlist the current playlist.
	 * 
	 * @param pl
	 *            the Playlist to set as the current one.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Saves the passed-in playlist with the filename.
	 * 
	 * @param pl
	 *            the playlist to save
	 * @param name
	 *            the name to save with
	 */
	private void savePlaylist(Playlist pl, String name) {
		// A null playlist or a null or empty name falls through to ERROR_SAVING and an ERROR
		// broadcast.
		if (pl != null && name != null && !"".equals(name)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(pl);
			if (storage != null) {
				try {
					storage.write(this, name);
					setStatus(PlaylistStatus.SAVED);

					// on successful save, broadcast
					Intent bcastIntent = new Intent();
					bcastIntent.setAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME", name);
					sendBroadcast(bcastIntent);
					// Returning here skips the error path, so the code below only runs on bad
					// input or an IOException.
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(name, null);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus sts) {
		// The status is also persisted so that it can be read with
		// readStatus().

		this.status = sts;

		SharedPreferences prefs = getSharedPreferences(
				"com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edt = prefs.edit();
			if (edt != null) {
				edt.putString("STATUS", sts.name());
				edt.commit();
			}
		}
	}

	/**
	 * Filename and id extras are added only when non-null. STATUS is the in-memory status, so
	 * setStatus must be called first.
	 */
	private void broadcastError(String fileName, String plId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bcastIntent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			bcastIntent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME", fileName);
		if (plId != null)
			bcastIntent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.PLAYLIST_ID", plId);
		sendBroadcast(bcastIntent);
	}

	/**
	 * Returns whether the playlist manager service is expanding a playlist.
	 * 
	 * @param base
	 *            the activity requesting expanding status
	 * @return true if playlist expansion is in progress
	 */
	static boolean isExpanding(ContextWrapper base) {
		// These checks read the persisted status, so any component can call them without a
		// reference to the service.
		return (readStatus(base) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the playlist manager service is loading or expanding a
	 * playlist.
	 * 
	 * @param base
	 *            the activity requesting loading status
	 * @return true if playlist loading or expansion is in progress
	 */
	static boolean isLoading(ContextWrapper base) {
		PlaylistStatus status = readStatus(base);
		// EXPANDING counts as loading.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the playlist manager service is saving or expanding a
	 * playlist.
	 * 
	 * @param base
	 *            the activity requesting loading status
	 * @return true if playlist saving or expansion is in progress
	 */
	static boolean isSaving(ContextWrapper base) {
		PlaylistStatus status = readStatus(base);
		// EXPANDING counts as saving too, since an expansion can end in savePlaylist.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel a running storage operation unless a save is in progress,
		// and cancel a running expansion.
		boolean storageInProgress = status != PlaylistStatus.SAVING
				&& storage != null && (storage.isPending() || storage.isRunning());
		if (storageInProgress)
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE never
	 * overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra(
						"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist pl = loadPlaylist(fileName, maxAgeMillis);
					// Checked after the load returns, because CANCEL sets these flags from
					// onStartCommand on another thread while loading runs.
					if (cancelled || (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (pl == null) {
						// currentPlaylist is left unchanged; the activity is
						// told the playlist was not loaded so it can show an
						// error.
						Intent bcastIntent = new Intent();
						bcastIntent
								.setAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						bcastIntent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.STATUS",
								status.name());
						bcastIntent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME",
								fileName);
						sendBroadcast(bcastIntent);
					} else // succesful load
					{
						if (pl != null) {
							Intent bcastIntent = new Intent();
							bcastIntent
									.setAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load, and before
							// the broadcast, so receivers calling getCurrentPlaylist see the new
							// playlist.
							currentPlaylist = pl;
							bcastIntent.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME",
									fileName);
							sendBroadcast(bcastIntent);
						}
					}
				}
			} else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = null;
				// Work from a local copy, so a later setCurrentPlaylist does not change the source
				// of this expansion.
				Playlist oldpl = currentPlaylist;
				String playlistId = null;

				if (oldpl != null) {
					playlistId = oldpl.id;
					// All four array ids must come in the intent; 0 is used when an extra is
					// absent.
					int filesResId = intent.getIntExtra(
							"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set true and a non-empty filename. A null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean shouldSave = (!"".equals(filename) && intent
							.getBooleanExtra(
									"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldpl.id);
						return;
					} else if (oldpl != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									oldpl.id, oldpl.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								
								// carry the old playlist's properties over
								expander.creator = oldpl.creator;
								expander.annotation = oldpl.annotation;
								expander.info = oldpl.info;
								expander.image = oldpl.image;
								
								pl = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Expander cancellation is checked before pl, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if pl is non-null.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null) {
							Intent bcastIntent = new Intent();
							bcastIntent
									.setAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before sendBroadcast, so receivers get the expanded playlist
							// from getCurrentPlaylist.
							currentPlaylist = pl;
							bcastIntent.putExtra(
									"com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.PLAYLIST_ID",
									pl.id);
							sendBroadcast(bcastIntent);
						}
						// The save follows the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (shouldSave)
							savePlaylist(pl, filename);
					} else // playlist expansion errors
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else // old playlist doesn't exist; it should have been loaded!
				{
					// EXPAND needs a playlist already loaded or set as current.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread while the worker may still be busy, so CANCEL can stop a running
	 * load or expansion. The cancelled flag is never reset, so it stays true for this service
	 * instance.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209248.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
