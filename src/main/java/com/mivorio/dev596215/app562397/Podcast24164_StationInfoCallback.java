/*
 * Bridges a MediaLoader load for one AudioItem to the Podcast24164 screen. A successful load hands
 * the item and its MediaInfo to showTrackInfo. A failed load may record the failing url in the
 * podcast's lastBadStatusUrl.
 */
package com.mivorio.dev596215.app562397;

final class Podcast24164_StationInfoCallback
  implements MediaLoader.LoadCallback
{
  final Podcast24164 podcast;
  final AudioItem audioItem;

  Podcast24164_StationInfoCallback(Podcast24164 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void onInfoLoaded(MediaInfo mediaInfo)
  {
    this.podcast.showTrackInfo(this.audioItem, mediaInfo);
  }

  @Override
  public final void onLoadError(String url, int errorCode)
  {
    // ERROR_INVALID_HTML and ERROR_UNREACHABLE fall out of the switch to the assignment below.
    // Every other code returns first.
    switch (errorCode)
    {
    case MediaLoader.ERROR_HTTP_STATUS:
    default:
      return;
    case MediaLoader.ERROR_INVALID_HTML:
    case MediaLoader.ERROR_UNREACHABLE:
    }
    // Only the url is kept, not the error code, so this field alone cannot tell the two codes
    // apart.
    this.podcast.lastBadStatusUrl = url;
  }
}
