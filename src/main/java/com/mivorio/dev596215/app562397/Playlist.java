/*
 * Keeps an ordered track list and a current index that is always -1 or a valid index, and moves
 * that index with next(), previous() and shuffle() under the repeat mode. Playlists are made only
 * by the three nested classes, all through the private constructor, which derives the folder and
 * owner name from the id. Playlists count as the same by id; tracks are compared by isSameAs or
 * uri. The expander and the loader run on a worker thread while another thread may cancel them
 * through volatile flags. They check those flags between entries, feed events or read chunks.
 */
package com.mivorio.dev596215.app562397;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, the repeat and play order, and (for podcasts) the
 * feed's channel fields. Built from a module's track arrays (PlaylistBuilder), expanded from them
 * with the feeds downloaded (PlaylistExpander), and saved to and loaded from a JSON file in the
 * app's files (PlaylistLoader).
 */
public class Playlist {

  /**
   * Log tag for the feed and file warnings; isDebugEnabled() also checks this tag's loggable
   * level.
   */
  private static final String TAG = "Playlist";

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum PlayOrder { SEQUENTIAL, SHUFFLE }

  /** what moves the playlist on to another track */
  public enum PlayTrigger { MANUAL }

  public enum PlaylistSource { AUTOMATIC, MANUAL }

  /**
   * The key, e.g. "Podcast24164/podcast_playlist_562397_596215_24164". Lists with the same id are
   * the same playlist. The part before the slash is the module name.
   */
  public final String id;
  public String name;
  /** the asset folder of the playlist's asset tracks: the module name */
  public final String folder;
  /** the class that made the playlist */
  public String ownerClassName;
  /** the module name, contained in the names of the module's classes */
  public final String ownerName;
  public PlaylistSource source;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
  /** the player state last seen by the screen showing this playlist */
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
  // the feed's channel fields
  public String description;
  public String imageUrl;
  public String creator;
  public String infoUrl;
  public String author;
  public String summary;
  /** when the tracks were read from the arrays or the feeds (ms) */
  public long timestamp;

  /**
   * Kept as given, not copied; the builders always pass a fresh ArrayList, and shuffle() reorders
   * it in place.
   */
  private final List<AudioItem> tracks;
  /**
   * -1 means no current track; setCurrentIndex, next, previous and shuffle never leave it anywhere
   * but -1 or a valid index.
   */
  private int currentIndex = -1;

  private Playlist(String id, List<AudioItem> tracks) {
    this.id = id;
    this.tracks = tracks;
    String module = id;
    // E.g. "Podcast24164/podcast_playlist_562397_596215_24164" gives "Podcast24164"; an id without
    // a slash is used whole as the module name.
    if (id != null && id.indexOf('/') >= 0) {
      module = id.substring(0, id.indexOf('/'));
    }
    folder = module;
    ownerName = String.valueOf(module);
  }

  public int size() {
    return tracks.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < tracks.size();
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? tracks.get(index) : null;
  }

  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /**
   * -1 if there is no current track.
   */
  public int getCurrentIndex() {
    return currentIndex;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public void setCurrentIndex(int index) {
    // Out-of-range values clear the selection: with 3 tracks, 3 or -2 both give -1.
    currentIndex = isValidIndex(index) ? index : -1;
  }

  public boolean isCurrentIndex(int index) {
    // With no current track, this makes isCurrentIndex(-1) false rather than true.
    return index != -1 && index == currentIndex;
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < tracks.size(); i++) {
      // isSameAs decides the match; when a track appears twice, the first one wins.
      if (tracks.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOf(String uri) {
    for (int i = 0; i < tracks.size(); i++) {
      // A null uri matches nothing, not even a track whose uri is null.
      if (uri != null && uri.equals(tracks.get(i).uri)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Same id: the same playlist, whether built, loaded or expanded.
   */
  public boolean isSamePlaylist(Playlist other) {
    // Two playlists with null ids are never the same.
    return other != null && id != null && id.equals(other.id);
  }

  /**
   * The same playlist with the same tracks in the same order.
   */
  public boolean isIdenticalTo(Playlist other) {
    return other == this || (isSamePlaylist(other) && containsSameTracks(other));
  }

  /**
   * The same track uris in the same order.
   */
  public boolean containsSameTracks(Playlist other) {
    // Sizes are compared first, so the pairwise loop never runs past the other list.
    if (other == null || other.size() != size()) {
      return false;
    }
    for (int i = 0; i < tracks.size(); i++) {
      if (!tracks.get(i).isSameAs(other.tracks.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Moves to the previous track; from the first track to the last one when repeating all tracks.
   */
  public void previous() {
    // With 4 tracks at index 0 and ALL_TRACKS, moves to 3; without it, stays at 0. With no current
    // track (-1) it stays at -1, unless repeating all, which starts at the last track.
    if (currentIndex > 0) {
      currentIndex--;
    } else if (repeatMode == RepeatMode.ALL_TRACKS && !tracks.isEmpty()) {
      currentIndex = tracks.size() - 1;
    }
  }

  /**
   * Moves to the next track; from the last track to the first one when repeating all tracks.
   * Returns the new current index.
   */
  public int next(PlayTrigger trigger) {
    // From -1 the first call goes to 0. At the last track without ALL_TRACKS nothing changes and
    // the same index comes back, e.g. 4 again for 5 tracks; ONE_TRACK is treated like OFF here.
    if (currentIndex + 1 < tracks.size()) {
      currentIndex++;
    } else if (repeatMode == RepeatMode.ALL_TRACKS && !tracks.isEmpty()) {
      currentIndex = 0;
    }
    return currentIndex;
  }

  /**
   * Shuffles the tracks. The current track stays current at its new index.
   */
  public void shuffle() {
    // The current item is taken before reordering and found again afterwards by List.indexOf.
    AudioItem current = getCurrentItem();
    Collections.shuffle(tracks);
    if (current != null) {
      currentIndex = tracks.indexOf(current);
    }
  }

  public static boolean isDebugEnabled() {
    return Log.isLoggable(TAG, Log.DEBUG);
  }

  /**
   * Whether the module's tracks name a feed, so the playlist must be expanded (by its playlist
   * manager) rather than built from the arrays.
   */
  public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
    Resources resources = context.getResources();
    String[] types = resources.getStringArray(typesArrayRes);
    String[] files = resources.getStringArray(filesArrayRes);
    for (int i = 0; i < types.length && i < files.length; i++) {
      // An unknown type name makes valueOf throw IllegalArgumentException, and a FEED entry with
      // an empty file doesn't count; only indexes present in both arrays are checked.
      if (AudioItem.TrackType.valueOf(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
        return true;
      }
    }
    return false;
  }

  private static String at(String[] array, int index) {
    // Shorter or missing arrays give null at the missing positions, e.g. 2 titles for 3 files
    // makes the third title null.
    return array != null && index < array.length ? array[index] : null;
  }

  // builder------------------------------------------------------------------

  /**
   * Builds a playlist from a module's track arrays, without reading any feed.
   */
  public static class PlaylistBuilder {
    public String id;
    public PlaylistSource source;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;

    private final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public PlaylistBuilder(Context context) {
    }

    public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
      Resources resources = context.getResources();
      String[] files = resources.getStringArray(filesRes);
      String[] titles = resources.getStringArray(titlesRes);
      String[] descriptions = resources.getStringArray(descriptionsRes);
      String[] types = resources.getStringArray(typesRes);
      // The files array sets the count; titles and descriptions may be shorter, but types is
      // indexed directly and must be at least as long as files.
      for (int i = 0; i < files.length; i++) {
        tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.valueOf(types[i])));
      }
      return this;
    }

    public Playlist build() {
      // A copy, so later fromResources calls on this builder don't change a playlist already
      // built.
      Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(tracks));
      playlist.source = source;
      playlist.playOrder = playOrder;
      playlist.repeatMode = repeatMode;
      playlist.ownerClassName = ownerClassName;
      // The build time is the timestamp, since no feed is read here.
      playlist.timestamp = System.currentTimeMillis();
      // a remembered shuffle comes out shuffled, as every switch to SHUFFLE reshuffles
      if (playOrder == PlayOrder.SHUFFLE) {
        playlist.shuffle();
      }
      return playlist;
    }
  }

  // expander-----------------------------------------------------------------

  /**
   * Builds a playlist from a module's track arrays, replacing each feed by its episodes. Runs on
   * a worker thread; cancel() may come from another thread. A feed that can't be read or parsed
   * fails the whole expansion: build() then gives null.
   */
  public static class PlaylistExpander {
    // channel fields; a feed's own values replace them
    public String description;
    public String imageUrl;
    public String creator;
    public String infoUrl;
    public String author;
    public String summary;

    private final String id;
    private String name;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /**
     * pending stays true until expand() starts, and running is true only while expand() runs;
     * other threads read both, hence volatile.
     */
    private volatile boolean pending = true;
    private volatile boolean running;
    private volatile boolean cancelled;
    /**
     * Set only by readFeed, which runs inside expand() on the expanding thread.
     */
    private boolean failed;

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    public boolean isPending() {
      return pending;
    }

    public boolean isRunning() {
      return running;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public void cancel() {
      cancelled = true;
    }

    /**
     * Entries are handled in array order, so a feed's episodes take the feed's place among the
     * plain tracks. The loop stops before the next entry once cancelled or failed; running is
     * cleared even if valueOf throws on an unknown type.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      pending = false;
      running = true;
      try {
        for (int i = 0; i < files.length && !cancelled && !failed; i++) {
          AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
          if (type == AudioItem.TrackType.FEED) {
            readFeed(files[i]);
          } else {
            tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
          }
        }
      } finally {
        running = false;
      }
      return this;
    }

    /**
     * null if the expansion failed or was cancelled.
     */
    public Playlist build() {
      // A partial track list is never built: a failed feed or a cancel, even one after expand()
      // finished, gives null.
      if (failed || cancelled) {
        return null;
      }
      Playlist playlist = new Playlist(id, new ArrayList<AudioItem>(tracks));
      // name may have been replaced by the channel title of the last feed read.
      playlist.name = name;
      playlist.description = description;
      playlist.imageUrl = imageUrl;
      playlist.creator = creator;
      playlist.infoUrl = infoUrl;
      playlist.author = author;
      playlist.summary = summary;
      playlist.timestamp = System.currentTimeMillis();
      return playlist;
    }

    private void readFeed(String url) {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = connection.getInputStream();
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, prefixed tags keep their prefix in getName(), which the "itunes:"
        // and "dc:" comparisons below rely on.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser work out the encoding from the document itself.
        parser.setInput(in, null);
        parseFeed(parser);
      } catch (IOException e) {
        Log.w(TAG, "Could not read feed " + url, e);
        failed = true;
      } catch (XmlPullParserException e) {
        Log.w(TAG, "Could not parse feed " + url, e);
        failed = true;
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }

    /**
     * Reads an RSS 2.0 feed: the channel fields, and per item the title, description, enclosure
     * URL, date and duration. Items without an enclosure are skipped.
     */
    private void parseFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
      // Non-null only between an item's start and end tags; that is how item fields are told from
      // channel fields with the same tag names.
      AudioItem episode = null;
      boolean inImage = false;
      int event = parser.getEventType();
      // Cancel is checked once per parser event, so a cancelled expansion stops mid-feed.
      while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
        if (event == XmlPullParser.START_TAG) {
          String tag = parser.getName();
          if ("item".equals(tag)) {
            // Each episode starts with no uri and is kept only if an enclosure gives it one.
            episode = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
          } else if ("enclosure".equals(tag)) {
            if (episode != null) {
              episode.uri = parser.getAttributeValue(null, "url");
            }
          } else if ("itunes:image".equals(tag)) {
            // Only the channel's itunes:image is used; an item's own image is ignored.
            if (episode == null) {
              imageUrl = parser.getAttributeValue(null, "href");
            }
          } else if ("image".equals(tag)) {
            inImage = true;
          } else if (episode != null) {
            if ("title".equals(tag)) {
              // nextText() moves the parser to this element's end tag, so the next() at the end of
              // the loop steps past it.
              episode.title = parser.nextText();
            } else if ("description".equals(tag)) {
              episode.description = parser.nextText();
            } else if ("pubDate".equals(tag)) {
              episode.pubDate = parser.nextText();
            } else if ("itunes:duration".equals(tag)) {
              episode.duration = parseDuration(parser.nextText());
            }
          } else if (inImage) {
            if ("url".equals(tag)) {
              // Whichever of itunes:image and image/url comes later in the feed sets imageUrl.
              imageUrl = parser.nextText();
            }
          } else if ("title".equals(tag)) {
            name = parser.nextText();
          } else if ("description".equals(tag)) {
            description = parser.nextText();
          } else if ("link".equals(tag)) {
            infoUrl = parser.nextText();
          } else if ("itunes:author".equals(tag)) {
            author = parser.nextText();
          } else if ("itunes:summary".equals(tag)) {
            summary = parser.nextText();
          } else if ("dc:creator".equals(tag) || "managingEditor".equals(tag)) {
            creator = parser.nextText();
          }
        } else if (event == XmlPullParser.END_TAG) {
          String tag = parser.getName();
          if ("item".equals(tag)) {
            if (episode != null && episode.uri != null) {
              tracks.add(episode);
            }
            // Clearing the episode here sends later tags back to the channel branches.
            episode = null;
          } else if ("image".equals(tag)) {
            inImage = false;
          }
        }
        event = parser.next();
      }
    }

    /**
     * "1:02:03", "62:03" or "3723" give 3723 seconds; anything else gives 0.
     */
    private static int parseDuration(String text) {
      int seconds = 0;
      try {
        // Each part multiplies the total so far by 60 before adding: for "1:02:03" the total goes
        // 1, then 1*60+2 = 62, then 62*60+3 = 3723. Empty text splits into one empty part, which
        // fails to parse and gives 0.
        for (String part : text.trim().split(":")) {
          seconds = seconds * 60 + Integer.parseInt(part);
        }
      } catch (NumberFormatException e) {
        seconds = 0;
      }
      return seconds;
    }
  }

  // loader-------------------------------------------------------------------

  /**
   * Loads a playlist from, or saves one to, a JSON file in the app's files. The state may be set
   * to CANCELLED from another thread; a load then stops and gives no playlist.
   */
  public static class PlaylistLoader {
    public enum LoaderState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

    /**
     * Written by the worker and by a cancelling thread; once CANCELLED is set it is never replaced
     * (see setState).
     */
    public volatile LoaderState state = LoaderState.PENDING;
    /** the loaded playlist's timestamp (ms) */
    public long timestamp;

    /**
     * Given by the constructor for save(), or replaced by load().
     */
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }

    public boolean isRunning() {
      return state == LoaderState.LOADING || state == LoaderState.SAVING;
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    /**
     * The file was read but holds no playlist.
     */
    public boolean hasFailed() {
      return state == LoaderState.FAILED;
    }

    /**
     * Makes a cancel stick: later LOADING, DONE or FAILED transitions are dropped, so
     * createPlaylist() keeps returning null.
     */
    private void setState(LoaderState newState) {
      if (state != LoaderState.CANCELLED) {
        state = newState;
      }
    }

    /**
     * @throws java.io.FileNotFoundException if there is no such file
     */
    public void load(Context context, String filename) throws IOException {
      setState(LoaderState.LOADING);
      StringBuilder text = new StringBuilder();
      // Opening fails with FileNotFoundException when the file is missing; that and any read error
      // propagate, while FAILED is kept for text that isn't a playlist.
      BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
      try {
        char[] buffer = new char[4096];
        int count;
        // Cancel is checked after each 4096-char chunk.
        while ((count = reader.read(buffer)) != -1 && !isCancelled()) {
          text.append(buffer, 0, count);
        }
      } finally {
        reader.close();
      }
      // Parsing is skipped; playlist keeps its earlier value, but createPlaylist() returns null
      // for a cancelled loader.
      if (isCancelled()) {
        return;
      }
      try {
        JSONObject json = new JSONObject(text.toString());
        // A missing or non-numeric timestamp throws JSONException and marks the file FAILED.
        timestamp = json.getLong("timestamp");
        playlist = fromJson(json);
        setState(LoaderState.DONE);
      } catch (JSONException e) {
        Log.w(TAG, "No playlist in " + filename, e);
        setState(LoaderState.FAILED);
      }
    }

    /**
     * The playlist read by load, or null.
     */
    public Playlist createPlaylist(Context context) {
      // A loader made with a playlist and never loaded returns that playlist.
      return isCancelled() || hasFailed() ? null : playlist;
    }

    public void save(Context context, String filename) throws IOException {
      setState(LoaderState.SAVING);
      byte[] bytes;
      try {
        // JSON errors are rethrown as IOException, so save() has a single failure type.
        bytes = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
      } catch (JSONException e) {
        throw new IOException(e);
      }
      // MODE_PRIVATE replaces any existing file of that name.
      OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
      try {
        out.write(bytes);
      } finally {
        out.close();
      }
      setState(LoaderState.DONE);
    }

    /**
     * JSONObject.put with a null value leaves the key out, so null fields are absent from the file
     * and come back as null through optString(name, null).
     */
    private static JSONObject toJson(Playlist p) throws JSONException {
      JSONObject json = new JSONObject();
      json.put("id", p.id);
      json.put("name", p.name);
      json.put("ownerClassName", p.ownerClassName);
      json.put("source", p.source != null ? p.source.name() : null);
      json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
      json.put("playOrder", p.playOrder != null ? p.playOrder.name() : null);
      json.put("description", p.description);
      json.put("imageUrl", p.imageUrl);
      json.put("creator", p.creator);
      json.put("infoUrl", p.infoUrl);
      json.put("author", p.author);
      json.put("summary", p.summary);
      json.put("timestamp", p.timestamp);
      // Stored as is; fromJson restores it through setCurrentIndex, which turns an index beyond
      // the loaded tracks into -1.
      json.put("currentIndex", p.currentIndex);
      JSONArray tracks = new JSONArray();
      for (AudioItem item : p.tracks) {
        JSONObject track = new JSONObject();
        track.put("uri", item.uri);
        track.put("title", item.title);
        track.put("description", item.description);
        track.put("artist", item.artist);
        track.put("album", item.album);
        track.put("year", item.year);
        track.put("pubDate", item.pubDate);
        track.put("duration", item.duration);
        track.put("type", item.type != null ? item.type.name() : null);
        tracks.put(track);
      }
      json.put("tracks", tracks);
      return json;
    }

    private Playlist fromJson(JSONObject json) throws JSONException {
      JSONArray array = json.getJSONArray("tracks");
      List<AudioItem> tracks = new ArrayList<AudioItem>();
      // A cancel stops reading tracks midway and the short list is still returned. load() then
      // keeps the state CANCELLED, so createPlaylist() never hands that list out.
      for (int i = 0; i < array.length() && !isCancelled(); i++) {
        JSONObject track = array.getJSONObject(i);
        // An unknown type name throws IllegalArgumentException from valueOf, which load() does not
        // catch; a missing type gives null.
        String type = track.optString("type", null);
        AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
            track.optString("description", null), type != null ? AudioItem.TrackType.valueOf(type) : null);
        item.artist = track.optString("artist", null);
        item.album = track.optString("album", null);
        item.year = track.optString("year", null);
        item.pubDate = track.optString("pubDate", null);
        // A missing duration reads as 0.
        item.duration = track.optInt("duration");
        tracks.add(item);
      }
      // The private constructor derives folder and ownerName from the id again; they are not
      // stored in the file.
      Playlist p = new Playlist(json.optString("id", null), tracks);
      p.name = json.optString("name", null);
      p.ownerClassName = json.optString("ownerClassName", null);
      String source = json.optString("source", null);
      p.source = source != null ? PlaylistSource.valueOf(source) : null;
      String repeatMode = json.optString("repeatMode", null);
      // Missing modes fall back to the same defaults as the field initializers.
      p.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : RepeatMode.OFF;
      String playOrder = json.optString("playOrder", null);
      p.playOrder = playOrder != null ? PlayOrder.valueOf(playOrder) : PlayOrder.SEQUENTIAL;
      p.description = json.optString("description", null);
      p.imageUrl = json.optString("imageUrl", null);
      p.creator = json.optString("creator", null);
      p.infoUrl = json.optString("infoUrl", null);
      p.author = json.optString("author", null);
      p.summary = json.optString("summary", null);
      // The timestamp that load() already read from the same object.
      p.timestamp = timestamp;
      p.setCurrentIndex(json.optInt("currentIndex", -1));
      return p;
    }
  }
}
