/*
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread and
 * reports each outcome as a broadcast. A loaded or expanded playlist goes into a static field that
 * other code reads through getCurrentPlaylist, and SAVE writes that same playlist. Every status
 * change passes through setStatus, which also commits it to shared preferences so readStatus,
 * isLoading, isExpanding and isSaving can check progress from any context. CANCEL is acted on in
 * onStartCommand on the main thread, which sets a volatile flag and cancels the loader or expander
 * held in volatile fields; the worker checks these after its work returns.
 */
package com.mivorio.dev637484.app628912;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves the current playlist and reports
 * the results with Intent broadcasts.
 */
public class Audio158709_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives this service instance and stays visible to callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced on every load and save. onStartCommand and onDestroy set its mode to CANCEL to stop
	 * a read or write in progress.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a CANCEL intent and never cleared here, so any later LOAD or EXPAND handled by
	 * the same instance also reports cancellation.
	 */
	private volatile boolean cancelRequested;

	public Audio158709_PlaylistManager() {
		super("Audio158709_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loads the playlist from the given file, unless the file is older than
	 * the given maximum age.
	 *
	 * @return The loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxExpiryMS) {
		// Stays null for stale, missing, failed or cancelled files, and the caller tells these
		// apart by status and cancel flags.
		Playlist newPlaylist = null;
		
		// Stored in the field rather than a local so that a CANCEL arriving on the main thread can
		// reach it.
		this.playlistLoader = new Playlist.PlaylistFile();
		if (this.playlistLoader == null) {
			/* We're finished here */
			return null;
		}
		
		try {
		    // Taken before open, so the age check is measured from the moment the load started.
		    long now = System.currentTimeMillis();
			this.playlistLoader.open(this, filename);
			// Only read the playlist if opening the file was neither cancelled nor failed.
			if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
				// Check if file is expired.
				long lastModifiedTime = this.playlistLoader.lastModified;
				// With the default one-day limit of 86,400,000 ms, a file modified 25 hours
				// earlier gives a lifetime of 90,000,000 ms and counts as stale. A negative
				// lifetime, from a modification time in the future, is stale as well, and a limit
				// of zero or less disables the check.
				long lifetime = now - lastModifiedTime;
				
				if (maxExpiryMS > 0 && (lifetime < 0 || lifetime > maxExpiryMS)) {
					// The file is not read, so null is returned and the caller broadcasts
					// PLAYLIST_NOT_LOADED carrying STALE.
					setStatus(PlaylistStatus.STALE);
				
				} else {
					newPlaylist = this.playlistLoader.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (this.playlistLoader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this catch must come first to
			// report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return newPlaylist;
	}
	
	/**
	 * Returns the value last committed by setStatus, or UNKNOWN if none was ever stored.
	 * Enum.valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager", MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {			
		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
		// ERROR broadcast, which omits the filename when it is null.
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field like a loader, but onDestroy does not cancel it while the status
			// is SAVING.
			this.playlistLoader = new Playlist.PlaylistFile(playlist);
			if (this.playlistLoader == null) {
				/* We're finished here */
				return;
			}
			
			try {
				// Serialize the passed playlist.
				this.playlistLoader.write(this, filename);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;				
			}

			// Reached only when write returned without an IOException.
			setStatus(PlaylistStatus.SAVED);
			
			{	// Broadcast Intent.
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);
			}
		}

	}
	
	/**
	 * Uses commit, which writes synchronously, so a readStatus call on any thread right afterwards
	 * sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		// Put status also into SharedPreferences for async operations.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager", MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		
		broadcast.setAction("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell apart ERROR_*, CANCELLED_* and other failures sent
		// on this same action.
		broadcast.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS", this.status.name());
		if (null != filename) {
			broadcast.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			broadcast.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}
	
	/**
	 * EXPANDING counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, because an EXPAND can end with a save.
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, a running write is left alone. Otherwise, a read or write in progress is
		// told to cancel through its mode.
		if (PlaylistStatus.SAVING != this.status) {
			if (null != this.playlistLoader && (this.playlistLoader.isReading() || this.playlistLoader.isWriting())) {
				this.playlistLoader.mode = Playlist.PlaylistFile.FileMode.CANCEL;
			}
		}
		if (null != this.playlistExpander && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {					
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (this.cancelRequested || (null != this.playlistLoader && this.playlistLoader.isCancelled()) || (null != this.playlistExpander && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (null == playlist) {
						// Loading playlist file failed

						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
						
					} else {
						// Loading playlist file successful

						if (null != playlist) {
							// Set current playlist and broadcast event.
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sendBroadcast, so receivers calling getCurrentPlaylist
							// already see the new playlist.
							Audio158709_PlaylistManager.setCurrentPlaylist(playlist);
							broadcast.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					}
				}
				
			} else if ("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand current Playlist from resource IDs.
				
				boolean shouldSave = false;
				// Rebuilds the current playlist from four string-array resources named by extras,
				// keeping its id, title and metadata.
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				final Playlist playlist_orig = Audio158709_PlaylistManager.currentPlaylist;
				// Captured before expansion so that error broadcasts can still name the original
				// playlist.
				final String playlistId = null != playlist_orig ? playlist_orig.id : null;
				
				// Each ID must name a string-array resource; otherwise getStringArray throws
				// Resources.NotFoundException.
				final int filesArrayId = intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesArrayId = intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME");
				// A null filename passes the empty-string test. If SAVE_AFTER_EXPANDING is true,
				// savePlaylist(playlist, null) then ends in ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (null == playlist_orig) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
						
				} else {
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_orig.id);
						playlist = null;
						// Leaves onHandleIntent at once, skipping the result checks below.
						return;

					} else {
						final Resources resources = this.getResources();
						if (null == resources) {
							playlist = null;
	    
						} else {
							// Create PlaylistExpander.
							this.playlistExpander = new Playlist.PlaylistExpander(playlist_orig.id, playlist_orig.title);
							if (null == this.playlistExpander) {
								playlist = null;
	    
							} else {
								final String[] mediaArray = resources.getStringArray(filesArrayId);
								
								// Expand Playlist.
								final String[] titleArray = resources.getStringArray(titlesArrayId);
								final String[] descriptionArray = resources.getStringArray(descriptionsArrayId);
								final String[] trackTypeArray = resources.getStringArray(trackTypesArrayId);
								
								// Copy the properties of the original playlist to the expander.
								this.playlistExpander.creator = playlist_orig.creator;
								this.playlistExpander.annotation = playlist_orig.annotation;
								this.playlistExpander.image = playlist_orig.image;
								this.playlistExpander.info = playlist_orig.info;
								
								// Actual expansion is performed here.
								playlist = this.playlistExpander.expand(mediaArray, titleArray, descriptionArray, trackTypeArray).build();
								
								shouldSave = saveAfterExpanding;						
							}
						}
					}
					
					// Cancellation takes precedence over a null result when deciding which status
					// to report.
					if (null != this.playlistExpander && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					
					} else if (null == playlist) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						if (null != playlist) {
							// Set current playlist and broadcast event.
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist replaces the static one before the broadcast is
							// sent.
							Audio158709_PlaylistManager.setCurrentPlaylist(playlist);
							broadcast.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}

						if (shouldSave) {
							// Runs after the PLAYLIST_EXPANDED broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					
					}
				}
				
			} else if ("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.action.SAVE".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME");
				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING. A null current
				// playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(Audio158709_PlaylistManager.currentPlaylist, filename);
				
			} else if ("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelRequested = true;
				if (null != this.playlistLoader) {
					this.playlistLoader.mode = Playlist.PlaylistFile.FileMode.CANCEL;
				}
				if (null != this.playlistExpander) {
					this.playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any expander that is
				// still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
