package com.mivorio.dev637484.app628912;

import java.util.Locale;

/** Formats a playback time in milliseconds as m:ss, or h:mm:ss from one hour up. */
public final class TimeFormat {

	private TimeFormat() {
	}

	public static String format(int time) {
		int seconds = time / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		seconds = seconds % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
