/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads and parses a
 * saved playlist file; EXPAND rebuilds the current playlist from four string-array resources and
 * may save it; SAVE writes the current playlist to a file. CANCEL is acted on in onStartCommand on
 * the main thread by flagging the running loader or expander. Progress is kept in the status field
 * and persisted under the STATUS key in shared preferences, which the static readers query. The
 * static currentPlaylist is shared across the process; outcomes are announced by broadcasts in the
 * default category.
 */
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

public class Audio209231_PlaylistManager extends IntentService {

	/**
	 * These are written on the worker thread and flagged cancelled from the main thread by
	 * onStartCommand and onDestroy. They are volatile so each thread sees the other's writes.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set by a CANCEL intent and never reset for this instance, so any later LOAD or EXPAND
	 * handled by the same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by updateStatus. broadcastError and the NOT_LOADED broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it lives as long as the process rather than the service instance. It is assigned
	 * before each LOADED or EXPANDED broadcast so receivers can fetch it at once.
	 */
	private static Playlist currentPlaylist;
	
	public Audio209231_PlaylistManager() {
		super("Audio209231_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null when the load was cancelled, failed, stale, missing or hit an I/O error. The
	 * status records which case occurred. On cancel no status is written here, so LOADING remains;
	 * a failure gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the read so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.read(Audio209231_PlaylistManager.this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long ageMilliseconds = (now - playlistLoader.timestamp);
					// Example: with the default maxAge of one day (86,400,000 ms), a file stamped
					// 25 hours ago has an age of 90,000,000 and is STALE. A future timestamp,
					// which gives a negative age, is also stale. A maxAge of 0 or less skips the
					// check.
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						updateStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.parse(this);
						status = PlaylistStatus.FRESH;
						updateStatus(status);
					}
				} else if (playlistLoader.isFailed()) {
					status = PlaylistStatus.ERROR_LOADING;
					updateStatus(status);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
				updateStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
				updateStatus(status);
			}
		}		
		return playlist;
	}
	
	/**
	 * Reads the status persisted by updateStatus, so any component with a ContextWrapper can see
	 * it. A missing key gives UNKNOWN, and valueOf throws IllegalArgumentException if the stored
	 * string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209231.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				theStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return theStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename, otherwise it records ERROR_SAVING and
	 * broadcasts an error. On success the status goes from SAVING to SAVED, and PLAYLIST_SAVED
	 * carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			status = PlaylistStatus.ERROR_SAVING;
			updateStatus(status);
			broadcastError(filename, null);
		} else {
			status = PlaylistStatus.SAVING;
			updateStatus(status);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.write(this, filename);
					status = PlaylistStatus.SAVED;
					updateStatus(status);
					Intent broadcast = new Intent();
					broadcast.setAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209231.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					status = PlaylistStatus.ERROR_SAVING;
					updateStatus(status);
					broadcastError(filename, null);
				}
			}
		}
	}
		
	/**
	 * Sets the field first because broadcastError reads it. commit writes synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209231.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, plus the filename or playlist id only when non-null.
	 * Callers update the status first so the status sent belongs to this failure.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209231.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME", filename);	
		}
		if (playlistId != null) {
			broadcast.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);	
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * Each of these static checks rereads the persisted status on every call, so any component can
	 * use them without an instance of this service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override 
	public void onDestroy() {
		
		// A pending or running loader is marked CANCELLED only when the status is not SAVING. The
		// expander check below runs regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();	
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time in arrival order. A null
	 * intent does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209231.PlaylistManager.action.LOAD".equals(action)) {

				Playlist playlist = null;
				// LOADING is persisted before the filename check so isLoadingOrExpanding reports
				// true for the whole job.
				status = PlaylistStatus.LOADING;
				updateStatus(status);
				final String filename = intent.getStringExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				final long maxAgeMilliseconds = intent.getLongExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
						
				if (filename == null || "".equals(filename)) {
					status = PlaylistStatus.ERROR_LOADING;
					updateStatus(status);
					broadcastError(filename, null);										
				} else {
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// A cancel counts whether it came through the flag, the loader, or an expander
					// left from an earlier EXPAND. It overrides whatever loadPlaylist returned.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {					
						status = PlaylistStatus.CANCELLED_LOADING;
						updateStatus(status);
						broadcastError(filename, null);										
					} else {												
						if (playlist != null) {
							if (playlist != null) {
								// broadcast that playlist is loaded 
								Intent broadcast = new Intent();
								broadcast.setAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209231.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// get the loaded playlist.
								currentPlaylist = playlist;
								broadcast.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}							
						} else {
							// broadcast that playlist couldn't be loaded
							Intent broadcast = new Intent();
							// The status extra holds what loadPlaylist recorded, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							broadcast.setAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}						
					}
				}
				
			} else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209231.PlaylistManager.action.EXPAND".equals(action)) {		
				// EXPAND needs a current playlist from an earlier LOAD or setCurrentPlaylist.
				// Without one it ends in ERROR_EXPANDING with no playlist id.
				status = PlaylistStatus.EXPANDING;
				updateStatus(status);				
				Playlist playlist = null;
				// This local shadows the static field of the same name, which is why the later
				// write names the class explicitly.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// These are resource ids of four string arrays. getStringArray throws
					// Resources.NotFoundException for an id that names no array, such as the
					// default 0.
					final int filesId = intent.getIntExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAfterFilename = intent.getStringExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME");
					boolean saveAfter = true;
					// An empty filename turns saving off. A null one leaves the choice to the
					// boolean extra, and if that is true the null name reaches savePlaylist, which
					// reports ERROR_SAVING.
					if ("".equals(saveAfterFilename)) {
						saveAfter = false;
					} else {
						saveAfter = intent.getBooleanExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Checked once before expansion starts. A cancel that arrives during expand is
					// seen through the expander below.
					if (cancelled) {					
						status = PlaylistStatus.CANCELLED_EXPANDING;
						updateStatus(status);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Id and title go through the constructor. Description, image, creator
							// and location are copied from the current playlist before expand
							// builds the new one.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.image = currentPlaylist.image;
								playlistExpander.creator = currentPlaylist.creator;
								playlistExpander.location = currentPlaylist.location;
								playlist = playlistExpander
									.expand(files, titles, descriptions, trackTypes)
										.build();
								
							}
						}
					}
					
					// A cancelled expander wins even if build returned a playlist. A null expander
					// leaves playlist null, which gives ERROR_EXPANDING.
					if (playlistExpander == null || !playlistExpander.isCancelled()) {
						if (playlist != null) {
							status = PlaylistStatus.EXPANDED;
							updateStatus(status);
							if (playlist != null) {
								// broadcast that playlist is expanded
								Intent broadcast = new Intent();
								broadcast.setAction("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The qualified name writes the static field rather than the
								// shadowing local, and it is set before the broadcast goes out.
								Audio209231_PlaylistManager.currentPlaylist = playlist;
								broadcast.putExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(broadcast);
							}
							
							// The save runs after PLAYLIST_EXPANDED is sent, moving the status
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfter) {
								savePlaylist(playlist, saveAfterFilename);
							}
						} else {
							status = PlaylistStatus.ERROR_EXPANDING;
							updateStatus(status);
							broadcastError(null, playlistId);										
						}
					} else {
						status = PlaylistStatus.CANCELLED_EXPANDING;
						updateStatus(status);
						broadcastError(null, playlistId);																				
					}
					
				} else {
					status = PlaylistStatus.ERROR_EXPANDING;
					updateStatus(status);
					broadcastError(null, null);										
				}																				
				
			} else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209231.PlaylistManager.action.SAVE".equals(action)) {			
				// Saves the static current playlist. If none has been loaded, expanded or set,
				// savePlaylist records ERROR_SAVING.
				status = PlaylistStatus.SAVING;
				updateStatus(status);				
				final String filename = intent.getStringExtra("com.torlelin.lantunanqiroahmp3offlineterbaru.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename); 
				
			} else if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209231.PlaylistManager.action.CANCEL".equals(action)) {
				// do nothing here - actual work performed in onStartCommand()
			
			}
		}		
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
	 * job already running on the worker. The call to super then queues the intent for
	 * onHandleIntent as usual.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torlelin.lantunanqiroahmp3offlineterbaru.Audio209231.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}	
				// stopSelf leads to onDestroy, which also marks a pending or running loader or
				// expander as cancelled.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
