package com.mivorio.dev637484.app628912;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/** A track's tags as MediaMetadataRetriever reports them; a tag the file lacks is null. */
final class TrackInfo {
  /** Sets where a retriever reads a track from. */
  interface Source {
    void setOn(MediaMetadataRetriever retriever);
  }

  final String title;
  final String artist;
  final String album;
  final String year;

  /** Reads the tags from a retriever whose data source is set. */
  private TrackInfo(MediaMetadataRetriever retriever) {
    title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
  }

  /** @return The tags of the track source names, or null when they can't be read. */
  static TrackInfo read(Source source, String tag) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      source.setOn(retriever);
      return new TrackInfo(retriever);
    } catch (RuntimeException e) {
      Log.w(tag, "Cannot read the tags", e);
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        Log.w(tag, "Cannot release the retriever", e);
      }
    }
  }
}
