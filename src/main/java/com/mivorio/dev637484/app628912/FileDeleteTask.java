package com.mivorio.dev637484.app628912;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and hands the outcome to its callback on the main thread:
 * true when every file given was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface FileDeleteCallback {
		void onComplete(boolean result);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean result = paths.length > 0;
		for (String path : paths) {
			if (!new File(path).delete()) {
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onComplete(result);
		}
	}

}
