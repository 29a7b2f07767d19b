/*
 * Shows a fixed list of audio tracks and drives a bound playback service and a bound cache
 * service, mirroring their state in play and pause buttons, a seek bar, time labels and a title
 * line. onCreate either builds the playlist straight from resource arrays or, for an expandable
 * list, asks a playlist manager service to load or expand it; the result comes back as a broadcast
 * and replaces the shared playlist field. onStart binds both services and registers four broadcast
 * receivers, and onStop undoes all of it, so receivers and service calls only act between start
 * and stop. Row context menus route to ringtone setting through permission prompts, sharing,
 * track-info dialogs and cache actions, with pending request fields carrying state across the
 * prompts.
 */
package com.mivorio.dev637484.app628912;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio158709
    extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

  /**
   * One checker shared by every instance; isParentReachable asks it whether the "material" parent
   * screen can be reached.
   */
  private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();

  private static boolean firstRun = true;

  /**
   * -1 means no theme chosen yet; onCreate replaces it with the default source id, which the share
   * actions pass to AppSettings.getAppName.
   */
  int themeId = -1;

  /**
   * Keys in the shared preferences file named after AudioActivity. The modes are stored as enum
   * names and read back with valueOf by getSavedShuffleMode and getSavedRepeatMode.
   */
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String REPEAT_MODE = "REPEAT_MODE";

  /**
   * Codes 1 to 3 go to requestPermissions and come back in onRequestPermissionsResult, where each
   * selects the RingtoneManager type to set; requestWriteStorage uses the same switch when
   * permission is already granted.
   */
  private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
  private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
  private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult resumes the pending sound
   * request when the user returns with the permission.
   */
  private static final int PERMISSIONS_REQUEST_GOTO_SETTINGS = 50;

  /**
   * The sound request that waits on a permission prompt or the settings screen: its code and the
   * row it was made for. Both are -1 when nothing is pending, and every outcome (grant, refusal,
   * cancel, direct run) resets them to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  /**
   * Refreshed from preferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private Toast toast = null;

  /**
   * Tints for the transport controls and the mode indicators until applyColors derives them from
   * the toolbar theme or swatch.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  private int toolbarColor;

  /**
   * bindPending is set as soon as bindService is called, before the connection arrives, and
   * serviceBound once it has. onStart checks both so it never binds twice, and onStop unbinds when
   * either is set, so a bind still in flight is released as well.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;

  /**
   * Shared by the receivers, the list adapter and the playback service; onServiceConnected may
   * replace it with the service's own instance when both describe the same playlist.
   */
  private Playlist playlist;
  private CacheStore cacheStore;
  private boolean cacheBound;

  /**
   * Gate both the creation of the matching context menu entries and their handling in
   * onContextItemSelected.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Keeps the share action in the options menu as an always-shown icon; when false the item is
   * removed.
   */
  private boolean showShareAction = true;

  /**
   * Set only when the options menu was built with needRefreshAction; showProgress puts a spinner
   * action view on it.
   */
  private MenuItem refreshMenuItem;

  /**
   * Records a spinner request made before the options menu exists, so onCreateOptionsMenu can
   * replay it. needRefreshAction decides whether the refresh item is kept at all; both are saved
   * across recreation.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  /**
   * True when the tracks come through the playlist manager; it governs the refresh action, the
   * reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;

  /**
   * When true, updateList or onServiceConnected starts track 0 and clears the flag; onCreate
   * resets it to false.
   */
  private boolean resumePending;

  /**
   * Which visibility the next blink tick applies to the current time view.
   */
  private boolean blinkVisible = false;

  /**
   * The last text passed to setTrackTitle, kept even when the view is missing so it can be saved
   * and restored; receivers compare it with the no_track string.
   */
  private String statusText;

  /**
   * Created with the activity on the main thread, so runnables posted to it touch views safely
   * from the track info callbacks.
   */
  private final Handler handler = new Handler();

  private AudioService audioService;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;

  // Stops the current time from blinking and shows it again.
  private void stopBlink() {
    if (null != blinkTimer) {
      // Without a time view the timer is left running, since there would be no view to make
      // visible again.
      if (null != currentTimeView) {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  // Lets the current time blink, e.g. while playback is paused.
  private void startBlink() {
    if (null != blinkTimer) {
      blinkTimer.start();
    }
  }

  /**
   * Receives playback broadcasts from the audio service. Every action is ignored unless the
   * service is playing this activity's playlist, so playback of another playlist never moves these
   * controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlaylistPlaying()) {
        if ("com.mivorio.dev637484.app628912.broadcast.STATE_CHANGED".equals(action)
            && AudioService.PlaybackState.isName(intent.getStringExtra("com.mivorio.dev637484.app628912.extra.STATE"))) {
          String state = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.STATE");
          // A missing or unknown state extra was passed over above, so valueOf finds a constant.
          AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
          switch (playbackState) {

            // A new track is being prepared: the title is taken from the service, pause is shown,
            // and the seek bar and time restart at zero.
            case Preparing:
              if (null != audioService) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlink();
              if (null != seekBar) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;

            // After a stop the title is cleared unless it already shows the no_track text, so that
            // message stays visible.
            case Stopped:
              resetProgress();
              updatePlayPauseButtons(false);
              stopBlink();
              if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;

            case Playing:
              // updateControls re-reads duration and position from the service and restarts the
              // once-a-second progress polling.
              updateControls();
              updatePlayPauseButtons(true);
              stopBlink();
              break;

            case Paused:
              updatePlayPauseButtons(false);
              startBlink();
              break;

            default:
              break;
          }
          // Rows are redrawn after every state change so their per-track indicators follow the
          // service; recyclerView is set in onCreate before the receiver is registered in onStart.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev637484.app628912.broadcast.POSITION_CHANGED".equals(action)) {
          if (null != seekBar) {
            // The position arrives in the same unit the seek bar's maximum uses (the service's
            // getDuration), so it can be applied directly; a missing extra counts as 0.
            int seekPosition = intent.getIntExtra("com.mivorio.dev637484.app628912.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormat.format(seekPosition));
          }
        }
        else if ("com.mivorio.dev637484.app628912.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlaying = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.NOW_PLAYING_TEXT");
          String trackTitle;
          // A null or empty text shows no_track. A real text is blanked instead while the service
          // is stopped and the title shows something other than no_track; for example after a
          // stop, a late text "Song A" gives "" rather than bringing the old title back.
          if (null == nowPlaying || nowPlaying.length() == 0) {
            trackTitle = getString(R.string.no_track);
          }
          else {
            trackTitle = nowPlaying;
            if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped) {
              if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                trackTitle = "";
              }
            }
          }
          setTrackTitle(trackTitle);
        }
        else if ("com.mivorio.dev637484.app628912.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.mivorio.dev637484.app628912.broadcast.ERROR".equals(action)) {
          // A missing message leaves the current title untouched.
          String errorMessage = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.ERROR_MESSAGE");
          if (null != errorMessage) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev637484.app628912.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A loaded cache is brought in line with the playlist and the player. A download asked for
      // with autoplay (download and play) starts its track once the file is there.
      if ("com.mivorio.dev637484.app628912.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
        // Only one sync runs at a time: an earlier one is cancelled, and activity must be set
        // before execute because doInBackground reads it.
        if (null != cacheSyncTask) {
          cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new AudioCacheTask();
        cacheSyncTask.activity = Audio158709.this;
        cacheSyncTask.execute();
      } else if (intent.getBooleanExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", false) && null != playlist) {
        int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FROM_URI"));
        // indexOfUri can give an index outside the list when the uri isn't found, so the index is
        // checked before playing.
        if (playlist.isValidIndex(index)) {
          playTrack(index);
        }
      }
    }
  }

  /**
   * Receives results from the playlist manager service. The playlist itself is not in the intent;
   * it is read from the manager's static getCurrentPlaylist.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced: true when the service is bound and either has no
        // playlist or holds the same playlist as the old field. For example, a service playing
        // another activity's list gives false, so that playback is left alone.
        boolean startPlayer = !(null == audioService || (null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist)));
        // The saved modes are re-applied because the loaded playlist carries whatever modes it was
        // stored with.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        Playlist newPlaylist = Audio158709_PlaylistManager.getCurrentPlaylist();
        if (null != newPlaylist) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          updateList();
          updateIndicators();
          // The loaded list is saved back through the manager; the expanded branch doesn't, since
          // expandPlaylist already asks the manager to save after expanding.
          savePlaylist();
          if (startPlayer) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateControls();
          // A paused service gets the blinking time back after the list was swapped.
          if (null != audioService && isPlaylistPlaying()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              startBlink();
            }
          }
        }
      }
      else if ("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean startPlayer = !(null == audioService || (null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist newPlaylist = Audio158709_PlaylistManager.getCurrentPlaylist();
        if (null != newPlaylist) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          updateList();
          updateIndicators();
          if (startPlayer) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner is cleared even when the manager hands back no playlist.
        hideProgress();
      }
      else if ("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS");
        if (null != statusName) {
          // valueOf throws on a status name it doesn't know; only ERROR_EXPANDING has an effect,
          // clearing the spinner started by expandPlaylist.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Builds the share text from the track's tags. Example: title "Intro", artist "Band", album
   * "Live" gives "Intro (Band, Live)". An empty title falls back to the uri alone. The result is
   * wrapped in the listening_to string; with no title and no uri it is "", so callers use the app
   * name.
   */
  private String formatNowPlaying(AudioItem item) {
    String text = "";
    if (null != item) {
      if (null != item.title && item.title.length() > 0) {
        text = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = null != artist && artist.length() > 0;
        boolean hasAlbum = null != album && album.length() > 0;
        boolean hasYear = null != year && year.length() > 0;
        // Example: title "Intro" with only album "Live" gives "Intro (Live)"; with no artist,
        // album or year no brackets are added.
        if (hasArtist || hasAlbum || hasYear) {
          text += " (";
          if (hasArtist) {
            text += artist;
            if (hasAlbum) {
              text += ", " + album;
            }
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasAlbum) {
            text += album;
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        // hasShareableUri appends the uri after a space, once the tag part is built.
        if (item.hasShareableUri()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      }
      else {
        if (null != item.uri && item.uri.length() > 0) {
          text = item.uri;
        }
        else {
          text = "";
        }
      }
    }
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Records the pending request, then either explains and asks, asks at once, or runs the request
   * straight away when write access is already granted. A system prompt answers in
   * onRequestPermissionsResult under the same code, where the pending track index supplies the
   * row.
   */
  private void requestWriteStorage(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                // One listener serves both buttons, so it switches on the button id; only OK goes
                // on to the system prompt.
                switch (id) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio158709.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingRequestCode);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    }
    else {
      // Permission is already held, so the sound is set now and nothing remains pending.
      switch (requestCode) {
        case PERMISSIONS_REQUEST_SET_RINGTONE:
          setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case PERMISSIONS_REQUEST_SET_NOTIFICATION:
          setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case PERMISSIONS_REQUEST_SET_ALARM:
          setSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Explains the need and, on OK, opens the system screen that grants write-settings to this
   * package. The answer comes to onActivityResult under PERMISSIONS_REQUEST_GOTO_SETTINGS, which
   * goes on to requestWriteStorage with the pending values; cancel or negative drops the request.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            switch (id) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev637484.app628912"));
                startActivityForResult(intent, PERMISSIONS_REQUEST_GOTO_SETTINGS);
                break;
              }

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Example: asset folder "sounds" and "a.mp3" give "sounds/a.mp3"; without a playlist or with an
   * empty folder the name is returned as is.
   */
  private String getRelativePath(String fileName) {
    String folder = null != playlist ? playlist.assetFolder : null;
    if (null == folder || "".equals(folder)) {
      return fileName;
    }
    return folder + "/" + fileName;
  }

  /**
   * staleAgeMillis is sent as the maximum age.
   */
  private void loadPlaylist(long staleAgeMillis) {
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled by
    // PlaylistManagerReceiver; the same json file name is used by save and expand.
    Intent intent = new Intent("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.action.LOAD",
        null, this, Audio158709_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", "Audio158709_playlist.json");
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.MAX_AGE_MILLISECS", staleAgeMillis);
    startService(intent);
  }

  /**
   * The item whose info is being looked up. The track-info menu sets it, onPrepareDialog for the
   * progress dialog starts the lookup for it, and onSaveInstanceState saves it so a recreated
   * activity restarts the lookup.
   */
  private AudioItem pendingItem;

  /**
   * The running lookup; cancelling the progress dialog or onDestroy cancels it.
   */
  InfoTask trackInfoTask;

  /**
   * Inflated in onCreateDialog. The strings below hold what onPrepareDialog shows and are saved
   * and restored with the instance state; showingTrackInfo marks the dialog as open and
   * trackInfoScrollY its description scroll position.
   */
  View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  int trackInfoScrollY;

  /**
   * Compared with a live stream's uri by isNewHtml; a matching uri skips the online lookup and
   * shows the basic info. Volatile so a write from another thread is seen here.
   */
  volatile String lastBadHtml;

  /**
   * A resolved track that is not the empty instance (compared by reference) adds the song title
   * after a blank line and builds a block of status, listener counts and bitrate. Otherwise only
   * the item's title is shown. Artist, album and year are always set empty, which hides their rows
   * in onPrepareDialog.
   */
  private void setTrackInfoText(AudioItem item, ResolvedTrack track) {
    if (null != track && track != ResolvedTrack.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (track.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + track.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }
      StringBuilder sb = new StringBuilder();
      String status;
      // Any non-zero status counts as online.
      if (track.status != 0) {
        status = getString(R.string.metadata_status_online);
      }
      else {
        status = getString(R.string.metadata_status_offline);
      }
      sb.append(status);
      sb.append(lineSeparator);
      sb.append(getString(R.string.metadata_current_listeners,
          track.currentListeners, track.uniqueListeners));
      sb.append(lineSeparator);
      sb.append(getString(R.string.metadata_peak_listeners,
          track.peakListeners));
      sb.append(lineSeparator);
      sb.append(getString(R.string.metadata_max_listeners,
          track.maxListeners));
      sb.append(lineSeparator);
      sb.append(getString(R.string.metadata_bitrate, track.bitrate));
      trackInfoShoutcast = sb.toString();
    }
    else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the lookup state at once so it is no longer saved, then does the dialog work through
   * the handler on the main thread. removeDialog discards the progress dialog, so the next lookup
   * builds a fresh one, and showDialog triggers onPrepareDialog to fill in the text.
   */
  void showTrackInfo(final AudioItem item, final ResolvedTrack track) {
    trackInfoTask = null;
    pendingItem = null;
    if (null != handler) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_PROGRESS);
          setTrackInfoText(item, track);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
        }
      });
    }
  }

  /**
   * Ends the finished lookup, so onSaveInstanceState no longer records one, and opens the info at
   * the top.
   */
  void prepareTrackInfoDialog() {
    trackInfoTask = null;
    pendingItem = null;
    trackInfoScrollY = 0;
  }

  /**
   * SHUFFLE changes only the tint and keeps the current drawable; the other modes also reset the
   * icon.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (null != shuffleButton) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;

        case SHUFFLE:
          shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on this list and on the service's list, then saves it. The service's list is
   * shuffled on its own only when isIdentical reports that it doesn't share tracks with this
   * list. This avoids shuffling the same tracks twice.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (null != playlist) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The local list is reshuffled every time SHUFFLE is chosen, even when it was already on.
        playlist.shuffle();
      }
    }
    Playlist audioPlaylist = null;
    if (null != audioService) {
      audioPlaylist = audioService.getPlaylist();
    }
    if (null != audioPlaylist) {
      audioPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (null != playlist) {
          if (!audioPlaylist.isIdentical(playlist)) {
            audioPlaylist.shuffle();
          }
        }
        else {
          audioPlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(shuffleMode);
    // commit writes synchronously, so getSavedShuffleMode, which the indicator, the menu checks
    // and the shuffle toggle all use, sees the new mode at once.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", MODE_PRIVATE);
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }
    if (null != message && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Each mode sets both icon and tint, so leaving ONE_TRACK restores the plain repeat icon. In
   * ALL_TRACKS the later SRC_IN filter replaces the earlier one, so the active color is what
   * shows.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (null != repeatButton) {
      switch (repeatMode) {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The service is told first, then the local list, the indicator and the stored preference. A
   * null or empty message, as the options menu passes, shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (null != audioService) {
      audioService.setRepeatMode(repeatMode);
    }
    if (null != playlist) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", MODE_PRIVATE);
    if (null != prefs) {
      SharedPreferences.Editor editor = prefs.edit();
      if (null != editor) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }
    if (null != message && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One click listener handles both buttons; back or a touch outside goes to the cancel listener
   * instead, so callers must clear pending state in both.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Exactly one of the two buttons is visible: pause only when playing and the service is
    // playing this playlist, play otherwise. Both views are looked up lazily and kept.
    boolean show = playing && isPlaylistPlaying();
    if (null == playButton) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
      if (show) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (null == pauseButton) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null != pauseButton) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only when the cache service is bound, the url is non-empty and a file exists at the path
   * the service maps the url to.
   */
  private boolean hasCachedFile(String url) {
    boolean result = false;
    if (null != cacheService && null != url && url.length() > 0) {
      File file = new File(cacheService.getPath(url));
      if (file.exists()) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Hands the playlist to the service, but leaves the service alone when it holds a playlist that
   * neither matches the field nor is the same playlist as the argument. Otherwise the current
   * index is recovered from the service's current item and its playback state is copied over.
   * Callers pass the field after assigning it, so the field and the argument are the same list.
   */
  private void syncPlaylistWithService(Playlist playlist) {
    if (null != audioService) {
      if (null != playlist) {
        Playlist audioPlaylist = audioService.getPlaylist();
        if (null != audioPlaylist) {
          Playlist.ensureInitialized();
          if (!audioPlaylist.matches(this.playlist)) {
            if (!audioPlaylist.isSamePlaylist(playlist)) {
              return;
            }
            else {
              int currentIndex = audioPlaylist.getCurrentIndex();
              // The service's index can't be trusted when it is -1 or points at a different item
              // than the one playing, so the item is looked up in the new list, first as an item
              // and then by uri.
              if (-1 == currentIndex
                  || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                AudioItem audioItem = audioService.getCurrentItem();
                if (null != audioItem) {
                  currentIndex = playlist.indexOf(audioItem);
                  if (-1 == currentIndex) {
                    currentIndex = playlist.indexOfUri(audioItem.uri);
                  }
                }
                else {
                  currentIndex = -1;
                }
              }
              // When the item isn't found the new list keeps its own current index.
              if (playlist.isValidIndex(currentIndex)) {
                playlist.setCurrentIndex(currentIndex);
              }
            }
          }
          playlist.playbackState = audioService.getState();
        }
        // Reached whether or not the service had a playlist, so a service without one simply takes
        // this list.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
      }
    }
  }

  private void showToast(String message) {
    if (null != message && message.length() > 0) {
      // One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
      if (null == toast) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (null != toast) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * -1 means no accent color: the active color becomes the primary text color of the toolbar
   * theme. The inactive color is the secondary text color derived from it. Controls get the active
   * color and the mode indicators the inactive one until the update indicator methods re-tint
   * them. Called from onCreate with -1 and again when the toolbar swatch is ready.
   */
  private void applyColors(int toolbarAccentColor) {
    if (toolbarAccentColor == -1) {
      int ref = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (ref != 0) {
        activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, ref));
      }
    }
    else {
      activeColor = toolbarAccentColor;
    }
    inactiveColor = activeColor;
    int ref = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (ref != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, ref), activeColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (null != imageView) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (null != imageView) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (null != textView) {
      textView.setTextColor(activeColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (null != textView) {
      textView.setTextColor(activeColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (null != imageView) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (null != imageView) {
      imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (null != imageView) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (null != imageView) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (null != textView) {
      textView.setTextColor(activeColor);
    }
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws, and setSound's
   * callers only pass these three.
   */
  private String getTypeName(int audioType) {
    String typeName = "";
    switch (audioType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;

      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + audioType);
    }
    return typeName;
  }

  /**
   * Checks in order: external storage mounted, a playlist present, a valid row, not a live stream,
   * and telephony for ringtones. Each failure shows a long toast. When all pass, the item, the
   * asset folder and the type go to SetRingtoneService, whose result actions SetRingtoneReceiver
   * is registered for.
   */
  private void setSound(int trackIndex, int audioType) {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (null != playlist) {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (null != item) {
          if (item.type.isLiveStream()) {
            String typeName = getTypeName(audioType);
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, typeName),
                Toast.LENGTH_LONG).show();
          }
          else {
            // hasTelephony counts a missing TelephonyManager as telephony, so only devices
            // reporting PHONE_TYPE_NONE are refused.
            if (!hasTelephony() && audioType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
            else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev637484.app628912.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev637484.app628912.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
              intent.putExtra("com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_TYPE", audioType);
              startService(intent);
            }
          }
        }
        else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    }
    else {
      String typeName = getTypeName(audioType);
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, typeName),
          Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(String timeString) {
    if (null == totalTimeView) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (null != totalTimeView) {
      totalTimeView.setText(timeString);
    }
  }

  /**
   * The local list's index is set first, then the item is taken from the adapter; without a bound
   * service nothing starts. Start position 0 and resume off make playback begin at the track
   * start. trackTitleView is dropped so updateControls fetches the now-playing text again. After
   * onServiceDisconnected serviceBound is false, so the service is bound again.
   */
  private void playTrack(int index) {
    if (null != playlist) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (null != adapter) {
      item = adapter.getItem(index);
    }
    if (null != item) {
      if (null != audioService) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumeEnabled(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev637484.app628912.extra.TRACK_INDEX", index);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
          bindPending = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updateControls();
        }
      }
    }
  }

  private void setCurrentTime(String timeString) {
    if (null == currentTimeView) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (null != currentTimeView) {
      currentTimeView.setText(timeString);
    }
  }

  // Brings the cache state of the playlist's tracks in line with the player.
  final class AudioCacheTask
      extends AsyncTask {

    /**
     * Set by the receiver before execute; doInBackground reads the playlist, the services and
     * hasCachedFile through it.
     */
    Audio158709 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (null != activity.playlist && null != activity.cacheService) {
        // For each cached entry that is downloaded, setFlag(url, false) is called unless
        // keep-downloads is on and the file still exists. Example: keep on and file present keeps
        // it, keep on and file gone or keep off calls setFlag.
        final boolean keepFiles = CachePreferences.isKeepDownloadsEnabled();
        final boolean autoDownload = CachePreferences.isResumeDownloadsEnabled();
        AudioItem currentItem;
        if (null != activity.audioService) {
          // When the service plays another playlist, playingIt is false, so no row receives a
          // playing, streaming or paused state below.
          final boolean playingIt = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          if (playingIt) {
            currentItem = activity.audioService.getCurrentItem();
          }
          else {
            currentItem = AudioItem.empty();
          }
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String url = track.uri;
              boolean isCurrentTrack = track.isSameAs(currentItem);
              if (activity.cacheService.contains(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.downloaded && !(keepFiles && activity.hasCachedFile(url))) {
                  activity.cacheService.setFlag(url, false);
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // With resume-downloads on, a queued entry restarts its download, which the same
                // flags as download-only; live streams and rows that can't be downloaded are
                // skipped.
                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    activity.cacheService.download(track.uri, false, false);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!playingIt || !isCurrentTrack)) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's entry takes the service's state: streaming or playing while it
              // plays, paused while paused; any other state leaves it unchanged.
              if (playingIt && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else {
                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a bound playback service only the downloaded flags are checked.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track != null) {
              String url = track.uri;
              if (activity.cacheService.contains(url)) {
                CacheItem cacheItem = activity.cacheService.getItem(url);
                if (cacheItem.downloaded && !(keepFiles && activity.hasCachedFile(url))) {
                  activity.cacheService.setFlag(url, false);
                  changed = true;
                }
              }
            }
          }
        }
      }
      // Tells onPostExecute whether any entry changed, so the list is redrawn only when needed.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Never null, since doInBackground always returns a boolean; a cancelled task redraws
      // nothing.
      Boolean changed = (Boolean) result;
      if (!isCancelled()) {
        if (changed && null != activity.recyclerView) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (null != adapter) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
   */
  final static int DIALOG_TRACK_INFO = 2;
  final static int DIALOG_PROGRESS = 3;

  private void setTrackTitle(String trackTitle) {
    statusText = trackTitle;
    if (null == trackTitleView) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (null != trackTitleView) {
      trackTitleView.setText(trackTitle);
    }
  }

  /**
   * On the first call an adapter is created with this activity as click and context menu listener;
   * later calls hand it the new playlist. The list then scrolls to the row stored by
   * saveListPosition. A pending resume starts track 0 when the service is stopped or paused on
   * another playlist, and is cleared only once both playlist and service exist, so otherwise
   * onServiceConnected handles it.
   */
  private void updateList() {
    if (null != recyclerView) {
      if (null == recyclerView.getAdapter()) {
        recyclerView.setAdapter(
            new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio158709));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (null != prefs) {
        int listIndex = prefs.getInt("listIndex", 0);
        if (null != layoutManager) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (resumePending) {
        if (null != playlist && null != audioService) {
          boolean resume = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !resume)) {
            playTrack(0);
          }
          resumePending = false;
        }
      }
    }
  }

  /**
   * The stored name wins, defaulting to OFF when none is stored; valueOf throws on a name it
   * doesn't know. Without preferences the playlist, then the service, then OFF supply the mode.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode result = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", MODE_PRIVATE);
    if (null != prefs) {
      result = Playlist.RepeatMode.valueOf(
          prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    }
    if (null == result) {
      if (null != playlist) {
        result = playlist.repeatMode;
      }
      else if (null != audioService) {
        result = audioService.getRepeatMode();
      }
      else {
        result = Playlist.RepeatMode.OFF;
      }
    }
    return result;
  }

  /**
   * Same order as getSavedRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode result = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", MODE_PRIVATE);
    if (null != prefs) {
      result = Playlist.ShuffleMode.valueOf(
          prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (null == result) {
      if (null != playlist) {
        result = playlist.shuffleMode;
      }
      else if (null != audioService) {
        result = audioService.getShuffleMode();
      }
      else {
        result = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return result;
  }

  /**
   * Registers an empty playlist, carrying the key, source and saved modes but no tracks, as the
   * manager's current one, then asks the manager to fill it from the four resource arrays and save
   * it. The manager answers with PLAYLIST_EXPANDED or ERROR, and the spinner stays until
   * PlaylistManagerReceiver calls hideProgress.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio158709_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio158709/playlist_628912_637484_158709";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getSavedShuffleMode();
    expander.repeatMode = getSavedRepeatMode();
    expander.activityClassName = getClass().getName();
    Audio158709_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILES_RES_ID", R.array.Audio158709_track_files);
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio158709_track_titles);
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio158709_track_descriptions);
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio158709_track_types);
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", "Audio158709_playlist.json");
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showProgress();
  }

  private boolean isPlaylistPlaying() {
    // True only when the service is bound and holds the same playlist as this activity.
    return (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean canWriteSettings() {
    boolean result = true;
    // Before API 23 writing system settings needs no runtime grant, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * A null uri is never new, so such a stream goes straight to the basic info.
   */
  private boolean isNewHtml(String uri) {
    return null != uri && !uri.equals(lastBadHtml);
  }

  /**
   * Set while the activity hands over a non-configuration instance and cleared in onPause.
   */
  private boolean retaining;

  private void showProgress() {
    // Before the options menu exists the request is only recorded; onCreateOptionsMenu replays it.
    if (null != refreshMenuItem) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  void hideProgress() {
    if (null != refreshMenuItem) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    // Clearing the flag also drops a request that hasn't been replayed yet.
    startProgressWhenReady = false;
  }

  /**
   * Each tick shows or hides the current time and flips blinkVisible, so the view alternates every
   * tick; stopBlink leaves it visible.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (null != currentTimeView) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * The display rotation when the activity was created.
   */
  private int lastRotation = -1;

  /**
   * Polls the service position once a second and reschedules itself only while the service plays,
   * so a pause or stop ends the loop. A position of -1 is shown as "0:00".
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (null != audioService) {
        int position;
        if (null != seekBar) {
          position = audioService.getCurrentPosition();
          if (-1 != position) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  void updateControls() {
    // Looked up on every call because onStop drops the cached seek bar.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (null != seekBar) {
      boolean enabled = (null != audioService) && isPlaylistPlaying();
      if (enabled) {
        seekBar.setEnabled(true);
        // Before the service is prepared its duration and position aren't read; the bar just rests
        // at zero.
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // playTrack and onStop drop trackTitleView, which makes this fetch the now-playing text
          // again.
          if (null == trackTitleView) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          if (-1 != position) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (-1 != duration) {
            setTotalTime(TimeFormat.format(duration));
          }
          else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        // A new listener is set on each call; only drags by the user seek, and only while the
        // service plays this playlist.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {

          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {

          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (null != audioService) {
                if (isPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormat.format(progress));
              }
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Puts the seek bar and current time back to zero after a stop.
   */
  private void resetProgress() {
    if (null == seekBar) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (null != seekBar) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * The playlist travels through the manager's static setCurrentPlaylist, which must be set before
   * the service starts; the manager answers with PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.action.SAVE", null, this, Audio158709_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", "Audio158709_playlist.json");
    Audio158709_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void updateIndicators() {
    // Taken from the stored preferences rather than the playlist fields, so the indicators match
    // what the toggles read.
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    updateShuffleIndicator(shuffleMode);
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    updateRepeatIndicator(repeatMode);
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {
      playTrack(position);
    }
  }

  /**
   * Each entry's group id names the action and its item id the row, which onContextItemSelected
   * decodes. Groups 1 to 4 set sounds or share, 6 shows info, and 11 to 19 are cache actions. The
   * ringtone entry appears only on devices with telephony.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (null != playlist && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (null != item) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled) {
        if (hasTelephony()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // The offline cache entries, as the track's cache state allows.
      if (null != item && item.isDownloadable() && !item.type.isLiveStream()) {
        CacheItem cacheItem = (null != cacheService && cacheService.contains(item.uri)) ? cacheService.getItem(item.uri) : null;
        // A running download offers only cancel. A downloaded file offers play or pause, plus stop
        // and restart when it is the current track, and delete. Anything else offers
        // download-and-play and download-only.
        if (null != cacheItem && cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
          menu.add(13, position, 0, R.string.cache_menu_cancel_download);
        }
        else if (null != cacheItem && cacheItem.downloaded) {
          // Current means the service plays this playlist, the row is its current index and the
          // service is prepared.
          boolean current = isPlaylistPlaying() && playlist.isCurrentIndex(position) && audioService.isPrepared();
          if (current && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.cache_menu_pause);
          }
          else {
            menu.add(14, position, 0, R.string.cache_menu_play);
          }
          if (current) {
            menu.add(17, position, 0, R.string.cache_menu_stop);
            menu.add(18, position, 0, R.string.cache_menu_restart);
          }
          menu.add(19, position, 0, R.string.cache_menu_delete_cached_file);
        }
        else {
          menu.add(11, position, 0, R.string.cache_menu_download_and_play);
          menu.add(12, position, 0, R.string.cache_menu_download);
        }
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (null != v) {
      int id = v.getId();
      // Play starts the playlist's current index, or index 0 without a playlist, with player type
      // 0.
      if (id == R.id.play) {
        if (null != audioService) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.mivorio.dev637484.app628912.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev637484.app628912.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      }
      else if (id == R.id.pause) {
        if (null != audioService) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (null != audioService) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // While the service plays this playlist it moves tracks; otherwise only the local current
        // index moves and the rows are redrawn.
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          if (null != playlist) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          if (null != playlist) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between its two modes with a toast.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    AudioItem audioItem;
    // The item id is the row index from onCreateItemContextMenu; -1 is left to the superclass.
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      int groupId = item.getGroupId();
      switch (groupId) {
        case 1: // Set as ringtone.
          if (ringtoneMenuEnabled) {
            // With write-settings access the storage permission is requested next; the break skips
            // the settings prompt. Without it the settings screen comes first and onActivityResult
            // goes on to the storage step.
            if (canWriteSettings()) {
              requestWriteStorage(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
              break;
            }
            requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE, trackIndex);
          }
          break;

        case 2: // Set as notification sound.
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestWriteStorage(PERMISSIONS_REQUEST_SET_NOTIFICATION, trackIndex);
              break;
            }
            requestWriteSettings(PERMISSIONS_REQUEST_SET_NOTIFICATION, trackIndex);
          }
          break;

        case 3: // Set as alarm sound.
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestWriteStorage(PERMISSIONS_REQUEST_SET_ALARM, trackIndex);
              break;
            }
            requestWriteSettings(PERMISSIONS_REQUEST_SET_ALARM, trackIndex);
          }
          break;

        case 4: // Share.
          if (shareMenuEnabled) {
            Intent intent = null;
            if (null != playlist) {
              audioItem = playlist.getItem(trackIndex);
              if (null != audioItem) {
                String nowPlaying = formatNowPlaying(audioItem);
                // An item without title or uri gives an empty text, so the app name is shared
                // instead.
                if (nowPlaying.length() == 0) {
                  nowPlaying = getString(R.string.listening_to, AppSettings.getAppName(this, themeId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
              }
              else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
            if (null != intent) {
              startActivity(intent);
            }
          }
          break;

        case 6: // Track info.
          if (null != playlist) {
            audioItem = playlist.getItem(trackIndex);
            if (null != audioItem) {
              // Live streams and files alike record the item and open the progress dialog;
              // onPrepareDialog then picks the lookup by the item's type.
              if (audioItem.type.isLiveStream()) {
                pendingItem = audioItem;
                showDialog(DIALOG_PROGRESS);
              }
              else {
                pendingItem = audioItem;
                showDialog(DIALOG_PROGRESS);
              }
            }
          }
          break;

        case 11: // Download and play.
          if (null != playlist) {
            audioItem = playlist.getItem(trackIndex);
            if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // With the cache service bound, the third argument asks for playback after download.
              // Otherwise the request goes to the service by intent with the AUTOPLAY extra, which
              // AudioCacheServiceReceiver acts on when a broadcast carries it.
              if (null != cacheService) {
                cacheService.download(audioItem.uri, false, true);
              }
              else {
                Intent intent = new Intent("com.mivorio.dev637484.app628912.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", true);
                startService(intent);
              }
            }
          }
          break;

        case 12: // Download only.
          if (null != playlist) {
            audioItem = playlist.getItem(trackIndex);
            if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Same as download-and-play, but with playback off.
              if (null != cacheService) {
                cacheService.download(audioItem.uri, false, false);
              }
              else {
                Intent intent = new Intent("com.mivorio.dev637484.app628912.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }

          break;

        case 13: // Cancel download.
          if (null != playlist && null != cacheService) {
            audioItem = playlist.getItem(trackIndex);
            if (null != audioItem) {
              // Needs the bound cache service; without it the request is dropped.
              cacheService.cancelDownload(audioItem.uri);
            }
          }

          break;

        // Plays the row like a tap in the list.
        case 14:
          playTrack(trackIndex);
          break;

        case 15:
          playTrack(trackIndex);
          break;

        case 16: // Pause.
        {
          // Pause and stop act only when the row is the service's current track of this playlist.
          if (null != audioService && null != playlist) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
              audioService.startPosition = 0;
              audioService.setResumeEnabled(false);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        case 17: // Stop.
        {
          if (null != audioService && null != playlist) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
              audioService.startPosition = 0;
              audioService.setResumeEnabled(false);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        case 18: // Restart from the beginning.
        {
          // For the current track the service seeks to 0 and the stored cache progress is reset;
          // for any other row only the stored progress is reset, which needs the bound cache
          // service. The rows are redrawn when either happened.
          if (null != audioService && null != playlist) {
            boolean playingIt;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
              audioService.startPosition = 0;
              audioService.setResumeEnabled(false);
              audioService.seekTo(0);
              if (null != cacheService) {
                String url = playlist.getUri(trackIndex);
                cacheService.setProgress(url, 0);
              }
              playingIt = true;
            }
            else if (null != cacheService) {
              String url = playlist.getUri(trackIndex);
              cacheService.setProgress(url, 0);
              playingIt = true;
            }
            else {
              playingIt = false;
            }
            if (playingIt) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (null != adapter) {
                adapter.notifyDataSetChanged();  // Redraw.
              }
            }
          }
          break;
        }
        case 19: // Delete the cached file.
          if (null != playlist) {
            audioItem = playlist.getItem(trackIndex);
            if (null != audioItem) {
              // Without a bound cache service the delete goes to the service by intent.
              if (null != cacheService) {
                cacheService.deleteFile(audioItem.uri);
              }
              else {
                Intent intent = new Intent("com.mivorio.dev637484.app628912.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;

        default:
          // Unknown groups return the superclass result directly.
          return super.onContextItemSelected(item);

      }
      handled = true;
    }
    else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * The binder carries a reference to the service. On connect the controls are refreshed and a
   * paused service starts the blink. A service with no or an empty playlist takes this one; a
   * service holding the same playlist gives its own instance to the field and adapter, so both
   * share one object and its current index. bindPending is cleared only by onStop.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceReference.get();
      serviceBound = true;
      updateControls();
      if (null != audioService && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlink();
      }
      if (null != playlist && null != audioService) {
        Playlist audioPlaylist = audioService.getPlaylist();
        if (null == audioPlaylist || audioPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
        }
        else if (playlist.isSamePlaylist(audioPlaylist)) {
          playlist = audioPlaylist;
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (null != adapter) {
            adapter.setPlaylist(audioPlaylist);
          }
        }
        if (resumePending) {
          playTrack(0);
          resumePending = false;
        }
      }
      updateIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // audioService is kept after a disconnect; playTrack sees serviceBound false and binds
      // again.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      cacheService = (AudioCacheService) binder.serviceReference.get();
      cacheBound = true;
      // Asks the service to load its cache file; its LOADED broadcast starts an AudioCacheTask
      // through AudioCacheServiceReceiver.
      cacheService.requestCache("Audio158709_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheService = null;
    }
  };

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isParentReachable() {
    return reachabilityChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int actionColor) {
    // A background of -1 leaves the controls background as it was, while the action color is
    // applied in either case.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (null != controls) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyColors(actionColor);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The user is back from the write-settings screen: with access the pending request moves on to
    // the storage step, without it the request is dropped.
    if (requestCode == PERMISSIONS_REQUEST_GOTO_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestWriteStorage(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Inflates the controls, wires the buttons and list, restores saved state, then gets the
   * playlist. If the manager isn't already loading, an expandable list is loaded from its saved
   * file and a fixed one is built from the resource arrays. If the manager is loading, its
   * broadcast will deliver the list, and the spinner is shown while it expands.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Audio158709_activity_title);

    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (null != stub) {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the id the inflated layout declares.
      stub.setInflatedId(View.NO_ID);
      View view = stub.inflate();
      if (null == view) {
        stub.setVisibility(View.GONE);
      }
    }

    if (null == playButton) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (null != playButton) {
      playButton.setOnClickListener(this);
    }
    if (null == pauseButton) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (null != pauseButton) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (null != imageButton) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.next);
    if (null != imageButton) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (null != imageButton) {
      imageButton.setOnClickListener(this);
    }
    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (null != imageButton) {
      imageButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1) {
      themeId = AppSettings.getDefaultSourceId(this);
    }

    boolean trackInfoPending;
    if (null != savedInstanceState) {

      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // These keys must match the ones written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup or open info dialog from before recreation.
      trackInfoPending = null != pendingItem || showingTrackInfo;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (null != statusText) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      trackInfoPending = false;
    }

    resumePending = false;

    if (!Audio158709_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio158709_track_types,
          R.array.Audio158709_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // A day's maximum age, unless track info is being shown again.
        long maxAgeMillis = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L;
        loadPlaylist(maxAgeMillis);
      }
      else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio158709/playlist_628912_637484_158709";
        expander = expander.addTracks(this,
            R.array.Audio158709_track_files,
            R.array.Audio158709_track_titles,
            R.array.Audio158709_track_descriptions,
            R.array.Audio158709_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.activityClassName = getClass().getName();
        playlist = expander.build();
        updateList();
      }
    }
    else {
      // After recreation both flags were restored from the bundle, so they are computed only on a
      // first creation.
      if (null == savedInstanceState) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio158709_track_types,
            R.array.Audio158709_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio158709_PlaylistManager.isExpanding(this)) {
        showProgress();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAds(this,
        (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (null != display) {
      lastRotation = display.getRotation();
    }

    applyColors(-1);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only an expandable list is refreshed: an expanded status expands again, a saved status loads
    // the file allowed to be a day old, and other statuses do nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio158709_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Binding with the START action and player type 0; bindPending stops a second bind before the
    // connection arrives.
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent intent = new Intent("com.mivorio.dev637484.app628912.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev637484.app628912.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (null == audioServiceReceiver) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev637484.app628912.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev637484.app628912.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev637484.app628912.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev637484.app628912.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev637484.app628912.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (null != audioServiceReceiver) {
        // Only senders holding this permission reach the playback receiver; the other three
        // receivers take broadcasts without one.
        registerReceiver(audioServiceReceiver, filter, "com.mivorio.dev637484.app628912.permission.BROADCAST", null);
      }
    }
    if (null == setRingtoneReceiver) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev637484.app628912.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (null != setRingtoneReceiver) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (null == playlistManagerReceiver) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev637484.app628912.Audio158709.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (null != playlistManagerReceiver) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    if (null == audioCacheServiceReceiver) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev637484.app628912.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      registerReceiver(audioCacheServiceReceiver, filter);
    }
    // When the service isn't connected yet this disables the seek bar; onServiceConnected calls it
    // again once bound.
    updateControls();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list position is stored on every pause so updateList can scroll back to it.
    saveListPosition();
    retaining = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Keys mirror those read in onCreate. The description scroll offset is taken only while the
    // info dialog is showing and its view exists.
    super.onSaveInstanceState(outState);
    if (null != pendingItem) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (null != trackInfoView) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (null != scrollView) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  private void saveListPosition() {
    if (null != layoutManager) {
      // Example: with rows 3 to 9 fully visible, 3 is stored. The playlist's playback state name
      // and current index are stored under their own keys.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // When no row is fully visible, position 0 is stored instead.
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0; // The position of the first item in the list.
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (null != prefs) {
        SharedPreferences.Editor editor = prefs.edit();
        if (null != editor) {
          editor.putInt("listIndex", listIndex);
          if (null != playlist) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // A save already running in the manager is not started again.
    if (playlistExpandable && !Audio158709_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    // A running cache sync is cancelled so it no longer touches the services or redraws the list.
    if (null != cacheSyncTask) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || bindPending) {
      unbindService(audioConnection);
      serviceBound = false;
      bindPending = false;
    }
    // onServiceConnected starts the blinking again after the next start if playback is paused.
    stopBlink();
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (null != audioServiceReceiver) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (null != setRingtoneReceiver) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (null != playlistManagerReceiver) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    if (null != audioCacheServiceReceiver) {
      unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    // Cached views are dropped so the next start looks them up again; the spinner is cleared with
    // them.
    trackTitleView = null;
    seekBar = null;
    hideProgress();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A lookup still running is cancelled, and the service reference is dropped with the activity.
    if (null != trackInfoTask) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks the activity as handing over a non-configuration instance, for example across a
    // rotation.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is set to always show with the share icon; when sharing is off it is removed.
    if (showShareAction) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (null != shareMenuItem) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (null != shareMenuItem) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable lists; a spinner requested earlier is replayed
    // now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the radio entries from the stored modes; unknown repeat values check off.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (null != item) {
      SubMenu shuffleMenu = item.getSubMenu();
      if (null != shuffleMenu) {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        int menuItem = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = shuffleMenu.findItem(menuItem);
        if (null != item) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (null != item) {
      SubMenu repeatMenu = item.getSubMenu();
      if (null != repeatMenu) {
        int menuItem;
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK:
            menuItem = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            menuItem = R.id.repeat_mode_all;
            break;
          case OFF:
          default:
            menuItem = R.id.repeat_mode_off;
            break;
        }
        item = repeatMenu.findItem(menuItem);
        if (null != item) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {

      case R.id.stop:
        if (null != audioService) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.refresh:
        // The list position is stored first so the rebuilt list scrolls back to it.
        saveListPosition();
        expandPlaylist();
        handled = true;
        break;
      
      case R.id.share:
        {
          String text = "";
          // A prepared service shares its now-playing text (unless it is no_track) and the current
          // item's uri when shareable. Otherwise the playlist's current item is formatted, and an
          // empty result falls back to the app name.
          if (null != audioService && audioService.isPrepared()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (null != nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (null != currentItem && currentItem.hasShareableUri()) {
              if (text.length() > 0) {
                text += " ";
              }
              text += currentItem.uri;
            }
          }
          else if (null != playlist && playlist.getCurrentIndex() != -1) {
            text = formatNowPlaying(playlist.getCurrentItem());
          }
          if (text.length() == 0) {
            text = getString(R.string.listening_to, AppSettings.getAppName(this, themeId));
          }
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, text);
          startActivity(intent);
          handled = true;
        }
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        // Repeat entries only take effect with a playlist; without one the item falls through to
        // the superclass.
        if (null != playlist) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (null != playlist) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (null != playlist) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.goto_current_track:
        // This item always answers that there is no current track.
        Toast.makeText(this,
            R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        handled = true;
        break;

      default:
        break;
    }
    if (handled || super.onOptionsItemSelected(item)) {
      return true;
    }
    return false;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // An empty result array means the prompt was interrupted, which counts as a refusal. The
    // pending request is dropped after any result, including codes passed on to the superclass.
    switch (requestCode) {

      case PERMISSIONS_REQUEST_SET_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;

      case PERMISSIONS_REQUEST_SET_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;

      case PERMISSIONS_REQUEST_SET_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;

    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * The cache sync in progress; started by AudioCacheServiceReceiver and cancelled in onStop.
   */
  private AudioCacheTask cacheSyncTask;

  /**
   * Non-null only while the cache service is bound; cleared on disconnect.
   */
  private AudioCacheService cacheService;

  /**
   * Managed dialogs are built once and reused, and onPrepareDialog fills them on each show. OK or
   * cancel on the info dialog clear showingTrackInfo so it isn't restored. Cancelling the progress
   * dialog cancels the lookup and removes the dialog so the next showDialog builds a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {

      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case DIALOG_PROGRESS:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (null != trackInfoTask) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_PROGRESS);
            }
          }
        });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;

    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {

      case DIALOG_TRACK_INFO:
        // Each section shows its heading, divider and text only when its text is non-empty, and
        // hides all three otherwise.
        if (showingTrackInfo && null != trackInfoView) {
          TextView textView;
          View heading;
          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (null != textView) {
            if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
              textView.setText(trackInfoTitle);
            }
            else {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }
          heading = trackInfoView.findViewById(R.id.artist_heading);
          View trackLine = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (trackLine != null) {
              trackLine.setVisibility(View.VISIBLE);
            }
            if (null != textView) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (trackLine != null) {
              trackLine.setVisibility(View.GONE);
            }
            if (null != textView) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          trackLine = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (trackLine != null) {
              trackLine.setVisibility(View.VISIBLE);
            }
            if (null != textView) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (trackLine != null) {
              trackLine.setVisibility(View.GONE);
            }
            if (null != textView) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          trackLine = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (null != trackInfoYear && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (trackLine != null) {
              trackLine.setVisibility(View.VISIBLE);
            }
            if (null != textView) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (trackLine != null) {
              trackLine.setVisibility(View.GONE);
            }
            if (null != textView) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          trackLine = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (trackLine != null) {
              trackLine.setVisibility(View.VISIBLE);
            }
            if (null != textView) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (trackLine != null) {
              trackLine.setVisibility(View.GONE);
            }
            if (null != textView) {
              textView.setVisibility(View.GONE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          trackLine = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (trackLine != null) {
              trackLine.setVisibility(View.VISIBLE);
            }
            if (null != textView) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (null != scrollView) {
                // Posted so the scroll runs after layout, when the restored offset can be reached.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (trackLine != null) {
              trackLine.setVisibility(View.GONE);
            }
            if (null != textView) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_PROGRESS:
        // Starts the lookup for pendingItem. A live stream whose uri isn't the last bad one gets
        // an online lookup, and otherwise the basic info at once. An asset is read through a file
        // descriptor; any other uri gets a remote lookup. Each lookup's callback receives this
        // activity and the item.
        if (null != pendingItem) {
          final AudioItem item = pendingItem;
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              pendingItem = item;
              OnlineTrackInfoTask task = new OnlineTrackInfoTask(new Audio158709ResolveCallback(this, item));
              trackInfoTask = task;
              task.execute(new String[] { item.uri });
            }
            else {
              showTrackInfo(item, ResolvedTrack.empty());
            }
          }
          else {
            pendingItem = item;
            TrackInfoListener listener = new Audio158709TrackInfoListener(this, item);
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              trackInfoTask = task;
              try {
                // Asset paths are resolved relative to the playlist folder. Before the playlist has
                // loaded, the bare name fails to open and the basic info is shown.
                AssetFileDescriptor fd = getAssets().openFd(getRelativePath(item.uri));
                task.execute(new AssetFileDescriptor[] { fd });
              }
              catch (IOException e) {
                e.printStackTrace();
                // The failed asset lookup is cleared so onSaveInstanceState no longer records it,
                // and the handler is posted an Audio158709EmptyTrackInfo with this activity and
                // the item.
                trackInfoTask = null;
                pendingItem = null;
                if (null != handler) {
                  handler.post(new Audio158709EmptyTrackInfo(this, item));
                }
              }
            }
            else {
              RemoteInfoTask task = new RemoteInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[] { item.uri });
            }
          }
        }
        else {
          // Nothing to fetch: the spinner is removed and the failure is reported.
          if (null != handler) {
            handler.post(new Audio158709ErrorToast(this));
          }
        }
        break;
    }
  }

}
