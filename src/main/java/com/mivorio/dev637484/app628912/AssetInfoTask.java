package com.mivorio.dev637484.app628912;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/** Reads an asset track's tags; execute(AssetFileDescriptor) closes the descriptor when done. */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo> {
  private static final String TAG = "AssetInfoTask";

  private final TrackInfoListener listener;

  AssetInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... params) {
    AssetFileDescriptor afd = params[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return new TrackInfo(retriever);
    } catch (RuntimeException e) {
      Log.w(TAG, "Cannot read the tags", e);
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        Log.w(TAG, "Cannot release the retriever", e);
      }
      try {
        afd.close();
      } catch (IOException e) {
        Log.w(TAG, "Cannot close the asset", e);
      }
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    listener.onTrackInfo(info);
  }
}
