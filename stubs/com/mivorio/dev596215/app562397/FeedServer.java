/*
 * Every request goes through handle, which builds the whole body in memory from the path and
 * answers 404 when no route matches. online and songTitle are volatile, so main's console loop can
 * change them while server threads read them.
 */
package com.mivorio.dev596215.app562397;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the outside servers the app talks to, which can't be had here: the podcast feeds
 * (RSS) with their episodes' audio files, the audio stream, and the Shoutcast station's v1 status
 * page 7.html. It serves on this machine only (localhost), by default on port 8089, the port the
 * URLs in res/values/tracks.xml use:
 * <ul>
 * <li>/podcast/&lt;Module&gt;.xml - the RSS feed of a podcast module (Podcast18132, Podcast24163,
 * Podcast24164, Podcast24165), three episodes each</li>
 * <li>/podcast/&lt;Module&gt;/episode&lt;N&gt;.wav - the episodes' audio (a short WAV tone)</li>
 * <li>/stream - the live stream (a short WAV tone)</li>
 * <li>/7.html - the Shoutcast v1 status of the station:
 * currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle</li>
 * </ul>
 * Start by hand: {@code java FeedServer.java [port]} (or compile and run the class); then type
 * "offline", "online", "song TITLE" or "quit". Tests use new FeedServer(port), start(), stop().
 */
public class FeedServer {

  public static final int DEFAULT_PORT = 8089;

  private static final Map<String, String> PODCASTS = new LinkedHashMap<String, String>();
  static {
    PODCASTS.put("Podcast18132", "Morning Talk");
    PODCASTS.put("Podcast24163", "Garden Hour");
    PODCASTS.put("Podcast24164", "Science Minute");
    PODCASTS.put("Podcast24165", "City Stories");
  }
  private static final int EPISODES = 3;
  private static final String[] DAYS = { "Mon", "Tue", "Wed" };

  private final HttpServer server;
  private volatile boolean online = true;
  private volatile String songTitle = "The Locals - First Light";

  /**
   * @param port the port on localhost; 0 picks a free one
   */
  public FeedServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /** e.g. url("/7.html") */
  public String url(String path) {
    return "http://localhost:" + getPort() + path;
  }

  /** whether the station is on the air (status 1 in 7.html) */
  public void setOnline(boolean online) {
    this.online = online;
  }

  public void setSongTitle(String songTitle) {
    this.songTitle = songTitle;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    byte[] body = null;
    String type = "audio/x-wav";
    if (path.equals("/7.html")) {
      type = "text/html";
      // The listener counts are fixed, unlike a live station's: 3 current, 2 unique, a peak of 12,
      // a maximum of 100 and 64 kbps online, and 0 current and 0 unique offline.
      String status = online
          ? "3,1,12,100,2,64," + songTitle
          : "0,0,12,100,0,64," + songTitle;
      body = ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8);
    } else if (path.equals("/stream")) {
      // A live stream never ends, but this one is a finite 3-second 330 Hz WAV that is sent with
      // its Content-Length.
      body = tone(330, 3);
    } else if (path.startsWith("/podcast/")) {
      String name = path.substring("/podcast/".length());
      if (name.endsWith(".xml") && PODCASTS.containsKey(name.substring(0, name.length() - 4))) {
        type = "application/rss+xml";
        body = feed(name.substring(0, name.length() - 4)).getBytes(StandardCharsets.UTF_8);
      } else {
        for (String module : PODCASTS.keySet()) {
          for (int i = 1; i <= EPISODES; i++) {
            if (name.equals(module + "/episode" + i + ".wav")) {
              body = tone(300 + 100 * i, 2);
            }
          }
        }
      }
    }
    if (body == null) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.getResponseHeaders().set("Content-Type", type);
      if ("HEAD".equals(exchange.getRequestMethod())) {
        // A HEAD request gets the real length and type but no body.
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(200, -1);
      } else {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    }
    exchange.close();
  }

  private String feed(String module) {
    String title = PODCASTS.get(module);
    StringBuilder xml = new StringBuilder();
    xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"")
        .append(" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n<channel>\n")
        .append("<title>").append(title).append("</title>\n")
        .append("<link>").append(url("/podcast/" + module)).append("</link>\n")
        .append("<description>Sample episodes of ").append(title).append(".</description>\n")
        .append("<itunes:author>Local Radio</itunes:author>\n")
        .append("<itunes:summary>").append(title).append(", a sample podcast.</itunes:summary>\n")
        .append("<dc:creator>Sample Studio</dc:creator>\n");
    for (int i = EPISODES; i >= 1; i--) {
      String audio = url("/podcast/" + module + "/episode" + i + ".wav");
      xml.append("<item>\n")
          .append("<title>Episode ").append(i).append("</title>\n")
          .append("<description>Episode ").append(i).append(" of ").append(title).append(".</description>\n")
          .append("<pubDate>").append(DAYS[i - 1]).append(", 0").append(i).append(" Mar 2021 08:00:00 +0000</pubDate>\n")
          .append("<enclosure url=\"").append(audio).append("\" length=\"").append(44 + 8000 * 2)
          .append("\" type=\"audio/x-wav\"/>\n")
          .append("<itunes:duration>0:02</itunes:duration>\n")
          .append("</item>\n");
    }
    xml.append("</channel>\n</rss>\n");
    return xml.toString();
  }

  /** a WAV file: 8 kHz, 8 bit, mono sine */
  private static byte[] tone(int frequency, int seconds) {
    int samples = 8000 * seconds;
    ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
    writeAscii(out, "RIFF");
    writeInt(out, 36 + samples);
    writeAscii(out, "WAVEfmt ");
    writeInt(out, 16);
    out.write(1); out.write(0);   // PCM
    out.write(1); out.write(0);   // mono
    writeInt(out, 8000);
    writeInt(out, 8000);          // bytes per second
    out.write(1); out.write(0);   // block align
    out.write(8); out.write(0);   // bits per sample
    writeAscii(out, "data");
    writeInt(out, samples);
    for (int n = 0; n < samples; n++) {
      out.write((int) (128 + 60 * Math.sin(2 * Math.PI * frequency * n / 8000.0)));
    }
    return out.toByteArray();
  }

  private static void writeAscii(ByteArrayOutputStream out, String text) {
    byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
    out.write(bytes, 0, bytes.length);
  }

  private static void writeInt(ByteArrayOutputStream out, int value) {
    for (int i = 0; i < 4; i++) {
      out.write((value >> (8 * i)) & 0xff);
    }
  }

  public static void main(String[] args) throws IOException {
    FeedServer feedServer = new FeedServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    feedServer.start();
    System.out.println("Serving on " + feedServer.url("/") + " : podcast/<Module>.xml, stream, 7.html");
    System.out.println("Commands: online | offline | song TITLE | quit");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    // without input (started in the background) it serves until killed
    while ((line = in.readLine()) != null) {
      line = line.trim();
      if (line.equals("quit")) {
        feedServer.stop();
        return;
      } else if (line.equals("online") || line.equals("offline")) {
        feedServer.setOnline(line.equals("online"));
      } else if (line.startsWith("song ")) {
        feedServer.setSongTitle(line.substring(5));
      }
    }
  }
}
