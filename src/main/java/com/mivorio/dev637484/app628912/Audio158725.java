/*
 * Shows one audio playlist, drives a bound playback service and a bound download-cache service
 * from it, and mirrors their broadcasts in a control bar. onCreate builds the playlist from
 * resource arrays or asks the playlist manager service to load or expand it;
 * PlaylistManagerReceiver adopts the result and hands it to the playback service. onStart binds
 * both services and registers four receivers, and onStop saves, unbinds and unregisters.
 * Context-menu choices carry the action as the menu group and the track index as the item id.
 * Track info is fetched by a task started when dialog 3 is prepared and shown in dialog 2.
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

public class Audio158725 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean sFirstRun = true;
  /**
   * Static, so all instances share one checker; isParentReachable asks it whether the parent
   * screen can be reached.
   */
  private static ReachabilityChecker reachabilityChecker = new ReachabilityChecker();
  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog: captured in onSaveInstanceState, restored in onCreate
   * and applied when dialog 2 is prepared. showTrackInfo and prepareTrackInfoDialog reset it to 0.
   */
  int trackInfoScrollY;
  /**
   * Texts shown by dialog 2. setTrackInfo fills them, they go into and come back from the saved
   * state, and onPrepareDialog hides a section whose text is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up, or will be once dialog 3 is prepared. A non-null value in
   * onSaveInstanceState means a lookup was in flight, which onCreate treats like an open info
   * dialog.
   */
  AudioItem trackInfoItem;
  /**
   * Running lookup task; cancelled when dialog 3 is cancelled and in onDestroy, and cleared when a
   * result is shown.
   */
  InfoTask trackInfoTask;
  /**
   * A live-stream URI equal to this one gets no online lookup: isNewInfoUrl fails and dialog 3
   * shows empty info instead. Saved and restored with the instance state; volatile makes a write
   * from another thread visible to the main thread.
   */
  volatile String lastBad7HtmlUrl;
  /**
   * True when the resource arrays describe a playlist that goes through the playlist manager. The
   * list is then loaded, expanded and saved as a JSON file instead of being built in onCreate, and
   * onRestart and onStop act on it.
   */
  private boolean playlistIsExpandable;
  /**
   * When true, the next service connection or list refresh that finds both a playlist and the
   * service plays track 0, then clears the flag.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
   * starts the spinner then. It is saved with the instance state, so a recreation during expansion
   * gets the spinner back.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is open. Its OK button and cancelling clear it; onCreate reads it when
   * choosing the playlist's max age.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheStore cacheStore;
  private SeekBar seekBar;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private TextView trackTitleText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate fills it from AppSettings; it names the app in share text when a track
   * yields no details.
   */
  int appNameResId = -1;
  /**
   * Ringtone request type 1, 2 or 3 and its track index, held across the permission dialogs, the
   * write-settings screen and the permission result. -1 in both means no pending request.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created on first use by showToast and reused for every later message.
   */
  private Toast toast = null;
  /**
   * Replaced by applyControlColor once the toolbar theme or swatch is known. controlColor tints
   * active controls, inactiveControlColor tints shuffle and repeat while they are off.
   */
  private int controlColor = -536870913;
  private int inactiveControlColor = -536870913;
  /**
   * audioServiceBinding is set as soon as bindService is called, so onStart does not bind a second
   * time before onServiceConnected sets audioServiceBound. onStop unbinds when either flag is set
   * and clears both.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareTrackEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Phase of the pause blink: the next tick shows the time label when true and hides it when
   * false.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the constructing thread's looper, so work posted to it runs on the main thread's
   * queue.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * On connection the activity and service settle on one playlist. If the service already holds a
   * non-empty playlist that isSamePlaylist with ours, ours is replaced by the service's object, so
   * index and state follow the player. If the service holds none or an empty one, ours is handed
   * over. A different non-empty service playlist keeps playing and ours is not handed over.
   * Whenever a playlist is shared, the start position becomes 0 and resume is switched off.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      audioServiceBound = true;
      updateControls();
      // A paused player gets its blinking time label back, since onStop stopped the blink.
      if (audioService != null && audioService.getState() == AudioService.PlaybackState.Paused)
      {
        startBlinking();
      }
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            // The list adapter is pointed at the adopted object, so the rows show the service's
            // current track.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumeEnabled(false);
        }
        // Reached only when both a playlist and the service exist; otherwise the pending autoplay
        // waits for refreshTrackList.
        if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The indicators are redrawn from the persisted modes, not from the service's playlist.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      audioServiceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Asks the cache service for the named cache file. A LOADED broadcast, handled by
      // AudioCacheServiceReceiver, runs CacheSyncTask.
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      cacheService.requestCache("Audio158725_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // With cacheService cleared, the context menu shows no cache state, CacheSyncTask skips its
      // work, and download and delete go out as intents.
      cacheServiceBound = false;
      cacheService = null;
    }
  };
  // Toggles the current time label while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Does nothing until setCurrentTime has looked up the label.
      if (currentTimeText != null)
      {
        // Hiding with INVISIBLE rather than GONE keeps the label's space, so the row does not
        // shift while it blinks.
        if (blinkVisible)
        {
          currentTimeText.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeText.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Keeps the seek bar and time label in step with the player. Each run reposts itself one second
   * later through the seek bar while the service is playing, so the updates stop once playback
   * pauses or stops; updateControls schedules it again.
   */
  private Runnable seekBarUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          // A position of -1 means no position is known. The label then reads 0:00, and the bar
          // gets -1, which the progress bar clamps to 0.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        }
      }
    }
  };

  private String getShareText(AudioItem item)
  {
    String text;
    // Example: title "Song", artist "Band" and year "1999" with no album give "Song (Band, 1999)".
    // If the URI is sharable it is appended after a space. The whole text is then wrapped in the
    // listening_to string; with no title and no URI it stays "", so callers use the app name.
    if (item != null)
    {
      text = item.title;
      // With no title, the URI alone is used, shareable or not, and no details in parentheses are
      // added.
      if (text != null && text.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Details are joined by commas in the order artist, album, year, skipping missing ones.
        // For example, album "Live" and year "2001" with no artist give "Song (Live, 2001)".
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = text + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
            {
              details = details + ", " + album;
            }
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          text = details + ")";
        }
        if (item.hasShareableUri())
        {
          if (text.length() > 0)
          {
            text = text + " ";
          }
          text = text + item.uri;
        }
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          text = item.uri;
        }
        else
        {
          text = "";
        }
      }
    }
    else
    {
      text = "";
    }
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Stores the request so the permission dialog and result can finish it. Without storage write
   * permission, it asks for it with the request type as request code, which
   * onRequestPermissionsResult maps back to the sound type. With the permission already granted,
   * it starts the job at once and clears the pending request.
   */
  private void requestSetRingtone(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // A rationale dialog is shown first when the platform says so. The positive button
      // launches the permission request, while the negative button, any other button, or a
      // cancel drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                // The stored request type, 1 to 3, becomes the permission request code.
                ActivityCompat.requestPermissions(Audio158725.this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                break;
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
      }
    }
    else
    {
      // Request types 1, 2 and 3 map to the ringtone, notification and alarm sound types.
      switch (requestType)
      {
        case 1:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      this.pendingRequestType = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, passing the greatest age allowed
   * for it. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
   * latter makes PlaylistManagerReceiver expand the playlist from the resource arrays.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.action.LOAD", null, this, Audio158725_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", "Audio158725_playlist.json");
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void setTrackInfo(AudioItem item, ResolvedTrack info)
  {
    // ResolvedTrack.empty() is compared by reference. Only a non-empty info object adds the stream
    // details.
    if (info != null && info != ResolvedTrack.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      // The song title follows the item title after two line separators, so "Station" with song
      // "Tune" gives Station, a blank line, then Tune.
      if (info.getSongTitle().length() > 0)
      {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
      }
      else
      {
        trackInfoTitle = item.title;
      }
      // Builds the stream block one value per line: online when status is non-zero and offline
      // otherwise, then current and unique listeners, peak, maximum and bitrate.
      trackInfoShoutcast = new StringBuilder()
          .append(info.status != 0
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are emptied on every call, so dialog 2 hides those three sections
    // after any lookup.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Ends the finished lookup, so a state save no longer records one, and opens the info at the top.
   */
  void prepareTrackInfoDialog()
  {
    trackInfoTask = null;
    trackInfoItem = null;
    trackInfoScrollY = 0;
  }

  /**
   * Ends the lookup state at once and posts the rest to the handler. On the main thread's queue,
   * the progress dialog is then removed, the fields are filled and dialog 2 is shown, in that
   * order. Removing dialog 3 instead of dismissing it makes the next lookup create it anew.
   * onPrepareDialog reads the fields set here.
   */
  void showTrackInfo(final AudioItem item, final ResolvedTrack info)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
        }
      });
    }
  }

  /**
   * SHUFFLE only changes the tint and keeps whatever drawable is set. SEQUENTIAL and any other
   * value restore the shuffle icon with the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the activity's playlist and to the service's playlist, shuffling each when
   * the mode is SHUFFLE. It then redraws the indicator, persists the mode's name under
   * PLAYLIST_MODE and shows the message if one is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service's list is shuffled again only when there is no local playlist or isIdentical
      // reports that it differs from ours. A list that isIdentical to the one just shuffled is
      // therefore not shuffled a second time.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdentical(playlist) : true))
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes to disk before returning; the in-memory value that getPlaylistMode reads
        // is updated either way.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon active, and
   * ALL_TRACKS shows the plain icon active. Any other value falls back to the OFF look.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      switch (repeatMode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          view.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Pushes the mode to the service and to the local playlist, redraws the indicator, persists the
   * name under REPEAT_MODE and shows the message if one is given. With no service or playlist,
   * only the indicator and the preference change.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument. The cancel
   * listener covers a cancel such as the back key.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while the service is playing this
   * activity's playlist; play shows otherwise. The buttons are looked up on first use and kept.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isServicePlaylistCurrent();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False when the cache service is unbound or the URI is null or empty. Otherwise, the file at
   * the cache service's path for the URI must exist.
   */
  private boolean cachedFileExists(String uri)
  {
    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
  }

  /**
   * False for a null URL and for the URL stored in lastBad7HtmlUrl. In both cases dialog 3 shows
   * empty info instead of starting an online lookup.
   */
  private boolean isNewInfoUrl(String url)
  {
    return url != null && !url.equals(lastBad7HtmlUrl);
  }

  /**
   * Shows a dialog explaining that settings access is needed. OK opens the system screen that
   * grants it for this package with request code 50, and onActivityResult resumes the pending
   * request from there. Any other outcome drops the request.
   */
  private void requestWriteSettings(int requestType, int trackIndex)
  {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev637484.app628912"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping playback on the same
   * track. If the service's list neither matches the current playlist nor isSamePlaylist with the
   * new one, the method returns and the service keeps its list. Otherwise the new list takes the
   * service's current index when that index points at the playing item; if not, the playing item
   * is searched in the new list by item, then by URI. For example, service index 4 while item B
   * plays, with B at 7 in the new list, sets index 7.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.ensureInitialized();
        if (!servicePlaylist.matches(playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
          {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied whenever the service holds a list, including the matching
        // case, so saveListPosition stores the player's state.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Ignores null or empty messages. One toast is created on first use, and its text is replaced on
   * each call.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * -1 asks for the toolbar theme's primary text color; if the theme attribute resolves to 0, the
   * color set before stays. The inactive color is the theme's secondary text color derived from
   * the active one, or the active color itself when there is no theme. Shuffle and repeat get the
   * inactive tint here, so an active mode shows only after updateModeIndicators runs again.
   */
  private void applyControlColor(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        this.controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
      }
    }
    else
    {
      this.controlColor = color;
    }
    inactiveControlColor = this.controlColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      inactiveControlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.controlColor);
    }
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
    {
      play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
    {
      pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
    {
      trackTitle.setTextColor(this.controlColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null)
    {
      timeCurrent.setTextColor(this.controlColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null)
    {
      prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null)
    {
      next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
    {
      shuffle.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null)
    {
      repeat.setColorFilter(inactiveControlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null)
    {
      timeTotal.setTextColor(this.controlColor);
    }
  }

  private void startSetRingtone(int trackIndex, int ringtoneType)
  {
    // The order of checks is: external storage mounted, a playlist, a valid index, not a live
    // stream, and telephony for a ringtone. Each failure shows a long toast.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        // An index outside the playlist yields no item, which leads to the could-not-get-item
        // toast.
        if (playlist.isValidIndex(trackIndex))
        {
          item = playlist.getItem(trackIndex);
        }
        else
        {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            // The service receives the item, the playlist's asset folder and the RingtoneManager
            // type. SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR broadcasts.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev637484.app628912.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev637484.app628912.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
            intent.putExtra("com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTime(String text)
  {
    if (totalTimeText == null)
    {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null)
    {
      totalTimeText.setText(text);
    }
  }

  /**
   * Selects the track in the playlist, even when nothing is played afterwards. When the adapter
   * has an item at that index and the service object exists, it hands the playlist to the service
   * and starts the play action for that index. It needs recyclerView, which onCreate sets.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumeEnabled(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev637484.app628912.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes updateControls fetch the service's now-playing text
      // again.
      trackTitleText = null;
      // When the bind is still pending, onServiceConnected calls updateControls.
      if (!audioServiceBound)
      {
        audioServiceBinding = true;
        // The play intent also serves as the bind intent, so the started service and the bound
        // service are the same one.
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        updateControls();
      }
    }
  }

  private void setCurrentTime(String text)
  {
    if (this.currentTimeText == null)
    {
      this.currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeText != null)
    {
      this.currentTimeText.setText(text);
    }
  }

  private String getRingtoneTypeName(int ringtoneType)
  {
    String name;
    // Only the ringtone, notification and alarm types are accepted. Any other value throws
    // IllegalArgumentException.
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  /**
   * Builds an empty playlist shell with the key, source, persisted modes and this activity's
   * class, and stores it with the manager before starting the manager. It sends the resource array
   * ids for files, titles, descriptions and types, and asks the manager to save after expanding.
   * The spinner runs until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast with
   * ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio158725_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio158725/playlist_628912_637484_158725";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.activityClassName = getClass().getName();
    Audio158725_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILES_RES_ID", R.array.Audio158725_track_files);
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio158725_track_titles);
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio158725_track_descriptions);
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio158725_track_types);
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", "Audio158725_playlist.json");
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * statusText is kept apart from the view, so it can be saved with the instance state and
   * compared with the no_track string by the service receiver.
   */
  private void setStatusText(String text)
  {
    statusText = text;
    if (trackTitleText == null)
    {
      trackTitleText = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleText != null)
    {
      trackTitleText.setText(text);
    }
  }

  /**
   * Creates the adapter on the first call, passing this activity for its first three arguments,
   * and later calls repoint it at the current playlist. It then scrolls to the listIndex saved by
   * saveListPosition in this activity's own preferences, a file separate from the shared mode
   * preferences.
   */
  private void refreshTrackList()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio158725));
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null)
        {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // A pending autoplay starts track 0 when the player is stopped, or when it is paused on a
      // different list; a player busy with another list is left alone. Once the service and
      // playlist exist, the flag is cleared either way.
      if (autoPlayPending && playlist != null && audioService != null)
      {
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
        {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * The preference is read first, with OFF's name as the default. getString returns the default
   * for a missing key and valueOf never returns null, so the playlist and service fallbacks are
   * reached only when getSharedPreferences returns null. An unknown stored name makes valueOf
   * throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same lookup as getRepeatMode, for the PLAYLIST_MODE key with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Called from onPause and before a refresh. Stores the first fully visible row for
   * refreshTrackList and, when there is a playlist, also its playback state name and current
   * index.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      // When no row is fully visible, 0 is stored instead.
      if (position == RecyclerView.NO_POSITION)
      {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when the service object exists and holds a playlist that isSamePlaylist with this
   * activity's. Most control updates and the service receiver's handling depend on it.
   */
  private boolean isServicePlaylistCurrent()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before API 23 there is no runtime grant for writing system settings, so writing is treated as
   * allowed.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE means a device
    // without calls.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Replaces the refresh item's icon with an indeterminate progress view. When the item is missing
   * because the options menu is not created yet, the request is remembered and onCreateOptionsMenu
   * starts the spinner.
   */
  private void startRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      startProgressWhenActionReady = false;
    }
    else
    {
      startProgressWhenActionReady = true;
    }
  }

  /**
   * Leaves the label visible whichever blink phase it stopped in. Does nothing before the label
   * has been looked up.
   */
  private void stopBlinking()
  {
    if (blinkTimer != null && currentTimeText != null)
    {
      blinkTimer.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Clearing the action view brings back the refresh icon. The pending-start flag is dropped too,
   * so a later menu creation does not restart the spinner.
   */
  void stopRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    startProgressWhenActionReady = false;
  }

  /**
   * Looks up the seek bar on every call because onStop clears it. While the service holds this
   * playlist, the bar is enabled. Once the player is prepared, the bar's maximum becomes the
   * duration, the labels show position and duration (a value of -1 shows as 0:00), and
   * seekBarUpdater is scheduled if the player is playing. Without the service, or with another
   * list playing, the bar is disabled and the labels are left as they are.
   */
  void updateControls()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isServicePlaylistCurrent())
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleText == null)
          {
            setStatusText(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            setTotalTime(TimeFormat.format(duration));
          }
          else
          {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(seekBarUpdater, 1000L);
          }
        }
        else
        {
          // An unprepared player leaves the bar at 0 and the labels unchanged.
          seekBar.setProgress(0);
        }
        // A new listener is set on every call. Dragging seeks the player only while it holds this
        // playlist, but the time label follows the thumb in any case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (isServicePlaylistCurrent())
              {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        // The buttons are updated only on this branch, so without the service they keep their last
        // state.
        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Used on Stopped to put the bar and the label back to the start.
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Stores the current playlist with the manager and asks it to write the JSON file.
   * PlaylistManagerReceiver is registered for PLAYLIST_SAVED but takes no action on it.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.action.SAVE", null, this, Audio158725_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", "Audio158725_playlist.json");
    Audio158725_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinking()
  {
    if (blinkTimer != null)
    {
      blinkTimer.start();
    }
  }

  /**
   * Draws both indicators from the persisted modes.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position >= 0)
    {
      playTrack(position);
    }
  }

  /**
   * Each entry's group id names the action, and its item id carries the row position, which
   * onContextItemSelected reads back as the track index. Groups 1 to 3 are the same numbers as the
   * ringtone request types. Without a valid playlist index, no entries are added.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        // A null item still gets a header and the sound and share entries, but no info or cache
        // entries.
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry appears only on devices that report telephony.
      if (ringtoneEnabled && hasTelephony())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundEnabled)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundEnabled)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareTrackEnabled)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
      // The cache entries follow the item's cache state: download while it has no file, cancel while
      // it downloads, play and delete once its file is there.
      if (item != null && item.isDownloadable() && !item.type.isLiveStream())
      {
        // contains is checked first, so getItem is called only for a URI the cache knows.
        CacheItem cacheItem = cacheService != null && cacheService.contains(item.uri) ? cacheService.getItem(item.uri) : null;
        if (cacheItem != null && cacheItem.state == CacheItem.CacheState.DOWNLOADING)
        {
          menu.add(13, position, 0, R.string.cache_menu_cancel_download);
        }
        else if (cacheItem != null && cacheItem.downloaded)
        {
          // The track the service has loaded from this list gets its player entries.
          boolean current = isServicePlaylistCurrent() && playlist.isCurrentIndex(position) && audioService.isPrepared();
          if (current && audioService.isPlaying())
          {
            menu.add(16, position, 0, R.string.cache_menu_pause);
          }
          else
          {
            menu.add(14, position, 0, R.string.cache_menu_play);
          }
          if (current)
          {
            menu.add(17, position, 0, R.string.cache_menu_stop);
            menu.add(18, position, 0, R.string.cache_menu_restart);
          }
          menu.add(19, position, 0, R.string.cache_menu_delete_cached_file);
        }
        else
        {
          menu.add(11, position, 0, R.string.cache_menu_download_and_play);
          menu.add(12, position, 0, R.string.cache_menu_download);
        }
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return reachabilityChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Code 50 comes back from the write-settings screen opened by requestWriteSettings. With the
   * grant in place, the pending ringtone request goes on to the storage permission step; without
   * it, the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (this.pendingRequestType != -1 && pendingTrackIndex != -1)
        {
          requestSetRingtone(this.pendingRequestType, pendingTrackIndex);
        }
      }
      else
      {
        this.pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands this playlist to the service and plays its current index, or index 0 without a
   * playlist. Previous and next go to the service when it plays this list; otherwise they only
   * move the playlist's selection and redraw the rows, without playing. The repeat button cycles
   * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev637484.app628912.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev637484.app628912.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        if (isServicePlaylistCurrent())
        {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isServicePlaylistCurrent())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Any mode other than SEQUENTIAL counts as on, so a click turns shuffle off.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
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

  /**
   * The group id selects the action, and the item id is the row position set by
   * onCreateItemContextMenu. An item id of -1 and unknown groups go to the superclass. Every group
   * handled here reports the event as consumed, even when its checks fail.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    boolean handled;
    if (itemId != -1)
    {
      switch (item.getGroupId())
      {
        case 1:
          if (ringtoneEnabled)
          {
            // Settings access is checked first. Without it, requestWriteSettings asks for it, and
            // onActivityResult continues with requestSetRingtone.
            if (canWriteSettings())
            {
              requestSetRingtone(1, itemId);
              break;
            }
            requestWriteSettings(1, itemId);
          }
          break;
        case 2:
          if (notificationSoundEnabled)
          {
            if (canWriteSettings())
            {
              requestSetRingtone(2, itemId);
              break;
            }
            requestWriteSettings(2, itemId);
          }
          break;
        case 3:
          if (alarmSoundEnabled)
          {
            if (canWriteSettings())
            {
              requestSetRingtone(3, itemId);
              break;
            }
            requestWriteSettings(3, itemId);
          }
          break;
        case 4:
          if (shareTrackEnabled)
          {
            Intent intent;
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(itemId);
              if (audioItem != null)
              {
                String shareText = getShareText(audioItem);
                // When the item yields no text, the share text falls back to "listening to" with
                // the app name.
                String text = shareText.length() == 0
                    ? getString(R.string.listening_to, AppSettings.getAppName(this, appNameResId)) : shareText;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                intent = null;
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              intent = null;
            }
            if (intent != null)
            {
              startActivity(intent);
            }
          }
          break;
        case 6:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
              trackInfoItem = audioItem;
              // Dialog 3 shows progress, and onPrepareDialog starts the lookup for trackInfoItem.
              showDialog(3);
            }
          }
          break;
        case 11:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
              // A bound cache service is called directly, with a last argument that differs
              // between the two download entries just as the AUTOPLAY extra does. Without a bound
              // service, the same request goes out as a DOWNLOAD intent. A DOWNLOADED or
              // ALREADY_IN_CACHE broadcast carrying AUTOPLAY then makes AudioCacheServiceReceiver
              // play the track.
              if (cacheService != null)
              {
                cacheService.download(audioItem.uri, false, true);
                break;
              }
              Intent intent = new Intent("com.mivorio.dev637484.app628912.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", true);
              startService(intent);
            }
          }
          break;
        case 12:
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.download(audioItem.uri, false, false);
                break;
              }
              Intent intent = new Intent("com.mivorio.dev637484.app628912.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
          break;
        case 13:
          if (playlist != null && cacheService != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14:
          playTrack(itemId);
          break;
        case 15:
          playTrack(itemId);
          break;
        case 16:
          // Pause and stop act only when the row is the service's current track on this playlist.
          // They reset the start position and switch resume off before sending the action.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        case 17:
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
          {
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        case 18:
          // Restart rewinds the player only for the service's current track on this list. Whenever
          // the cache service is bound, the cached progress for the row's URI is set to 0. The
          // rows are redrawn when either of these happened.
          if (audioService != null && playlist != null)
          {
            boolean changed;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.startPosition = 0;
              audioService.setResumeEnabled(false);
              audioService.seekTo(0);
              if (cacheService != null)
              {
                cacheService.setProgress(playlist.getUri(itemId), 0);
              }
              changed = true;
            }
            else if (cacheService != null)
            {
              cacheService.setProgress(playlist.getUri(itemId), 0);
              changed = true;
            }
            else
            {
              changed = false;
            }
            if (changed)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          // Deletes through the bound cache service, or through a DELETE intent when none is
          // bound.
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteFile(audioItem.uri);
                break;
              }
              Intent intent = new Intent("com.mivorio.dev637484.app628912.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      handled = true;
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  /**
   * Sets up the views, restores the saved fields and then gets the playlist. The manager supplies
   * it when the arrays call for expansion; otherwise it is built here from the arrays. If the
   * manager is already loading, its running load supplies it.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    setToolbarTitle(R.string.Audio158725_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated root keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Kept if already set; otherwise it takes the default source id from AppSettings.
    if (appNameResId == -1)
    {
      appNameResId = AppSettings.getDefaultSourceId(this);
    }
    boolean restoringTrackInfo;
    if (bundle != null)
    {
      // showingTrackInfo is restored, and its value is also kept in a local for the check below.
      boolean wasShowingTrackInfo = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      lastBad7HtmlUrl = bundle.getString("LastBad7Html");
      trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      // A lookup that was in flight counts as a track-info restore, just like an open info dialog.
      restoringTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;
      trackInfoTitle = bundle.getString("TrackInfoTitle");
      trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      trackInfoArtist = bundle.getString("TrackInfoArtist");
      trackInfoYear = bundle.getString("TrackInfoYear");
      trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      trackInfoDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      // The status text is put back into the title view before the service reports again.
      if (statusText != null)
      {
        setStatusText(statusText);
      }
      startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    autoPlayPending = false;
    // When the manager is already loading, no new load starts, and the manager's broadcast
    // delivers the playlist. In that case a fresh start recomputes the expansion flags, and a
    // running expansion brings back the spinner.
    if (!Audio158725_PlaylistManager.isLoading(this))
    {
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio158725_track_types, R.array.Audio158725_track_files);
      if (playlistIsExpandable)
      {
        needRefreshAction = true;
        // The cached playlist may be up to one day old. 0 is passed while track info is being
        // restored.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // A non-expandable playlist is built here from the four resource arrays with the persisted
        // modes, and the list is shown.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio158725/playlist_628912_637484_158725";
        Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio158725_track_files,
            R.array.Audio158725_track_titles, R.array.Audio158725_track_descriptions,
            R.array.Audio158725_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getPlaylistMode();
        loaded.repeatMode = getRepeatMode();
        loaded.activityClassName = getClass().getName();
        playlist = loaded.build();
        refreshTrackList();
      }
    }
    else
    {
      if (bundle == null)
      {
        needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio158725_track_types, R.array.Audio158725_track_files);
      }
      if (Audio158725_PlaylistManager.isExpanding(this))
      {
        startRefreshProgress();
      }
    }
    // The hardware volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // The rotation is recorded once, at creation.
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null)
    {
      displayRotation = defaultDisplay.getRotation();
    }
    // Starts from the toolbar theme's colors until onToolbarSwatchReady supplies others.
    applyControlColor(-1);
  }

  /**
   * Dialog 2 shows track info in a view kept in trackInfoView; onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll offset. Closing it with OK or cancelling it clears
   * showingTrackInfo. Dialog 3 is the indeterminate progress shown during a lookup.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            // Cancelling the progress dialog cancels the lookup, allowing its thread to be
            // interrupted, and removes the dialog so the next lookup creates a new one.
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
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

  /**
   * The share item is kept as an always-visible action when sharing is enabled, and removed
   * otherwise. The refresh item is kept and remembered only when needRefreshAction is set; a
   * spinner requested earlier starts now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareActionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenActionReady)
      {
        startRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Cancels any running lookup and drops the lookup item and the service reference.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
  }

  /**
   * Share prefers the prepared player's now-playing text, skipped when it equals the no_track
   * string, followed by the current item's URI when that URI is shareable. Without a prepared
   * player, it uses getShareText for the playlist's current item. Empty text becomes "listening
   * to" with the app name.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      case R.id.share:
      {
        String shareText = "";
        if (audioService != null && audioService.isPrepared())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          {
            shareText = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri())
          {
            if (shareText.length() > 0)
            {
              shareText = shareText + " ";
            }
            shareText = shareText + currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          shareText = getShareText(playlist.getCurrentItem());
        }
        String text = shareText.length() == 0
            ? getString(R.string.listening_to, AppSettings.getAppName(this, appNameResId)) : shareText;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.stop:
        if (audioService != null)
        {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.refresh:
        // The visible row is saved before expansion, so refreshTrackList can return to it.
        saveListPosition();
        expandPlaylist();
        handled = true;
        break;
      // handled stays false for the shuffle items, so the superclass also sees them.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        // Repeat modes change only when a playlist exists; otherwise the item goes to the
        // superclass.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      // Always answers with the no-current-track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position each time the screen is paused, and clears the mark set by
   * onRetainCustomNonConfigurationInstance.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Runs on each show of a managed dialog. For dialog 2 it fills the info view. For dialog 3 it
   * starts the lookup, whose result later replaces dialog 3 with dialog 2.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // An empty title shows the track_has_no_title string instead of hiding the section.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0)
          {
            titleText.setText(trackInfoTitle);
          }
          else
          {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // A section's heading, divider and text are shown together when its text is non-empty and
        // hidden together otherwise. The same pattern repeats for album, year, stream details and
        // description.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
          {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null)
          {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
          {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null)
          {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null)
          {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
          {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null)
          {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null)
          {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
          {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null)
          {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied after layout through post, and only when there is
            // a description to scroll.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
          {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null)
          {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null)
          {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Starts a lookup that fits the kind of item. Live streams go online unless the URL is the
      // one stored in lastBad7HtmlUrl. Assets are read from the app's assets. Other items go
      // through RemoteInfoTask. Each task gets a listener or callback tied to this activity and
      // the item.
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (isNewInfoUrl(item.uri))
          {
            this.trackInfoItem = item;
            OnlineTrackInfoTask shoutcastTask = new OnlineTrackInfoTask(new Audio158725ResolveCallback(this, item));
            trackInfoTask = shoutcastTask;
            shoutcastTask.execute(new String[] { item.uri });
          }
          else
          {
            // showTrackInfo with empty info shows only the item's own title and description.
            showTrackInfo(item, ResolvedTrack.empty());
          }
        }
        else
        {
          this.trackInfoItem = item;
          TrackInfoListener listener = new Audio158725TrackInfoListener(this, item);
          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            try
            {
              String uri = item.uri;
              String folder = this.playlist != null ? this.playlist.assetFolder : null;
              // When set, the playlist's asset folder prefixes the URI: folder "audio" and URI
              // "a.mp3" open "audio/a.mp3". A null or empty folder opens the URI as is.
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            }
            catch (IOException e)
            {
              // An asset that cannot be opened ends the lookup state and posts
              // Audio158725EmptyTrackInfo for the item to the handler.
              e.printStackTrace();
              trackInfoTask = null;
              this.trackInfoItem = null;
              if (handler != null)
              {
                handler.post(new Audio158725EmptyTrackInfo(this, item));
              }
            }
          }
          else
          {
            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[] { item.uri });
          }
        }
      }
      else if (handler != null)
      {
        // With no item, Audio158725ErrorToast is posted to the handler.
        handler.post(new Audio158725ErrorToast(this));
      }
    }
  }

  /**
   * Checks the submenu items that match the persisted shuffle and repeat modes; an unknown repeat
   * value shows as off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId;
        switch (repeatMode)
        {
          case OFF:
            checkedId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;
          default:
            checkedId = R.id.repeat_mode_off;
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the request types set by requestSetRingtone. On a grant, the stored
   * track index is used. The pending request is cleared for every code, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For an expandable playlist, refreshes the ads and acts on the manager's recorded status.
   * EXPANDED expands again from the arrays, SAVED loads the file with a one-day limit, and any
   * other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistIsExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio158725_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Marks the instance as retained across a configuration change; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * GettingTrackInfo is written only while a lookup is running. The scroll offset is read from the
   * live dialog view only while dialog 2 is open; otherwise no offset is saved, and onCreate reads
   * 0.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (trackInfoItem != null)
    {
      bundle.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    bundle.putString("LastBad7Html", lastBad7HtmlUrl);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Binds the playback service with its START action and marks the bind as in progress, and binds
   * the cache service; each bind happens only when not bound yet. The receivers are registered
   * again on each start, since onStop clears them; the playback receiver accepts only senders
   * holding the app's broadcast permission. updateControls disables the bar while no service
   * object is known, and onServiceConnected calls it again.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!audioServiceBound && !audioServiceBinding)
    {
      audioServiceBinding = true;
      Intent intent = new Intent("com.mivorio.dev637484.app628912.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev637484.app628912.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev637484.app628912.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev637484.app628912.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev637484.app628912.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev637484.app628912.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev637484.app628912.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        registerReceiver(audioServiceReceiver, filter, "com.mivorio.dev637484.app628912.permission.BROADCAST", null);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev637484.app628912.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (audioCacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev637484.app628912.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.LOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      registerReceiver(audioCacheServiceReceiver, filter);
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    updateControls();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved before the screen goes away, unless the manager is saving or
    // expanding it right now.
    if (playlistIsExpandable && !Audio158725_PlaylistManager.isSaving(this))
    {
      savePlaylist();
    }
    // Cancelled before the services are unbound, since the task calls into both.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds even while a bind is still pending, so a connection that has not arrived yet is
    // dropped.
    if (audioServiceBound || audioServiceBinding)
    {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
    }
    // onServiceConnected starts the blinking again after the next start if playback is paused.
    stopBlinking();
    if (cacheServiceBound)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null)
    {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (audioCacheServiceReceiver != null)
    {
      unregisterReceiver(audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    // The cached title view and seek bar are dropped, so setStatusText and updateControls look
    // them up again after the next start.
    trackTitleText = null;
    seekBar = null;
    // Any refresh spinner is stopped, and its pending start is dropped.
    stopRefreshProgress();
  }

  /**
   * A background of -1 leaves the control bar's background alone. The foreground goes to
   * applyControlColor, where -1 means the toolbar theme's text color.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyControlColor(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev637484.app628912.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Adopts playlists delivered by the manager. On LOADED and EXPANDED, the new list replaces the
   * activity's, takes the persisted repeat and shuffle modes over its own, is synced to the
   * service and is shown. NOT_LOADED falls back to expanding from the resource arrays, and an
   * ERROR with ERROR_EXPANDING status stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      boolean updateService = true;
      String action = intent.getAction();
      if ("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // updateService is decided before the playlist is replaced. It stays true only when the
        // service exists and holds either no list or one that isSamePlaylist with the old one; the
        // null check also keeps the later setPlaylist call from running without a service.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Audio158725_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateModeIndicators();
          // The loaded list is saved again with the modes just applied.
          savePlaylist();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updateControls();
          if (audioService != null && isServicePlaylistCurrent()
              && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlinking();
          }
        }
      }
      else if ("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist expandedPlaylist = Audio158725_PlaylistManager.getCurrentPlaylist();
        // No save here, because expandPlaylist asked the manager to save after expanding.
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          updateModeIndicators();
          if (updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // The spinner stops even when no playlist came back.
        stopRefreshProgress();
      }
      else if (!"com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev637484.app628912.Audio158725.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      String fromUri = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FROM_URI");
      // A loaded cache is brought in line with the playlist and the player. "Download and play"
      // (AUTOPLAY) starts the track once its file is there; the service plays the downloaded file.
      if ("com.mivorio.dev637484.app628912.AudioCache.broadcast.LOADED".equals(action))
      {
        // A newer LOADED broadcast replaces any running sync. The task reads the activity that is
        // set on it before execute.
        if (cacheSyncTask != null)
        {
          cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio158725.this;
        cacheSyncTask.execute();
      }
      else if (("com.mivorio.dev637484.app628912.AudioCache.broadcast.DOWNLOADED".equals(action)
          || "com.mivorio.dev637484.app628912.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
          && intent.getBooleanExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", false)
          && playlist != null && fromUri != null && playlist.indexOfUri(fromUri) != -1)
      {
        // The URI is looked up again for its index, and the track is played through playTrack.
        playTrack(playlist.indexOfUri(fromUri));
      }
    }
  }

  /**
   * Acts only while the service plays this activity's playlist, so broadcasts about another list
   * leave the controls alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (isServicePlaylistCurrent())
      {
        if ("com.mivorio.dev637484.app628912.broadcast.STATE_CHANGED".equals(action)
            && AudioService.PlaybackState.isName(intent.getStringExtra("com.mivorio.dev637484.app628912.extra.STATE")))
        {
          String state = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.STATE");
          // A missing or unknown STATE extra was passed over above, so valueOf finds a constant.
          switch (AudioService.PlaybackState.valueOf(state))
          {
            // Preparing shows the pause button and a reset bar before any position is known.
            case Preparing:
              if (audioService != null)
              {
                setStatusText(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
              break;
            case Stopped:
              resetSeekBar();
              updatePlayPauseButtons(false);
              stopBlinking();
              // The status is blanked unless it already shows the no_track text.
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                setStatusText("");
              }
              break;
            case Playing:
              updateControls();
              updatePlayPauseButtons(true);
              stopBlinking();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              startBlinking();
              break;
            default:
              break;
          }
          // Rows are redrawn after every valid state change, so they reflect the new state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev637484.app628912.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            int position = intent.getIntExtra("com.mivorio.dev637484.app628912.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormat.format(position));
          }
        }
        else if ("com.mivorio.dev637484.app628912.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          // An empty or missing text shows the no_track string. A text that arrives while the
          // player is stopped is blanked, unless the status already shows no_track.
          String text = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.NOW_PLAYING_TEXT");
          if (text != null && text.length() != 0)
          {
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              text = "";
            }
          }
          else
          {
            text = getString(R.string.no_track);
          }
          setStatusText(text);
        }
        else if (!"com.mivorio.dev637484.app628912.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.dev637484.app628912.broadcast.ERROR".equals(action))
        {
          // An ERROR message, when present, replaces the status text.
          String errorMessage = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.ERROR_MESSAGE");
          if (errorMessage != null)
          {
            setStatusText(errorMessage);
          }
        }
      }
    }
  }

  // Brings the cache state of the playlist items in line with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask
  {
    Audio158725 activity;

    /**
     * Runs on a background thread and reads the activity's playlist and services directly,
     * checking for cancellation between items. With the service present, it also brings playing
     * states in line; without it, only stale downloaded flags are cleared. Returns whether any
     * cache entry changed.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed;
      if (activity.playlist != null && activity.cacheService != null)
      {
        // Whether to keep downloads and whether to resume them are read from the cache preferences
        // once per run.
        boolean cacheEnabled = CachePreferences.isKeepDownloadsEnabled();
        boolean autoDownload = CachePreferences.isResumeDownloadsEnabled();
        if (activity.audioService != null)
        {
          boolean playingOurs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, the empty item is compared in place of the
          // service's item.
          AudioItem currentItem = playingOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = activity.playlist.size();
          changed = false;
          for (int index = 0; index < size && !isCancelled(); index++)
          {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.cacheService.contains(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A downloaded flag is cleared when keeping downloads is off or the file is
                // missing at its cache path.
                if (cacheItem.downloaded && !(cacheEnabled && activity.cachedFileExists(uri)))
                {
                  activity.cacheService.setFlag(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are restarted only when resume-downloads is on, and only for
                // downloadable items that are not live streams.
                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    activity.cacheService.download(item.uri, false, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingOurs || !isCurrent))
                {
                  // Reached for an entry still marked playing or streaming that is not the
                  // service's current track on this list.
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's entry follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused, unchanged otherwise. It is set even when the cache had no
              // entry for the URI.
              if (playingOurs && isCurrent)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          int size = activity.playlist.size();
          changed = false;
          for (int index = 0; index < size && !isCancelled(); index++)
          {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                  && !(cacheEnabled && activity.cachedFileExists(uri)))
              {
                activity.cacheService.setFlag(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        changed = false;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Redraws the rows on the main thread only when the run finished without being cancelled and
     * changed something.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
