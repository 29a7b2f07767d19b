/*
 * An IntentService that loads, expands and saves a playlist kept in a static field, recording each
 * stage as a PlaylistStatus in memory and in shared preferences and reporting outcomes through
 * broadcasts. Load, expand and save requests arrive as intents with action strings, and
 * onHandleIntent runs them one at a time on the worker thread. A cancel action is caught first in
 * onStartCommand on the main thread, which sets a flag, puts the current file store or expander
 * into cancel and stops the service. Load reads a cache file and makes it the current playlist,
 * expand rebuilds the current playlist from four string-array resources and may save it, and save
 * writes the current playlist. The static status helpers read the stored status back so other
 * components can tell what work is under way.
 */
package com.mivorio.dev637484.app628912;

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
 * Manages the current playlist, which can be cached.
 * <p/>
 * This service runs in a background thread and has no UI of its own. It
 * handles commands which tell it to load, expand and save playlists to a
 * specified file, and reports the results through broadcasts.
 */
public class Audio166486_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load or save; onStartCommand and onDestroy reach into whichever instance is
     * current to switch it to CANCEL mode.
     */
    private volatile Playlist.PlaylistFile fileStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never reset here, so after a cancel every later load or
     * expand handled by this instance reports a cancelled result.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; load and expand replace it on success, and
     * expand and save read it.
     */
    private static Playlist currentPlaylist;

    public Audio166486_PlaylistManager() {
        super("Audio166486_PlaylistManager");
    }

    /**
     * Returns the current playlist.
     *
     * @return Playlist instance or null if not set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist using the given name to determine which cache file to use.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        fileStore = new Playlist.PlaylistFile();
        if (fileStore != null) {
            try {
                // Taken before the file is opened, so the age is measured from the moment the
                // request started.
                long now = System.currentTimeMillis();
                fileStore.open(this, filename);
                // When the file is cancelled or failed, nothing is read and null is returned. A
                // cancel leaves the status to the caller, and a failure gives ERROR_LOADING.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    long age = (now - fileStore.lastModified);
                    // A max age of zero or less turns the check off, and a modification time in
                    // the future counts as stale; with one day (86,400,000 ms) and a file written
                    // 90,000,000 ms ago, the result is STALE and no playlist is read.
                    boolean stale = maxAgeMilliSecs > 0 && ((age < 0) || (age > maxAgeMilliSecs));
                    if (stale) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileStore.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the playlist status stored in the shared preferences.
     *
     * @return PlaylistStatus enum value
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned unchanged when no status has been stored yet.
        PlaylistStatus current = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.dev637484.app628912.Audio166486.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // setStatus stores name(), which valueOf turns back into the same constant.
            current = PlaylistStatus.valueOf(prefs.getString("STATUS",
                                                             PlaylistStatus.UNKNOWN.name()));
        }

        return current;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist playlist to keep as the current one
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the given playlist using the given name to determine
     * which cache file to use.
     *
     * @param playlist playlist to store
     * @param filename name of file to save the playlist within
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        // A null playlist or a null or empty filename skips straight to the failure branch below.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            fileStore = new Playlist.PlaylistFile(playlist);
            if (fileStore != null) {
                try {
                    // An IOException here leaves saved false, so the status becomes ERROR_SAVING
                    // and no PLAYLIST_SAVED broadcast goes out.
                    fileStore.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.mivorio.dev637484.app628912.Audio166486.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME",
                                       filename);

                    sendBroadcast(broadcast);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // Single failure exit for both bad arguments and failed writes; the ERROR broadcast
        // carries the filename only when it is not null.
        if(!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current playlist status.
     * <p/>
     * Keeps the status in memory and stores it in the shared preferences.
     *
     * @param current new playlist status
     */
    private void setStatus(PlaylistStatus current) {
        // The in-memory copy feeds broadcastError and onDestroy; the stored copy is what
        // readStatus sees from other components.
        status = current;

        // update the latest status
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev637484.app628912.Audio166486.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", current.name());
                // commit writes synchronously, so the new status is on disk before the worker
                // moves on to the next step.
                editor.commit();
            }
        }
    }

    /**
     * Sends the in-memory status, so every caller sets the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev637484.app628912.Audio166486.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            broadcast.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            broadcast.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        // True only while an expand is running, read from the stored status.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        // EXPANDING also counts as loading, so this is true during an expand.
        return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        // EXPANDING also counts as saving, because an expand can end with a save in the same
        // request.
        return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when the service is first created
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when the service is being destroyed
     */
    @Override
    public void onDestroy() {
        // A read or write is put into cancel unless the stored status is SAVING, in which case the
        // file store is left alone.
        if ((status != PlaylistStatus.SAVING) && (fileStore != null) &&
            (fileStore.isReading() || fileStore.isWriting())) {
            fileStore.mode = Playlist.PlaylistFile.FileMode.CANCEL;
        }
        // Only an expander that is still pending or running is cancelled.
        if ((expander != null) &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev637484.app628912.Audio166486.PlaylistManager.action.LOAD".equals(action)) {
                // Set before any work so readStatus sees the load; a cancelled read leaves this
                // status until the cancel branch below replaces it.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME");
                // Falls back to one day when the request gives no max age.
                long maxAgeMilliSecs = intent.getLongExtra(
                        "com.mivorio.dev637484.app628912.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once with ERROR_LOADING and no file access.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A load counts as cancelled if the cancel flag is set, the file store was
                    // cancelled, or an expander left from an earlier expand reports cancelled.
                    if (!cancelled && (fileStore == null || !fileStore.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // let the client know what happened with a broadcast event
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(
                                        "com.mivorio.dev637484.app628912.Audio166486.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before the broadcast goes out, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(
                                        "com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and
                            // the status extra tells the receiver which.
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.mivorio.dev637484.app628912.Audio166486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(
                                    "com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS",
                                    status.name());
                            broadcast.putExtra(
                                    "com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached for any cancel case, whether or not a playlist was read.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if ("com.mivorio.dev637484.app628912.Audio166486.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist is current; if there is none, it ends in
                // the ERROR_EXPANDING branch at the bottom.
                Playlist parsedPlaylist = currentPlaylist;
                String parsedPlaylistId = null;

                if(parsedPlaylist != null)
                {
                    parsedPlaylistId = parsedPlaylist.id;
                    // Each of the four resource ids defaults to 0 when the extra is missing.
                    int listOfFilenamesId =
                            intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILES_RES_ID", 0);
                    int listOfTitlesId =
                            intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int listOfDescsId =
                            intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int listOfTrackTypesId =
                            intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME");
                    // A null filename makes this check pass, so with the save flag set the later
                    // savePlaylist call ends in ERROR_SAVING; an empty filename means no save.
                    boolean saveRequested = !"".equals(filename) &&
                                        intent.getBooleanExtra(
                                            "com.mivorio.dev637484.app628912.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);

                    // A cancel that arrived before expansion starts returns early, so no expander
                    // is built and no save runs.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parsedPlaylist.id);
                        parsedPlaylist = null;
                        return;
                    }
                    else if(parsedPlaylist != null)
                    {
                        Resources res = getResources();
                        if(res != null) {
                            // The expander gets the source id and title, and the metadata copied
                            // below keeps the rebuilt playlist's modified time, language, version
                            // and locale the same as the source.
                            expander = new Playlist.PlaylistExpander(parsedPlaylist.id, parsedPlaylist.title);
                            if(expander != null) {
                                String[] pathnames = res.getStringArray(listOfFilenamesId);
                                String[] names = res.getStringArray(listOfTitlesId);
                                String[] descs = res.getStringArray(listOfDescsId);
                                String[] types = res.getStringArray(listOfTrackTypesId);
                                expander.modified = parsedPlaylist.modified;
                                expander.language = parsedPlaylist.language;
                                expander.version = parsedPlaylist.version;
                                expander.locale = parsedPlaylist.locale;

                                // The four arrays are passed in the same order they were read:
                                // paths, titles, descriptions and track types.
                                parsedPlaylist = expander.expand(pathnames, names, descs, types).build();
                            }
                            else
                            {
                                parsedPlaylist = null;
                            }
                        }
                        else
                        {
                            parsedPlaylist = null;
                        }
                    }

                    // Cancellation is checked first, so a cancel during expansion reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parsedPlaylistId);
                    } else if (parsedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // let the client know what happened with a broadcast event
                        if (parsedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    "com.mivorio.dev637484.app628912.Audio166486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, as in the load branch, so receivers see the
                            // expanded playlist.
                            currentPlaylist = parsedPlaylist;
                            broadcast.putExtra(
                                    "com.mivorio.dev637484.app628912.PlaylistManager.extra.PLAYLIST_ID",
                                    parsedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast in the same worker call; savePlaylist
                        // then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        if(saveRequested) {
                            savePlaylist(parsedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, parsedPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, parsedPlaylistId);
                }
            } else if ("com.mivorio.dev637484.app628912.Audio166486.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again; if there is no current playlist it ends with
                // ERROR_SAVING and an ERROR broadcast.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev637484.app628912.Audio166486.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before queued intents run.
     * <p/>
     * On receipt of a cancel message this service cancels its work and stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while earlier
        // requests are still queued or running.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev637484.app628912.Audio166486.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if(fileStore != null) {
                    fileStore.mode = Playlist.PlaylistFile.FileMode.CANCEL;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stops the service once the cancel flags are set, and onDestroy then cancels any
                // work still pending.
                stopSelf();
            }
        }

        // Every intent, cancel included, still goes to the superclass, which queues it for
        // onHandleIntent, where the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
