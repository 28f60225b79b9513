/*
 * Drives AudioCacheService end to end against a local HTTP server. setUp starts the server,
 * registers the state file, starts the service and listens for its error broadcasts. Each test
 * then sends intents through onStartCommand and runs the intent services the cache started. They
 * run either synchronously through run(), or on a downloader's own worker thread when a download
 * must be caught mid-transfer. The slow endpoint and the two latches let a test cancel while bytes
 * are still arriving.
 */
package com.mivorio.dev596215.app562397;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev596215.app562397.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Downloads, cancels, deletes and the saved state, run through AudioCacheService's intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  private static final String STATE_FILE = "audio_cache.dat";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * requested opens once /slow.mp3 has sent its first mebibyte; release lets the handler send the
   * rest.
   */
  private final CountDownLatch requested = new CountDownLatch(1);
  private final CountDownLatch release = new CountDownLatch(1);
  private HttpServer server;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;
  /**
   * The last error message and source URI seen on the error broadcast; both stay null until one
   * arrives.
   */
  private String lastError;
  private String lastErrorUri;

  @Before
  public void setUp() throws IOException {
    // Port 0 lets the system pick a free port, which url() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A pool of threads, so a /slow.mp3 handler blocked on release does not hold up other
    // requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/ep.mp3", ex -> {
      ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
      ex.sendResponseHeaders(200, 5);
      ex.getResponseBody().write("audio".getBytes());
      ex.close();
    });
    // Answers a download request with HTML, which failedDownloadsEndInError expects to end in
    // ERROR.
    server.createContext("/page", ex -> {
      ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
      ex.sendResponseHeaders(200, 6);
      ex.getResponseBody().write("<html>".getBytes());
      ex.close();
    });
    server.createContext("/missing.mp3", ex -> {
      ex.sendResponseHeaders(404, -1);
      ex.close();
    });
    // 1 MiB, then the rest once the test lets it go on.
    server.createContext("/slow.mp3", ex -> {
      // 3 << 20 declares 3,145,728 bytes. 1 << 20 (1,048,576) go out now and 2 << 20 (2,097,152)
      // after release, so the total matches the declared length.
      ex.sendResponseHeaders(200, 3 << 20);
      OutputStream out = ex.getResponseBody();
      out.write(new byte[1 << 20]);
      out.flush();
      requested.countDown();
      try {
        // Waits at most 10 seconds, so a test that never releases still lets the handler finish.
        release.await(10, TimeUnit.SECONDS);
        out.write(new byte[2 << 20]);
      } catch (InterruptedException | IOException e) {
        // the client went away
      }
      ex.close();
    });
    server.start();

    // Set before the service is created, so it never starts against unmounted storage.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Registered before every start, including the restart in stateIsSavedAndLoadedBack.
    AudioCacheService.registerCache(STATE_FILE, null);
    startCacheService();
    IntentFilter errors = new IntentFilter(AudioCacheService.BROADCAST_ERROR);
    // Broadcasts carrying CATEGORY_DEFAULT only match a filter that lists it.
    errors.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        lastError = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        lastErrorUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
      }
    }, errors);
  }

  @After
  public void tearDown() {
    // Frees a /slow.mp3 handler that is still waiting, so stopping the server does not sit out its
    // 10-second wait.
    release.countDown();
    server.stop(0);
  }

  /** As a screen does: start the service and switch it to the shared state file. */
  private void startCacheService() {
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
    // Services started by create or switchTo run before the test begins.
    service.switchTo(STATE_FILE);
    runStartedServices();
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private void send(String action, String uri) {
    Intent intent = new Intent(action, null, app, AudioCacheService.class);
    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    // Delivered straight to onStartCommand with start id 1. Any service this starts stays queued
    // until runStartedServices runs it or a test takes it.
    service.onStartCommand(intent, 0, 1);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the intent services the app started, one after the other, as the system would. */
  private void runStartedServices() {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      run(intent);
    }
  }

  @SuppressWarnings("unchecked")
  private void run(Intent intent) {
    try {
      Class<? extends IntentService> type =
          (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
      // A fresh instance per intent, handled synchronously on the test thread and then destroyed,
      // as the system does with an IntentService whose queue empties.
      Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    idle();
  }

  private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
    // Polls up to 500 times at 10 ms, about five seconds in all, idling the main looper each round
    // so results posted from worker threads get handled.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void downloadAndPlayFinishesOnce() throws IOException {
    String uri = url("/ep.mp3");
    Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class);
    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
        PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
    service.onStartCommand(intent, 0, 1);
    // Still QUEUED here, since the download request only runs on the next line.
    assertEquals(CacheState.QUEUED, service.getStatus(uri));
    runStartedServices();

    assertEquals(CacheState.DOWNLOADED, service.getStatus(uri));
    assertTrue(service.hasCachedCopy(uri));
    assertEquals("audio", new String(Files.readAllBytes(new File(service.getFilePath(uri)).toPath())));
    // Exactly one test.PLAY broadcast means the autoplay intent fired once for the finished
    // download.
    assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> "test.PLAY".equals(i.getAction())).count());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void cancelledDownloadLeavesNoFile() throws Exception {
    String uri = url("/slow.mp3");
    send(AudioCacheService.ACTION_DOWNLOAD, uri);
    IntentServiceController<FileDownloader> downloader =
        Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create();
    // The request runs on the downloader's own worker thread, as on a device.
    downloader.get().onStartCommand(downloader.getIntent(), 0, 1);
    // Returns once the server has sent the first mebibyte, so the download is mid-transfer.
    assertTrue(requested.await(10, TimeUnit.SECONDS));
    waitFor(() -> service.getStatus(uri) == CacheState.DOWNLOADING);

    service.cancelDownload(uri);
    // The intent that cancelDownload started goes to the same downloader with start id 2.
    downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    downloader.destroy(); // quits the worker once the download returns
    release.countDown();
    ((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread().join(10000);
    // Idles so whatever the download posted on its way out reaches the service.
    idle();

    assertEquals(CacheState.CANCELLED, service.getStatus(uri));
    assertFalse(new File(service.getFilePath(uri)).exists());
    assertFalse(service.hasCachedCopy(uri));
  }

  @Test
  public void cancelKeepsTheQueuedDownloads() throws Exception {
    String slow = url("/slow.mp3");
    String episode = url("/ep.mp3");
    send(AudioCacheService.ACTION_DOWNLOAD, slow);
    send(AudioCacheService.ACTION_DOWNLOAD, episode);
    // Both requests go to one downloader instance, so they queue on its single worker: the slow
    // one runs first and the episode waits behind it.
    IntentServiceController<FileDownloader> downloader =
        Robolectric.buildIntentService(FileDownloader.class, null).create();
    downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    assertTrue(requested.await(10, TimeUnit.SECONDS));
    waitFor(() -> service.getStatus(slow) == CacheState.DOWNLOADING);

    service.cancelDownload(slow);
    downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
    // Destroyed here only if the downloader asked to stop itself; otherwise it keeps running the
    // queued episode.
    if (shadowOf(downloader.get()).isStoppedBySelf()) {
      downloader.destroy(); // what the system does on stopSelf
    }
    release.countDown();
    // The queued episode still completes after the cancelled one, so the cancel touched only its
    // own URI.
    waitFor(() -> service.getStatus(episode) == CacheState.DOWNLOADED);
    assertEquals(CacheState.CANCELLED, service.getStatus(slow));
    downloader.destroy();
  }

  @Test
  public void cancelOfAQueuedDownloadIsNoDownloadRequest() {
    String uri = url("/ep.mp3");
    send(AudioCacheService.ACTION_DOWNLOAD, uri);
    // Cancelled while still queued, before any downloader has run the request.
    service.cancelDownload(uri);
    runStartedServices();
    // No error broadcast arrived, so the cancelled request did not show up as a failed download.
    assertEquals(null, lastError);
  }

  @Test
  public void failedDownloadsEndInError() {
    String missing = url("/missing.mp3");
    send(AudioCacheService.ACTION_DOWNLOAD, missing);
    runStartedServices();
    assertEquals(CacheState.ERROR, service.getStatus(missing));
    // The error message carries the HTTP status line, and the URI extra names the download that
    // failed.
    assertEquals("HTTP 404 Not Found", lastError);
    assertEquals(missing, lastErrorUri);
    // A failed download leaves no partial file at its target path.
    assertFalse(new File(service.getFilePath(missing)).exists());

    String page = url("/page");
    send(AudioCacheService.ACTION_DOWNLOAD, page);
    runStartedServices();
    assertEquals(CacheState.ERROR, service.getStatus(page));
    assertFalse(new File(service.getFilePath(page)).exists());

    // A request that names no target file
    String episode = url("/ep.mp3");
    send(AudioCacheService.ACTION_DOWNLOAD, episode);
    // The download request the service started, taken before it runs so its target path can be
    // stripped.
    Intent request = shadowOf(app).getNextStartedService();
    request.removeExtra(AudioCacheService.EXTRA_TO_PATH);
    run(request);
    assertEquals(CacheState.ERROR, service.getStatus(episode));
    // An incomplete request is reported with the invalid-parameters message.
    assertEquals(app.getString(R.string.error_invalid_parameters), lastError);
    assertFalse(service.hasCachedCopy(episode));
  }

  @Test
  public void deleteRemovesTheDownload() throws Exception {
    String uri = url("/ep.mp3");
    send(AudioCacheService.ACTION_DOWNLOAD, uri);
    runStartedServices();
    File file = new File(service.getFilePath(uri));
    assertTrue(file.exists());

    send(AudioCacheService.ACTION_DELETE, uri);
    // Polled rather than checked once; after the delete the entry is READY, not removed.
    waitFor(() -> service.getStatus(uri) == CacheState.READY);
    assertFalse(file.exists());
    assertFalse(service.hasCachedCopy(uri));
  }

  @Test
  public void stateIsSavedAndLoadedBack() {
    String uri = url("/ep.mp3");
    // Records 42000 as the progress and PAUSED as the state, the two values the state file must
    // keep.
    service.setProgressWithStatus(uri, 42000, CacheState.PAUSED);
    service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class), 0, 1);
    runStartedServices();
    assertTrue(app.getFileStreamPath(STATE_FILE).exists());

    // A restart: the service and its maps in memory are gone.
    controller.destroy();
    // Services the shutdown started run as well, so nothing from the old instance is left queued.
    runStartedServices();
    AudioCacheService.registerCache(STATE_FILE, null);
    // A new instance, which has to read status and progress back from the file.
    startCacheService();

    assertEquals(CacheState.PAUSED, service.getStatus(uri));
    assertEquals(42000, service.getProgress(uri));
  }

  @Test
  public void entriesRecordedBeforeTheStateFileOpensAreKept() {
    String uri = url("/ep.mp3");
    // Ends the setUp instance so a fresh one can start with no state file open.
    controller.destroy();
    AudioCacheService.registerCache(STATE_FILE, null);
    // As AudioService does when it binds first: a status recorded before any state file is open.
    service = Robolectric.buildService(AudioCacheService.class).create().get();
    service.setStatus(uri, CacheState.PAUSED);
    service.switchTo(STATE_FILE);
    runStartedServices();
    // Opening the state file did not drop the status recorded before it.
    assertEquals(CacheState.PAUSED, service.getStatus(uri));
  }
}
