package com.mivorio.dev596215.app562397;

/**
 * Fallback path: shows dialog 2 with only title and location, other fields empty, and logs an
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
      this.owner.trackTitle = this.item.title;
      this.owner.trackAlbum = "";
      this.owner.trackArtist = "";
      this.owner.trackYear = "";
      this.owner.trackComment = "";
      this.owner.trackLocation = this.item.location;
      Podcast24165.access$4500(this.owner);
      this.owner.trackInfoAvailable = true;
      this.owner.showDialog(2);
      Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
