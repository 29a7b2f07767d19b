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
 * This <code>IntentService</code> loads, expands and saves a <code>Playlist</code>.
 * The status of the current task is stored in shared preferences and reported to receivers by broadcasts.
 * <p>
 * The service understands these actions:
 * <code>com.mivorio.dev637484.app628912.Audio166480.PlaylistManager.action.LOAD</code> - <code>com.mivorio.dev637484.app628912.PlaylistManager.extra.MAX_AGE_MILLISECS</code>
 * <code>com.mivorio.dev637484.app628912.Audio166480.PlaylistManager.action.SAVE</code> - <code>com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME</code>
 * <code>com.mivorio.dev637484.app628912.Audio166480.PlaylistManager.action.EXPAND</code> - <code>com.mivorio.dev637484.app628912.PlaylistManager.extra.SAVE_AFTER_EXPANDING</code>
 * <code>com.mivorio.dev637484.app628912.Audio166480.PlaylistManager.action.CANCEL</code>
 * <p>
 * To request interruption of a task, send a new Intent with the <code>...PlaylistManager.action.CANCEL</code> action.
 * 
 * @see com.mivorio.dev637484.app628912.Playlist
 * 
 */

public class Audio166480_PlaylistManager extends IntentService {
	// intent actions, broadcasts and extras used by this service and its requestors
	static final String ACTION_SAVE = "com.mivorio.dev637484.app628912.Audio166480.PlaylistManager.action.SAVE"; 
	static final String ACTION_LOAD = "com.mivorio.dev637484.app628912.Audio166480.PlaylistManager.action.LOAD"; 
	static final String	ACTION_EXPAND = "com.mivorio.dev637484.app628912.Audio166480.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = "com.mivorio.dev637484.app628912.Audio166480.PlaylistManager.action.CANCEL";
	static final String	BROADCAST_SAVED = "com.mivorio.dev637484.app628912.Audio166480.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
	static final String BROADCAST_LOADED = "com.mivorio.dev637484.app628912.Audio166480.PlaylistManager.broadcast.PLAYLIST_LOADED"; 
	static final String BROADCAST_NOT_LOADED = "com.mivorio.dev637484.app628912.Audio166480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String	BROADCAST_EXPANDED = "com.mivorio.dev637484.app628912.Audio166480.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; 
	static final String	BROADCAST_ERROR = "com.mivorio.dev637484.app628912.Audio166480.PlaylistManager.broadcast.ERROR"; 
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME"; 
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.FILES_RES_ID"; 
	static final String	EXTRA_TITLES_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.TITLES_RES_ID"; 
	static final String	EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev637484.app628912.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev637484.app628912.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	static final String EXTRA_STATUS = "com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS";
	
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Worker-thread copy of the status. setStatus also mirrors it into shared preferences, which
     * is what the static getters read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Shared with callers through the static accessors. Only a successful load or expand replaces
	 * it.
	 */
	private static Playlist currentPlaylist;
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static boolean isLoading(ContextWrapper caller) {
    	PlaylistStatus status = readStatus(caller);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper caller) { return readStatus(caller) == PlaylistStatus.EXPANDING; }
    static boolean isSaving(ContextWrapper caller) {
    	PlaylistStatus status = readStatus(caller);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = caller.getSharedPreferences(
    			"com.mivorio.dev637484.app628912.Audio166480.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		retVal = PlaylistStatus.valueOf(
    				prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return retVal;
    }
    
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    /**
     * Creates an IntentService.
     */
    public Audio166480_PlaylistManager() {
        super("Audio166480_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
	        action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
					cancelled = true;
					// flag the loader (if non-null) to stop at the earliest opportunity
					if (loader != null)	loader.mode = Playlist.PlaylistFile.FileMode.CANCEL;
					// flag the expander (if non-null) to stop
					if (expander != null) expander.cancel();
					stopSelf();
	        }
        }
        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	Playlist playlist = null;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms). A value of 0 or less disables the age check
                // in loadPlaylist.
                final long maxAgeMillisecs = 
                	intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                if (filename != null && !"".equals(filename)) {
	                // load the playlist using the given filename...
	                playlist = loadPlaylist(filename, maxAgeMillisecs);
	                
	                // notify interested parties unless the task was cancelled:
	                if (cancelled || (loader != null && loader.isCancelled()) 
	            			|| (expander != null && expander.isCancelled())) {
	            		// the operation was cancelled - save the status and notify receivers
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			// Receivers tell a cancel from a failure by EXTRA_STATUS, which here is
		    			// CANCELLED_LOADING.
		    			broadcastError(filename, null);
		            } else if (playlist == null) { // couldn't load so broadcast not_loaded
		            	Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist. This is STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(notLoadedIntent);
					} else if (playlist != null) { // set the currentPlaylist property & broadcast loaded
						
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers can read it through
						// getCurrentPlaylist. The status stays FRESH as set in loadPlaylist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(loadedIntent);
					}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Local snapshot, so a concurrent setCurrentPlaylist cannot change the source
            	// mid-expansion.
            	Playlist source = currentPlaylist;
            	if (source != null) {
            		String playlistId = source.id;
	            	// Callers must supply all four resource ids. An absent extra yields 0, and
	            	// getStringArray throws for an id that does not resolve.
	            	int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && 
	            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	            	// expand the playlist based on currentPlaylist and intent extras...  
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, source.id);
	        			playlist = null;
	        			return;
					} else if (source != null){
						Resources res = this.getResources();    	    
		    	        if (res != null) {
		    	        	// Kept in a field so onStartCommand and onDestroy can cancel it while
		    	        	// it runs.
		    	        	expander = new Playlist.PlaylistExpander(source.id, source.title);
		    	        	if (expander != null) {
			    	      		String[] fileArray = res.getStringArray(fileResId);
			    	      		String[] titleArray = res.getStringArray(titleResId);
	    	      	    		String[] descArray = res.getStringArray(descResId);
	    	      	    		String[] typeArray = res.getStringArray(typeResId);
		    	      	    	// The expanded playlist keeps the source playlist's metadata.
		    	      	    	expander.creator = source.creator;
		    	      	    	expander.info = source.info;
		    	      	    	expander.annotation = source.annotation;
		    	      	    	expander.image = source.image;
		    	      	    	playlist = expander
			    	      	    	.expand(fileArray, titleArray, descArray, typeArray)
			    	      	    	.build();
		    	        	}
		    	        }
					}

					// unless the task was cancelled, broadcast the result
	                if (expander != null && expander.isCancelled()) {
	            		// the operation was cancelled - save the status and notify receivers
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			// Uses the id captured before expansion, because playlist may be null
		    			// here.
		    			broadcastError(null, playlistId);
		            } else if (playlist != null) {
	    				// If saving follows, this status is soon replaced by SAVING and then SAVED
	    				// or ERROR_SAVING.
	    				setStatus(PlaylistStatus.EXPANDED);

	    				if (playlist != null) {
	    					Intent expandedIntent = new Intent();
	    					expandedIntent.setAction(BROADCAST_EXPANDED);
	    					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    					// Replaced before broadcasting so receivers see the expanded playlist.
	    					currentPlaylist = playlist;
	    					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	    					this.sendBroadcast(expandedIntent);
	    				}
	    				
	    				// if required by the calling code, save the expanded results
	    				if (saveAfterExpanding) savePlaylist(playlist, filename);
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
	    			}
            	} else {
    				// Nothing has been loaded yet, so there is no playlist to expand.
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
    			}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever is current. A null playlist or an empty filename ends in
            	// ERROR_SAVING plus an error broadcast.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	;// handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist using a <code>PlaylistFile</code>.
     * 
     * @param filename the name of the playlist file
     * @param maxAgeMillisecs the max age of the file before it is treated as stale; 0 or less disables the check
     * Returns the loaded playlist, or null if the file is stale, missing or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist retVal = null;
    	loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
    			// The time is taken before opening, so the file's age is measured from when the
    			// request began.
    			long now = System.currentTimeMillis();
    			loader.open(this, filename);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
        			// mark the file as stale if it is too old:
        			long millisOffset = now - loader.lastModified;
        			// A negative offset means the timestamp is in the future, and it is treated as
        			// stale too. Example: max age 86400000, file written 25 h ago, offset 90000000
        			// → STALE.
        			if (maxAgeMillisecs > 0 && (millisOffset < 0 || millisOffset > maxAgeMillisecs)) {
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
	    				retVal = loader.read(this);
		    			setStatus(PlaylistStatus.FRESH);
	    			}
    			} else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
	    	} catch (FileNotFoundException e) {
	    		// This catch must stay before IOException, since FileNotFoundException is a
	    		// subclass of it.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	return retVal;
    }
    
    /**
     * Saves a playlist to filename and broadcasts either success or failure.
     * 
     * @param playlist the playlist to save
     * @param filename the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	} else {
        	setStatus(PlaylistStatus.SAVING);
        	// Reassigning loader lets a CANCEL reach the writer. onDestroy leaves it alone while
        	// the status is SAVING.
        	loader = new Playlist.PlaylistFile(playlist);
    		if (loader != null) {
    			try {
    				loader.write(this, filename);
    				setStatus(PlaylistStatus.SAVED);
        			// notify receivers that the file has been written:
                	Intent doneIntent = new Intent();
                	doneIntent.setAction(BROADCAST_SAVED);
                	doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	doneIntent.putExtra(EXTRA_FILENAME, filename);
                 	sendBroadcast(doneIntent);
				} catch (IOException e) {
					// send a notification to receivers indicating error_saving
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
    		}
    	} 
    }

	/**
	 * A write in progress is allowed to finish. Only opening or reading is interrupted.
	 */
	@Override
	public void onDestroy() {
		// stop the loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
			loader.mode = Playlist.PlaylistFile.FileMode.CANCEL;
		
		// stop the expander if it is still running
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		
		super.onDestroy();
	}
    
    /**
     * Callers of readStatus in other components read the preference, not this field.
     */
    private void setStatus(PlaylistStatus sts) {
    	status = sts;
    	// store the status into preferences:
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev637484.app628912.Audio166480.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", sts.name());
				// commit writes synchronously, so the status is visible before any broadcast that
				// follows.
				editor.commit();
			}
		}
    }
    
    /**
     * EXTRA_STATUS is taken from the current status, so call setStatus before this.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent error = new Intent();
    	error.setAction(BROADCAST_ERROR);
    	error.addCategory(Intent.CATEGORY_DEFAULT);
    	error.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) error.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	sendBroadcast(error);
    }
}
