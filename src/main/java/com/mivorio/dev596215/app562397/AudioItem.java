/*
 * Describes one playlist track and classifies it by TrackType and URI scheme, so the player and
 * the cache can decide how to open it. Identity between items rests on uri alone, through isSameAs
 * and areSame. The shared EMPTY item has a null uri, so it matches nothing. Items travel between
 * components as Parcelables: every field is written in a fixed order, and the Parcel constructor
 * reads them back in that same order.
 */
package com.mivorio.dev596215.app562397;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist folder), a local
 * file path or an http(s) URL, as the type says.
 */
public class AudioItem implements Parcelable {

  /**
   * The kind of a track, named by the values of the R.array.*_track_types arrays.
   */
  public enum TrackType {
    /** a file in the app's assets, under the playlist folder */
    ASSET,
    /** a file on the device */
    FILE,
    /** a remote file that can be streamed or downloaded into the cache */
    REMOTE,
    /** a live stream (Shoutcast), never cached */
    LIVE_STREAM,
    /** an RSS feed; expanding the playlist replaces it by the feed's episodes */
    FEED;

    public boolean isLiveStream() {
      return this == LIVE_STREAM;
    }
  }

  /**
   * Because its uri is null, isSameAs is false for it in both directions, even against itself;
   * only areSame, through a == b, calls it the same as itself.
   */
  private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

  public String uri;
  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  /** publication date as found in the feed, read with DateParser */
  public String pubDate;
  /** duration in seconds, 0 if unknown */
  public int duration;
  public TrackType type;

  public AudioItem(String uri, String title, String description, TrackType type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  /**
   * An item that is the same as no other item.
   */
  public static AudioItem empty() {
    return EMPTY;
  }

  /**
   * Two nulls are the same; otherwise both must have the same uri.
   */
  public static boolean areSame(AudioItem a, AudioItem b) {
    // a == b covers two nulls and the same reference; otherwise a null a, or an a with a null uri,
    // is never the same as anything.
    return a == b || (a != null && a.isSameAs(b));
  }

  public boolean isSameAs(AudioItem other) {
    // Only uri counts: two items with different titles or types but equal uris are the same track.
    return other != null && uri != null && uri.equals(other.uri);
  }

  public boolean isAsset() {
    return type == TrackType.ASSET;
  }

  public boolean isLocalFile() {
    return type == TrackType.FILE;
  }

  /**
   * A remote file, which the audio cache can download.
   */
  public boolean isCacheable() {
    return type == TrackType.REMOTE && isHttp(uri);
  }

  /**
   * A URL others can open, so it can be shared.
   */
  public boolean isShareableLink() {
    return (type == TrackType.REMOTE || type == TrackType.LIVE_STREAM) && isHttp(uri);
  }

  private static boolean isHttp(String uri) {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  // Parcelable---------------------------------------------------------------

  protected AudioItem(Parcel in) {
    // Fields are read in exactly the order writeToParcel writes them; changing one side alone
    // shifts every later field.
    uri = in.readString();
    title = in.readString();
    description = in.readString();
    artist = in.readString();
    album = in.readString();
    year = in.readString();
    pubDate = in.readString();
    duration = in.readInt();
    String typeName = in.readString();
    // The type travels as its name so that null survives; valueOf throws IllegalArgumentException
    // for a name the enum does not have.
    type = typeName != null ? TrackType.valueOf(typeName) : null;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(uri);
    dest.writeString(title);
    dest.writeString(description);
    dest.writeString(artist);
    dest.writeString(album);
    dest.writeString(year);
    dest.writeString(pubDate);
    dest.writeInt(duration);
    // A null type is written as a null string, which the Parcel constructor turns back into null.
    dest.writeString(type != null ? type.name() : null);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      return new AudioItem(in);
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
