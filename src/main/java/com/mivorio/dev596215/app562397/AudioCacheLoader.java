/*
 * Handles one request at a time on the IntentService worker thread, so reading the file never
 * blocks the main thread. The caller learns the outcome only through the local broadcast sent at
 * the end, whose action is one of three fixed strings.
 */
package com.mivorio.dev596215.app562397;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache state file from the app's files directory and registers the map under its name
 * (AudioCacheService.getCache) before it answers LOADED. FILE_NOT_FOUND and ERROR are the other
 * answers; each carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    String result;
    // getFileStreamPath resolves the name inside the app's private files directory, the same place
    // AudioCacheSaver writes to with openFileOutput.
    File file = getFileStreamPath(filename);
    if (!file.exists()) {
      result = "com.mivorio.dev596215.app562397.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    } else {
      try {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
          // registerCache is reached only after read returns a whole map; if reading throws, this
          // call registers nothing.
          AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
        } finally {
          in.close();
        }
        result = "com.mivorio.dev596215.app562397.AudioCacheLoader.broadcast.LOADED";
      } catch (IOException | IllegalArgumentException e) {
        e.printStackTrace();
        result = "com.mivorio.dev596215.app562397.AudioCacheLoader.broadcast.ERROR";
      }
    }

    Intent broadcast = new Intent(result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    // Passed back unchanged, or false when the request had no such extra, so the receiver sees the
    // flag of the request this answer belongs to.
    broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
        intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
