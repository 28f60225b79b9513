/*
 * Tests each module's PlaylistManager IntentService by calling its onHandleIntent reflectively on
 * the test thread and then running the looper, so its local broadcasts are delivered to a receiver
 * that collects them. received() turns those broadcasts into a string of short names, each with
 * its status, which the assertions compare. Intents and extras are built by hand from the package
 * prefix and module name, and each manager's static current playlist is set and read by reflection
 * on the class named "<module>_PlaylistManager". Tests that expand podcasts serve feeds from
 * FeedServer or a raw HttpServer on FeedServer.DEFAULT_PORT, and tearDown destroys the services
 * created and stops the servers.
 */
package com.mivorio.dev596215.app562397;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * LOAD, EXPAND, SAVE and CANCEL through the playlist managers, as the screens send them, and the
 * broadcasts the managers answer with. The podcast feeds come from FeedServer on port 8089, the
 * port the track arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String PKG = "com.mivorio.dev596215.app562397.";
  /**
   * Extras are named with a common PlaylistManager prefix, shared by all modules.
   */
  private static final String EXTRA = PKG + "PlaylistManager.extra.";
  private static final String[] MODULES = {"Audio111929", "Audio111932", "Audio111934",
      "Podcast18132", "Podcast24163", "Podcast24164", "Podcast24165"};
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Broadcasts from the intent handled last; handle() clears it first.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private FeedServer feeds;
  private HttpServer badFeeds;
  /**
   * Services created by a test, destroyed in tearDown.
   */
  private final List<Service> services = new ArrayList<>();

  @After
  public void tearDown() {
    // Unregisters their receivers from the process-wide LocalBroadcastManager
    for (Service service : services) {
      service.onDestroy();
    }
    if (feeds != null) {
      feeds.stop();
    }
    if (badFeeds != null) {
      badFeeds.stop(0);
    }
  }

  private IntentService manager(String module) throws ClassNotFoundException {
    // Broadcast actions are named per module, so each receiver hears only its own manager.
    String prefix = PKG + module + ".PlaylistManager.broadcast.";
    IntentFilter filter = new IntentFilter();
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(prefix + name);
    }
    // Each call adds another receiver feeding the same list; each module is asked for only once
    // per test, so each broadcast is recorded once.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    @SuppressWarnings("unchecked")
    Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(PKG + module + "_PlaylistManager");
    // Created but not started; intents reach it only through handle().
    return Robolectric.buildIntentService(type).create().get();
  }

  private void handle(IntentService manager, Intent intent) {
    broadcasts.clear();
    // onHandleIntent is protected, so it is called by reflection, and it finishes before the call
    // returns.
    ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, intent));
    // LocalBroadcastManager delivers on the main looper, so the broadcasts arrive only once it
    // runs.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** the broadcast names received, each with its status if it has one */
  private String received() {
    StringBuilder text = new StringBuilder();
    for (Intent intent : broadcasts) {
      String action = intent.getAction();
      // The last dotted segment, so a PLAYLIST_NOT_LOADED broadcast with status NOT_FOUND reads
      // "PLAYLIST_NOT_LOADED:NOT_FOUND"; trim drops the trailing space.
      text.append(action.substring(action.lastIndexOf('.') + 1));
      if (intent.hasExtra(EXTRA + "STATUS")) {
        text.append(':').append(intent.getStringExtra(EXTRA + "STATUS"));
      }
      text.append(' ');
    }
    return text.toString().trim();
  }

  private Intent expandIntent(String module) {
    Intent intent = new Intent(PKG + module + ".PlaylistManager.action.EXPAND");
    for (String[] extra : new String[][] {{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
        {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}}) {
      // Array resources are looked up by name, as in "Audio111929_track_files"; getIdentifier
      // gives 0 when there is no such array.
      intent.putExtra(EXTRA + extra[0], app.getResources().getIdentifier(module + "_track_" + extra[1], "array", app.getPackageName()));
    }
    intent.putExtra(EXTRA + "FILENAME", module + "_playlist.json");
    // Asks for a save after the expand, which adds the PLAYLIST_SAVED broadcast.
    intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    return intent;
  }

  private static void setCurrentPlaylist(String module, Playlist playlist) throws ClassNotFoundException {
    ReflectionHelpers.callStaticMethod(Class.forName(PKG + module + "_PlaylistManager"), "setCurrentPlaylist",
        ClassParameter.from(Playlist.class, playlist));
  }

  private Intent loadIntent(String module, String filename) throws ClassNotFoundException {
    return ReflectionHelpers.callStaticMethod(Class.forName(PKG + module + "_PlaylistManager"), "createLoadIntent",
        ClassParameter.from(Context.class, app), ClassParameter.from(String.class, filename));
  }

  private static Playlist getCurrentPlaylist(String module) throws ClassNotFoundException {
    return ReflectionHelpers.callStaticMethod(Class.forName(PKG + module + "_PlaylistManager"), "getCurrentPlaylist");
  }

  private Playlist seed(String module) {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    // The playlist carries only an id, which a waiting PLAY matches by.
    builder.id = module + "/playlist_562397_596215";
    return builder.build();
  }

  @Test
  public void everyModuleIsExpandedSavedAndLoadedBackByItsManager() throws Exception {
    feeds = new FeedServer(FeedServer.DEFAULT_PORT);
    feeds.start();
    // Every track lasts 3000 ms and is ready at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    AudioService player = Robolectric.buildService(AudioService.class).create().get();
    services.add(player);
    for (String module : MODULES) {
      IntentService manager = manager(module);
      setCurrentPlaylist(module, seed(module));
      // a PLAY that waits for this playlist goes ahead with the expanded one
      Intent play = new Intent(AudioService.ACTION_PLAY);
      play.putExtra(AudioService.EXTRA_PLAYLIST_ID, seed(module).id);
      play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getBroadcast(app, 0, new Intent("load"), 0));
      // The player gets a PLAY for the seed's id before the playlist is expanded.
      player.onStartCommand(play, 0, 1);
      handle(manager, expandIntent(module));
      // The module name is the assertion message, so a failure names the module.
      assertEquals(module, "PLAYLIST_EXPANDED PLAYLIST_SAVED", received());
      Playlist expanded = getCurrentPlaylist(module);
      assertEquals(module, 3, expanded.size());
      // The player now holds the expanded playlist, so the waiting PLAY picked it up.
      assertEquals(module, 3, player.getPlaylist().size());
      // Only podcast tracks are cacheable.
      assertEquals(module, module.startsWith("Podcast"), expanded.getItem(0).isCacheable());

      // Clearing the current playlist makes the LOAD read the saved file.
      setCurrentPlaylist(module, null);
      handle(manager, loadIntent(module, module + "_playlist.json"));
      assertEquals(module, "PLAYLIST_LOADED", received());
      assertTrue(module, getCurrentPlaylist(module).isIdenticalTo(expanded));
    }
  }

  @Test
  public void aPodcastScreenGetsItsEpisodesThroughItsManager() throws Exception {
    feeds = new FeedServer(FeedServer.DEFAULT_PORT);
    feeds.start();
    // Both services the screen binds to are created and registered for their START intents.
    for (Class<? extends Service> type : Arrays.asList(AudioService.class, AudioCacheService.class)) {
      Service service = Robolectric.buildService(type).create().get();
      services.add(service);
      String action = type == AudioService.class ? "audio.action.START" : "AudioCache.action.START";
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PKG + action, null, app, type),
          new ComponentName(app, type), service.onBind(null));
    }
    ActivityController<Podcast24164> controller = Robolectric.buildActivity(Podcast24164.class).setup();
    Podcast24164 screen = controller.get();
    IntentService manager = manager("Podcast24164");
    List<String> handled = new ArrayList<>();
    // the manager handles what the screen starts: LOAD, then (nothing saved yet) EXPAND
    for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
      if (started.getComponent().getClassName().equals(Podcast24164_PlaylistManager.class.getName())) {
        handled.add(started.getAction().substring(started.getAction().lastIndexOf('.') + 1));
        handle(manager, started);
      }
    }
    assertEquals("[LOAD, EXPAND]", handled.toString());
    RecyclerView list = screen.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());
    // Destroying the screen unregisters its receivers.
    controller.pause().stop().destroy();
  }

  @Test
  public void aMissingFileIsNotFoundAndAFileWithNoPlaylistIsALoadingError() throws Exception {
    // Valid JSON holding no playlist.
    try (java.io.OutputStream out = app.openFileOutput("empty.json", Context.MODE_PRIVATE)) {
      out.write("{}".getBytes("UTF-8"));
    }
    for (String module : MODULES) {
      IntentService manager = manager(module);
      // Each pair holds a file name and the status expected for it.
      for (String[] file : new String[][] {{"missing.json", "NOT_FOUND"}, {"empty.json", "ERROR_LOADING"}}) {
        handle(manager, loadIntent(module, file[0]));
        assertEquals(module, "PLAYLIST_NOT_LOADED:" + file[1], received());
      }
    }
    assertFalse(Podcast24164_PlaylistManager.isLoading(app));
  }

  @Test
  public void anOldPlaylistIsStale() throws Exception {
    Playlist playlist = seed("Podcast24165");
    // 2 times 86400000 ms puts the save time two days back.
    playlist.timestamp = System.currentTimeMillis() - 2 * 86400000L;
    new Playlist.PlaylistLoader(playlist).save(app, "old.json");
    Intent load = Podcast24165_PlaylistManager.createLoadIntent(app, "old.json");
    // A one-day limit is shorter than the playlist's two days, so it counts as stale.
    load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    handle(manager("Podcast24165"), load);
    assertEquals("PLAYLIST_NOT_LOADED:STALE", received());
  }

  @Test
  public void aBadFeedIsAnExpandingError() throws Exception {
    // Takes FeedServer's port on the loopback address, so the manager's feed requests reach this
    // server.
    badFeeds = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), FeedServer.DEFAULT_PORT), 0);
    badFeeds.createContext("/", exchange -> {
      // The body breaks off inside a title; the declared length matches the bytes sent.
      byte[] body = "<rss><channel><item><title>cut".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    badFeeds.start();
    IntentService manager = manager("Podcast18132");
    Podcast18132_PlaylistManager.setCurrentPlaylist(seed("Podcast18132"));
    handle(manager, expandIntent("Podcast18132"));
    assertEquals("ERROR:ERROR_EXPANDING", received());
    // Once the failure is reported, the manager no longer reports itself as expanding.
    assertFalse(Podcast18132_PlaylistManager.isExpanding(app));
  }

  @Test
  public void afterCancelNothingIsExpanded() throws Exception {
    IntentService manager = manager("Audio111934");
    // CANCEL goes in through onStartCommand, as a start would, before the EXPAND is handled.
    manager.onStartCommand(new Intent(PKG + "Audio111934.PlaylistManager.action.CANCEL"), 0, 1);
    Audio111934_PlaylistManager.setCurrentPlaylist(seed("Audio111934"));
    handle(manager, expandIntent("Audio111934"));
    assertEquals("ERROR:CANCELLED_EXPANDING", received());
  }

  @Test
  public void savingWithoutAPlaylistIsASavingError() throws Exception {
    // With no current playlist, SAVE has nothing to write.
    Audio111929_PlaylistManager.setCurrentPlaylist(null);
    Intent save = new Intent(PKG + "Audio111929.PlaylistManager.action.SAVE");
    save.putExtra(EXTRA + "FILENAME", "Audio111929_playlist.json");
    handle(manager("Audio111929"), save);
    assertEquals("ERROR:ERROR_SAVING", received());
  }
}
