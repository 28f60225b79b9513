package com.mivorio.dev596215.app562397;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks cached audio per state file. Downloads, saves, loads and inactive-cache updates run in
 * separate services, and their results return here as local broadcasts.
 */
public class AudioCacheService
    extends Service implements AudioCacheManager {
  ///////////////////////////////////////////////////////////////////////////
  // Definer
  ///////////////////////////////////////////////////////////////////////////

  public final static String ACTION_START = "com.mivorio.dev596215.app562397.AudioCache.action.START";
  public final static String ACTION_SAVE_CACHE = "com.mivorio.dev596215.app562397.AudioCache.action.SAVE_CACHE";
  public final static String ACTION_LOAD_CACHE = "com.mivorio.dev596215.app562397.AudioCache.action.LOAD_CACHE";
  public final static String ACTION_SET_ITEM = "com.mivorio.dev596215.app562397.AudioCache.action.SET_ITEM";
  public final static String ACTION_DOWNLOAD = "com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD";
  public final static String ACTION_DELETE = "com.mivorio.dev596215.app562397.AudioCache.action.DELETE";

  public final static String BROADCAST_STATUS_CHANGE = "com.mivorio.dev596215.app562397.AudioCache.broadcast.STATUS_CHANGE";
  public final static String BROADCAST_LOADED = "com.mivorio.dev596215.app562397.AudioCache.broadcast.LOADED";
  public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADING";
  public final static String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev596215.app562397.AudioCache.broadcast.ALREADY_IN_CACHE";
  public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADED";
  public final static String BROADCAST_DELETED = "com.mivorio.dev596215.app562397.AudioCache.broadcast.DELETED";
  public final static String BROADCAST_CANCELLED = "com.mivorio.dev596215.app562397.AudioCache.broadcast.CANCELLED";
  public final static String BROADCAST_ERROR = "com.mivorio.dev596215.app562397.AudioCache.broadcast.ERROR";
  public final static String BROADCAST_SAVED = "com.mivorio.dev596215.app562397.AudioCache.broadcast.SAVED";

  public final static String EXTRA_STATUS = "com.mivorio.dev596215.app562397.extra.STATUS";
  public final static String EXTRA_FILE = "com.mivorio.dev596215.app562397.extra.FILE";
  public final static String EXTRA_FILENAME = "com.mivorio.dev596215.app562397.extra.FILENAME";
  public final static String EXTRA_FROM_URI = "com.mivorio.dev596215.app562397.extra.FROM_URI";
  public final static String EXTRA_TO_PATH = "com.mivorio.dev596215.app562397.extra.TO_PATH";
  public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE";
  public final static String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev596215.app562397.extra.ONLY_IF_CHANGED";
  public final static String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev596215.app562397.extra.MERGE_AND_DELETE";
  public final static String EXTRA_OVERWRITE = "com.mivorio.dev596215.app562397.extra.OVERWRITE";
  public final static String EXTRA_AUTOPLAY = "com.mivorio.dev596215.app562397.extra.AUTOPLAY";
  public final static String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev596215.app562397.extra.AUTOPLAY_INTENT";
  public final static String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev596215.app562397.extra.AUDIO_CACHE_FILENAME";
  public final static String EXTRA_TIMESTAMP = "com.mivorio.dev596215.app562397.extra.TIMESTAMP";
  public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev596215.app562397.extra.ACCEPT_HEADER";
  public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev596215.app562397.extra.UNACCEPTABLE_MIME_TYPES";
  public final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev596215.app562397.extra.PROGRESS_BYTES";
  public final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev596215.app562397.extra.TOTAL_BYTES";
  public final static String EXTRA_KEY = "com.mivorio.dev596215.app562397.extra.KEY";
  public final static String EXTRA_PATH = "com.mivorio.dev596215.app562397.extra.PATH";

  public final static String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

  ///////////////////////////////////////////////////////////////////////////
  // Private vars
  ///////////////////////////////////////////////////////////////////////////

  private String savingFilename;
  private String loadingFilename;

  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;

  /**
   * Holds uris whose download was queued here and has not yet ended. The set is null when empty:
   * it is created on first add and dropped when emptied.
   */
  private Set<String> pendingDownloads;
  /**
   * This is the number of downloads holding the foreground notification. Receivers decrement it,
   * clamp it at 0, and call stopForeground when it reaches 0.
   */
  private int activeDownloads;
  /**
   * hasChangedSinceSave compares these two values. Both start at 0, so a new instance reports no
   * change until a status change or a load stamps lastChangeTime.
   */
  private long lastSaveTime;
  private long lastChangeTime;
  /** When the save in flight started; a SAVED result stamps it as lastSaveTime. */
  private long saveStartTime;
  private String currentFilename =  "";
  /**
   * A non-empty value is loaded once the current save finishes, whether it succeeds, is cancelled
   * or fails.
   */
  private String pendingFilename = "";

  private StatusListener chainedListener;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Maps a state filename to its in-memory cache. It is static, so it outlives any one service
   * instance. It is created lazily as a ConcurrentHashMap.
   */
  private static Map<String, AudioCacheMap> cacheMaps;

  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public void onDeleted(String key, String filename, boolean deleted) {
      if (deleted) {
        broadcastDeleted(key, filename);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
      }
    }
  };

  /**
   * Every status change stamps lastChangeTime, so the next saveIfChanged writes it. The change is
   * broadcast, then passed on to chainedListener if one is set.
   */
  private StatusListener statusBroadcaster = new StatusListener() {
    @Override
    public void onStatusChange(String filename, CacheItem.CacheState newStatus) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(filename, newStatus);
      if (chainedListener != null) {
        chainedListener.onStatusChange(filename, newStatus);
      }
    }
  };

  AudioCacheMap cache = new AudioCacheMap(deleteListener);
  android.support.v4.content.LocalBroadcastManager localBroadcastManager;


  ///////////////////////////////////////////////////////////////////////////
  // Interface methods
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Sets the download status
   *
   * @param uri    The source URI
   * @param status The new status
   */
  public final void setStatus(String uri, CacheItem.CacheState status) {
    if (cache != null) {
      cache.setStatus(uri, status);
    }
  }

  /**
   * Gets the download status
   *
   * @param uri The source URI
   * @return A CacheItem.CacheState object that describes the status
   */
  @Override
  public final CacheItem.CacheState getStatus(String uri) {
    if (cache != null) {
      return cache.getStatus(uri);
    } else {
      return CacheItem.CacheState.NONE;
    }
  }

  /**
   * Sets the download progress
   *
   * @param uri      The source URI
   * @param progress The current progress
   */
  public final void setProgress(String uri, int progress) {
    if (cache != null) {
      cache.setProgress(uri, progress);
    }
  }

  /**
   * Gets the download progress
   *
   * @param uri The source URI
   * @return The current progress, or -1 if there is no cache
   */
  @Override
  public final int getProgress(String uri) {
    if (cache != null) {
      return cache.getProgress(uri);
    } else {
      return -1;
    }
  }

  /**
   * Sets the download progress and status
   *
   * @param uri      The source URI
   * @param progress The current progress
   * @param status   The new status
   */
  public final void setProgressWithStatus(String uri, int progress, CacheItem.CacheState status) {
    if (cache != null) {
      cache.setProgress(uri, progress, status);
    }
  }

  /**
   * Gets a cache item (or an empty one if there is no cache).
   *
   * @param uri The source URI
   * @return A CacheItem instance
   */
  public final CacheItem getCacheItem(String uri) {
    if (cache != null) {
      return cache.getItem(uri);
    } else {
      return CacheItem.empty();
    }
  }


  /**
   * Sets if the URI is pinned or not.
   *
   * @param uri    The source URI
   * @param pinned True = pinned, false = not pinned
   */
  public final void setPinned(String uri, boolean pinned) {
    if (cache != null) {
      cache.setPinned(uri, pinned);
    }
  }

  /**
   * Returns if this source uri has been downloaded
   *
   * @param uri The source URI
   * @return True if it has been downloaded
   */
  public final boolean isDownloaded(String uri) {

    if (cache != null) {
      return cache.contains(uri);
    } else {
      return false;
    }
  }

  /**
   * Returns true if the source URI points to a cached copy of the
   * audio file
   *
   * @param uri The source URI
   * @return True if a cached copy exists
   */
  public final boolean hasCachedCopy(String uri) {
    if (cache != null) {
      return cache.hasCachedCopy(uri);
    } else {
      return false;
    }
  }

  /**
   * If the source URI has a cached copy, this method will
   * return the path in the file system for it.
   *
   * @param uri The source URI
   * @return A path in the file system
   */
  public final String getFilePath(String uri) {
    if (cache != null) {
      return cache.getFilePath(uri);
    } else {
      return "";
    }
  }

  /**
   * Downloads the resource to the audio cache
   *
   * @param uri                The source URI to download
   * @param autoplay           If true, the file will be played when downloaded
   * @return True if the download could be started
   */
  public final boolean startDownload(String uri, boolean autoplay) {
    return queueDownload(uri, false, autoplay, null);
  }

  /**
   * Downloads the resource to the audio cache
   *
   * @param uri                The source URI to download
   * @param overwrite          If true an existing file will be overwritten
   * @param autoplay           If true, the file will be played when downloaded
   * @param autoplayIntent     Intent used to start playback when autoplay is true
   * @return True if the download could be started
   */
  public final boolean queueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // A uri that is already queued reports success without a second increment of activeDownloads
    // or a second startForeground.
    if (isPending(uri)) {
      return true;
    }

    if (cache != null) {
      if (uri != null && uri.length() > 0) {
        // The shortcut only applies when the file is really on disk. If the map lists a copy whose
        // file is gone, the code falls through and downloads again.
        if (!overwrite && cache.hasCachedCopy(uri)) {
          String file = cache.getFilePath(uri);
          if ((new File(file)).exists()) {
            cache.setStatus(uri, CacheItem.CacheState.READY);

            // Broadcast that this one already exists
            Intent exists = new Intent();
            exists.setAction(BROADCAST_ALREADY_IN_CACHE);
            exists.addCategory(Intent.CATEGORY_DEFAULT);
            exists.putExtra(EXTRA_FROM_URI, uri);
            exists.putExtra(EXTRA_TO_PATH, file);
            localBroadcastManager.sendBroadcast(exists);
            return true;
          }
        }
        if (StorageUtils.isStorageAvailable()) {
          cache.setStatus(uri, CacheItem.CacheState.QUEUED);
          // The cache directory may not exist yet, and the downloader writes straight to the path
          // passed below.
          new File(cache.getDirectory()).mkdirs();
          String file = cache.createFileName(uri);
          // The file name is stored before the intent is built, so getFilePath on the next lines
          // returns the new target path.
          cache.setFileName(uri, file);
          Intent downloadIntent = new Intent(this, FileDownloader.class);
          downloadIntent.putExtra(EXTRA_FROM_URI, uri);
          downloadIntent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
          downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
          downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
          // Tagging the request with the open state file lets the receivers tell whether a result
          // belongs to the current map (applyToCurrent).
          downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
          downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
          if (autoplayIntent != null) {
            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
          }
          // The downloader is always told not to overwrite. The overwrite argument only decides
          // whether the cached-copy shortcut above is skipped.
          downloadIntent.putExtra(EXTRA_OVERWRITE, false);

          // Don't download HTML pages.
          ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
          unacceptableMimeTypes.add("text/html");
          downloadIntent.putStringArrayListExtra(
              EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

          // Make sure that we show the download notification while the download is running.
          Notification notification = getNotificationBuilder().setContentText("").build();
          activeDownloads++;
          startForeground(R.id.audio_download_notification, notification);

          // Start the download
          startService(downloadIntent);
          // The uri is added to pendingDownloads after the service is started. The receivers only
          // count down activeDownloads for pending or current-file downloads.
          addPending(uri);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Cancels the download of a resource to the audio cache
   *
   * @param uri The source URI to cancel
   */
  public final void cancelDownload(String uri) {
    if (cache != null && uri != null && uri.length() > 0) {
      CacheItem.CacheState state = cache.getStatus(uri);
      // Only queued or running downloads can be cancelled. The downloader confirms later with a
      // CANCELLED broadcast.
      if (state == CacheItem.CacheState.QUEUED ||
          state == CacheItem.CacheState.DOWNLOADING) {
        Intent cancelIntent = new Intent(
                "com.mivorio.dev596215.app562397.FileDownloader.action.CANCEL", null, getApplicationContext(),
                FileDownloader.class);
        cancelIntent.putExtra(EXTRA_FROM_URI, uri);
        cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
        startService(cancelIntent);
      }
    }
  }

  /**
   * Deletes a cached file
   *
   * @param uri The source URI to delete
   * @return true if the file was found in cache
   */
  public final boolean deleteFile(final String uri) {
    // Returns true whenever the map lists a cached copy, even when the path is empty. The outcome
    // of the actual delete is reported later by broadcast.
    if (cache != null && uri != null && uri.length() > 0 && StorageUtils.isStorageAvailable()) {
      if (cache.hasCachedCopy(uri)) {
        final String path = cache.getFilePath(uri);
        if (path != null && path.length() > 0) {
          File file = new File(path);
          if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
              @Override
              public void onComplete(boolean deleted) {
                if (deleted) {
                  cache.setPinned(uri, false);
                  cache.setStatus(uri, CacheItem.CacheState.READY);
                  broadcastDeleted(uri, path);
                } else {
                  broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                }

              }
            }).execute(path);
          } else {
            cache.setPinned(uri, false);
            cache.setStatus(uri, CacheItem.CacheState.READY);
          }
        }
        return true;
      }
    }
    return false;
  }


  /**
   * The status is sent as the enum's name string.
   */
  private void broadcastStatusChange(String uri, CacheItem.CacheState status) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_STATUS_CHANGE);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    broadcast.putExtra(EXTRA_FILE, uri);
    localBroadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastError() {
    // Broadcast the error
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_FILE, "");
    localBroadcastManager.sendBroadcast(errorIntent);
  }

  final void broadcastErrorMessage(String filename, String message) {
    // Broadcast the error
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
    errorIntent.putExtra(EXTRA_FILE, filename);
    localBroadcastManager.sendBroadcast(errorIntent);
  }

  final void broadcastLoaded(String filename) {
    // Broadcast that the file has finished loading
    Intent loadedIntent = new Intent();
    loadedIntent.setAction(BROADCAST_LOADED);
    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedIntent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(loadedIntent);
  }

  final void broadcastDownloaded(String uri, String file) {
    // Broadcast that the file has finished downloading
    Intent loadedIntent = new Intent();
    loadedIntent.setAction(BROADCAST_DOWNLOADED);
    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    loadedIntent.putExtra(EXTRA_FROM_URI, uri);
    loadedIntent.putExtra(EXTRA_TO_PATH, file);
    localBroadcastManager.sendBroadcast(loadedIntent);
  }

  final void broadcastDeleted(String uri, String file) {
    // Broadcast that the file has been deleted
    Intent deletedIntent = new Intent();
    deletedIntent.setAction(BROADCAST_DELETED);
    deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    deletedIntent.putExtra(EXTRA_FROM_URI, uri);
    deletedIntent.putExtra(EXTRA_TO_PATH, file);
    localBroadcastManager.sendBroadcast(deletedIntent);
  }

  final void broadcastCancelled(String filename) {
    // Broadcast that the operation has been cancelled
    Intent cancelledIntent = new Intent();
    cancelledIntent.setAction(BROADCAST_CANCELLED);
    cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
    cancelledIntent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(cancelledIntent);
  }

  /**
   * If no map is registered for filename, a fresh one (on a first load, the map held so far) is
   * registered and an asynchronous load is started. The LOADED broadcast later calls back here
   * with firstTimeLoad true and finds that map.
   */
  private void openFile(String filename, boolean firstTimeLoad) {
    AudioCacheMap newCache = getCache(filename);
    if (newCache == null) {
      if (!firstTimeLoad || cache == null) {
        cache = new AudioCacheMap(deleteListener);
      }
      cache.statusListener = statusBroadcaster;
      registerCache(filename, cache);
      loadFile(filename);
    } else {
      // Listeners are reattached because cacheMaps is static, and a map may still carry listeners
      // from an earlier service instance.
      newCache.deleteListener = deleteListener;
      newCache.statusListener = statusBroadcaster;
      // On a first load, entries recorded in memory before the file finished loading are merged
      // into the loaded map, so they are not lost.
      if (firstTimeLoad && cache != null && newCache != cache) {
        newCache.mergeFrom(cache);
      }
      cache = newCache;
    }
    currentFilename = filename;
  }

  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      saveToFile(currentFilename, cache);
    }
  }

  private void saveCache(String filename) {
    saveToFile(filename, cache);
  }

  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }

  /**
   * Empty names are ignored, and so is the file already being loaded. A pending load for the same
   * file is cleared, since it is now running.
   */
  final void loadFile(String filename) {
    if (filename != null &&
        filename.length() > 0 &&
        !filename.equals(loadingFilename)) {
      Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
      loaderIntent.putExtra(EXTRA_FILENAME, filename);
      loadingFilename = filename;
      startService(loaderIntent);
      if (filename.equals(pendingFilename)) {
        pendingFilename = "";
      }
    }
  }

  /**
   * The map is registered under filename before the saver starts, so it can be reached by name
   * through the static registry while the save runs. startForegroundService requires the started
   * service to call startForeground promptly on Android O and later.
   */
  private void saveToFile(String filename, AudioCacheMap cache) {
    if (filename != null &&
        filename.length() > 0 &&
        cache != null &&
        !filename.equals(savingFilename)) {
      Intent saverIntent = new Intent(this, AudioCacheSaver.class);
      registerCache(filename, cache);
      saverIntent.putExtra(EXTRA_FILENAME, filename);
      savingFilename = filename;
      saveStartTime = System.currentTimeMillis();
      android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
    }
  }

  /**
   * The set is created on first use.
   */
  private void addPending(String uri) {
    if (pendingDownloads == null) {
      pendingDownloads = new android.support.v4.util.ArraySet<>();
    }
    pendingDownloads.add(uri);
  }

  final boolean isPending(String uri) {
    return pendingDownloads != null &&
        uri != null &&
        pendingDownloads.contains(uri);
  }



  ///////////////////////////////////////////////////////////////////////////
  // Android overrides
  ///////////////////////////////////////////////////////////////////////////

  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
          .setContentTitle(getString(R.string.status_downloading))
          .setCategory(NotificationCompat.CATEGORY_SERVICE)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setTicker("")
          .setOnlyAlertOnce(true)
          .setOngoing(true)
          .setShowWhen(false);
    }
    return notificationBuilder;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new WeakBinder<AudioCacheManager>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    // Downloads go to the app's own podcasts folder on external storage.
    AudioCacheMap.directory = getExternalFilesDir(android.os.Environment.DIRECTORY_PODCASTS);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O. The channel is low importance, hidden on
    // the lock screen and never badged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Create the notification channel
      CharSequence name = getString(R.string.audio_manager_notification_channel);
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel(AUDIO_CACHE_CHANNEL_ID, name, importance);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // The field may hold the EMPTY instance, which is replaced by a real map before listeners are
    // attached.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(deleteListener);
    }
    cache.statusListener = statusBroadcaster;
    if (downloaderReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev596215.app562397.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
      }


    }

    if (saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.mivorio.dev596215.app562397.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.mivorio.dev596215.app562397.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.mivorio.dev596215.app562397.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
        // A new receiver starts with no save in flight.
        savingFilename = "";
      }
    }

    if (loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev596215.app562397.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.mivorio.dev596215.app562397.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.mivorio.dev596215.app562397.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.mivorio.dev596215.app562397.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        loadingFilename = "";
      }
    }

    if (updaterReceiver == null) {
      IntentFilter updateFilter = new IntentFilter("com.mivorio.dev596215.app562397.AudioCacheUpdater.broadcast.SAVED");
      updateFilter.addAction("com.mivorio.dev596215.app562397.AudioCacheUpdater.broadcast.CANCELLED");
      updateFilter.addAction("com.mivorio.dev596215.app562397.AudioCacheUpdater.broadcast.ERROR");
      updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, updateFilter);
      }
    }
  }

  /**
   * Returning true makes the system call onRebind for later clients instead of onBind.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  /**
   * Receivers are unregistered before saving, so no callback reaches this instance during
   * teardown. Listeners are then detached, because the map can stay in the static registry after
   * this instance is gone.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (cache != null) {
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals(ACTION_START)) {
      // do nothing
    } else if (action.equals(ACTION_SAVE_CACHE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An empty or missing filename falls back to the open state file.
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
      if (!onlyIfChanged || hasChangedSinceSave()) {
        saveCache(filename);
      }
    } else if (action.equals(ACTION_LOAD_CACHE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      loadFile(filename);
    } else if (action.equals(ACTION_SET_ITEM)) {

    } else if (action.equals(ACTION_DOWNLOAD)) {

      // Download a URI. The EXTRA_OVERWRITE parameter is used
      // to determine if an existing URI should be overwritten.
      String uri = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
      queueDownload(uri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals(ACTION_DELETE)) {

      // Delete file from the cache and from the file system.
      String uri = intent.getStringExtra(EXTRA_FROM_URI);
      deleteFile(uri);
    }

    // The system does not recreate this service after killing it unless start requests are
    // pending.
    return START_NOT_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }


  ///////////////////////////////////////////////////////////////////////////
  // AudioCacheUpdater broadcast receiver
  ///////////////////////////////////////////////////////////////////////////

  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev596215.app562397.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra(EXTRA_KEY);
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra(EXTRA_PATH);
          boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
          if (autoplay) {
            PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException e) {
              }
            }
          }
          // A key still pending here was not counted down by FileDownloaderReceiver. That receiver
          // only counts down when the uri is in the current map or the download targeted the
          // current file, so the bookkeeping is finished on this echo.
          if (isPending(key)) {
            // This was downloaded using the Audio Cache, so we need to do some
            // more bookkeeping

            // Remove from pending downloads
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            // Let other classes know that the download has been completed
            broadcastDownloaded(key, path);

            // Remove the notification if all downloads have ended.
            activeDownloads--;
            // Decrements are clamped at zero. When the last download ends, state is saved if it
            // changed, and the notification is removed.
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            // This is for broadcast only
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.mivorio.dev596215.app562397.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra(EXTRA_KEY);
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          // Remove the notification if all downloads have ended.
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      } else if ("com.mivorio.dev596215.app562397.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra(EXTRA_KEY);
        if (key != null && key.length() > 0 && isPending(key)) {
          if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
              pendingDownloads = null;
            }
          }

          // Remove the notification if all downloads have ended.
          activeDownloads--;
          if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }
  }


  ///////////////////////////////////////////////////////////////////////////
  // FileDownloader broadcast receiver
  ///////////////////////////////////////////////////////////////////////////

  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      String affectedFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      boolean applyToCurrent = affectedFilename != null &&
          affectedFilename.equals(currentFilename);

      // Download started
      if ("com.mivorio.dev596215.app562397.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (uri != null && uri.length() > 0) {
          if (applyToCurrent || cache.contains(uri)) {
            String filename = intent.getStringExtra(EXTRA_TO_PATH);
            cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
            // Mark as being downloaded, and forward the status.
            addPending(uri);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BROADCAST_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra(EXTRA_FROM_URI, uri);
            downloadingIntent.putExtra(EXTRA_TO_PATH, filename);
            localBroadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }

      // Download completed
      if ("com.mivorio.dev596215.app562397.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (uri != null && uri.length() > 0) {
          if (applyToCurrent || cache.contains(uri)) {
            String filename = intent.getStringExtra(EXTRA_TO_PATH);
            // A completed download is pinned and marked DOWNLOADED.
            cache.setPinned(uri, true);
            cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            if (autoPlay) {
              // Start the player from this point if autoplay is true
              PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException e) {
                }
              }
            }

            // Only end the download if it's for the current cache
            // or if it's a download that is pending.
            boolean endDownload = applyToCurrent || isPending(uri);

            // Remove from pending downloads
            if (pendingDownloads != null) {
              pendingDownloads.remove(uri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            // Let other classes know that the download has been completed
            broadcastDownloaded(uri, filename);

            if (endDownload) {
              // Remove the notification if all downloads have ended.
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // A result for a state file that is not open still has to reach that file.
          // AudioCacheUpdater is started with it. This runs even when the uri was also updated in
          // the current map above.
          if (!applyToCurrent) {
            // Find the downloaded file path
            String path = intent.getStringExtra(EXTRA_TO_PATH);
            if (affectedFilename != null &&
                affectedFilename.length() > 0 &&
                uri != null &&
                uri.length() > 0 &&
                path != null &&
                path.length() > 0) {
              // The file was downloaded to an inactive cache. Update it.
              Intent updateIntent = new Intent(
                  "com.mivorio.dev596215.app562397.AudioCacheUpdater.action.SET_DOWNLOADED",
                  null,
                  getApplicationContext(),
                  AudioCacheUpdater.class);

              // Copy the extras from the downloader broadcast receiver
              if (intent != null) {
                // Every downloader extra is copied, including the autoplay flag and intent, so
                // they travel with the update request. The three extras below then override or add
                // to them.
                updateIntent.putExtras(intent.getExtras());
              }
              // When the current map has the uri, the autoplay intent was sent above: the
              // updater's echo must not send it again.
              if (cache.contains(uri)) {
                updateIntent.removeExtra(EXTRA_AUTOPLAY);
              }

              // Override the AUDIO_CACHE_FILENAME and add the key and path
              updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, affectedFilename);
              updateIntent.putExtra(EXTRA_KEY, uri);
              updateIntent.putExtra(EXTRA_PATH, path);

              android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
            }
          }
        }
      }

      // Download progress
      else if ("com.mivorio.dev596215.app562397.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (uri != null && uri.length() > 0) {
          if (applyToCurrent || cache.contains(uri)) {
            // The long byte counts are narrowed to int for the progress bar. Counts above
            // 2,147,483,647 wrap: 3,000,000,000 becomes -1,294,967,296.
            long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0L);
            long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L);
            String filename = intent.getStringExtra(EXTRA_TO_PATH);
            String basename = "";
            if (filename != null) {
              // '/' is tried first, then '\\'. For example, "/data/audio/a.mp3" gives "a.mp3", and
              // a path with neither separator is used whole.
              int pos = filename.lastIndexOf('/');
              if (pos < 0) {
                pos = filename.lastIndexOf('\\');
              }
              if (pos >= 0) {
                basename = filename.substring(pos + 1);
              } else {
                // filename does not contain an initial path
                basename = filename;
              }
            }

            // Set the progress in the current notification
            Notification notification = getNotificationBuilder()
                .setContentText(basename)
                .setProgress((int)total, (int)progress, false)
                .build();
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      // Download cancelled
      else if ("com.mivorio.dev596215.app562397.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (uri != null && uri.length() > 0) {
          if (applyToCurrent || cache.contains(uri)) {
            cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
            // Only downloads queued here, or for the open file, count down the notification.
            if (applyToCurrent || isPending(uri)) {
              // Remove from pending downloads
              if (pendingDownloads != null) {
                pendingDownloads.remove(uri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }

              // Remove the notification if all downloads have ended.
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }

      // An error occurred trying to download a file
      else if ("com.mivorio.dev596215.app562397.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        if (uri != null && uri.length() > 0) {
          if (applyToCurrent || cache.contains(uri)) {
            cache.setStatus(uri, CacheItem.CacheState.ERROR);
            String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (message != null && message.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction(BROADCAST_ERROR);
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Listeners read the downloader's message and the uri. Without a message,
              // broadcastError sends an empty EXTRA_FILE.
              errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
              errorIntent.putExtra(EXTRA_FROM_URI, uri);
              localBroadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
            if (applyToCurrent || isPending(uri)) {
              // Remove from pending downloads
              if (pendingDownloads != null) {
                pendingDownloads.remove(uri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }

              // Remove the notification if all downloads have ended.
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }


  ///////////////////////////////////////////////////////////////////////////
  // AudioCacheSaver broadcast receiver
  ///////////////////////////////////////////////////////////////////////////

  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // The cache was saved
      if ("com.mivorio.dev596215.app562397.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          // lastSaveTime is set only when the SAVED result matches the save started here. A stale
          // result for another file changes nothing. It is the time the save started, so a change
          // made while the file was written is saved again.
          lastSaveTime = saveStartTime;
          Intent savedIntent = new Intent();
          savedIntent.setAction(BROADCAST_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(EXTRA_FILENAME, filename);
          localBroadcastManager.sendBroadcast(savedIntent);
          savingFilename = "";
          // Now, check if we should load another file instead of the old one
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }

      // The save was cancelled
      else if ("com.mivorio.dev596215.app562397.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";
          // Now, check if we should load another file instead of the old one
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }

      // An error occurred trying to save the file
      else if ("com.mivorio.dev596215.app562397.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";
          // Now, check if we should load another file instead of the old one
          if (pendingFilename != null && pendingFilename.length() > 0) {
            loadFile(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  // AudioCacheLoader broadcast receiver
  ///////////////////////////////////////////////////////////////////////////

  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev596215.app562397.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.length() > 0) {
          // In merge-and-delete mode the loaded file is folded into the current cache, then its
          // file is removed. The current map is merged into the loaded one, and the result is
          // re-registered under currentFilename.
          boolean endMergeOp = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
          if (endMergeOp) {
            // Merge the loaded cache with the current one and delete its file
            if (filename.length() > 0 && !filename.equals(currentFilename)) {
              AudioCacheMap newCache = getCache(filename);
              if (newCache != null) {
                if (newCache != null) {
                  newCache.deleteListener = deleteListener;
                  newCache.statusListener = statusBroadcaster;
                  if (newCache != cache && cache != null) {
                    newCache.mergeFrom(cache);
                  }
                  cache = newCache;
                  registerCache(currentFilename, cache);
                }
                // The loaded file is resolved in the app's private files directory.
                File file = getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                boolean exists = file.exists();
                if (exists) {

                  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean deleted) {
                      // do nothing
                    }
                  }).execute(path);
                }
                // Mark as not found
                markNotFound(AudioCacheService.this, filename);

                // Remove the file handler from the cache map
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                  cacheMaps.remove(filename);
                }

                // Stamping the change time makes the next saveIfChanged write the merged result
                // under the current filename.
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);
              }
            }
          } else {
            // A plain load is applied only if it is still for the open file. A load that finishes
            // after switchTo has moved on does not replace the cache.
            if (filename.equals(currentFilename)) {
              openFile(filename, true);
              // Clear the pending filename if it's this one that has just been loaded
              if (filename.equals(pendingFilename)) {
                pendingFilename = "";
              }
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              loadingFilename = "";
            }
          }
        }
      }

      else if ("com.mivorio.dev596215.app562397.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }

      else if ("com.mivorio.dev596215.app562397.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        // The file was not found
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing file in merge mode is flagged so ensureLoaded does not ask for it again. A
        // plain load that fails this way is reported as an error instead.
        boolean endMergeOp = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (endMergeOp) {
          markNotFound(AudioCacheService.this, filename);
        } else if (filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }

      // An error occurred trying to load the file
      else if ("com.mivorio.dev596215.app562397.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean endMergeOp = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (!endMergeOp && filename != null && filename.equals(loadingFilename)) {
          broadcastError();
          loadingFilename = "";
        }
      }
    }
  }

  /**
   * Sets a flag in the "AudioCacheService" preferences under "notfound_" + filename. apply()
   * writes it asynchronously, and nothing in this class clears it.
   */
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor editor = sp.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * filename must not be null. Files flagged as not found, and the open file, are skipped. Any
   * other file is loaded in merge-and-delete mode.
   */
  public final void ensureLoaded(String filename) {
    if (filename.length() > 0) {
      boolean isError = false;
      SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sp != null) {
        isError = sp.getBoolean("notfound_" + filename, false);
      }
      if (!isError) {
        // If not switching to a new file but instead merging to the current one,
        // try to load it and end the merging operation with deleting the old file
        if (!filename.equals(currentFilename)) {
          Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
          loaderIntent.putExtra(EXTRA_FILENAME, filename);
          loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
          startService(loaderIntent);
        }
      }
    }
  }

  /**
   * filename must not be null. The current map is registered and saved before switching, and is
   * not merged into the target. With no current filename, the in-memory entries are merged into
   * the target instead.
   */
  public final void switchTo(String filename) {
    if (filename.length() > 0) {
      if (cache != null) {

        // If the target state file is the currently open state file, nothing to do here.
        if (filename.equals(currentFilename)) {
          return;
        }

        // Save the current cache, then switch
        if (currentFilename != null && currentFilename.length() > 0) {
          registerCache(currentFilename, cache);
          saveCache(currentFilename);
          openFile(filename, false);
        } else {
          // If we don't have a current cache file, just switch to the new one
          openFile(filename, true);
        }
      } else {
        openFile(filename, false);
      }
    }
  }

  /**
   * A null cache removes the entry. An empty or null filename is ignored.
   */
  public static void registerCache(String filename, AudioCacheMap cache) {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null) {
        if (cache != null) {
          cacheMaps.put(filename, cache);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  public static AudioCacheMap getCache(String filename) {
    if (filename != null && filename.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(filename);
    }
    return null;
  }

  /**
   * Saves directly when an instance is at hand. Otherwise the service is started with a save
   * request that only writes if something changed.
   */
  static void requestSave(Context context, AudioCacheService service) {
    if (context != null) {
      if (service != null) {
        service.saveIfChanged();
      } else {
        // Tell the service to save
        Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        context.startService(intent);
      }
    }
  }
}
