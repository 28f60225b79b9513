/*
 * Runs each save request in turn on its worker thread, with a foreground notification up while the
 * service lives. Every request ends with a broadcast, so the sender can tell success from failure.
 * writeCache is static and needs only a Context, so a map can also be saved without the service.
 */
package com.mivorio.dev596215.app562397;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files directory, and answers SAVED or ERROR with FILENAME. It is started as a foreground
 * service.
 */
public class AudioCacheSaver extends IntentService {

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Made foreground in onCreate, before any intent is handled; the notification uses the channel
    // id from AudioCacheService.
    startForeground(R.id.cache_saver_notification,
        new NotificationCompat.Builder(this, AudioCacheService.AUDIO_CACHE_CHANNEL_ID)
            .setContentTitle(getString(R.string.cache_saving))
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .build());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    // Starts as ERROR, and only a completed write turns it to SAVED, so a name with no registered
    // map also answers ERROR.
    String result = "com.mivorio.dev596215.app562397.AudioCacheSaver.broadcast.ERROR";
    AudioCacheMap cache = AudioCacheService.getCache(filename);
    // With no registered map, nothing is written and any existing file keeps its contents.
    if (cache != null) {
      try {
        writeCache(this, filename, cache);
        result = "com.mivorio.dev596215.app562397.AudioCacheSaver.broadcast.SAVED";
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    Intent broadcast = new Intent(result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  static void writeCache(android.content.Context context, String filename, AudioCacheMap cache) throws IOException {
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
        context.openFileOutput(filename, MODE_PRIVATE)));
    try {
      cache.write(out);
    } finally {
      // Closing flushes the buffer. It runs even when write throws, and the exception still
      // reaches the caller.
      out.close();
    }
  }
}
