/*
 * Robolectric tests that launch Audio111932 and Podcast24163 from their launcher entries and check
 * their list-screen jobs. These are playing tracks, opening an episode that downloads and then
 * plays, and showing track info through each dialog callback. setUp creates real AudioCacheService
 * and AudioService instances and registers their binders for the intents the screens bind with.
 * settle then plays the system's part for started services for at most twenty rounds. Podcast
 * tests first call savedFeed so the screen loads its playlist from a file, with episode URLs on a
 * FeedServer port. tearDown destroys the tracked activity controllers and then the two services
 * directly.
 */
package com.mivorio.dev596215.app562397;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.net.InetAddress;
import java.net.ServerSocket;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio111932 and Podcast24163, the list screens written after their siblings Audio111934 and
 * Podcast24164: each opens from its own launcher entry and does its sibling's jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class SiblingScreensTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Holds every activity controller built here, so tearDown can pause, stop and destroy each one.
   */
  private final List<ActivityController<?>> controllers = new ArrayList<>();
  private AudioService player;
  private AudioCacheService cache;
  /**
   * Only tests that serve files set this, so tearDown checks it for null.
   */
  private FeedServer feeds;

  @Before
  public void setUp() {
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    // The service is created without being tracked, so tearDown calls onDestroy on it itself.
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
    // the screens bind it with ACTION_START, AudioService with a plain intent
    for (Intent cacheBind : new Intent[] {new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
        new Intent(app, AudioCacheService.class)}) {
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
          new ComponentName(app, AudioCacheService.class), cache.onBind(cacheBind));
    }
    player = Robolectric.buildService(AudioService.class).create().get();
    // AudioService is registered only for the intent with the START action, so that is the bind
    // that gets player's binder.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.mivorio.dev596215.app562397.audio.action.START", null, app, AudioService.class),
        new ComponentName(app, AudioService.class), player.onBind(null));
  }

  @After
  public void tearDown() {
    for (ActivityController<?> controller : controllers) {
      controller.pause().stop().destroy();
    }
    player.onDestroy();
    cache.onDestroy();
    if (feeds != null) {
      feeds.stop();
    }
  }

  /** Starts the screen through its launcher entry, checking the entry's label is its title. */
  private <T extends Activity> T launch(Class<T> screenClass) {
    // Lists this app's launcher activities so the screen is started the way the launcher would
    // start it.
    Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    Intent launch = null;
    String label = null;
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(query, 0)) {
      if (info.activityInfo.name.equals(screenClass.getName())) {
        launch = new Intent(query).setClassName(app, info.activityInfo.name);
        // The label is kept so the toolbar title can be compared with it.
        label = String.valueOf(info.loadLabel(app.getPackageManager()));
      }
    }
    assertNotNull("launcher entry", launch);
    ActivityController<T> controller = Robolectric.buildActivity(screenClass, launch);
    controllers.add(controller);
    T screen = controller.setup().get();
    // Settling first runs the services the screen started, before its title and list are read.
    settle();
    assertEquals(label, String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()));
    return screen;
  }

  /**
   * Hands the intents started so far to the services, as the system would (the intent services
   * run to their end), and runs the main looper.
   */
  @SuppressWarnings("unchecked")
  private void settle() {
    // At most 20 rounds, so services that keep starting others cannot loop forever; anything left
    // stays queued.
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent started = shadowOf(app).getNextStartedService();
      // Returns once a round finds the queue empty after idling.
      if (started == null) {
        return;
      }
      String name = started.getComponent().getClassName();
      if (name.equals(AudioService.class.getName())) {
        player.onStartCommand(started, 0, 1);
      } else if (name.equals(AudioCacheService.class.getName())) {
        // without an action it is AudioService's bind, which Robolectric lists with the starts
        if (started.getAction() != null) {
          cache.onStartCommand(started, 0, 1);
        }
      } else {
        try {
          // The cast is unchecked, hence the annotation; any service other than the two instances
          // is run as an IntentService to its end.
          Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), started)
              .create().handleIntent().destroy();
        } catch (ClassNotFoundException e) {
          // A class that cannot be loaded fails the test.
          throw new AssertionError(e);
        }
      }
    }
  }

  private static View row(Activity screen, int position) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(0, 0);
    // 1000 px is tall enough for three rows, so findViewHolderForAdapterPosition finds each
    // position instead of returning null.
    list.layout(0, 0, 320, 1000);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private static String text(Activity screen, int id) {
    return text(screen.findViewById(id));
  }

  private static String text(View view) {
    return ((TextView) view).getText().toString();
  }

  private static String text(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    // Returns null for a hidden view, so tests can tell a hidden field from an empty one.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  /**
   * The module's feed as its playlist manager saved it, less than a day ago, so a start loads it
   * from the file; the episodes are served by FeedServer on a port of its choosing.
   */
  private void savedFeed() throws Exception {
    feeds = new FeedServer(0);
    feeds.start();
    // The playlist's title is "Garden Hour" and its description empty, and the three episodes are
    // expanded from the served feed.
    Playlist playlist = new Playlist.PlaylistExpander("Podcast24163/podcast_playlist_562397_596215_24163", null)
        .expand(new String[] {feeds.url("/podcast/Podcast24163.xml")}, new String[] {"Garden Hour"}, new String[] {""},
            new String[] {"FEED"}).build();
    // The owner is set to the episode screen's class before the file is written.
    playlist.ownerClassName = Podcast24163_Episode.class.getName();
    new Playlist.PlaylistLoader(playlist).save(app, "Podcast24163_playlist.json");
  }

  /** What the track info entry of a row does: the lookup runs as dialog 3 is prepared. */
  private static Dialog lookUp(Audio111932 screen, AudioItem item) {
    // Robolectric prepares a managed dialog only when it creates it, so the last one goes first
    screen.removeDialog(2);
    // The item is placed where preparing dialog 3 reads it.
    screen.pendingTrack = item;
    screen.showDialog(3);
    shadowOf(Looper.getMainLooper()).idle();
    // The dialog last shown; when the lookup shows nothing, this is just an earlier dialog.
    return ShadowDialog.getLatestDialog();
  }

  @Test
  public void audio111932OpensFromItsLauncherEntryAndPlays() {
    Audio111932 screen = launch(Audio111932.class);
    // The title comes from the module's own arrays.
    assertEquals("Chimes", screen.getTitle().toString());
    assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    // a fresh start plays the first track of its own arrays
    assertEquals(AudioService.PlaybackState.Playing, player.getState());
    assertEquals("Chime One", text(screen, R.id.track_title));

    // Tapping row 1 makes the player switch to track 1 and the header follow it.
    row(screen, 1).performClick();
    settle();
    assertEquals(1, player.currentIndex);
    assertEquals("Chime Two", text(screen, R.id.track_title));
  }

  @Test
  public void audio111932TrackInfoRunsThroughItsCallbacks() throws Exception {
    // AsyncTasks run on the calling thread, so each lookup finishes within the looper idle.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    Audio111932 screen = launch(Audio111932.class);
    feeds = new FeedServer(0);
    feeds.start();

    // StationInfoCallback: the station's status page answers
    Dialog dialog = lookUp(screen, new AudioItem(feeds.url("/stream"), "Live Radio", null, AudioItem.TrackType.LIVE_STREAM));
    // The dialog title joins the item's title with the artist and song that the server's status
    // page names.
    assertEquals("Live Radio\n\nThe Locals - First Light", text(dialog, R.id.title_text));
    // Only the first line of the status text is compared.
    assertEquals("Station is online", text(dialog, R.id.shoutcast_text).split("\n")[0]);

    // StationInfoCallback: a station that can't be reached is remembered and shown with its title only
    ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    String gone = "http://localhost:" + socket.getLocalPort() + "/stream";
    socket.close();
    dialog = lookUp(screen, new AudioItem(gone, "Other Radio", null, AudioItem.TrackType.LIVE_STREAM));
    assertEquals("Other Radio", text(dialog, R.id.title_text));
    // The failed URL is recorded on the screen.
    assertEquals(gone, screen.lastBadStatusUrl);

    // TrackInfoFallback: an asset that can't be opened shows its title and description
    dialog = lookUp(screen, new AudioItem("missing.wav", "Lost Chime", "Not shipped.", AudioItem.TrackType.ASSET));
    assertEquals("Lost Chime", text(dialog, R.id.title_text));
    assertEquals("Not shipped.", text(dialog, R.id.description_text));

    // TrackInfoFailure: nothing to look up
    lookUp(screen, null);
    assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void podcast24163OpensItsEpisodeWhichDownloadsAndPlays() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The saved file is written before launch, so the screen loads it at startup.
    savedFeed();
    Podcast24163 list = launch(Podcast24163.class);
    // The list's title is the title given to expand in savedFeed.
    assertEquals("Garden Hour", list.getTitle().toString());
    assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount());
    assertEquals("Episode 3", text(row(list, 0).findViewById(R.id.row_title)));

    // Row 1 is Episode 2, and the click only records the activity start, which is built next from
    // that intent.
    row(list, 1).performClick();
    Intent open = shadowOf(list).getNextStartedActivity();
    assertEquals(Podcast24163_Episode.class.getName(), open.getComponent().getClassName());
    // the player is 5 s into another episode, whose position the download mustn't take
    player.setPlaylist(Podcast24163_PlaylistManager.getCurrentPlaylist());
    player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
        .putExtra(AudioService.EXTRA_SEEK_TO, 5000), 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
    ActivityController<Podcast24163_Episode> controller = Robolectric.buildActivity(Podcast24163_Episode.class, open);
    controllers.add(controller);
    Podcast24163_Episode episode = controller.setup().get();
    settle();
    assertEquals("Episode 2", text(episode.findViewById(R.id.title_text)));

    // "Download and play" from the play button's menu; the download's end starts playback
    ContextMenuBuilder menu = new ContextMenuBuilder(episode);
    episode.findViewById(R.id.play).createContextMenu(menu);
    MenuItem downloadAndPlay = null;
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getTitle().toString().equals(app.getString(R.string.audio_context_menu_download_and_play))) {
        downloadAndPlay = menu.getItem(i);
      }
    }
    episode.onContextItemSelected(downloadAndPlay);
    // settle runs the cache service and the FileDownloader, whose end starts playback.
    settle();
    String uri = feeds.url("/podcast/Podcast24163/episode2.wav");
    assertTrue(cache.hasCachedCopy(uri));
    // Progress reads 0 once the download has ended and the copy is cached.
    assertEquals(0, cache.getProgress(uri));
    assertEquals(AudioService.PlaybackState.Playing, player.getState());
    // The player moved from track 0 to the downloaded track 1, on the playlist saved in savedFeed.
    assertEquals(1, player.currentIndex);
    assertEquals("Podcast24163/podcast_playlist_562397_596215_24163", player.getPlaylist().id);
  }

  @Test
  public void podcast24163TrackInfoRunsThroughItsCallbacks() throws Exception {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    savedFeed();
    Podcast24163 list = launch(Podcast24163.class);
    String uri = feeds.url("/podcast/Podcast24163/episode3.wav");
    // The retriever reports an artist tag for the first episode's URL only.
    ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Local Radio");

    // TrackInfoCallback: the tags of the first episode (track info is group 6, the item id the list index)
    RoboMenuItem trackInfo = new RoboMenuItem(0);
    trackInfo.setGroupId(6);
    // Selecting track info on the list screen opens the dialog for list index 0.
    list.onContextItemSelected(trackInfo);
    shadowOf(Looper.getMainLooper()).idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals("Episode 3", text(dialog, R.id.title_text));
    assertEquals("Local Radio", text(dialog, R.id.artist_text));

    // TrackInfoFailure: nothing to look up
    list.gettingTrackInfoItem = null;
    list.showDialog(3);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }
}
