package com.mivorio.dev637484.app628912;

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
    // The form with headers reads http(s) URLs; setDataSource(String) takes local paths only.
    return TrackInfo.read(retriever -> retriever.setDataSource(params[0], new HashMap<String, String>()), TAG);
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    listener.onTrackInfo(info);
  }
}
