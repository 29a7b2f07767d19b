package com.mivorio.dev637484.app628912;

import android.media.MediaMetadataRetriever;

/** A track's tags as MediaMetadataRetriever reports them; a tag the file lacks is null. */
final class TrackInfo {
  final String title;
  final String artist;
  final String album;
  final String year;

  /** Reads the tags from a retriever whose data source is set. */
  TrackInfo(MediaMetadataRetriever retriever) {
    title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
  }
}
