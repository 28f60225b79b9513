/*
 * Runs each podcast module end to end under Robolectric, from its launcher entry through the list
 * and episode screens. setUp creates real AudioCacheService and AudioService instances and
 * registers their binders for the intents the screens bind with. Robolectric only records started
 * services, so settle drains that queue itself: it calls onStartCommand on the two instances or
 * runs any other service as an IntentService, idling the main looper after each one. runModule
 * does the shared walk (play-mode preference, list, episode, stream or download) and returns the
 * list screen for checks specific to one module. Controllers are kept newest first, so tearDown
 * destroys them in the reverse of their start order.
 */
package com.mivorio.dev596215.app562397;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each podcast module from its launcher entry, against FeedServer (port 8089, which the track
 * arrays name): the episode list comes from the feed, a tap opens the episode screen, play there
 * goes by the default play mode, and the settings screen opens from the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
  /**
   * The trailing dot lets PKG + module form a class name and PKG + "audio.action.PLAY" form an
   * action string.
   */
  private static final String PKG = "com.mivorio.dev596215.app562397.";
  private final Application app = RuntimeEnvironment.getApplication();
  private FeedServer feeds;
  /**
   * start adds each controller at index 0, so this list runs newest first.
   */
  private final List<Object> started = new ArrayList<>();
  private AudioCacheService cache;
  private AudioService player;
  /**
   * Kept in a field so podcast24165DownloadsFirst can use the episode screen after runModule
   * returns.
   */
  private Activity episode;

  @Before
  public void setUp() throws Exception {
    // The fixed port is held for the whole test, so tearDown must stop the server before the next
    // test starts one.
    feeds = new FeedServer(FeedServer.DEFAULT_PORT);
    feeds.start();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every MediaPlayer source reports a 60000 ms duration and no preparation delay, so playback
    // can reach the Playing state while the looper idles.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    // The service is only created, never started, and start registers its controller so tearDown
    // destroys it.
    cache = start(Robolectric.buildService(AudioCacheService.class).create()).get();
    // the screens bind it with ACTION_START, AudioService with a plain intent
    for (Intent cacheBind : new Intent[] {new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
        new Intent(app, AudioCacheService.class)}) {
      // Each bind intent is registered separately, because matching is by intent here and an
      // unregistered form would get no binder.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
          new ComponentName(app, AudioCacheService.class), cache.onBind(cacheBind));
    }
    player = start(Robolectric.buildService(AudioService.class).create()).get();
    // AudioService is registered by component, so any intent naming it is bound to player.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
  }

  private <T> T start(T controller) {
    started.add(0, controller);
    return controller;
  }

  /** Stops what the test started, so no receiver stays registered with the LocalBroadcastManager. */
  @After
  public void tearDown() {
    // Activity controllers go through pause, stop and destroy, and everything else in the list is
    // a ServiceController.
    for (Object controller : started) {
      if (controller instanceof ActivityController) {
        ((ActivityController<?>) controller).pause().stop().destroy();
      } else {
        ((ServiceController<?>) controller).destroy();
      }
    }
    // Stopped after the screens and services are destroyed, which frees the fixed port.
    feeds.stop();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Hands the intents started so far to their services, as the system would, and runs the main looper. */
  private void settle() throws Exception {
    idle();
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      // Every queued intent must name a component; getComponent returning null would throw here.
      Class<?> type = Class.forName(intent.getComponent().getClassName());
      if (type == AudioService.class) {
        player.onStartCommand(intent, 0, 1);
      } else if (type == AudioCacheService.class) {
        if (intent.getAction() != null) { // else it is AudioService's bind, which Robolectric lists too
          cache.onStartCommand(intent, 0, 1);
        }
      } else {
        // Any other service is treated as an IntentService: handleIntent runs its work
        // synchronously before destroy. asSubclass throws if the class is not one.
        Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
      }
      // Idling after each intent delivers the broadcasts that service posted. The loop ends only
      // on an empty queue, so services started by other services are run too.
      idle();
    }
  }

  private static String status(Activity episode) {
    return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
  }

  /**
   * This consumes the queue: intents for other services are dropped while it searches, and it
   * returns null if none matches.
   */
  private Intent nextServiceIntent(Class<?> service) {
    Intent intent;
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (intent.getComponent().getClassName().equals(service.getName())) {
        return intent;
      }
    }
    return null;
  }

  private Activity runModule(String module, PlayMode playMode) throws Exception {
    // commit writes synchronously, so the screens read the chosen mode when they start.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", playMode.name()).commit();
    Intent launch = null;
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    // launch stays null if no launcher entry names the module, and the assertion message then
    // gives the module.
    for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
      if (entry.activityInfo.name.equals(PKG + module)) {
        launch = new Intent(launcher).setClassName(app, entry.activityInfo.name);
      }
    }
    assertNotNull(module + " has a launcher entry", launch);
    @SuppressWarnings("unchecked")
    Class<? extends Activity> listType = (Class<? extends Activity>) Class.forName(PKG + module);
    Activity list = start(Robolectric.buildActivity(listType, launch).setup()).get();
    // settle lets the services load the feed that fills the list.
    settle();

    RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
    // Measuring and laying out makes the RecyclerView create child views; 480 by 800 fits all
    // three rows.
    recycler.measure(0, 0);
    recycler.layout(0, 0, 480, 800);
    assertEquals(3, recycler.getAdapter().getItemCount());
    TextView firstTitle = (TextView) recycler.getChildAt(0).findViewById(R.id.row_title);
    assertEquals("Episode 3", firstTitle.getText().toString());

    // The second row opens the episode screen with TRACK_INDEX 1.
    recycler.getChildAt(1).performClick();
    idle();
    Intent open = shadowOf(list).getNextStartedActivity();
    assertEquals(PKG + module + "_Episode", open.getComponent().getClassName());
    assertEquals(1, open.getIntExtra("TRACK_INDEX", -1));
    // The preferences item in the list's options menu opens PodcastPreferences.
    shadowOf(list).clickMenuItem(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

    @SuppressWarnings("unchecked")
    Class<? extends Activity> episodeType = (Class<? extends Activity>) Class.forName(PKG + module + "_Episode");
    if (playMode == PlayMode.DOWNLOAD) {
      // the player is 5 s into another episode, whose position the download mustn't take
      player.setPlaylist(ReflectionHelpers.<Playlist>callStaticMethod(Class.forName(PKG + module + "_PlaylistManager"), "getCurrentPlaylist"));
      player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
          .putExtra(AudioService.EXTRA_SEEK_TO, 5000), 0, 1);
      idle();
    }
    episode = start(Robolectric.buildActivity(episodeType, open).setup()).get();
    idle();
    assertEquals("Episode 2", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
    assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());

    // Clearing the queue leaves only intents caused by the play click.
    shadowOf(app).clearStartedServices();
    episode.findViewById(R.id.play).performClick();
    idle();
    String episodeUri = feeds.url("/podcast/" + module + "/episode2.wav");
    if (playMode == PlayMode.STREAM) {
      // nextServiceIntent skips the cache service's intents to reach the player's.
      Intent play = nextServiceIntent(AudioService.class);
      assertNotNull(play);
      assertEquals(PKG + "audio.action.PLAY", play.getAction());
      assertEquals(1, play.getIntExtra(PKG + "extra.TRACK_INDEX", -1));
      // the label follows the player through pause, resume and stop
      player.onStartCommand(play, 0, 1);
      idle();
      assertEquals("Streaming", status(episode));
      episode.findViewById(R.id.pause).performClick();
      settle();
      assertEquals("Paused", status(episode));
      episode.findViewById(R.id.play).performClick();
      settle();
      assertEquals("Streaming", status(episode));
      shadowOf(episode).clickMenuItem(R.id.stop);
      settle();
      assertEquals(AudioService.PlaybackState.Stopped, player.getState());
      // After a stop the status label is empty.
      assertEquals("", status(episode));
    } else {
      // In download mode, play queues the episode in the cache instead of sending a play intent.
      assertEquals(CacheItem.CacheState.QUEUED, cache.getStatus(episodeUri));
      Intent download = nextServiceIntent(FileDownloader.class);
      assertEquals(episodeUri, download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
      // the download's end plays the local file; then the options menu offers Delete, which removes it
      Robolectric.buildIntentService(FileDownloader.class, download).create().handleIntent().destroy();
      idle();
      // Progress reads 0 once the download has ended.
      assertEquals(0, cache.getProgress(episodeUri));
      settle();
      assertEquals(AudioService.PlaybackState.Playing, player.getState());
      assertTrue(player.isPlayingLocal());
      assertEquals("Playing", status(episode));
      MenuItem delete = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete);
      assertTrue(delete.isVisible());
      // AsyncTasks run on the calling thread, so the delete finishes within the click and settle.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      shadowOf(episode).clickMenuItem(R.id.delete);
      settle();
      assertFalse(cache.hasCachedCopy(episodeUri));
      // The MenuItem found before the delete becomes hidden afterwards, so the same item is
      // updated in place.
      assertFalse(delete.isVisible());
    }

    shadowOf(episode).clickMenuItem(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
    return list;
  }

  @Test
  public void podcast18132DownloadsFirst() throws Exception {
    // runModule returns a plain Activity; the cast gives access to this module's context menu.
    Podcast18132 list = (Podcast18132) runModule("Podcast18132", PlayMode.DOWNLOAD);
    // the row menu goes by the cached copy, not by any record of the episode
    String uri = feeds.url("/podcast/Podcast18132/episode3.wav");
    // Only the cache status is set, with no download running, so the row menu follows the status
    // alone.
    cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
    assertTrue(rowGroups(list).contains(13)); // cancel download
    cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
    assertTrue(rowGroups(list).contains(12)); // download

    // a failed download is reported on the list screen
    cache.startDownload(feeds.url("/podcast/Podcast18132/missing.wav"), false);
    settle();
    // The toast shows the server's status line.
    assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
  }

  /** The groups (the actions) of the first row's context menu. */
  private static List<Integer> rowGroups(Podcast18132 list) {
    ContextMenuBuilder menu = new ContextMenuBuilder(list);
    // Fills the context menu for list position 0 into a builder the test can read.
    list.onCreateEpisodeContextMenu(menu, 0);
    List<Integer> groups = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) {
      groups.add(menu.getItem(i).getGroupId());
    }
    return groups;
  }

  @Test
  public void podcast24164Streams() throws Exception {
    runModule("Podcast24164", PlayMode.STREAM);
  }

  @Test
  public void podcast24165DownloadsFirst() throws Exception {
    runModule("Podcast24165", PlayMode.DOWNLOAD);
    // the shared text names the episode's artist and date, the date once
    AudioItem item = Podcast24165_PlaylistManager.getCurrentPlaylist().getItem(1);
    // An artist is set on the item so the shared text includes one.
    item.artist = "Local Radio";
    shadowOf(episode).clickMenuItem(R.id.share);
    // The date is formatted the way the expected text needs it, abbreviated and date only.
    String date = DateUtils.formatDateTime(app, DateParser.parse(item.pubDate).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
    assertEquals(app.getString(R.string.listening_to, "Episode 2 (Local Radio, " + date + ") " + item.uri),
        shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }
}
