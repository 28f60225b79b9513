/*
 * Plain holder of four optional tags; from() fills all of them in one pass, asking the retriever
 * for title, artist, album and year as text.
 */
package com.mivorio.dev596215.app562397;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from a track; any of them may be null when the file has no such tag.
 */
class TrackMetadata {
  String title;
  String artist;
  String album;
  String year;

  /** Reads the tags from a retriever whose data source is set. */
  static TrackMetadata from(MediaMetadataRetriever retriever) {
    TrackMetadata metadata = new TrackMetadata();
    // extractMetadata returns null for a key the file lacks, which is how a field stays null.
    metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
    metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
    metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
    metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    return metadata;
  }
}
