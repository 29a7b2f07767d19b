/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls (play, pause,
 * previous, next, a seek bar, shuffle and repeat) and drives playback through a bound
 * AudioService. onStart binds the playback and offline-cache services and registers four broadcast
 * receivers, and onStop saves, unbinds and unregisters them, so the service fields and receivers
 * are live only between those calls. The playlist is either built directly from resource arrays
 * or, when expandable, loaded or expanded by a playlist manager service that reports back by
 * broadcast; the result is then handed to the audio service. Shuffle and repeat modes persist in
 * shared preferences. Row context menus set sounds through a permission flow, manage cached
 * downloads and fetch track info, which is shown in dialogs 2 and 3.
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
 * The activity listens for clicks on its own transport buttons and, through PlaylistAdapter's two
 * listener interfaces, for row taps and row context menus; onClick, onItemClick and
 * onCreateItemContextMenu below are those entry points.
 */
public class Audio158710 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener	{
	/**
	 * -1 means not yet chosen: onCreate replaces it with AppSettings' default source id, which the
	 * share actions use to name the app when no track text is available.
	 */
	int sourceId = -1;
	/**
	 * A storage or write-settings request in flight: the code is 1, 2 or 3 for ringtone,
	 * notification or alarm, and pendingRequestArg holds the playlist position. Both go back to -1
	 * when the request is answered, denied or cancelled, and onActivityResult and
	 * onRequestPermissionsResult read them to finish the job.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	
	private static boolean firstLaunch = true;
	
	private PlayerType streamType = PlayerType.STREAM;
	private AudioService audioService;
	private Toast toast = null;
	/**
	 * serviceBound becomes true once the connection delivers the service. onStart and playTrackAt
	 * set serviceBinding when they call bindService, and onStart skips a new bind while either
	 * flag is set. onStop unbinds if either is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Runs once the audio service is bound. It takes the service instance, redraws the transport,
	 * and reconciles playlists: it adopts the service's list if it is the same one, gives its own
	 * list to a service that has none, and leaves a service playing a different non-empty list
	 * alone.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be this app's ServiceBinder; the service comes from its
			// serviceReference, and the null checks further down allow for get() returning
			// nothing.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			
			refreshPlaybackUi();
			
			// If the service is paused, blink the time display
			if(audioService != null && audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinker != null) {
					blinker.start();
				}
			}
			
			// Reconciliation needs both a local playlist and a service. When the playlist manager
			// has not delivered a list yet, playlist is null, and the same hand-over happens later
			// in PlaylistManagerReceiver.
			if(playlist != null
			&& audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if(servicePlaylist != null
				&& servicePlaylist.size() != 0) {
					// Use the service's playlist if it is the same one
					if(playlist.isSamePlaylist(servicePlaylist)) {
						// Adopting the service's instance means the rows and this activity share
						// its current index and playback state, rather than a separate copy that
						// would drift out of step.
						playlist = servicePlaylist;
						audioService.startPosition = 0;

						// Don't start playing it now
						audioService.setResumeEnabled(false);

						// The adapter is re-pointed too; otherwise the list would keep drawing the
						// old instance while the activity works on the service's.
						PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(listAdapter != null) {
							listAdapter.setPlaylist(servicePlaylist);
						}
					}
					
				} else {
					// A service with no playlist, or an empty one, takes this screen's list at
					// position 0 with resume disabled. It is ready for a later play request but
					// does not start sound on its own.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// Don't start playing it now
					audioService.setResumeEnabled(false);
				}
				
				if(pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}
			
			// Set the related UI elements properly
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}
		
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Bound in onStart. On connect it asks the cache service to load this screen's cache file,
	 * whose name is built from screenName(), for example "Audio158710_cache.dat". The service's
	 * LOADED broadcast then starts CacheSyncTask through AudioCacheServiceReceiver.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			
			audioCacheService.requestCache(screenName() + "_cache.dat");
		}
		
		public void onServiceDisconnected(ComponentName className) {
			// Clearing the field makes every cache path test it for null again, and the
			// context-menu actions fall back to starting the service by intent.
			cacheBound = false;
			// The service is dropped with the connection.
			audioCacheService = null;
		}
	};
	private boolean blinkVisible = false;
	/**
	 * Each tick of the BlinkTimer flips the current-time label between visible and invisible. It
	 * starts when playback pauses, and wherever it is stopped the label is first forced VISIBLE,
	 * so a stop never leaves the time hidden. From blinkVisible false, the first tick hides the
	 * label and the next shows it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			if(currentTimeView != null) {
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reacts to playback broadcasts, but only while the service plays the same playlist as this
	 * screen (isPlayingCurrentPlaylist). Events from another screen's playlist are dropped, so
	 * this screen's transport does not show that other list's state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if(isPlayingCurrentPlaylist()) {
				if("com.mivorio.dev637484.app628912.broadcast.STATE_CHANGED".equals(action)
				&& AudioService.PlaybackState.isName(intent.getStringExtra("com.mivorio.dev637484.app628912.extra.STATE"))) {
					String status = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.STATE");
					
					// A missing or unknown STATE extra was passed over above, so valueOf finds a
					// constant.
					switch(AudioService.PlaybackState.valueOf(status)) {
						// A new track is loading: show its title, show the pause button, stop
						// blinking and reset the seek bar and elapsed time to zero before the
						// first position update.
						case Preparing:
							if(audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							
							updateTransportButtons(true);
							
							if(blinker != null) {
								if(currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							
							setCurrentTime("0:00");
							break;
							
						// refreshPlaybackUi rereads duration, position and title from the service
						// and restarts the once-a-second progress updater.
						case Playing:
							refreshPlaybackUi();
							
							updateTransportButtons(true);
							
							if(blinker != null) {
								if(currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
							
						// Paused shows the play button and starts blinking the elapsed time.
						// Preparing, Playing and Stopped all stop the blink.
						case Paused:
							updateTransportButtons(false);
							
							if(blinker != null) {
								blinker.start();
							}
							break;
							
						case Stopped:
							// onStop nulls seekBar, so a Stopped broadcast arriving after a
							// restart but before refreshPlaybackUi looks the view up again instead
							// of skipping the reset.
							if(seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							
							setCurrentTime("0:00");
							
							updateTransportButtons(false);
							
							if(blinker != null) { 
								if(currentTimeView != null) {
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							
							// The title is cleared when playback stops, unless it already shows
							// the no_track text, which is left in place.
							if(statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
					}
					
					// Every accepted state change redraws all rows, so per-row playing or paused
					// markers follow the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
				} else if("com.mivorio.dev637484.app628912.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek position extra moves the bar and is formatted by TimeFormat for the
					// elapsed label. A missing extra counts as 0.
					if(seekBar != null) {
						int seekTime = intent.getIntExtra("com.mivorio.dev637484.app628912.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekTime);
						setCurrentTime(TimeFormat.format(seekTime));
					}
					
				} else if("com.mivorio.dev637484.app628912.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or missing text becomes the no_track string. A non-empty text
					// received while the service is stopped is blanked, unless the title already
					// shows no_track. So after a stop the title stays blank or stays at no_track
					// rather than naming a track that is not playing.
					String nowPlaying = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.NOW_PLAYING_TEXT");
					if(nowPlaying != null && nowPlaying.length() != 0) {
						if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							// If we are stopped and the track title was changed to a non-blank,
							// then change it back to blank for display
							if(statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					} else {
						nowPlaying = getString(R.string.no_track);
					}
					setTrackTitle(nowPlaying);
										
				} else if("com.mivorio.dev637484.app628912.broadcast.TRACK_CHANGED".equals(action)) {
					
				} else if("com.mivorio.dev637484.app628912.broadcast.ERROR".equals(action)) {
					// The service's error message takes the place of the track title; a broadcast
					// without one is ignored.
					String errorMessage = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.ERROR_MESSAGE");
					if(errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheStore cacheWatcher;
	/**
	 * Handles offline-cache broadcasts. LOADED reconciles cache entries with the playlist in the
	 * background. Any other action from the filter (DOWNLOADED or ALREADY_IN_CACHE) starts
	 * playback only when its AUTOPLAY extra is true and the URI is in the current playlist.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.mivorio.dev637484.app628912.AudioCache.broadcast.LOADED".equals(action)) {
				// The loaded cache is brought in line with the playlist and the player
				if(cacheTask != null) {
					// A new load supersedes any sync still running, so only one task at a time
					// rewrites cache states and redraws the list.
					cacheTask.cancel(true);
				}
				cacheTask = new CacheSyncTask();
				// doInBackground reads all its state through this field, so it must be set before
				// execute().
				cacheTask.activity = Audio158710.this;
				cacheTask.execute();
				
			} else if(intent.getBooleanExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", false)
			&& playlist != null) {
				// A track downloaded to be played starts now, from its file
				int index = playlist.indexOfUri(intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FROM_URI"));
				if(index != -1) {
					playTrackAt(index);
				}
			}
		}
	}
	private AudioCacheServiceReceiver cacheReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if("com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev637484.app628912.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * These four flags decide which context-menu entries appear and are checked again when an
	 * entry is chosen. This class sets each of them to true and never changes them.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	
	/**
	 * Action names include screenName(), so each screen hears only its own playlist manager.
	 * LOADED and EXPANDED install the new playlist, NOT_LOADED falls back to expanding from
	 * resources, and ERROR with ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(("com.mivorio.dev637484.app628912." + screenName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
				// Hand the new playlist to the service if it has none or is playing this one
				boolean save = (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist)));
			
				// The stored shuffle and repeat modes override whatever the loaded file held, so
				// the list always follows the current preference.
				Playlist.RepeatMode loopMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = managerPlaylist();
			
				if(newPlaylist != null) {
					// save was computed against the previous playlist, before this assignment. It
					// is true when the service has no playlist or was playing the one being
					// replaced, and only then is the service re-pointed below.
					playlist = newPlaylist;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;

					// updateLoadedPlaylist keeps the service's current track position when the
					// service was playing this list, and then passes the new list to the service
					// itself.
					updateLoadedPlaylist(playlist);
				
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// Save the loaded playlist so changes like shuffle and repeat are retained
					savePlaylist();
					
					// startPosition 0 makes the next play start from the beginning of the track
					// rather than a remembered offset.
					if(save) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlaybackUi();
				
					// Blink the time display while paused
					if(audioService != null
					&& isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if(blinker != null) {
							blinker.start();
						}
					}
				}				
			} else if(("com.mivorio.dev637484.app628912." + screenName() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved playlist could be loaded, so the manager is asked to build one from the
				// resource arrays. The reply comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			
			} else if(("com.mivorio.dev637484.app628912." + screenName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// Hand the new playlist to the service if it has none or is playing this one
				boolean save = (audioService != null
					&& (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSamePlaylist(playlist)));
			
				Playlist.RepeatMode loopMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				Playlist newPlaylist = managerPlaylist();

				if(newPlaylist != null) {
					// Same installation as for a loaded list, except the list is not saved here
					// (the expand request already asked the manager to save after expanding) and
					// no pause blink is started.
					playlist = newPlaylist;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;

					updateLoadedPlaylist(playlist);
				
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
				
					if(save) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// The spinner stops whether or not the manager produced a playlist.
				stopRefreshIndicator();

			} else if(("com.mivorio.dev637484.app628912." + screenName() + ".PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {

			} else if(("com.mivorio.dev637484.app628912." + screenName() + ".PlaylistManager.broadcast.ERROR").equals(action)) {
				// The status extra is parsed with Enum.valueOf, which throws
				// IllegalArgumentException for a name that is not a PlaylistStatus constant. Only
				// ERROR_EXPANDING has a reaction.
				String statusStr = intent.getStringExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.STATUS");
				if(statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
				
					switch(status) {
						case ERROR_EXPANDING:
							stopRefreshIndicator();
							break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;
	

	private boolean pendingAutoPlay;
	private Playlist playlist;
	private boolean retainingInstance;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resource
	 * arrays. It decides whether the refresh menu item exists, whether onStop saves the list and
	 * whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when startRefreshIndicator runs before the options menu exists; onCreateOptionsMenu sees
	 * it and starts the spinner once refreshItem is available.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item. It is true only for expandable playlists
	 * and is saved across recreation.
	 */
	private boolean refreshPending;
	private MenuItem refreshItem;
	private CacheSyncTask cacheTask;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private View trackInfoView;
	/**
	 * The track-info fields hold what dialog 2 displays. They are filled by showTrackInfo, saved
	 * in onSaveInstanceState and restored in onCreate, so a recreated dialog shows the same text
	 * at the same scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The item whose info is being fetched. It is saved as a parcelable, and a restored non-null
	 * value makes onCreate load the playlist with max age 0.
	 */
	AudioItem pendingTrack;
	/**
	 * isNewTrackUrl compares a live stream's URI with this value. An equal URI shows the stored
	 * info without a new lookup. It is saved and restored with instance state.
	 */
	volatile String lastTrackUrl;
	/**
	 * The lookup currently running. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo and updateTrackInfoViews when a result is handled.
	 */
	InfoTask trackInfoTask;
	
	private int toolbarColor;
	/**
	 * 0xdf is 223 of 255 alpha, about 87% opaque white. applyToolbarTint replaces both
	 * values.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;
	
	// Music transport status
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted
	 * from lookup callbacks touch views on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Moves the seek bar and elapsed time from the service's position, then posts itself again on
	 * the seek bar one second later while the service is playing. Once playback stops, the chain
	 * ends after one more update. A position of -1 shows "0:00", and SeekBar clamps the -1
	 * progress to its minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int playPosition = audioService.getCurrentPosition();
					if(playPosition != -1) {
						seekBar.setProgress(playPosition);
						setCurrentTime(TimeFormat.format(playPosition));
					} else {
						seekBar.setProgress(playPosition);
						setCurrentTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						// Check again in 1 second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * Static, so every instance of this screen shares one checker for isParentReachable.
	 */
	private static MivorioActivity.ReachabilityChecker parentHelper = new MivorioActivity.ReachabilityChecker();
	
	/**
	 * Walks the playlist off the UI thread and brings cache entries in line with settings and
	 * playback. It clears downloaded flags that should no longer hold, resumes queued downloads,
	 * turns stale PLAYING or STREAMING entries to STOPPED and stamps the service's current item.
	 * It returns TRUE if any entry changed, and only then does onPostExecute redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio158710 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)	{
			boolean ret = false;

			if(activity.playlist != null
			&& activity.audioCacheService != null) {
				// Both preferences are read once per run, so a setting changed mid-walk takes
				// effect at the next sync.
				final boolean cacheOffline = CachePreferences.isKeepDownloadsEnabled();
				final boolean resumeCaching = CachePreferences.isResumeDownloadsEnabled();

				if(activity.audioService != null) {
					// playingItem comes from the service only when it is playing this same
					// playlist. Otherwise an empty item is compared, so isPlaying below reflects
					// only this list's real current track.
					boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					
					// Only set item as playing if it is playing the current playlist
					AudioItem playingItem = (currentPlaylist
						? activity.audioService.getCurrentItem()
						: AudioItem.empty());
					
					int numItems = activity.playlist.size();
					// The loop checks isCancelled on each pass, so a cancel from onStop or a newer
					// LOADED stops the walk between items.
					for(int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String fromFile = item.uri;
							boolean isPlaying = item.isSameAs(playingItem);
							
							// If item is cached
							if(activity.audioCacheService.contains(fromFile)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromFile);

								// Remove cache flag unless offline caching is enabled and the file exists
								if(cacheItem.downloaded && !(cacheOffline && activity.cacheFileExists(fromFile))) {
									activity.audioCacheService.setFlag(fromFile, false);
									ret = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads restart only when the resume setting is on, and
								// only for downloadable items that are not live streams.
								if(resumeCaching && cacheState == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri, false, false);
									}
									
								} else if((cacheState == CacheItem.CacheState.PLAYING
								|| cacheState == CacheItem.CacheState.STREAMING)
								&& (!currentPlaylist || !isPlaying)) {
									activity.audioCacheService.setStatus(fromFile, CacheItem.CacheState.STOPPED);
									ret = true;
								}
							}
								
							// If the item is playing then update its state
							if(currentPlaylist && isPlaying) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(fromFile, CacheItem.CacheState.STREAMING);
										ret = true;
									} else {
										activity.audioCacheService.setStatus(fromFile, CacheItem.CacheState.PLAYING);
										ret = true;
									}
								} else if(activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(fromFile, CacheItem.CacheState.PAUSED);
									ret = true;
								}
							}
						}
					}
				
				// If no Audio Service then at least look for files cached for
				// offline and remove the flag if caching of these files is disabled
				} else {
					// Without a bound audio service only the downloaded-flag rule runs, since
					// playback states cannot be checked.
					int numItems = activity.playlist.size();
					for(int i = 0; i < numItems && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String fromFile = item.uri;
							
							// If item is cached
							if(activity.audioCacheService.contains(fromFile)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromFile);
								
								if(cacheItem.downloaded && !(cacheOffline && activity.cacheFileExists(fromFile))) {
									activity.audioCacheService.setFlag(fromFile, false);
									ret = true;
								}
							}
						}
					}
				}
			}
			
			return new Boolean(ret);
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// The redraw is skipped when the task was cancelled or nothing changed.
			boolean changed = ((Boolean)result).booleanValue();
			if(!isCancelled()
			&& changed)	{
				if(activity.recyclerView != null) {
					RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
					if(listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * False for a null or empty URL and whenever the cache service is unbound. Otherwise it checks
	 * for the file at the path the cache service maps the URL to.
	 */
	private boolean cacheFileExists(String url) {
		return (audioCacheService != null
			&& url != null
			&& url.length() > 0
			&& new File(audioCacheService.getPath(url)).exists());
	}
	
	/**
	 * True only when a service is bound, a local playlist exists and isSamePlaylist says the
	 * service's list is this one. Most playback UI updates are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Rebinds the transport to the service. It looks up the seek bar again each time (onStop nulls
	 * it) and, only when the service plays this playlist, enables it and fills in max, position,
	 * both time labels, the drag listener and the play or pause button. For any other playlist the
	 * bar is just disabled.
	 */
	void refreshPlaybackUi() {
		if((seekBar = (SeekBar)findViewById(R.id.seekbar)) != null) {
			if(audioService != null
			&& isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// titleView is null only before the first title is set after onStop or after
					// playTrackAt, so the service's now-playing text is pulled in once at those
					// points rather than on every refresh.
					if(titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					// -1 from the service means no position is available; the bar and elapsed
					// label then show zero. The same rule applies to the duration below.
					int playPosition = audioService.getCurrentPosition();
					if(playPosition != -1) {
						seekBar.setProgress(playPosition);
						setCurrentTime(TimeFormat.format(playPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int totalTime = audioService.getDuration();
					if(totalTime != -1) {
						setTotalTime(TimeFormat.format(totalTime));
					} else {
						setTotalTime("0:00");
					}
					
					// Starts the one-second progressUpdater chain; it ends when the service stops
					// playing.
					if(audioService.isPlaying()) {
						// Start updating the seek bar
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					// Display zero position
					seekBar.setProgress(0);

				}
				
				// The listener is reinstalled on every refresh. Only user drags act, and they seek
				// the service only while it plays this playlist, though the elapsed label follows
				// the thumb either way.
				seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if(isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
						
							// Update current time
							setCurrentTime(TimeFormat.format(progress));
						}
					}
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				updateTransportButtons(audioService.isPlaying());
				
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Asks this screen's playlist manager to load the saved file, for example
	 * "Audio158710_playlist.json", with the given max age. onCreate passes 0 when restoring and
	 * DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise. The outcome arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev637484.app628912." + screenName() + ".PlaylistManager.action.LOAD", null,
				this, playlistManagerClass());
		intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", screenName() + "_playlist.json");
		intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev637484.app628912." + screenName() + ".PlaylistManager.action.SAVE", null,
				this, playlistManagerClass());
		intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", screenName() + "_playlist.json");

		// The playlist itself travels through the manager's static holder, not the intent, so it
		// must be stored before startService hands the request over.
		setManagerPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it after
	 * expanding. The seed playlist, carrying this screen's key, source, activity class and stored
	 * modes, goes through the static holder, and the four array ids go as extras. The reply is
	 * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev637484.app628912." + screenName() + ".PlaylistManager.action.EXPAND", null,
				getApplicationContext(), playlistManagerClass());
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio158710.this);
		expander.key = playlistId();
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		
		expander.activityClassName = getClass().getName();

		setManagerPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILES_RES_ID", trackFilesRes());
		intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TITLES_RES_ID", trackTitlesRes());
		intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackDescriptionsRes());
		intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesRes());
		intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.FILENAME", screenName() + "_playlist.json");
		
		intent.putExtra("com.mivorio.dev637484.app628912.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshIndicator();
	}
	
	// Hands the newly loaded playlist to the audio service, keeping the current track position
	private void updateLoadedPlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.ensureInitialized();
				// A service playing some other playlist (not the same as the new list) is left
				// untouched, and the method returns before handing anything over.
				if(!servicePlaylist.matches(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1
					|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if(index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					
					// An index of -1 or one outside the new list leaves the new list's own current
					// index unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so savePlaylistPosition and the
				// rows report what is actually happening.
				newPlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Called when a lookup finishes. It clears the lookup fields at once, then on the UI thread
	 * closes progress dialog 3, fills the trackInfo fields and opens dialog 2. Artist, album and
	 * year are always blanked here, so those sections stay hidden for results shown through this
	 * path.
	 */
	void showTrackInfo(final AudioItem item, final ResolvedTrack trackInfo) {
		trackInfoTask = null;
		pendingTrack = null;
		
		if(handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					
					String newline = System.getProperty("line.separator");
					// A real result gives a two-part title, for example "Station" plus two line
					// breaks plus "Song" when the stream reports a song, and a five-line summary:
					// online or offline, current and unique listeners, peak, maximum and bitrate.
					// A status of 0 counts as offline. Without a result only the item's own title
					// is shown.
					if(trackInfo != null
					&& trackInfo != ResolvedTrack.empty()) {
						String name = trackInfo.getSongTitle();
						if(name.length() > 0) {
							trackInfoTitle = item.title + newline + newline + name;
						} else {
							trackInfoTitle = item.title;
						}
						
						String status = (trackInfo.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline));
						
						StringBuilder buffer = new StringBuilder();
						buffer.append(status).append(newline);
						buffer.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(newline);
						buffer.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(newline);
						buffer.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(newline);
						buffer.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
						trackInfoShoutcast = buffer.toString();
						
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					showDialog(2);
				}
			});
		}
	}
		
	/**
	 * Ends the finished lookup, so onSaveInstanceState no longer records one, and opens the new
	 * track info at the top of its view, as showTrackInfo does.
	 */
	void updateTrackInfoViews() {
		trackInfoTask = null;
		pendingTrack = null;
		trackInfoScrollY = 0;
	}
	
	/**
	 * A null URL is never new, so a live stream with no URI falls through to showing the stored
	 * data.
	 */
	private boolean isNewTrackUrl(String url) {
		return (url != null && !url.equals(lastTrackUrl));
	}
	
	/**
	 * Only the three RingtoneManager types used by the context menu are accepted; any other value
	 * throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		
		throw new IllegalArgumentException("Invalid type: " + type);
	}
	
	/**
	 * Before API 23 (M) there is no runtime WRITE_SETTINGS grant, so it always counts as allowed.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
		? Settings.System.canWrite(this)
		: true);
	}
	
	/**
	 * A device with no TelephonyManager is treated as having phone hardware; only an explicit
	 * PHONE_TYPE_NONE rules it out.
	 */
	private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Records the request, then either acts at once when WRITE_EXTERNAL_STORAGE is already
	 * granted, or asks for it, with an explanation dialog first when Android suggests one. An
	 * asked-for grant is finished in onRequestPermissionsResult, which reads the position back
	 * from pendingRequestArg. Codes 1, 2 and 3 map to ringtone, notification and alarm.
	 */
	private void ensureStoragePermission(int requestCode, int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation asynchronously
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio158710.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
									
								default:
									// Denied in the dialog, clear the pending request
									pendingRequestCode = -1;
									pendingRequestArg = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							// Dialog cancelled, clear the pending request
							pendingRequestCode = -1;
							pendingRequestArg = -1;
						}
					});
					
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio158710.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

		} else {
			// Permission has been granted
			switch(requestCode) {
				case 1:
					setAsRingtone(arg, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(arg, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}
	 
	/**
	 * Shows an explanation and, on OK, opens the system write-settings screen for this package
	 * with request code 50. onActivityResult then continues with ensureStoragePermission if the
	 * grant was given. Cancel or dismiss clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int arg) {
		pendingRequestCode = requestCode;
		pendingRequestArg = arg;
		
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev637484.app628912"));
							startActivityForResult(intent, 50);
							break;
							
						default:
							// Denied in the dialog, clear the pending request
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Dialog cancelled, clear the pending request
					pendingRequestCode = -1;
					pendingRequestArg = -1;
				}
			});
	}
	
	/**
	 * Checks run in a fixed order: external storage mounted, playlist present, valid position, not
	 * a live stream, and, for ringtones only, phone hardware. The first failure shows a toast
	 * naming the problem. Only when all pass is SetRingtoneService started with the item, the
	 * playlist's asset folder and the type.
	 */
	private void setAsRingtone(int position, int type) {
		// MEDIA_MOUNTED is the external storage state in which files can be written. Any other state
		// refuses with a message naming the sound type.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;

			if(playlist != null) {
				if(playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
					
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(Audio158710.this,
							getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
						
					/* If trying to set this on a device without phone hardware, just say it has failed.
					 * Only do this is for a ringtone, not for alarms and notifications.
					 */	
					} else if(!hasTelephony()
					&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio158710.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
					
					} else {
						// Let the service save the file and set it
						Intent intent = new Intent(Audio158710.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev637484.app628912.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev637484.app628912.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						intent.putExtra("com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				
				} else {
					Toast.makeText(Audio158710.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
	
			} else {
				Toast.makeText(Audio158710.this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
			
		} else {
			Toast.makeText(Audio158710.this,
					getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	// Shows a message dialog; the same listener handles both buttons
	private void showConfirmDialog(String message,
								final DialogInterface.OnClickListener okListener,
								final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * statusText keeps the text even when the view is missing. It is saved with instance state,
	 * and the receivers compare it with the no_track string.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if(titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);		
		}
		
		if(titleView != null) {
			titleView.setText(title);
		}
	}
	
	private void setTotalTime(String time) {
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if(totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	private void setCurrentTime(String time) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if(currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Reads "PLAYLIST_MODE" from the shared "AudioActivity" preferences, defaulting to SEQUENTIAL.
	 * A stored name that matches no constant makes valueOf throw IllegalArgumentException. The
	 * playlist, then the service, then SEQUENTIAL are consulted only when no preferences object is
	 * returned.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", Context.MODE_PRIVATE);
		if(settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * SHUFFLE only switches the tint to active and keeps the current drawable; SEQUENTIAL and any
	 * other mode reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			switch(mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
					
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the local playlist and to the service's playlist, reshuffling on
	 * SHUFFLE, then updates the icon and commits the preference. The service's list is shuffled
	 * separately only when it is not identical to the local one, which was already shuffled just
	 * above. The toast appears only for non-empty text; the menu path passes null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist currentPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if(currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;
			
			if(mode == Playlist.ShuffleMode.SHUFFLE
			&& (playlist == null || !currentPlaylist.isIdentical(playlist))) {
				currentPlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Display toast message
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Same lookup as loadShuffleMode, under "REPEAT_MODE" with default OFF.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		// Retrieve the loop mode from the settings
		Playlist.RepeatMode mode = null;
		
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", Context.MODE_PRIVATE);
		if(settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		if(mode == null) {
			if(playlist != null) {
				// Retrieve state from playlist if no other state is set
				mode = playlist.repeatMode;
			} else if(audioService != null) {
				// Retrieve state from player engine if no other state is set
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * ONE_TRACK is the only mode with the repeat-one drawable. In ALL_TRACKS the second
	 * setColorFilter replaces the first, so the icon shows activeTint, just as for ONE_TRACK.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView loopIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if(loopIndicator != null) {
			switch(mode) {
				case OFF:
					loopIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					loopIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					loopIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					loopIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					loopIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					loopIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					loopIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					loopIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					loopIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * The service is updated first so the player acts at once; then the local playlist, the icon
	 * and the committed preference follow. The toast rule is the same as for shuffle.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		// Set the current playlist mode to match player engine
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		
		// Update the button icon
		updateRepeatIcon(mode);
		
		// Save the state in the preferences
		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev637484.app628912.AudioActivity", Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		// Display toast message
		if(toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when the caller says playing and the
	 * service is playing this screen's list, play in every other case.
	 */
	private void updateTransportButtons(boolean playing) {
		boolean audioPlaying = (playing && isPlayingCurrentPlaylist());
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if(playButton != null) {
			if(audioPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if(pauseButton != null) {
			if(audioPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Marks the position current, takes the row's item from the adapter and, if a service is
	 * bound, hands it this playlist, sends the play action with TRACK_INDEX and makes sure the
	 * service stays bound. Nothing plays when there is no adapter, no item at that position or no
	 * service. recyclerView must already exist.
	 */
	private void playTrackAt(int position) {
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		// Get the item from the current adapter
		AudioItem item = null;
			
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			item = adapter.getItem(position);

			if(item != null) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeEnabled(false);

					final Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.mivorio.dev637484.app628912.extra.TRACK_INDEX", position);
					startService(intent);

					// Clearing the cached view makes the next refreshPlaybackUi re-read the
					// now-playing title from the service.
					titleView = null;

					if(!serviceBound) {
						serviceBinding = true;
						bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
					} else {
						refreshPlaybackUi();
					}
				}

			}
		}
	}
	
	/**
	 * A single Toast is reused, so rapid toggles replace the text on screen instead of queueing
	 * one toast per tap.
	 */
	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * -1 means the foreground tint is derived from the toolbar theme's primary text colour; any
	 * other value is used as given. The inactive tint comes from the theme's secondary text colour
	 * and equals the active one when no theme is set. Play, pause, previous, next and both time
	 * labels take the active tint, while shuffle and repeat start at the inactive one.
	 */
	private void applyToolbarTint(int toolbarTint) {
		if(toolbarTint == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
			}
		} else {
			activeTint = toolbarTint;
		}
		
		// Inactive tint defaults to the active tint
		inactiveTint = activeTint;
		
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeTint);
		}

		ImageView playBtn = (ImageView)findViewById(R.id.play);
		if(playBtn != null) {
			playBtn.setColorFilter(activeTint,android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseBtn = (ImageView)findViewById(R.id.pause);
		if(pauseBtn != null) {
			pauseBtn.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}
		
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null) {
			currentTime.setTextColor(activeTint);
		}
		
		ImageView prevBtn = (ImageView)findViewById(R.id.prev);
		if(prevBtn != null) {
			prevBtn.setColorFilter(activeTint,android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextBtn = (ImageView)findViewById(R.id.next);
		if(nextBtn != null) {
			nextBtn.setColorFilter(activeTint,android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleBtn = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleBtn != null) {
			shuffleBtn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatBtn != null) {
			repeatBtn.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if(totalTime != null) {
			totalTime.setTextColor(activeTint);
		}
    }
	
	/**
	 * A swatch colour of -1 leaves the controls' background as it is. The foreground colour is
	 * passed straight on, so -1 there falls back to theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int foregroundColor) {
		if(color != -1) {
			toolbarColor = color;
			
			LinearLayout musicControlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControlLayout != null) {
				musicControlLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarTint(foregroundColor);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
		
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/*
	 * This screen's own values, read through these so that a screen built on this one
	 * (Audio158711) gives its own.
	 */
	protected String screenName() {
		// This name prefixes the playlist manager's action strings, the saved playlist file and
		// the cache file, so two screens never exchange broadcasts or overwrite each other's
		// files.
		return "Audio158710";
	}
	
	protected String playlistId() {
		return "Audio158710/playlist_628912_637484_158710";
	}
	
	protected int titleRes() {
		return R.string.Audio158710_activity_title;
	}
	
	protected int rowLayoutRes() {
		return R.layout.audio_list_row_audio158710;
	}
	
	protected int trackFilesRes() {
		return R.array.Audio158710_track_files;
	}
	
	protected int trackTitlesRes() {
		return R.array.Audio158710_track_titles;
	}
	
	protected int trackDescriptionsRes() {
		return R.array.Audio158710_track_descriptions;
	}
	
	protected int trackTypesRes() {
		return R.array.Audio158710_track_types;
	}
	
	protected Class<?> playlistManagerClass() {
		return Audio158710_PlaylistManager.class;
	}
	
	/**
	 * The manager shares playlists through static state, so managerPlaylist and setManagerPlaylist
	 * are how a playlist travels between this screen and the manager service.
	 */
	protected Playlist managerPlaylist() {
		return Audio158710_PlaylistManager.getCurrentPlaylist();
	}
	
	protected void setManagerPlaylist(Playlist newPlaylist) {
		Audio158710_PlaylistManager.setCurrentPlaylist(newPlaylist);
	}
	
	protected PlaylistStatus managerStatus() {
		return Audio158710_PlaylistManager.readStatus(this);
	}
	
	protected boolean managerIsLoading() {
		return Audio158710_PlaylistManager.isLoading(this);
	}
	
	protected boolean managerIsExpanding() {
		return Audio158710_PlaylistManager.isExpanding(this);
	}
	
	protected boolean managerIsSaving() {
		return Audio158710_PlaylistManager.isSaving(this);
	}
	
	/**
	 * The factories give the lookup tasks screen-specific callbacks, each built with this activity
	 * and the item being looked up.
	 */
	protected OnlineTrackInfoTask.Callback newResolveCallback(AudioItem item) {
		return new Audio158710ResolveCallback(this, item);
	}
	
	protected TrackInfoListener newTrackInfoListener(AudioItem item) {
		return new Audio158710TrackInfoListener(this, item);
	}
	
	protected Runnable newEmptyTrackInfo(AudioItem item) {
		return new Audio158710EmptyTrackInfo(this, item);
	}
	
	protected Runnable newErrorToast() {
		return new Audio158710ErrorToast(this);
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The parent's onCreate runs first, so the content view and toolbar exist before the views
		// below are looked up.
		super.onCreate(savedInstanceState);
		setToolbarTitle(titleRes());
		
		// When the music controls are inflated, they need listeners!
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if(musicControls != null) {
			// With NO_ID the inflated root keeps the id from its own layout instead of taking one
			// from the stub.
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(ViewStub.NO_ID);
			View musicControlsView =  musicControls.inflate();
			if(musicControlsView == null) {
				// Hide the controls if unable to inflate
				musicControls.setVisibility(View.GONE);
			}
		}
		
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// The list view is required: later code calls recyclerView.getAdapter() without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);					
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if(sourceId == -1) {
			sourceId = AppSettings.getDefaultSourceId(this);
		}
		
		// Initialise data for track info
		boolean restoredState = false;
		// Restores track-info text, flags and the pending lookup. restoredState is true only when
		// a lookup was in progress, which, like an open info dialog, makes the playlist load
		// ignore the file's age.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			
			lastTrackUrl = savedInstanceState.getString("LastBad7Html");
			
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrack != null) {
				restoredState = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
						
		pendingAutoPlay = false;
		
		// When the manager is idle, the source is chosen here. An expandable playlist is loaded
		// from its file; otherwise the list is built at once from the four resource arrays with
		// the stored modes and shown. When the manager is busy, its broadcast will deliver the
		// list, and only the refresh flags and spinner are set.
		if(!managerIsLoading()) {
			// Check if the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this,
					trackTypesRes(),
					trackFilesRes());
			
			if(playlistExpandable) {
				refreshPending = true;
				
				// Load with a max-age of one day, or the existing file when restoring state
				loadPlaylist(restoredState || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
											
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = playlistId();

				// Create the playlist from the arrays
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
					trackFilesRes(),
					trackTitlesRes(),
					trackDescriptionsRes(),
					trackTypesRes());

				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = loadShuffleMode();
				trackExpander.repeatMode = loadRepeatMode();
				trackExpander.activityClassName = getClass().getName();
				playlist = trackExpander.build();

				refreshPlaylistView();
			}
					
		} else {
			// On a fresh start the refresh item depends on whether the playlist is expandable;
			// after recreation the saved values already restored above stand.
			if(savedInstanceState == null) {
				// Ensure the playlist is set to refresh
				playlistExpandable = Playlist.isExpandable(this,
						trackTypesRes(),
						trackFilesRes());
				refreshPending = playlistExpandable;
			}
			
			if(managerIsExpanding()) {
				startRefreshIndicator();
			}
		}
				
		// Change the volume button to change media volume, not ringtone/notification
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			lastRotation = display.getRotation();
		}
		
		// Theme-based tints apply until onToolbarSwatchReady supplies real colours.
		applyToolbarTint(-1);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Saves the scroll position and playback index each time the screen leaves the foreground,
		// so refreshPlaylistView can scroll back to it.
		savePlaylistPosition();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Nothing to do at present
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		
		if(pendingTrack != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		
		savedState.putString("LastBad7Html", lastTrackUrl);
		
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is open and its view exists;
		// otherwise the key is left out and onCreate restores 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedState.putBoolean("NeedRefreshAction", refreshPending);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		
		// Nothing to do at present
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// Find the refresh button and set the status for the refresh animation
		if(refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			
			// Start the indeterminate progress bar if required
			if(progressPending) {
				startRefreshIndicator();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds the audio service, with BIND_AUTO_CREATE creating it if needed, unless a binding
		// is already held or pending. The result arrives in playbackConnection.
		if((!serviceBound)
		&& !serviceBinding)	{
			// Start and bind the audio service
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev637484.app628912.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev637484.app628912.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind the offline cache service; the connection loads this screen's cache
		if(!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register to be notified of Audio Service events
		if(audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev637484.app628912.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev637484.app628912.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev637484.app628912.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev637484.app628912.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev637484.app628912.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			
			if(audioReceiver != null) {
				// With the permission argument, only senders holding that permission can deliver
				// these playback events.
				registerReceiver(audioReceiver, filter, "com.mivorio.dev637484.app628912.permission.BROADCAST", null);
			}
		}
		
		// Register to be notified of set ringtone events
		if(ringtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev637484.app628912.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev637484.app628912.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, setRingtoneFilter);
			}
		}
		
		// Register to be notified of offline cache events
		if(cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev637484.app628912.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, cacheFilter);
		}
		
		// Register to be notified of playlist events
		if(playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev637484.app628912." + screenName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev637484.app628912." + screenName() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev637484.app628912." + screenName() + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev637484.app628912." + screenName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev637484.app628912." + screenName() + ".PlaylistManager.broadcast.ERROR");
			
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Syncs the transport straight away. If the service is not bound yet, the seek bar is
		// disabled until onServiceConnected refreshes again.
		refreshPlaybackUi();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved on every stop, unless the manager is already saving, so
		// shuffle or repeat changes made here survive.
		if(playlistExpandable
		&& !managerIsSaving()) {
			savePlaylist();
		}
		
		// Cancel any operations if window is hidden
		if(cacheTask != null) {
			// A running cache sync is cancelled; the next LOADED broadcast after onStart starts a
			// fresh one.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding is tied to these flags so onStart can bind again cleanly. audioService keeps
		// its reference until onDestroy.
		if(serviceBound || serviceBinding) {
			// Unbind from the audio service
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		// onServiceConnected starts the blinking again after the next start if playback is paused
		if(blinker != null) {
			if(currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		
		if(cacheBound) {
			// Unbind from the offline cache service
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Unregister from event notifications
		if(audioReceiver != null) {			
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		if(cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
				
		// Cached views are dropped so the next refresh and title updates look them up again.
		titleView = null;
		seekBar = null;
		
		stopRefreshIndicator();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Cancel the track info task
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		
		audioService = null;
	}
	
	private int lastRotation = -1;
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the first fully visible row saved by savePlaylistPosition, or row 0 if none was
	 * saved.
	 */
	private void refreshPlaylistView() {
		if(recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter == null) {
				adapter = new PlaylistAdapter(this, this, this, playlist,
					rowLayoutRes());
				recyclerView.setAdapter(adapter);

			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
				if(listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}

			// Restore to current position
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if(settings != null) {
				int index = settings.getInt("listIndex", 0);
				if(layoutManager != null) {	
					layoutManager.scrollToPosition(index);
				}
			}

			// See if we should start playing the first track
			if(pendingAutoPlay
			&& playlist != null
			&& audioService != null) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped()
				|| (audioService.isPaused() && !currentPlaylist)) {
					playTrackAt(0);
				}

				pendingAutoPlay = false;
			}
		}
	}
	
	/**
	 * If the menu is not built yet, the request is remembered in progressPending and carried out
	 * by onCreateOptionsMenu.
	 */
	private void startRefreshIndicator() {
		// If the refresh item is already defined, then switch the icon to the progress bar
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			// If there is no menu yet, start it when the menu is ready
			progressPending = true;
		}
	}
	
	void stopRefreshIndicator() {
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		progressPending = false;
	}
	
	/**
	 * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens, so they agree with the toggle buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the shuffle menu item that matches the current mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if(shuffleSubMenu != null) {
				MenuItem checkItem = shuffleSubMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if(checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		
		// Check the repeat menu item that matches the current mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if(repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				
				int id = R.id.repeat_mode_off;
				switch(repeatMode) {
					case OFF: 
						id = R.id.repeat_mode_off;
						break;
						
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				
				MenuItem checkItem = repeatSubMenu.findItem(id);
				if(checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		
		switch(item.getItemId()) {
			case R.id.stop:
				if(audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				
				handled = true;
				break;
				
			// The scroll position is saved first, so the rebuilt list can scroll back to where the
			// user was.
			case R.id.refresh:
				savePlaylistPosition();
				
				expandPlaylist();
				
				handled = true;
				break;
				
			// Builds share text from what the service is playing when it is prepared: the
			// listening_to text for a now-playing title, plus the item's URI when it is shareable.
			// For example, "Song" with a shareable URI gives the listening_to text for "Song", a
			// space and the URI. Otherwise the playlist's current item is described. If both are
			// empty, the app name is used.
			case R.id.share:
				String songName = "";
				if(audioService != null
				&& audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null
					&& nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track))) {
						songName = getString(R.string.listening_to, nowPlaying);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null
					&& currentItem.hasShareableUri()) {
						if(songName.length() > 0) {
							songName = songName + " ";
						}
						songName = songName + currentItem.uri;
					}
					
				} else if(playlist != null
				&& playlist.getCurrentIndex() != -1) {
					songName = describeTrack(playlist.getCurrentItem());
				}
				
				if(songName.length() == 0) {
					songName = getString(R.string.listening_to, AppSettings.getAppName(this, sourceId));
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, songName);
				startActivity(sendIntent);
				
				handled = true;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			// Repeat choices take effect only with a playlist loaded; otherwise handled stays
			// false and the superclass sees the item.
			case R.id.repeat_mode_off:				
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Album, artist and year follow the title in brackets, separated by commas, and a shareable
	 * URL is added after a space. For example, title "Song", album "Album" and artist "Band" give
	 * "Song (Album, Band)". Without a title the URI is used alone. The result is wrapped in
	 * listening_to; with no title and no URI it is "", so callers use the app name.
	 */
	private String describeTrack(AudioItem item) {
		String songName = "";

		if(item != null) {
			if(item.title != null && item.title.length() > 0) {
				songName = item.title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Each part is added only when non-empty, with commas between the parts present,
				// for example title "Song" and year "1999" gives "Song (1999)".
				if(hasAlbum || hasArtist || hasYear) {
					songName = songName + " (";
					if(hasAlbum) {
						songName = songName + album;

						if(hasArtist) {
							songName = songName + ", " + artist;
						}
						if(hasYear) {
							songName = songName + ", " + year;
						}

					} else if(hasArtist) {
						songName = songName + artist;

						if(hasYear) {
							songName = songName + ", " + year;
						}
					} else if(hasYear) {
						songName = songName + year;
					}

					songName = songName + ")";
				}

				if(item.hasShareableUri()) {
					if(songName.length() > 0) {
						songName = songName + " ";
					}
					songName = songName + item.uri;
				}

			} else {
				// Without a title a non-empty URI is used as is, without the shareable check
				// applied above.
				if(item.uri != null && item.uri.length() > 0) {
					songName = item.uri;
				}
			}
		}

		return songName.length() > 0 ? getString(R.string.listening_to, songName) : "";
	}
	
	@Override
	public void onClick(View view) {
		if(view != null) {
			int id = view.getId();
			
			// Play hands this playlist to the service and asks for its current index, so it
			// resumes from the highlighted row rather than the service's own position.
			if(id == R.id.play) {
				if(audioService != null) {				
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					final Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.mivorio.dev637484.app628912.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev637484.app628912.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			
			} else if(id == R.id.pause) {
				if(audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				
			} else if(id == R.id.stop) {
				if(audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				
			} else if(id == R.id.prev) {				
				// When the service plays this list, previous and next go to the service. Otherwise
				// only the local playlist's current index moves and the rows are redrawn to show
				// the new highlight, with no sound started.
				if(isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
					
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if(listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				
				} else {
					Toast.makeText(Audio158710.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				
			} else if(id == R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
					
				} else if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
					if(listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				
				} else {
					Toast.makeText(Audio158710.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				
			} else if(id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored preference
				// rather than the playlist's field.
				if(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
			} else if(id == R.id.indicator_repeat) {
				// Each tap steps repeat through OFF, then ONE_TRACK, then ALL_TRACKS, then back to
				// OFF, with a toast naming the new mode.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				
				switch(repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	@Override
	public final void onItemClick(int position) {
		if(position >= 0) {
			playTrackAt(position);
		}
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Need to configure the context menu contents every time it is displayed
		if(playlist != null
		&& playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if(ringtoneAllowed
			&& hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if(notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if(alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			if(shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			
			// The offline cache entries, as the item's cache state allows
			if(item != null
			&& item.isDownloadable()
			&& !item.type.isLiveStream()) {
				// An item the cache service does not hold, or any item while the service is
				// unbound, reads as an empty entry, which leads to the download options.
				CacheItem cacheItem = (audioCacheService != null && audioCacheService.contains(item.uri)
					? audioCacheService.getItem(item.uri)
					: CacheItem.empty());
				// current means this row is the service's prepared current track of this playlist;
				// only then are pause, stop and restart offered.
				boolean current = (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && audioService.isPrepared());
				
				// A downloading entry offers only cancel. A downloaded one offers play or pause,
				// stop and restart when current, and delete. Anything else offers
				// download-and-play and download.
				if(cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					if(audioCacheService != null) {
						menu.add(13, position, Menu.NONE, R.string.cache_menu_cancel_download);
					}
				} else if(cacheItem.downloaded) {
					if(current && audioService.isPlaying()) {
						menu.add(16, position, Menu.NONE, R.string.cache_menu_pause);
					} else {
						menu.add(14, position, Menu.NONE, R.string.cache_menu_play);
					}
					if(current) {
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
	
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = false;
		
		int position = item.getItemId();
		if(position != -1) {
			switch(item.getGroupId())	{
				case 1:
					if(ringtoneAllowed) {
						if(canWriteSettings()) {
							// Group numbers 1 to 3 double as permission request codes, so the
							// permission callbacks know which sound type to set.
							ensureStoragePermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
					
				case 2:
					if(notificationAllowed) {
						if(canWriteSettings()) {
							ensureStoragePermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
					
				case 3:
					if(alarmAllowed) {
						if(canWriteSettings()) {
							ensureStoragePermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
					
				case 4:
					if(shareAllowed) {
						Intent shareIntent = null;
						
						if(playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							
							if(selectedItem != null) {
								String subject = describeTrack(selectedItem);
								if(subject.length() == 0) {
									subject = getString(R.string.listening_to,
										AppSettings.getAppName(this, sourceId));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
								
							} else {
								Toast.makeText(Audio158710.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
							
						} else {
							Toast.makeText(Audio158710.this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						
						if(shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
					
				case 6:
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
							
						if(selectedItem != null) {
							
							// Store the selected item, then show the progress dialog which fetches the info
							pendingTrack = selectedItem;
							// Dialog 3 is the progress dialog; onPrepareDialog starts the lookup
							// for pendingTrack when it is shown.
							showDialog(3);
						}						
					}
					break;
					
				case 11:
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
							
						if(selectedItem != null
						&& selectedItem.isDownloadable()
						&& !selectedItem.type.isLiveStream()) {
							if(audioCacheService != null) {
								// With the cache service bound, the download starts directly.
								// Otherwise the service is started by intent with AUTOPLAY true,
								// and the cache receiver plays a track when a broadcast carries
								// that extra with a URI found in the playlist.
								audioCacheService.download(selectedItem.uri, false, true);

							} else {
								// Call this action to launch the service
								final Intent intent = new Intent("com.mivorio.dev637484.app628912.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", true);
								
								startService(intent);
							}
						}						
					}
					break;
				
				case 12:
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
							
						if(selectedItem != null
						&& selectedItem.isDownloadable()
						&& !selectedItem.type.isLiveStream()) {
							if(audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, false);

							} else {
								// Call this action to launch the service
								final Intent intent = new Intent("com.mivorio.dev637484.app628912.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", false);
								
								startService(intent);
							}
						}						
					}
					break;
					
				case 13:
					// cancel download
					if(playlist != null
					&& audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
							
						if(selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				
				case 14:
					playTrackAt(position);
					break;

				case 15:
					playTrackAt(position);
					break;
					
				case 16:
					if(audioService != null
					&& playlist != null) {
						// Pause and stop act only when the chosen row is the service's current
						// track of this playlist; on any other row they do nothing.
						if(playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;

							// Don't start playing it now
							audioService.setResumeEnabled(false);

							final Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				
				case 17:
					if(audioService != null
					&& playlist != null) {
						if(playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;

							// Don't start playing it now
							audioService.setResumeEnabled(false);

							final Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				case 18:
					// Restart from the beginning
					if(audioService != null
					&& playlist != null) {
						// For the current track the service seeks to 0 and the stored cache
						// progress is reset. For any other row only the cache progress is reset,
						// which needs a bound cache service.
						boolean progressReset = false;
						
						if(playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
							audioService.startPosition = 0;

							// Don't start playing it now
							audioService.setResumeEnabled(false);
							
							// For the current track the service returns to the start before its
							// stored position is reset.
							audioService.seekTo(0);
							
							if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							
							progressReset = true;
							
						}  else if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
							
							progressReset = true;
						}
						
						if(progressReset) {
							// The list is redrawn only when a reset was actually sent.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				case 19:
					// Clear cache
					if(playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if(selectedItem != null) {
							// Deleting goes through the bound service when available, otherwise
							// through the DELETE action, which starts the service.
							if(audioCacheService != null) {
								audioCacheService.deleteFile(selectedItem.uri);

							} else {
								final Intent intent = new Intent("com.mivorio.dev637484.app628912.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", selectedItem.uri);
								
								startService(intent);
							}
						}
					}
					break;
					
				// Unknown groups return straight away, so super.onContextItemSelected is not
				// called a second time below.
				default:
					return super.onContextItemSelected(item);
			}
			
			handled = true;
		}
		
		return handled || super.onContextItemSelected(item);
	}
	
	/**
	 * Stores the first fully visible row, with NO_POSITION (-1, for example an empty list) stored
	 * as 0, together with the playlist's playback state and current track in this activity's own
	 * preferences.
	 */
	private void savePlaylistPosition() {
		if(layoutManager != null) {
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}
	
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstIndex);
				
					if(playlist != null) {
						// playbackState must be non-null here, since name() is called on it.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the write-settings request sent by requestWriteSettingsPermission. If the grant
		// was given and a request is pending, the storage step runs next; otherwise the pending
		// request is dropped.
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRequestCode != -1 && pendingRequestArg != -1) {
					ensureStoragePermission(pendingRequestCode, pendingRequestArg);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = managerStatus();
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				
			} else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch(id) {
			case 2:
			{
				// Set the various fields from the track info
				if(showingTrackInfo
				&& trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleText != null) {
						if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					
					// Construct the artist info
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if(artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if(artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if(artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if(artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					
					// Construct the album info
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if(albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if(albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if(albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if(albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					
					// Construct the year info
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if(yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if(yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if(yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if(yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					
					// Construct the shoutcast info
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if(shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if(shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if(shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if(shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					
					// Construct the description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if(descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							
							// Use a runnable to restore the scroll position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// Posting delays the scroll until the newly set text has been laid
								// out; scrolling at once could be cut short by a view that is not
								// yet tall enough.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if(descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if(descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			
			case 3:
			{
				// pendingTrack is copied because the helpers below run later, after the field
				// may have changed.
				final AudioItem currentPending = pendingTrack;
				
				if(currentPending != null) {
					// Streams fetch the shoutcast info asynchronously
					if(currentPending.type.isLiveStream()) {
						if(isNewTrackUrl(currentPending.uri)) {
							pendingTrack = currentPending;

							OnlineTrackInfoTask streamInfoTask = new OnlineTrackInfoTask(
									newResolveCallback(currentPending));
							trackInfoTask = streamInfoTask;

							streamInfoTask.execute(new String[] { currentPending.uri });

						} else {
							// Just show the old (unresolved) data
							showTrackInfo(currentPending, ResolvedTrack.empty());						
						}

					} else {
						pendingTrack = currentPending;
												
						TrackInfoListener resultListener = newTrackInfoListener(currentPending);

						if(currentPending.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(resultListener);
							trackInfoTask = assetInfoTask;

							try {
								String currentPendingUrl = currentPending.uri;
								
								String prefix = playlist != null ? playlist.assetFolder : null;
								if(prefix != null
								&& !"".equals(prefix)) {
									currentPendingUrl = prefix + "/" + currentPendingUrl;
								}
																
								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(currentPendingUrl) });

							} catch(IOException ex) {
								// When the asset cannot be opened, the lookup fields are cleared
								// and an empty result is posted, so the dialog still shows the
								// item's own title and description.
								ex.printStackTrace();

								trackInfoTask = null;
								pendingTrack = null;

								if(handler != null) {
									// Just show the old (unresolved) data
									handler.post(newEmptyTrackInfo(currentPending));
								}
							}

						} else {
							// Start an asynchronous task to fetch the track information
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(resultListener);
							trackInfoTask = remoteInfoTask;

							remoteInfoTask.execute(new String[] { currentPending.uri });
						}
					}
					
				} else {
					// Nothing to fetch: dismiss the progress dialog and say so
					if(handler != null) {
						// With no pending item there is nothing to look up, and the posted
						// runnable from newErrorToast runs on the UI thread.
						handler.post(newErrorToast());
					}
				}
			}
			break;
		}
	}
		
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {		
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Clear the flag for displaying the track again when the
								// dialog is restored.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								// Clear the flag for displaying the track again when the
								// dialog is restored.
								showingTrackInfo = false;
							}
						})
						.create();
				
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running lookup and removes
						// the dialog, so the next request builds a fresh one. Without a running
						// task the dialog is only dismissed.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							
							pendingTrack = null;
							
							removeDialog(3);
						}
					}
				});
				
				return progress;
		}
		
		return super.onCreateDialog(id);
	}
}
