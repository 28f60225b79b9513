/*
 * Opens the Podcast24164 track-info dialog using only the AudioItem's title and description.
 * Artist, album, year and Shoutcast are set to empty strings, and the pending task and item are
 * cleared first.
 */
package com.mivorio.dev596215.app562397;

final class Podcast24164_TrackInfoFallback
  implements Runnable
{
  final Podcast24164 podcast;
  final AudioItem audioItem;

  Podcast24164_TrackInfoFallback(Podcast24164 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(Podcast24164.PROGRESS_DIALOG_TRACK_INFO);
    this.podcast.trackInfoTask = null;
    this.podcast.gettingTrackInfoItem = null;
    this.podcast.trackInfoTitle = this.audioItem.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.audioItem.description;
    this.podcast.trackInfoScrollY = 0;
    // The flag is set after every field is filled and before the dialog is shown.
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(Podcast24164.DIALOG_TRACK_INFO);
    // The analytics label separates this path from the MediaMetadata one.
    Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
