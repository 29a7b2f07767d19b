package com.mivorio.dev637484.app628912;

/**
 * A live stream's statistics as its host's status page reports them. empty() stands for "no
 * statistics" and is compared by reference.
 */
final class ResolvedTrack {
  private static final ResolvedTrack EMPTY = new ResolvedTrack(0, 0, 0, 0, 0, 0, "");

  final int currentListeners;
  /** Non-zero while a source is connected (online). */
  final int status;
  final int peakListeners;
  final int maxListeners;
  final int uniqueListeners;
  /** In kbps. */
  final int bitrate;
  private final String songTitle;

  ResolvedTrack(int currentListeners, int status, int peakListeners, int maxListeners,
      int uniqueListeners, int bitrate, String songTitle) {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.songTitle = songTitle;
  }

  static ResolvedTrack empty() {
    return EMPTY;
  }

  /** The song now playing; "" when the host names none. */
  String getSongTitle() {
    return songTitle;
  }
}
