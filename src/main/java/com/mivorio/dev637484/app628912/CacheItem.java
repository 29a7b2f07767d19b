package com.mivorio.dev637484.app628912;

/**
 * One entry of the audio cache, keyed in the map by the track's source URI. The screens read the
 * fields directly, after contains().
 */
public class CacheItem {

	/**
	 * Download and playback state of an entry. Stored and broadcast by name, never by ordinal.
	 */
	public enum CacheState {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** True while the entry has its file: set when a download finishes, cleared after a delete. */
	public boolean downloaded;
	/** Local file of the entry, "" until a download is set up. */
	public String path = "";
	/** Stored playback position. */
	public int progress;

	/** A fresh entry with no file, state NONE. */
	static CacheItem empty() {
		return new CacheItem();
	}

}
