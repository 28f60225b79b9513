/*
 * Ends a track info lookup whose tags could not be read by still showing the info dialog, filled
 * from the AudioItem alone. run() clears the owner's pending lookup, writes every trackInfo field,
 * resets the scroll and sets showingTrackInfo before showDialog(2), so the dialog finds its values
 * already in place.
 */
package com.mivorio.dev596215.app562397;

/**
 * Fallback path: shows dialog 2 with only title and description, other fields empty, and logs an
 * error label.
 */
final class Podcast24165_TrackInfoFallback implements Runnable {
   final Podcast24165 owner;
   final AudioItem item;

   Podcast24165_TrackInfoFallback(Podcast24165 podcast, AudioItem audioItem) {
      this.owner = podcast;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Nulled so the owner keeps no reference to the finished lookup or its item.
      this.owner.trackInfoTask = null;
      this.owner.trackInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
      Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
