/*
 * Robolectric tests of Playlist. They build a playlist from resource arrays, expand an XML feed
 * served by a local FeedServer, save to and load from a private app file, and move through the
 * tracks with next, previous and shuffle. audioPlaylist is the shared fixture and gives three
 * tracks from the Audio111929 arrays. Only tests that start a server store it in the field, and
 * tearDown stops it even when an assertion has failed. The two file tests both use
 * "test_playlist.json", and each writes it before reading, so neither depends on the other.
 */
package com.mivorio.dev596215.app562397;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Building, expanding, saving and loading a playlist, and moving through it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  /**
   * The Robolectric application, used here for resources, bundled assets and private files.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Null unless a test started a server, which is why tearDown checks it.
   */
  private FeedServer server;

  @After
  public void tearDown() {
    if (server != null) {
      server.stop();
    }
  }

  /**
   * Builds from four parallel arrays (files, titles, descriptions, types) after setting id and
   * playOrder on the builder, so the order applies to the tracks fromResources reads.
   */
  private Playlist audioPlaylist(Playlist.PlayOrder playOrder) {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
    builder.id = "Audio111929/playlist_562397_596215_111929";
    builder.playOrder = playOrder;
    return builder.fromResources(context, R.array.Audio111929_track_files, R.array.Audio111929_track_titles,
        R.array.Audio111929_track_descriptions, R.array.Audio111929_track_types).build();
  }

  @Test
  public void buildsAnAudioModuleFromItsArrays() throws IOException {
    // The audio arrays are not expandable and the podcast arrays are, so the audio module is built
    // directly rather than through PlaylistExpander.
    assertFalse(Playlist.isExpandable(context, R.array.Audio111929_track_types, R.array.Audio111929_track_files));
    assertTrue(Playlist.isExpandable(context, R.array.Podcast24164_track_types, R.array.Podcast24164_track_files));
    Playlist playlist = audioPlaylist(Playlist.PlayOrder.SEQUENTIAL);
    // Index 0 is a bundled asset and index 2 a live stream, which later tests rely on.
    assertEquals(3, playlist.size());
    assertTrue(playlist.getItem(0).isAsset());
    assertTrue(playlist.getItem(2).type.isLiveStream());
    // the asset tracks are shipped in the playlist's folder
    context.getAssets().open(playlist.folder + "/" + playlist.getUri(0)).close();
  }

  @Test
  public void expandsAFeedIntoItsEpisodes() throws IOException {
    // Port 0 lets the server choose a free port, and server.url builds addresses on whatever port
    // it got.
    server = new FeedServer(0);
    server.start();
    // One feed URL with one title, description and type; the playlist's name and author come from
    // the feed rather than from "t" or "d".
    Playlist playlist = new Playlist.PlaylistExpander("Podcast24164/p", null)
        .expand(new String[] {server.url("/podcast/Podcast24164.xml")}, new String[] {"t"}, new String[] {"d"},
            new String[] {"FEED"}).build();
    assertEquals(3, playlist.size());
    assertEquals("Science Minute", playlist.name);
    assertEquals("Local Radio", playlist.author);
    AudioItem episode = playlist.getItem(0);
    assertEquals("Episode 3", episode.title);
    // The episode URI is resolved against the test server, and the item is cacheable with a
    // duration of 2 and a parseable pubDate.
    assertEquals(server.url("/podcast/Podcast24164/episode3.wav"), episode.uri);
    assertTrue(episode.isCacheable());
    assertEquals(2, episode.duration);
    assertNotNull(DateParser.parse(episode.pubDate));
  }

  @Test
  public void aFeedThatIsNoXmlGivesNoPlaylist() throws IOException {
    server = new FeedServer(0);
    server.start();
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast24164/p", null);
    // The /stream path does not return XML, so build gives null; the title and description arrays
    // hold nulls.
    assertNull(expander.expand(new String[] {server.url("/stream")}, new String[1], new String[1],
        new String[] {"FEED"}).build());
    // The expander is no longer running after a failed expand.
    assertFalse(expander.isRunning());
  }

  @Test
  public void savesAndLoadsBack() throws IOException {
    Playlist playlist = audioPlaylist(Playlist.PlayOrder.SEQUENTIAL);
    // The current index and repeat mode are set before saving so the round trip can be checked for
    // them.
    playlist.setCurrentIndex(1);
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    new Playlist.PlaylistLoader(playlist).save(context, "test_playlist.json");

    // A loader made without a playlist reads the file, and createPlaylist then rebuilds one.
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "test_playlist.json");
    Playlist loaded = loader.createPlaylist(context);
    assertTrue(loaded.isIdenticalTo(playlist));
    // The saved timestamp is read back onto the loader.
    assertEquals(playlist.timestamp, loader.timestamp);
    assertEquals(1, loaded.getCurrentIndex());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    // Item 2 keeps its live-stream type after loading.
    assertTrue(loaded.getItem(2).type.isLiveStream());
  }

  @Test
  public void aFileWithoutAPlaylistFailsTheLoad() throws IOException {
    // MODE_PRIVATE replaces any earlier file of the same name with text that is not a playlist.
    OutputStream out = context.openFileOutput("test_playlist.json", Context.MODE_PRIVATE);
    out.write("not a playlist".getBytes("UTF-8"));
    out.close();
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "test_playlist.json");
    // load reports the bad content through hasFailed instead of throwing, and createPlaylist then
    // returns null.
    assertTrue(loader.hasFailed());
    assertNull(loader.createPlaylist(context));
  }

  @Test
  public void wrapsAroundOnlyWhenRepeatingAllTracks() {
    Playlist playlist = audioPlaylist(Playlist.PlayOrder.SEQUENTIAL);
    // Index 2 is the last of three, so without repeat a manual next stays at 2.
    playlist.setCurrentIndex(2);
    assertEquals(2, playlist.next(Playlist.PlayTrigger.MANUAL));
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // With ALL_TRACKS, next wraps from 2 to 0, and previous then wraps from 0 back to 2.
    assertEquals(0, playlist.next(Playlist.PlayTrigger.MANUAL));
    playlist.previous();
    assertTrue(playlist.isCurrentIndex(2));
  }

  @Test
  public void aRememberedShuffleComesOutShuffled() {
    Playlist inOrder = audioPlaylist(Playlist.PlayOrder.SEQUENTIAL);
    // three tracks come out in list order once in six shuffles, not twenty times in a row
    boolean shuffled = false;
    for (int i = 0; i < 20 && !shuffled; i++) {
      // A false from containsSameTracks against the in-order build counts as a changed order, and
      // the loop stops at the first one.
      shuffled = !audioPlaylist(Playlist.PlayOrder.SHUFFLE).containsSameTracks(inOrder);
    }
    assertTrue(shuffled);
  }

  @Test
  public void shuffleKeepsTheCurrentTrack() {
    Playlist playlist = audioPlaylist(Playlist.PlayOrder.SEQUENTIAL);
    playlist.setCurrentIndex(1);
    AudioItem current = playlist.getCurrentItem();
    // After a shuffle the size is still 3, and the current item is the same track wherever it now
    // sits.
    playlist.shuffle();
    assertEquals(3, playlist.size());
    assertTrue(current.isSameAs(playlist.getCurrentItem()));
  }
}
