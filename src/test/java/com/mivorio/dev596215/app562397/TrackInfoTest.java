/*
 * Tests the track info dialog of the Audio111934 and Audio111929 screens. Each test puts a track
 * on the screen's pending field, shows dialog 3, idles the main looper and reads the dialog's text
 * views; a hidden section reads as null. Tag values come from ShadowMediaMetadataRetriever, keyed
 * by the data source string the screen passes in. Live stream status comes from a FeedServer or a
 * bare HttpServer on a loopback port, and stopServers closes whichever one the test started.
 */
package com.mivorio.dev596215.app562397;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  private static final String LIVE = "Live Radio";
  private FeedServer station;
  private HttpServer server;

  @Before
  public void setUp() {
    // The executor runs each task inline on the calling thread, so any AsyncTask work the lookup
    // starts has finished by the time the test idles the looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // the screens bind the player at start
    Application app = RuntimeEnvironment.getApplication();
    // An intent with this action and component will get the binder of a Robolectric-built
    // AudioService, so the screens' bind at start connects instead of finding no service.
    Intent start = new Intent("com.mivorio.dev596215.app562397.audio.action.START", null, app, AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
        new ComponentName(app, AudioService.class), Robolectric.setupService(AudioService.class).onBind(start));
  }

  @After
  public void stopServers() {
    // Each test starts at most one of the two servers, and the other field stays null.
    if (station != null) {
      station.stop();
    }
    if (server != null) {
      // A delay of 0 stops at once, without waiting for open exchanges.
      server.stop(0);
    }
  }

  @Test
  public void assetTrackShowsItsTags() {
    // Turns an asset's file descriptor into a key such as "asset@1234" for offset 1234, so
    // metadata can be registered under the string the retriever sees for that asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    Audio111934 screen = Robolectric.buildActivity(Audio111934.class).setup().get();
    // the first track of the screen is the asset Audio111934/tone_1.wav
    String source = "asset@" + assetOffset(screen, "Audio111934/tone_1.wav");
    // The key must match the transform's output exactly, or the retriever finds no tags.
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "First Tone");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Sines");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2016");
    // Handing the item straight to onContextItemSelected starts the lookup without opening a
    // context menu; the group id and item id are what the screen dispatches on.
    RoboMenuItem trackInfo = new RoboMenuItem(0);
    trackInfo.setGroupId(6);
    screen.onContextItemSelected(trackInfo);

    Dialog dialog = shownDialog();
    assertEquals("First Tone", text(dialog, R.id.title_text));
    assertEquals("The Sines", text(dialog, R.id.artist_text));
    assertEquals("Tones", text(dialog, R.id.album_text));
    assertEquals("2016", text(dialog, R.id.year_text));
    // An asset track gets no station status, so that section stays hidden.
    assertNull(text(dialog, R.id.shoutcast_text));
  }

  @Test
  public void liveStreamShowsTheStationStatus() throws Exception {
    // Port 0 lets the system pick a free port, and url() then reads the bound port back.
    station = new FeedServer(0);
    station.start();
    Dialog dialog = lookUpStream(station.url("/stream"));
    // The title section joins the item's title, a blank line and the song title that the station's
    // 7.html reports.
    assertEquals(LIVE + "\n\nThe Locals - First Light", text(dialog, R.id.title_text));
    // FeedServer's online status line is 3,1,12,100,2,64, which gives 3 listeners with 2 unique, a
    // peak of 12, a maximum of 100 and 64 kbps.
    assertEquals("Station is online\nListeners: 3 (2 unique)\nPeak listeners: 12\nMax listeners: 100\n"
        + "Bitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
  }

  @Test
  public void offlineStationIsShownOffline() throws Exception {
    station = new FeedServer(0);
    station.setOnline(false);
    station.start();
    String status = text(lookUpStream(station.url("/stream")), R.id.shoutcast_text);
    // Only the first line is checked, so the remaining status lines may vary.
    assertEquals("Station is offline", status.split("\n")[0]);
  }

  @Test
  public void unreachableStationShowsTheTitleOnlyAndIsNotAskedAgain() throws Exception {
    // Binding and then closing a socket yields a port with nothing listening, so connecting to
    // this URL is refused.
    ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    String url = "http://localhost:" + socket.getLocalPort() + "/stream";
    socket.close();
    Audio111934 screen = Robolectric.buildActivity(Audio111934.class).setup().get();
    Dialog dialog = lookUp(screen, new AudioItem(url, LIVE, null, AudioItem.TrackType.LIVE_STREAM));
    assertEquals(LIVE, text(dialog, R.id.title_text));
    assertNull(text(dialog, R.id.shoutcast_text));
    // The screen remembers the URL whose status could not be fetched, which is what stops it from
    // being asked again.
    assertEquals(url, screen.lastBadStatusUrl);
  }

  @Test
  public void stationAnsweringWithAnHttpErrorIsAskedAgain() throws Exception {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Every path answers 503 with no body, a length of -1, so the server is reachable but the
    // status request fails.
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(503, -1);
      exchange.close();
    });
    server.start();
    Audio111934 screen = Robolectric.buildActivity(Audio111934.class).setup().get();
    String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
    Dialog dialog = lookUp(screen, new AudioItem(url, LIVE, null, AudioItem.TrackType.LIVE_STREAM));
    assertEquals(LIVE, text(dialog, R.id.title_text));
    // An HTTP error is not remembered, unlike a refused connection, so the station is asked again
    // next time.
    assertNull(screen.lastBadStatusUrl);
  }

  @Test
  public void remoteTrackShowsItsTags() {
    // Nothing is fetched from port 1, because the shadow retriever answers from metadata
    // registered under this URL.
    String url = "http://localhost:1/episode1.mp3";
    ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Anna Host");
    ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2017");
    Audio111929 screen = Robolectric.buildActivity(Audio111929.class).setup().get();
    // This screen keeps its track in pendingTrackItem, so lookUp, which takes an Audio111934,
    // cannot be used here.
    screen.pendingTrackItem = new AudioItem(url, "Episode 1", "The first one.", AudioItem.TrackType.REMOTE);
    screen.showDialog(3);
    Dialog dialog = shownDialog();
    assertEquals("Episode 1", text(dialog, R.id.title_text));
    assertEquals("Anna Host", text(dialog, R.id.artist_text));
    assertEquals("2017", text(dialog, R.id.year_text));
    // No album was registered for this URL, so that section is hidden.
    assertNull(text(dialog, R.id.album_text));
    assertEquals("The first one.", text(dialog, R.id.description_text));
  }

  @Test
  public void unreadableRemoteTrackShowsTitleAndDescriptionOnly() {
    String url = "http://localhost:1/broken.mp3";
    // The shadow throws this exception when the screen sets this data source, so no tags can be
    // read.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
    Audio111934 screen = Robolectric.buildActivity(Audio111934.class).setup().get();
    // Title and description still come from the AudioItem itself.
    Dialog dialog = lookUp(screen, new AudioItem(url, "Broken", "Cut short.", AudioItem.TrackType.REMOTE));
    assertEquals("Broken", text(dialog, R.id.title_text));
    assertNull(text(dialog, R.id.artist_text));
    assertEquals("Cut short.", text(dialog, R.id.description_text));
  }

  @Test
  public void lookupWithoutTrackSaysSo() {
    Audio111934 screen = Robolectric.buildActivity(Audio111934.class).setup().get();
    // No pending track is set, so the screen shows a toast instead of the dialog.
    screen.showDialog(3);
    // The toast is posted to the main looper and appears only after idling.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
  }

  private Dialog lookUpStream(String url) {
    Audio111934 screen = Robolectric.buildActivity(Audio111934.class).setup().get();
    return lookUp(screen, new AudioItem(url, LIVE, null, AudioItem.TrackType.LIVE_STREAM));
  }

  /** What the track info entry of the row menu does: the lookup runs as dialog 3 is prepared. */
  private static Dialog lookUp(Audio111934 screen, AudioItem item) {
    // The field must be set before showDialog, because the lookup reads it while the dialog is
    // prepared.
    screen.pendingTrack = item;
    screen.showDialog(3);
    return shownDialog();
  }

  private static Dialog shownDialog() {
    // Idling runs the queued main-looper work, including showing the dialog and filling it, before
    // the latest dialog is taken.
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowDialog.getLatestDialog();
  }

  private static long assetOffset(Activity activity, String asset) {
    try {
      // This is the same start offset that the descriptor transform puts into the metadata key.
      return activity.getAssets().openFd(asset).getStartOffset();
    } catch (java.io.IOException e) {
      // A missing asset fails the test instead of forcing a checked exception on every caller.
      throw new AssertionError(e);
    }
  }

  /** The text of a section of the track info dialog, null when the section is hidden. */
  private static String text(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    // A section counts as shown only when its view is VISIBLE, whatever text a hidden view still
    // holds.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }
}
