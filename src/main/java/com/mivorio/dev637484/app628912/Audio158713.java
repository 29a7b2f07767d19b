/*
 * Runs the screen for one audio playlist: a track list above play, pause, previous, next, shuffle
 * and repeat controls, a seek bar and time labels. Playback goes through AudioService and offline
 * copies through AudioCacheService, both bound from onStart to onStop, while receivers registered
 * over the same span carry their broadcasts back into the views. The playlist is built from
 * resource arrays, or loaded, expanded and saved by Audio158713_PlaylistManager, which passes it
 * through a static holder and replies by broadcast. Shuffle and repeat modes persist in shared
 * preferences and are copied onto both the local and the service's playlist.
 */
package com.mivorio.dev637484.app628912;

import android.Manifest;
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

/**
 * Listens for taps on the control buttons, and serves as item-click and context-menu listener for
 * the PlaylistAdapter that refreshTrackList builds. Most state lives in fields shared by lifecycle
 * callbacks, receivers and service connections. All of these run on the main thread except
 * CacheRefreshTask.doInBackground.
 */
public class Audio158713 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bound playback service, set by playbackConnection.onServiceConnected and set to null only in
     * onDestroy. Until the first connection it is null, so nearly every use is guarded by a null
     * check or by isPlayingThisPlaylist().
     */
    private AudioService audioService;

    /**
     * Registered in onStart only while null, then unregistered and reset to null in onStop, so
     * each start gets exactly one registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Mirrors AudioService broadcasts onto the controls. It is registered with a broadcast
     * permission, so only senders holding that permission reach it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so a service busy with a different
            // list leaves this screen's title, seek bar and buttons alone.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // A STATE_CHANGED whose STATE extra is rejected by isName falls through to the later
            // branches. Their action strings cannot match, so such a broadcast has no effect.
            if ("com.mivorio.dev637484.app628912.broadcast.STATE_CHANGED".equals(action)
                    && AudioService.PlaybackState.isName(intent.getStringExtra("com.mivorio.dev637484.app628912.extra.STATE"))) {
                String state = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.STATE");

                // A missing or unknown STATE extra was passed over above, so valueOf finds a
                // constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped: {
                        // onStop drops the cached seek bar, so a broadcast that arrives before
                        // updateSeekBar runs again looks it up here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(TIME_FORMAT_MINSECS_ZERO);
                        // false shows the play button and hides pause.
                        updatePlayPauseButtons(false);

                        // Blinking is stopped and the time is forced visible, because a blink tick
                        // may have left it INVISIBLE when the pause ended.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the no_track
                        // string, which is then kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // While preparing, the title comes from the service, and
                    // updatePlayPauseButtons(true) already shows pause instead of play.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText(TIME_FORMAT_MINSECS_ZERO);
                        break;
                    }

                    case Playing: {
                        // updateSeekBar reads duration and position from the service and, while
                        // playing, posts progressUpdater for once-a-second updates.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // A paused player keeps the seek bar where it is and makes the elapsed time
                    // blink until a Playing, Preparing or Stopped state arrives.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every row is rebound after a state change so the list is redrawn with the new
                // state. recyclerView is set in onCreate, before any receiver is registered in
                // onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev637484.app628912.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra gives position 0. The value is in the same unit as the seek
                    // bar's max, which updateSeekBar takes from getDuration().
                    int position = intent.getIntExtra("com.mivorio.dev637484.app628912.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev637484.app628912.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.NOW_PLAYING_TEXT");
                // Worked cases: a null or empty text shows no_track. A non-empty text while the
                // service is Stopped becomes empty if the title shows anything other than
                // no_track. If the title already shows no_track, the new text replaces it.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }

                setTrackTitle(status);
            }
            else if ("com.mivorio.dev637484.app628912.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no handling here.
            }
            else if ("com.mivorio.dev637484.app628912.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.ERROR_MESSAGE");

                // A null message leaves the current title in place.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the main thread to bring the cache service's entries in line with the files on disk
     * and with the player. It returns a Boolean that tells onPostExecute whether any entry
     * changed. AudioCacheServiceReceiver sets the activity field and executes a new task on each
     * LOADED broadcast, and onStop cancels it.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Must be assigned before execute(), since doInBackground dereferences it without a check.
         */
        Audio158713 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemChanged;

            if (activity.playlist != null && activity.cacheService != null) {
                // Worked case for the downloaded flag below: with deleteCompleted true, an entry
                // whose file exists keeps its flag and one whose file is gone loses it. With
                // deleteCompleted false, fileExists stays false, so every downloaded entry in the
                // list has its flag cleared.
                boolean deleteCompleted = CachePreferences.isKeepDownloadsEnabled();
                boolean retryFailed = CachePreferences.isResumeDownloadsEnabled();

                if (activity.audioService != null) {
                    // When the service holds another playlist, playingItem is AudioItem.empty().
                    // isPlayingTrack is then only read together with a false
                    // isPlayingThisPlaylist, so its value does not matter.
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem;

                    if (isPlayingThisPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        playingItem = AudioItem.empty();
                    }

                    int trackCount = activity.playlist.size();
                    itemChanged = false;
                    // isCancelled() is checked before each track, so a cancel(true) from onStop or
                    // from a newer LOADED broadcast ends the pass early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String filename = track.uri;
                            boolean isPlayingTrack = track.isSameAs(playingItem);

                            // First see if the downloaded flag needs to be cleared
                            if (activity.cacheService.contains(filename)) {
                                // getItem is only called after contains() has confirmed that
                                // the entry exists.
                                CacheItem item = activity.cacheService.getItem(filename);

                                if (item.downloaded) {
                                    boolean fileExists = false;

                                    if (deleteCompleted && activity.cacheService != null) {
                                        if (filename != null && filename.length() > 0) {
                                            fileExists = (new File(activity.cacheService.getPath(filename))).exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setFlag(filename, false);
                                        itemChanged = true;
                                    }
                                }

                                CacheItem.CacheState status = item.state;
                                // With retryFailed, a QUEUED entry is restarted with download(uri,
                                // false, false), the same arguments that the plain download menu
                                // action passes.
                                if (retryFailed && status == CacheItem.CacheState.QUEUED) {
                                    // Resume a queued download; live streams are never downloaded.
                                    if (track.isDownloadable()) {
                                        if (!track.type.isLiveStream()) {
                                            activity.cacheService.download(track.uri, false, false);
                                        }
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING status on any track other than the
                                    // one this playlist is playing is reset to STOPPED. For
                                    // example, with track 2 playing, a leftover PLAYING on track 5
                                    // becomes STOPPED, and track 2 is handled by the next step.
                                    if (!isPlayingThisPlaylist || !isPlayingTrack) {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }

                            // Now see if this is the track being played. If so, mark it in the cache service.
                            if (isPlayingThisPlaylist && isPlayingTrack) {
                                // The playing track's status is set on every pass, so itemChanged
                                // is always true while this playlist's track plays or is paused,
                                // and the list is redrawn after each LOADED broadcast. A track
                                // that is neither playing nor paused keeps its status.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                        itemChanged = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                        itemChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no bound playback service, only the downloaded-flag check runs. Status
                    // values are left as they are, because there is no player to compare them
                    // with.
                    int trackCount = activity.playlist.size();
                    itemChanged = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String filename = track.uri;
                            if (activity.cacheService.contains(filename)) {
                                CacheItem item = activity.cacheService.getItem(filename);

                                if (item.downloaded) {
                                    boolean fileExists = false;

                                    if (deleteCompleted && activity.cacheService != null) {
                                        if (filename != null && filename.length() > 0) {
                                            fileExists = (new File(activity.cacheService.getPath(filename))).exists();
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setFlag(filename, false);
                                        itemChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                itemChanged = false;
            }

            // Boxed for the raw AsyncTask result type, and unboxed in onPostExecute.
            return new Boolean(itemChanged);
        }

        /**
         * Nothing is undone on cancel. AsyncTask skips onPostExecute for a cancelled task, and
         * entries already changed stay changed.
         */
        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter may be notified here. A
            // cancelled task or a pass with no change leaves the list alone.
            Boolean itemChanged = (Boolean) result;
            if (!isCancelled() && itemChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The running cache pass, if any. It is replaced on each LOADED broadcast after the previous
     * one is cancelled, and it is cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Bound cache service, set on connection and cleared on disconnect and in onStop. Menu actions
     * fall back to starting AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * True from a successful bindService call in onStart until onStop or a disconnect. It prevents
     * a second bind and decides whether onStop unbinds.
     */
    private boolean cacheServiceBound;

    /**
     * Builds the share text for one track: the title, then those of artist, album and year that
     * are present, in brackets and joined by commas, then the uri when hasShareableUri() allows.
     * Worked case: title Song, artist Band, no album and year 1999 give Song (Band, 1999). A title
     * alone gets no brackets. The result is wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlayingText = trackTitle;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else {
                // Without a title only the uri is used, with no brackets and no extra link. A null
                // item or one with neither title nor uri gives "", so the callers use the app
                // name.
                String filename = audioItem.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // An empty text returns empty instead of a formatted listening_to, so callers can test
        // length() and substitute the app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    private LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * -1 means not yet chosen. onCreate fills it from AppSettings, and the share fallbacks pass it
     * to getAppName.
     */
    int appTheme = -1;

    /**
     * Set when showRefreshProgress runs before the refresh menu item exists, so that
     * onCreateOptionsMenu shows the spinner later. hideRefreshProgress clears it, and it is saved
     * across recreation.
     */
    private boolean progressPending;

    /**
     * The refresh action whose view is swapped for a spinner. It is null before the menu is
     * created and when refresh was removed from the menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * True for an expandable playlist, and keeps the refresh action in the options menu. Saved
     * across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Registered in onStart and unregistered in onStop, like the other receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Applies PlaylistManager results: a loaded or expanded playlist replaces the field, a missing
     * one triggers expansion, and an expansion error removes the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old list. With a bound service whose playlist is null, the flag
                // stays true and the new list is handed to that service below.
                boolean isPlayingThisPlaylist = audioService != null;
                if (isPlayingThisPlaylist && audioService.getPlaylist() != null) {
                    isPlayingThisPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // The modes stored in preferences override whatever the loaded playlist carried,
                // so a reload never changes the chosen shuffle or repeat mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio158713_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back with the current modes. An expanded one is
                    // not, because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // After a reload, the elapsed time resumes blinking if the service is paused
                    // on this list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist met the requested age, so the list is rebuilt from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisPlaylist = audioService != null;
                if (isPlayingThisPlaylist && audioService.getPlaylist() != null) {
                    isPlayingThisPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio158713_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is removed even when no playlist was handed over.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saving needs no handling here.
            }
            else if ("com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // Only ERROR_EXPANDING affects the screen. The extra must hold a
                    // PlaylistStatus constant name, because valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered and unregistered with the other receivers. Its callbacks take no action.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set. Currently no implementation is needed for notifications.
            }
            else if ("com.mivorio.dev637484.app628912.SetRingtoneService.ERROR".equals(action)) {
                // Errors need no handling here.
            }
        }
    }

    /**
     * Hands a freshly loaded copy of a playlist to the service while keeping the service's place
     * in it. If the service's list differs from the field by matches() but is the same playlist by
     * isSamePlaylist(), the current index is carried over. A service list that is not the same
     * playlist makes the method return without touching the service.
     */
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Worked case: the service's index is 4, but its current item now sits at 6 of
                    // the loaded list. Index 4 fails areSame, indexOf finds 6, and the loaded
                    // list's current index becomes 6. If neither indexOf nor indexOfUri finds the
                    // item, the index stays -1 and isValidIndex skips the update.
                    int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
                        loadedPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The loaded list takes over the service's playback state, so a later
                // savePlaylistState writes the live state.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Makes index the current track. When both an adapter item and a bound service exist, it then
     * hands the playlist to the service and starts playback of that index with a play intent.
     * Without a service or an adapter item, only the current index moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // A chosen track starts from position 0 with resume disabled.
            audioService.setResumeEnabled(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio158713.this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev637484.app628912.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Forces the track title to be looked up again in updateSeekBar().
            titleView = null;

            // A service that is not yet bound is bound with the same intent, and
            // onServiceConnected then updates the seek bar. An already bound service is updated at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Looked up lazily by setCurrentTimeText and setTotalTimeText. The blink timer toggles
     * currentTimeView's visibility.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * One reused toast, created on the first showToast call.
     */
    private Toast toast = null;

    private SeekBar seekBar;

    /**
     * Color filters for the control icons, replaced by applyColorTheme in onCreate and
     * onToolbarSwatchReady. highlightColor is used for active icons and defaultColor for inactive
     * shuffle and repeat.
     */
    private int highlightColor = 0xdfffffff;
    private int defaultColor = 0xdfffffff;
    /**
     * Background of the controls bar once a toolbar swatch is known.
     */
    int swatchColor;

    /**
     * Last text given to setTrackTitle, kept even when the title view was missing. It is saved
     * across recreation, and the receiver compares it against no_track.
     */
    private String statusText;

    /**
     * Cached title view. Setting it to null makes the next updateSeekBar rewrite the title from
     * the service.
     */
    private TextView titleView;

    /**
     * The list shown in the RecyclerView. onServiceConnected may replace it with the service's own
     * object, and PlaylistManagerReceiver with the manager's, so it is always read from the field.
     */
    private Playlist playlist;

    private CacheStore pendingLoader;

    /**
     * -1 means no pending request. Between the explanatory dialogs, the system permission prompt
     * and the write-settings screen, these hold the request code and the track index. Every ending
     * path resets both to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either is set, so a bind still in flight is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * True when the manager service builds and saves the playlist. onStop then saves the list, and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * All four start true. Each one gates both adding its context menu entry and acting on the
     * chosen item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * When false, the share action is removed from the options menu.
     */
    private boolean shareActionVisible = true;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Group ids of the context menu entries. onContextItemSelected switches on them to pick the
     * action.
     */
    private static final int RINGTONE_SUBMENU_GROUP_ID = 1;
    private static final int NOTIFICATION_SUBMENU_GROUP_ID = 2;
    private static final int ALARM_SUBMENU_GROUP_ID = 3;
    private static final int SHARE_SUBMENU_GROUP_ID = 4;
    private static final int TRACK_INFO_SUBMENU_GROUP_ID = 6;
    private static final int STREAM_FROM_CACHE_SUBMENU_GROUP_ID = 11;
    private static final int DOWNLOAD_TO_CACHE_SUBMENU_GROUP_ID = 12;
    private static final int STOP_DOWNLOADING_SUBMENU_GROUP_ID = 13;
    private static final int PLAY_NOW_SUBMENU_GROUP_ID = 14;
    private static final int PLAY_NEXT_SUBMENU_GROUP_ID = 15;
    private static final int PAUSE_SUBMENU_GROUP_ID = 16;
    private static final int STOP_SUBMENU_GROUP_ID = 17;
    private static final int RESET_POSITION_SUBMENU_GROUP_ID = 18;
    private static final int REMOVE_FROM_CACHE_SUBMENU_GROUP_ID = 19;

    /**
     * Request codes shared by requestPermissions, pendingPermissionRequest and
     * onRequestPermissionsResult. REQUEST_WRITE_SETTINGS is the startActivityForResult code for
     * the system write-settings screen.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent named material can be reached.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrantColor, int primaryColor) {
        // A swatch of -1 leaves the controls background as laid out. primaryColor goes to
        // applyColorTheme, where -1 again means the highlight is taken from the toolbar theme.
        if (darkVibrantColor != -1) {
            swatchColor = darkVibrantColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyColorTheme(primaryColor);
    }

    /**
     * Static, so one checker serves every instance of this activity.
     */
    private static MivorioActivity.ReachabilityChecker reachabilityChecker = new MivorioActivity.ReachabilityChecker();
    private static boolean firstLaunch = true;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and the
     * RecyclerView and layout manager exist before any playlist is shown. Saved flags are restored
     * before the code decides how to obtain the playlist. If the manager is idle, an expandable
     * list is loaded from its file and any other list is built from resources. If the manager is
     * busy, its later broadcast supplies the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio158713_activity_title);

        ViewStub controllerViewStub = (ViewStub)findViewById(R.id.music_controls);
        if (controllerViewStub != null) {
            controllerViewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            controllerViewStub.setInflatedId(View.NO_ID);
            View controllerView = controllerViewStub.inflate();
            // A failed inflate hides the stub. The lookups below then return null, and the null
            // checks skip wiring those buttons.
            if (controllerView == null) {
                controllerViewStub.setVisibility(View.GONE);
            }
        }

        // Null on a fresh instance. The same lazy lookup is used in updatePlayPauseButtons.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton otherButton = (ImageButton)findViewById(R.id.prev);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }
        otherButton = (ImageButton)findViewById(R.id.next);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        otherButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        otherButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that row changes never resize the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTheme == -1) {
            appTheme = AppSettings.getDefaultSourceId(this);
        }

        boolean waitingForTrackInfo = false;

        if (savedInstanceState != null)
        {
            // Both flags take the saved value. waitingForTrackInfo also turns true below if a
            // lookup item was saved.
            waitingForTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfoKey);

            lastErrorPage = savedInstanceState.getString(LastBad7HtmlKey);

            // A saved lookup item counts as waiting for info, which removes the age limit from the
            // playlist load below.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfoKey);
            waitingForTrackInfo =
                waitingForTrackInfo || (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString(TrackInfoTitleKey);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbumKey);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtistKey);
            trackInfoYear = savedInstanceState.getString(TrackInfoYearKey);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcastKey);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescriptionKey);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollYKey, 0);

            statusText = savedInstanceState.getString(StatusTextKey);
            // A restored title is shown right away instead of waiting for a service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(ProgressPendingKey);
            refreshNeeded = savedInstanceState.getBoolean(RefreshNeededKey);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandableKey);
        }

        restorePending = false;

        if (!Audio158713_PlaylistManager.isLoading(this)) {
            // Expandability is checked against the track types and files arrays each time the
            // manager is idle at creation.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio158713_track_types, R.array.Audio158713_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // If we're showing track info or getting track info, load the playlist without
                // an age limit; otherwise a saved playlist may be up to one day old.
                startPlaylistLoad((!showingTrackInfo && !waitingForTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // Built synchronously under the same key that expandPlaylist uses, with the stored
                // modes and this class's name.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio158713/playlist_628912_637484_158713";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Audio158713_track_files,
                        R.array.Audio158713_track_titles,
                        R.array.Audio158713_track_descriptions,
                        R.array.Audio158713_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshTrackList();
            }
        }
        else {
            // On recreation the restored flags are kept. On a fresh start they are recomputed, and
            // an expansion already running shows the spinner.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio158713_track_types, R.array.Audio158713_track_files);
            }

            if (Audio158713_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            // Records the display rotation at creation in lastRotation.
            lastRotation = display.getRotation();
        }

        // Initial colors come from the toolbar theme. onToolbarSwatchReady may recolor the
        // controls later.
        applyColorTheme(-1);
    }

    /**
     * Builds the options menu from resources. The share action is pinned to the toolbar or
     * removed, and the refresh item is kept only for expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item;

            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // The kept reference lets showRefreshProgress and hideRefreshProgress swap its action
            // view. A spinner requested before the menu existed is shown now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat entries from the stored preferences each time the menu is
     * prepared, so changes made with the indicator buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks shuffle_mode_off, and any other mode checks shuffle_mode_on.
                int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int menuId;

                // A mode not listed falls through to repeat_mode_off.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(menuId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start, so a preference change applies after returning to this
        // screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags guard the bind. serviceBinding covers the gap until onServiceConnected sets
        // serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.mivorio.dev637484.app628912.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev637484.app628912.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The offline cache service is bound and its broadcasts received while started, like the
        // player's.
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be bound. The flag then stays
            // false, and onStop skips the unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when their field is null. onStop unregisters them and
        // clears the fields, so registration pairs with each start.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev637484.app628912.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev637484.app628912.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev637484.app628912.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev637484.app628912.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev637484.app628912.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev637484.app628912.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // The permission argument limits delivery to broadcasters that hold that
                // permission.
                registerReceiver(audioServiceReceiver, filter, "com.mivorio.dev637484.app628912.permission.BROADCAST", null);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev637484.app628912.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Without a connected service this only disables the seek bar. onServiceConnected runs it
        // again once the service arrives.
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records the lookup item, the info dialog's contents and scroll position, the refresh flags
     * and the title, so that onCreate can rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GettingTrackInfoKey, pendingTrackInfoItem);
        }
        savedInstanceState.putString(LastBad7HtmlKey, lastErrorPage);
        savedInstanceState.putBoolean(ShowingTrackInfoKey, showingTrackInfo);

        // The scroll position is read from the live dialog view only while the dialog is showing.
        // Otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TrackInfoScrollYKey, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TrackInfoTitleKey, trackInfoTitle);
        savedInstanceState.putString(TrackInfoAlbumKey, trackInfoAlbum);
        savedInstanceState.putString(TrackInfoArtistKey, trackInfoArtist);
        savedInstanceState.putString(TrackInfoYearKey, trackInfoYear);
        savedInstanceState.putString(TrackInfoShoutcastKey, trackInfoShoutcast);
        savedInstanceState.putString(TrackInfoDescriptionKey, trackInfoDescription);

        savedInstanceState.putBoolean(ProgressPendingKey, progressPending);
        savedInstanceState.putBoolean(RefreshNeededKey, refreshNeeded);
        savedInstanceState.putBoolean(PlaylistIsExpandableKey, playlistExpandable);

        savedInstanceState.putString(StatusTextKey, statusText);
    }

    private boolean restorePending;
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share text, in order of preference: the service's now-playing text plus its
            // shareable uri when the service is prepared; else getNowPlayingText of the playlist's
            // current track; else listening_to with the app name. Worked case: a prepared service
            // with title Song and a non-shareable uri gives listening_to(Song).
            case R.id.share:
            {
                String nowPlaying = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no_track string is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    // -1 means no current track, which leads to the app-name fallback.
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0) {
                    String appName = AppSettings.getAppName(this, appTheme);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(share);

                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion, so refreshTrackList scrolls back to
                // it when the new list arrives.
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            // These two entries leave handled false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat entries act only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track: {
                // Only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // Context menu items carry the track index as their item id (see onCreateItemContextMenu)
        // and the action as their group id.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm share one chain. With write-settings access,
                // the storage permission step runs next. Without it, the write-settings screen is
                // offered first, and onActivityResult resumes the chain.
                case RINGTONE_SUBMENU_GROUP_ID:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_RINGTONE, trackIndex);
                        }
                        else {
                            requestSettingsPermission(REQUEST_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case NOTIFICATION_SUBMENU_GROUP_ID:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_NOTIFICATION, trackIndex);
                        }
                        else {
                            requestSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case ALARM_SUBMENU_GROUP_ID:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_ALARM, trackIndex);
                        }
                        else {
                            requestSettingsPermission(REQUEST_ALARM, trackIndex);
                        }
                    }
                    break;
                // Shares the chosen row's track rather than the playing one. An empty text falls
                // back to the app name.
                case SHARE_SUBMENU_GROUP_ID: {
                    if (shareMenuEnabled) {
                        String nowPlaying = "";
                        Intent share = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                nowPlaying = getNowPlayingText(audioItem);

                                if (nowPlaying.length() == 0) {
                                    String appName = AppSettings.getAppName(this, appTheme);
                                    nowPlaying = getString(R.string.listening_to, appName);
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;
                }

                // Stores the item and shows the progress dialog. onPrepareDialog then starts the
                // lookup that fills the info dialog.
                case TRACK_INFO_SUBMENU_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;

                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                }

                // Download and play: a bound cache service gets download(uri, false, true).
                // Without one, the cache service is started with AUTOPLAY true.
                // AudioCacheServiceReceiver plays a track when a broadcast carries AUTOPLAY true.
                case STREAM_FROM_CACHE_SUBMENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev637484.app628912.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Download only: the same two paths, with the autoplay argument false. Live
                // streams and items that are not downloadable are skipped without a message.
                case DOWNLOAD_TO_CACHE_SUBMENU_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev637484.app628912.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs a bound cache service. Without one, nothing happens.
                case STOP_DOWNLOADING_SUBMENU_GROUP_ID:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case PLAY_NOW_SUBMENU_GROUP_ID:
                    playTrackAt(trackIndex);
                    break;
                case PLAY_NEXT_SUBMENU_GROUP_ID:
                    playTrackAt(trackIndex);
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track. Other rows are ignored.
                case PAUSE_SUBMENU_GROUP_ID:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case STOP_SUBMENU_GROUP_ID:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // Worked cases: the current track of this playlist seeks to 0 and resets its cache
                // progress. Any other track resets only its cache progress. A non-current track
                // with no cache service changes nothing, so the list is not redrawn.
                case RESET_POSITION_SUBMENU_GROUP_ID: {
                    if (audioService != null && playlist != null) {
                        boolean positionChanged;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            positionChanged = true;

                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            positionChanged = true;
                        } else {
                            positionChanged = false;
                        }

                        if (positionChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case REMOVE_FROM_CACHE_SUBMENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev637484.app628912.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups, and items without a track index, go to the superclass.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds a row's context menu, with the row position as each entry's item id. Worked cases for
     * a downloadable, non-live track: while downloading, only Cancel. Downloaded, current and
     * playing: Pause, Stop, Restart and Delete. Downloaded but not current: Play and Delete.
     * Otherwise: Download and play, and Download.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // An invalid position or a missing playlist adds no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(TRACK_INFO_SUBMENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // Without an item, the generic title is used and no track info entry is added.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled) {
                // Ringtones are offered only on devices with a phone radio, as hasTelephony reports.
                if (hasTelephony()) {
                    contextMenu.add(RINGTONE_SUBMENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                contextMenu.add(NOTIFICATION_SUBMENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(ALARM_SUBMENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                contextMenu.add(SHARE_SUBMENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }

            // The offline cache entries, as the track's cache state allows.
            CacheItem cacheItem = (cacheService != null && audioItem != null && cacheService.contains(audioItem.uri))
                    ? cacheService.getItem(audioItem.uri) : CacheItem.empty();
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    contextMenu.add(STOP_DOWNLOADING_SUBMENU_GROUP_ID, position, 0, R.string.cache_menu_cancel_download);
                }
                else if (cacheItem.downloaded) {
                    // When isPlayingThisPlaylist() is true, audioService is non-null, and the
                    // short-circuit order checks that before isPrepared() is called.
                    boolean isCurrentTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && audioService.isPrepared();
                    if (isCurrentTrack && audioService.isPlaying()) {
                        contextMenu.add(PAUSE_SUBMENU_GROUP_ID, position, 0, R.string.cache_menu_pause);
                    }
                    else {
                        // A downloaded track plays from its file.
                        contextMenu.add(PLAY_NOW_SUBMENU_GROUP_ID, position, 0, R.string.cache_menu_play);
                    }
                    if (isCurrentTrack) {
                        contextMenu.add(STOP_SUBMENU_GROUP_ID, position, 0, R.string.cache_menu_stop);
                        contextMenu.add(RESET_POSITION_SUBMENU_GROUP_ID, position, 0, R.string.cache_menu_restart);
                    }
                    contextMenu.add(REMOVE_FROM_CACHE_SUBMENU_GROUP_ID, position, 0, R.string.cache_menu_delete_cached_file);
                }
                else {
                    contextMenu.add(STREAM_FROM_CACHE_SUBMENU_GROUP_ID, position, 0, R.string.cache_menu_download_and_play);
                    contextMenu.add(DOWNLOAD_TO_CACHE_SUBMENU_GROUP_ID, position, 0, R.string.cache_menu_download);
                }
            }
        }
    }

    /**
     * Hands a track to SetRingtoneService as the given RingtoneManager sound type, together with
     * the playlist's asset folder. Preconditions are checked in this order: external storage
     * mounted, a playlist, a valid index, a non-live item, and, for TYPE_RINGTONE only, a
     * telephony device. Each failure shows its own toast and starts nothing.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev637484.app628912.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev637484.app628912.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the failure toasts. Any other
     * value throws IllegalArgumentException, and setAsSound only receives those three types from
     * its callers.
     */
    private String getSoundTypeName(int soundType) {
        String name;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Null or empty messages are dropped. Reusing one Toast means a new message updates the
     * existing toast instead of queueing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast =  Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * One listener handles both buttons and branches on the button id. The cancel listener covers
     * back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Tears down what onStart set up, after saving an expandable playlist unless the manager is
     * already saving. The background cache pass is cancelled before the services are unbound and
     * the receivers unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio158713_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // onServiceConnected starts the blinking again after the next start if playback is paused.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next start look them up again. A null titleView also
        // lets updateSeekBar rewrite the title.
        titleView = null;
        seekBar = null;

        // The playlist receiver is gone until the next start, so a spinner still on the refresh
        // item is cleared here.
        hideRefreshProgress();
    }

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Receives the DOWNLOADED, ALREADY_IN_CACHE and LOADED broadcasts that onStart's filter
     * admits.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {

        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache is brought in line with the playlist and the player. "Download and
            // play" (AUTOPLAY): the track plays once its file is in the cache.
            if ("com.mivorio.dev637484.app628912.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                if (cacheRefreshTask != null) {
                    cacheRefreshTask.cancel(true);
                }
                cacheRefreshTask = new CacheRefreshTask();
                cacheRefreshTask.activity = Audio158713.this;
                cacheRefreshTask.execute();
            } else if (intent.getBooleanExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", false) && playlist != null) {
                int trackIndex = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FROM_URI"));
                if (playlist.isValidIndex(trackIndex)) {
                    playTrackAt(trackIndex);
                }
            }
        }
    }

    /**
     * Polls the service position once a second while playing, reposting itself on the seek bar. It
     * stops once isPlaying() is false or the seek bar or service is gone. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // The seek bar clamps a -1 progress to its minimum.
                        seekBar.setProgress(position);
                        setCurrentTimeText(TIME_FORMAT_MINSECS_ZERO);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Shows exactly one of play and pause. running counts only when the service holds this
     * playlist, so a service playing another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean running) {
        boolean playing = running && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private int lastRotation = -1;

    /**
     * Routes control taps to the service as action intents. Previous and next go to the service
     * only for this playlist. Otherwise they move the local current index and redraw the list
     * without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service always receives the local playlist before playing, so a tap
                    // switches it to this list. TRACK_INDEX is the current index, or 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio158713.this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev637484.app628912.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev637484.app628912.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio158713.this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio158713.this, audioService.getClass()));
                }
            }

            else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio158713.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio158713.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio158713.this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio158713.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. The manager's
     * static current playlist is seeded first with a list built without addTracks, carrying the
     * key, source, modes and activity class. The arrays travel as resource ids in the intent, with
     * a request to save after expanding. The spinner shows until PLAYLIST_EXPANDED or ERROR
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio158713_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio158713/playlist_628912_637484_158713";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio158713_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILES_RES_ID", R.array.Audio158713_track_files);
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio158713_track_titles);
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio158713_track_descriptions);
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio158713_track_types);
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", Audio158713_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
    }

    /**
     * The playlist is passed through the manager's static holder instead of the intent, so it is
     * set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.action.SAVE", null, this, Audio158713_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", Audio158713_PLAYLIST_FILENAME);
        Audio158713_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev637484.app628912.Audio158713.PlaylistManager.action.LOAD", null, this, Audio158713_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", Audio158713_PLAYLIST_FILENAME);
        // The answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons still have the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * SHUFFLE only recolors with highlightColor and keeps the current drawable. Other modes reset
     * the drawable and use defaultColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, then to the service's playlist, updates the
     * icon and stores the mode under PLAYLIST_MODE. The service's list is shuffled separately
     * unless isIdentical reports that it matches the local list, which was just shuffled.
     * Switching to SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isIdentical(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so a getShuffleMode call right after it sees the
                // new value.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Returns the stored mode, or SEQUENTIAL when none is stored. Enum.valueOf never returns null,
     * so the fallbacks to the playlist or the service run only if getSharedPreferences returns
     * null. A stored name that is not a constant throws IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            result = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same scheme as getShuffleMode, under REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            result = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with
     * highlightColor, while OFF and unknown modes use defaultColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode goes to the service through audioService.setRepeatMode
     * rather than onto the service's playlist object. It is then applied to the local playlist,
     * the icon and the preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener, and afterwards only swaps its playlist. It then scrolls to the saved first visible
     * row, or to 0 if none was saved.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio158713));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the list position.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt(PrefsListIndexKey, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // With a pending restore, track 0 is started when the service is stopped, or paused on
            // another list. restorePending is then cleared so this happens only once.
            if (restorePending && playlist != null && audioService != null) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrackAt(0);
                }
                restorePending = false;
            }
        }
    }

    /**
     * Derives the two icon colors and applies them to the controls. Worked cases: -1 with a
     * toolbar theme takes the highlight from the theme's primary text color, and any other value
     * is used as given. -1 without a theme keeps the previous highlightColor. defaultColor is the
     * theme's secondary text color derived from the highlight, or equals the highlight when no
     * toolbar theme resolves.
     */
    private void applyColorTheme(int defaultHighlightColor) {
        // -1 means the highlight color is taken from the toolbar theme.
        if (defaultHighlightColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context hostTheme = ThemeUtils.createThemedContext(this, toolbarTheme);

                highlightColor = ThemeUtils.getPrimaryTextColor(hostTheme);
            }
        }
        else {
            highlightColor = defaultHighlightColor;
        }

        defaultColor = highlightColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context hostTheme = ThemeUtils.createThemedContext(this, toolbarTheme);

            defaultColor = ThemeUtils.getSecondaryTextColor(hostTheme, highlightColor);
        }

        // Set highlight color on some of the buttons
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color. updateShuffleIcon and updateRepeatIcon
        // raise them to highlightColor when they are on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }
    }

    /**
     * Write-settings access is granted at run time from API 23 (M). Earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Any phone type other than PHONE_TYPE_NONE counts as telephony, and a missing
     * TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Final step before setAsSound. It records the request, then acts at once if writing to
     * storage is already granted. Otherwise the system prompt is shown, preceded by an explanatory
     * dialog when the platform asks for a rationale, and onRequestPermissionsResult finishes the
     * request. Declining or cancelling the dialog resets the pending fields.
     */
    private void requestStoragePermission(int which, int trackIndex) {
        pendingPermissionRequest = which;
        pendingTrackIndex = trackIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio158713.this, permission))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored pendingPermissionRequest, which
                                // this method set to which.
                                ActivityCompat.requestPermissions(Audio158713.this, new String[]{permission},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{permission}, which);
            }
        }
        else
        {
            switch (which) {
                case REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * grantResults is empty when the prompt was interrupted, which counts as a denial. The pending
     * fields are cleared after every request code, including the ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Shows an explanation, then opens the system write-settings screen for this package.
     * onActivityResult checks the outcome under REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int which, int trackIndex) {
        pendingPermissionRequest = which;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev637484.app628912"));
                    Audio158713.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Takes the service from the binder's reference and then reconciles playlists. A non-empty
        // service list that is the same playlist replaces the local object. A different non-empty
        // list is left playing. An empty or missing list receives the local one. Every step after
        // the lookup checks audioService for null.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the field and the service refer to one object, so index
                        // changes made by the service show in the adapter.
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }

                if (restorePending) {
                    playTrackAt(0);
                    restorePending = false;
                }
            }

            // The icons are refreshed from the preferences once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound is cleared. audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Requests the named cache file once connected. AudioCacheServiceReceiver starts
     * CacheRefreshTask when a LOADED broadcast arrives.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheServiceBound = true;

            cacheService.requestCache("Audio158713_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Looks the seek bar up again and syncs it with the service. It is enabled only when the
     * service holds this playlist. If the service is prepared, the max and total time come from
     * getDuration() and the progress and elapsed time from getCurrentPosition(). A -1 from either
     * shows 0:00, and progressUpdater is posted while playing. The change listener is replaced on
     * each call.
     */
    void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // titleView is null after playTrackAt or onStop, which makes the title refresh
                    // here.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText(TIME_FORMAT_MINSECS_ZERO);
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormat.format(position));
                    }
                    else {
                        setTotalTimeText(TIME_FORMAT_MINSECS_ZERO);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist. The
                        // elapsed label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Means the service holds this playlist, not that audio is playing. A paused or stopped
     * service still returns true.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void showRefreshProgress() {
        // Shows an indeterminate progress wheel in place of the refresh action, or defers it
        // until the menu item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clearing progressPending too keeps onCreateOptionsMenu from showing a spinner later.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Saved on pause and on refresh; refreshTrackList scrolls back to it. No fully visible
            // row gives RecyclerView.NO_POSITION, which is stored as 0.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == RecyclerView.NO_POSITION) {
                listPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PrefsListIndexKey, listPosition);

                    if (playlist != null) {
                        editor.putString(PrefsPlayerStateKey, playlist.playbackState.name());
                        editor.putInt(PrefsCurrentTrackKey, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * For an expandable list, restarts read the manager's recorded status. EXPANDED expands again,
     * SAVED reloads the file with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio158713_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Returning from the write-settings screen resumes the storage step when access was granted
     * and a request is still pending. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels an info lookup that is still running and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    /**
     * Contents of the track info dialog. showTrackInfo fills them, they are saved in
     * onSaveInstanceState, and onPrepareDialog shows them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * View of the info dialog, created in onCreateDialog and read for its scroll position when
     * state is saved.
     */
    private View trackInfoView;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    private static final String GettingTrackInfoKey = "GettingTrackInfo";
    private static final String ShowingTrackInfoKey = "ShowingTrackInfo";
    private static final String TrackInfoTitleKey = "TrackInfoTitle";
    private static final String TrackInfoAlbumKey = "TrackInfoAlbum";
    private static final String TrackInfoArtistKey = "TrackInfoArtist";
    private static final String TrackInfoYearKey = "TrackInfoYear";
    private static final String TrackInfoShoutcastKey = "TrackInfoShoutcast";
    private static final String TrackInfoScrollYKey = "TrackInfoScrollY";
    private static final String TrackInfoDescriptionKey = "TrackInfoDescription";
    private static final String StatusTextKey = "StatusText";
    private static final String ProgressPendingKey = "StartProgressWhenActionReady";
    private static final String RefreshNeededKey = "NeedRefreshAction";
    private static final String PlaylistIsExpandableKey = "PlaylistIsExpandable";

    /**
     * Keys in this activity's private preferences, written by savePlaylistState. refreshTrackList
     * reads the list index back.
     */
    private static final String PrefsListIndexKey = "listIndex";
    private static final String PrefsPlayerStateKey = "playerState";
    private static final String PrefsCurrentTrackKey = "currentTrack";

    /**
     * Non-null while a lookup is requested or running. onPrepareDialog starts the task for it, and
     * initStreamInfo and showTrackInfo clear it.
     */
    AudioItem pendingTrackInfoItem;
    InfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Uri of the last live-stream lookup that failed. isDifferentFromLastError skips a new lookup
     * for that uri. volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastErrorPage;

    private static final String LastBad7HtmlKey = "LastBad7Html";

    /**
     * File name passed to the manager for load, save and expand.
     */
    public static final String Audio158713_PLAYLIST_FILENAME = "Audio158713_playlist.json";

    private static final String TIME_FORMAT_MINSECS_ZERO = "0:00";

    /**
     * Flipped on each blink tick. The tick shows the time when it is true and hides it when it is
     * false.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity on the main thread, so its posts run there.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The list position is saved on every pause, so a reload can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Records that an instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates each managed dialog once per id, and later showDialog calls reuse it until
     * removeDialog. The info dialog's view is kept in trackInfoView, and dismissing that dialog
     * either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            case PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog, so the next showDialog
                // builds a new one. With no task running, the cancel changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on each showDialog. For the info dialog it fills the title, artist, album, year, stream
     * status and description, hiding each heading, divider and value whose text is null or empty.
     * The description also restores the saved scroll position. For the progress dialog it starts
     * the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView labelView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (labelView != null) {
                    // An empty title shows track_has_no_title instead of hiding the row.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        labelView.setText(trackInfoTitle);
                    } else {
                        labelView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (valueView != null) {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after layout has measured the new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (valueView != null) {
                        valueView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == PROGRESS_DIALOG_ID) {
            // Lookup choice: a live stream whose uri is not recorded as failed starts
            // OnlineTrackInfoTask. One that matches lastErrorPage skips the network and shows the
            // item's own info. Assets are read through their file descriptor, and anything else
            // uses RemoteInfoTask.
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastError(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;

                        // A failing address (-1, -3) is kept in lastErrorPage by the callback.
                        OnlineTrackInfoTask task = new OnlineTrackInfoTask(new ResolveTrackCallback(this, audioItem));
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else if (handler != null) {
                        // Posted, because the progress dialog is still being shown.
                        handler.post(new ShowTrackInfoRunnable(this, audioItem));
                    }
                } else {
                    pendingTrackInfoItem = audioItem;

                    // The tasks answer on the main thread; a null info falls back to the
                    // playlist item's own title and description.
                    TrackInfoListener trackInfoListener = new TrackInfoLoadedListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        try {
                            String url = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.assetFolder : null;
                            // Worked case: assetFolder sounds and uri a.mp3 give sounds/a.mp3. A
                            // null or empty folder uses the uri alone.
                            String path = (assetFolder != null && !"".equals(assetFolder)) ? assetFolder + "/" + url : url;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch(IOException e) {
                            // An asset that cannot be opened ends the lookup, clearing the task
                            // and the item, and posts the unavailable toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new ShowUnavailableToastRunnable(this));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(trackInfoListener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to look up, only the unavailable toast is posted.
                if (handler != null) {
                    handler.post(new ShowUnavailableToastRunnable(this));
                }
            }
        }
    }

    /**
     * Ends the finished lookup, so onSaveInstanceState no longer records one, and opens the info
     * at the top.
     */
    void initStreamInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup at once, then, on the main thread, removes the progress dialog and fills
     * the info fields for a live stream. Worked case: title Radio and song title Live Set give
     * Radio, two line separators, then Live Set. Status 0 reads offline and any other value
     * online, followed by listener, peak, max and bitrate lines. Artist, album and year are
     * emptied so their sections hide.
     */
    void showTrackInfo(final AudioItem audioItem, final ResolvedTrack resolvedTrack) {
        trackInfoTask = null;

        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG_ID);

                    // ResolvedTrack.empty() is compared by reference. Either a null or that result
                    // shows the item title with no stream section.
                    if (resolvedTrack != null && resolvedTrack != ResolvedTrack.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (resolvedTrack.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + resolvedTrack.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        boolean isRunningStatus = resolvedTrack.status != 0;

                        trackInfoShoutcast = (isRunningStatus) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, resolvedTrack.currentListeners, resolvedTrack.uniqueListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, resolvedTrack.peakListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, resolvedTrack.maxListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, resolvedTrack.bitrate);
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * A null uri returns false, so a live item without a uri never starts an online lookup. With
     * lastErrorPage null, any non-null uri returns true.
     */
    private boolean isDifferentFromLastError(String uri) {
        return uri != null && !uri.equals(lastErrorPage);
    }
}
