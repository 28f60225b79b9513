/*
 * Opens the url passed to execute() in a MediaMetadataRetriever on a worker thread and turns it
 * into TrackMetadata. On the main thread it then calls the listener: onTrackInfoLoaded with the
 * result, or onTrackInfoError when reading failed.
 */
package com.mivorio.dev596215.app562397;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote track, given its url, through MediaMetadataRetriever.
 */
class MetadataLoadTask extends TrackInfoTask<String, TrackMetadata> {
  private final TrackInfoListener listener;

  MetadataLoadTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackMetadata doInBackground(String... urls) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // If the source can't be opened, the RuntimeException becomes a null result, which
      // onPostExecute reports as an error.
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return TrackMetadata.from(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      try {
        retriever.release();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    if (metadata != null) {
      listener.onTrackInfoLoaded(metadata);
    } else {
      listener.onTrackInfoError();
    }
  }
}
