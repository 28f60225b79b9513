/*
 * Forwards a MediaLoader result for one AudioItem to Podcast24165. Success goes to showTrackInfo,
 * and an invalid-HTML or unreachable error stores the url in lastBadStatusUrl.
 */
package com.mivorio.dev596215.app562397;

final class Podcast24165_StationInfoCallback implements MediaLoader.LoadCallback {
   final Podcast24165 owner;
   final AudioItem item;

   Podcast24165_StationInfoCallback(Podcast24165 podcast, AudioItem audioItem) {
      this.owner = podcast;
      this.item = audioItem;
   }

   @Override
   public final void onInfoLoaded(MediaInfo trackInfo) {
      this.owner.showTrackInfo(this.item, trackInfo);
   }

   @Override
   public final void onLoadError(String url, int errorCode) {
      // Only ERROR_INVALID_HTML and ERROR_UNREACHABLE store the url on the owner; all other
      // codes are ignored.
      switch(errorCode) {
      case MediaLoader.ERROR_INVALID_HTML:
      case MediaLoader.ERROR_UNREACHABLE:
         this.owner.lastBadStatusUrl = url;
         return;
      // ERROR_HTTP_STATUS lands here as well, so it never changes lastBadStatusUrl.
      default:
      }
   }
}
