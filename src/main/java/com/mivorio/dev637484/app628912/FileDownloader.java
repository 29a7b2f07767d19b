/*
 * Runs queued download requests one at a time on the IntentService worker thread, fetching a URI
 * over HTTP into a file and reporting each stage as a broadcast. onStartCommand runs on the main
 * thread before an intent is queued, so a CANCEL can set cancelRequested and the current
 * listener's cancelled flag while a transfer is under way. These fields are volatile because the
 * worker thread reads them. onHandleIntent reads the extras and calls download, which sends
 * DOWNLOADING and, on I/O failure, ERROR; afterwards onHandleIntent sends either CANCELLED or
 * DOWNLOADED. DownloadProgressListener turns HttpDownloadHelper's callbacks into PROGRESS
 * broadcasts.
 */
package com.mivorio.dev637484.app628912;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	
	private volatile boolean cancelRequested;
	/**
	 * URI of the current or most recent request, which onStartCommand matches to decide whether a
	 * URI-specific cancel applies.
	 */
	private volatile String sourceUri;
	/**
	 * Replaced for each download so onStartCommand and onDestroy can flag the transfer in
	 * progress.
	 */
	volatile DownloadProgressListener listener;
	
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file on success or when an existing file is kept. Returns null for null
	 * arguments, or after an IOException, which is first broadcast as ERROR. An
	 * IllegalArgumentException is not caught here and propagates out of onHandleIntent.
	 */
	private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if(fromUri == null || toPath == null) { return null; }

		File file = new File(toPath);
		// When the target is a directory, a file name guessed from fromUri is used inside it. If no
		// name can be guessed, the exception escapes the IOException handler.
		if(file.isDirectory()) {
			String name = URLUtil.guessFileName(fromUri, null, null);
			if(name != null) {
				file = new File(file, name);
			} else {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
		}

		// With overwrite off, an existing file is returned without any network access, and the
		// caller reports it as downloaded. saveToFile only ever leaves a complete file here.
		if(!overwrite && file.exists()) {
			return file;
		}

        // The Wi-Fi lock keeps the radio from sleeping during the transfer. It is
        // non-reference-counted, so a single release frees it however many acquires ran.
        WifiLock lock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(
            WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            try {
                if(lock != null) {
                    lock.setReferenceCounted(false);
                    try {
                        lock.acquire();
                    } catch(UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String path = file.getAbsolutePath();
                broadcastStarted(fromUri, path);
                // Stored in the field before the connection opens so that a cancel arriving
                // mid-transfer reaches this download's listener; the local keeps the same instance
                // for saveToFile.
                listener = new DownloadProgressListener(fromUri);
                DownloadProgressListener progress = listener;
                if(fromUri != null) {
                    HttpURLConnection conn =
                        HttpDownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if(conn != null) {
                        if(unacceptableMimeTypes != null) {
                            if(HttpDownloadHelper.hasContentType(conn, unacceptableMimeTypes)) {
                                conn.disconnect();
                                // FileNotFoundException is an IOException, so a rejected content
                                // type lands in the catch below: ERROR is broadcast with this
                                // message and download returns null.
                                throw new FileNotFoundException("Unacceptable content-type.");
                            }
                        }
                        HttpDownloadHelper.saveToFile(conn, file, progress);
                    }
                } else {
                    throw new IllegalArgumentException("spec cannot be null");
                }
            } catch(IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage());
                return null;
            }
        } finally {
            if(lock != null) {
                if(lock.isHeld()) {
                    lock.release();
                }
            }
        }
		return file;
	}

	/**
	 * One cancel can send this twice: once from onStartCommand when the cancel matches, and again
	 * from onHandleIntent once download returns.
	 */
	private void broadcastCancelled(String fromUri) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev637484.app628912.FileDownloader.broadcast.CANCELLED");
		i.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", fromUri);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(i);
	}

    private void broadcastStarted(String fromUri, String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev637484.app628912.FileDownloader.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev637484.app628912.extra.TO_PATH", path);
        sendBroadcast(i);
    }
	
	private void broadcastError(String fromUri, String message) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev637484.app628912.FileDownloader.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev637484.app628912.extra.ERROR_MESSAGE", message);
		sendBroadcast(i);
	}

	@Override
	public void onDestroy() {
		// Flagging the listener lets an in-flight transfer see the cancel through the return value
		// of its next progress callback.
		cancelRequested = true;
		if(listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was handled in onStartCommand; it only passes through the queue here.
		if("com.mivorio.dev637484.app628912.FileDownloader.action.CANCEL".equals(intent.getAction())) { return; }
		// A cancel ends only the download it was meant for; the next one in the queue starts afresh.
		cancelRequested = false;
		sourceUri = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev637484.app628912.extra.UNACCEPTABLE_MIME_TYPES");
		// When the extra is absent, an existing file is overwritten.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev637484.app628912.extra.OVERWRITE", true);
		
		if(sourceUri == null || toPath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
			return;
		}
		File downloadedFile = download(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		
		// Checked before the result, so a cancel that arrives after the bytes are saved still
		// reports CANCELLED rather than DOWNLOADED. A failed download that was also cancelled
		// sends both ERROR and CANCELLED.
		if(cancelRequested) {
			broadcastCancelled(sourceUri);
			return;
		}
		
		// Null arguments were rejected above, so a null result here means download already
		// broadcast ERROR.
		if(downloadedFile != null) {
			// AUTOPLAY is read only on success and echoed back to receivers unchanged.
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", false);
			broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), autoplay);
		}
	}
	
	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev637484.app628912.FileDownloader.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev637484.app628912.extra.TO_PATH", toPath);
		i.putExtra("com.mivorio.dev637484.app628912.extra.AUTOPLAY", autoplay);
		sendBroadcast(i);
	}
	
	/**
	 * Runs on the main thread, so a cancel takes effect while the worker is still blocked inside
	 * download.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(action != null && action.equals("com.mivorio.dev637484.app628912.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FROM_URI");
				// A cancel request without a URI cancels whatever is being downloaded
				if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri))) {
					cancelRequested = true;
					if(listener != null) { listener.cancelled = true; }
					// Sends sourceUri rather than fromUri, so a URI-less cancel still names the
					// download it affected.
					broadcastCancelled(sourceUri);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Callback handed to saveToFile: addBytes accumulates totalBytes, and onProgress broadcasts
     * the bytes so far with that total and returns the cancel flag to the caller.
     */
    private final class DownloadProgressListener implements HttpDownloadHelper.DownloadCallback {

        private long totalBytes;
        volatile boolean cancelled;
        private String fromUri;

        DownloadProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            if(!cancelled) {
                broadcastProgress(fromUri, bytesDownloaded, totalBytes);
            }
            // Once cancelled, it returns true and sends no more PROGRESS broadcasts.
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            totalBytes += bytes;
        }
    }

	private void broadcastProgress(String url, long bytesDownloaded, long totalBytes) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev637484.app628912.FileDownloader.broadcast.PROGRESS");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev637484.app628912.extra.FROM_URI", url);
		i.putExtra("com.mivorio.dev637484.app628912.extra.PROGRESS_BYTES", bytesDownloaded);
		i.putExtra("com.mivorio.dev637484.app628912.extra.TOTAL_BYTES", totalBytes);
		sendBroadcast(i);
	}
	
}
