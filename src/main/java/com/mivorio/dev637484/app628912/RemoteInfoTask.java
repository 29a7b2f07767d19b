package com.mivorio.dev637484.app628912;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote (http/https) track; execute(String uri). */
final class RemoteInfoTask extends InfoTask<String, TrackInfo> {
  private static final String TAG = "RemoteInfoTask";

  private final TrackInfoListener listener;

  RemoteInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(String... params) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // The form with headers reads http(s) URLs; setDataSource(String) takes local paths only.
      retriever.setDataSource(params[0], new HashMap<String, String>());
      return new TrackInfo(retriever);
    } catch (RuntimeException e) {
      Log.w(TAG, "Cannot read the tags of " + params[0], e);
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        Log.w(TAG, "Cannot release the retriever", e);
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    listener.onTrackInfo(info);
  }
}
