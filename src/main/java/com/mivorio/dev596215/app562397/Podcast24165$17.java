package com.mivorio.dev596215.app562397;

/**
 * Fallback path: shows dialog 2 with only title and description, other fields empty, and logs an
 * error label.
 */
final class Podcast24165$17 implements Runnable {
   final Podcast24165 owner;
   final AudioItem item;

   Podcast24165$17(Podcast24165 podcast, AudioItem audioItem) {
      this.owner = podcast;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Podcast24165.access$4700(this.owner);
      Podcast24165.access$4900(this.owner);
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      Podcast24165.access$4500(this.owner);
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
