package com.mivorio.dev637484.app628912;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.util.AtomicFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map it is given to a cache file (a bare name in the app's private files) and
 * broadcasts SAVED, or ERROR. The old file stays intact until the new one is complete.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev637484.app628912.extra.FILENAME");
		if (fileName == null || fileName.length() == 0) {
			return;
		}
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev637484.app628912.extra.AUDIO_CACHE");
		if (cache == null) {
			broadcast("com.mivorio.dev637484.app628912.AudioCacheSaver.broadcast.ERROR", fileName);
			return;
		}
		AtomicFile file = new AtomicFile(getFileStreamPath(fileName));
		FileOutputStream stream = null;
		try {
			stream = file.startWrite();
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
			cache.write(out);
			out.flush();
			file.finishWrite(stream);
		} catch (IOException e) {
			e.printStackTrace();
			if (stream != null) {
				file.failWrite(stream);
			}
			broadcast("com.mivorio.dev637484.app628912.AudioCacheSaver.broadcast.ERROR", fileName);
			return;
		}
		broadcast("com.mivorio.dev637484.app628912.AudioCacheSaver.broadcast.SAVED", fileName);
	}

	private void broadcast(String action, String fileName) {
		Intent i = new Intent();
		i.setAction(action);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev637484.app628912.extra.FILENAME", fileName);
		sendBroadcast(i);
	}

}
