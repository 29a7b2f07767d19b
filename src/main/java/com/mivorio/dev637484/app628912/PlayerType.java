package com.mivorio.dev637484.app628912;

/**
 * How the player gets its audio. The playback intents send the ordinal (0 = STREAM).
 */
public enum PlayerType {
	STREAM
}
