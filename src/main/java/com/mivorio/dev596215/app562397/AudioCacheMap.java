/*
 * Holds per-uri CacheItem records (state, progress, file name, pinned flag) in a HashMap guarded
 * by the map's own monitor, and serializes them with write and read. Setters create an entry on
 * first use through obtain; getters return defaults for unknown uris. The status listener is
 * called outside the lock, and only when the state or the pinned flag actually changes. New file
 * names are made unique against both the cache directory and every entry's name.
 */
package com.mivorio.dev596215.app562397;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one state file, keyed by the track's uri. Screens, tasks and the cache
 * services use it from several threads, so every access is synchronized.
 */
public class AudioCacheMap {

  public interface DeleteListener {
    void onDeleted(String key, String filename, boolean deleted);
  }

  /**
   * A shared instance created with no delete listener.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /** The folder that holds the downloaded files; AudioCacheService sets it when created. */
  static File directory;

  /**
   * Set from outside. notifyStatus reads it once into a local, so a concurrent change cannot null
   * it between the check and the call.
   */
  AudioCacheManager.StatusListener statusListener;
  DeleteListener deleteListener;

  private final Map<String, CacheItem> items = new HashMap<>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /**
   * Callers must hold the lock. It creates a default CacheItem, so setters work on a uri never
   * seen before.
   */
  private CacheItem obtain(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }

  private void notifyStatus(String uri, CacheItem.CacheState status) {
    AudioCacheManager.StatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChange(uri, status);
    }
  }

  public void setStatus(String uri, CacheItem.CacheState status) {
    boolean changed;
    synchronized (this) {
      CacheItem item = obtain(uri);
      // Compared before assigning, so setting the same state twice sends no notification.
      changed = item.state != status;
      item.state = status;
    }
    // The listener runs after the lock is released, so it may call back into this map.
    if (changed) {
      notifyStatus(uri, status);
    }
  }

  public synchronized CacheItem.CacheState getStatus(String uri) {
    CacheItem item = items.get(uri);
    // An unknown uri reads as NONE without creating an entry, unlike the setters.
    return item != null ? item.state : CacheItem.CacheState.NONE;
  }

  public synchronized void setProgress(String uri, int progress) {
    obtain(uri).progress = progress;
  }

  /**
   * Progress is stored under the lock, then setStatus takes the lock again. Between the two steps,
   * a reader can see the new progress with the old state.
   */
  public void setProgress(String uri, int progress, CacheItem.CacheState status) {
    synchronized (this) {
      obtain(uri).progress = progress;
    }
    setStatus(uri, status);
  }

  public synchronized int getProgress(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item.progress : 0;
  }

  /**
   * A copy of the entry, or an empty one.
   */
  public synchronized CacheItem getItem(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item.copy() : CacheItem.empty();
  }

  public void setPinned(String uri, boolean pinned) {
    CacheItem.CacheState status;
    synchronized (this) {
      CacheItem item = obtain(uri);
      if (item.pinned == pinned) {
        return;
      }
      item.pinned = pinned;
      // The state is captured under the lock, so the listener gets the value that went with this
      // pinned change.
      status = item.state;
    }
    // Reported like a status change, so the change gets saved.
    notifyStatus(uri, status);
  }

  public synchronized boolean contains(String uri) {
    return items.containsKey(uri);
  }

  /**
   * True if the entry keeps a downloaded file; whether the file is still on disk is not checked.
   */
  public synchronized boolean hasCachedCopy(String uri) {
    CacheItem item = items.get(uri);
    return item != null && item.pinned;
  }

  /**
   * The full path of the cached file of a uri. Given a file name instead (a CacheItem's
   * fileName), the path of that file in the cache directory.
   */
  public synchronized String getFilePath(String uri) {
    CacheItem item = items.get(uri);
    // With no entry, the argument itself is used as the file name; for example, "a.mp3" with no
    // entry gives the path of a.mp3 in the directory.
    String name = item != null ? item.fileName : uri;
    if (name == null || name.length() == 0) {
      return "";
    }
    return new File(getDirectory(), name).getAbsolutePath();
  }

  public String getDirectory() {
    return directory != null ? directory.getAbsolutePath() : "";
  }

  /**
   * A name for the uri's file that no other file or entry uses yet, e.g. "episode.mp3", then
   * "episode-1.mp3".
   */
  public synchronized String createFileName(String uri) {
    String name = URLUtil.guessFileName(uri, null, null);
    int dot = name.lastIndexOf('.');
    // A dot at index 0 is not taken as a separator, so ".mp3" is all base and its next candidate
    // is ".mp3-1".
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    // Each try rebuilds from the base, so suffixes replace rather than stack: episode.mp3,
    // episode-1.mp3, episode-2.mp3.
    for (int i = 1; isNameTaken(name); i++) {
      name = base + "-" + i + extension;
    }
    return name;
  }

  private boolean isNameTaken(String name) {
    // Checks the disk first, then names already given to entries, whose files need not exist yet.
    if (new File(getDirectory(), name).exists()) {
      return true;
    }
    for (CacheItem item : items.values()) {
      if (name.equals(item.fileName)) {
        return true;
      }
    }
    return false;
  }

  public synchronized void setFileName(String uri, String fileName) {
    obtain(uri).fileName = fileName;
  }

  /**
   * Copies the other map's entries into this one; they replace entries of the same uri.
   */
  public void mergeFrom(AudioCacheMap other) {
    // Copies are taken holding only other's lock and inserted holding only this lock. The two
    // locks are never held together, so two maps merging into each other at once cannot block each
    // other.
    Map<String, CacheItem> copies = new HashMap<>();
    synchronized (other) {
      for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
        copies.put(entry.getKey(), entry.getValue().copy());
      }
    }
    synchronized (this) {
      // No listener is called for merged entries.
      items.putAll(copies);
    }
  }

  synchronized void write(DataOutputStream out) throws IOException {
    // Format: an int count, then for each entry the uri, file name and state name as UTF strings,
    // the progress int and the pinned boolean. read must take the fields in this same order.
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      // A null file name is stored as "", so after read it comes back as "" rather than null;
      // getFilePath returns "" for both.
      out.writeUTF(item.fileName != null ? item.fileName : "");
      out.writeUTF(item.state.name());
      out.writeInt(item.progress);
      out.writeBoolean(item.pinned);
    }
  }

  static AudioCacheMap read(DataInputStream in) throws IOException {
    // The map read back has no delete or status listener.
    AudioCacheMap map = new AudioCacheMap(null);
    // A count of zero or less gives an empty map.
    for (int i = in.readInt(); i > 0; i--) {
      String key = in.readUTF();
      CacheItem item = new CacheItem();
      item.fileName = in.readUTF();
      // valueOf throws IllegalArgumentException for an unknown name, which AudioCacheLoader turns
      // into ERROR.
      item.state = CacheItem.CacheState.valueOf(in.readUTF());
      item.progress = in.readInt();
      item.pinned = in.readBoolean();
      map.items.put(key, item);
    }
    return map;
  }
}
