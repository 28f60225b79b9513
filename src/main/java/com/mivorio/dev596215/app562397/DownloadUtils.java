/*
 * Opens the URL and rejects non-2xx HTTP responses and listed content types before any file is
 * written. It then copies the body to the target file in 8 KiB blocks. The listener learns the
 * announced size first, then is called every interval bytes and can stop the copy. An I/O failure
 * during the copy, or an abort, deletes the partial file. The connection is disconnected on every
 * path.
 */
package com.mivorio.dev596215.app562397;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * Downloads a URL to a file, reporting progress to a listener that can abort the transfer.
 */
public class DownloadUtils {

  public interface ProgressListener {
    /** How many bytes to receive between two onProgress calls. */
    int getProgressIntervalBytes();

    /** Returns true to abort the download. */
    boolean onProgress(long bytesSoFar);

    /** The size announced by the server, or 0 if unknown. */
    void setTotalBytes(long totalBytes);
  }

  /**
   * A failed or aborted download leaves no file behind.
   *
   * @param acceptHeader          sent as the Accept header, if not null
   * @param unacceptableMimeTypes a response of one of these types fails, if not null
   * @return toFile, or null if the listener aborted the download
   */
  public static File download(String fromUri, File toFile, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
    URLConnection connection = new URL(fromUri).openConnection();
    if (acceptHeader != null) {
      connection.setRequestProperty("Accept", acceptHeader);
    }
    try {
      if (connection instanceof HttpURLConnection) {
        HttpURLConnection http = (HttpURLConnection) connection;
        // getResponseCode sends the request; any code outside 200–299, such as 404 or 304, fails
        // with its code and message.
        int code = http.getResponseCode();
        if (code < 200 || code >= 300) {
          throw new IOException("HTTP " + code + " " + http.getResponseMessage());
        }
      }
      String mimeType = connection.getContentType();
      if (mimeType != null && unacceptableMimeTypes != null) {
        // Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg",
        // lowercased; entries in the set must therefore be lower case.
        int semicolon = mimeType.indexOf(';');
        if (semicolon >= 0) {
          mimeType = mimeType.substring(0, semicolon);
        }
        if (unacceptableMimeTypes.contains(mimeType.trim().toLowerCase())) {
          throw new IOException("Unacceptable content type " + mimeType);
        }
      }

      // getContentLength gives -1 when the size is unknown, which is clamped to the 0 the listener
      // expects.
      long totalBytes = Math.max(connection.getContentLength(), 0);
      listener.setTotalBytes(totalBytes);
      long interval = listener.getProgressIntervalBytes();

      boolean aborted = false;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(toFile);
      try {
        byte[] buffer = new byte[8192];
        long bytesSoFar = 0;
        // With an interval of 100000 and full 8192-byte reads, the first report comes at 106496
        // bytes (13 blocks) and the next threshold is 206496. An interval of 0 reports after every
        // block.
        long nextProgress = interval;
        int n;
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
          bytesSoFar += n;
          if (bytesSoFar >= nextProgress) {
            nextProgress = bytesSoFar + interval;
            if (listener.onProgress(bytesSoFar)) {
              aborted = true;
              break;
            }
          }
        }
      } catch (IOException e) {
        // The stream is closed before the delete, so the file is not held open; the second close
        // in finally does nothing more.
        out.close();
        toFile.delete();
        throw e;
      } finally {
        in.close();
        out.close();
      }
      // An abort still closes both streams first, then removes the partial file and returns null
      // rather than throwing.
      if (aborted) {
        toFile.delete();
        return null;
      }
      return toFile;
    } finally {
      // Disconnecting here runs after success, abort or failure alike.
      if (connection instanceof HttpURLConnection) {
        ((HttpURLConnection) connection).disconnect();
      }
    }
  }
}
