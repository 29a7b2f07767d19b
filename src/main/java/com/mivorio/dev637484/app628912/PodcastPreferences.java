package com.mivorio.dev637484.app628912;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default shared preferences.
 */
public final class PodcastPreferences {

	static final String PLAYER_TYPE = "player_type";

	/** Base address of the media server the playlists' remote files and live streams live on. */
	static final String MEDIA_BASE_URL = "media_base_url";

	static final String DEFAULT_MEDIA_BASE_URL = "http://localhost:8080/";

	private PodcastPreferences() {
	}

	/**
	 * @return The stored player type, STREAM when none or an unknown name is stored.
	 */
	public static PlayerType getPlayerType(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String name = prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name());
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return PlayerType.STREAM;
	}

	/**
	 * Reads the media server address setting.
	 *
	 * @return The base address, always ending with '/'.
	 */
	public static String getMediaBaseUrl(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String url = prefs.getString(MEDIA_BASE_URL, DEFAULT_MEDIA_BASE_URL);
		if (url == null || url.length() == 0) {
			url = DEFAULT_MEDIA_BASE_URL;
		}
		if (!url.endsWith("/")) {
			url = url + "/";
		}
		return url;
	}
}
