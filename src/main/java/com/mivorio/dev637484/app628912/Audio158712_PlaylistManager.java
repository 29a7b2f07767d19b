/*
 * Loads a playlist file, expands the current playlist from four string-array resources, and saves
 * it to a file, all on the worker thread. The loaded or expanded playlist sits in a static field
 * that other classes read and replace through getCurrentPlaylist and setCurrentPlaylist. Each step
 * records its phase through setStatus, both in a volatile field and in shared preferences, and the
 * broadcasts carry the filename, the playlist id or that status name. A cancel intent arrives
 * through onStartCommand, which switches the running loader or expander to cancelled;
 * onHandleIntent checks this once the work returns.
 */
package com.mivorio.dev637484.app628912;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. The
 * current status is stored in shared preferences so other components can read it through
 * readStatus, and each outcome is announced by broadcast.
 */
public class Audio158712_PlaylistManager
extends IntentService
{
    /**
     * setStatus writes the PlaylistStatus constant's name under this file and key, and readStatus
     * parses it back.
     */
    public static final String PREFS_NAME = "com.mivorio.dev637484.app628912.Audio158712.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";
    
    /**
     * ACTION_CANCEL takes effect in onStartCommand; the other three actions run in onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.action.SAVE";
    
    /**
     * Every outgoing broadcast adds CATEGORY_DEFAULT; the NOT_LOADED and ERROR broadcasts also
     * carry EXTRA_STATUS.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = "com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev637484.app628912.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The four *_RES_ID extras are string-array resource ids that ACTION_EXPAND reads with a
     * default of 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev637484.app628912.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Returns null until a successful load, a successful expand or setCurrentPlaylist has stored a
     * playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * The field is static, so ACTION_EXPAND and ACTION_SAVE work on whatever playlist the last
     * load, expand or setter left here.
     */
    private static Playlist currentPlaylist;
    /**
     * The main thread writes these fields in onStartCommand while the worker thread reads them, so
     * they are volatile.
     */
    private volatile boolean cancelled;
    /**
     * The field mirrors the last value passed to setStatus; onDestroy reads it so that it leaves a
     * running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The last loader or expander stays here after its work ends, and each new load, save or
     * expand replaces it.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio158712_PlaylistManager() {
        super("Audio158712_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * This runs on the main thread as soon as an intent arrives, so a cancel reaches a load or
     * expand that is still running. Nothing resets the cancelled flag, so later loads and expands
     * in this instance report as cancelled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistFile.FileMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // After stopSelf the service stops and onDestroy runs its own cancel checks.
                stopSelf();
            }
        }
        // The cancel intent is still passed on to the queue, where onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // stop work still in progress, but let a running save finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.mode = Playlist.PlaylistFile.FileMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to one day: 24 * 60 * 60 * 1000 =
                // 86,400,000 ms.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A missing or empty filename skips the file entirely and is reported as
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so even a playlist that was read
                    // is dropped. The expander test also matches an expander left over from an
                    // earlier cancelled expand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent playlistLoaded = new Intent();
                            playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces the shared playlist; the status
                            // stays FRESH, as loadPlaylist set it.
                            Audio158712_PlaylistManager.currentPlaylist = playlist;
                            playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(playlistLoaded);
                        }
                    }
                    else {
                        final Intent playlistNotLoaded = new Intent();
                        playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status comes from loadPlaylist, for example STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(playlistNotLoaded);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist from an earlier load or setCurrentPlaylist; without
                // one it reports ERROR_EXPANDING with neither a filename nor an id.
                final Playlist playlist = Audio158712_PlaylistManager.currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so a cancel
                            // on the main thread or in onDestroy can reach it during the work.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Author, genre, description and url come from the current
                                // playlist, while the tracks come from the four resource arrays.
                                expander.author = playlist.author;
                                expander.genre = playlist.genre;
                                expander.description = playlist.description;
                                expander.url = playlist.url;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander is reported as cancelled, whatever expandedPlaylist
                    // holds.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            final Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so a receiver
                            // that calls getCurrentPlaylist sees the expanded one.
                            Audio158712_PlaylistManager.currentPlaylist = expandedPlaylist;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.sendBroadcast(playlistExpanded);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well as inside savePlaylist, so it is recorded even when
                // savePlaylist rejects its input at once.
                setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns a playlist only when the file opens, is not cancelled or failed, and is young
     * enough; otherwise it returns null, and the status set here says why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before open, so the file's age is measured from the start of
                // the request.
                final long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled()) {
                    // nothing to return
                }
                else if (loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else if (maxAgeMillis > 0L && (currentTime - loader.lastModified < 0L || currentTime - loader.lastModified > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                }
                else {
                    // FRESH is set only after read returns; if read throws an IOException, the
                    // catch below sets ERROR_LOADING instead.
                    playlist = loader.read(this);
                    this.setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * On success this sets SAVED, broadcasts PLAYLIST_SAVED and returns. A null playlist, a null
     * or empty filename, or an IOException all fall through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The writer replaces any previous loader, and while the status is SAVING, onDestroy
            // leaves it running.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent playlistSaved = new Intent();
                playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra(EXTRA_FILENAME, filename);
                this.sendBroadcast(playlistSaved);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so readStatus in another component sees the new value at once.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The volatile field is set before the preferences, so a broadcastError that follows reads
        // the new status.
        status = newStatus;
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }
    
    private void broadcastError(final String filename, final String playlistId) {
        final Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The error status comes from the status field, so callers run setStatus first.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(error);
    }
    
    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING also counts as saving, since an expand can end in a save when SAVE_AFTER_EXPANDING
     * is set.
     */
    static boolean isSaving(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A playlist set here becomes the one that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
}
