/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a file
 * if it is recent enough, EXPAND builds a larger playlist from string-array resources, and SAVE
 * writes the current playlist. Each step records a status both in a field and in
 * SharedPreferences, so other components can poll it through the static readers. Results go out as
 * broadcasts, and a successful load or expand replaces the static current playlist first. CANCEL
 * is handled in onStartCommand on the main thread, which sets flags that the busy worker checks.
 */
package com.mivorio.dev637484.app628912;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio158725_PlaylistManager extends IntentService {
	/**
	 * Shared by every caller and service instance. It is replaced only after a successful load or
	 * expand, and it is what SAVE writes and EXPAND starts from.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand. The worker checks it after a load and before
	 * an expand starts.
	 */
	private volatile boolean cancelled;

	public Audio158725_PlaylistManager() {
		super("Audio158725_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	/** is loading or expanding */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status ||
			PlaylistStatus.EXPANDING == status;
	}

	/** is saving or expanding */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status ||
			PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. A stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
			"com.mivorio.dev637484.app628912.Audio158725.PlaylistManager",
			Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(
				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * Uses commit rather than apply, so the write finishes before this returns and a readStatus
	 * call made right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
			"com.mivorio.dev637484.app628912.Audio158725.PlaylistManager",
			Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name goes into the broadcast so receivers can tell the kind of failure
	 * apart. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS", status.name());

		if (null != filename) {
			intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", filename);
		}

		if (null != playlistId) {
			intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only when the file opens and is fresh; in every other case it returns
	 * null. A maxAgeMillis of zero or less turns off the age check, and a modification time in the
	 * future counts as stale. Example: with the default of 86,400,000 ms, a file modified
	 * 90,000,000 ms ago is marked STALE and is not read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		playlistFile = new Playlist.PlaylistFile();
		if (null != playlistFile) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// If the open was cancelled and did not fail, no status is set here; the caller
				// sees the cancellation on playlistFile instead.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.lastModified;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// record that we are stale
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = playlistFile.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				// record that we are not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				// record that we have had an error loading
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A write in progress is left to finish; only reads, or writes outside the SAVING status, are
	 * switched to cancel mode.
	 */
	@Override
	public void onDestroy() {
		// Note that we do not cancel saving.
		if (status != PlaylistStatus.SAVING) {
			// cancel file load or save
			if (null != playlistFile) {
				if (playlistFile.isReading() || playlistFile.isWriting()) {
					playlistFile.mode = Playlist.PlaylistFile.FileMode.CANCEL;
				}
			}
		}

		// cancel expanding
		if (null != playlistExpander) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME");
				// The default of 24 * 3600 * 1000 is 86,400,000 ms, one day, and fits in an int
				// before it is widened to long.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

					// did we load or get cancelled
					if (cancelled || (
						(null != playlistFile&& playlistFile.isCancelled())
							|| (null != playlistExpander && playlistExpander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null == newPlaylist) {
						// The status is STALE, NOT_FOUND or ERROR_LOADING.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) tells
						// receivers why nothing was loaded.
						notLoadedIntent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					} else {
						if (null != newPlaylist) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before the broadcast, so a receiver calling
							// getCurrentPlaylist sees the new one. The status stays FRESH.
							currentPlaylist = newPlaylist;
							loadedIntent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					}
				}
			} else if ("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// A local copy keeps the whole expansion working on one playlist, even if the
				// static field is replaced meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				if (null != oldPlaylist) {
					final String playlistId =  oldPlaylist.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeResId = intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A null filename passes this check, but
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (null != oldPlaylist) {
						final Resources res = getResources();
						if (null != res) {
							// The expander takes the id and title, and the remaining metadata is
							// copied over before expand runs.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (null != playlistExpander) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] tracktypes = res.getStringArray(trackTypeResId);
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.imageUrl = oldPlaylist.imageUrl;
								playlistExpander.author = oldPlaylist.author;
								playlistExpander.link = oldPlaylist.link;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, tracktypes).build();
							}
						}
					}

					// did we expand or cancel
					if (null != playlistExpander && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null == expandedPlaylist) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != expandedPlaylist) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before the broadcast. If a save follows,
							// the status moves on from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandedIntent);

							if (saveAfterExpanding) {
								// Save the expanded list. This will call setStatus and
								// broadcast success on completion or error
								savePlaylist(expandedPlaylist, filename);
							}
						}
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * saveError starts true and is cleared only after write returns. A null playlist, an empty or
	 * null filename, or an IOException all end with ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saveError = true;
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistFile lets a CANCEL intent reach this write through its mode field.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (null != playlistFile) {
				try {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saveError = false;

					// Broadcast saved playlist
					final Intent saveIntent = new Intent();
					saveIntent.setAction("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(saveIntent);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		if (saveError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
	 * worker is still busy. The super call still queues the intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				// cancel current file load or save
				if (null != playlistFile) {
					playlistFile.mode = Playlist.PlaylistFile.FileMode.CANCEL;
				}

				// cancel expanding
				if (null != playlistExpander) {
					playlistExpander.cancel();
				}
				// Stopping leads to onDestroy, which repeats the cancellation for any read or
				// expansion still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
