/*
 * Read-only view of per-uri cache state and progress, with a callback type for state changes.
 */
package com.mivorio.dev596215.app562397;

/**
 * What lists need from the audio cache to show a track's state.
 */
public interface AudioCacheManager {

  CacheItem.CacheState getStatus(String uri);

  int getProgress(String uri);

  interface StatusListener {
    void onStatusChange(String filename, CacheItem.CacheState newStatus);
  }
}
