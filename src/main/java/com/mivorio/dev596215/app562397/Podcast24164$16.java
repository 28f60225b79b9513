package com.mivorio.dev596215.app562397;

final class Podcast24164$16
  implements TrackInfoListener
{
  final Podcast24164 podcast;
  final AudioItem audioItem;

  Podcast24164$16(Podcast24164 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackMetadata metadata)
  {
    this.podcast.removeDialog(3);
    Podcast24164.access$4700(this.podcast);
    this.podcast.trackInfoTitle = this.audioItem.title;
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
    Podcast24164.access$4500(this.podcast);
    // The flag is set before access$4900 and showDialog(2). Here access$4900 runs after the fields
    // are filled.
    this.podcast.showingTrackInfo = true;
    Podcast24164.access$4900(this.podcast);
    this.podcast.showDialog(2);
    Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
  }
}
