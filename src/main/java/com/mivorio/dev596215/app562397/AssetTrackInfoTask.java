/*
 * Loads the tag metadata of one bundled asset track on a background thread and reports it on the
 * main thread. doInBackground uses only the first descriptor it is given. It always releases the
 * retriever and closes the descriptor, and onPostExecute sends a null result to onTrackInfoError.
 */
package com.mivorio.dev596215.app562397;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through MediaMetadataRetriever.
 */
class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
  private final TrackInfoListener listener;

  AssetTrackInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
    AssetFileDescriptor fd = fds[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      return TrackMetadata.from(retriever);
    } catch (RuntimeException e) {
      // An unreadable source throws a RuntimeException here. It is turned into null, so the
      // listener gets the error callback instead of a crash.
      return null;
    } finally {
      try {
        // The returned value is fixed before this finally block runs, so an IOException from close
        // is only printed and does not change the result.
        retriever.release();
        fd.close();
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
