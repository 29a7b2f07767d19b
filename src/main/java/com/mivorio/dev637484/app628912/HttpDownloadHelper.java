package com.mivorio.dev637484.app628912;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads for FileDownloader: opening the connection, checking its content type and
 * copying the body to a file with progress and cancellation.
 */
final class HttpDownloadHelper {

	/**
	 * Told the downloaded byte count now and then during a copy; returning true cancels it.
	 * addBytes adds to the expected total (the content length, when the server gives one).
	 */
	interface DownloadCallback {
		boolean onProgress(long bytesDownloaded);

		void addBytes(long bytes);
	}

	/** Minimum time between two onProgress calls during a copy. */
	private static final long PROGRESS_INTERVAL_MS = 500;

	private HttpDownloadHelper() {
	}

	/**
	 * Connects and reads the response headers. Never returns null: a failed connection, a URL
	 * that is not HTTP or an HTTP error status throws IOException (the message names the status).
	 */
	static HttpURLConnection openConnection(String url, String accept, String userAgent,
			int connectTimeoutMs, int readTimeoutMs) throws IOException {
		URLConnection c = new URL(url).openConnection();
		if (!(c instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP URL: " + url);
		}
		HttpURLConnection conn = (HttpURLConnection) c;
		conn.setConnectTimeout(connectTimeoutMs);
		conn.setReadTimeout(readTimeoutMs);
		conn.setInstanceFollowRedirects(true);
		if (accept != null) {
			conn.setRequestProperty("Accept", accept);
		}
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		int code = conn.getResponseCode();
		if (code < 200 || code >= 300) {
			String message = conn.getResponseMessage();
			conn.disconnect();
			throw new IOException("HTTP " + code + (message != null ? " " + message : ""));
		}
		return conn;
	}

	/** True when the response's MIME type (without parameters) is one of mimeTypes. */
	static boolean hasContentType(HttpURLConnection conn, Collection<String> mimeTypes) {
		String type = conn.getContentType();
		if (type == null) {
			return false;
		}
		int semicolon = type.indexOf(';');
		if (semicolon >= 0) {
			type = type.substring(0, semicolon);
		}
		type = type.trim().toLowerCase(Locale.US);
		for (String mimeType : mimeTypes) {
			if (type.equals(mimeType.toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the body into file. The bytes go to a ".part" file first, which takes file's name
	 * only once the copy is complete and not cancelled; a cancelled or failed copy deletes it, so
	 * file is never left partly written. A cancel returns normally.
	 */
	static void saveToFile(HttpURLConnection conn, File file, DownloadCallback callback) throws IOException {
		File part = new File(file.getPath() + ".part");
		boolean complete = false;
		try {
			int length = conn.getContentLength();
			if (length > 0 && callback != null) {
				callback.addBytes(length);
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				long total = 0;
				long lastReport = System.currentTimeMillis();
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					total += n;
					long now = System.currentTimeMillis();
					if (now - lastReport >= PROGRESS_INTERVAL_MS) {
						lastReport = now;
						if (callback != null && callback.onProgress(total)) {
							return;
						}
					}
				}
				// The last report also catches a cancel that came since the previous one.
				if (callback != null && callback.onProgress(total)) {
					return;
				}
			} finally {
				out.close();
				in.close();
			}
			if (file.exists() && !file.delete()) {
				throw new IOException("Unable to replace " + file);
			}
			if (!part.renameTo(file)) {
				throw new IOException("Unable to rename " + part + " to " + file);
			}
			complete = true;
		} finally {
			if (!complete) {
				part.delete();
			}
			conn.disconnect();
		}
	}

}
