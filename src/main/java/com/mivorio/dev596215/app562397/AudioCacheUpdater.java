/*
 * Records a finished download in the persisted cache map on a worker thread, then reports the
 * outcome by local broadcast. onCreate puts the service in the foreground before any intent is
 * handled. onHandleIntent uses the map the running AudioCacheService holds for the filename.
 * Failing that, it reads the map from the app's private file, or starts an empty one. It then
 * updates the entry and hands the map to AudioCacheSaver.writeCache. Every request ends in exactly
 * one broadcast, SAVED or ERROR.
 */
package com.mivorio.dev596215.app562397;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Marks a download done in a state file that is not open (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the entry KEY is pinned, DOWNLOADED, and its file is PATH.
 * The map is taken from AudioCacheService.getCache or read from the file, and written back. It
 * answers SAVED (with all extras of the request) or ERROR (with KEY). It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The notification uses the cache service's channel and a system sync icon, so no layout of
    // its own is needed.
    startForeground(R.id.cache_updater_notification,
        new NotificationCompat.Builder(this, AudioCacheService.AUDIO_CACHE_CHANNEL_ID)
            .setContentTitle(getString(R.string.cache_saving))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
    String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
    Intent broadcast = new Intent();
    // Receivers match only if their filters list CATEGORY_DEFAULT, since every category on an
    // intent must be in the filter.
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    try {
      // Updating the map the cache service holds keeps its in-memory copy equal to what is
      // written; when it gives null, the map is rebuilt from the file instead.
      AudioCacheMap cache = AudioCacheService.getCache(filename);
      if (cache == null) {
        // With no file yet the map starts empty, so the first completed download is still saved.
        cache = new AudioCacheMap(null);
        File file = getFileStreamPath(filename);
        if (file.exists()) {
          DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
          try {
            cache = AudioCacheMap.read(in);
          } finally {
            in.close();
          }
        }
      }
      // Only the base name is stored: a path ending in "cache/abc.mp3" gives the entry "abc.mp3".
      cache.setFileName(key, new File(path).getName());
      cache.setPinned(key, true);
      cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      AudioCacheSaver.writeCache(this, filename, cache);
      broadcast.setAction("com.mivorio.dev596215.app562397.AudioCacheUpdater.broadcast.SAVED");
      // Echoing every extra of the request lets a receiver match the reply to the request it sent.
      broadcast.putExtras(intent.getExtras());
    } catch (IOException | IllegalArgumentException e) {
      // An unreadable file, a failed write or a bad argument ends in ERROR, which carries only
      // KEY.
      e.printStackTrace();
      broadcast.setAction("com.mivorio.dev596215.app562397.AudioCacheUpdater.broadcast.ERROR");
      broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
