/*
 * Keeps an in-memory map of cached audio files, starts their downloads and persists or reloads the
 * map by handing it to separate loader and saver services. Three inner receivers take the
 * downloader's, loader's and saver's result broadcasts, update the map or the in-flight state, and
 * re-announce the results as AudioCache broadcasts. The fields loadingFile, savingFile, loadedFile
 * and pendingFile are shared by those receivers and by loadCache, saveCache and requestCache.
 * Switching to another cache file first saves the loaded one, and the saver's result then triggers
 * the load of the pending file. The CacheStore accessors delegate to the map and return empty
 * defaults once onDestroy has set it to null.
 */
package com.mivorio.dev637484.app628912;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

	/**
	 * Turns downloader progress and results into map state changes and AudioCache broadcasts. It
	 * handles only URIs the map already contains, so broadcasts for downloads the map does not
	 * know about are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev637484.app628912.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// The map entry is created in download() before the downloader starts, so a
					// URI that is missing here was not queued through this map.
					if (cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						Intent bcIntent = new Intent();
					    bcIntent.setAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.DOWNLOADING");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", fromUri);
					    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.TO_PATH", toPath);
						sendBroadcast(bcIntent);
					}
				}				
			} 
			if ("com.mivorio.dev637484.app628912.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.contains(fromUri)) {
						String toPath = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.TO_PATH");
						// The flag marks the file as present on disk before the status moves to
						// DOWNLOADED.
						cache.setFlag(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						// Autoplay is passed from the downloader's broadcast to listeners
						// unchanged, defaulting to false when the extra is absent.
						boolean autoplay = intent.getBooleanExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", false);
						Intent bcIntent = new Intent();
					    bcIntent.setAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.DOWNLOADED");
						bcIntent.addCategory(Intent.CATEGORY_DEFAULT );
					    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", fromUri);
					    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.TO_PATH", toPath);
					    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", autoplay);
						sendBroadcast(bcIntent);
					}
				}
			} else if ("com.mivorio.dev637484.app628912.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					}
				}
			} else if ("com.mivorio.dev637484.app628912.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.ERROR_MESSAGE");
						// A non-empty downloader message is forwarded in the FILE extra. Otherwise
						// broadcastError() sends an error whose FILE extra is empty.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent bcIntent = new Intent();
						    bcIntent.setAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.ERROR");
							bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.FILE", errorMessage);
							sendBroadcast(bcIntent);
						} else {
							broadcastError();
						}
					}
				}
			}
		}

	}

	/**
	 * Takes the loader service's results. It accepts only a result whose FILENAME equals
	 * loadingFile, so the result of a load that was superseded by a later loadCache call for
	 * another file is ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev637484.app628912.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					loadedFile = fileName;
					// The whole map is replaced by the one carried in the broadcast, so items in
					// the previous map are dropped rather than merged.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev637484.app628912.extra.AUDIO_CACHE");
					if (fileName.equals(pendingFile)) {
						pendingFile = "";
					}
					// The received map is a new object, so the status listener has to be attached
					// to it again for status changes to keep being broadcast and forwarded.
					cache.setListener(new CacheStore.CacheListener() {

						@Override
						public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
							broadcastStatus(fileName, state);
							if (listener != null)
								listener.onStatusChanged(fileName, state);
						}

					});
				    broadcastLoaded(fileName);
					// In-flight state is cleared only after the LOADED broadcast, and loadedFile
					// is set only here. A requested file counts as loaded only once this broadcast
					// has arrived.
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev637484.app628912.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev637484.app628912.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}

	}

	/**
	 * Takes the saver service's results. In all three outcomes (saved, cancelled or error) it
	 * clears the saving state and then loads any pending file. A failed save therefore does not
	 * block the switch that requestCache asked for.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev637484.app628912.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastSaved(fileName);
					saving = false;
					savingFile = "";
					// pendingFile is cleared after loadCache returns. loadCache also clears it
					// when the names match.
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev637484.app628912.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev637484.app628912.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}

	}

	/**
	 * loadingFile and savingFile are empty whenever no load or save is in flight. loadCache and
	 * saveCache compare against them to skip a repeated request for the same file.
	 */
	private String loadingFile;
	private boolean loading;
	private String savingFile;
	private boolean saving;

	/**
	 * Name of the file whose contents are in the map. onDestroy saves the map back under this
	 * name.
	 */
	private String loadedFile = "";
	// Cache file to load once the currently loaded one has been saved.
	private String pendingFile = "";

	/**
	 * Replaced wholesale on each successful load and set to null in onDestroy, which is why every
	 * accessor checks for null.
	 */
	private CacheStore cache = new AudioCacheMap();
	/**
	 * External listener that receives each map status change after it has been broadcast.
	 */
	private CacheStore.CacheListener listener;
	private final Handler handler = new Handler();

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service, so bound clients can call
		// the CacheStore methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		// Every status change reported by the map is broadcast first and then passed to the
		// external listener, if one is set.
		cache.setListener(new CacheStore.CacheListener() {

			@Override
			public final void onStatusChanged(String fileName, CacheItem.CacheState state) {
				broadcastStatus(fileName, state);
				if (listener != null)
					listener.onStatusChanged(fileName, state);
			}

		});
		// Each receiver is created and registered only while its field is null. onDestroy sets
		// these fields back to null after unregistering, so receivers are never registered twice.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev637484.app628912.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev637484.app628912.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev637484.app628912.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev637484.app628912.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, downloaderFilter);
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev637484.app628912.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev637484.app628912.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev637484.app628912.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev637484.app628912.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev637484.app628912.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev637484.app628912.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * On API 33 and later the receiver is registered as not exported, so it takes broadcasts from
	 * this app only. Older versions use the two-argument registration.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered first, so the saver's result for the final save below is
		// not handled by this instance.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFile before saveCache keeps its same-file guard from skipping the
			// final save. When no file was ever loaded, loadedFile is empty and nothing is saved.
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		saveCache(loadedFile);
		if (cache != null) {
			cache.setListener(null);
		}
		// Must come after saveCache, which does nothing once the map is null. From here on the
		// accessors return their defaults.
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// START and SET_ITEM do nothing beyond making sure the service is running.
		if (action.equals("com.mivorio.dev637484.app628912.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev637484.app628912.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				// A missing or empty FILENAME extra falls back to this default cache file. The
				// same fallback applies to LOAD_CACHE.
				fileName = "com.mivorio.dev637484.app628912_cache.dat";
			}
			saveCache(fileName);
		} else if (action.equals("com.mivorio.dev637484.app628912.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) {
				fileName = "com.mivorio.dev637484.app628912_cache.dat";
			}
			loadCache(fileName);
		} else if (action.equals("com.mivorio.dev637484.app628912.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev637484.app628912.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev637484.app628912.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", false);
			download(url, overwrite, autoplay);
		} else if (action.equals("com.mivorio.dev637484.app628912.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FROM_URI");
			// The URI is passed as is. deleteFile returns at once for a null or empty URI.
			deleteFile(url);
		}
		// The system does not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public final boolean contains(String fileName) {
		boolean result = false;
		if (cache != null) {
			result = cache.contains(fileName);
		}
		return result;
	}

	@Override
	public final boolean hasFile(String fileName) {
		boolean result = false;
		if (cache != null) {
			result = cache.hasFile(fileName);
		}
		return result;
	}

	@Override
	public final CacheItem.CacheState getStatus(String fileName) {
		// Each getter starts from an empty default (NONE, an empty string or CacheItem.empty())
		// and keeps it when the map is null.
		CacheItem.CacheState result = CacheItem.CacheState.NONE;
		if (cache != null) {
			result = cache.getStatus(fileName);
		}
		return result;
	}

	@Override
	public final String getPath(String fileName) {
		String result = "";
		if (cache != null) {
			result = cache.getPath(fileName);
		}
		return result;
	}

	@Override
	public final String getFileName(String fileName) {
		String result = "";
		if (cache != null) {
			result = cache.getFileName(fileName);
		}
		return result;
	}

	@Override
	public final String generatePath(String fileName) {
		String result = "";
		if (cache != null) {
			result = cache.generatePath(fileName);
		}
		return result;
	}

	@Override
	public final CacheItem getItem(String fileName) {
		CacheItem result = CacheItem.empty();
		if (cache != null) {
			result = cache.getItem(fileName);
		}
		return result;
	}

	@Override
	public final String getCacheDirPath() {
		String result = "";
		if (cache != null) {
			result = cache.getCacheDirPath();
		}
		return result;
	}

	@Override
	public final void setListener(CacheStore.CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fileName, int progress) {
		if (cache != null) {
			cache.setProgress(fileName, progress);
		}
	}

	@Override
	public final void setProgressStatus(String fileName, int progress, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setProgressStatus(fileName, progress, status);
		}
	}

	@Override
	public final void setStatus(String fileName, CacheItem.CacheState status) {
		if (cache != null) {
			cache.setStatus(fileName, status);
		}
	}

	@Override
	public final void setPath(String fileName, String path) {
		if (cache != null) {
			cache.setPath(fileName, path);
		}
	}

	@Override
	public final void setFlag(String fileName, boolean flag) {
		if (cache != null) {
			cache.setFlag(fileName, flag);
		}
	}

	/**
	 * Starts the loader service and records the request. The map is replaced only when the
	 * matching LOADED broadcast arrives. A request for a different file while another load is in
	 * flight replaces loadingFile, and the earlier result is then ignored.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cache != null) {
				if (!fileName.equals(loadingFile)) {
					Intent loadIntent = new Intent(this, AudioCacheLoader.class);
					loadIntent.putExtra("com.mivorio.dev637484.app628912.extra.FILENAME", fileName);
					loading = true;
					loadingFile = fileName;
					startService(loadIntent);
					if (fileName.equals(pendingFile)) {
						pendingFile = "";
					}
				}
			}
		}
	}

	private void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (cache != null) {
				if (!fileName.equals(savingFile)) {
					Intent saveIntent = new Intent(this, AudioCacheSaver.class);
					// The map travels to the saver as a Parcelable extra. This cast requires the
					// store to be an AudioCacheMap.
					saveIntent.putExtra("com.mivorio.dev637484.app628912.extra.AUDIO_CACHE", (AudioCacheMap) cache);
					saveIntent.putExtra("com.mivorio.dev637484.app628912.extra.FILENAME", fileName);
					saving = true;
					savingFile = fileName;
					startService(saveIntent);
				}
			}
		}
	}

	/**
	 * Switches the service to another cache file without losing the current one. fileName must not
	 * be null. Example: loadedFile "a.dat", request "b.dat" sets pendingFile to "b.dat" and saves
	 * "a.dat", and the saver's result then loads "b.dat". With nothing loaded, the load starts
	 * directly. Requesting the file already loaded just drops any pending switch.
	 */
	public final void requestCache(String fileName) {
		if (fileName.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(fileName);
			} else {
				if (!fileName.equals(loadedFile)) {
					pendingFile = fileName;
					// If a save of loadedFile is already running, saveCache skips it, and the
					// pending file is still loaded when that save's result arrives.
					saveCache(loadedFile);
				} else {
					pendingFile = "";
				}
			}
		}
	}

	final void broadcastSaved(String fileName) {
		Intent bcIntent = new Intent();
	    bcIntent.setAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.SAVED");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.FILENAME", fileName);
		sendBroadcast(bcIntent);
	}

	final void broadcastLoaded(String fileName) {
		Intent bcIntent = new Intent();
	    bcIntent.setAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.LOADED");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.FILENAME", fileName);
		sendBroadcast(bcIntent);
	}

	/**
	 * The status goes out as its enum name string in STATUS, and the file goes in FILE.
	 */
	final void broadcastStatus(String filename, CacheItem.CacheState status) {
		Intent bcIntent = new Intent();
	    bcIntent.setAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.STATUS_CHANGE");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT );
	    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.STATUS", status.name());
	    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.FILE", filename);
		sendBroadcast(bcIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent bcIntent = new Intent();
	    bcIntent.setAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.DELETED");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", fromUri);
	    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.TO_PATH", toPath);
		sendBroadcast(bcIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent bcIntent = new Intent();
	    bcIntent.setAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.CANCELLED");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT );
	    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.FILENAME", filename);
		sendBroadcast(bcIntent);
	}

	final void broadcastError() {
		Intent bcIntent = new Intent();
	    bcIntent.setAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.ERROR");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.FILE", "");
		sendBroadcast(bcIntent);
	}

	/**
	 * Unlike the no-argument form, this one carries a message in ERROR_MESSAGE and names the file
	 * in FILE.
	 */
	final void broadcastError(String message, String filename) {
		Intent bcIntent = new Intent();
	    bcIntent.setAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.ERROR");
		bcIntent.addCategory(Intent.CATEGORY_DEFAULT );
	    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.ERROR_MESSAGE", message);
	    bcIntent.putExtra("com.mivorio.dev637484.app628912.extra.FILE", filename);
		sendBroadcast(bcIntent);
	}

	/**
	 * Only a DOWNLOADING entry gets a cancel request sent to the downloader. Its status becomes
	 * CANCELLED later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 * QUEUED and all other states are left unchanged.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				CacheItem.CacheState status = cache.getStatus(fromUri);
				if (status == CacheItem.CacheState.QUEUED) {
					// a queued download is not cancelled here
				} else if (status == CacheItem.CacheState.DOWNLOADING) {
					Intent intent = new Intent("com.mivorio.dev637484.app628912.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", fromUri);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true as soon as the map lists the file, before the asynchronous delete has finished.
	 * The outcome arrives later as a DELETED or ERROR broadcast. It returns false when the map is
	 * null, the URI is empty, storage is not writable or the map does not list the file.
	 */
	public final boolean deleteFile(final String fromUri) {
		boolean result = false;
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) {
				if (CachePreferences.isStorageWritable()) {
					if (cache.hasFile(fromUri)) {
						final String path = cache.getPath(fromUri);
						result = true;
						// An empty stored path still returns true but changes nothing.
						if (path != null && path.length() > 0) {
							File f = new File(path);
							if (f.exists()) {
								FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback() {
									@Override
									public final void onComplete(boolean result) {
										if (result) {
											cache.setFlag(fromUri, false);
											cache.setStatus(fromUri, CacheItem.CacheState.READY);
											broadcastDeleted(fromUri, path);
										} else {
											String message = getString(R.string.unable_to_delete_file, path);
											broadcastError(message, fromUri);
										}
									}									
								};
								new FileDeleteTask(callback).execute(path);
							} else {
								cache.setFlag(fromUri, false);
								cache.setStatus(fromUri, CacheItem.CacheState.READY);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns true when the file is already cached or a download was started, and false when the
	 * map is null, the URI is empty or storage is not writable.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0) { 
				// The shortcut needs the map entry and the file on disk. If the file is listed but
				// missing, the code falls through and downloads it again. The overwrite argument
				// only controls this shortcut.
				if (!overwrite && cache.hasFile(fromUri)) {
					String path = cache.getPath(fromUri);
					File f = new File(path);
					if (f.exists()) {
						cache.setStatus(fromUri, CacheItem.CacheState.READY);
						Intent intent = new Intent();
					    intent.setAction("com.mivorio.dev637484.app628912.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
					    intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", fromUri);
					    intent.putExtra("com.mivorio.dev637484.app628912.extra.TO_PATH", path);
					    intent.putExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", autoplay);
						sendBroadcast(intent);
						return true;
					}
				}
				if (CachePreferences.isStorageWritable()) {
					// The entry is set to QUEUED before the downloader starts, so
					// FileDownloaderReceiver finds it through contains() when progress broadcasts
					// arrive.
					cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
					File cacheDirFile = new File(cache.getCacheDirPath());
					// Creates the cache directory if it is missing. mkdirs also creates any
					// missing parent directories.
					cacheDirFile.mkdirs();
					String toPath = cache.generatePath(fromUri);
					cache.setPath(fromUri, toPath);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", fromUri);
					// The path is read back from the map after setPath, so the downloader writes
					// to the path the map has recorded.
					intent.putExtra("com.mivorio.dev637484.app628912.extra.TO_PATH", cache.getPath(fromUri));
					intent.putExtra("com.mivorio.dev637484.app628912.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", autoplay);
					// The downloader is always told not to overwrite, whatever was passed to this
					// method.
					intent.putExtra("com.mivorio.dev637484.app628912.extra.OVERWRITE", false);
					ArrayList<String> array = new ArrayList<String>();
					array.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev637484.app628912.extra.UNACCEPTABLE_MIME_TYPES", array);
					startService(intent);
					return true;
				}
			}
		}
		return false;
	}

}
