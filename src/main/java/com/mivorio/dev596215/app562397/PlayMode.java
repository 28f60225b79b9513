package com.mivorio.dev596215.app562397;

/**
 * How an episode is played: either stream or download.
 */
public enum PlayMode {
  STREAM,
  DOWNLOAD
}
