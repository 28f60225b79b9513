/*
 * Applies the tag metadata loaded for one item to the track info fields of Audio111929. It then
 * replaces dialog 3 with dialog 2 and logs an analytics event.
 */
package com.mivorio.dev596215.app562397;

final class Audio111929_TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio111929 audio;
    
    Audio111929_TrackInfoCallback(Audio111929 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
	public final void onTrackInfoLoaded(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown. The task and pending item are cleared, so
        // the finished lookup is no longer tracked or restored after recreation.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings. Title and description
        // always come from the item, and the Shoutcast text is always cleared.
        if(metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Each new result opens the dialog scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
    
}
