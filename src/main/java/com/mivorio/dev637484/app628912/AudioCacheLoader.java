package com.mivorio.dev637484.app628912;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file (a bare name in the app's private files) and broadcasts the map as LOADED,
 * or ERROR. A cache file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FILENAME");
		if (fileName == null || fileName.length() == 0) {
			return;
		}
		AudioCacheMap cache = new AudioCacheMap();
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(
					new AtomicFile(getFileStreamPath(fileName)).openRead()));
			try {
				cache.read(in);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// Nothing saved under this name yet: the empty map is loaded.
		} catch (IOException e) {
			e.printStackTrace();
			broadcast("com.mivorio.dev637484.app628912.AudioCacheLoader.broadcast.ERROR", fileName, null);
			return;
		}
		broadcast("com.mivorio.dev637484.app628912.AudioCacheLoader.broadcast.LOADED", fileName, cache);
	}

	private void broadcast(String action, String fileName, AudioCacheMap cache) {
		Intent i = new Intent();
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev637484.app628912.extra.FILENAME", fileName);
		if (cache != null) {
			i.putExtra("com.mivorio.dev637484.app628912.extra.AUDIO_CACHE", cache);
		}
		sendBroadcast(i);
	}

}
