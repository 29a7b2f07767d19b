package com.mivorio.dev637484.app628912;

/**
 * The audio cache, keyed by source URI (the parameter is called fileName in places, but it is
 * always the URI).
 */
public interface CacheStore {

	interface CacheListener {
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}

	boolean contains(String uri);

	/** The entry's has-file flag, as set by setFlag. */
	boolean hasFile(String uri);

	/** NONE for an unknown URI. */
	CacheItem.CacheState getStatus(String uri);

	/** The entry's local file path, never null ("" for an unknown URI). */
	String getPath(String uri);

	/** Name of the entry's local file. */
	String getFileName(String uri);

	/** Where a download of uri is stored: the same file in getCacheDirPath() for the same URI. */
	String generatePath(String uri);

	/** The entry, or CacheItem.empty() for an unknown URI; never null. */
	CacheItem getItem(String uri);

	String getCacheDirPath();

	void setListener(CacheListener listener);

	void setProgress(String uri, int progress);

	/** Like setStatus, and stores the playback position too. */
	void setProgressStatus(String uri, int progress, CacheItem.CacheState state);

	/** Creates the entry when it is missing, and tells the listener. */
	void setStatus(String uri, CacheItem.CacheState state);

	/** Creates the entry when it is missing. */
	void setPath(String uri, String path);

	void setFlag(String uri, boolean flag);

}
