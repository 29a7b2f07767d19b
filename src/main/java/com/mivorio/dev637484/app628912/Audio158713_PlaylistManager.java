/*
 * Runs playlist loading, expansion and saving off the main thread as an Android IntentService that
 * handles one queued intent at a time, chosen by its action. Results land in a static current
 * playlist, which expand and save also read, and outcomes are reported as broadcasts. Each step
 * writes its status into private SharedPreferences, so other components can query progress through
 * readStatus and the isLoading family without binding. Cancel intents are handled in
 * onStartCommand, on the main thread, so they can flag a loader or expander that onHandleIntent is
 * still running. An expand needs a current playlist, so a load or setCurrentPlaylist must come
 * first.
 */
package com.mivorio.dev637484.app628912;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

@SuppressWarnings("WeakerAccess")
public class Audio158713_PlaylistManager extends IntentService {

  /**
   * Static, so it outlives each service instance and is what getCurrentPlaylist, the expand action
   * and the save action all use.
   */
  private static Playlist currentPlaylist;


  public Audio158713_PlaylistManager() {
    // The name passed to IntentService names its worker thread.
    super("Audio158713_PlaylistManager");
    // Only the in-memory status starts as UNKNOWN; the stored status stays as it was until
    // setStatus runs.
    status = PlaylistStatus.UNKNOWN;
    playlistLoader = null;
    playlistExpander = null;
    cancelRequested = false;
  }


  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  /**
   * Returns the stored status, or UNKNOWN when the preferences or key are absent; a stored string
   * that matches no enum name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(KEY_MANAGER, MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(KEY_STATUS)) {
        result = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return result;
  }


  /**
   * EXPANDING counts as loading here and as saving in isSaving, so a caller checking either one
   * sees an expand in progress.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }


  /**
   * Replaces the playlist that later expand and save intents work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }


  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // While a save is under way the loader is left running so the write can finish; otherwise an
    // active read or write is stopped by switching its mode to CANCEL.
    if (status != PlaylistStatus.SAVING) {
      // If a load is still running, stop it
      if (playlistLoader != null) {
        if (playlistLoader.isReading() || playlistLoader.isWriting()) {
          playlistLoader.mode = Playlist.PlaylistFile.FileMode.CANCEL;
        }
      }
    }

    // The expander is cancelled whatever the status, if it is running or still pending.
    if (playlistExpander != null) {
      if (playlistExpander.isRunning() || playlistExpander.isPending()) {
        playlistExpander.cancel();
      }
    }

    super.onDestroy();
  }



  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      // A load needs a non-empty filename; the max age defaults to one day.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);

          // If the load was cancelled, report that instead of the result
          if (cancelRequested ||
              (playlistLoader != null && playlistLoader.isCancelled()) ||
              (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            // The current playlist is replaced before the broadcast goes out, so receivers calling
            // getCurrentPlaylist get the new one; the status stays FRESH as set by loadPlaylist.
            if (playlist != null) {
              // Broadcast that we are done
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcastIntent);
              }

            } else {
              // The file was missing, stale or could not be read
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
              // so receivers can tell why nothing was loaded.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        // Takes a local reference so a setCurrentPlaylist during the expand does not change the
        // source.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null) {
          String playlistId = sourcePlaylist.id;
          String[] files;
          String[] titles;
          String[] descriptions;
          String[] trackTypes;
          // The four array resource ids must be supplied; each defaults to 0 when absent.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes the empty-string test, so a null name with the flag set still
          // tries to save and ends in ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename) &&
                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


            // A cancel that arrived before work started ends the request here, leaving the current
            // playlist unchanged.
            if (cancelRequested) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, sourcePlaylist.id);
              return;
            } else {

              if (sourcePlaylist != null) {

                Resources resources = getResources();
                if (resources != null) {
                  // The expander is stored in the field before expanding so a cancel from
                  // onStartCommand can reach it.
                  playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                  if (playlistExpander != null) {
                    files = resources.getStringArray(filesResId);
                    titles = resources.getStringArray(titlesResId);
                    descriptions = resources.getStringArray(descriptionsResId);
                    trackTypes = resources.getStringArray(trackTypesResId);

                    // The expanded playlist keeps the source's category, tag, source URL and
                    // flags.
                    playlistExpander.category = sourcePlaylist.category;
                    playlistExpander.tag = sourcePlaylist.tag;
                    playlistExpander.sourceUrl = sourcePlaylist.sourceUrl;
                    playlistExpander.flags = sourcePlaylist.flags;
                    // The four arrays are passed in the same order as the resource ids above.
                    playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                  }
                }
              }
            }

          // A cancel during expansion wins over any playlist that was built.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);

          } else {

            if (playlist != null) {

              setStatus(PlaylistStatus.EXPANDED);

              // Broadcast that we are done
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                sendBroadcast(broadcastIntent);
              }

              // Saving changes the status again, to SAVING and then SAVED or ERROR_SAVING, after
              // EXPANDED was already broadcast.
              if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
              }
            } else {
              // We were unsuccessful in expanding this playlist
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } else {
          // No current playlist to expand, so the error names neither a file nor a playlist.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again itself, then turns a null playlist or empty name into
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

  /**
   * ACTION_CANCEL Intents are handled here so they take effect while another request is being processed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while
    // onHandleIntent is busy with another request.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // Stop everything and quit
        cancelRequested = true;
        if (playlistLoader != null) {
          playlistLoader.mode = Playlist.PlaylistFile.FileMode.CANCEL;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }

        stopSelf();
      }
    }

    // The super call still queues the intent, including a cancel, which onHandleIntent then
    // ignores.
    return super.onStartCommand(intent, flags, startId);
  }


  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, used when EXTRA_MAX_AGE is absent.
   */
  private static final int DEFAULT_MAX_AGE = (24 * 60 * 60 * 1000);

  public static final String ACTION_LOAD = "com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.action.CANCEL";

  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.PLAYLIST_ID";

  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev637484.app628912.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev637484.app628912.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  public static final String EXTRA_FILENAME = "com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME";
  /**
   * Max age in milliseconds; zero or a negative value turns off the age check in loadPlaylist.
   */
  public static final String EXTRA_MAX_AGE = "com.mivorio.dev637484.app628912.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = "com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS";

  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.broadcast.ERROR";

  public static final String KEY_MANAGER = "com.mivorio.dev637484.app628912.Audio158713.PlaylistManager";
  /**
   * Key under which setStatus stores the status's enum name.
   */
  private static final String KEY_STATUS = "STATUS";

  /**
   * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
   * on the main thread.
   */
  private volatile PlaylistStatus status;
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile boolean cancelRequested;


  /**
   * Returns the read playlist only when the file opens and is fresh enough, else null, with the
   * reason left in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist result = null;

    playlistLoader = new Playlist.PlaylistFile();
    if (playlistLoader != null) {
      try {
        // Try to load this filename
        long now = System.currentTimeMillis();
        playlistLoader.open(this, filename);
        // A cancelled open that did not fail sets no status here, so it stays LOADING and null is
        // returned.
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          // Check age of the file here
          long age = now - playlistLoader.lastModified;
          // Example with the default age: now 10,000,000 and lastModified 9,000,000 give age
          // 1,000,000, within 86,400,000, so the file is read; a negative age from a future
          // timestamp counts as stale unless maxAge is 0 or less.
          if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) {
            // Read the playlist from here, but do not further expand it
            result = playlistLoader.read(this);
            // Set only after read returns; a read that throws IOException leads to ERROR_LOADING
            // instead.
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (playlistLoader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnf) {
        // No local file present
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

  /**
   * Writes the playlist and broadcasts SAVED, or sets ERROR_SAVING and broadcasts an error for a
   * null playlist, a null or empty name, or an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean error = (playlist == null || (filename == null || "".equals(filename)));
    if (!error) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field so a cancel or onDestroy during the write acts on this file.
      playlistLoader = new Playlist.PlaylistFile(playlist);
      if (playlistLoader != null) {
        try {
          playlistLoader.write(this, filename);
          setStatus(PlaylistStatus.SAVED);

          // Broadcast that we are done
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcastIntent);

        } catch (IOException e) {
          e.printStackTrace();
          error = true;
        }
      }
    }

    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Sets the in-memory status that broadcasts report and stores it for readStatus.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;

    SharedPreferences settings = getSharedPreferences(KEY_MANAGER, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(KEY_STATUS, newStatus.name());
        // commit writes synchronously, so once this returns other components reading the
        // preferences see the new status.
        editor.commit();
      }
    }
  }

  /**
   * Every error broadcast carries the current status; the filename and playlist id are added only
   * when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcastIntent);
  }


}
