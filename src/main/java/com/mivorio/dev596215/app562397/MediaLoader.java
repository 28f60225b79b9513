/*
 * Fetches a stream server's status page on a worker thread, parses it and delivers a MediaInfo on
 * the main thread. On failure doInBackground stores an error code in a field and returns null.
 * onPostExecute then reads that field and reports the error before delivering the empty instance.
 */
package com.mivorio.dev596215.app562397;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status on its Shoutcast (v1) server: the page 7.html on the stream's
 * host and port, whose body is
 * "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
class MediaLoader extends TrackInfoTask<String, MediaInfo> {
  /** The server could not be reached or the page not read. */
  static final int ERROR_UNREACHABLE = -1;
  /** The server answered with an HTTP error status. */
  static final int ERROR_HTTP_STATUS = -2;
  /** The page is not a 7.html status page. */
  static final int ERROR_INVALID_HTML = -3;

  /**
   * Called on the main thread. On a failure onLoadError comes first, with the stream's url and
   * the error code; then onInfoLoaded always follows, with MediaInfo.empty() after a failure.
   */
  interface LoadCallback {
    void onInfoLoaded(MediaInfo mediaInfo);

    default void onLoadError(String url, int errorCode) {
    }
  }

  private final LoadCallback callback;
  /**
   * url and errorCode are set in doInBackground and read in onPostExecute; errorCode stays 0 after
   * a successful load.
   */
  private String url;
  private int errorCode;

  MediaLoader(LoadCallback callback) {
    this.callback = callback;
  }

  @Override
  protected MediaInfo doInBackground(String... urls) {
    url = urls[0];
    HttpURLConnection connection = null;
    try {
      URL streamUrl = new URL(url);
      connection = (HttpURLConnection) new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html").openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      // Shoutcast servers send the stream itself instead of 7.html to clients that are not browsers.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      // Any status other than 200 fails before the body is read.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        errorCode = ERROR_HTTP_STATUS;
        return null;
      }
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      // Reads to the end of the stream in 1 KB chunks, so the whole page is in memory before
      // parsing.
      for (int n; (n = in.read(buffer)) != -1; ) {
        body.write(buffer, 0, n);
      }
      in.close();
      MediaInfo info = parse(body.toString("UTF-8"));
      if (info == null) {
        errorCode = ERROR_INVALID_HTML;
      }
      return info;
    } catch (IOException e) {
      errorCode = ERROR_UNREACHABLE;
      return null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  @Override
  protected void onPostExecute(MediaInfo info) {
    if (info == null) {
      callback.onLoadError(url, errorCode);
      info = MediaInfo.empty();
    }
    callback.onInfoLoaded(info);
  }

  /** Null unless the page's body holds the seven comma-separated values. */
  private static MediaInfo parse(String html) {
    String lower = html.toLowerCase();
    // The tags are found in the lower-cased copy, and those indexes then cut the original text, so
    // the title keeps its case.
    int start = lower.indexOf("<body>");
    int end = lower.indexOf("</body>");
    // A missing tag, or a closing tag before the opening one, means this is not a status page.
    if (start < 0 || end < start) {
      return null;
    }
    // The song title is last, so commas in it stay part of it.
    String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
    // E.g. "3,1,10,100,5,128,Artist - Song, Live" gives seven values with "Artist - Song, Live"
    // last; fewer than six commas gives fewer values.
    if (values.length < 7) {
      return null;
    }
    MediaInfo info = new MediaInfo();
    // If any of the six numbers is not an integer after trimming, the whole page is rejected; the
    // title is kept untrimmed.
    try {
      info.currentListeners = Integer.parseInt(values[0].trim());
      info.status = Integer.parseInt(values[1].trim());
      info.peakListeners = Integer.parseInt(values[2].trim());
      info.maxListeners = Integer.parseInt(values[3].trim());
      info.uniqueListeners = Integer.parseInt(values[4].trim());
      info.bitrate = Integer.parseInt(values[5].trim());
    } catch (NumberFormatException e) {
      return null;
    }
    info.songTitle = values[6];
    return info;
  }
}
