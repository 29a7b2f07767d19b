/*
 * IntentService that loads a playlist from a file, expands one from string-array resources, or
 * saves one, running each request in turn on a single worker thread and reporting results by
 * broadcast. Each LOAD, EXPAND and SAVE records a PlaylistStatus both in a volatile field and in a
 * private SharedPreferences file, so other components can poll it through readStatus, isLoading,
 * isExpanding and isSaving. A loaded or expanded playlist is kept in a static field, which
 * getCurrentPlaylist returns after the LOADED or EXPANDED broadcast. CANCEL is acted on in
 * onStartCommand, before queuing, by setting a flag and cancelling the active file or expander.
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

/**
 * A service for handling playlists asynchronously on an IntentService queue.
 * <p>
 * This class also contains code to load and save a playlist to/from a file.
 * @see android.app.IntentService
 */
public class Audio158710_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives this service instance; LOAD and EXPAND set it on the worker
     * thread, and setCurrentPlaylist lets other code replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status this instance set; broadcastError and the NOT_LOADED broadcast send its name in
     * the STATUS extra, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * File being read or written. It is volatile because onStartCommand and onDestroy use it from
     * the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Expander for the current EXPAND request, shared across threads in the same way, so CANCEL
     * can stop it mid-run.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only a CANCEL intent sets this, and nothing clears it. For the rest of this instance's life,
     * LOAD then ends as CANCELLED_LOADING and EXPAND as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    public Audio158710_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio158710_PlaylistManager");
    }

    /**
     * Gets an instance of the currently loaded playlist.
     * @return an instance of the current playlist, if one has been loaded, expanded or set
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Opens filename with a new PlaylistFile and parses it only when the file is neither cancelled
     * nor failed and is not older than maxAgeMillis. In every other case it returns null, after
     * setting NOT_FOUND, ERROR_LOADING or STALE, or with no status change when cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The file is kept in the field rather than a local so onStartCommand and onDestroy can
        // cancel this read.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // A cancelled file returns null and leaves the status to the caller; a failed one
                // is ERROR_LOADING.
                if (playlistFile.isCancelled()) {
                    // didn't load
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with the default maxAgeMillis of 86,400,000, a file modified 25
                    // hours before the load gives age 90,000,000 and is STALE. A lastModified
                    // later than now gives a negative age, which is also STALE.
                    long age = currentTimeMillis - playlistFile.lastModified;
                    // maxAgeMillis <= 0 means the playlist never expires
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after read returns, so a read that throws IOException
                        // leaves ERROR_LOADING instead.
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, not ERROR_LOADING. This catch must stay
                // before the IOException catch because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any context even when no service
     * instance exists, and returns UNKNOWN if nothing was stored. A stored name that matches no
     * enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev637484.app628912.Audio158710.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(SAVED_STATUS)) {
                String statusName = prefs.getString(SAVED_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Replaces the playlist that a later EXPAND or SAVE works on, with no broadcast and no status
     * change.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an ERROR broadcast
     * without writing. Otherwise the status goes SAVING then SAVED and PLAYLIST_SAVED is broadcast
     * with the filename; an IOException gives ERROR_SAVING and an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see a write in progress; onDestroy leaves it
            // alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev637484.app628912.Audio158710.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Preferences key shared by setStatus and readStatus; its value is a PlaylistStatus name.
     */
    private static final String SAVED_STATUS = "STATUS";
    /**
     * Updates the field, then the preferences file. commit writes synchronously, so a readStatus
     * made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev637484.app628912.Audio158710.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SAVED_STATUS, newStatus.name());

                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so setStatus must be called before this. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev637484.app628912.Audio158710.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * These three queries read the persisted status, not the field, so they describe whichever
     * request last changed it, in any process context.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return
                status == PlaylistStatus.LOADING
                        || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for SAVING and EXPANDING; SAVED and ERROR_SAVING count as not saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return
                status == PlaylistStatus.SAVING
                        || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Sets CANCEL mode on an unfinished read or write unless the status is SAVING, so a save is
     * not cancelled here. It also cancels a pending or running expander before the service shuts
     * down.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.mode = Playlist.PlaylistFile.FileMode.CANCEL;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Deals with an intent asynchronously, and only runs on one thread
     * @param intent intent to execute
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String action = intent.getAction();

            // LOAD needs the FILENAME extra. MAX_AGE_MILLISECS defaults to 24*60*60*1000 =
            // 86,400,000 ms, one day.
            if ("com.mivorio.dev637484.app628912.Audio158710.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L*60*60*1000);
                Playlist playlist = null;

                // A null or empty filename is ERROR_LOADING and never reaches the file system.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the null result, because a cancelled read
                    // also returns null. An expander cancelled during an earlier EXPAND on this
                    // instance also makes this load report as cancelled.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev637484.app628912.Audio158710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    } else {
                        // send a broadcast to set the current playlist
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev637484.app628912.Audio158710.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so receivers that call getCurrentPlaylist see the
                            // new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev637484.app628912.Audio158710.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPAND builds a new playlist from four string-array resources whose ids arrive
                // as extras defaulting to 0, copying id, title, sourceName, flags, kind and hint
                // from the current playlist.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // EXPAND works on the current playlist, so a LOAD or setCurrentPlaylist must come first;
                // with none, ERROR_EXPANDING is broadcast with no id.
                Playlist unexpanded = currentPlaylist;

                if (unexpanded != null) {

                    // Captured early so every error broadcast below can name the playlist.
                    String playlistId = unexpanded.id;

                    int filesResId = intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING to be true and a filename that is not
                    // empty. A missing filename still passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean bSave = !"".equals(filename)
                            && intent.getBooleanExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL already seen by this instance ends the request before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else {
                        if (unexpanded != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Stored in the field before expand runs, so a CANCEL arriving
                                // meanwhile can call cancel on it.
                                playlistExpander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypeStrings = res.getStringArray(trackTypesResId);

                                    playlistExpander.sourceName = unexpanded.sourceName;
                                    playlistExpander.flags = unexpanded.flags;
                                    playlistExpander.kind = unexpanded.kind;
                                    playlistExpander.hint = unexpanded.hint;

                                    // expand runs on this worker thread while onStartCommand may
                                    // cancel it from the main thread; build then produces the new
                                    // playlist.
                                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypeStrings)
                                            .build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked first, so it is reported as CANCELLED_EXPANDING even
                    // if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // The new playlist replaces currentPlaylist before the broadcast and
                        // before the optional save, which writes this same playlist.
                        setStatus(PlaylistStatus.EXPANDED);

                        // send a broadcast to set the current playlist
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev637484.app628912.Audio158710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandedIntent);
                        }

                        // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (bSave) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev637484.app628912.Audio158710.PlaylistManager.action.SAVE".equals(action)) {

                // SAVE writes the static current playlist. If none has been loaded, expanded or
                // set, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev637484.app628912.Audio158710.PlaylistManager.action.CANCEL".equals(action)) {
                // because this intent is processed as soon as requested
                // onStartCommand() (below) will pick it up before this runs
                // and set the cancellation flag, etc.
                // so there should be no need to do anything here
            }
        }
    }

    /**
     * Adds the provided intent to the IntentService queue, with an additional step to deal with the "cancel" command instantly
     * @param intent intent to execute
     * @param flags flags
     * @param startId starting id
     * @return Returns an integer representing the request to start the service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while an
        // earlier request is still running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev637484.app628912.Audio158710.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag covers checks made later by onHandleIntent, while the file mode and
                // expander cancel stop work already under way.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.mode = Playlist.PlaylistFile.FileMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop; the CANCEL intent is still passed to super below.
                stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent on the worker thread and returns
        // IntentService's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
