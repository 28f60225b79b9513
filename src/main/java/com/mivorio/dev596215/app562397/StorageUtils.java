/*
 * Maps Environment.getExternalStorageState() to two answers. Reading the cache accepts storage
 * mounted read-write or read-only, while resuming downloads needs read-write. A
 * MEDIA_MOUNTED_READ_ONLY state therefore passes isStorageAvailable but fails canResumeDownloads,
 * and any unmounted or removed state fails both.
 */
package com.mivorio.dev596215.app562397;

import android.os.Environment;

/**
 * The state of the external storage that holds the audio cache.
 */
public class StorageUtils {

  /**
   * True when cached files can be read: the external storage is mounted.
   */
  public static boolean isStorageAvailable() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
  }

  /**
   * True when queued downloads can go on: the external storage is mounted writable.
   */
  public static boolean canResumeDownloads() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
