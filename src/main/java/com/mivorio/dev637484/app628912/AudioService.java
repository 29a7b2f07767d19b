package com.mivorio.dev637484.app628912;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;

/**
 * Plays the items of one playlist with a MediaPlayer: assets from the playlist's folder, local files,
 * remote files and live streams. Screens bind to it, hand it their playlist, send it the command
 * actions with startService and follow its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

	public static enum PlaybackState {
		Preparing, Playing, Paused, Stopped;

		/** Whether name names a constant, so valueOf takes it; false for null. */
		public static boolean isName(String name) {
			for (PlaybackState state : values()) {
				if (state.name().equals(name)) {
					return true;
				}
			}
			return false;
		}
	}

	public static final String ACTION_START = "com.mivorio.dev637484.app628912.audio.action.START";
	public static final String ACTION_PLAY = "com.mivorio.dev637484.app628912.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.mivorio.dev637484.app628912.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.mivorio.dev637484.app628912.audio.action.STOP";
	public static final String ACTION_PREVIOUS = "com.mivorio.dev637484.app628912.audio.action.PREVIOUS";
	public static final String ACTION_NEXT = "com.mivorio.dev637484.app628912.audio.action.NEXT";

	public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev637484.app628912.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev637484.app628912.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev637484.app628912.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev637484.app628912.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev637484.app628912.broadcast.ERROR";

	public static final String EXTRA_STATE = "com.mivorio.dev637484.app628912.extra.STATE";
	public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev637484.app628912.extra.PLAYER_TYPE";
	public static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev637484.app628912.extra.CURRENT_ITEM";
	public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev637484.app628912.extra.TRACK_INDEX";
	public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev637484.app628912.extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev637484.app628912.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev637484.app628912.extra.ERROR_MESSAGE";

	private static final String CHANNEL_ID = "com.mivorio.dev637484.app628912.playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Where the next track start begins, in milliseconds. It is used once and then goes back to 0.
	 */
	public int startPosition;
	// When set, the next track start begins where that track was last left instead.
	private boolean resumeEnabled;
	private String leftUri;
	private int leftPosition;

	private Playlist playlist;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private int playerType;
	private MediaPlayer player;
	private boolean prepared;
	private boolean streaming;
	private WifiLock wifiLock;

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Later clients get onRebind.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				if (ACTION_NEXT.equals(action)) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
				} else {
					playlist.previous();
				}
				// At an end of the list that does not wrap, the current track plays on.
				if (playlist.getCurrentIndex() != index) {
					startTrack();
				}
			}
		} else if (state == PlaybackState.Stopped) {
			// A null or unknown intent starts nothing.
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		state = PlaybackState.Stopped;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Keeps the given object, shared with the screen, and does not touch what is playing: the next
	 * track is taken from this list.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setResumeEnabled(boolean resumeEnabled) {
		this.resumeEnabled = resumeEnabled;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** A track is loaded: playing or paused. */
	public boolean isPrepared() {
		return prepared;
	}

	/** The current track comes over the network. */
	public boolean isStreaming() {
		return streaming;
	}

	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/** In milliseconds; -1 when unknown, as for live streams. */
	public int getDuration() {
		if (!prepared || currentItem.type.isLiveStream()) {
			return -1;
		}
		return player.getDuration();
	}

	/** In milliseconds; -1 when no track is loaded. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** POSITION_CHANGED follows once the seek completes. */
	public void seekTo(int position) {
		if (prepared) {
			player.seekTo(position);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/** Shuffling is done by the screens on the shared playlist; the service follows its order. */
	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Resumes when paused on that track, otherwise starts the track at index (-1: the first). */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (index == -1) {
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		boolean sameTrack = AudioItem.areSame(playlist.getItem(index), currentItem);
		if (sameTrack && state == PlaybackState.Paused) {
			requestAudioFocus();
			player.start();
			acquireWifiLock();
			setState(PlaybackState.Playing);
		} else if (!sameTrack || state == PlaybackState.Stopped) {
			playlist.setCurrentIndex(index);
			startTrack();
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			releaseWifiLock();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// Ends the service once no screen is bound any more.
		stopSelf();
	}

	/** Loads the playlist's current item and prepares it; Playing follows in onPrepared. */
	private void startTrack() {
		AudioItem item = playlist != null ? playlist.getItem(playlist.getCurrentIndex()) : null;
		if (item == null) {
			stop();
			return;
		}
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.assetFolder;
				AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			} else {
				// A path or file: uri plays from the file, anything else over the network, unless the
				// offline cache holds a download of it.
				File downloaded = new File(CachePreferences.generatePath(item.uri));
				Uri uri = downloaded.isFile() ? Uri.fromFile(downloaded) : Uri.parse(item.uri);
				String scheme = uri.getScheme();
				streaming = scheme != null && !"file".equals(scheme) && !"content".equals(scheme);
				player.setDataSource(this, uri);
			}
		} catch (Exception e) {
			e.printStackTrace();
			fail();
			return;
		}
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setState(PlaybackState.Preparing);
		Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(text);
		acquireWifiLock();
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		int position = resumeEnabled && currentItem.uri.equals(leftUri) ? leftPosition : startPosition;
		startPosition = 0;
		if (position > 0) {
			mp.seekTo(position);
		}
		requestAudioFocus();
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
		broadcast(intent);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A finished track is not one to resume.
		prepared = false;
		if (playlist == null) {
			stop();
			return;
		}
		playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED);
		startTrack();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			pause();
		}
	}

	/** Stopped first, then the error: the Stopped handlers clear the title the error is shown in. */
	private void fail() {
		String name = getNowPlayingText();
		stop();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.playback_error, name));
		broadcast(intent);
	}

	private void setState(PlaybackState state) {
		this.state = state;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		if (currentItem != null) {
			intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		}
		broadcast(intent);
		updateNotification();
	}

	/** Within the app, with the default category the screens' filters carry. */
	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			if (prepared && currentItem != null) {
				leftUri = currentItem.uri;
				leftPosition = player.getCurrentPosition();
			}
			player.release();
			player = null;
		}
		prepared = false;
		streaming = false;
		releaseWifiLock();
	}

	private void requestAudioFocus() {
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	private void acquireWifiLock() {
		if (streaming) {
			if (wifiLock == null) {
				wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
						.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-AudioService");
				wifiLock.setReferenceCounted(false);
			}
			wifiLock.acquire();
		}
	}

	private void releaseWifiLock() {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}

	/** In the foreground while preparing or playing, so playback goes on after the screens unbind. */
	private void updateNotification() {
		if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
				builder = new Notification.Builder(this, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(this);
			}
			builder.setSmallIcon(android.R.drawable.ic_media_play)
					.setContentTitle(getNowPlayingText())
					.setOngoing(true);
			startForeground(NOTIFICATION_ID, builder.build());
		} else {
			stopForeground(true);
		}
	}
}
