/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a second bound AudioCacheService for per-track downloads. The playlist is either built at
 * once from resource arrays or loaded and expanded by Audio158712_PlaylistManager, whose results
 * come back as broadcasts. Playback commands go out as startService intents built from the bound
 * service's action names. State, position and title changes return as broadcasts that update the
 * seek bar, title, play and pause buttons and the blinking elapsed time. Bindings and the four
 * receivers are set up in onStart and released in onStop, and the shuffle and repeat modes live in
 * a shared preferences file.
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
 * Acts as its own click listener for the control buttons and as both PlaylistAdapter callbacks,
 * which is why refreshList passes this activity three times to the adapter. Row taps arrive in
 * onItemClick and long presses in onCreateItemContextMenu, and the chosen menu entry comes back
 * through onContextItemSelected.
 */
public class Audio158712 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the "material" argument.
     */
    private static MivorioActivity.ReachabilityChecker parentChecker = new MivorioActivity.ReachabilityChecker();

    /**
     * Background colour for the music controls area, set only when onToolbarSwatchReady receives a
     * main colour other than -1.
     */
    private int themeColor;

    /**
     * Last text handed to setTrackTitle, recorded even when the title view is missing. It is saved
     * as StatusText and replayed in onCreate, and the Stopped and now-playing handlers compare it
     * with the no_track string before clearing the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Tracks the cache binding made in onStart; cacheConnection sets it on connect and clears it,
     * together with cacheService, on disconnect, so onStop unbinds only a live binding.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service connects and after it disconnects. Every cache action checks
     * it, and the download and delete actions fall back to starting AudioCacheService with an
     * intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Stays -1 until onCreate replaces it with AppSettings.getDefaultSourceId; both share actions
     * use it to fetch the app name for their fallback text.
     */
    int libraryId = -1;
    /**
     * At most one cache reconciliation is kept: a new LOADED broadcast cancels the previous task
     * before replacing it, and onStop cancels and drops it.
     */
    private CacheSyncTask metadataTask;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm, matching the context-menu group ids)
     * kept across the permission dialogs and the system settings screen; -1 means no request is
     * pending. The kind doubles as the storage permission request code.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track waiting for those permissions, -1 when none. Both fields are
     * reset together after every outcome: grant, denial, cancel, or a finished
     * onRequestPermissionsResult.
     */
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for play, pause, previous, next, the title and both time texts. The initial value is
     * kept until applyColorTheme overwrites it; controlColor starts the same and tints the shuffle
     * and repeat indicators when they are off.
     */
    private int accentColor = -536870913;
    private int controlColor = -536870913;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack binds
     * again when it is false.
     */
    private boolean serviceBound = false;

    /**
     * Set before bindService is called, so a second onStart before the connection arrives does not
     * bind twice. onStop unbinds when either flag is set, which covers a bind still waiting to
     * connect.
     */
    private boolean serviceBindRequested = false;
    /**
     * These four flags start true and gate both the context-menu entries and their handlers;
     * showShareAction decides whether the share action stays in the options menu.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blinker tick; when true the next tick shows the elapsed time, otherwise it
     * hides it, so starting from false the first tick hides it.
     */
    private boolean blinkState = false;

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll position, so both need the dialog to have
     * been created once.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState while the
     * dialog shows and reapplied by onPrepareDialog; a new lookup result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These hold the info dialog's title and section texts, filled by fillTrackInfo and saved and
     * restored with the instance state. A null or empty value hides the matching heading, divider
     * and text in the dialog, while the title falls back to track_has_no_title instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is saved as GettingTrackInfo, and preparing dialog 3
     * starts the lookup from it, so it must be set before showDialog(3).
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared as soon as a result is shown.
     */
    InfoTask currentTask;
    /**
     * Uri that hasNewHtml rejects, so a live stream with this uri opens the info dialog without an
     * online query. Declared volatile, so a write on one thread is visible to the next read on
     * another; it is saved as LastBad7Html.
     */
    volatile String lastBad7HtmlUrl;

    /**
     * True when the playlist comes through Audio158712_PlaylistManager (load, expand, save) rather
     * than being built in onCreate from the resource arrays; onRestart and onStop act on the
     * playlist only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next onServiceConnected or refreshList with a service present starts track 0
     * and clears it; onCreate sets it false.
     */
    private boolean needsRefresh;

    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set only while the options menu holds a refresh item, so showRefreshProgress needs it to
     * attach the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu applies it,
     * and it survives recreation as StartProgressWhenActionReady.
     */
    private boolean progressStartPending;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and saved
     * as NeedRefreshAction.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment dialog 2 is requested until its OK or cancel. It makes onCreate pass 0
     * as the load age limit and makes onSaveInstanceState capture the scroll.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. It can be replaced by the service's own instance when both describe
     * the same playlist, so the rows show the service's current index and state.
     */
    private Playlist playlist;

    private CacheStore cacheStore;

    /**
     * View references looked up lazily; onStop drops titleView and seekBar so they are found
     * again, and playTrack drops titleView so the next updateSeekBar sets the title afresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; the swap
     * from the progress dialog to the info dialog is posted through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Receives the player binding. On connect it adopts the service, starts the blink if playback
     * is paused, and reconciles playlists: a non-empty service playlist that is the same playlist
     * replaces the activity's copy, and an empty or missing one receives the activity's. A
     * non-empty service playlist of a different list is left playing while the activity keeps its
     * own.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the code below allows for get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (Audio158712.this.playlist != null && Audio158712.this.audioService != null) {
                Playlist playlist = Audio158712.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio158712.this.playlist.isSamePlaylist(playlist)) {
                        Audio158712.this.playlist = playlist;
                        Audio158712.this.audioService.startPosition = 0;
                        Audio158712.this.audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio158712.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio158712.this.audioService.setPlaylist(Audio158712.this.playlist);
                    Audio158712.this.audioService.startPosition = 0;
                    Audio158712.this.audioService.setResumeEnabled(false);
                }
                // A pending refresh plays the first track once the service is here, then is
                // cleared so a later reconnect does not play it again.
                if (Audio158712.this.needsRefresh) {
                    playTrack(0);
                    Audio158712.this.needsRefresh = false;
                }
            }
            // Indicators are redrawn from the saved modes after the playlist may have changed.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache binding and asks the service to load the activity's own cache file. A
     * LOADED broadcast is handled by AudioCacheServiceReceiver, which starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestCache("Audio158712_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    // toggles the elapsed time view on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once a second. It posts itself again only while the
     * service reports playing, so pausing or stopping ends the loop, and updateSeekBar starts it
     * anew. A position of -1 is still passed to the seek bar but shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio158712.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share label: the title, then artist, album and year in parentheses joined by
     * commas and skipping empty parts, then a space and the uri when the item reports a shareable
     * uri. Example: title Song, artist Ann, no album, year 1999 gives Song (Ann, 1999). Without a
     * title the uri alone is used, and no item or no uri gives an empty string.
     */
    private String buildTrackLabel(AudioItem track) {
        String text;
        if (track != null) {
            text = track.title;
            if (text != null && text.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    String label = text + " (";
                    if (hasArtist) {
                        label = label + artist;
                        if (hasAlbum) {
                            label = label + ", " + album;
                        }
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasAlbum) {
                        label = label + album;
                        if (hasYear) {
                            label = label + ", " + year;
                        }
                    } else if (hasYear) {
                        label = label + year;
                    }
                    text = label + ")";
                }

                if (track.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    text = track.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        // The label is wrapped in the listening_to format. An empty one stays "", so the callers
        // fall back to the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second permission step for setting a sound, after WRITE_SETTINGS. The ringtone kind is
     * stored and used as the request code, so onRequestPermissionsResult can tell which sound to
     * set. When storage permission is already granted the sound is set at once; when a rationale
     * is due the user confirms before the system request.
     */
    private void requestRingtonePermission(final int ringtoneType, int itemIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // The same listener serves both buttons, so the button id decides
                                // between requesting the permission and dropping the pending
                                // request.
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio158712.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Kinds 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types;
            // any other value sets nothing but still clears the pending state.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as an unresolved adapter position, are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
            // Cache entries for a downloadable track, as its cache entry allows.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // No cache entry is assumed when the service is unbound or does not know the uri.
                CacheItem cacheItem = cacheService != null && cacheService.contains(audioItem.uri)
                        ? cacheService.getItem(audioItem.uri) : null;
                // Short-circuiting keeps audioService from being touched when it is null; the row
                // counts as current only when the service plays this playlist, sits at this index
                // and is prepared.
                boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex) && audioService.isPrepared();
                // A download in progress offers only cancel; a finished one offers play or pause,
                // stop and restart when current, and delete; anything else offers
                // download-and-play or download only.
                if (cacheItem != null && cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, trackIndex, 0, R.string.cache_menu_cancel_download);
                } else if (cacheItem != null && cacheItem.downloaded) {
                    if (current && audioService.isPlaying()) {
                        menu.add(16, trackIndex, 0, R.string.cache_menu_pause);
                    } else {
                        menu.add(14, trackIndex, 0, R.string.cache_menu_play);
                    }
                    if (current) {
                        menu.add(17, trackIndex, 0, R.string.cache_menu_stop);
                        menu.add(18, trackIndex, 0, R.string.cache_menu_restart);
                    }
                    menu.add(19, trackIndex, 0, R.string.cache_menu_delete_cached_file);
                } else {
                    menu.add(11, trackIndex, 0, R.string.cache_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.cache_menu_download);
                }
            }
        }
    }

    /**
     * True for a non-null uri that differs from the last one recorded in lastBad7HtmlUrl.
     */
    private boolean hasNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBad7HtmlUrl));
    }

    /**
     * True only when the cache service is bound, the uri is not empty and the cache path for that
     * uri exists on disk.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Fills the dialog fields from a lookup result. ResolvedTrack.empty() is compared by identity
     * and means no metadata, giving the bare item title and no stats. With a song title the title
     * becomes item title, a blank line and the song title, and the stats text has five lines:
     * status, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, ResolvedTrack track) {
        if (track != null && track != ResolvedTrack.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (track.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator
                        + lineSeparator
                        + track.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }

            StringBuilder sb = new StringBuilder();

            // Any non-zero status counts as online.
            sb.append(track.status != 0 ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners,
                    track.currentListeners,
                    track.uniqueListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners,
                    track.peakListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners,
                    track.maxListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate,
                    track.bitrate));

            trackInfoShoutcast = sb.toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = audioItem.description;
    }

    /**
     * Ends the finished lookup, so a saved instance does not restart it, and opens the info at the
     * top.
     */
    void updateTrackInfoText() {
        currentTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then posts the dialog swap. Dialog 3 is removed rather than
     * dismissed, so its next showDialog creates and prepares it again, and dialog 2 opens scrolled
     * to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final ResolvedTrack track) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, track);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. A service playlist
     * that neither matches the activity's playlist nor is the same playlist as newPlaylist is left
     * untouched and the method returns. Otherwise, when it does not match, the index is the
     * service's own if its item is still the service's current item, or else the current item is
     * searched for in newPlaylist, first by equality and then by uri.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 from both searches is rejected here, so newPlaylist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service already has a playlist, even
                // when no index was carried over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's. The service's list
     * is shuffled separately only when it is not the identical object, so one list is never
     * shuffled twice. The mode is stored as PLAYLIST_MODE, which getShuffleMode reads back, and a
     * toast appears only for non-empty text; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.isIdentical(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev637484.app628912.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only tints the current drawable with the accent colour; any other mode resets the
     * shuffle icon and tints it with the control colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: service, then playlist, indicator, REPEAT_MODE in
     * the shared file, then an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev637484.app628912.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon,
     * accent-tinted when on and control-tinted when off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Both buttons share one click listener, so callers switch on whichButton; the cancel listener
     * covers back or a touch outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the service is playing this activity's
     * playlist. The buttons are looked up on first use.
     */
    private void updateControlsVisibility(boolean isPlaying) {
        boolean usePlayPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Leaves the elapsed time visible, so stopping in the middle of a blink does not leave it
     * hidden. Nothing happens before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Puts the bar at 0 and the elapsed text at 0:00; used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev637484.app628912.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev637484.app628912.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedItem = item.getItemId();
        boolean handled;
        if (selectedItem != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, selectedItem);
                        } else {
                            requestWriteSettingsPermission(1, selectedItem);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, selectedItem);
                        } else {
                            requestWriteSettingsPermission(2, selectedItem);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, selectedItem);
                        } else {
                            requestWriteSettingsPermission(3, selectedItem);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem selectedAudio = playlist.getItem(selectedItem);
                            if (selectedAudio != null) {
                                String text = buildTrackLabel(selectedAudio);
                                // An empty label falls back to listening to the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppSettings.getAppName(this, libraryId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3), because preparing that
                            // dialog starts the lookup from pendingTrackItem.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The last argument true matches the AUTOPLAY true extra of the
                                // intent fallback; group 12 passes false. The break leaves the
                                // switch, so the fallback runs only without a bound service.
                                cacheService.download(audioItem.uri, false, true);
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.mivorio.dev637484.app628912.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.mivorio.dev637484.app628912.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the track from its row.
                    playTrack(selectedItem);
                    break;
                case 15:
                    playTrack(selectedItem);
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the service's current track
                    // in this playlist.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedItem)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(selectedItem)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart seeks to 0 when the row is the current track, and in every case
                    // resets the cache's saved progress for the uri when the cache service is
                    // bound. Rows are redrawn only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean cacheChanged;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(selectedItem)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selectedItem), 0);
                            }
                            cacheChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(selectedItem), 0);
                            cacheChanged = true;
                        } else {
                            cacheChanged = false;
                        }
                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedItem);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                                break;
                            }
                            Intent intent = new Intent(
                                    "com.mivorio.dev637484.app628912.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean taskInProgress;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio158712_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn;
        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (libraryId == -1) {
            libraryId = AppSettings.getDefaultSourceId(this);
        }

        if (savedInstanceState != null) {
            boolean wasShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7HtmlUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup counts as in progress when a pending item was saved or the info dialog was
            // showing.
            taskInProgress = pendingTrackItem != null ? true : wasShowing;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            taskInProgress = false;
        }

        needsRefresh = false;
        // When the manager is not already loading, the playlist is requested or built now; when it
        // is, the result arrives through PlaylistManagerReceiver and only the menu flags and
        // spinner are set here.
        if (!Audio158712_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio158712_track_types,
                    R.array.Audio158712_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed instead of the one-day limit while an info dialog or fetch is being
                // restored.
                loadPlaylist(!showingTrackInfo && !taskInProgress ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Non-expandable: the playlist is built from the track files, titles, descriptions
                // and types arrays with the saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio158712/playlist_628912_637484_158712";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this,
                        R.array.Audio158712_track_files,
                        R.array.Audio158712_track_titles,
                        R.array.Audio158712_track_descriptions,
                        R.array.Audio158712_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.activityClassName = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio158712_track_types,
                        R.array.Audio158712_track_files);
                // After recreation these flags come from the saved state instead.
                needRefreshAction = playlistExpandable;
            }
            if (Audio158712_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColorTheme derive the colours from the toolbar theme; onToolbarSwatchReady
        // may apply others.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(
                        getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request creates it again; without a running task the cancel only dismisses
                // it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(
                                    getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View line = trackInfoView.findViewById(
                            R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted rather than run at once, so the saved scroll is applied
                                // after the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the info fetch for pendingTrackItem. Each result goes
            // through the track-info helpers, which swap the progress dialog for dialog 2.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are queried online only when hasNewHtml accepts the uri, meaning it
                // is non-null and differs from lastBad7HtmlUrl. Otherwise dialog 2 opens with
                // empty metadata.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        OnlineTrackInfoTask task = new OnlineTrackInfoTask(new ResolveCallback(this, item));
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ResolvedTrack.empty());
                    }
                } else {
                    // Non-stream items are read from assets or resolved by uri; both lookups
                    // report through TrackInfoDisplay.
                    pendingTrackItem = item;
                    TrackInfoDisplay delegate = new TrackInfoDisplay(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(delegate);
                        currentTask = task;
                        try {
                            String filename = item.uri;
                            String folderName = playlist != null ? playlist.assetFolder : null;
                            // Asset path is the playlist's asset folder joined to the file name,
                            // or the bare name without a folder. Example: folder audio and file
                            // a.mp3 give audio/a.mp3.
                            String path = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(delegate);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With nothing to fetch, the progress dialog is removed on a later loop pass
                // rather than during its own preparation, and the failure is reported.
                handler.post(new TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.audio_list_options_menu,
                menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            handled = true;
            String text = "";
            // This branch uses the service's track even when the service plays a different
            // playlist.
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildTrackLabel(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        AppSettings.getAppName(this, libraryId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        } else if (id == R.id.stop) {
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.refresh) {
            handled = true;
            savePlaybackState();
            startPlaylistExpand();
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (id == R.id.goto_current_track) {
            handled = true;
            // The go-to-current entry only shows a no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu submenu;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                modeItem = submenu.findItem(
                        currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem modeItem;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int id;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                modeItem = submenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions,
                        grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio158712_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7HtmlUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev637484.app628912.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev637484.app628912.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev637484.app628912.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev637484.app628912.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev637484.app628912.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev637484.app628912.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev637484.app628912.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                registerReceiver(serviceReceiver, filter,
                        "com.mivorio.dev637484.app628912.permission.BROADCAST", null);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev637484.app628912.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev637484.app628912.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio158712_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // The service is unbound once a bind was requested, connected or not. Cached view
        // references are then dropped so they are looked up again after a restart.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // onServiceConnected starts the blinking again after the next start if playback is paused.
        stopBlinking();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shows the playlist: the adapter is created once, with this activity passed three times, and
     * afterwards only handed new playlists. The list scrolls to the listIndex saved by
     * savePlaybackState, default 0. A pending refresh starts track 0 when the service is stopped,
     * or paused on a different playlist, and is cleared either way once service and playlist
     * exist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio158712));
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (needsRefresh && playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reads REPEAT_MODE from the shared mode file, OFF when the key is absent. Stored names come
     * from setRepeatMode's mode.name(), so valueOf maps them back. The playlist, service and OFF
     * fallbacks apply only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev637484.app628912.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE the same way, SEQUENTIAL when absent; stored names come from
     * setShuffleMode, and the fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev637484.app628912.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Uses getPreferences, which is private to this activity and separate from the mode file. The
     * first fully visible row is saved, with NO_POSITION (none fully visible) stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playback state and current index are stored only when there is a
                    // playlist.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and holds the same playlist as the activity; several controls
     * use it to choose between commanding the service and only moving the local index.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API level M system settings need no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First permission step for setting a sound. The kind and track are stored, and on
     * confirmation the system write-settings screen for this package opens with request code 50;
     * onActivityResult then continues to the storage step. Negative or cancel clears the stored
     * request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int itemIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev637484.app628912"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 &&
                        pendingItemIndex != -1) {
                    requestRingtonePermission(
                            pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reuses one Toast, so quick toggles replace the text instead of queueing a toast per tap.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Syncs the seek bar with the service. The bar is enabled only when the service plays this
     * playlist; once prepared it gets the duration as maximum, the position and total time as
     * text, the title if the title view is not cached yet, and the polling loop when playing. A -1
     * position or duration shows 0:00.
     */
    void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int max = audioService.getDuration();
                    if (max != -1) {
                        setTotalTimeText(TimeFormat.format(max));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist, which may have changed since the listener was set; the elapsed
                        // text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControlsVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Records the text in statusText even when the title view cannot be found, so it is still
     * saved and restored.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Starts a track by index. The activity's playlist moves to the index, and the item comes from
     * the adapter; without an adapter item or a service only the index changes. The service
     * receives the playlist and a play intent with the index. When the service is not bound the
     * same intent is used to bind it, otherwise the seek bar is synced at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item =
                adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev637484.app628912.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist JSON no older than maxAgeMillis; onCreate passes
     * 0 while restoring a dialog or lookup. The answer arrives as PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.action.LOAD",
                null, this, Audio158712_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME",
                "Audio158712_playlist.json");
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the track arrays and save it afterwards. A
     * base playlist carrying the key, source, saved modes and this class name is stored through
     * setCurrentPlaylist before the service is started, and the spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio158712_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio158712/playlist_628912_637484_158712";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio158712_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio158712_track_files);
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio158712_track_titles);
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio158712_track_descriptions);
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio158712_track_types);
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME",
                "Audio158712_playlist.json");
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist, then asks it to save
     * the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.action.SAVE",
                null, this, Audio158712_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME",
                "Audio158712_playlist.json");
        Audio158712_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the spinner in the refresh item, or remembers the request until onCreateOptionsMenu
     * has the item.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Clears the spinner and any pending spinner request; onStop calls it too.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem,
                    (View) null);
        }
        progressStartPending = false;
    }

    /**
     * Checks run in this order: external storage must be mounted, the index must be valid, the
     * item must not be a live stream, and type 1 needs hasTelephony. Each failure shows its own
     * toast. Only a passing item is handed to SetRingtoneService, along with the playlist folder.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev637484.app628912.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.mivorio.dev637484.app628912.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                        intent.putExtra(
                                "com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Name used in the failure toasts; only the three RingtoneManager types are accepted, and
     * anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Picks colours and tints the controls. -1 derives the accent from the toolbar theme's primary
     * text colour, keeping the previous accent when no theme resolves; any other value is used as
     * is. The control colour comes from the theme's secondary text colour given the accent, or
     * equals the accent without a theme. Play, pause, previous, next, title and times take the
     * accent; shuffle and repeat take the control colour.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = textColor;
        }
        controlColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int bodyTextColor) {
        if (mainColor != -1) {
            themeColor = mainColor;
            LinearLayout controlArea =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlArea != null) {
                controlArea.setBackgroundColor(themeColor);
            }
        }
        applyColorTheme(bodyTextColor);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev637484.app628912.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded playlists replace the
     * activity's, take the saved shuffle and repeat modes, are synced with the service and shown.
     * Playback is handed over only when a service exists and its playlist is missing or the same
     * as the previous one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean shouldStartPlayback = true;
            String action = intent.getAction();
            if ("com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compared with the activity's playlist before the loaded one replaces it.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldStartPlayback = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio158712_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // A loaded playlist is saved back at once; an expanded one is not, since the
                    // expand request sets SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (shouldStartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // The seek bar and the paused blink are refreshed only after a load.
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    shouldStartPlayback = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio158712_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (shouldStartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev637484.app628912.Audio158712.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Among error statuses only ERROR_EXPANDING changes the screen, by hiding the
                // spinner.
                String status = intent.getStringExtra(
                        "com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache is reconciled with the playlist; a download asked for with autoplay
            // plays its track once the file is there.
            if ("com.mivorio.dev637484.app628912.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // Any earlier reconciliation is cancelled so only one task updates the cache.
                if (metadataTask != null) {
                    metadataTask.cancel(true);
                }
                metadataTask = new CacheSyncTask();
                metadataTask.activity = Audio158712.this;
                metadataTask.execute();
            } else if (intent.getBooleanExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", false)
                    && playlist != null) {
                int index = playlist.indexOfUri(
                        intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FROM_URI"));
                if (index != -1) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Reacts to the player's broadcasts only while the service plays this activity's playlist; all
     * others are ignored, and track changes are received but not acted on.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev637484.app628912.broadcast.STATE_CHANGED".equals(action)
                        && AudioService.PlaybackState.isName(intent.getStringExtra(
                                "com.mivorio.dev637484.app628912.extra.STATE"))) {
                    String stateName = intent.getStringExtra(
                            "com.mivorio.dev637484.app628912.extra.STATE");
                    // A missing or unknown STATE extra was passed over above, so valueOf finds a
                    // constant.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing: the title follows the service, pause shows, blinking stops
                        // and progress returns to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlsVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped: progress resets, play shows, and the title clears unless it
                        // already reads no_track.
                        case Stopped:
                            resetProgress();
                            updateControlsVisibility(false);
                            stopBlinking();
                            if (statusText != null &&
                                    !statusText.equals(
                                            getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing: updateSeekBar sets the maximum and restarts the one-second
                        // loop.
                        case Playing:
                            updateSeekBar();
                            updateControlsVisibility(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updateControlsVisibility(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every valid state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev637484.app628912.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra(
                                "com.mivorio.dev637484.app628912.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                } else if ("com.mivorio.dev637484.app628912.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra(
                            "com.mivorio.dev637484.app628912.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track; a non-empty one is replaced by an empty
                    // title while the service is stopped and the title is not already no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null &&
                                audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if (!"com.mivorio.dev637484.app628912.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev637484.app628912.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; without a message the title stays.
                    String error = intent.getStringExtra(
                            "com.mivorio.dev637484.app628912.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache entries with the playlist on a background thread. The activity field
     * must be set before execute. It returns whether any entry changed, and onPostExecute redraws
     * the rows only then and only if not cancelled. Both loops check isCancelled on each track, so
     * a cancel stops them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio158712 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Settings for keeping downloaded files and for resuming queued downloads.
                boolean keepFiles = CachePreferences.isKeepDownloadsEnabled();
                boolean autoQueue = CachePreferences.isResumeDownloadsEnabled();

                // With a service bound, the current item is compared only when the service plays
                // this playlist. Otherwise AudioItem.empty() is used, so no row counts as playing.
                if (activity.audioService != null) {
                    boolean matches = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem playingItem = matches
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int trackIndex = 0;
                         trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameAs(playingItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem trackStatus = activity.cacheService.getItem(uri);
                                // The downloaded flag is cleared unless files are kept and the
                                // file still exists. Example: keep on with the file present keeps
                                // the flag; keep off clears it even with the file on disk.
                                if (trackStatus.downloaded && !(keepFiles && activity.isCachedFilePresent(uri))) {
                                    activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState oldCacheState = trackStatus.state;
                                // With resume on, a queued downloadable non-stream track is
                                // downloaded again without autoplay; otherwise a row marked
                                // playing or streaming that is not the service's current track is
                                // set to STOPPED.
                                if (autoQueue &&
                                        oldCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri,
                                                false,
                                                false);
                                    }
                                } else if ((oldCacheState == CacheItem.CacheState.PLAYING ||
                                        oldCacheState == CacheItem.CacheState.STREAMING)
                                        && (!matches || !isPlaying)) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the service
                            // whether or not the cache already knew its uri; neither playing nor
                            // paused leaves it unchanged.
                            if (matches && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled.
                    int trackCount = activity.playlist.size();
                    changed = false;
                    for (int trackIndex = 0;
                         trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(keepFiles && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setFlag(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is unboxed here; with no changes the list is left alone.
            Boolean changed = (Boolean) result;
            if (!isCancelled() &&
                    changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
