package com.mivorio.dev637484.app628912;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The offline cache settings and where downloaded audio files live. Its callers have no Context,
 * so it reads the application's, which MivorioApplication keeps once onCreate has run; until then
 * the settings read as their defaults and no cache directory is known.
 */
public final class CachePreferences {

	/** Default shared preferences keys. */
	static final String KEEP_DOWNLOADS = "cache_keep_downloads";
	static final String RESUME_DOWNLOADS = "cache_resume_downloads";

	private CachePreferences() {
	}

	/** Downloads and deletes need mounted external storage. */
	static boolean isStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** When off, the screens clear every entry's has-file flag (the files stay on disk). */
	static boolean isKeepDownloadsEnabled() {
		return getBoolean(KEEP_DOWNLOADS, true);
	}

	/** When on, the screens restart the downloads of their entries left QUEUED. */
	static boolean isResumeDownloadsEnabled() {
		return getBoolean(RESUME_DOWNLOADS, true);
	}

	private static boolean getBoolean(String key, boolean defaultValue) {
		Context context = MivorioApplication.appContext;
		if (context == null) {
			return defaultValue;
		}
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
	}

	/** The app's external audio cache folder, or "" while it is not available. */
	static String getCacheDirPath() {
		Context context = MivorioApplication.appContext;
		File dir = context != null ? context.getExternalFilesDir("audio_cache") : null;
		return dir != null ? dir.getAbsolutePath() : "";
	}

	/**
	 * The file a download of uri is stored in: named after the URI (a name-based UUID plus the
	 * URL's extension), so the same URI always maps to the same file, whichever screen's cache
	 * holds it. "" while the cache folder is not available.
	 */
	static String generatePath(String uri) {
		String dir = getCacheDirPath();
		if (dir.length() == 0) {
			return "";
		}
		String name = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		if (extension != null && extension.length() > 0) {
			name += "." + extension;
		}
		return new File(dir, name).getAbsolutePath();
	}

}
