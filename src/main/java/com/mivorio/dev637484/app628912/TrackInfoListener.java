package com.mivorio.dev637484.app628912;

/** Receives the tags an AssetInfoTask or RemoteInfoTask read, on the main thread. */
interface TrackInfoListener {
  /** info is null when the file's tags could not be read. */
  void onTrackInfo(TrackInfo info);
}
