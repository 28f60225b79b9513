/*
 * Holds the per-track cache record: a state whose label is a string resource, the saved position,
 * the cached file name and a pin flag. copy() gives a separate record, so changing one holder's
 * item leaves another holder's unchanged.
 */
package com.mivorio.dev596215.app562397;

import android.content.Context;

/**
 * The cache entry of one track: its state, the saved playback position, the name of its file in
 * the cache directory and whether that file is kept (pinned).
 */
public class CacheItem {

  public enum CacheState {
    /**
     * 0 stands for "no label"; getLabel turns it into an empty string and does no resource lookup.
     */
    NONE(0),
    READY(R.string.cache_state_ready),
    QUEUED(R.string.cache_state_queued),
    DOWNLOADING(R.string.status_downloading),
    DOWNLOADED(R.string.cache_state_downloaded),
    CANCELLED(R.string.cache_state_cancelled),
    ERROR(R.string.cache_state_error),
    STOPPED(R.string.cache_state_stopped),
    PLAYING(R.string.cache_state_playing),
    PAUSED(R.string.cache_state_paused),
    STREAMING(R.string.cache_state_streaming);

    private final int labelId;

    CacheState(int labelId) {
      this.labelId = labelId;
    }

    /**
     * The text shown for this state; NONE has none.
     */
    public String getLabel(Context context) {
      return labelId != 0 ? context.getString(labelId) : "";
    }
  }

  public boolean pinned;
  public String fileName = "";
  public CacheState state = CacheState.NONE;
  /** The playback position in ms. */
  public int progress;

  public static CacheItem empty() {
    return new CacheItem();
  }

  CacheItem copy() {
    // The strings and the enum are immutable, so the field-by-field copy shares nothing mutable
    // with the original.
    CacheItem item = new CacheItem();
    item.pinned = pinned;
    item.fileName = fileName;
    item.state = state;
    item.progress = progress;
    return item;
  }
}
