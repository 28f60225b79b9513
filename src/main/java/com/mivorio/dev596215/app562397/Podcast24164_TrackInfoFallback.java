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
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    this.podcast.gettingTrackInfoItem = null;
    this.podcast.trackInfoTitle = this.audioItem.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.audioItem.description;
    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
    Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
