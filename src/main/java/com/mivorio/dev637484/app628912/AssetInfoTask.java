/*
 * Reads the tags of a track stored in the app's assets from an open descriptor and hands the
 * resulting TrackInfo to the listener given at construction.
 */
package com.mivorio.dev637484.app628912;

import android.content.res.AssetFileDescriptor;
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
    final AssetFileDescriptor afd = params[0];
    try {
      // The source is limited to the asset's start offset and length within the descriptor's file.
      return TrackInfo.read(retriever -> retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), TAG);
    } finally {
      // A close failure is only logged, so it never replaces the result.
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
