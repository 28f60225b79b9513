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
   public final void onLoadError(String message, int code) {
      // Only codes -3 and -1 store the message on the owner; all other codes are ignored.
      switch(code) {
      case -3:
      case -1:
         this.owner.lastBadHtml = message;
         return;
      default:
      }
   }
}
