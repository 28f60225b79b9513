/*
 * Groups two empty marker interfaces in a holder class that cannot be instantiated, because its
 * only constructor is private.
 */
package com.mivorio.dev596215.app562397;

/**
 * The listener roles a playlist screen takes on besides the row listeners of PlaylistAdapter. The
 * screens declare them; nothing is called on them.
 */
public final class PlaylistCallbacks {

  private PlaylistCallbacks() {
  }

  public interface PlaylistChangeListener {
  }

  public interface PlaylistEventListener {
  }
}
