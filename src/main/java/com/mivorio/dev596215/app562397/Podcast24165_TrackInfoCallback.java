/*
 * Builds Podcast24165's track-info state from loaded metadata for one AudioItem and opens the
 * dialog. It writes the same trackInfo fields as the other podcast callbacks, but uses the literal
 * dialog ids 3 and 2 and clears trackInfoItem.
 */
package com.mivorio.dev596215.app562397;

/**
 * Fills the owner's track fields from the metadata, then replaces dialog 3 with dialog 2.
 */
final class Podcast24165_TrackInfoCallback implements TrackInfoListener {
   final Podcast24165 owner;
   final AudioItem item;

   Podcast24165_TrackInfoCallback(Podcast24165 podcast, AudioItem audioItem) {
      this.owner = podcast;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfoLoaded(TrackMetadata metadata) {
      // Dialog 3 is removed first and dialog 2 is shown last, so the swap happens only after every
      // field is written.
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.trackInfoTitle = this.item.title;
      // Null metadata leaves album, artist and year as empty strings, never null.
      if(metadata != null) {
         this.owner.trackInfoAlbum = metadata.album;
         this.owner.trackInfoArtist = metadata.artist;
         this.owner.trackInfoYear = metadata.year;
      } else {
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoYear = "";
      }

      // Shoutcast is blanked even when metadata is present.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      // Set before showDialog(2) so the dialog sees the info as available.
      this.owner.showingTrackInfo = true;
      // The item is cleared only after showingTrackInfo is set.
      this.owner.trackInfoItem = null;
      this.owner.showDialog(2);
      Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
   }
}
