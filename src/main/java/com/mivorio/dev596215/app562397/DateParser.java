/*
 * Tries a fixed list of date formats in order and returns the first strict match, or null.
 */
package com.mivorio.dev596215.app562397;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates of feeds: RFC 822 (RSS pubDate), plain ISO 8601 dates and years.
 */
public final class DateParser {

  /**
   * Order matters: parse(String) reads only a prefix and ignores trailing text, so "yyyy" placed
   * earlier would accept a full ISO date and drop its month and day.
   */
  private static final String[] PATTERNS = {
      "EEE, d MMM yyyy HH:mm:ss Z",
      "EEE, d MMM yyyy HH:mm:ss zzz",
      "EEE, d MMM yyyy HH:mm Z",
      "EEE, d MMM yyyy HH:mm zzz",
      "d MMM yyyy HH:mm:ss Z",
      "d MMM yyyy HH:mm:ss zzz",
      "EEE, d MMM yyyy",
      "d MMM yyyy",
      "yyyy-MM-dd'T'HH:mm:ss",
      "yyyy-MM-dd",
      "yyyy"
  };

  private DateParser() {
  }

  /**
   * The date the text gives, or null if it matches none of the formats.
   */
  public static Date parse(String text) {
    if (text == null) {
      return null;
    }
    // Trimming lets whitespace around feed text still match.
    text = text.trim();
    for (String pattern : PATTERNS) {
      // A new formatter is built for each attempt, as SimpleDateFormat is not thread-safe;
      // Locale.US makes English day and month names parse on any device.
      SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
      format.setLenient(false);
      try {
        return format.parse(text);
      } catch (ParseException e) {
        // Try the next format
      }
    }
    return null;
  }
}
