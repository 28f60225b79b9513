package com.mivorio.dev596215.app562397;

final class Podcast24163$17
  implements Runnable
{
  final Podcast24163 podcast;
  final AudioItem audioItem;

  Podcast24163$17(Podcast24163 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    Podcast24163.access$4700(this.podcast);
    Podcast24163.access$4900(this.podcast);
    this.podcast.trackInfoTitle = this.audioItem.title;
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.audioItem.description;
    Podcast24163.access$4500(this.podcast);
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
    Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
