/*
 * Callback for tag lookups. Success delivers a TrackMetadata, and unless onTrackInfoError is
 * overridden a failure arrives as onTrackInfoLoaded(null), so every implementation has to handle
 * null there.
 */
package com.mivorio.dev596215.app562397;

/**
 * Receives, on the main thread, the tags AssetTrackInfoTask or MetadataLoadTask read.
 */
interface TrackInfoListener {
  void onTrackInfoLoaded(TrackMetadata trackInfo);

  /** The tags could not be read. Listeners without their own error path get null tags. */
  default void onTrackInfoError() {
    onTrackInfoLoaded(null);
  }
}
