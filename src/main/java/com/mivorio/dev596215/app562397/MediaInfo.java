/*
 * Holds the listener counts, bitrate and song title parsed from a server's status page; one shared
 * instance, with zero counts and an empty title, stands for no status.
 */
package com.mivorio.dev596215.app562397;

/**
 * What a Shoutcast server's 7.html status page reports about its stream.
 */
class MediaInfo {
  private static final MediaInfo EMPTY = new MediaInfo();

  /** Nonzero while a source is connected and the station is on air. */
  int status;
  int currentListeners;
  int uniqueListeners;
  int peakListeners;
  int maxListeners;
  int bitrate;
  String songTitle = "";

  /** The shared "no status" instance; callers compare against it by identity. */
  static MediaInfo empty() {
    return EMPTY;
  }

  String getSongTitle() {
    return songTitle;
  }
}
