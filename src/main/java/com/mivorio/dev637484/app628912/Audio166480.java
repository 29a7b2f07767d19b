package com.mivorio.dev637484.app628912;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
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
 * Activity that shows the tracks of a playlist and controls their playback through the audio service.
 */
public class Audio166480 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    // Decides whether the parent activity can be reached
    private static MivorioActivity.ReachabilityChecker parentHelper = new MivorioActivity.ReachabilityChecker();

    /**
     * Last swatch color passed to onToolbarSwatchReady; it is only stored when the swatch is not
     * -1 and is then used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * The text most recently passed to setTrackTitle, kept even when no title view exists. It is
     * saved in the instance state, shown again in onCreate, and compared with the no-track string
     * when playback stops so an old title can be blanked.
     */
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy, not on disconnect
     * or in onStop, so it can still point at the service while the screen is stopped; code using
     * it checks it for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is filled and registered in onStart only while it is null, and
     * unregistered and nulled in onStop, so a non-null field means the receiver is currently
     * registered.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * True from cacheConnection's connect callback until onStop unbinds or the service
     * disconnects; onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Null until the cache service connects and again after it disconnects; the context menu and
     * its actions fall back to sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one CacheUpdateTask is kept here: a new LOADED broadcast cancels the previous task
     * before starting another, and onStop cancels it.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view, written to the bundle while
     * the dialog shows and applied after layout in onPrepareDialog; showTrackInfo and
     * prepareTrackInfoDialog reset it to 0 for each new result.
     */
    int trackInfoScrollY;
    // Contents of the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line status text for live streams built by showTrackInfo (online state, listener
     * counts, bitrate); set to "" when there is no resolved track, which makes onPrepareDialog
     * hide that section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Item whose track info is being fetched
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup started for dialog 3; it is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and set to null once a result is shown.
     */
    InfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status lookup gave no usable data; isDifferentFromLastHtml
     * compares against it so a repeated request for that uri skips the network lookup. It is
     * restored from the bundle, and volatile makes a write from another thread visible here.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist is kept in a file by the playlist manager instead of being built fresh
     * from resources; it decides between loading and building in onCreate, reloading in onRestart,
     * and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both a playlist and the service are present;
     * onServiceConnected and refreshList each check it and clear it after use, and onCreate clears
     * it on every creation.
     */
    private boolean refreshPending;

    private boolean configRetained;

    // For showing the playlist
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible position is saved as listIndex in saveListState and scrolled back to
     * by refreshList.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu, or null before the menu is built or when the menu
     * has no refresh action; showRefreshProgress then only records the request in
     * refreshAnimating.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was requested while refreshMenuItem was null; onCreateOptionsMenu starts
     * the spinner once the item exists. Saved across recreation as StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh action; it is set true only for expandable
     * playlists, and restored from the bundle after recreation.
     */
    private boolean needRefreshAction;

    // True while the track info dialog is shown; reset when it is dismissed or cancelled.
    boolean showingTrackInfo;

    /**
     * Source id passed to AppSettings.getAppName for the share fallback text; -1 until onCreate
     * reads the default.
     */
    int themeIndex = -1;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm) and pendingIndex (list position) carry a
     * ringtone request across the permission dialogs and the system settings screen; -1 in both
     * means nothing is pending, and each outcome resets them.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * The tracks the adapter shows. onServiceConnected replaces it with the service's instance
     * when both are the same playlist, and the manager broadcasts replace it with the loaded or
     * expanded playlist.
     */
    private Playlist playlist;
    private CacheStore cacheStore;
    /**
     * The seek bar, time texts and title views are looked up lazily and cached; onStop sets
     * seekBar and titleView to null so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Play and pause share one place in the controls; updatePlayPauseButtons makes one VISIBLE and
     * the other GONE.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created and reused by showToast, so a new message replaces the text of the one
     * on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both start as a mostly opaque white and are replaced by applyToolbarColors; indicators use
     * activeColor when their mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * bindRequested keeps onStart and playTrack from binding a second time before the connection
     * callback arrives; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and the share action; all start true, and
     * onContextItemSelected checks them again when an entry is picked.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blinker tick after the visibility is set from its previous value, so the
     * time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the UI thread, so runnables posted to it
     * run there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls and
     * reconciles playlists; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceReference.get() may yield null, so audioService can be null after this; the
            // code below checks for that.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Brings the seek bar, times and buttons up to date at once instead of waiting for the
            // service's next broadcast.
            updateSeekBar();

            // A paused service sends no position updates, so the elapsed time starts blinking to
            // show the pause.
            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (statusBlinker != null) {
                    statusBlinker.start();
                }
            }

            // Reconciles the two playlists: a service with no playlist or an empty one gets ours;
            // the same playlist makes this screen and its adapter use the service's instance so
            // both share index and state; a different playlist leaves the service as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet; give it ours
                    audioService.setPlaylist(playlist);
                    // Position 0 with resume disabled makes the next play start at the beginning
                    // of the track rather than a remembered position.
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's copy of this playlist here and in the adapter
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A playlist built before the service connected may be waiting to autoplay track
                // 0; this runs it now that playTrack can reach the service.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators show the modes saved in preferences, not the modes the service
            // reports.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService is left as it is; only the flag changes, so onStop skips nothing and
            // later calls still reach the old reference until onDestroy clears it.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. It stores the service, marks it bound and asks it for this
     * screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache is requested by this screen's own file name, so screens built on this
            // class keep separate caches through cacheFileName().
            cacheService.requestCache(cacheFileName());
        }

        // The cache service reference only stays valid while the service is connected.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };
    // Blinks the elapsed time while playback is paused
    private BlinkTimer statusBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the time view has been looked up; afterwards each tick toggles
            // the elapsed time between visible and invisible.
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
     * Polls the service once a second while it is playing and stops rescheduling itself once
     * playback stops; updateSeekBar starts it again.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the text then reads 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormat.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules only while playing, so a paused or stopped service ends the loop
                    // until updateSeekBar is called again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for the given item.
     *
     * @param audioItem
     * @return
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)"; only
        // artist "B" gives "Song (B)"; no album, artist or year gives just "Song". A null title
        // goes to the uri branch below, so the result is never null.
        String nowPlaying = "";
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlaying = nowPlaying + " (";
                    if (haveAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (haveArtist) {
                            nowPlaying = nowPlaying + ", " + artist;
                        }
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (haveArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (haveYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                }

                // A shareable uri is appended after a space, giving for example "Song (A, 1999)"
                // followed by the uri.
                if (audioItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + audioItem.uri;
                }
            } else {
                // Without a title the uri alone is used; with neither, the text stays empty.
                String uriString = audioItem.uri;
                if (uriString != null && uriString.length() > 0) {
                    nowPlaying = audioItem.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        // An item with no title and no address gives "", so the callers fall back to the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Verify and request permission as necessary and perform the action once granted.
     *
     * @param requestCode
     * @param listPosition
     */
    private void requestRingtonePermission(final int requestCode, final int listPosition) {
        // Stored before anything else because the rationale dialog's listeners and
        // onRequestPermissionsResult run after this method returns and need the request.
        pendingType = requestCode;
        pendingIndex = listPosition;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without WRITE_EXTERNAL_STORAGE the request goes to the system, first through an
        // explanation dialog when the platform says one should be shown.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is pendingType (1, 2 or 3), which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(Audio166480.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // Declining in the explanation dialog drops the pending
                                        // request.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });

            } else {
                // The request code equals the ringtone kind, for example 3 for the alarm sound.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted; go ahead with the requested action
            switch (requestCode) {
                // Codes 1, 2 and 3 map to ringtone, notification and alarm sound; any other code
                // does nothing.
                case 1:
                    setAsRingtone(listPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(listPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(listPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default: {
                    break;
                }
            }
            // Cleared here for the direct path; the permission-result path clears them in
            // onRequestPermissionsResult.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Start loading the playlist.
     *
     * @param expiryInMillis
     */
    private void startPlaylistLoad(long expiryInMillis) {
        // The manager's LOAD action gets the file name and a maximum age in milliseconds, for
        // example DAY_IN_MILLIS from onRestart; its answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
        Intent intent = new Intent(playlistManagerPrefix() + "action.LOAD",
                null, this, playlistManagerClass());
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", playlistFileName());
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryInMillis);
        startService(intent);
    }

    /**
     * Show the track info dialog with the resolved track info.
     *
     * @param audioItem
     * @param resolvedTrack
     */
    void showTrackInfo(final AudioItem audioItem, final ResolvedTrack resolvedTrack) {
        // Clearing the task and pending item marks the lookup as finished, so cancelling dialog 3
        // later finds no task and a saved state no longer records a lookup in progress.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Posted to the UI handler so the dialog work runs on the UI thread even when this is
            // called from a lookup callback.
            handler.post(new Runnable() {
                public void run() {
                    // Closes and forgets the progress dialog before the info dialog opens, so the
                    // next showDialog(3) builds a fresh one.
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // With no resolved data, null or the empty instance, only the item's title is
                    // shown and the stream section stays empty.
                    if (resolvedTrack == null || resolvedTrack == ResolvedTrack.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title goes under the item title after a blank line, for
                        // example "Station", two line separators, then "Song".
                        if (resolvedTrack.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator
                                    + resolvedTrack.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Builds five lines: online or offline by a non-zero status, current and
                        // unique listeners, peak listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast = (resolvedTrack.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        resolvedTrack.currentListeners, resolvedTrack.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, resolvedTrack.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, resolvedTrack.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, resolvedTrack.bitrate);
                    }
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // sections for every result shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog fills the view only while this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Reflect the current shuffle mode with the shuffle indicator icon.
     *
     * @param shuffleMode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // Shuffle on keeps the current drawable and tints it active; sequential and any other mode
        // reset the shuffle drawable and tint it inactive.
        ImageButton iButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    iButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Set the playlist's shuffle mode and display a toast if a message is provided.
     *
     * @param shuffleMode
     * @param infoMessage
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String infoMessage) {
        // The mode goes to both the local and the service playlist, since they can be separate
        // objects.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist is compared after the local shuffle, so the test is made against
        // the new local order.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder = playlist != null ? servicePlaylist.isIdentical(playlist) : false;
                // Shuffle the service's playlist unless it already has our order
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Stored under PLAYLIST_MODE in the shared file that getShuffleMode reads, so the choice
        // outlives the activity; commit writes before returning.
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and show no toast; the indicator button passes a message.
        if (infoMessage != null && infoMessage.length() > 0) {
            showToast(infoMessage);
        }
    }

    /**
     * Reflect the current repeat mode with the repeat indicator icon.
     *
     * @param repeatMode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in
        // the active color, ALL_TRACKS the plain icon in the active color; anything else is
        // treated like OFF.
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Set the playlist's repeat mode and display a toast if a message is provided.
     *
     * @param repeatMode
     * @param infoMessage
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String infoMessage) {
        // Service and local playlist are both updated, since they can be separate objects.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Saved under REPEAT_MODE for getRepeatMode, which the indicator button and menu read
        // back.
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (infoMessage != null && infoMessage.length() > 0) {
            showToast(infoMessage);
        }
    }

    /**
     * Show the permission request dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener onCancel) {
        // One listener serves both buttons and tells them apart by its which argument; dismissing
        // by back or an outside touch goes to onCancel instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Swaps the play and pause buttons depending on whether playback is currently active.
     *
     * @param isPlaying
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button if this playlist is the one playing
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        // Looked up on first use and then kept in the field.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Detect whether <code>uri</code> differs from the last stream whose status page gave no usable
     * metadata.
     *
     * @param uri
     * @return Returns true if the uri is different from the last bad one and false if not.
     */
    private boolean isDifferentFromLastHtml(String uri) {
        // A null uri counts as not different, so no online lookup starts for it; for example, the
        // uri stored in lastBadHtml returns false and the caller shows empty info.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Displays a short informational message.
     *
     * @param message
     */
    private void showToast(String message) {
        // Empty or null messages show nothing; the toast is built once with empty text and then
        // its text replaced.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the user to allow modifying system settings, which is needed to set ringtones.
     *
     * @param type
     * @param listPosition
     */
    private void requestSettingsPermission(final int type, final int listPosition) {
        // Stores the request, then offers the system screen for this package's write-settings
        // permission; onActivityResult with code 50 continues to the storage permission step.
        pendingType = type;
        pendingIndex = listPosition;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the settings page for this app alone.
                                intent.setData(Uri.parse("package:com.mivorio.dev637484.app628912"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Carry the service's current track and state over to <code>playlist</code> and give it
     * to the service.
     *
     * @param playlist
     */
    private void applyPlaylist(Playlist playlist) {
        // Needs both the service and a playlist; otherwise nothing is changed.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service playlist already matches this.playlist, no index needs carrying
                // over and only the state and hand-over below run.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        // The service plays another playlist
                        return;
                    }
                    // The service's saved index is trusted only when the item there is the one the
                    // service reports as current; otherwise the current item is searched for.
                    int savedIndex = servicePlaylist.getCurrentIndex();
                    if (savedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(savedIndex),
                            audioService.getCurrentItem())) {
                        // Look up the item the service is playing
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Falls back from item equality to matching by uri, so a reloaded item
                            // with a different object but the same uri still counts.
                            if ((savedIndex = playlist.indexOf(audioItem)) == -1) {
                                savedIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (playlist.isValidIndex(savedIndex)) {
                        playlist.setCurrentIndex(savedIndex);
                    }
                }
                // The service's playback state is copied even when the playlists already matched.
                playlist.playbackState = audioService.getState();
            }
            // Reached unless the service plays another playlist; a service with no playlist also
            // ends up with this one.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Set colors for the music controls.
     *
     * @param notificationColor
     */
    private void applyToolbarColors(int notificationColor) {
        // Title, active buttons, play and pause buttons
        if (notificationColor == -1) {
            // -1 means no swatch color; the primary text color of the toolbar theme is used, and
            // activeColor keeps its previous value if the theme attribute does not resolve.
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
            }

        } else {
            activeColor = notificationColor;
        }
        // Inactive starts equal to active and becomes the theme's secondary text color, derived
        // from the active one, when the toolbar theme resolves.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle, repeat, total time
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Ask the ringtone service to set the item at the given position as ringtone, notification or alarm sound.
     *
     * @param listPosition
     * @param type
     */
    private void setAsRingtone(int listPosition, int type) {
        // Checks in order: mounted external storage, a playlist, a valid position, not a live
        // stream, and for ringtones a phone radio; each failure shows a long toast naming the
        // problem.
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(listPosition)) {
                    audioItem = playlist.getItem(listPosition);
                }
                if (audioItem != null) {
                    // Live streams are refused for every type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's asset folder and the type go to
                        // SetRingtoneService, whose RINGTONE_SET and ERROR broadcasts
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev637484.app628912.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.mivorio.dev637484.app628912.SetRingtoneService.AUDIO_FOLDER",
                                playlist.assetFolder);
                        intent.putExtra(
                                "com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the text showing the total playback time.
     *
     * @param timeDisplay
     */
    private void setTotalTimeText(String timeDisplay) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeDisplay);
        }
    }

    /**
     * Starts playback of the track corresponding to the specified list position.
     *
     * @param listIndex
     */
    private void playTrack(int listIndex) {
        // The playlist's current index moves even when no item is found or no service exists, so
        // the next press of play starts from here.
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter; without an adapter or an item at that position
        // nothing plays.
        AudioItem audioItem = adapter != null ? adapter.getItem(listIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                // The service gets this playlist, with position 0 and resume off, before the play
                // intent, so the index in the intent refers to it.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev637484.app628912.extra.TRACK_INDEX", listIndex);
                startService(intent);
                // Look up the title view again in updateSeekBar()
                titleView = null;
                // With no binding yet, bind now and let onServiceConnected refresh the controls;
                // when bound, refresh them at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Set the text showing the elapsed time.
     *
     * @param timeDisplay
     */
    private void setCurrentTimeText(String timeDisplay) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeDisplay);
        }
    }

    /**
     * Get the display name of the specified ringtone type.
     *
     * @param type
     * @return
     */
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        String typeName;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Ask the playlist manager to expand the playlist from the app resources and save it.
     */
    private void expandPlaylist() {
        // Puts a playlist carrying key, source, modes and activity class into the manager's slot,
        // then asks the manager to fill it from the four resource arrays and save it to
        // playlistFileName().
        Intent intent = new Intent(playlistManagerPrefix() + "action.EXPAND",
                null, getApplicationContext(), playlistManagerClass());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = playlistId();
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        // The manager reads the playlist from this static slot; PlaylistManagerReceiver takes the
        // filled one back with getManagerPlaylist.
        setManagerPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILES_RES_ID",
                trackFilesRes());
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TITLES_RES_ID",
                trackTitlesRes());
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                trackDescriptionsRes());
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                trackTypesRes());

        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", playlistFileName());
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until hideRefreshProgress runs on PLAYLIST_EXPANDED, on an ERROR with
        // ERROR_EXPANDING, or in onStop.
        showRefreshProgress();
    }

    private void setTrackTitle(String titleText) {
        // The text is stored even without a view so it can be saved and shown again after
        // recreation.
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Create or update the adapter for a new dataset.
     */
    private void refreshList() {
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls hand the existing adapter the current playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        rowLayoutRes());
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Go to saved scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Autoplay only when the service is stopped, or paused on another playlist; a service
            // playing anything, or paused on this playlist, is left alone.
            if (refreshPending && playlist != null && audioService != null) {
                // Start the first track unless the service is busy with this playlist
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Get the last repeat mode set by the user.
     *
     * @return
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Reads the saved name with OFF as default, for example a saved "ONE_TRACK" gives
        // ONE_TRACK.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.mivorio.dev637484.app628912.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            // valueOf throws on a name that is not a constant instead of returning null, so the
            // fallbacks below run only when no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Get the last shuffle mode set by the user.
     *
     * @return
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as default and the same
        // fallbacks.
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity",
                MODE_PRIVATE);
        if (settings != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Remember the position of the first fully visible item as well as the playlist's state
     * and current track.
     */
    private void saveListState() {
        // Needs the layout manager; before onCreate sets it nothing is saved.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row, -1 becomes 0 so refreshList scrolls to the top.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            // getPreferences is private to this activity class and separate from the shared file
            // holding the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // Also records the playlist's playback state name and current index next
                        // to the scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks whether the service is playing this particular playlist.
     *
     * @return
     */
    private boolean isPlayingThisPlaylist() {
        // False when the service or the playlist is null; otherwise isSamePlaylist decides,
        // whatever the service's playback state.
        boolean playingThis = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingThis = playlist.isSamePlaylist(servicePlaylist);
        }
        return playingThis;
    }

    /**
     * Determine whether the app has permission to modify alarms and ringtone.
     *
     * @return true if it can be done.
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 (M) the permission is granted at install time, so only newer versions
        // need the settings screen.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * Determine if the device has a phone radio.
     *
     * @return
     */
    private boolean hasCellularPhone() {
        // A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE marks a device with
        // no voice radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the indeterminate progress bar in the refresh action item.
     */
    private void showRefreshProgress() {
        // With the item present the action view becomes a spinner; without it the request is
        // remembered in refreshAnimating for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Hides the progress bar in the refresh action item.
     */
    void hideRefreshProgress() {
        // Removing the action view brings back the normal icon; the flag is cleared so a recreated
        // menu does not restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    // Sets up the seek bar and time displays from the service's current state
    void updateSeekBar() {
        // Looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this playlist; otherwise it is
            // disabled and its listener left as it was.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service reports prepared; before
                // that the bar sits at 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only when the view field was reset, as
                    // playTrack and onStop do.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormat.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second updater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek; setProgress calls from this class report fromUser
                        // as false and are ignored here.
                        if (fromUser) {
                            if (audioService != null) {
                                // Only seek if we're still playing this playlist
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // The time text follows the thumb even when the seek was skipped
                                // because another playlist is playing.
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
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
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        // Hands the current playlist to the manager's static slot and asks it to write
        // playlistFileName(); the PLAYLIST_SAVED broadcast that may follow changes nothing here.
        Intent intent = new Intent(playlistManagerPrefix() + "action.SAVE",
                null, this, playlistManagerClass());
        intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", playlistFileName());
        setManagerPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handle a click on a list item.
     *
     * @param position
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Construct the context menu.
     *
     * @param menu
     * @param position
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids name the action and item ids carry the list position: 6 track info, 1 to 3
        // ringtone types, 4 share, 11 to 19 cache actions; onContextItemSelected decodes both.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, matching the check in
                // setAsRingtone.
                if (showRingtoneMenu && hasCellularPhone()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationMenu) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
                // The offline cache entries, as the item's cache state allows
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Without a connected cache service or an entry for the uri, CacheItem.empty()
                    // is used for the checks below.
                    CacheItem cacheItem = cacheService != null && cacheService.contains(audioItem.uri)
                            ? cacheService.getItem(audioItem.uri) : CacheItem.empty();
                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, position, Menu.NONE, R.string.cache_menu_cancel_download);
                    } else if (cacheItem.downloaded) {
                        // Current means this playlist is playing, the position is its current
                        // index and the service is prepared; for example the current track while
                        // playing gets Pause, Stop and Restart, while another cached track gets
                        // Play and Delete.
                        boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && audioService.isPrepared();
                        if (current && audioService.isPlaying()) {
                            menu.add(16, position, Menu.NONE, R.string.cache_menu_pause);
                        } else {
                            menu.add(14, position, Menu.NONE, R.string.cache_menu_play);
                        }
                        if (current) {
                            menu.add(17, position, Menu.NONE, R.string.cache_menu_stop);
                            menu.add(18, position, Menu.NONE, R.string.cache_menu_restart);
                        }
                        menu.add(19, position, Menu.NONE, R.string.cache_menu_delete_cached_file);
                    } else {
                        menu.add(11, position, Menu.NONE, R.string.cache_menu_download_and_play);
                        menu.add(12, position, Menu.NONE, R.string.cache_menu_download);
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Results from permission requests are sent here.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are ringtone requests; a grant runs setAsRingtone with pendingIndex, for
        // example code 2 gives TYPE_NOTIFICATION, while a denial or an empty result array, which a
        // cancelled request gives, does nothing.
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex,
                            requestCode == 1 ? RingtoneManager.TYPE_RINGTONE :
                                    requestCode == 2 ? RingtoneManager.TYPE_NOTIFICATION :
                                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared whatever the outcome, including for codes handled by the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                // Returned from the write settings screen
                if (canWriteSettings()) {
                    // The request was kept through the settings screen, so it continues to the
                    // storage permission step; without write-settings permission it is dropped.
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestRingtonePermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Gives the service this playlist, then sends play for the playlist's current index,
            // or 0 without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev637484.app628912.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev637484.app628912.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only while it plays this playlist; otherwise
                // only the local selection moves and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move the selection and let the adapter show it
                    if (playlist != null) {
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
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Move the selection and let the adapter show it
                    if (playlist != null) {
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
                }
            } else if (viewId == R.id.indicator_shuffle) {    // Shuffle button pressed
                // Toggles by the saved mode, not by the playlist's field.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {    // Repeat button pressed
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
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
        // The item id holds the list position
        int position = item.getItemId();
        AudioItem audioItem = null;
        // -1 is not a list position, so the superclass handles the item.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone
                    if (showRingtoneMenu) {
                        // Without write-settings permission the settings screen comes first; with
                        // it the storage permission step runs directly. Both go through
                        // pendingType and pendingIndex.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    // Set as notification sound
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    // Set as alarm sound
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (showShareMenu) {
                        // The share text comes from buildNowPlayingText and is sent as plain text
                        // to the system chooser.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppSettings.getAppName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Stored before showDialog(3) because onPrepareDialog for dialog 3
                            // reads it to start the lookup.
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A bound cache service is called directly with the last argument
                            // true; otherwise a DOWNLOAD intent carries FROM_URI and AUTOPLAY, and
                            // AudioCacheServiceReceiver plays the track when a later broadcast
                            // carries AUTOPLAY true with that uri.
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev637484.app628912.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev637484.app628912.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev637484.app628912.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    // Download
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Same as download and play, with false as the last argument and
                                // as the AUTOPLAY extra, so the track is not started afterwards.
                                cacheService.download(
                                        audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev637484.app628912.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev637484.app628912.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.mivorio.dev637484.app628912.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Needs a connected cache service; without one nothing happens.
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Playing a cached track works like a click in the list.
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16:
                    // Pause, if this is the current track of the playing playlist
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Pause and stop act only on the current track of the playlist the service
                        // is playing, the same case in which the menu offered them.
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    // Stop, if this is the current track of the playing playlist
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18:
                    // Go back to the start of the track
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        // The playing current track is sought to 0 and its cached progress reset;
                        // for another track only the cached progress is reset, which needs the
                        // cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        // Rows are redrawn only when something was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // Deletes through a bound service directly, otherwise with a
                                // DELETE intent carrying the uri.
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev637484.app628912.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivorio.dev637484.app628912.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass; handled groups return true.
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Title comes from titleRes(), so screens built on this class supply their own.
        setToolbarTitle(titleRes());

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view's own id in place.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The control buttons are wired to onClick once the controls have been inflated.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setHasFixedSize lets the list skip relayout of its own size when the adapter's contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The theme index is read once per instance.
        if (themeIndex == -1) {
            themeIndex = AppSettings.getDefaultSourceId(this);
        }

        boolean pickUpTrackInfo = false;
        // Restores the track info state so a lookup in progress or an open dialog survives
        // recreation, along with the title and refresh flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info was being fetched or shown
            pickUpTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
            // Restore the contents of the track info dialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the previous title before any broadcast arrives.
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Autoplay is off on every creation.
        refreshPending = false;

        // When the manager is not busy, the playlist is loaded from the saved file for expandable
        // lists, or built from resources at once otherwise.
        if (!isManagerLoading()) {
            playlistExpandable = Playlist.isExpandable(this, trackTypesRes(),
                    trackFilesRes());

            if (playlistExpandable) {
                // Expandable lists get the refresh action.
                needRefreshAction = true;
                // Load the saved playlist, reloading it if older than a day unless track info is pending
                startPlaylistLoad(!showingTrackInfo && !pickUpTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist from the app resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = playlistId();

                // addTracks returns the expander to continue with, which replaces the local
                // reference.
                expander = expander.addTracks(this, trackFilesRes(),
                        trackTitlesRes(),
                        trackDescriptionsRes(),
                        trackTypesRes());
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = this.getClass().getName();
                playlist = expander.build();

                // Populate the list adapter
                refreshList();
            }
        } else {
            // While the manager is still loading or expanding, its broadcast brings the playlist.
            // The refresh flags are only recomputed on a fresh start; after recreation they come
            // from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        trackTypesRes(), trackFilesRes());
                needRefreshAction = playlistExpandable;
            }

            // While the manager expands, the spinner shows now and ends on its EXPANDED or ERROR
            // broadcast.
            if (isManagerExpanding()) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch color yet; onToolbarSwatchReady applies the real colors later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // OK and cancel both clear showingTrackInfo, so a closed dialog is not reopened after
            // recreation.
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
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
                        }).create();
                break;

            case 3:
                // Progress while getting track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // State is cleared only when a task is running; removeDialog(3) makes the
                        // next showDialog(3) build a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the bar with its icon when enabled, otherwise removed.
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

        // The refresh item is kept only when needed; a progress request made before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Show progress if it was shown before
            if (refreshAnimating) {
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
        // Cancels a running lookup and drops the pending item and the service reference; the
        // binding itself was released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean didWork = false;
        switch (item.getItemId()) {
            // Text comes from the prepared service's now-playing text plus a shareable uri, else
            // from the playlist's current item, else the app name; for example a prepared service
            // showing "Song" with a shareable uri gives the listening-to text for "Song", a space
            // and the uri.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no-track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppSettings.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                didWork = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                didWork = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows a toast that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                didWork = true;
                break;
            }
            // didWork stays false for the shuffle items, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one didWork stays false and the
                // superclass gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didWork = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didWork = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didWork = true;
                }
                break;
            case R.id.refresh:
                // Saves the scroll position first, then rebuilds the playlist through the manager
                // with a spinner.
                saveListState();
                expandPlaylist();
                didWork = true;
                break;
            default:
                break;
        }
        return didWork || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause for refreshList to restore.
        saveListState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before each showing of a managed dialog, so fields set by showTrackInfo reach the
        // reused view.
        if (id == 2) {
            // Fill in the track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section (artist, album, year, stream status, description) has a
                // heading, a divider and a text; all three are hidden when the value is null or
                // empty and shown with the value otherwise.
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the layout is done
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the text's height is
                            // known.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Start getting the track info
            if (pendingTrackInfoItem != null) {
                final AudioItem audioItem = pendingTrackInfoItem;
                // Live streams use an online lookup unless their uri is the last one that gave
                // nothing, which shows empty info at once.
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        OnlineTrackInfoTask onlineTask = new OnlineTrackInfoTask(newResolveCallback(audioItem));
                        trackInfoTask = onlineTask;
                        onlineTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ResolvedTrack.empty());
                    }
                } else {
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener listener = newTrackInfoListener(audioItem);
                    // Assets are opened from the playlist's asset folder, for example folder
                    // "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder uses the
                    // uri alone.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetName = audioItem.uri;
                            String assetFolder = playlist != null ? playlist.assetFolder : null;
                            String assetPath = assetFolder != null && !"".equals(assetFolder)
                                    ? assetFolder + "/" + assetName : assetName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(newShowInfoRunnable(audioItem));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are looked up by uri
                        // through RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // Nothing to fetch
                if (handler != null) {
                    handler.post(newErrorRunnable());
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items matching the saved shuffle and repeat modes each time the menu
        // opens.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu orderMenu = shuffleMenu.getSubMenu();
            if (orderMenu != null) {
                MenuItem off = orderMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (off != null) {
                    off.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the starting value and the default for an unexpected mode.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem repeatItem = repeatSubmenu.findItem(resId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: EXPANDED status rebuilds the list,
        // SAVED reloads it when the file is older than a day, other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = readManagerStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a lookup is running; onCreate then knows a lookup was under
        // way and loads the playlist with a maximum age of 0.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the dialog shows; otherwise it is not
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags are saved so the menu can show the spinner and the refresh item after
        // recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 0; bindRequested blocks a second bind before
        // the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent resumeIntent = new Intent(
                    "com.mivorio.dev637484.app628912.audio.action.START", null, this, AudioService.class);
            resumeIntent.putExtra("com.mivorio.dev637484.app628912.extra.PLAYER_TYPE", 0);
            bindService(resumeIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound separately; its connection requests this screen's cache file.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered here and unregistered in onStop, so broadcasts reach this
        // screen only while it is started.
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev637484.app628912.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev637484.app628912.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev637484.app628912.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev637484.app628912.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev637484.app628912.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Senders of these broadcasts must hold the app's BROADCAST permission.
                registerReceiver(audioReceiver, intentFilter, "com.mivorio.dev637484.app628912.permission.BROADCAST", null);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev637484.app628912.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev637484.app628912.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    playlistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    playlistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    playlistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    playlistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(playlistManagerPrefix() + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the controls; with no service yet the bar is disabled until onServiceConnected
        // calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are written on every stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!isManagerSaving()) {
                savePlaylist();
            }
        }
        // A running cache task is cancelled, so onPostExecute leaves the list alone.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Checking both flags also releases a bind whose connection never arrived.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onServiceConnected starts the blinking again after the next start if playback is paused.
        if (statusBlinker != null && currentTimeView != null) {
            // The blinking stops with the time left visible; onServiceConnected starts it again
            // after the next start if playback is still paused.
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Unbinding the cache service; cacheService stays set until a disconnect clears it.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Looked up again when needed
        titleView = null;
        seekBar = null;

        // Clears any refresh spinner; refreshAnimating is false afterwards.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int notificationColor) {
        // -1 means no swatch color; then only the foreground colors are updated.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout transportControls = (LinearLayout) findViewById(R.id.music_controls);
            if (transportControls != null) {
                transportControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(notificationColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Clears the finished lookup and starts the track info dialog at the top, once its fields are
     * set.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    // The track info helpers. A screen built on this one (Audio166486) hands out its own.

    protected OnlineTrackInfoTask.Callback newResolveCallback(AudioItem audioItem) {
        // Online lookups report back through this callback tied to the item.
        return new Audio166480ResolveCallback(this, audioItem);
    }

    protected TrackInfoListener newTrackInfoListener(AudioItem audioItem) {
        return new Audio166480TrackInfoListener(this, audioItem);
    }

    protected Runnable newShowInfoRunnable(AudioItem audioItem) {
        return new Audio166480EmptyTrackInfo(this, audioItem);
    }

    protected Runnable newErrorRunnable() {
        return new Audio166480ErrorToast(this);
    }

    // This screen's own values. A screen built on this one (Audio166486) returns its own.

    protected int titleRes() {
        // The values below name this screen's resources, files and manager, so a screen built on
        // this class can swap them all by overriding.
        return R.string.Audio166480_activity_title;
    }

    protected int trackFilesRes() {
        return R.array.Audio166480_track_files;
    }

    protected int trackTitlesRes() {
        return R.array.Audio166480_track_titles;
    }

    protected int trackDescriptionsRes() {
        return R.array.Audio166480_track_descriptions;
    }

    protected int trackTypesRes() {
        return R.array.Audio166480_track_types;
    }

    protected int rowLayoutRes() {
        return R.layout.audio_list_row_audio166480;
    }

    protected String playlistFileName() {
        return "Audio166480_playlist.json";
    }

    protected String cacheFileName() {
        return "Audio166480_cache.dat";
    }

    protected String playlistId() {
        return "Audio166480/playlist_628912_637484_166480";
    }

    /** The start of the playlist manager's action and broadcast strings. */
    protected String playlistManagerPrefix() {
        return "com.mivorio.dev637484.app628912.Audio166480.PlaylistManager.";
    }

    protected Class<? extends Service> playlistManagerClass() {
        return Audio166480_PlaylistManager.class;
    }

    /**
     * The manager keeps the playlist in a static slot; expandPlaylist and savePlaylist put this
     * screen's playlist there and the receiver takes the loaded one back.
     */
    protected Playlist getManagerPlaylist() {
        return Audio166480_PlaylistManager.getCurrentPlaylist();
    }

    protected void setManagerPlaylist(Playlist managerPlaylist) {
        Audio166480_PlaylistManager.setCurrentPlaylist(managerPlaylist);
    }

    protected PlaylistStatus readManagerStatus() {
        return Audio166480_PlaylistManager.readStatus(this);
    }

    protected boolean isManagerLoading() {
        return Audio166480_PlaylistManager.isLoading(this);
    }

    protected boolean isManagerExpanding() {
        return Audio166480_PlaylistManager.isExpanding(this);
    }

    protected boolean isManagerSaving() {
        return Audio166480_PlaylistManager.isSaving(this);
    }

    /**
     * Listens for the ringtone service's result and error broadcasts; both branches are empty, so
     * neither changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev637484.app628912.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's load, expand, save and error broadcasts: a loaded or expanded playlist
     * is installed and reconciled with the service, a failed load starts an expansion, and
     * expansion errors end the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Decided against the playlist held before the broadcast replaces it, so a service
            // playing that previous playlist, or none, is updated.
            boolean updateService = true;
            String action = intent.getAction();
            if ((playlistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // Only hand the playlist to the service if it has none or plays this one
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }
                // Apply the user's current preferences to the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist gets the saved modes before it is shown or given to the
                // service.
                Playlist loadedPlaylist = getManagerPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and state over and hands the playlist to
                    // the service unless it plays another one.
                    applyPlaylist(playlist);
                    // Populate the list adapter
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back right away so the file holds the modes just applied.
                    savePlaylist();
                    // updateService is true only when audioService was non-null.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    // A paused service playing this playlist makes the elapsed time blink again.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                    }
                }
            } else if ((playlistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
                    .equals(action)) {
                // A missing or unusable saved playlist makes the screen build it again from
                // resources.
                expandPlaylist();
            } else if ((playlistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED")
                    .equals(action)) {
                // Only hand the playlist to the service if it has none or plays this one
                if (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }
                // Apply the user's current preferences to the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as for a loaded playlist, without saving afterwards.
                Playlist loadedPlaylist = getManagerPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    // Populate the list adapter
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner ends whether or not the manager supplied a playlist.
                hideRefreshProgress();
            } else if ((playlistManagerPrefix() + "broadcast.PLAYLIST_SAVED")
                    .equals(action)) {
            } else if ((playlistManagerPrefix() + "broadcast.ERROR").equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING ends the spinner.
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
            // A loaded cache is brought in line with the playlist and the player. A download asked
            // for with autoplay ("Download and play") plays once its file is there.
            if ("com.mivorio.dev637484.app628912.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                // A running task is cancelled first so only the newest update applies its result.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheUpdateTask();
                cacheTask.activity = Audio166480.this;
                cacheTask.execute();
            } else if (intent.getBooleanExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", false) && playlist != null) {
                // The finished download's uri finds the track, for example a uri at list index 3
                // plays track 3; a uri not in the playlist plays nothing.
                int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FROM_URI"));
                if (index != -1) {
                    playTrack(index);
                }
            }
        }
    }

    /**
     * Applies the player's broadcasts to the controls, but only while the service plays this
     * playlist; other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev637484.app628912.broadcast.STATE_CHANGED".equals(action)
                        && AudioService.PlaybackState.isName(intent.getStringExtra("com.mivorio.dev637484.app628912.extra.STATE"))) {
                    String state = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.STATE");
                    // A missing or unknown state extra was passed over above, so valueOf finds a
                    // constant.
                    AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(state);
                    switch (status) {
                        // Preparing shows the new title and the pause button, stops the blinking
                        // and resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (statusBlinker != null && currentTimeView != null) {
                                statusBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar and time, shows the play button and stops the
                        // blinking.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (statusBlinker != null && currentTimeView != null) {
                                statusBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the bar, which restarts the once-a-second updater, and
                        // stops the blinking.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (statusBlinker != null && currentTimeView != null) {
                                statusBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after each handled state change.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev637484.app628912.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev637484.app628912.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.mivorio.dev637484.app628912.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String audioText = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track string; while the service is stopped, a
                    // non-empty text is blanked unless the title already shows no-track.
                    if (audioText == null || audioText.length() == 0) {
                        audioText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        audioText = "";
                    }
                    setTrackTitle(audioText);
                } else if ("com.mivorio.dev637484.app628912.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev637484.app628912.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title.
                    String message = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Brings cache entries in line with disk and the player off the UI thread: downloaded flags
     * are cleared when files should not be kept or are gone, queued downloads restart when
     * allowed, and the current track's entry gets its play state.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by the receiver before execute; the task reads the activity's fields from its worker
         * thread.
         */
        Audio166480 activity;

        @Override
        protected final Boolean doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both preference values are read once per run.
                boolean saveCache = CachePreferences.isKeepDownloadsEnabled();
                boolean retryQueued = CachePreferences.isResumeDownloadsEnabled();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, each item is compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem currentAudioItem = playingThis ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentAudioItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded flag stays only if keeping downloads is on and the
                                // file exists at the service's path; for example with keeping off,
                                // every downloaded entry is cleared.
                                if (cacheItem.downloaded &&
                                        !(saveCache && activity.cacheService != null && url != null && url.length() > 0 &&
                                                (new File(activity.cacheService.getPath(url))).exists())) {
                                    activity.cacheService.setFlag(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are downloaded again only when resuming is
                                // enabled and the item can be downloaded.
                                if (retryQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(
                                                audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) &&
                                        !(playingThis && isCurrent)) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while paused; a stopped service leaves its entry as it
                            // is.
                            if (playingThis && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                url,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(
                                                url,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded &&
                                        !(saveCache && activity.cacheService != null && url != null && url.length() > 0 &&
                                                (new File(activity.cacheService.getPath(url))).exists())) {
                                    activity.cacheService.setFlag(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task, or a run with no change, leaves the list alone.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
