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
 * IntentService runs LOAD, EXPAND and SAVE one at a time on a worker thread. CANCEL acts in
 * onStartCommand on the main thread, so it can reach a job already running. The status is mirrored
 * to shared preferences so the static checks work from any component.
 */
public class Audio158711_PlaylistManager extends IntentService {

	private static final String PlaylistManager_PREFS = "com.mivorio.dev637484.app628912.Audio158711.PlaylistManager";
	private static final String PlaylistManager_PREF_STATUS = "STATUS";

	private static final String PlaylistManager_ACTION = "com.mivorio.dev637484.app628912.Audio158711.PlaylistManager.action.";

	/**
	 * Loads the playlist with the filename passed with the intent, in a
	 * background thread and broadcasts the playlist.
	 * 
	 * NOTE: Playlist files older than the max age are treated as stale and
	 * are not used.
	 */
	private static final String PlaylistManager_ACTION_LOAD = PlaylistManager_ACTION
			+ "LOAD";

	/**
	 * Expands the current playlist in a background thread. Broadcasts the
	 * expanded playlist.
	 */
	private static final String PlaylistManager_ACTION_EXPAND = PlaylistManager_ACTION
			+ "EXPAND";

	/**
	 * Saves the current playlist in a background thread.
	 */
	private static final String PlaylistManager_ACTION_SAVE = PlaylistManager_ACTION
			+ "SAVE";

	/**
	 * Cancels any loading or expanding in progress and stops the service.
	 */
	private static final String PlaylistManager_ACTION_CANCEL = PlaylistManager_ACTION
			+ "CANCEL";

	/**
	 * Prefix of the broadcast actions
	 */
	private static final String PlaylistManager_BROADCAST = "com.mivorio.dev637484.app628912.Audio158711.PlaylistManager.broadcast.";

	/**
	 * When a playlist is saved
	 */
	private static final String PlaylistManager_BROADCAST_PLAYLIST_SAVED = PlaylistManager_BROADCAST
			+ "PLAYLIST_SAVED";

	/**
	 * When a playlist is expanded
	 */
	private static final String PlaylistManager_BROADCAST_PLAYLIST_EXPANDED = PlaylistManager_BROADCAST
			+ "PLAYLIST_EXPANDED";

	/**
	 * When a playlist is loaded
	 */
	private static final String PlaylistManager_BROADCAST_PLAYLIST_LOADED = PlaylistManager_BROADCAST
			+ "PLAYLIST_LOADED";

	/**
	 * When a playlist could not be loaded
	 */
	private static final String PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED = PlaylistManager_BROADCAST
			+ "PLAYLIST_NOT_LOADED";

	/**
	 * Used for some errors
	 */
	private static final String PlaylistManager_BROADCAST_ERROR = PlaylistManager_BROADCAST
			+ "ERROR";

	/**
	 * Pass the filename of the playlist in with the EXTRA_FILENAME extra
	 */
	private static final String PlaylistManager_EXTRA_FILENAME = "com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME";

	/**
	 * The PlaylistStatus name sent with the error and not loaded broadcasts
	 */
	private static final String PlaylistManager_EXTRA_STATUS = "com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS";

	/**
	 * The ID of the playlist sent with the broadcasts
	 */
	private static final String PlaylistManager_EXTRA_PLAYLIST_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Pass the res/arrays id for the urls with the EXTRA_FILES_RES_ID extra
	 */
	private static final String PlaylistManager_EXTRA_FILES_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Pass the res/arrays id for the titles with the EXTRA_TITLES_RES_ID extra
	 */
	private static final String PlaylistManager_EXTRA_TITLES_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Pass the res/arrays id for the descriptions with the
	 * EXTRA_DESCRIPTIONS_RES_ID extra
	 */
	private static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Pass the res/arrays id for the TrackTypes with the
	 * EXTRA_TRACK_TYPES_RES_ID extra
	 */
	private static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Pass the max age in milliseconds to use any saved files when we read them
	 * using the EXTRA_MAX_AGE_MILLISECS extra - Default is 24 hours
	 */
	private static final String PlaylistManager_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev637484.app628912.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Indicates to save a playlist after it is expanded with the
	 * EXTRA_SAVE_AFTER_EXPANDING extra
	 */
	private static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev637484.app628912.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default maximum age of a saved playlist - 24 hours
	 */
	private static final long PlaylistManager_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so it is shared by every instance and kept after the service stops, for the life of
	 * the process.
	 */
	private static Playlist currentPlaylist;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Kept so that loading and expanding can be cancelled
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Set on the main thread and read on the worker thread. Nothing in this class clears it, so it
	 * stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	public Audio158711_PlaylistManager() {
		super("Audio158711_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been written yet.
	 */
	static PlaylistStatus readStatus(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				PlaylistManager_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PlaylistManager_PREF_STATUS)) {
			String statusStr = prefs.getString(PlaylistManager_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * 
	 * @return true only when the status is Expanding or Saving.
	 */
	static boolean isSaving(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * 
	 * @return true only when the status is Expanding or Loading.
	 */
	static boolean isLoading(
			ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Replaces any playlist being held.
	 * 
	 * @param playlist
	 *            will overwrite any playlist currently held.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because the worker thread may be busy with the job being
			// cancelled. A queued intent would run only after that job ends.
			if (PlaylistManager_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistFile.FileMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();

			}
		}

		// The intent is still passed on, so CANCEL is also queued and reaches the empty branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// the loader is not cancelled while saving
		if (status != PlaylistStatus.SAVING) {
			// Cancel loading if possible
			if (loader != null) // created
			{
				// Only a loader in the middle of reading or writing is switched to CANCEL.
				if (loader.isReading() || loader.isWriting())
				{
					loader.mode = Playlist.PlaylistFile.FileMode.CANCEL;
				}
			}
		}

		// cancel expanding if possible
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (PlaylistManager_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent
						.getStringExtra(PlaylistManager_EXTRA_FILENAME);

				long maxAgeMilliSecs = intent.getLongExtra(
						PlaylistManager_EXTRA_MAX_AGE_MILLISECS,
						PlaylistManager_MAX_AGE_MILLISECS);

				// A null or empty filename reads no file and ends in ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// The result is only used when nothing was cancelled
					// meanwhile
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {

						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent
									.setAction(PlaylistManager_BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast so that receivers calling
							// getCurrentPlaylist get this playlist.
							setCurrentPlaylist(playlist);

							loadedIntent.putExtra(PlaylistManager_EXTRA_FILENAME,
									filename);
							sendBroadcast(loadedIntent);
						} else {
							Intent loadNotIntent = new Intent();
							loadNotIntent
									.setAction(PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED);
							loadNotIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							loadNotIntent.putExtra(PlaylistManager_EXTRA_STATUS,
									this.status.name());
							loadNotIntent.putExtra(PlaylistManager_EXTRA_FILENAME,
									filename);
							sendBroadcast(loadNotIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (PlaylistManager_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// playlist to expand
				Playlist source = currentPlaylist;

				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Captured here so that error broadcasts after expanding still name the source
					// playlist.
					String playlistId = source.id;

					int filesResId = intent.getIntExtra(
							PlaylistManager_EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							PlaylistManager_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);

					// name to save expanded playlist
					String filename = intent
							.getStringExtra(PlaylistManager_EXTRA_FILENAME);

					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent
							.getBooleanExtra(
									PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING,
									false));

					if (this.cancelled) {
						// don't do any work if we stopped while starting
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else {
						if (source != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Kept in the field before expanding so that a CANCEL arriving on
								// the main thread can call cancel() on it.
								expander = new Playlist.PlaylistExpander(source.id,
										source.title);

								if (expander != null) {
									// Get locations of URLs from the
									// resources

									String[] urls = resources
											.getStringArray(filesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									// Fill up the playlist
									expander.description=source.description;
									expander.link=source.link;
									expander.imageUrl=source.imageUrl;
									expander.author=source.author;
									playlist = expander.expand(urls,
											titles, descriptions,
											trackTypes).build();
								}
							}
						}
					}

					// A cancelled expander wins even when a playlist was produced, so a cancelled
					// result is never stored or broadcast as expanded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction(PlaylistManager_BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before the broadcast, as in LOAD.
						setCurrentPlaylist(playlist);

						expandedIntent
								.putExtra(
										PlaylistManager_EXTRA_PLAYLIST_ID,
										playlist.id);
						sendBroadcast(expandedIntent);

						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so receivers get the SAVED or
							// ERROR broadcast afterwards.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (PlaylistManager_ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
						intent.getStringExtra(PlaylistManager_EXTRA_FILENAME));
			} else if (PlaylistManager_ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}

	} // onHandleIntent

	private Playlist loadPlaylist(String filename,
		long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before open so that the time spent opening does not add to the age.
				long millisecsNow = System.currentTimeMillis();

				loader.open(this, filename);

				// When the loader is cancelled or has failed, no playlist is returned. A cancel
				// leaves the status to the caller, and a failure gives ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a max age of 86,400,000 ms (24 h), files saved 90,000,000 ms
					// ago (25 h) are too old, so the status is STALE and no playlist is returned.
					long ageOfFiles = millisecsNow - loader.lastModified;

					// A max age of 0 or below turns the check off. A negative age, where the saved
					// time is later than now, counts as stale.
					if (maxAgeMilliSecs > 0
							&& (ageOfFiles < 0 || ageOfFiles > maxAgeMilliSecs)) {
						// the saved files are expired
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file reports NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the field, so a later CANCEL or onDestroy acts on this saving loader.
			loader = new Playlist.PlaylistFile(playlist);

			if (loader != null) {
				try {
					loader.write(this, filename);

					setStatus(PlaylistStatus.SAVED);
					// saved is set only when save returned without an IOException. Every other
					// path, including a null playlist or an empty filename, ends in ERROR_SAVING.
					saved = true;

					Intent savedIntent = new Intent();
					savedIntent
							.setAction(PlaylistManager_BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					savedIntent.putExtra(PlaylistManager_EXTRA_FILENAME,
							filename);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} // loader
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();

		errorIntent.setAction(PlaylistManager_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Sends whatever status was set last, so callers set the status before calling this.
		errorIntent.putExtra(PlaylistManager_EXTRA_STATUS, status.name());

		if (filename != null) { // could be null if playlist didn't load
			errorIntent.putExtra(PlaylistManager_EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(errorIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Write status to prefs so the static status checks can read it
		SharedPreferences prefs = this.getSharedPreferences(
				PlaylistManager_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PlaylistManager_PREF_STATUS, status.name());
				// commit writes synchronously, so the stored status is current before the next
				// step on the worker thread and before any broadcast that follows.
				editor.commit();
			}
		}
	}

}
