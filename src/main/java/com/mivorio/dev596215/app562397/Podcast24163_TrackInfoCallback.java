/*
 * Turns loaded track metadata for one AudioItem into the Podcast24163 track-info dialog. It
 * removes the progress dialog and copies title and description from the item, and artist, album
 * and year from the metadata, into the podcast's trackInfo fields. It then shows DIALOG_TRACK_INFO
 * and logs an analytics event.
 */
package com.mivorio.dev596215.app562397;

final class Podcast24163_TrackInfoCallback
  implements TrackInfoListener
{
  final Podcast24163 podcast;
  final AudioItem audioItem;

  Podcast24163_TrackInfoCallback(Podcast24163 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackMetadata metadata)
  {
    this.podcast.removeDialog(Podcast24163.PROGRESS_DIALOG_TRACK_INFO);
    // The finished task reference is dropped before any field is written.
    this.podcast.trackInfoTask = null;
    this.podcast.trackInfoTitle = this.audioItem.title;
    // With null metadata the three fields become empty strings rather than null, the same values
    // the fallback path writes.
    if (metadata != null)
    {
      this.podcast.trackInfoArtist = metadata.artist;
      this.podcast.trackInfoAlbum = metadata.album;
      this.podcast.trackInfoYear = metadata.year;
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared, whether or not metadata arrived.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.audioItem.description;
    // Each new dialog starts scrolled to the top.
    this.podcast.trackInfoScrollY = 0;
    // The flag is set before gettingTrackInfoItem is cleared and the dialog is shown, after the
    // fields are filled.
    this.podcast.showingTrackInfo = true;
    this.podcast.gettingTrackInfoItem = null;
    this.podcast.showDialog(Podcast24163.DIALOG_TRACK_INFO);
    Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
  }
}
